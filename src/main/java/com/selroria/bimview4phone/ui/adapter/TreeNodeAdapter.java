/*
 * Binds each node of TreeAdapter's flattened tree to a list row. Left padding grows with the
 * node's depth, the background depends on whether the node is a root, and the check icon depends
 * on the node type. The arrow follows the node's expanded state, and leaves hide it. Taps on the
 * check icon go to TreeNodeCheckListener. In mode 3, only leaves show a check icon.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.ui.view.treeview.TreeAdapter;
import com.selroria.mylubancommon.ui.view.treeview.TreeNode;

import java.util.List;

/**
 * 树形结构列表适配器
 */
public class TreeNodeAdapter<T> extends TreeAdapter<T> {

    private Context context;
    private int mode;

    @Override
    public View getItemView(final TreeNode node, int position, View convertView, ViewGroup parent) {
        TreeNodeViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_comptype, parent, false);

            holder = new TreeNodeViewHolder();
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_check);
            holder.labelText = (TextView) convertView.findViewById(R.id.tv_graph_show_control);
            holder.toggleIcon = (ImageView) convertView.findViewById(R.id.iv_graph_show_control);

            convertView.setTag(holder);
        } else {
            holder = (TreeNodeViewHolder) convertView.getTag();
        }

        convertView.setBackgroundResource(node.isRoot() ? R.drawable.common_list_item_selector : R.drawable.common_secondary_list_item_selector);
        // Indents 16dp for each depth level, so a node at depth 2 gets 32dp of left padding; the
        // other padding sides are set to zero.
        convertView.setPadding(node.getDepth() * DensityUtil.dp2px(context, 16.0f), 0, 0, 0);

        // In other modes, visibility is not set here, so it stays as the layout or an earlier
        // binding left it, except that type 4 hides the icon.
        if (mode == 3) {
            holder.checkIcon.setVisibility(node.isLeaf() ? View.VISIBLE : View.GONE);
        }

        // 0: checked, 1: unchecked, 4: no check box
        switch (node.getType()) {
            case 0:
                holder.checkIcon.setImageResource(R.drawable.comp_list_check);
                break;
            case 1:
                holder.checkIcon.setImageResource(R.drawable.comp_list_uncheck);
                break;
            case 4:
                holder.checkIcon.setVisibility(View.GONE);
                break;
        }

        // A tap does nothing until a listener is set through setOnNodeClickListener.
        holder.checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkListener != null) {
                    checkListener.onItemCheckClick(node);
                }
            }
        });

        holder.labelText.setText(node.getLabel());
        // INVISIBLE keeps the arrow's space on leaves, so rows keep the same layout whether or not
        // they can expand.
        holder.toggleIcon.setVisibility(node.isLeaf() ? View.INVISIBLE : View.VISIBLE);
        holder.toggleIcon.setBackgroundResource(node.isExpanded() ? R.drawable.common_second_item_arrow_up_r : R.drawable.common_second_item_arrow_down_r);

        return convertView;
    }

    /**
     * Returns TreeAdapter's flattened node list itself, not a copy.
     */
    public List<TreeNode> getNodes() {
        return flatNodes;
    }

    public void setOnNodeClickListener(TreeNodeCheckListener listener) {
        this.checkListener = listener;
    }

    private TreeNodeCheckListener checkListener;

    public interface TreeNodeCheckListener {
        void onItemCheckClick(TreeNode node);
    }

    /**
     * Exceptions thrown while the base class builds the tree from beans pass straight to the
     * caller; mode is kept only to decide check-icon visibility.
     */
    public TreeNodeAdapter(ListView listView, Context context, List<T> beans, int defaultExpandLevel, int expandByCount, int mode) throws IllegalArgumentException, IllegalAccessException {
        super(listView, context, beans, defaultExpandLevel, expandByCount);
        this.context = context;
        this.mode = mode;
    }

    private class TreeNodeViewHolder {
        ImageView checkIcon;
        TextView labelText;
        ImageView toggleIcon;
    }
}
