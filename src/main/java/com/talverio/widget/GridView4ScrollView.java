/*
 * A GridView that, while expandHeight is true, is measured with an AT_MOST height so large that it
 * takes the full height of all its rows instead of scrolling itself, which suits placing it inside
 * a scrolling parent.
 */
package com.talverio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class GridView4ScrollView extends GridView {
	
	/**
	 * Setting this to false restores normal measuring from the next measure pass.
	 */
	public boolean expandHeight = true;

	public GridView4ScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public GridView4ScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GridView4ScrollView(Context context) {
		this(context, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expandHeight) {
			int measureSpec = View.MeasureSpec.makeMeasureSpec(
					Integer.MAX_VALUE>>2, View.MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, measureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
