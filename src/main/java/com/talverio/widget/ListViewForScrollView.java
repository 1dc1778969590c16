/*
 * Lets a ListView sit inside a ScrollView by measuring it tall enough to show every row, so the
 * outer view does all the scrolling.
 */
package com.talverio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that measures all its rows at full height, so it can sit inside a ScrollView
 * (the same measure as GridView4ScrollView).
 */
public class ListViewForScrollView extends ListView {

	public ListViewForScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ListViewForScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewForScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting right by 2 keeps the size inside the 30 bits a MeasureSpec has for size,
		// because the top two bits hold the mode. AT_MOST with this huge limit makes ListView add
		// up the heights of all its rows.
		int measureSpec = View.MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, measureSpec);
	}
}
