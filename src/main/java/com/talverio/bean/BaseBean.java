package com.talverio.bean;

/**
 * Common superclass of the login-service beans (User, UserInfo, Error).
 */
public class BaseBean {
}
