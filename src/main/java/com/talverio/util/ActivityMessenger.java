package com.talverio.util;

import android.app.Activity;
import android.os.Handler;

/**
 * App version check that LoginActivity and MainActivity register with. Answers go to the
 * registered handler: finishWhat closes the screen, noneWhat means no update, and resultWhat
 * carries arg1 = the server's versionCode and obj = the download url. No version endpoint is
 * configured in the app, so every check answers noneWhat.
 */
public class ActivityMessenger {
	private static ActivityMessenger instance;
	private static boolean manualCheck = false;

	private Handler handler;
	private int finishWhat;
	private int noneWhat;
	private int resultWhat;

	private ActivityMessenger() {
	}

	public static synchronized ActivityMessenger getInstance() {
		if (instance == null) {
			instance = new ActivityMessenger();
		}
		return instance;
	}

	/**
	 * True once the messenger has been created through getInstance.
	 */
	public static boolean isActive() {
		return instance != null;
	}

	public static void setManualCheck(boolean manual) {
		manualCheck = manual;
	}

	public static boolean isManualCheck() {
		return manualCheck;
	}

	/**
	 * Remembers the handler and its three codes, then checks at once.
	 */
	public void register(Activity activity, Handler handler, int finishWhat, int noneWhat, int resultWhat) {
		this.handler = handler;
		this.finishWhat = finishWhat;
		this.noneWhat = noneWhat;
		this.resultWhat = resultWhat;
		handler.sendEmptyMessage(noneWhat);
	}

	public void checkVersion(Activity activity, Handler handler, int finishWhat, int noneWhat, int resultWhat) {
		register(activity, handler, finishWhat, noneWhat, resultWhat);
	}

	/**
	 * Drops answers not yet handled by the registered handler.
	 */
	public void cancel() {
		if (handler != null) {
			handler.removeMessages(finishWhat);
			handler.removeMessages(noneWhat);
			handler.removeMessages(resultWhat);
		}
	}

	/**
	 * Cancels and forgets the registered handler.
	 */
	public void clear() {
		cancel();
		handler = null;
	}
}
