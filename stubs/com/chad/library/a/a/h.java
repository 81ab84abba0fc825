// Stand-in for com.chad.library (RecyclerView adapter helper): adapter with one row layout, under its shrunk name.
package com.chad.library.a.a;

import java.util.List;

public abstract class h<T> extends c_2<T> {
    public h(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }
}
