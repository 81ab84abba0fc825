/*
 * Shows BranchCompNode names in list order as a path. The last entry is styled as the current one,
 * and each earlier entry gets a selector color and a right arrow. Tapping any entry hands its node
 * to the OnPathClickListener set through setOnItemClickListener.
 */
package com.selroria.myluban.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selroria.myluban.R;
import com.selroria.mylubancommon.events.BranchCompNode;

import java.util.List;

public class BranchPathAdapter extends RecyclerView.Adapter {

    /**
     * Used only to resolve colors while binding.
     */
    private Context context;
    /**
     * Held by reference, so items and the count are read from this list on every bind.
     */
    private List<BranchCompNode> nodes;
    /**
     * Null until setOnItemClickListener is called. Taps call it without a null check, so it must
     * be set before an entry can be tapped.
     */
    private OnPathClickListener listener;

    public BranchPathAdapter(List<BranchCompNode> nodes, Context context) {
        this.nodes = nodes;
        this.context = context;
    }

    public void setOnItemClickListener(OnPathClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        PathViewHolder holder;
        // Every row uses the same layout, and viewType is ignored.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_horizontal_list, parent, false);
        holder = new PathViewHolder(view);
        return holder;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((PathViewHolder) holder).nameView.setText(nodes.get(position).orgName);
        // The last index is the current level. With 3 nodes, index 2 gets the selected color and
        // no compound drawables, while indexes 0 and 1 get the selector and arrow. Both branches
        // set both values, so recycled holders are reset.
        if (position == (nodes.size() -1)) {
            ((PathViewHolder) holder).nameView.setTextColor(ContextCompat.getColor(context, R.color.common_main_txt_select_color));
            ((PathViewHolder) holder).nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            ((PathViewHolder) holder).nameView.setTextColor(ContextCompat.getColorStateList(context, R.drawable.home_horizontal_list_item_selector));
            ((PathViewHolder) holder).nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_nor_output, 0);
        }

        ((PathViewHolder) holder).nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured when this row was bound to fetch its node.
                listener.onClick(nodes.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return nodes.size();
    }

    class PathViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;

        public PathViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_branch_comp_name);
        }
    }

    interface OnPathClickListener {
        void onClick(BranchCompNode deptItem);
    }
}
