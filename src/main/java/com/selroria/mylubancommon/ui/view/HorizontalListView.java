/*
 * AdapterView that creates a child for every adapter item at once, with no recycling, measures
 * each one at its natural width and lays them end to end from x = 0, then shows part of that row
 * through its scroll offset. A GestureDetector handles drags by scrolling clamped between 0 and
 * maxScroll, handles flings with an OverScroller that computeScroll steps, and handles taps by
 * hit-testing children in content coordinates. A registered DataSetObserver rebuilds all children
 * whenever the adapter reports a change. Touches are taken away from the children once a drag has
 * started.
 */
package com.selroria.mylubancommon.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * List that lays its adapter's items out in one row and scrolls horizontally. A tap on an item
 * goes to the OnItemClickListener; without one, or off the items, to the OnClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Current adapter; setAdapter moves the observer registration from the old adapter to the new
     * one.
     */
    private ListAdapter adapter;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private OnClickListener clickListener;
    /**
     * Set by onScroll and cleared on each down. onInterceptTouchEvent returns it, so child touches
     * are taken over only once a drag is under way.
     */
    private boolean scrolling;
    /**
     * A change and an invalidation are handled the same way: every child is rebuilt from scratch.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildChildren();
        }

        @Override
        public void onInvalidated() {
            rebuildChildren();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops any running fling so a new touch catches the list where it is.
                scroller.forceFinished(true);
                scrolling = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolling = true;
                // Stops ancestor views from intercepting the rest of this gesture once horizontal
                // dragging has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is the previous x minus the current x, so dragging left gives a
                // positive value, raises scrollX and brings later items into view.
                scrollTo(clamp(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because scrollX moves against the finger; the fling is
                // bounded to 0..maxScroll horizontally and fixed at 0 vertically.
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Adds scrollX because children keep their unscrolled layout positions. For
                // example, when scrolled by 200, a tap at x = 50 tests content x = 250, which hits
                // a child laid out at 240–360.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // The first child whose horizontal span contains x wins. The child index i
                    // equals the adapter position because rebuildChildren adds one child per item,
                    // in order.
                    if (getOnItemClickListener() != null && x >= child.getLeft() && x < child.getRight()) {
                        return performItemClick(child, i, adapter.getItemId(i));
                    }
                }
                // Reached when there is no item listener or no child lies under the tap.
                if (clickListener != null) {
                    clickListener.onClick(HorizontalListView.this);
                }
                // Returns false when nothing handled the tap, so onTouchEvent falls back to
                // AdapterView's own handling.
                return clickListener != null;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Detaches from the old adapter so its later changes no longer rebuild this list.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Resets to the start, since the old offset may lie past the end of the new content.
        scrollTo(0, 0);
        rebuildChildren();
    }

    private void rebuildChildren() {
        // The in-layout add and remove calls skip a layout request for each child; a single
        // requestLayout follows once all children are in place.
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // A null convertView is passed, so every item gets a new view on each rebuild.
                View child = adapter.getView(i, null, this);
                LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    // Children without layout params take their content width and the list's full
                    // height.
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, i, lp, true);
            }
        }
        requestLayout();
        invalidate();
    }

    /**
     * The stored listener is called from onSingleTapUp, not through View's own click handling.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // AdapterView refuses click listeners; this list keeps its own.
        clickListener = listener;
    }

    /**
     * No selection is supported: there is never a selected view, and setSelection does nothing.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        // With an exact height, each child is given exactly that height; otherwise children are
        // unconstrained, report their natural height, and the list takes the tallest one, limited
        // by the parent's spec through resolveSize.
        int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An unspecified width lets each child take its natural width, however wide the list
            // is.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        // The list's width is whatever size the parent offers, whatever the content's width.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Content can extend past the view's width; scrolling reveals the rest.
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Re-clamps after layout so that shrunk content or a wider view cannot leave the offset
        // past the new end.
        scrollTo(clamp(getScrollX()), 0);
    }

    private int maxScroll() {
        int count = getChildCount();
        // The last child's right edge minus the visible width: 900 px of content in a 400 px view
        // gives 500, and content narrower than the view gives 0.
        return count == 0 ? 0 : Math.max(0, getChildAt(count - 1).getRight() - getWidth());
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(x, maxScroll()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        // The detector sees every event here, even while a child is handling the gesture, so it
        // can notice a drag; interception starts only once onScroll has set scrolling.
        return scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to AdapterView's handling when the detector does not consume the event.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // While a fling runs, each frame applies the scroller's position and posts another frame
        // until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }
}
