/*
 * Parses the reply with Gson into a BeanExpandTask held in ret_map. getTask returns it, or null
 * when the reply lacked that key.
 */
package com.talverio.bean;

import com.google.gson.Gson;

/**
 * An extension task as the student opens it; ret_map is the task.
 */
public class JsonExpandTask extends BaseRet {

	private BeanExpandTask ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static JsonExpandTask parse(String str)
	{
		JsonExpandTask item = null;
		try {
			item = new Gson().fromJson(str, JsonExpandTask.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public BeanExpandTask getTask() {
		return ret_map;
	}
}
