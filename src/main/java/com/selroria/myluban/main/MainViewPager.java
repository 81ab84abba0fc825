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

    protected float[] touchStart = new float[2];

    public MainViewPager(Context paramContext) {
        super(paramContext);
    }

    public MainViewPager(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    /**
     * Takes over a move once the horizontal distance from the down point exceeds 15 px and is
     * larger than the vertical distance. Example: dx 20, dy 10 is intercepted; dx 20, dy 25 is
     * left to the child. Raw coordinates keep DOWN and MOVE in screen space.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
        boolean bool2 = true;
        switch (paramMotionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float f1 = paramMotionEvent.getRawX();
                float f2 = paramMotionEvent.getRawY();
                float f3 = Math.abs(f1 - this.touchStart[0]);
                float f4 = Math.abs(f2 - this.touchStart[1]);
                if (Math.abs(f3) > 15) {
                    if (Math.abs(f3) > Math.abs(f4)) {
                        return bool2;
                    }
                }
                break;
            // Records the start point and still falls through to super, so the ViewPager begins
            // tracking the gesture.
            case MotionEvent.ACTION_DOWN:
                this.touchStart[0] = paramMotionEvent.getRawX();
                this.touchStart[1] = paramMotionEvent.getRawY();
                break;
        }

        return super.onInterceptTouchEvent(paramMotionEvent);
    }
}
