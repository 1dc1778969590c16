/*
 * Holds device and login details as plain fields, each with a matching getter and setter, and has
 * no logic of its own.
 */
package com.talverio.bean;

/**
 * Every field is private and reachable only through its getter and setter. Nothing here checks or
 * converts values, so any format rules are up to the code that fills it.
 */
public class LoginXstr {

	/**
	 * 账号
	 */
	private String account;
	/**
	 * APP
	 */
	private String app;
	/**
	 * 设备结束时间
	 */
	private long deviceEndTime;
	/**
	 * 设备型号
	 */
	private String deviceModel;
	/**
	 * 设备运行时间
	 */
	private long deviceRunTime;
	/**
	 * 设备序列号
	 */
	private String deviceSerialNumber;
	/**
	 * 设备开始时间
	 */
	private long deviceStartTime;
	/**
	 * 设备版本
	 */
	private String deviceVersion;
	/**
	 * mac地址
	 */
	private String mac;
	/**
	 * 系统
	 */
	private String os;
	/**
	 * 系统版本
	 */
	private String osver;
	/**
	 * 来源
	 */
	private String source;
	/**
	 * 登录时间 时间戳
	 */
	private String timestamp;
	/**
	 * 版本
	 */
	private String ver;

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAccount() {
		return account;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getApp() {
		return app;
	}

	/**
	 * The device start, end and run times are longs, while the login timestamp is a String, so
	 * comparing the two kinds of time needs a conversion first.
	 */
	public void setDeviceEndTime(long deviceEndTime) {
		this.deviceEndTime = deviceEndTime;
	}

	public long getDeviceEndTime() {
		return deviceEndTime;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	/**
	 * Run time is stored on its own and is not derived from the start and end times, so setting
	 * those leaves it unchanged.
	 */
	public void setDeviceRunTime(long deviceRunTime) {
		this.deviceRunTime = deviceRunTime;
	}

	public long getDeviceRunTime() {
		return deviceRunTime;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public void setDeviceStartTime(long deviceStartTime) {
		this.deviceStartTime = deviceStartTime;
	}

	public long getDeviceStartTime() {
		return deviceStartTime;
	}

	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public String getDeviceVersion() {
		return deviceVersion;
	}

	/**
	 * The MAC address is kept as free text with no format check.
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getMac() {
		return mac;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getOs() {
		return os;
	}

	public void setOsver(String osver) {
		this.osver = osver;
	}

	public String getOsver() {
		return osver;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	/**
	 * The timestamp is stored as text, unlike the device times, and the string the caller sets is
	 * returned unchanged.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getVer() {
		return ver;
	}
}
