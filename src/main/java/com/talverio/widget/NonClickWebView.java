/*
 * A WebView that shows content and leaves every touch to its parent.
 */
package com.talverio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that only shows content: it takes no touches, so taps and scrolls go to its parent.
 */
public class NonClickWebView extends WebView {

	public NonClickWebView(Context context) {
		super(context);
	}

	public NonClickWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonClickWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false consumes nothing, so the event goes on to the parent's onTouchEvent.
		return false;
	}
}
