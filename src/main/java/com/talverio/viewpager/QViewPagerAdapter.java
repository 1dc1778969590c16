/*
 * Builds one page per answer for correcting by question. Each page is a QViewPagerItemView that
 * shows the answer's images under a title. getTitle supplies that title and is the hook a subclass
 * overrides to pick another title field. The start position is only stored here, and callers read
 * it back through getStartPosition.
 */
package com.talverio.viewpager;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.talverio.bean.BaseAnswer;
import com.talverio.bean.BeanQstudent;
import com.talverio.listener.ItemClickListener;

import java.util.List;

/**
 * Correcting by question: one QViewPagerItemView per student's answer, tagged "position_" + index.
 * The pager opens on the start position (see CorrectHActivity's adapter change listener).
 */
public class QViewPagerAdapter extends PagerAdapter {

	private Context context;
	private List<? extends BaseAnswer> answers;
	private Point size;
	private int startPosition;
	private ItemClickListener listener;

	public QViewPagerAdapter(Context context, List<? extends BaseAnswer> answers, Point size, int id,
			int startPosition, ItemClickListener listener) {
		this.context = context;
		this.answers = answers;
		this.size = size;
		this.startPosition = startPosition;
		this.listener = listener;
	}

	public int getStartPosition() {
		return startPosition;
	}

	/**
	 * Casts to BeanQstudent, so the list must hold student answers unless a subclass overrides
	 * this method.
	 */
	protected String getTitle(BaseAnswer answer) {
		return ((BeanQstudent) answer).getStudent_name();
	}

	@Override
	public int getCount() {
		// A null list gives zero pages.
		return answers == null ? 0 : answers.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		BaseAnswer answer = answers.get(position);
		QViewPagerItemView view = new QViewPagerItemView(context, answer, getTitle(answer), size, listener);
		// The "position_" + index tag lets a page be found by its position.
		view.setTag("position_" + position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
