/*
 * On process start, keeps this application in a static field, initialises networking with it, and
 * starts the crash reporter only when the release-build flag is set.
 */
package com.talverio.app;

import android.support.multidex.MultiDexApplication;

import com.tencent.bugly.crashreport.CrashReport;
import com.talverio.net.NetworkInit;
import com.talverio.util.FeatureFlags;

public class AppApplication extends MultiDexApplication {

	private static AppApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
        instance = this;
		NetworkInit.init(this);
		if(FeatureFlags.isReleaseBuild()) {
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }
	}

	@Override
	public void onTerminate() {
		// 程序终止的时候执行
		super.onTerminate();
	}
}
