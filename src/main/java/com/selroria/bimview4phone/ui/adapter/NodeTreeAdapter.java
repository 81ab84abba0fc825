/*
 * Shows a flat list of tree nodes as two kinds of row. A node with a non-null name is a header
 * label, and a node with a null name is a project-state leaf with a colour swatch and a name. Both
 * kinds are indented by the node's level. getItemViewType drives inflation, holder reuse and
 * binding, so a recycled view always carries the holder class that matches its position's type.
 * Tapping a leaf passes its ProjState to the click listener when one is set, and a non-empty
 * keyword colours the first case-insensitive match in a leaf's name.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetProjStateEvent;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.TimeUtil;

import java.util.List;

public class NodeTreeAdapter extends BaseAdapter {

  private Context context;

  private LayoutInflater inflater;

  /**
   * Order matters: each entry is one visible row, in the order given, and the level field alone
   * expresses nesting.
   */
  private List<NodeItem> nodes;

  private OnStateClickListener listener;

  private String keyword;

  public NodeTreeAdapter(Context context, List<NodeItem> nodes) {
    this.context = context;
    inflater = LayoutInflater.from(context);
    this.nodes = nodes;
  }

  @Override
  public int getCount() {
    return nodes.size();
  }

  @Override
  public Object getItem(int position) {
    return nodes.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    // The null-name test is the only thing that decides the row kind: 0 is a header and 1 is a
    // leaf. getView repeats this test in three switches, so the ParentHolder or LeafHolder taken
    // from a recycled view's tag always matches the layout.
    return nodes.get(position).name != null ? 0 : 1;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ParentHolder parentHolder = null;
    LeafHolder leafHolder = null;
    if (convertView == null) {
      switch (getItemViewType(position)) {
        case 0:
          parentHolder = new ParentHolder();
          convertView = inflater.inflate(R.layout.listitem_node_parent, null);
          parentHolder.textView = (TextView) convertView.findViewById(R.id.tv_node_parent);
          convertView.setTag(parentHolder);
          break;
        case 1:
          leafHolder = new LeafHolder();
          convertView = inflater.inflate(R.layout.listitem_node_leaf, null);
          leafHolder.colorView = (ImageView) convertView.findViewById(R.id.iv_state_color);
          leafHolder.nameView = (TextView) convertView.findViewById(R.id.tv_state_name);
          convertView.setTag(leafHolder);
          break;
      }
    } else {
      switch (getItemViewType(position)) {
        case 0:
          parentHolder = (ParentHolder) convertView.getTag();
          break;
        case 1:
          leafHolder = (LeafHolder) convertView.getTag();
          break;
      }
    }

    NodeItem item = nodes.get(position);
    // Captured as final so that the leaf's click listener can report this row's state.
    final GetProjStateEvent.ProjState state = item.state;

    switch (getItemViewType(position)) {
      case 0:
        parentHolder.textView.setText(item.name);
        // The cast relies on the text view sitting inside a LinearLayout in the inflated layout.
        LinearLayout.LayoutParams parentLayoutParams = (LinearLayout.LayoutParams)
            parentHolder.textView.getLayoutParams();
        // The margin is written on every bind because a recycled view would otherwise keep the
        // indent of the row it last showed.
        parentLayoutParams.leftMargin = computeIndent(item.level);
        parentHolder.textView.setLayoutParams(parentLayoutParams);

        convertView.setClickable(false);
        break;
      case 1:
        // Leaf items need a non-null state, because its colour and name are read here without a
        // check.
        leafHolder.colorView.setBackgroundColor(TimeUtil.parseColor(item.state.stateColor));
        // This plain name stays on screen when a keyword is set but does not occur in the name,
        // since highlight then changes nothing.
        leafHolder.nameView.setText(state.stateName);
        LinearLayout.LayoutParams leafLayoutParams = (LinearLayout.LayoutParams)
            leafHolder.colorView.getLayoutParams();
        leafLayoutParams.leftMargin = computeIndent(item.level);
        leafHolder.colorView.setLayoutParams(leafLayoutParams);
        highlight(leafHolder, state.stateName);

        convertView.setClickable(true);
        // A new listener replaces the one from the view's previous row, so a recycled leaf always
        // reports the state of the position it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (listener != null) {
              listener.onStateClick(state);
            }
          }
        });

        break;
    }

    return convertView;
  }

  // 计算相应级别下的缩进大小
  private int computeIndent(int level) {
    // Level 0 gets 54dp and levels 1 to 3 get 70dp. Any other level, including a negative one,
    // falls through with an indent of 0px.
    int indent = 0;
    switch (level) {
      case 0:
        indent = DensityUtil.dp2px(context, 54.0F);
        break;
      case 1:
        indent = DensityUtil.dp2px(context, 70.0F);
        break;
      case 2:
        indent = DensityUtil.dp2px(context, 70.0F);
        break;
      case 3:
        indent = DensityUtil.dp2px(context, 70.0F);
        break;
    }
    return indent;
  }

  class ParentHolder {
    TextView textView;
  }

  class LeafHolder {
    ImageView colorView;
    TextView nameView;
  }

  /**
   * The match is case-insensitive and only its first occurrence is coloured. The prefix, the match
   * and the suffix are each HTML-escaped before the font tag is added. For example, name
   * "Concrete" with keyword "CRE" gives lower "concrete", startPos 3 and endPos 6, which renders
   * "Con", a coloured "cre" and then "te".
   */
  private void highlight(LeafHolder holder, String name) {
    if (keyword == null || keyword.isEmpty()) {
      holder.nameView.setText(name);
      return;
    }
    String lowerText = name.toLowerCase();
    String lowerKeyword = keyword.toLowerCase();
    if (lowerText.contains(lowerKeyword)) {
      int startPos = lowerText.indexOf(lowerKeyword);
      int endPos = startPos + lowerKeyword.length();
      Spanned spanned = Html.fromHtml(
          TextUtils.htmlEncode(name.substring(0, startPos)) +
              "<font color=#FF3F71>" +
              TextUtils.htmlEncode(name.substring(startPos, endPos)) + "</font>" +
              TextUtils.htmlEncode(name.substring(endPos, name.length())));
      holder.nameView.setText(spanned);
    }
  }

  /**
   * A non-null name makes the item a header row; state is read only for leaf rows, and level picks
   * the indent.
   */
  public static class NodeItem {
    public String name;
    public GetProjStateEvent.ProjState state;
    public int level;
  }

  public interface OnStateClickListener {
    void onStateClick(GetProjStateEvent.ProjState state);
  }
}
