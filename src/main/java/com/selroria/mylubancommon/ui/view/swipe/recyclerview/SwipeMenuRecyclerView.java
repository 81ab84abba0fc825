/*
 * On each down, closes every attached row whose SwipeItemLayout is open, except the row under the
 * finger, then lets RecyclerView intercept as usual. A row's SwipeItemLayout is found by searching
 * that child's view tree.
 */
package com.selroria.mylubancommon.ui.view.swipe.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView for rows holding a SwipeItemLayout: touching the list closes any open row other
 * than the one touched.
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    public SwipeMenuRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Runs only on the first touch of a gesture.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Null when the touch falls between or past the rows; then every open row is closed.
            View touched = findChildViewUnder(e.getX(), e.getY());
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                SwipeItemLayout item = findSwipeItem(child);
                // The comparison is against the row's top-level view, so the SwipeItemLayout of
                // the touched row is left alone.
                if (child != touched && item != null && item.isOpened()) {
                    item.close();
                }
            }
        }
        // Does not consume the down; interception proceeds as RecyclerView decides.
        return super.onInterceptTouchEvent(e);
    }

    /**
     * Depth-first search that returns the first SwipeItemLayout found, starting with the view
     * itself, or null if there is none.
     */
    private static SwipeItemLayout findSwipeItem(View view) {
        if (view instanceof SwipeItemLayout) {
            return (SwipeItemLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SwipeItemLayout found = findSwipeItem(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
