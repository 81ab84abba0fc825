// Stand-in for the multi-level tree list library (com.multilevel.treelist), which no registry
// serves: the tree adapter whose rows are on/off switches; a(position) flips the switch of
// that row's node.
package com.multilevel.treelist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class d extends e {

    public d(RecyclerView recyclerView, Context context, List<a_2> datas, int defaultExpandLevel,
             int expandIconRes, int collapseIconRes) {
        super(recyclerView, context, datas, defaultExpandLevel, expandIconRes, collapseIconRes);
    }

    @Override
    public void a(int position) {
        a_2 node = c_3.get(position);
        node.a(!node.a());
        notifyItemChanged(position);
    }
}
