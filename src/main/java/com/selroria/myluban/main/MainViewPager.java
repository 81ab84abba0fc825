/*
 * A view pager that takes over a touch gesture early: it records where the finger went down and
 * intercepts a move once horizontal travel exceeds 15 pixels and is larger than vertical travel.
 */
package com.selroria.myluban.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * X轴灵敏度更高的viewPager
 * 横向移动超过15px即拦截
 */
public class MainViewPager extends ViewPager {

    /**
     * Raw screen coordinates (x, y) of the last ACTION_DOWN, so the distance does not depend on
     * the view's own position.
     */
    protected float[] touchStart = new float[2];

    public MainViewPager(Context paramContext) {
        super(paramContext);
    }

    public MainViewPager(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
        switch (paramMotionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float rawX = paramMotionEvent.getRawX();
                float rawY = paramMotionEvent.getRawY();
                float dx = Math.abs(rawX - this.touchStart[0]);
                float dy = Math.abs(rawY - this.touchStart[1]);
                // Example: down at (100, 200), move to (120, 210) gives dx 20 and dy 10, so the
                // move is intercepted; a move to (110, 260) gives dx 10 and falls through to the
                // default handling.
                if (Math.abs(dx) > 15) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                this.touchStart[0] = paramMotionEvent.getRawX();
                this.touchStart[1] = paramMotionEvent.getRawY();
                break;
        }

        return super.onInterceptTouchEvent(paramMotionEvent);
    }
}
