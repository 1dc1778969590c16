/*
 * Keeps a login session record as Gson JSON under the preference key LOGIN_XSTR, along with an
 * in-memory logged-in flag and a large-screen check. recordLogin starts a fresh record with the
 * account, source and start time, replacing any earlier record. recordLogout reloads that record,
 * adds the end time, run time and app and device details, and saves it back. If recordLogout runs
 * with no stored record, the start time is whatever a new LoginXstr holds.
 */
package com.talverio.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.talverio.bean.LoginXstr;

public class LoginHelper {
	/**
	 * Kept only in this static field, so it is back to false whenever the process restarts.
	 */
	private static boolean loggedIn = false;

	/**
	 * Never returns null. Missing or unparsable JSON gives an empty LoginXstr.
	 */
	public static LoginXstr getLoginInfo(Context context) {
		LoginXstr loginXstr = null;
		String json = PrefsHelper.getString(context, "LOGIN_XSTR");
		if (!TextUtils.isEmpty(json)) {
			try {
				loginXstr = new Gson().fromJson(json, LoginXstr.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (loginXstr == null) {
			loginXstr = new LoginXstr();
		}
		return loginXstr;
	}

	private static void saveLoginInfo(Context context, LoginXstr loginXstr) {
		String json = new Gson().toJson(loginXstr);
		PrefsHelper.putString2(context, "LOGIN_XSTR", json);
	}

	public static void recordLogin(Context context, String account, String source) {
		// Times are in seconds, so the run time set in recordLogout is also in seconds; for
		// example, a start of 1000 and an end of 1600 give 600.
		long time = System.currentTimeMillis() / 1000;
		LoginXstr loginXstr = new LoginXstr();
		if (loginXstr != null) {
			loginXstr.setDeviceStartTime(time);
			loginXstr.setAccount(account);
			loginXstr.setSource(source);
			saveLoginInfo(context, loginXstr);
		}
	}
	
	public static void recordLogout(Context context) {
		long time = System.currentTimeMillis() / 1000;
		LoginXstr loginXstr = getLoginInfo(context);
		if (loginXstr != null) {
			loginXstr.setDeviceEndTime(time);
			loginXstr.setDeviceRunTime(time - loginXstr.getDeviceStartTime());

			// The version stays "" when the package lookup fails.
			String vern = "";
			try {
				vern = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			loginXstr.setVer(vern);
			loginXstr.setOs("Android");
			loginXstr.setOsver(android.os.Build.VERSION.RELEASE);
			loginXstr.setMac(MacAddressUtil.readMacAddress());
			loginXstr.setApp("ZZN");
			loginXstr.setDeviceModel(android.os.Build.MODEL);
			// The Android ID from AppUtils is stored in the serial-number field.
			loginXstr.setDeviceSerialNumber(AppUtils.getAndroidId(context));
			loginXstr.setDeviceVersion(android.os.Build.DISPLAY);
			saveLoginInfo(context, loginXstr);
		}
	}

	public static void setLoggedIn(boolean b) {
		loggedIn = b;
	}

	public static boolean getLoggedIn() {
		return loggedIn;
	}

	public static boolean isLargeScreen(Context context) {
		// Keeps only the screen-size bits. The size constants rise from small to xlarge, so both
		// large and xlarge screens give true.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
