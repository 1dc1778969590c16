/*
 * Shows a list of image URIs as swipeable pages loaded through Volley, and advances them on a
 * timer. The first call to startAutoRoll installs the adapter and page listener, then posts
 * AutoRollTask on the handler after 4000 ms. The task advances currentPosition and sends message
 * 0, whose handling shows that page and posts the next task. Touch handling stops this cycle on
 * press, restarts it on release or cancel, and reports a short tap to the OnItemClickListener.
 * uriList must be set before startAutoRoll, because the adapter and the task both read it.
 */
package com.talverio.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.talverio.R;
import com.talverio.util.imagecache.BitmapLruCache;

import java.util.ArrayList;

public class RollViewPager extends ViewPager {

	/**
	 * 轮播控件的监听事件
	 */
	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * 自动轮播任务
	 */
	public class AutoRollTask implements Runnable {
		/**
		 * Wraps to the first page after the last: with 3 URIs, position 2 becomes (2 + 1) % 3 = 0.
		 * An empty list makes the modulo throw ArithmeticException.
		 */
		@Override
		public void run() {
			// 下一个条目
			currentPosition = (currentPosition + 1) % uriList.size();
			handler.sendEmptyMessage(0);
		}
	}

	private Context context;
	private ImageLoader imageLoader;
	private RequestQueue requestQueue;
	private OnItemClickListener pagerCallback;
	private ArrayList<String> uriList;
	private int currentPosition = 0; //当前位置，是一张一张切换的，注意
	private boolean adapterSet = false;
	private float downX;
	private float lastX;
	private long downTime = 0;
	private AutoRollTask autoRollTask;
	private boolean autoScrollEnabled = true; //是否允许自动滚动
	private String[] titles;
	private TextView titleView;
	private ArrayList<View> dotViews;
	private int selectedDotRes;
	private int normalDotRes;
	
	public RollViewPager(Context context) {
		super(context);
		this.context = context;

		initVolley();
	}
	
	public RollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initVolley();
	}

	private void initVolley() {
		//图片加载，基于Volley
		requestQueue = Volley.newRequestQueue(context);
		// The cache capacity argument is 10 * 1024 * 1024 = 10,485,760. This one loader and queue
		// serve every page the adapter creates.
		imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(
				10 * 1024 * 1024));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
		// Takes every touch away from the children, so this view's onTouchEvent sees the whole
		// gesture and can tell a tap from a drag.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// On press, all pending roll tasks and messages are dropped so the page does not
			// change under the finger. The time and x position are recorded for the tap test on
			// release.
			autoScrollEnabled = false;
			// 让自定义ViewPager不拦截触摸事件
			getParent().requestDisallowInterceptTouchEvent(true);
			downTime = System.currentTimeMillis();

			handler.removeCallbacksAndMessages(null);

			downX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			lastX = ev.getX();
			
			handler.removeCallbacks(autoRollTask);
			break;
		case MotionEvent.ACTION_UP:
			lastX = ev.getX();
			
			long timeSpan = System.currentTimeMillis() - downTime;
			
			// A release counts as a drag when the finger moved more than 8 px or was held longer
			// than 400 ms; for example, 3 px in 150 ms is a tap. Drags fall through to super so
			// the pager can settle on a page.
			if (Math.abs(lastX - downX) > 8 || timeSpan > 400) {
				startAutoRoll();
				break;
			}
			
			// 短按视为点击
			if (pagerCallback != null) {
				pagerCallback.onItemClick(currentPosition);
			}
			
			startAutoRoll();
			// Returning here skips super.onTouchEvent, so a tap never reaches the pager's own
			// paging logic.
			return true;
		case MotionEvent.ACTION_CANCEL:
			startAutoRoll();
			break;
		default:
			break;
		}

		result = super.onTouchEvent(ev);
		return result;
	}

	public void setPagerCallback(OnItemClickListener pagerCallback) {
		this.pagerCallback = pagerCallback;
	}
	
	public void setUriList(ArrayList<String> uriList) {
		this.uriList = uriList;
	}
	
	/**
	 * 开始自动轮播
	 */
	public void startAutoRoll() {
		
		this.autoScrollEnabled = true;
		
		if (!adapterSet) {
			adapterSet = true;
			setOnPageChangeListener(new PageChangeListener());
			setAdapter(new ImagePagerAdapter());
		}
		
		if (autoRollTask == null) {
			autoRollTask = new AutoRollTask();
		}
		
		// Each call posts one task, and handling message 0 calls back here, so the 4000 ms cycle
		// repeats until touch or detach removes the callbacks.
		handler.postDelayed(autoRollTask, 4000);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the dispatchers stopped when the view last left the window.
		requestQueue.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacksAndMessages(null);
		requestQueue.stop();
		super.onDetachedFromWindow();
	}

	/**
	 * 页面切换时执行的回调函数，让底部的小点切换
	 */
	class PageChangeListener implements OnPageChangeListener {

		private int lastPosition = 0;

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			if (!autoScrollEnabled) {
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps currentPosition in step with swipes, so the next auto-roll step and tap
			// reports start from the page actually shown.
			currentPosition = position;

			if (titleView != null) {
				titleView.setText(titles[currentPosition]);
			}

			// The bounds checks let the dot list differ in size from the page list without an
			// IndexOutOfBoundsException. The new dot is highlighted and the previous one reset.
			if (dotViews != null && !dotViews.isEmpty()) {
				if (position >= 0 && position < dotViews.size()) {
					dotViews.get(position).setBackgroundResource(selectedDotRes);
				}

				if (lastPosition >= 0 && lastPosition < dotViews.size()) {
					dotViews.get(lastPosition).setBackgroundResource(normalDotRes);
				}
			}

			lastPosition = position;
		}
	}

	/**
	 * ViewPager适配器
	 */
	class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return uriList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = View.inflate(context, R.layout.view_pager_item, null);
			((ViewPager) container).addView(view);
			NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.niv_item);
			
			// An empty URI leaves the image view without a URL, so no request is made for that
			// page.
			if (!uriList.get(position).equals("") && uriList.get(position) != "") {
				imageView.setImageUrl(uriList.get(position), imageLoader);
			}
			
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 jumps to the last page and message 2 to the first. Message 0 shows
			// currentPosition and schedules the next roll.
			switch (msg.what) {
			case 1:
				setCurrentItem(uriList.size() - 1);
				break;
			case 2:
				setCurrentItem(0);
				break;
			case 0:
				// 切换条目
				setCurrentItem(currentPosition);
				startAutoRoll();
				break;
			default:
				break;
			}
		}
	};
}
