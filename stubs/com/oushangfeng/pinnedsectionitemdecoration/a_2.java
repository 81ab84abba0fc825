// Stand-in for the PinnedSectionItemDecoration library (com.oushangfeng), which no registry
// serves: a RecyclerView decoration that keeps the header row of the section on screen pinned
// to the top, pushed up by the next header as it arrives. Built with a_2.a_3 (header view type).
package com.oushangfeng.pinnedsectionitemdecoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class a_2 extends RecyclerView.ItemDecoration {

    /** Builder: the header view type, then the options, then a() makes the decoration. */
    public static class a_3 {
        private final int headerType;
        private boolean divider = true;
        private boolean blockHeaderClick;

        public a_3(int headerType) {
            this.headerType = headerType;
        }

        /** Whether a thin line is drawn under each row. */
        public a_3 a(boolean divider) {
            this.divider = divider;
            return this;
        }

        /** Whether taps on the pinned header are kept from the rows under it. */
        public a_3 b(boolean blockHeaderClick) {
            this.blockHeaderClick = blockHeaderClick;
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }

    private final int headerType;
    private final boolean divider;
    private final boolean blockHeaderClick;
    private final Paint paint = new Paint();
    private RecyclerView.ViewHolder header;
    private RecyclerView attached;
    private float headerTop;
    private boolean headerShown;

    private a_2(a_3 builder) {
        headerType = builder.headerType;
        divider = builder.divider;
        blockHeaderClick = builder.blockHeaderClick;
        paint.setColor(0xffdddddd);
    }

    @Override
    public void onDrawOver(Canvas c, final RecyclerView parent, RecyclerView.State state) {
        if (attached != parent) {
            attached = parent;
            if (blockHeaderClick) {
                parent.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        return headerShown
                                && e.getY() >= headerTop && e.getY() < headerTop + header.itemView.getHeight();
                    }
                });
            }
        }
        if (divider) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                c.drawRect(child.getLeft(), child.getBottom() - 1, child.getRight(), child.getBottom(), paint);
            }
        }
        headerShown = false;
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null || parent.getChildCount() == 0) {
            return;
        }
        int first = parent.getChildAdapterPosition(parent.getChildAt(0));
        int pos = first;
        while (pos >= 0 && adapter.getItemViewType(pos) != headerType) {
            pos--;
        }
        if (pos < 0) {
            return;
        }
        if (header == null || header.getItemViewType() != headerType) {
            header = adapter.createViewHolder(parent, headerType);
        }
        adapter.bindViewHolder(header, pos);
        View view = header.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, width, view.getMeasuredHeight());
        // The next header on screen pushes the pinned one up as it reaches it.
        headerTop = parent.getPaddingTop();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int p = parent.getChildAdapterPosition(child);
            if (p > pos && p >= 0 && adapter.getItemViewType(p) == headerType) {
                headerTop = Math.min(headerTop, child.getTop() - view.getMeasuredHeight());
                break;
            }
        }
        c.save();
        c.translate(parent.getPaddingLeft(), headerTop);
        view.draw(c);
        c.restore();
        headerShown = true;
    }
}
