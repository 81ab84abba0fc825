/*
 * A RelativeLayout that stops an enclosing ViewPager from taking over touches, so swipes inside it
 * reach its own children.
 */
package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.RelativeLayout;

/**
 * 功能描述：滑动
 */

public class HandleEventLayout extends RelativeLayout {

  public HandleEventLayout(Context context) {
    super(context);
  }

  public HandleEventLayout(Context context,
      AttributeSet attrs) {
    super(context, attrs);
  }

  public HandleEventLayout(Context context,
      AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // 阻止外层 ViewPager 拦截触摸事件
    ViewParent viewParent = getParent().getParent().getParent().getParent().getParent();
    // Relies on a fixed depth of five levels; if that ancestor is not a ViewPager, nothing is
    // blocked and the event is dispatched normally.
    if (viewParent instanceof ViewPager) {
      viewParent.requestDisallowInterceptTouchEvent(true);
    }
    return super.dispatchTouchEvent(ev);
  }
}
