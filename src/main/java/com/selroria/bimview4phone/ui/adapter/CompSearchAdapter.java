/*
 * Feeds an ExpandableListView with search results: groups of components whose children are either
 * normal result rows (type 0) or load-more rows (type 1). Views only read state from GroupItem and
 * ChildItem. Expand, check and load-more clicks are passed to CompSearchListener with their
 * positions, and the caller is left to change the models and refresh the list. Check icons appear
 * only in check mode. Load-more rows spin one shared rotation while their item is loading. The
 * listener is called without null checks, so it must be set before any click.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.mylubancommon.ui.view.HighlightTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 构件搜索列表适配器
 */

public class CompSearchAdapter extends BaseExpandableListAdapter {

  private LayoutInflater inflater;
  private List<GroupItem> groups;

  private boolean checkMode;
  private Animation loadingAnimation;
  private CompSearchListener listener;
  /**
   * Text highlighted inside each component name; it is read at bind time, so a change shows only
   * after the rows are redrawn.
   */
  private String keyword;

  public void setKeyword(String keyword) {
    this.keyword = keyword;
  }

  public CompSearchAdapter(LayoutInflater inflater, List<GroupItem> groups, CompSearchListener listener) {
    this.inflater = inflater;
    this.groups = groups;
    this.checkMode = false;
    this.listener = listener;

    // Turns 0 to 720 degrees about the icon's centre every 1200 ms, which is two turns and 600 ms
    // per turn, at constant speed, repeating forever. All load-more rows share this one instance.
    loadingAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    loadingAnimation.setInterpolator(new LinearInterpolator());
    loadingAnimation.setDuration(1200);
    loadingAnimation.setRepeatCount(Animation.INFINITE);
    loadingAnimation.setRepeatMode(Animation.RESTART);
  }

  public interface CompSearchListener {
    void onGroupExpandClick(int position, boolean expand);

    void onGroupCheckClick(int position, View view);

    void onChildCheckClick(int groupPosition, int childPosition, View view);

    void onLoadMoreClick(int groupPosition);
  }

  /**
   * Does not refresh the list, so check icons change only when the rows are next redrawn.
   */
  public void setCheckMode(boolean checkMode) {
    this.checkMode = checkMode;
  }

  public boolean isCheckMode() {
    return this.checkMode;
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    // Ids are plain positions, and hasStableIds returns false to match.
    return groupPosition;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return groups.get(groupPosition).children.size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return groups.get(groupPosition);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return groups.get(groupPosition).children.get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  /**
   * Returns ChildItem.type as the view type, so it must be 0 or 1 to fit getChildTypeCount, and
   * recycled child views always come from the same layout.
   */
  @Override
  public int getChildType(int groupPosition, int childPosition) {
    return groups.get(groupPosition).children.get(childPosition).type;
  }

  @Override
  public int getChildTypeCount() {
    return 2;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    final GroupItem groupItem = groups.get(groupPosition);
    GroupViewHolder holder;
    // Inflates and caches the row's views in a holder on first use; reused rows take the holder
    // from the tag.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.listitem_compsearch_group, null);

      holder = new GroupViewHolder();
      holder.header = convertView.findViewById(R.id.view_header);
      holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_group_check);
      holder.nameText = (TextView) convertView.findViewById(R.id.tv_group_name);
      holder.expandIcon = (ImageView) convertView.findViewById(R.id.iv_expand);
      convertView.setTag(holder);
    } else {
      holder = (GroupViewHolder) convertView.getTag();
    }

    //第1个显示分割块
    holder.header.setVisibility(groupPosition == 0 ? View.VISIBLE : View.GONE);

    holder.nameText.setText(groupItem.name);
    holder.expandIcon.setImageResource(groupItem.expanded ? R.drawable.common_second_item_arrow_up_r : R.drawable.common_second_item_arrow_down_r);

    //展开图标点击事件
    holder.expandIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes the requested new state, the opposite of expanded, and leaves the caller to
        // change the model and redraw.
        listener.onGroupExpandClick(groupPosition, !groupItem.expanded);
      }
    });

    //选择逻辑部分
    if (checkMode) {
      int checkResId = groupItem.checked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck;
      holder.checkIcon.setImageResource(checkResId);
      holder.checkIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The click listener stays on the view, so this guard drops clicks that arrive after
          // check mode was turned off but before the row was redrawn.
          if (!checkMode) {
            return;
          }

          listener.onGroupCheckClick(groupPosition, v);
        }
      });
      holder.checkIcon.setVisibility(View.VISIBLE);
    } else {
      holder.checkIcon.setVisibility(View.GONE);
    }

    return convertView;
  }

  @Override
  public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    final ChildItem childItem = groups.get(groupPosition).children.get(childPosition);
    // The child's type selects both the layout and the holder class, and it matches the recycled
    // convertView because getChildType returns the same value.
    switch (childItem.type) {
      case 0:
        NormalViewHolder holder;
        if (convertView == null) {
          convertView = inflater.inflate(R.layout.listitem_compsearch_normal, null);

          holder = new NormalViewHolder();
          holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_check);
          holder.nameText = (HighlightTextView) convertView.findViewById(R.id.tv_comp_name);
          holder.subClassText = (TextView) convertView.findViewById(R.id.tv_subClass_name);
          holder.sizeText = (TextView) convertView.findViewById(R.id.tv_comp_size);

          convertView.setTag(holder);
        } else {
          holder = (NormalViewHolder) convertView.getTag();
        }

        holder.nameText.setHighlightText(childItem.compName, keyword);
        holder.subClassText.setText(childItem.subClassName);
        // Counts below 999 are shown as numbers and larger ones are capped: 998 shows "998", while
        // 999 or 5000 shows "999+".
        holder.sizeText.setText(childItem.size < 999 ? "" + String.format("%d", childItem.size) : "999+");

        if (checkMode) {
          int checkResId = childItem.checked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck;
          holder.checkIcon.setImageResource(checkResId);
          holder.checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (!checkMode) {
                return;
              }

              listener.onChildCheckClick(groupPosition, childPosition, v);
            }
          });
          holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
          holder.checkIcon.setVisibility(View.GONE);
        }

        break;
      case 1:
        LoadMoreViewHolder loadMoreHolder;
        if (convertView == null) {
          convertView = inflater.inflate(R.layout.listitem_compsearch_loadmore, null);

          loadMoreHolder = new LoadMoreViewHolder();
          loadMoreHolder.icon = (ImageView) convertView.findViewById(R.id.iv_loading);
          loadMoreHolder.text = (TextView) convertView.findViewById(R.id.ib_loadmore);

          convertView.setTag(loadMoreHolder);
        } else {
          loadMoreHolder = (LoadMoreViewHolder) convertView.getTag();
        }

        // Starts the spin only when none is running and stops it only when loading has ended, so
        // rebinding a row that is still loading does not restart its rotation.
        Animation currenetAnimation = loadMoreHolder.icon.getAnimation();
        if (currenetAnimation != null && !childItem.loading) {
          loadMoreHolder.icon.clearAnimation();
        } else if (currenetAnimation == null && childItem.loading) {
          loadMoreHolder.icon.startAnimation(loadingAnimation);
        }

        loadMoreHolder.text.setText(childItem.loading ? "加载中..." : "加载更多");
        loadMoreHolder.text.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The text and the icon both ask for more results for this group; loading is not
            // checked here.
            listener.onLoadMoreClick(groupPosition);
          }
        });

        loadMoreHolder.icon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onLoadMoreClick(groupPosition);
          }
        });

        break;
    }

    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  /**
   * children starts as an empty list, never null, so getChildrenCount works on a fresh group.
   */
  public static class GroupItem {
    public String name;
    public int compSize;
    public String code;
    public boolean checked;
    public boolean expanded;
    public int childCount;
    public List<ChildItem> children = new ArrayList<>();
  }

  public static class ChildItem {
    public int type = 0;//0:普通item 1:加载更多
    public String compName;
    public String floorName;
    public String subClassName;
    public int size;
    public boolean checked;
    public boolean loading;
    public String code;

    /**
     * Builds a row of type 1, whose other fields stay at their defaults and are not read by the
     * load-more view.
     */
    public static ChildItem newLoadMoreItem() {
      ChildItem loadMoreItem = new ChildItem();
      loadMoreItem.type = 1;
      return loadMoreItem;
    }
  }

  public static class GroupViewHolder {
    public View header;
    public ImageView checkIcon;
    public TextView nameText;
    public ImageView expandIcon;
  }

  public static class NormalViewHolder {
    public ImageView checkIcon;
    public HighlightTextView nameText;
    public TextView subClassText;
    public TextView sizeText;
  }

  public static class LoadMoreViewHolder {
    public ImageView icon;
    public TextView text;
  }
}
