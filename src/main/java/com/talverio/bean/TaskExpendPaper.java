/*
 * Gson reads ret_map as a plain int, which getPaperId returns. A missing ret_map leaves 0, and a
 * non-number makes Gson throw, so the parse returns null.
 */
package com.talverio.bean;

import com.google.gson.Gson;

/**
 * Reply to creating an extension task; ret_map is the new paper's id, -1 when none was created.
 */
public class TaskExpendPaper extends BaseRet {

	private int ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static TaskExpendPaper parseTaskPaper(String str)
	{
		TaskExpendPaper item = null;
		try {
			item = new Gson().fromJson(str, TaskExpendPaper.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public int getPaperId() {
		return ret_map;
	}
}
