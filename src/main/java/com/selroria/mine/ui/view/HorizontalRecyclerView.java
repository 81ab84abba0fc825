/*
 * Keeps touch gestures from the parent view unless a drag is clearly vertical, so horizontal
 * swipes stay with this list while vertical drags can go to an enclosing scroller.
 */
package com.selroria.mine.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

public class HorizontalRecyclerView extends RecyclerView{
    public HorizontalRecyclerView(Context context) {
        super(context);
    }

    public HorizontalRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private float startY;
    private float startX;
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        ViewParent parent = getParent();
        //禁止父view拦截触摸事件
        parent.requestDisallowInterceptTouchEvent(true);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //按下记录初始值
                startY = e.getY();
                startX = e.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                //移动计算出偏移值
                float endY = e.getY();
                float endX = e.getX();
                float distanceY = endY - startY;
                float distanceX = endX - startX;
                // Distances are pixels from the ACTION_DOWN point. Down at (100,200) then a move
                // to (105,240) gives dx 5 and dy 40, so the parent may take over. A move to
                // (130,240) gives dx 30, so the list keeps the gesture.
                if (Math.abs(distanceX) < 10 && Math.abs(distanceY) > 30) {
                    //竖直方向，父view拦截触摸事件
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(e);
    }

}
