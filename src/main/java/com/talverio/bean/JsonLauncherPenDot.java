package com.talverio.bean;

import com.google.gson.Gson;

/**
 * One dot event read from JSON. Field names must match the JSON keys, since Gson maps by name.
 */
public class JsonLauncherPenDot {


	private String type;
	/**
	 * Defaults to 0 when the key is absent, so a missing value reads the same as zero. The same
	 * holds for yper.
	 */
	private float xper;
	private float yper;
	/**
	 * Kept as strings. Gson also accepts a JSON number here and stores its text.
	 */
	private String bookid;
	private String pageid;

	/**
	 * Returns null on malformed or null input, with the stack trace printed.
	 */
	public static JsonLauncherPenDot parse(String str)
	{
		JsonLauncherPenDot item = null;
		try {
			item = new Gson().fromJson(str, JsonLauncherPenDot.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param xper the xper to set
	 */
	public void setXper(float xper) {
		this.xper = xper;
	}

	/**
	 * @return the xper
	 */
	public float getXper() {
		return xper;
	}

	/**
	 * @param yper the yper to set
	 */
	public void setYper(float yper) {
		this.yper = yper;
	}

	/**
	 * @return the yper
	 */
	public float getYper() {
		return yper;
	}

	/**
	 * @param bookid the bookid to set
	 */
	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	/**
	 * @return the bookid
	 */
	public String getBookid() {
		return bookid;
	}

	/**
	 * @param pageid the pageid to set
	 */
	public void setPageid(String pageid) {
		this.pageid = pageid;
	}

	/**
	 * @return the pageid
	 */
	public String getPageid() {
		return pageid;
	}
	
}
