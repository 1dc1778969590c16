/*
 * Parses the reply with Gson and hands back its ret_map, a BeanExpandTask.User_answer, through
 * getUser_answer.
 */
package com.talverio.bean;

import com.google.gson.Gson;

/**
 * A student's answer to an extension task as the teacher corrects it; ret_map is the answer.
 */
public class JsonExpandAnswer extends BaseRet {

	private BeanExpandTask.User_answer ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static JsonExpandAnswer parse(String str)
	{
		JsonExpandAnswer item = null;
		try {
			// Gson fills the inherited BaseRet fields in the same pass.
			item = new Gson().fromJson(str, JsonExpandAnswer.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Null when the reply carried no ret_map.
	 */
	public BeanExpandTask.User_answer getUser_answer() {
		return ret_map;
	}
}
