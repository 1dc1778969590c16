/*
 * Thin wrappers over Log.println that print only when the private logogOn flag is true; nothing in
 * this class sets it, so every call prints nothing.
 */
package com.talverio.util;

import android.util.Log;

public class LogUtil {
	
	private static boolean logogOn = false;
	
	/**
	 * Used only by the one-argument logError.
	 */
	private static String defaultTag = "LogUtil";

	public static void logInfo(String tag, String msg) {

		printLog(logogOn, Log.INFO, tag, msg);
	}

	public static void logDebug(String tag, String msg) {

		printLog(logogOn, Log.DEBUG, tag, msg);

	}

	public static void logWarn(String tag, String msg) {

		printLog(logogOn, Log.WARN, tag, msg);

	}

	public static void logError(String msg) {

		printLog(logogOn, Log.ERROR, defaultTag, msg);
	}

	public static void logError(String tag, String msg) {

		printLog(logogOn, Log.ERROR, tag, msg);
	}

	private static void printLog(boolean isPrint, int priority, String tag,
			String msg) {
		if (isPrint)
			Log.println(priority, tag, msg);
	}
}
