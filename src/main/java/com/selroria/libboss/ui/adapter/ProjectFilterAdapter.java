/*
 * Shows a multi-level project tree where each row has a tri-state checkbox, indentation by level
 * and an expand arrow. Tapping the checkbox turns a fully checked node to none and a none or
 * partly checked node to all, through setCheckState, which passes the node and state to the base
 * class's b; the optional ItemCheckListener is then told the node and the position captured at
 * bind time. Rows are created as ProjectViewHolder from item_problem_project, and the binder casts
 * every holder to that type.
 */
package com.selroria.libboss.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.libboss.R;

import java.util.List;

/**
 * 问题-分类-顶部项目Filter适配器
 */
public class ProjectFilterAdapter extends com.multilevel.treelist.e {
    /**
     * When null, checkbox taps still change the check state but no one is notified.
     */
    private ItemCheckListener itemClickListener;

    public ProjectFilterAdapter(RecyclerView recyclerView, Context context, List<com.multilevel
            .treelist.a_2> dataSource, int defaultExpandLevel, int expandIconRes, int
                                        shutdownIconRes) {
        super(recyclerView, context, dataSource, defaultExpandLevel, expandIconRes, shutdownIconRes);
    }

    public void setItemClickListener(ItemCheckListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void a(final com.multilevel.treelist.a_2 node, RecyclerView
            .ViewHolder rawHolder, final int
                                 position) {
        ProjectViewHolder holder = (ProjectViewHolder) rawHolder;
        // Nodes whose d() equals "parent_id" get the parent selector as background; all others get
        // the child selector.
        Drawable drawable = b_3.getResources().getDrawable(node.d().equals("parent_id") ? R.drawable
                .filter_project_parent_item_selector : R.drawable.filter_project_child_item_selector);
        holder.itemView.setBackgroundDrawable(drawable);
        // Left padding is 40 px per unit of l(); for example l() of 2 gives 80 px.
        holder.contentLayout.setPadding(node.l() * 40, 0, 0, 0);
        holder.nameText.setText(node.e());
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap moves CHECK_ALL to CHECK_NONE and both CHECK_NONE and CHECK_SOME to
                // CHECK_ALL, so tapping a node never leaves it partly checked.
                switch (node.b()) {
                    case CHECK_ALL:
                        setCheckState(node, com.multilevel
                                .treelist.a_2.a_3.CHECK_NONE);
                        break;
                    case CHECK_NONE:
                    case CHECK_SOME:
                        setCheckState(node, com.multilevel
                                .treelist.a_2.a_3.CHECK_ALL);
                        break;
                }
                if (itemClickListener != null) {
                    // position is the value captured when the row was bound, not re-read at tap
                    // time.
                    itemClickListener.onItemClick(node, position);
                }
            }
        });
        // The icon reflects the node's state at bind time; the tap handler sets no icon itself.
        switch (node.b()) {
            case CHECK_ALL:
                holder.checkBox.setImageResource(R.drawable.comp_list_check);
                break;
            case CHECK_NONE:
                holder.checkBox.setImageResource(R.drawable.comp_list_uncheck);
                break;
            case CHECK_SOME:
                holder.checkBox.setImageResource(R.drawable.check_some);
                break;
        }
        // The arrow is hidden when g() is empty; otherwise f() picks the up selector when true and
        // the down selector when false.
        holder.arrowImage.setVisibility(node.g().isEmpty() ? View.GONE : View.VISIBLE);
        holder.arrowImage.setBackgroundResource(node.f() ? R.drawable.up_arrow_selector : R
                .drawable.down_arrow_selector);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // Every view type inflates the same layout, which is what lets the binder cast every
        // holder to ProjectViewHolder.
        return new ProjectViewHolder(d_3.inflate(R.layout.item_problem_project, parent,
                false));
    }

    /**
     * Public entry point for changing a node's check state from outside, used by the checkbox
     * handler too.
     */
    public void setCheckState(com.multilevel
            .treelist.a_2 node, com.multilevel
            .treelist.a_2.a_3 state) {
        b(node, state);
    }

    public interface ItemCheckListener {
        void onItemClick(com.multilevel
                                 .treelist.a_2 node, int position);
    }

    /**
     * Finds the row's views once at creation so each bind reuses them.
     */
    private class ProjectViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout contentLayout;
        private ImageView checkBox;
        private TextView nameText;
        private ImageView arrowImage;
        private View divider;

        private ProjectViewHolder(View itemView) {
            super(itemView);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.llyt_problem_project_item);
            checkBox = (ImageView) itemView.findViewById(R.id.checkbox_problem_project_item);
            nameText = (TextView) itemView.findViewById(R.id.text_problem_project_item);
            divider = itemView.findViewById(R.id.divider_problem_project_item);
            arrowImage = (ImageView) itemView.findViewById(R.id.image_problem_project_arrow_item);
        }
    }

}
