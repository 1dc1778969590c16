/*
 * A WebView in a list row that reports single taps. bindClickListener stores the listener and the
 * view whose tag holds the row index, and it builds the gesture detector only once. onTouchEvent
 * passes every event to that detector first and then to the WebView, so the page still scrolls and
 * zooms while taps are reported.
 */
package com.talverio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.talverio.R;
import com.talverio.listener.ItemClickListener;

/**
 * A WebView used as a list row part: a tap on it is reported to the row's ItemClickListener with
 * the position kept in the tag R.id.tag_index of the bound view. Scrolling stays with the WebView.
 */
public class AdapterWebView extends WebView {

	private ItemClickListener clickListener;
	private WebView clickView;
	private GestureDetector tapDetector;

	public AdapterWebView(Context context) {
		super(context);
	}

	public AdapterWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdapterWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Can be called again each time a row is bound. The listener and view are replaced, but the
	 * detector stays the same.
	 */
	public void bindClickListener(ItemClickListener listener, AdapterWebView view) {
		clickListener = listener;
		clickView = view;
		if (tapDetector == null) {
			tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					// The tag is read when the tap happens, so a reused row reports the index it
					// was bound to last. A missing or non-Integer tag reports nothing.
					Object tag = clickView != null ? clickView.getTag(R.id.tag_index) : null;
					if (clickListener != null && tag instanceof Integer) {
						clickListener.onItemClick(clickView, (Integer) tag);
					}
					// Returning false leaves the detector's outcome out of the event handling.
					// Whether the touch is consumed is decided by the WebView below.
					return false;
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (tapDetector != null) {
			tapDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
}
