/*
 * Holds the current user's profile fields and builds them through JsonUtils, either as a list from
 * a ResponseBean's result or as one object from raw JSON text.
 */
package com.talverio.bean;

import com.talverio.util.JsonUtils;

import java.util.List;

/**
 * 
 * 类名：UserInfo.java
 * 功能描述：当前用户信息
 * 
 */
public class UserInfo extends BaseBean {

	/**
	 * 登录名
	 */
	public String loginname;

	/**
	 * 真实姓名
	 */
	public String realname;
	/**
	 * 性别
	 */
	public boolean ismale;
	/**
	 * 生日
	 */
	public String birthdate;
	/**
	 * 学校
	 */
	public String school;
	/**
	 * 所在地区
	 */
	public String district;
	/**
	 * 电话
	 */
	public String phonenumber;
	/**
	 * 电子邮件
	 */
	public String email;
	/**
	 * 所在城市
	 */
	public String city;
	/**
	 * 所在省
	 */
	public String province;
	/**
	 * 年级
	 */
	public String grade;
	/**
	 * 头像
	 */
	public String avatar;
	/**
	 * 时间段
	 */
	public String period;
	public String userid;

	/**
	 * Reads response.result directly, so a null response cannot be passed; use parseUserInfo for a
	 * single object from plain text.
	 */
	public static List<UserInfo> parseUserInfoList(ResponseBean response) {
		return JsonUtils.parseArray(response.result, UserInfo.class);
	}

	public static UserInfo parseUserInfo(String json) {
		return JsonUtils.parseObject(json, UserInfo.class);
	}
}
