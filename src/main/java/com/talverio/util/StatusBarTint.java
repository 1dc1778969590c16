/*
 * Works on one activity's window. setTranslucent toggles the translucent status flag, which lets
 * content draw behind the bar. setTintColor adds a top view of the bar's height to the decor view
 * on its first call, and later calls only recolour that view.
 */
package com.talverio.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Colours the status bar on KitKat, where the window has no status bar colour: the bar is made
 * translucent and a view of its height is laid over the top of the decor view.
 */
public class StatusBarTint {
	private final Activity activity;
	private View tintView;

	public StatusBarTint(Activity activity) {
		this.activity = activity;
	}

	public void setTranslucent(boolean translucent) {
		Window window = activity.getWindow();
		if (translucent) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * colorRes is a colour resource id, as AppUtils.setStatusBarColor2 passes it.
	 */
	public void setTintColor(int colorRes) {
		if (tintView == null) {
			int height = 0;
			// The height comes from the platform's status_bar_height dimension. If that is
			// missing, the view gets height 0 and shows nothing.
			int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resId > 0) {
				height = activity.getResources().getDimensionPixelSize(resId);
			}
			tintView = new View(activity);
			// TOP gravity pins the view to the top edge of the decor view.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP);
			((ViewGroup) activity.getWindow().getDecorView()).addView(tintView, params);
		}
		// The same view is reused, so repeated calls only change its colour.
		tintView.setBackgroundColor(activity.getResources().getColor(colorRes));
	}
}
