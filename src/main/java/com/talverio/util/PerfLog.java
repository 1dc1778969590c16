/*
 * A static counter: record increments it, and report logs it with the package name and resets it
 * to zero. Both are synchronized, so counts from several threads are not lost.
 */
package com.talverio.util;

import android.content.Context;

/**
 * Counts finished tasks between reports and writes the count to the log.
 */
public class PerfLog {
	private static final String TAG = "PerfLog";

	private static int count = 0;

	public static synchronized void record() {
		count++;
	}

	public static synchronized void report(Context context) {
		LogUtil.logInfo(TAG, context.getPackageName() + " count=" + count);
		count = 0;
	}
}
