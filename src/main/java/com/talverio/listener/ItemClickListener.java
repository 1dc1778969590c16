/*
 * Callback for a click on one item, given the clicked view and its data index.
 */
package com.talverio.listener;

import android.view.View;

/**
 * Click on one row or item of a list, grid or pager; position is its index in the data.
 */
public interface ItemClickListener {
	void onItemClick(View view, int position);
}
