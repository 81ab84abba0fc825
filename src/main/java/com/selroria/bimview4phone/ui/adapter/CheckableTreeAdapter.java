/*
 * Draws each TreeNode of a ListView tree as a row with a check icon, a label, an expand arrow and
 * an optional count, reusing rows through a ViewHolder kept in the view tag. getItemView picks the
 * check icon's visibility from leafOnly, checkMode and checkable, picks its image from
 * node.getType(), and indents the row 16dp per depth level. Tapping the check icon hands that
 * row's node to the OnNodeCheckListener, which does any state change. setCheckable must be
 * followed by a redraw, so it calls notifyDataSetChanged itself.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.ui.view.treeview.TreeAdapter;
import com.selroria.mylubancommon.ui.view.treeview.TreeNode;

import java.util.List;

public class CheckableTreeAdapter<T> extends TreeAdapter<T> {
    /**
     * Used only when the leafOnly rule below does not apply; it then shows or hides every row's
     * check icon.
     */
    private boolean checkable;
    private Context context;
    /**
     * With checkMode other than 4, limits check icons to nodes whose list info type is 4.
     */
    private boolean leafOnly;
    private int checkMode;
    private OnNodeCheckListener nodeCheckListener;

    public void setOnNodeClickListener(OnNodeCheckListener l) {
        this.nodeCheckListener = l;
    }
    /**
     * Receives the node of the row whose check icon was tapped; registered through
     * setOnNodeClickListener.
     */
    public interface OnNodeCheckListener{
        void onNodeCheck(TreeNode node);
    }

    /**
     * Caches the row's child views so a reused row skips findViewById lookups.
     */
    private class ViewHolder {

        ImageView checkIcon;
        TextView sizeText;
        TextView expandText;
        ImageView expandIcon;
        LinearLayout contentLayout;
    }

    public CheckableTreeAdapter(ListView mTree, Context context, List<T> nodes,
                                int expandLevel, int defaultIcon, boolean leafOnly, int checkMode)
            throws IllegalArgumentException, IllegalAccessException {
        super(mTree, context, nodes, expandLevel, defaultIcon);
        this.context = context;
        this.leafOnly = leafOnly;
        this.checkMode = checkMode;
    }

    /**
     * Order matters: visibility is set first, then the type switch may hide the icon again for
     * type 4 nodes, so type 4 never shows a check icon whatever the mode.
     */
    @Override
    public View getItemView(final TreeNode node, int position, View convertView, final ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_search_comp, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_check);
            viewHolder.expandText = (TextView) convertView.findViewById(R.id.tv_graph_show_control);
            viewHolder.expandIcon = (ImageView) convertView.findViewById(R.id.iv_graph_show_control);
            viewHolder.sizeText = (TextView) convertView.findViewById(R.id.tv_comp_size);
            viewHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.content);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        int backgroundResId = node.isRoot() ? R.drawable.common_list_item_selector : R.drawable.common_secondary_list_item_selector;
        convertView.setBackgroundResource(backgroundResId);

        // Example: with leafOnly true and checkMode 2, a node whose list info type is 3 gets no
        // check icon even when checkable is true.
        if (leafOnly && checkMode != 4) {
            viewHolder.checkIcon.setVisibility(node.getListInfo().type == 4 ? View.VISIBLE : View.GONE);
        } else {
            if (checkable) {
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkIcon.setVisibility(View.GONE);
            }
        }

        // Types 0, 1 and 3 pick the checked, unchecked and partly checked images; any other type
        // not listed leaves the icon image and indent as they were on the reused row.
        switch (node.getType()) {
            case 0:
                viewHolder.checkIcon.setImageResource(R.drawable.comp_list_check);
                setNodeIndent(viewHolder.contentLayout, node.getDepth());
                break;
            case 1:
                viewHolder.checkIcon.setImageResource(R.drawable.comp_list_uncheck);
                setNodeIndent(viewHolder.contentLayout, node.getDepth());
                break;
            case 3:
                viewHolder.checkIcon.setImageResource(R.drawable.check_some);
                setNodeIndent(viewHolder.contentLayout, node.getDepth());
                break;
            case 4:
                viewHolder.checkIcon.setVisibility(View.GONE);
                setNodeIndent(viewHolder.contentLayout, node.getDepth());
                break;
        }
        // The listener is set again on every bind because rows are reused, so the click must
        // capture the node now shown rather than the one first bound.
        viewHolder.checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(nodeCheckListener!=null) {
                    nodeCheckListener.onNodeCheck(node);
                }
            }
        });

        viewHolder.expandText.setText(node.getLabel());
        int expandIconId = node.isExpanded() ? R.drawable.common_second_item_arrow_up_r : R.drawable.common_second_item_arrow_down_r;
        viewHolder.expandIcon.setBackgroundResource(expandIconId);
        // Nodes with list info type 4 have no arrow and are the only ones that can show a count.
        viewHolder.expandIcon.setVisibility(node.getListInfo().type == 4 ? View.GONE : View.VISIBLE);

        // Example: num 12 shows "12"; num 0 or a node of another type hides the count view.
        if (node.getListInfo().type == 4 && node.getListInfo().num > 0) {
            viewHolder.sizeText.setVisibility(View.VISIBLE);
            viewHolder.sizeText.setText(String.valueOf(node.getListInfo().num));
        } else {
            viewHolder.sizeText.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Left margin is 16dp times depth plus one, so depth 0 gets 16dp and depth 2 gets 48dp. The
     * view must sit inside a LinearLayout, or the cast to LinearLayout.LayoutParams throws
     * ClassCastException.
     */
    private void setNodeIndent(View view, int depth) {
        int textLeftMargin = DensityUtil.dp2px(context, 16f);
        LinearLayout.LayoutParams nodeNameParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        nodeNameParams.leftMargin = textLeftMargin * (depth + 1);
        view.setLayoutParams(nodeNameParams);
    }

    /**
     * Redraws at once so every visible row picks up the new icon visibility.
     */
    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        notifyDataSetChanged();
    }

    public boolean isCheckable() {
        return checkable;
    }

    /**
     * Returns the base adapter's flatNodes list itself, so changes through it affect the adapter.
     */
    public List<TreeNode> getNodes() {
        return flatNodes;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
