/*
 * Turns an upward swipe over an unzoomed photo into expanding the bottom sheet, taking the gesture
 * away from the children. onFinishInflate caches views by position, so the first child must be the
 * PhotoView and the third a CoordinatorLayout whose first child has a BottomSheetBehavior.
 */
package com.selroria.libboss.ui.view;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import uk.co.senab.photoview.PhotoView;

/**
 * 说明：底部单据的自定义父布局
 */
public class BottomSheetRelativeLayout extends RelativeLayout {

	private PhotoView photoView;
	private BottomSheetBehavior bottomSheetBehavior;

	public BottomSheetRelativeLayout(Context context) {
		super(context);
	}

	public BottomSheetRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BottomSheetRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * 布局加载完成后调用该方法
	 */
	@Override protected void onFinishInflate() {
		super.onFinishInflate();
		photoView = (PhotoView) getChildAt(0);
		CoordinatorLayout coordinatorLayout = (CoordinatorLayout) getChildAt(2);
		LinearLayout linearLayout = (LinearLayout) coordinatorLayout.getChildAt(0);
		bottomSheetBehavior = BottomSheetBehavior.from(linearLayout);
	}

	private float startY;

	@Override public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float currentY = ev.getY();
				float deltaY = currentY - startY;
				// A scale of exactly 1 means the photo is not zoomed. A delta below -20 means the
				// finger rose more than 20 pixels from its down point. For example, down at 300
				// and move at 270 gives -30, so the sheet expands and the event is consumed.
				if (photoView.getScale() == 1 && deltaY < -20) {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
					return true;
				}
				break;
			default:
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
