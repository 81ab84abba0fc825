/*
 * A ListView that keeps vertical drags for itself inside a scrolling container, and hands the
 * gesture back once the list reaches an edge or the drag turns horizontal.
 */
package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ListView;

import com.selroria.lubanmobile.util.TimeUtil;

public class CurrentStateLv extends ListView {

  private float downX;
  private float downY;
  private float moveDx;
  private float moveDy;

  public CurrentStateLv(Context context) {
    super(context);
  }

  public CurrentStateLv(Context context,
      AttributeSet attrs) {
    super(context, attrs);
  }

  public CurrentStateLv(Context context,
      AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The grandparent, not the direct parent, is the container being held off, so the list must
    // sit exactly two levels below it.
    ViewParent viewParent = getParent().getParent();
    viewParent.requestDisallowInterceptTouchEvent(true);
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = ev.getX();
        downY = ev.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        moveDx = ev.getX() - downX;
        moveDy = ev.getY() - downY;
        // 列表滑到边界或横向滑动时交还给父布局处理
        if (moveDy > 0 && TimeUtil.isScrolledToTop(this) || moveDy < 0 && TimeUtil.isScrolledToBottom
            (this) || Math.abs(moveDx) > Math.abs(moveDy)) {
          viewParent.requestDisallowInterceptTouchEvent(false);
        }
        break;
    }
    return super.dispatchTouchEvent(ev);
  }
}
