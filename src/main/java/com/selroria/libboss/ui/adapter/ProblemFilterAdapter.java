/*
 * Binds rows of a filter tree list, where nodes whose d() is "parent_id" are drawn as section
 * headers: divider shown, bold 15sp title, no toggle. Other nodes are drawn as plain 14sp options
 * with a toggle image chosen by a(). A header whose c() is "follow_id" behaves like an option for
 * both toggle and tap. Every row uses the same layout, held by FilterViewHolder.
 */
package com.selroria.libboss.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroria.libboss.R;

import java.util.List;

/**
 * 问题列表筛选适配器
 */

public class ProblemFilterAdapter extends com.multilevel.treelist.d {

    public ProblemFilterAdapter(RecyclerView mTree, Context context, List<com.multilevel.treelist.a_2> datas) {

        super(mTree, context, datas, 1, -1, -1);
    }

    @Override
    public void a(final com.multilevel.treelist.a_2 node, RecyclerView.ViewHolder holder, final int position) {
        FilterViewHolder viewHolder = (FilterViewHolder) holder;

        viewHolder.dividerView.setVisibility(node.d().equals("parent_id") ? View.VISIBLE : View.GONE);

        viewHolder.titleView.setText(node.e());
        viewHolder.titleView.setTypeface(null, node.d().equals("parent_id") ? Typeface.BOLD : Typeface.NORMAL);
        viewHolder.titleView.setTextSize(node.d().equals("parent_id") ? 15 : 14);

        // The toggle image is hidden only on header rows, except the "follow_id" header.
        viewHolder.toggleView.setVisibility(node.d().equals("parent_id") && !node.c().equals("follow_id") ?
                View.GONE : View.VISIBLE);
        viewHolder.toggleView.setBackgroundResource(node.a() ? R.drawable.toggle_button_open :
                R.drawable.toggle_button_close);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on plain header rows do nothing. Other rows call a with the position, then
                // notify f when it is set.
                if (!node.d().equals("parent_id") || node.c().equals("follow_id")) {
                    a(position);
                    if (f != null) {
                        f.onClick(node, position);
                    }
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType is ignored: headers and options share item_problem_filter and differ only
        // by what the bind method sets.
        return new FilterViewHolder(d_3.inflate(R.layout.item_problem_filter,
                parent, false));
    }


    private class FilterViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        private ImageView toggleView;

        private View dividerView;

        private FilterViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_problem_filter_item);
            toggleView = (ImageView) itemView.findViewById(R.id.image_problem_filter_item);
            dividerView = itemView.findViewById(R.id.divider_problem_filter_item);

        }
    }


}
