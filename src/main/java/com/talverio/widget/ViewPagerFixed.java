/*
 * Extends ViewPager with a switch that turns off dragging, and with a setter that writes
 * ViewPager's private restored-page field by reflection.
 */
package com.talverio.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.reflect.Field;

public class ViewPagerFixed extends ViewPager {
	private boolean scrollable = true; // 是否允许滚动

	public ViewPagerFixed(Context context) {
		super(context);
	}

	public ViewPagerFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When scrolling is off, both touch methods return false, so the pager neither starts a
		// drag nor consumes the gesture.
		if (this.scrollable) {
			return super.onTouchEvent(ev);
		} else {
			return false;
		}
	}

	/**
	 * 是否允许滚动（拖动）
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (this.scrollable) {
			return super.onInterceptTouchEvent(ev);
		} else {
			return false;
		}
	}
	
	// 通过反射设置父类的私有字段 mRestoredCurItem
	public void setRestoredCurItem(int item) {
		Class<?> cls = null;
		Field field = null;
		
		// The field is looked up on the superclass of the runtime class. If it is missing or
		// cannot be written, the stack trace is printed and nothing is set.
		cls = getClass().getSuperclass();
		
		try {
			field = cls.getDeclaredField("mRestoredCurItem");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
		if (field != null) {
			field.setAccessible(true);
			try {
				field.set(this, item);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

}
