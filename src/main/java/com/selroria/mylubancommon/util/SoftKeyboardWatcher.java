/*
 * Detects the soft keyboard opening and closing per activity by watching layout passes of the
 * decor view and comparing the visible window frame height with the last height recorded for that
 * activity. A single shared instance keeps two maps keyed by activity: the layout listener
 * installed for it and its baseline height. register installs a listener and replaces any earlier
 * one for the same activity. unregister detaches the listener and forgets both entries; until it
 * is called, the maps keep a reference to the activity.
 */
package com.selroria.mylubancommon.util;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 软键盘监听，上下变化时回调
 */
public class SoftKeyboardWatcher {

    private ArrayMap<Activity, ViewTreeObserver.OnGlobalLayoutListener> layoutListeners = new ArrayMap<Activity, ViewTreeObserver.OnGlobalLayoutListener>();
    private ArrayMap<Activity, Integer> windowHeights = new ArrayMap<Activity, Integer>();

    private static SoftKeyboardWatcher instance;

    /**
     * 单例，获取实例
     */
    public static SoftKeyboardWatcher getInstance() {
        // Lazy creation; the second null check inside the lock stops two threads that both passed
        // the first check from each creating an instance.
        if (instance == null) {
            synchronized (SoftKeyboardWatcher.class) {
                if (instance == null) {
                    instance = new SoftKeyboardWatcher();
                }
            }
        }
        return instance;
    }

    /**
     * 构造器
     */
    private SoftKeyboardWatcher() {
    }

    /**
     * 监听页面软键盘高宽变化
     */
    public void register(final Activity activity, final KeyboardListener listener) {

        if (activity != null) {
            final View decorView = activity.getWindow().getDecorView();
            ViewTreeObserver.OnGlobalLayoutListener layoutListener;
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);
                    int currWinHeight = r.height();
                    // The first layout pass after registering only records the baseline height and
                    // fires no callback.
                    if (!windowHeights.containsKey(activity)) {
                        windowHeights.put(activity, currWinHeight);
                    } else {
                        Integer preWinHeight = windowHeights.get(activity);
                        // Only changes of more than 200 count; e.g. a baseline of 1800 and a
                        // current 1000 give onKeyboardShown(800) and a new baseline of 1000. A
                        // change to 1700 is ignored, and the baseline stays at 1800.
                        if (preWinHeight != currWinHeight) {
                            /* 之前高度比当前高度大200以上，表明键盘弹起了 */
                            if (preWinHeight - currWinHeight > 200) {
                                if (listener != null) {
                                    listener.onKeyboardShown(preWinHeight - currWinHeight);
                                }
                                // The baseline moves only after a show or hide is reported, so the
                                // next pass compares against the height after the keyboard moved.
                                windowHeights.put(activity, currWinHeight);
                            } else if (currWinHeight - preWinHeight > 200) {
                                if (listener != null) {
                                    listener.onKeyboardHidden(currWinHeight - preWinHeight);
                                }
                                windowHeights.put(activity, currWinHeight);
                            }

                        }
                    }
                }
            };
            // put returns any listener already stored for this activity; detaching it keeps
            // repeated register calls from stacking callbacks, while the stored baseline height is
            // kept.
            ViewTreeObserver.OnGlobalLayoutListener previous = layoutListeners.put(activity, layoutListener);
            if (previous != null) {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(previous);
            }
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * 注销监听
     */
    public void unregister(Activity activity) {
        // Does nothing when no activity is registered, when the activity is null, or when this
        // activity was never registered.
        if (layoutListeners != null && !layoutListeners.isEmpty() && activity != null) {
            if (layoutListeners.containsKey(activity)) {
                View decorView = activity.getWindow().getDecorView();

                ViewTreeObserver.OnGlobalLayoutListener listener = layoutListeners.get(activity);
                if (decorView != null) {
                    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                }
                layoutListeners.remove(activity);
                // Dropping the height means a later register starts again from a fresh baseline.
                windowHeights.remove(activity);
            }
        }
    }

    /**
     * 软键盘状态的监听接口
     */
    public interface KeyboardListener {
        /**
         * 软键盘弹出的时候
         *
         * @param delta 当前高度与原来高度的差距
         */
        void onKeyboardShown(int delta);

        /**
         * 软键盘收起的时候
         *
         * @param delta 当前高度与原来高度的差距
         */
        void onKeyboardHidden(int delta);
    }
}
