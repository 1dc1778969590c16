/*
 * parseBeanAccountInfo parses the whole response, BaseRet head and ret_map, into a BeanNewCount;
 * the NewCount fields are read-only and stay null and 0 when their keys are absent.
 */
package com.talverio.bean;

import com.google.gson.Gson;

/**
 * Count of new items with its message: ret_map {"msg":"...","count":3}.
 */
public class BeanNewCount extends BaseRet {

	private NewCount ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static BeanNewCount parseBeanAccountInfo(String str)
	{
		BeanNewCount item = null;
		try {
			item = new Gson().fromJson(str, BeanNewCount.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public NewCount getRet_map() {
		return ret_map;
	}

	public static class NewCount {

		private String msg;
		private int count;

		public String getMsg() {
			return msg;
		}

		public int getCount() {
			return count;
		}
	}
}
