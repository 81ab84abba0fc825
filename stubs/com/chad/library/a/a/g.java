// Stand-in for com.chad.library (RecyclerView adapter helper): adapter whose rows take a layout per item type.
package com.chad.library.a.a;

import android.util.SparseIntArray;

import java.util.List;

public abstract class g<T extends com.chad.library.a.a.c.c> extends c_2<T> {
    private final SparseIntArray layouts = new SparseIntArray();

    public g(List<T> data) {
        super(0, data);
    }

    /** Rows whose item type is type inflate layoutResId. */
    protected void a(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    protected int itemTypeAt(int index) {
        return n_2.get(index).getItemType();
    }

    @Override
    protected int layoutForType(int viewType) {
        return layouts.get(viewType);
    }
}
