/*
 * Pages through the child questions of one parent question, one ChildViewPagerItemView per entry
 * of children. The constructor only stores what every page needs, and instantiateItem passes it to
 * each new page along with that page's index. All pages share the same handler, startWhat, request
 * code, image loader, statistics text and focus handler, so a page's messages are told apart by
 * the position it was built with and not by its message codes. Each page is cleared before the
 * pager drops it.
 */
package com.talverio.viewpager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.talverio.bean.BeanPaper;
import com.talverio.view.BaseActivity;

import java.util.List;

/**
 * The child questions of a ParentViewPagerItemView: one ChildViewPagerItemView per child, tagged
 * "child_position_" + index. Each child reports on the parent's handler from the same base
 * message code (startWhat), so its image, mic and long-press codes match the parent's.
 */
public class ChildPagerAdapter extends PagerAdapter {

	private Context context;
	/**
	 * Passed whole to every page's setData, beside that page's own child.
	 */
	private List<BeanPaper.Items1> items1;
	private List<BeanPaper.Children> children;
	private BaseActivity activity;
	private boolean answerMode;
	private boolean editable;
	private int pageType;
	private boolean statisticsMode;
	private Handler handler;
	private int startWhat;
	private int selectRequestCode;
	private ImageLoader imageLoader;
	/**
	 * One builder shared by all pages: it is given to each page's constructor and again to
	 * setReviewMode.
	 */
	private SpannableStringBuilder statisticsText;
	private Handler focusHandler;
	private int focusWhat;

	public ChildPagerAdapter(Context context, List<BeanPaper.Items1> items1, List<BeanPaper.Children> children,
			BaseActivity activity, boolean answerMode, boolean editable, int pageType, boolean statisticsMode,
			Handler handler, int startWhat, int selectRequestCode, int cameraRequestCode, ImageLoader imageLoader,
			SpannableStringBuilder statisticsText, Handler focusHandler, int focusWhat) {
		this.context = context;
		this.items1 = items1;
		this.children = children;
		this.activity = activity;
		this.answerMode = answerMode;
		this.editable = editable;
		this.pageType = pageType;
		this.statisticsMode = statisticsMode;
		this.handler = handler;
		this.startWhat = startWhat;
		// 子题只有图库选择入口
		this.selectRequestCode = selectRequestCode;
		this.imageLoader = imageLoader;
		this.statisticsText = statisticsText;
		this.focusHandler = focusHandler;
		this.focusWhat = focusWhat;
	}

	@Override
	public int getCount() {
		// A null children list counts as zero pages, so instantiateItem is never called for it.
		return children == null ? 0 : children.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ChildViewPagerItemView view = new ChildViewPagerItemView(context, activity, answerMode, editable, pageType,
				handler, startWhat, position, selectRequestCode, imageLoader, statisticsText, focusHandler, focusWhat);
		view.setTag("child_position_" + position);
		// Review mode is set before setData so the data is bound with the mode already in place.
		view.setReviewMode(statisticsMode, statisticsText);
		view.setData(children.get(position), items1);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ChildViewPagerItemView) object).clearChild();
		container.removeView((View) object);
	}
}
