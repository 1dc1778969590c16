/*
 * Stand-in for the setup class of the com.czt.mp3recorder library (obfuscated names), which no registry
 * serves. f.a(context, debug) is called once the app holds RECORD_AUDIO: it keeps the application
 * context, by which recorder e checks that permission before it opens the microphone, and whether e
 * logs its steps.
 */
package com.czt.mp3recorder;

import android.content.Context;

public class f {

	static Context context;
	static boolean debug;

	public static void a(Context context, boolean debug) {
		f.context = context.getApplicationContext();
		f.debug = debug;
	}
}
