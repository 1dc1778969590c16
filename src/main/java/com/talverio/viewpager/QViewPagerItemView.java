/*
 * One correcting page: it inflates vp_question_item, writes the title into the first child of
 * vp_question_layout and binds the answer's image paths to the ListView in its second child.
 * Callers refer to rows by adapter index, and getRow turns that index into the row view now on
 * screen. The refresh and snapshot calls pass that row view to AnswerImageAdapter.
 */
package com.talverio.viewpager;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.adapter.AnswerImageAdapter;
import com.talverio.bean.BaseAnswer;
import com.talverio.listener.ItemClickListener;

/**
 * One correcting page: a title over the answer images of one student (or one question), each
 * image row size.y high, all inside vp_question_scrollview > vp_question_layout.
 */
public class QViewPagerItemView extends FrameLayout {

	private ListView imageListView;
	private AnswerImageAdapter imageAdapter;

	public QViewPagerItemView(Context context, BaseAnswer answer, String title, Point size,
			ItemClickListener listener) {
		super(context);
		// Inflated without attaching (false) and added at the end, so the layout's own parameters
		// are kept.
		View view = LayoutInflater.from(context).inflate(R.layout.vp_question_item, this, false);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.vp_question_layout);
		((TextView) layout.getChildAt(0)).setText(title);
		imageListView = (ListView) layout.getChildAt(1);
		imageAdapter = new AnswerImageAdapter(context, answer.getImage_paths(), size, listener);
		imageListView.setAdapter(imageAdapter);
		addView(view);
	}

	public void refresh() {
		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * Reloads the answer image of row index.
	 */
	public void refreshImage(int index) {
		imageAdapter.refreshImage(getRow(index), index);
	}

	public AnswerImageAdapter.AnswerSnapshot getAnswerSnapshot(int index, String correctFg) {
		return imageAdapter.captureSnapshot(getRow(index), correctFg);
	}

	private View getRow(int index) {
		// ListView children hold only the visible rows. With first visible position 3, index 5
		// maps to child 2. A row that is off screen falls outside the child range and gives null.
		return imageListView.getChildAt(index - imageListView.getFirstVisiblePosition());
	}
}
