/*
 * Extends ViewPager so that paging can be switched off. While noScroll is set, both touch handling
 * and touch interception return false, so touches pass through unhandled. An
 * IllegalArgumentException thrown by the pager's own touch code is printed and treated as
 * unhandled.
 */
package com.selroria.lbcommon.ui.previewphoto;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PhotoViewPager extends ViewPager {
	/**
	 * Defaults to false, so the pager swipes normally until setNoScroll(true) is called.
	 */
	private boolean noScroll = false;

	public PhotoViewPager(Context context) {
		super(context);
	}

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return noScroll ? false : super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return noScroll ? false : super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}
}
