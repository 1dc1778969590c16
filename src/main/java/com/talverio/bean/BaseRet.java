/*
 * Base for the response beans: Gson fills the private fields by matching their names to the JSON
 * keys, so renaming ret_code or ret_msg breaks parsing. A response without ret_code reads as 0,
 * not success.
 */
package com.talverio.bean;

import com.google.gson.Gson;

/**
 * Common head of every app-service response: {"ret_code":1,"ret_msg":"...","ret_map":...}.
 * ret_code 1 means success; the subclasses add their own ret_map.
 */
public class BaseRet {

	private int ret_code;
	private String ret_msg;

	/**
	 * Returns null when Gson throws.
	 */
	public static BaseRet parseBaseRet(String str)
	{
		BaseRet item = null;
		try {
			item = new Gson().fromJson(str, BaseRet.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public int getRet_code() {
		return ret_code;
	}

	public String getRet_msg() {
		return ret_msg;
	}
}
