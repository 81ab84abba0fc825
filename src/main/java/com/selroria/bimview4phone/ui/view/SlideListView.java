/*
 * Takes over horizontal drags from its rows. onInterceptTouchEvent records the down point and the
 * row under it, and claims the gesture once a move passes the touch slop and is more sideways than
 * vertical. onTouchEvent then scrolls that row between 0 and the width of its visible button
 * children. On lift it snaps the row open if it is past half that width, and closed otherwise.
 * openRow holds the one open row, a down on any other row closes it first, and
 * DeleteButtonListener hears each open and each close made through closeSlideItem.
 */
package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeItemLayout;

/**
 * List whose rows (SwipeItemLayout: the content, then its buttons) slide left to show their
 * buttons. One row is open at most; a touch on another row closes it, and a tap made while a row
 * is open is no item click.
 */
public class SlideListView extends ListView {
    /**
     * The distance in pixels a finger may move before a drag counts, from the platform
     * configuration.
     */
    private final int touchSlop;
    private float downX, downY;
    /**
     * The row's scroll at the down, so a drag on an open row continues from its open offset.
     */
    private int startScroll;
    private boolean sliding;
    /**
     * False when the down came while a row was open. Callers read it through isItemClickable to
     * ignore that tap.
     */
    private boolean itemClickable = true;
    private SwipeItemLayout touchedRow;
    private SwipeItemLayout openRow;
    private DeleteButtonListener deleteButtonListener;

    public SlideListView(Context context) {
        this(context, null);
    }

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDeleteBtnShowListener(DeleteButtonListener listener) {
        deleteButtonListener = listener;
    }

    public boolean isItemClickable() {
        return itemClickable;
    }

    public boolean isSlideClosed() {
        return openRow == null;
    }

    public void closeSlideItem() {
        if (openRow != null) {
            SwipeItemLayout row = openRow;
            // openRow is cleared before close, so a listener that calls isSlideClosed already sees
            // true.
            openRow = null;
            row.close();
            if (deleteButtonListener != null) {
                deleteButtonListener.onDeleteButtonShow(false, row);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                sliding = false;
                // This is read before the open row is closed below, so a tap that closes a row is
                // marked not clickable.
                itemClickable = openRow == null;
                touchedRow = rowAt((int) downX, (int) downY);
                if (touchedRow != openRow) {
                    closeSlideItem();
                    if (touchedRow != null) {
                        // The list drives the row, so the row's own dragging stays off.
                        touchedRow.setSwipeEnable(false);
                    }
                }
                startScroll = touchedRow == null ? 0 : touchedRow.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // With a slop of 16, a move 20 px sideways and 5 px down starts a slide. A move 20
                // px sideways and 30 px down stays a vertical scroll for the list.
                if (touchedRow != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    sliding = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a claimed slide, the list handles scrolling and item clicks as usual.
        if (!sliding) {
            return super.onTouchEvent(ev);
        }
        int menuWidth = menuWidth(touchedRow);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left opens the row. With startScroll 0, a down at x 300 and
                // the finger at 240 give a scroll of 60, clamped to 0..menuWidth.
                int x = startScroll + (int) (downX - ev.getX());
                touchedRow.scrollTo(Math.max(0, Math.min(x, menuWidth)), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                sliding = false;
                // If the buttons are 160 px wide, a release at scroll 90 opens the row fully to
                // 160, and a release at 70 closes it. A row with no visible buttons never opens.
                if (menuWidth > 0 && touchedRow.getScrollX() > menuWidth / 2) {
                    touchedRow.scrollTo(menuWidth, 0);
                    openRow = touchedRow;
                    if (deleteButtonListener != null) {
                        deleteButtonListener.onDeleteButtonShow(true, openRow);
                    }
                } else if (touchedRow == openRow) {
                    closeSlideItem();
                } else {
                    // A row that was not open just closes, and the listener is not called.
                    touchedRow.close();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Only rows currently laid out are checked, by their vertical span. y is in list coordinates,
     * like the child tops.
     */
    private SwipeItemLayout rowAt(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeItemLayout && y >= child.getTop() && y < child.getBottom()) {
                return (SwipeItemLayout) child;
            }
        }
        return null;
    }

    /**
     * Child 0 is the content. Every later child that is not GONE counts as a button, and their
     * laid-out widths are added, so a row that has not been laid out gives 0.
     */
    private static int menuWidth(SwipeItemLayout row) {
        int width = 0;
        for (int i = 1; i < row.getChildCount(); i++) {
            if (row.getChildAt(i).getVisibility() != GONE) {
                width += row.getChildAt(i).getWidth();
            }
        }
        return width;
    }

    public interface DeleteButtonListener {
        void onDeleteButtonShow(boolean isShow, ViewGroup itemView);
    }
}
