/*
 * Watches every gesture after the ViewPager has handled it. On ACTION_DOWN it records where the
 * gesture began and which page was current, and on ACTION_UP it checks whether the drag was a
 * long, mostly horizontal swipe outward from the first or last page. super.dispatchTouchEvent runs
 * in between and unchanged, so paging works as usual and its result is returned.
 */
package com.talverio.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A ViewPager that tells its OnSideListener when a horizontal swipe goes past the first page
 * (onLeftSide) or past the last page (onRightSide). The page at the start of the swipe decides,
 * so a swipe that lands on the first page does not count.
 */
public class ViewPagerPro extends ViewPager {

	public interface OnSideListener {
		void onLeftSide();

		void onRightSide();
	}

	private OnSideListener sideListener;
	private float downX, downY;
	private int downItem;
	/**
	 * The platform paging touch slop, the smallest distance that can count.
	 */
	private int minSwipe;

	public ViewPagerPro(Context context) {
		this(context, null);
	}

	public ViewPagerPro(Context context, AttributeSet attrs) {
		super(context, attrs);
		minSwipe = ViewConfiguration.get(context).getScaledPagingTouchSlop();
	}

	public void setOnSideListener(OnSideListener listener) {
		sideListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			// Recorded before super handles the down event, so it is the page that was current
			// when the swipe began.
			downItem = getCurrentItem();
		}
		boolean handled = super.dispatchTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			// With no adapter, count is 0 and no side event fires.
			int count = getAdapter() != null ? getAdapter().getCount() : 0;
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			// 水平滑动超过 1/5 宽度才算越界
			if (sideListener != null && count > 0 && Math.abs(dx) > Math.max(minSwipe, getWidth() / 5)
					&& Math.abs(dx) > 2 * Math.abs(dy)) {
				// A rightward swipe (dx > 0) that began on page 0 is a pull past the start. A
				// leftward swipe that began on the last page is a pull past the end.
				if (dx > 0 && downItem == 0) {
					sideListener.onLeftSide();
				} else if (dx < 0 && downItem == count - 1) {
					sideListener.onRightSide();
				}
			}
		}
		return handled;
	}
}
