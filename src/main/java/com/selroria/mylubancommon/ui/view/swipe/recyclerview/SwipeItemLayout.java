/*
 * Measures the first child at the row's full width and the other children at the row's height,
 * then lays all visible children side by side, so the menu starts just past the right edge. How
 * far the row is open is held entirely in scrollX, between 0 and the menu width.
 * onInterceptTouchEvent takes the gesture from the content once horizontal travel passes the touch
 * slop; onTouchEvent then moves scrollX with the finger and, on release, starts a 200 ms settle
 * that computeScroll steps. Turning swipe off closes the row and lets touches through untouched.
 */
package com.selroria.mylubancommon.ui.view.swipe.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

/**
 * Row whose first child is the content, filling the width, and whose other children are menu
 * buttons laid out to its right. Dragging left reveals the menu; on release the row snaps open
 * when more than half the menu is shown, else closed.
 */
public class SwipeItemLayout extends ViewGroup {

    /**
     * Runs the close() and release settle animations; computeScroll steps it.
     */
    private final OverScroller scroller;
    private final int touchSlop;
    private boolean swipeEnable = true;
    /**
     * downX is where the gesture started, used for slop checks; lastX is the previous position,
     * used for the delta of each move.
     */
    private float downX;
    private float lastX;
    /**
     * Set once horizontal travel passes the slop; onInterceptTouchEvent returns it so later events
     * go to onTouchEvent.
     */
    private boolean dragging;

    public SwipeItemLayout(Context context) {
        this(context, null);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
        if (!swipeEnable) {
            close();
        }
    }

    public boolean isOpened() {
        // Any partial reveal counts as open, including a row in the middle of an animation.
        return getScrollX() > 0;
    }

    public void close() {
        smoothScrollTo(0);
    }

    /**
     * Sum of the measured widths of visible children after the first: two 80 px buttons give 160.
     * It relies on measured widths, so it is only meaningful after a measure pass.
     */
    private int menuWidth() {
        int width = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                width += getChildAt(i).getMeasuredWidth();
            }
        }
        return width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        View content = getChildAt(0);
        if (content != null) {
            // The content is forced to exactly the row's width; its height follows the parent's
            // spec.
            measureChild(content, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            height = content.getMeasuredHeight();
        }
        // An exact height from the parent overrides the content's height.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        // Menu children are made exactly the row's height.
        int menuHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            LayoutParams lp = menu.getLayoutParams();
            // A positive width in layout params is used exactly; MATCH_PARENT and WRAP_CONTENT,
            // which are negative constants, become at most the row's width.
            int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            menu.measure(widthSpec, menuHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content fills 0 to the row's width, and each menu child starts where the previous
        // one ended, past the right edge.
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swipe off, children get the events as normal.
        if (!swipeEnable) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reset for each gesture; stopping the settle lets the row follow the finger from
                // where it is.
                downX = lastX = ev.getX();
                dragging = false;
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal travel is checked.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    // Stops ancestors such as the list from taking the rest of this gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnable) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            // Reached when no child consumed the down; returning true keeps the gesture here.
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                // lastX minus x means a finger moving left gives a positive delta, which opens the
                // row. The result is clamped to 0..menuWidth: at 100 of 160, moving left by 80
                // gives 180, which becomes 160.
                int x = getScrollX() + (int) (lastX - ev.getX());
                scrollTo(Math.max(0, Math.min(x, menuWidth())), 0);
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // A gesture that moved past the slop reaches super as a cancel, so the row's own
                // click does not fire after a swipe.
                if (Math.abs(ev.getX() - downX) > touchSlop) ev.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(ev);
                // Halfway rule: with a 160 px menu, a release at 81 opens the row and a release at
                // 80 closes it.
                smoothScrollTo(getScrollX() > menuWidth() / 2 ? menuWidth() : 0);
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void smoothScrollTo(int x) {
        // Starts from the current scroll position and runs 200 ms; the distance may be zero.
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 200);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // Each frame applies the scroller's position and posts another frame until the scroller
        // finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }
}
