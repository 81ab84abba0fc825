// Stand-in for com.chad.library (RecyclerView adapter helper): the ItemTouchHelper callback of a draggable adapter.
package com.chad.library.a.a.b;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.f;

public class a_2 extends ItemTouchHelper.Callback {
    private final f<?> adapter;

    public a_2(f<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        int type = holder.getItemViewType();
        if (!adapter.a() || type == c_2.HEADER_VIEW || type == c_2.FOOTER_VIEW || type == c_2.EMPTY_VIEW || type == c_2.LOADING_VIEW) {
            return makeMovementFlags(0, 0);
        }
        int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) drag |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(drag, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        if (source.getItemViewType() != target.getItemViewType()) return false;
        adapter.onDragMove(source, target);
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
        super.onSelectedChanged(holder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) adapter.onDragStart(holder);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        super.clearView(recyclerView, holder);
        adapter.onDragEnd(holder);
    }

    /**
     * The empty body here, together with the zero swipe flags in getMovementFlags, means this stub
     * never swipes an item away; the library's callback instead hands a swipe to its adapter when
     * swiping is enabled.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
    }
}
