// Stand-in for the PinnedSectionItemDecoration library (com.oushangfeng), which no registry
// serves: makes the rows of the pinned header type span the whole width in grid and staggered
// layouts, called from the adapter's onAttachedToRecyclerView and onViewAttachedToWindow.
package com.oushangfeng.pinnedsectionitemdecoration.c;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

public final class b {

    private b() {
    }

    public static void a(RecyclerView recyclerView, final RecyclerView.Adapter adapter, final int headerType) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            final GridLayoutManager.SpanSizeLookup old = grid.getSpanSizeLookup();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return adapter.getItemViewType(position) == headerType ? grid.getSpanCount() : old.getSpanSize(position);
                }
            });
        }
    }

    public static void a(RecyclerView.ViewHolder holder, RecyclerView.Adapter adapter, int headerType) {
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams && holder.getItemViewType() == headerType) {
            ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
        }
    }
}
