/*
 * Describes the current user's session, key and role, parsed as a list from a ResponseBean's
 * result text.
 */
package com.talverio.bean;

import com.talverio.util.JsonUtils;

import java.util.List;

/**
 * 
 * 类名：User.java
 * 功能描述：当前用户
 * 
 */
public class User extends BaseBean {
	/**
	 * Session
	 */
	public String session;
	/**
	 * 标识
	 */
	public String key;
	/**
	 * 角色
	 */
	public String role;

	/**
	 * response must not be null, since its result field is read directly.
	 */
	public static List<User> parseUser(ResponseBean response) {
		return JsonUtils.parseArray(response.result, User.class);
	}
}
