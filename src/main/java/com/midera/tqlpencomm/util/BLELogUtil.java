/*
 * Passes tag and message unchanged to Android's Log at debug or error level.
 */
package com.midera.tqlpencomm.util;

import android.util.Log;

public class BLELogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
