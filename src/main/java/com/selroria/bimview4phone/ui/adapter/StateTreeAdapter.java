/*
 * Draws tree nodes of a ListView in two ways, chosen by whether the node's state event carries a
 * color. Colored nodes show a color swatch indented by depth, their name 16dp after it and a
 * hidden arrow, and their name is highlighted by the search keyword. Uncolored nodes hide the
 * swatch, indent the name itself and show an arrow only when they have children. Rows are reused
 * through LeafViewHolder, and the arrow image always follows the node's expanded state.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mylubancommon.ui.view.treeview.TreeAdapter;
import com.selroria.mylubancommon.ui.view.treeview.TreeNode;

import java.util.List;

public class StateTreeAdapter<T> extends TreeAdapter<T> {

    /**
     * Set by setKeyword; affects only colored nodes, and only on their next bind.
     */
    private String keyword;
    private Context context;
    private LayoutInflater inflater;

    public StateTreeAdapter(ListView mTree, Context context, List<T> nodes,
                            int expandLevel, int defaultIcon)
            throws IllegalArgumentException, IllegalAccessException {
        super(mTree, context, nodes, expandLevel, defaultIcon);
        this.context = context;
        this.inflater = LayoutInflater.from(context);

    }

    @Override
    public View getItemView(TreeNode node, int position, View convertView, ViewGroup parent) {
        LeafViewHolder stateViewHolder;
        if (convertView == null) {
            stateViewHolder = new LeafViewHolder();
            convertView = inflater.inflate(R.layout.listitem_node_leaf, null);
            stateViewHolder.stateColorView = (ImageView) convertView.findViewById(R.id.iv_state_color);
            stateViewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_state_name);
            stateViewHolder.arrowIcon = (ImageView) convertView.findViewById(R.id.iv_graph_show_control);
            convertView.setTag(stateViewHolder);
        } else {
            stateViewHolder = (LeafViewHolder) convertView.getTag();
        }

        // The switch value is 1 when the state event has a color and 0 otherwise; getStateEvent
        // must not return null here.
        switch (node.getStateEvent().stateColor != null ? 1 : 0) {
            case 1:
                stateViewHolder.stateColorView.setVisibility(View.VISIBLE);
                // TimeUtil.parseColor converts the stored color string into the int the background
                // needs.
                stateViewHolder.stateColorView.setBackgroundColor(TimeUtil.parseColor(node.getStateEvent().stateColor));
                stateViewHolder.nameText.setText(node.getLabel());
                LinearLayout.LayoutParams stateTextLayoutParams = (LinearLayout.LayoutParams) stateViewHolder.nameText.getLayoutParams();
                stateTextLayoutParams.leftMargin = DensityUtil.dp2px(context, 16f);
                stateViewHolder.nameText.setLayoutParams(stateTextLayoutParams);

                // INVISIBLE keeps the arrow's space in the row, unlike the GONE used for childless
                // uncolored nodes.
                stateViewHolder.arrowIcon.setVisibility(View.INVISIBLE);

                //设置名称内容的缩进
                LinearLayout.LayoutParams checkColorLayoutParams = (LinearLayout.LayoutParams) stateViewHolder.stateColorView.getLayoutParams();
                checkColorLayoutParams.leftMargin = getIndent(node.getDepth());
                stateViewHolder.stateColorView.setLayoutParams(checkColorLayoutParams);

                highlightName(stateViewHolder, node.getLabel());
                break;
            case 0:
                stateViewHolder.stateColorView.setVisibility(View.GONE);
                stateViewHolder.nameText.setText(node.getLabel());
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) stateViewHolder.nameText.getLayoutParams();
                layoutParams.leftMargin = getIndent(node.getDepth());
                stateViewHolder.nameText.setLayoutParams(layoutParams);

                // Only nodes with at least one child show the expand arrow.
                stateViewHolder.arrowIcon.setVisibility(node.getChildren().size() != 0 ? View.VISIBLE : View.GONE);
                break;
        }
        stateViewHolder.arrowIcon.setImageResource(node.isExpanded() ? R.drawable.common_second_item_arrow_up_r : R.drawable.common_second_item_arrow_down_r);

        return convertView;
    }

    /**
     * Fixed table of left margins by depth: 0 gives 54dp, 1 gives 70dp, 2 gives 86dp, 3 gives
     * 70dp, and any deeper or negative depth gives 0.
     */
    private int getIndent(int depth) {
        int indent = 0;
        switch (depth) {
            case 0:
                indent = DensityUtil.dp2px(context, 54f);
                break;
            case 1:
                indent = DensityUtil.dp2px(context, 70f);
                break;
            case 2:
                indent = DensityUtil.dp2px(context, 86f);
                break;
            case 3:
                indent = DensityUtil.dp2px(context, 70f);
                break;
        }
        return indent;
    }

    /**
     * Matching ignores case and colors only the first match. Example: "Wall & Beam" with keyword
     * "beam" matches at index 7 and becomes "Wall &amp; " plus "Beam" inside the font tag plus an
     * empty tail. When nothing matches the text set earlier in getItemView stays.
     */
    private void highlightName(LeafViewHolder viewHolder, String nodeText) {
        if (keyword == null || keyword.isEmpty()) {
            viewHolder.nameText.setText(nodeText);
        } else {
            String str = nodeText.toLowerCase();
            String key = keyword.toLowerCase();
            if (str.contains(key)) {
                int nextKeywordIdx = str.indexOf(key);
                int keywordLen = key.length();
                // node text is escaped so that only the highlight tag is parsed as HTML
                String part1 = TextUtils.htmlEncode(nodeText.substring(0, nextKeywordIdx));
                String part2 = TextUtils.htmlEncode(nodeText.substring(nextKeywordIdx, nextKeywordIdx + keywordLen));
                String part3 = TextUtils.htmlEncode(nodeText.substring(nextKeywordIdx + keywordLen, nodeText.length()));
                String parts2Set = part1 + "<font color=#FF3F71>" + part2 + "</font>" + part3;
                Spanned setStyleName = Html.fromHtml(parts2Set);
                viewHolder.nameText.setText(setStyleName);
            }
        }

    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }


    class LeafViewHolder {
        ImageView stateColorView;
        TextView nameText;
        ImageView arrowIcon;
    }

    /**
     * Returns the base adapter's visibleNodes list itself.
     */
    public List<TreeNode> getAllNodes() {
        return visibleNodes;
    }

    /**
     * Returns the base adapter's flatNodes list itself.
     */
    public List<TreeNode> getNodes() {
        return flatNodes;
    }
}
