/*
 * Draws its items as text rows one itemHeight apart, placed from a pixel offset at which item i is
 * centred at i times itemHeight. currentItem is always the item nearest that offset, and listeners
 * hear each change. Drags move the offset directly, flings run an OverScroller that computeScroll
 * steps, and when a touch ends with no fling running, or a fling finishes, snap animates the
 * offset to the nearest row. itemHeight is a third of the padded height, or 40 dp before the view
 * has a height, so onSizeChanged rebuilds the offset from currentItem.
 */
package com.selroria.mylubancommon.ui.view.date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.selroria.lubanmobile.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of text items: three rows are shown and the middle one is the current item.
 * Dragging or flinging scrolls it; it always comes to rest on an item, and each change of the
 * current item is reported to the listeners.
 */
public class WheelView extends View {

    /**
     * Also sets the requested height: three rows of 40 dp plus padding.
     */
    private static final int VISIBLE_ITEMS = 3;

    private final List<String> items = new ArrayList<>();
    private final List<OnWheelChangedListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * Index of the centred item; it stays 0 for an empty list.
     */
    private int currentItem;
    /** Scroll position in pixels; item i is centred at offset i * itemHeight. */
    private int offset;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(DensityUtil.spToPx(context, 16));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                // Claims the gesture from the first touch, so a scrolling parent does not take
                // vertical drags.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous y minus the current y, so dragging up raises the
                // offset and moves on to later items.
                scrollToOffset(offset + (int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The fling is limited to the item range, but its end may fall between two rows;
                // computeScroll snaps once it ends.
                scroller.fling(0, offset, 0, (int) -velocityY, 0, 0, 0, maxOffset());
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    /**
     * Keeps the current index if it is still valid, otherwise moves to the last item: index 30
     * with a new list of 28 gives 27. The offset is reset to that row exactly, and listeners hear
     * only if the index changed.
     */
    public void setItems(List<String> newItems) {
        items.clear();
        items.addAll(newItems);
        int item = Math.min(currentItem, Math.max(0, items.size() - 1));
        offset = item * itemHeight();
        setCurrent(item);
        invalidate();
    }

    public int getItemCount() {
        return items.size();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Stops any fling or snap so it cannot move the wheel off the new item. The index is clamped:
     * -5 gives 0, and 500 on 12 items gives 11; on an empty list the inner min yields -1, which
     * max raises to 0.
     */
    public void setCurrentItem(int index) {
        scroller.forceFinished(true);
        index = Math.max(0, Math.min(index, items.size() - 1));
        offset = index * itemHeight();
        setCurrent(index);
        invalidate();
    }

    public void addOnWheelChangedListener(OnWheelChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners are iterated over a copy, so one may add a listener during its callback without
     * breaking the loop.
     */
    private void setCurrent(int index) {
        if (index != currentItem && index >= 0) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : new ArrayList<>(listeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    private int itemHeight() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Integer division: 360 px of usable height gives 120 px rows. Before layout the height is
        // 0, so the fallback matches the row height onMeasure assumes.
        return height > 0 ? height / VISIBLE_ITEMS : DensityUtil.dp2px(getContext(), 40);
    }

    private int maxOffset() {
        // Offset at which the last item is centred; 0 for an empty or one-item list.
        return Math.max(0, items.size() - 1) * itemHeight();
    }

    private void scrollToOffset(int newOffset) {
        offset = Math.max(0, Math.min(newOffset, maxOffset()));
        // Rounds to the nearest row: with 120 px rows, offset 170 gives 1.42, so item 1, and
        // offset 190 gives item 2.
        setCurrent(Math.round(offset / (float) itemHeight()));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for three 40 dp rows plus padding, which resolveSize shrinks or replaces according
        // to the parent's spec.
        int height = DensityUtil.dp2px(getContext(), 40) * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The row height changed, so the offset is rebuilt from the index to keep the same item
        // centred.
        offset = currentItem * itemHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Snaps here only when no scroll is running; if this release started a fling,
        // computeScroll snaps when that fling ends.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            snap();
        }
        return handled || super.onTouchEvent(event);
    }

    private void snap() {
        // Offset 170 with 120 px rows gives target 120, reached by a 150 ms scroll of -50 px.
        int target = Math.round(offset / (float) itemHeight()) * itemHeight();
        if (target != offset) {
            scroller.startScroll(0, offset, 0, target - offset, 150);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Each frame goes through scrollToOffset, so clamping and current-item updates apply.
            // When the scroll ends, snap starts a short settle whose frames come back here; once
            // the offset sits on a row, snap does nothing and the loop stops.
            scrollToOffset(scroller.getCurrY());
            if (scroller.isFinished()) {
                snap();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = itemHeight();
        // Centre of the middle row, padding plus 1.5 rows: 180 px below the padding with 120 px
        // rows.
        int centerY = getPaddingTop() + itemHeight * VISIBLE_ITEMS / 2;
        float centerX = getWidth() / 2f;
        paint.setColor(Color.parseColor("#E5E5E5"));
        // These two lines border the middle row.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Distance from a row's centre to the baseline that centres the text vertically; ascent is
        // negative and descent positive, so half their sum is negated.
        float baseline = -(fm.ascent + fm.descent) / 2f;
        for (int i = 0; i < items.size(); i++) {
            float y = centerY + i * itemHeight - offset;
            // Skips rows lying more than one row outside the view.
            if (y < -itemHeight || y > getHeight() + itemHeight) {
                continue;
            }
            // The current item is drawn in one colour and every other item in another.
            paint.setColor(i == currentItem ? Color.parseColor("#5C58F9") : Color.parseColor("#999999"));
            canvas.drawText(items.get(i), centerX, y + baseline, paint);
        }
    }
}
