/*
 * A ViewPager whose touch interception catches IllegalArgumentException from the superclass and
 * then declines to intercept.
 */
package com.ixvofen.chepm.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 装PhotoView的ViewPager：缩放手势时ViewPager拦截触摸可能抛出IllegalArgumentException，这里吞掉。
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Not intercepting leaves this event to the child view under the finger.
			return false;
		}
	}
}
