/*
 * Parses the profile response with Gson; ret_map becomes an AccountInfo whose public fields take
 * the JSON keys of the same names.
 */
package com.talverio.bean;

import com.google.gson.Gson;

/**
 * The account's profile; ret_map is one AccountInfo. The same shape is sent back as
 * userinfo_json when the profile is changed.
 */
public class BeanAccountInfo extends BaseRet {

	private AccountInfo ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static BeanAccountInfo parseBeanAccountInfo(String str)
	{
		BeanAccountInfo item = null;
		try {
			item = new Gson().fromJson(str, BeanAccountInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public AccountInfo getRet_map() {
		return ret_map;
	}

	/**
	 * Public fields with no methods; a key missing from the JSON leaves its field null, or false
	 * for is_male.
	 */
	public static class AccountInfo {
		public String account;
		public String real_name;
		public String avatar;
		public boolean is_male;
		public String birthday;
		public String school;
		public String term;
		public String period;
		public String grade;
		public String email;
	}
}
