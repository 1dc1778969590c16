/*
 * A single static helper that sends the user to the system's per-app settings page.
 */
package com.talverio.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppSettings {

	/**
	 * Opens this app's details page in the system settings, where permissions can be granted.
	 * The result comes back to the activity under requestCode.
	 */
	public static void openAppSettings(Activity activity, int requestCode) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package URI selects which app's details page the settings action opens.
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivityForResult(intent, requestCode);
	}
}
