/*
 * A horizontal adapter view. Every adapter row becomes a child, filled again whenever the data
 * changes, and rows are placed side by side, shifted left by offsetX. Measure and layout fill the
 * children while dataChanged is set. layoutChildren clamps offsetX to the range 0..maxX and places
 * the rows again. Drags move offsetX directly. Flings and scrollTo run a Scroller, and
 * computeScroll reads it on each frame. The gesture detector sees every touch after the children
 * do, and a confirmed tap on a row calls performItemClick.
 */
package com.talverio.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Lays the adapter's rows out side by side and scrolls them horizontally (drag and fling). A tap
 * on a row goes to the OnItemClickListener. Every row is kept as a child, which suits the short
 * tab and avatar lists it is used for.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Starts true, so the first measure pass builds the rows.
	 */
	private boolean dataChanged = true;
	// 当前水平滚动位置与最大滚动位置
	private int offsetX = 0;
	/**
	 * The total width of the rows minus the inner width, never below 0, worked out again in each
	 * layoutChildren.
	 */
	private int maxX = 0;

	private Scroller scroller;
	private GestureDetector gestureDetector;

	/**
	 * Any change from the adapter marks the rows stale and asks for a new layout, where they are
	 * built again.
	 */
	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			// The old adapter is unregistered so its changes no longer reach this view.
			adapter.unregisterDataSetObserver(dataObserver);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		// Old rows are dropped so fillChildren does not offer rows from another adapter as convert
		// views.
		removeAllViewsInLayout();
		offsetX = 0;
		scroller.forceFinished(true);
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// Correct only because the rows share one width. Before the first layout the width is 0,
		// so any position scrolls to 0.
		scrollTo(position * getItemW());
	}

	/**
	 * Width of one row (the rows share one width), 0 before the first layout.
	 */
	public int getItemW() {
		return getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
	}

	/**
	 * Scrolls smoothly so that x is the left edge of the visible part.
	 */
	public void scrollTo(int x) {
		scroller.forceFinished(true);
		// The target is not clamped here, but each step goes through layoutChildren, which clamps
		// offsetX.
		scroller.startScroll(offsetX, 0, x - offsetX, 0);
		invalidate();
	}

	private void fillChildren() {
		// The current children are kept in order and offered back by position as convert views, so
		// row i reuses the view that was row i.
		ArrayList<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			old.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		int count = adapter != null ? adapter.getCount() : 0;
		for (int i = 0; i < count; i++) {
			View child = adapter.getView(i, i < old.size() ? old.get(i) : null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				// A row with no layout params fits its width to its content and fills the height.
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
		}
		dataChanged = false;
	}

	private void measureRow(View child, int heightSpec) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		// A row with a fixed pixel width gets exactly that width. Any other row, including one set
		// to MATCH_PARENT, is measured unbounded and keeps its natural width.
		int widthSpec = params.width > 0
				? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			fillChildren();
		}
		// The width is always taken from the spec as given, even when it is UNSPECIFIED.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int padV = getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			int rowSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height - padV), MeasureSpec.EXACTLY);
			for (int i = 0; i < getChildCount(); i++) {
				measureRow(getChildAt(i), rowSpec);
			}
		} else {
			// 高度取最高的一行
			int rowSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int maxH = 0;
			for (int i = 0; i < getChildCount(); i++) {
				measureRow(getChildAt(i), rowSpec);
				maxH = Math.max(maxH, getChildAt(i).getMeasuredHeight());
			}
			int wanted = maxH + padV;
			// AT_MOST caps the height at the limit given, while UNSPECIFIED takes the tallest row
			// plus padding. Rows are then measured a second time so they all take that exact
			// height.
			height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
			rowSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height - padV), MeasureSpec.EXACTLY);
			for (int i = 0; i < getChildCount(); i++) {
				measureRow(getChildAt(i), rowSpec);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Covers a data change that arrives after measuring: the rows are built again and measured
		// to the current height before they are placed.
		if (dataChanged) {
			fillChildren();
			int rowSpec = MeasureSpec.makeMeasureSpec(
					Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
			for (int i = 0; i < getChildCount(); i++) {
				measureRow(getChildAt(i), rowSpec);
			}
		}
		layoutChildren();
	}

	private void layoutChildren() {
		int total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			total += getChildAt(i).getMeasuredWidth();
		}
		// Five rows 120px wide inside 400px of inner width give total 600 and maxX 200.
		maxX = Math.max(0, total - (getWidth() - getPaddingLeft() - getPaddingRight()));
		offsetX = Math.max(0, Math.min(offsetX, maxX));

		// Rows start at the left padding, shifted left by the scroll. With offsetX 50, the first
		// row spans -50..70 after padding.
		int x = getPaddingLeft() - offsetX;
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each frame of a fling or scrollTo moves the rows and asks for the next frame until the
		// scroller finishes.
		if (scroller.computeScrollOffset()) {
			offsetX = scroller.getCurrX();
			layoutChildren();
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first. The detector then sees every event whatever they returned,
		// so a drag that starts on a row still scrolls.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= gestureDetector.onTouchEvent(ev);
		return handled;
	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops any fling or smooth scroll and returns true, so the detector keeps
			// getting the rest of the gesture.
			scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Once the drag is mostly horizontal, the parent is asked not to intercept, so an
			// enclosing pager or scroll view does not take the gesture.
			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				ViewParent parent = getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
			}
			// distanceX is positive when the finger moves left, which moves the content forward.
			// Overshoot is clamped in layoutChildren.
			offsetX += (int) distanceX;
			layoutChildren();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The velocity is negated because a rightward fling should lower offsetX. Its range is
			// set to 0..maxX from the last layout.
			scroller.fling(offsetX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
			invalidate();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Rect rect = new Rect();
			// Hit rects and the event are both in this view's coordinates, so the first row that
			// contains the tap point is the one clicked.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.getHitRect(rect);
				if (rect.contains((int) e.getX(), (int) e.getY())) {
					performItemClick(child, i, adapter.getItemId(i));
					return true;
				}
			}
			return false;
		}
	};
}
