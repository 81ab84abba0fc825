// Stand-in for com.chad.library (RecyclerView adapter helper): adapter whose rows can be dragged to new places.
package com.chad.library.a.a;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.Collections;
import java.util.List;

public abstract class f<T> extends c_2<T> {
    private ItemTouchHelper touchHelper;
    private d.b dragListener;

    public f(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    /** Rows can be dragged (long press) once the helper driving this adapter is given. */
    public void a(ItemTouchHelper helper) {
        // The helper is only stored. The library also wires each bound row's long press or toggle
        // view to the helper's startDrag, which nothing here does.
        touchHelper = helper;
    }

    public boolean a() {
        return touchHelper != null;
    }

    public void a(d.b listener) {
        dragListener = listener;
    }

    private int dataIndex(RecyclerView.ViewHolder holder) {
        return holder.getAdapterPosition() - h();
    }

    public void onDragStart(RecyclerView.ViewHolder holder) {
        if (dragListener != null) dragListener.a(holder, dataIndex(holder));
    }

    public void onDragMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = dataIndex(source), to = dataIndex(target);
        if (from < 0 || to < 0 || from >= n_2.size() || to >= n_2.size()) return;
        if (from < to) {
            for (int i = from; i < to; i++) Collections.swap(n_2, i, i + 1);
        } else {
            for (int i = from; i > to; i--) Collections.swap(n_2, i, i - 1);
        }
        notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        if (dragListener != null) dragListener.a(source, from, target, to);
    }

    public void onDragEnd(RecyclerView.ViewHolder holder) {
        if (dragListener != null) dragListener.b(holder, dataIndex(holder));
    }
}
