/*
 * Read-only except num_browse, the one field with a setter, so the browse count can change on an
 * item already loaded; create_date stays the string received.
 */
package com.talverio.bean;

/**
 * One paper in the teacher's resource library.
 */
public class BeanResourcePaperItem {
	private int id;
	private int source_id;
	private String name;
	private String create_date;
	private int num_used;
	private int num_browse;

	public int getId() {
		return id;
	}

	public int getSource_id() {
		return source_id;
	}

	public String getName() {
		return name;
	}

	public String getCreate_date() {
		return create_date;
	}

	public int getNum_used() {
		return num_used;
	}

	public void setNum_browse(int num_browse) {
		this.num_browse = num_browse;
	}

	public int getNum_browse() {
		return num_browse;
	}
}
