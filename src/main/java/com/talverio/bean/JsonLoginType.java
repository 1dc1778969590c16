/*
 * Holds no fields itself. LoginTypes has only getters, so its two strings stay null unless a
 * reflective JSON parser fills them.
 */
package com.talverio.bean;

/**
 * Login types (account regions) offered on the login screen.
 */
public class JsonLoginType {

	/**
	 * One login type: its shown name and the source value sent with the login.
	 */
	public static class LoginTypes {
		private String loginTypeName;
		private String loginSource;

		public String getLoginTypeName() {
			return loginTypeName;
		}

		public String getLoginSource() {
			return loginSource;
		}
	}
}
