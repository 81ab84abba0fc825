/*
 * Inflates one row layout for every node and fills it in a(node, holder, position) from the node's
 * state.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.multilevel.treelist.a_2;
import com.multilevel.treelist.e;
import com.selroria.bimview4phone.R;

import java.util.List;

/**
 * A tree whose rows show a three-state check (all, some, none of the subtree) and, for inner
 * nodes, an expand arrow; rows are indented by depth.
 */
public class CheckTreeAdapter extends e {
    public CheckTreeAdapter(RecyclerView recyclerView, Context context, List<a_2> nodes, int defaultExpandLevel) {
        super(recyclerView, context, nodes, defaultExpandLevel);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the inflated
        // row; views are looked up again on each bind.
        return new RecyclerView.ViewHolder(d_3.inflate(R.layout.listitem_check_tree, parent, false)) {
        };
    }

    @Override
    public void a(a_2 node, RecyclerView.ViewHolder holder, int position) {
        View row = holder.itemView;
        // Left padding is 48 pixels per unit of node.l(), so a value of 2 gives 96.
        row.setPadding(node.l() * 48, 0, 0, 0);
        ImageView check = (ImageView) row.findViewById(R.id.iv_tree_check);
        // There are three icons: CHECK_ALL, CHECK_SOME, and the unchecked icon for any other
        // value.
        check.setImageResource(node.b() == a_2.a_3.CHECK_ALL ? R.drawable.comp_list_check
                : node.b() == a_2.a_3.CHECK_SOME ? R.drawable.check_some : R.drawable.comp_list_uncheck);
        ((TextView) row.findViewById(R.id.tv_tree_name)).setText(node.e());
        ImageView arrow = (ImageView) row.findViewById(R.id.iv_tree_expand);
        // INVISIBLE rather than GONE keeps the arrow's space, so names line up whether or not the
        // arrow shows.
        arrow.setVisibility(node.k() ? View.INVISIBLE : View.VISIBLE);
        arrow.setImageResource(node.f() ? R.drawable.common_second_item_arrow_up_r : R.drawable.common_second_item_arrow_down_r);
    }
}
