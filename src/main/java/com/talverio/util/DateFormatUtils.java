/*
 * Static helpers for timestamps and display strings. Each works from epoch milliseconds except
 * currentTimestamp, which returns seconds.
 */
package com.talverio.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

	/**
	 * Seconds since the epoch, the unit of the device times kept with the login record.
	 */
	public static long currentTimestamp() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * pattern is a SimpleDateFormat pattern: "yyyy_MM_dd_" gives e.g. "2024_03_05_".
	 */
	public static String formatDate(long millis, String pattern) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. The
		// default locale and time zone apply.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * Whole seconds: 12500 gives "12". Callers append the "''" mark themselves.
	 */
	public static String formatDuration(long millis) {
		// Integer division truncates, so 999 gives "0".
		return String.valueOf(millis / 1000);
	}
}
