/*
 * Click listener that passes a click on to onThrottledClick only when at least intervalMillis have
 * passed since the last click it passed on.
 */
package com.selroria.mylubancommon.util;

import android.view.View;

/**
 * 时间防抖的 OnclickListener
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

    // 超过此时间间隔, 才认为是一次新的点击
    private int intervalMillis;

    // 上次点击时间, 初始化表示 0
    private long lastClickTime;

    public ThrottledClickListener(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    @Override
    public void onClick(View view) {
        long currentTime = System.currentTimeMillis();
        // Each instance keeps its own timestamp. Starting at 0 lets the first click through, and
        // suppressed clicks do not reset the interval.
        if (currentTime - lastClickTime >= intervalMillis) {
            lastClickTime = currentTime;
            onThrottledClick(view);
        }
    }

    public abstract void onThrottledClick(View view);
}
