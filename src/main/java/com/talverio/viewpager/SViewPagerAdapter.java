/*
 * Correcting by student: pages are the student's questions, and each page is titled with the
 * question name instead of a student name.
 */
package com.talverio.viewpager;

import android.content.Context;
import android.graphics.Point;

import com.talverio.bean.BaseAnswer;
import com.talverio.bean.BeanSQuestion;
import com.talverio.listener.ItemClickListener;

import java.util.List;

/**
 * Correcting by student: one page per question of the student, titled with the question name.
 */
public class SViewPagerAdapter extends QViewPagerAdapter {

	public SViewPagerAdapter(Context context, List<BeanSQuestion> questions, Point size, int studentId,
			int position, ItemClickListener listener) {
		super(context, questions, size, studentId, position, listener);
	}

	public int getPosition() {
		// The start position passed to the constructor as position.
		return getStartPosition();
	}

	@Override
	protected String getTitle(BaseAnswer answer) {
		return ((BeanSQuestion) answer).getQname();
	}
}
