/*
 * Thin wrappers that build a Toast from a string resource or from plain text and show it at once.
 */
package com.talverio.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
	 */
	public static void show(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}

	public static void show(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
