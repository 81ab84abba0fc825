/*
 * Binds a two-level list in which group header rows (item type 1) can expand and collapse over
 * department rows (item type 2). Header rows show their title with an up or down arrow that
 * matches their expansion, and a click on the header toggles it. Department rows show a cover
 * image, the name, an unread marker, a no-permission notice and swipe actions for pinning and
 * following. Swipe-action clicks close the row's SwipeItemLayout and then pass the item to a
 * DeptActionListener. When the list uses a GridLayoutManager, department rows take four spans and
 * header rows take one.
 */
package com.selroria.survey.ui.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mylubancommon.helper.HighLightGuide;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeItemLayout;
import com.selroria.myluban.useroplog.HomePageLogAspect;
import com.selroria.survey.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeptListAdapter extends g<com.chad.library.a.a.c.c> {

    /**
     * Keyed by GroupItem.key; entries are only ever added as false and are emptied whenever a new
     * list is passed to a(List).
     */
    private Map<String, Boolean> expandStates = new HashMap<>();
    private DisplayImageOptions imageOptions;
    private DeptActionListener itemListener;

    public DeptListAdapter(List<com.chad.library.a.a.c.c> data) {
        super(data);
    }

    /**
     * Clears expandStates before handing the list to the superclass, so keys from the previous
     * list do not carry over into the new one.
     */
    @Override
    public void a(List<com.chad.library.a.a.c.c> data) {
        expandStates.clear();
        super.a(data);
    }

    @Override
    protected void a(final e_2 holder, com.chad.library.a.a.c.c item) {
        // Dispatches on getItemType(): 1 is always a GroupItem and 2 is always a DeptItem, so both
        // casts below rely on those constants.
        switch (item.getItemType()) {
            case 1:
                final GroupItem groupItem = (GroupItem) item;
                holder.a(R.id.tv_branch_comp, groupItem.title);
                TextView textView = holder.a(R.id.tv_branch_comp);
                // The arrow follows the item's own expanded flag rather than expandStates, so it
                // reflects the current state on every rebind.
                if (groupItem.isExpanded()) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.up_arrow_nor, 0);
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow_nor, 0);
                }
                // Only records a key the first time it is seen and never overwrites an entry that
                // already exists.
                if (expandStates.get(groupItem.key) == null) {
                    expandStates.put(groupItem.key, false);
                }
                // A new ExpandClickListener is created on every bind, so it always refers to the
                // GroupItem currently bound to this holder.
                holder.a(R.id.rl_branch_comp, new ExpandClickListener(groupItem, this));
                break;
            case 2:
                final DeptItem deptItem = (DeptItem) item;
                //图片
                ImageView imageView = holder.a(R.id.iv_cover);
                // An empty or null URL shows the default department drawable instead of a load
                // attempt, which also replaces any stale image left in a recycled view.
                if (!TextUtils.isEmpty(deptItem.imageUrl)) {
                    ImageLoaderHelper.getInstance().displayImage(deptItem.imageUrl, imageView, imageOptions);
                } else {
                    imageView.setImageResource(R.drawable.ic_default_dept);
                }
                //名称
                holder.a(R.id.tv_dept, deptItem.name);
                holder.a(R.id.rlly_dept, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collectLog(ProjectLogService.OperationType.CLICK_PROJ.getLabel());
                    }
                });
                // The highlight guide is anchored to the row at layout position 1 and is requested
                // again each time that position is bound.
                if (holder.getLayoutPosition() == 1) {
                    LinearLayout llytDept = holder.a(R.id.llyt_dept);
                    HighLightGuide.getInstance().showTaskListGuide(llytDept);
                }
                //是否已读
                holder.e(R.id.v_isread, deptItem.isRead ? View.GONE : View.VISIBLE);
                //是否置顶
                String topText = deptItem.isTop ? "取消\n置顶" : "置顶";
                // A pinned item gets the two-line "cancel pin" label and an extra drawable on its
                // name; an unpinned item gets the drawable cleared to 0.
                holder.a(R.id.tv_top, topText);
                TextView deptTextView = holder.a(R.id.tv_dept);
                deptTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, deptItem.isTop ? R.drawable.iv_topic_top : 0, 0);
                //置顶事件
                holder.a(R.id.rlly_top, new TopClickListener(holder, deptItem));
                //是否关注
                String attentionText = deptItem.isAttention ? "取消\n关注" : "关注";
                holder.a(R.id.tv_attention, attentionText);
                //是否有权限
                SwipeItemLayout swipeItemLayout = holder.a(R.id.sil_dept_item);
                // Without permission the notice is shown and swiping is disabled, so the pin and
                // follow actions cannot be reached.
                if (deptItem.hasPermission) {
                    holder.e(R.id.tv_no_permission, View.GONE);
                    swipeItemLayout.setSwipeEnable(true);
                } else {
                    holder.e(R.id.tv_no_permission, View.VISIBLE);
                    swipeItemLayout.setSwipeEnable(false);
                }
                //关注事件
                holder.a(R.id.rlly_attention, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SwipeItemLayout) holder.a(R.id.sil_dept_item)).close();
                        // The row is closed before the callback so it does not stay open while the
                        // listener changes the list.
                        itemListener.onAttentionClick(deptItem);
                    }
                });
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry maps to type -1, which the span lookup treats as the default of one span;
        // when g() is null or empty, the superclass decides the type.
        if (g() != null && !g().isEmpty()) {
            com.chad.library.a.a.c.c item = g().get(position);
            return item == null ? -1 : item.getItemType();
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Span sizes are only set for a GridLayoutManager; with any other manager this method only
        // calls the superclass.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = ((GridLayoutManager) manager);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // For example, a department row returns 4 spans, while a header row or an
                    // unknown type such as -1 returns 1.
                    int type = getItemViewType(position);
                    switch (type) {
                        case 1:
                            return 1;
                        case 2:
                            return 4;
                        default:
                            return 1;
                    }
                }
            });
        }
    }

    //region 埋点
    private static org.aspectj.lang.JoinPoint.StaticPart collectLogJoinPoint;

    static {
        // Builds the join-point static part once per class load, before any collectLog call can
        // use it.
        initJoinPoints();
    }

    private static void initJoinPoints() {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("GetDeptListAdapter.java", DeptListAdapter.class);
        // Describes collectLog as a method-execution join point with one String parameter named
        // function, using AspectJ's reflect Factory.
        collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.survey.ui.adapter.GetDeptListAdapter", "java.lang.String", "function", "", "void"), 323);
    }

    private void collectLog(String function) {
        // A fresh JoinPoint is made for each click, with this adapter as both target and this, and
        // the label as its single argument.
        org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(collectLogJoinPoint, this, this, function);
        HomePageLogAspect.getInstance().logHomeFunction(joinPoint, function);
    }

    /**
     * 置顶点击事件
     */
    class TopClickListener implements View.OnClickListener {
        private e_2 holder;
        private DeptItem item;

        public TopClickListener(e_2 holder, DeptItem item) {
            this.holder = holder;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            ((SwipeItemLayout) holder.a(R.id.sil_dept_item)).close();
            // Forwards the item captured at bind time, not one looked up by position.
            itemListener.onTopClick(item);
        }
    }

    /**
     * 分组展开/收起点击事件
     */
    static class ExpandClickListener implements View.OnClickListener {
        private GroupItem groupItem;
        private DeptListAdapter adapter;

        public ExpandClickListener(GroupItem item, DeptListAdapter adapter) {
            this.groupItem = item;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            // Both branches locate the group by key and add h() to the index; a collapse goes
            // through b and an expand through a.
            if (groupItem.isExpanded()) {
                adapter.b(findGroupPosition(groupItem) + adapter.h(), true);
            } else {
                adapter.a(findGroupPosition(groupItem) + adapter.h(), true);
            }
        }

        /**
         * Linear scan matching on key with equals, so GroupItem.key must not be null for any group
         * that is checked.
         */
        private int findGroupPosition(GroupItem item) {
            for (int i = 0; i < adapter.g().size(); i++) {
                if (adapter.g().get(i) instanceof GroupItem) {
                    if (((GroupItem) adapter.g().get(i)).key.equals(item.key)) {
                        return i;
                    }
                }
            }
            // A group that is not found falls back to index 0, so the toggle then applies to the
            // first position.
            return 0;
        }
    }


    /**
     * Department row of type 2; its public fields are read directly when the row is bound.
     */
    public static class DeptItem implements com.chad.library.a.a.c.c {

        public String key;
        public String deptId;
        public String name;
        public String imageUrl;
        public boolean isRead;
        public boolean hasPermission;
        public boolean isTop;
        public boolean isAttention;

        @Override
        public int getItemType() {
            return 2;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DeptItem) {
                // Because && binds tighter than ||, two DeptItems are equal when both deptId and
                // key match, or when they are the same instance.
                return (this.deptId.equals(((DeptItem) obj).deptId)) && this.key.equals(((DeptItem) obj).key) || super.equals(obj);
            }
            return super.equals(obj);
        }
    }

    /**
     * Top-level header whose children are DeptItems; getLevel returns 0 and the item type is 1.
     */
    public static class GroupItem extends com.chad.library.a.a.c.a_2<DeptItem> implements com.chad.library.a.a.c.c {

        public String title;
        public String key;

        @Override
        public int getLevel() {
            return 0;
        }

        @Override
        public int getItemType() {
            return 1;
        }

        @Override
        public void setExpanded(boolean expanded) {
            super.setExpanded(expanded);
        }
    }

    /**
     * Receives the pin and follow taps after the row's swipe menu has been closed.
     */
    public interface DeptActionListener {
        void onTopClick(DeptItem item);

        void onAttentionClick(DeptItem item);
    }

}
