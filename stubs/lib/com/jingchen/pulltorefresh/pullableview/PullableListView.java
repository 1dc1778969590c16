/*
 * Stand-in for the list of the jingchen "pulltorefresh" library, which no registry serves: the content
 * view of a com.jingchen.pulltorefresh.PullToRefreshLayout. The app casts it from findViewById as a
 * ListView; the layout asks it whether it can still scroll before a pull starts.
 */
package com.jingchen.pulltorefresh.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * No canPullDown or canPullUp here, unlike the library's Pullable list.
 */
public class PullableListView extends ListView {

	public PullableListView(Context context) {
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
