/*
 * Binds an expandable department list: DeptGroup headers (type 1) contain DeptItem rows (type 2),
 * and top, info and attention actions are reported through a DeptListener. Tapping a header finds
 * its index in the adapter data by key, then calls the superclass with that index plus an offset,
 * choosing the call from group.isExpanded(). An item row shows its cover, unread, top and
 * permission state. Tapping it either opens the department through BranchCache and ARouter or, for
 * an inaccessible followed item, offers to unfollow it. Item rows span four grid columns.
 */
package com.selroria.myluban.home;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c.a_2;
import com.chad.library.a.a.c.c;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.myluban.R;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.helper.HighLightGuide;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.module.ModuleManager;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeItemLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetDeptListAdapter extends g<c> {

    /**
     * Consulted for the HomeFragment offset in getItemViewType. The info and attention swipe
     * actions check it for null, while the top action and the unfollow dialog call it directly.
     */
    private DeptListener listener;
    /**
     * Keyed by group key. The first bind of a new key stores false, and the map is emptied
     * whenever a new list arrives through a(List).
     */
    private Map<String, Boolean> expandStates = new HashMap<>();
    private DisplayImageOptions imageOptions;

    public GetDeptListAdapter(List<c> data) {
        super(data);
    }

    @Override
    public void a(List<c> data) {
        expandStates.clear();
        super.a(data);
    }

    @Override
    protected void a(e_2 holder, c item) {

        switch (item.getItemType()) {
            case DeptGroup.ITEM_LEVEL_GROUP: {

                final DeptGroup group = (DeptGroup) item;

                holder.a(R.id.tv_branch_comp, group.title);

                // The arrow is drawn right of the title: up while group.isExpanded() is true, down
                // otherwise. It is set in both cases, so recycled headers stay correct.
                TextView textView = holder.a(R.id.tv_branch_comp);
                if (group.isExpanded()) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.up_arrow_nor, 0);
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow_nor, 0);
                }

                if (expandStates.get(group.key) == null) {
                    expandStates.put(group.key, false);
                }

                holder.a(R.id.rl_branch_comp, new GroupClickListener(group, this));
                break;
            }
            case DeptItem.ITEM_LEVEL_ITEM: {
                final DeptItem deptItem = (DeptItem) item;

                ImageView coverView = (ImageView) holder.a(R.id.iv_cover);
                // A uuid loads the cover through ImageLoaderHelper. Otherwise the default drawable
                // is set, which also clears an image left on a recycled row.
                if (!TextUtils.isEmpty(deptItem.uuid)) {
                    ImageLoaderHelper.getInstance().displayImage(
                            deptItem.uuid, coverView, imageOptions);
                } else {
                    coverView.setImageResource(R.drawable.ic_default_dept);
                }
                holder.a(R.id.tv_dept, deptItem.name);
                holder.a(R.id.rlly_dept, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collectLog(ProjectLogService.OperationType.CLICK_PROJ.getLabel());
                        openDept(deptItem);
                    }
                });

                // The task-list highlight guide is requested only for the row at layout position
                // 1, again on every rebind of that position.
                if (holder.getLayoutPosition() == 1) {
                    LinearLayout layout = (LinearLayout) holder.a(R.id.llyt_dept);
                    HighLightGuide.getInstance().showTaskListGuide(layout);
                }

                // The unread marker shows while isRead is false. The top and attention labels
                // switch to their two-line cancel text when their flag is set.
                holder.e(R.id.v_isread, deptItem.isRead ? View.GONE : View.VISIBLE);
                holder.a(R.id.tv_top, deptItem.top ? "取消\n置顶" : "置顶");
                TextView tv_dept = holder.a(R.id.tv_dept);
                // The top icon is drawn right of the name only for top items. Passing 0 removes
                // it, so a recycled row loses it.
                tv_dept.setCompoundDrawablesWithIntrinsicBounds(0, 0, deptItem.top ? R.drawable.iv_topic_top : 0, 0);
                holder.a(R.id.rlly_top, new DeptTopClickListener(holder, deptItem));
                holder.a(R.id.tv_attention, deptItem.attention ? "取消\n关注" : "关注");

                final SwipeItemLayout sil_dept_item = holder.a(R.id.sil_dept_item);
                // hasAuth enables swiping and hides the no-permission marker. Without it, swiping
                // is off and the marker shows.
                if (deptItem.hasAuth) {
                    holder.e(R.id.tv_no_permission, View.GONE);
                    sil_dept_item.setSwipeEnable(true);
                } else {
                    holder.e(R.id.tv_no_permission, View.VISIBLE);
                    sil_dept_item.setSwipeEnable(false);
                }
                holder.a(R.id.rlly_attention, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwipeItemLayout sil_dept_item = holder.a(R.id.sil_dept_item);
                        sil_dept_item.close();

                        if (listener != null) {
                            listener.onAttentionClick(deptItem);
                        }
                    }
                });
                holder.a(R.id.rlly_deptInfo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwipeItemLayout sil_dept_item = holder.a(R.id.sil_dept_item);
                        sil_dept_item.close();

                        if (listener != null) {
                            listener.onDeptInfoClick(deptItem);
                        }
                    }
                });
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // With a HomeFragment listener, position 0 returns a fixed type and later positions read
        // one slot lower, so position 1 reads data index 0. Otherwise the position is the data
        // index.
        if (this.listener instanceof HomeFragment && position == 0)
        {
            // 主页中第0项使用固定视图类型
            return 0x111;
        }
        else
        {
            List<c> data = this.g();
            // Null or empty data defers to the superclass before any index is read. A null entry
            // yields -1.
            if (data == null || data.isEmpty()) {
                return super.getItemViewType(position);
            }
            c item = null;

            // 主页中数据从position - 1位置开始
            if (this.listener instanceof HomeFragment)
            {
                item = data.get(position - 1);
            }
            else
            {
                item = data.get(position);
            }

            if (item == null) {
                return -1;
            } else {
                return item.getItemType();
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager gridManager = ((GridLayoutManager) manager);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // DeptItem rows take 4 spans; headers and any other type take 1, using the
                    // same offset-aware getItemViewType.
                    switch (getItemViewType(position)) {
                        case DeptItem.ITEM_LEVEL_ITEM:
                            return 4;
                    }
                    return 1;
                }
            });
        }
    }

    private void openDept(DeptItem deptItem) {
        // A followed item (parent "my attention project") without hasAuth only gets the unfollow
        // dialog. Others go on to the module check.
        if (deptItem.parentId.equals("my attention project") && !deptItem.hasAuth) {
            showUnfollowDialog(deptItem);
        } else {
            // With no main server modules, a toast reports lost module authorization, and nothing
            // is cached or opened.
            if (ModuleManager.getInstance().getMainServerModules().isEmpty()) {
                Toast.makeText(k, "模块授权丢失，请联系管理员", Toast.LENGTH_SHORT).show();
                return;
            }

            // The item's id and name are stored in BranchCache before the "/Main/MainActivity"
            // route is opened through ARouter.
            CompInfo.CompItem item = new CompInfo.CompItem();
            item.id = deptItem.id;
            item.name = deptItem.name;

            BranchCache.getInstance().setConfig(item);

            com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/Main/MainActivity").navigation();
        }
    }

    private void showUnfollowDialog(final DeptItem deptItem) {
        // The positive "unfollow" button forwards the item to onAttentionClick. The negative
        // "follow" button has no handler and only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(k)
                .setTitle("您失去了该项目部访问权限，仍然关注该项目？")
                .setPositiveButton("取消关注",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onAttentionClick(deptItem);
                            }
                        }).setNegativeButton("关注", null).create();
        alertDialog.show();

        // The colors are applied after show() because AlertDialog.getButton returns null before
        // the dialog is shown.
        alertDialog.getButton(-1).setTextColor(Color.parseColor("#A772FF"));
        alertDialog.getButton(-2).setTextColor(Color.parseColor("#A2A2A8"));
    }

    private void collectLog(String function) {
        // 由操作日志切面织入,方法体为空
    }


    /**
     * Header at level 0 with type 1, holding DeptItem children. title is displayed. key identifies
     * the header in findGroupPosition and expandStates, so it must be non-null.
     */
    public static class DeptGroup extends a_2<DeptItem> implements c {
        public static final int ITEM_LEVEL_GROUP = 1;

        public String title;
        public String key;


        @Override
        public int getLevel() {
            return 0;
        }

        @Override
        public int getItemType() {
            return ITEM_LEVEL_GROUP;
        }

        @Override
        public void setExpanded(boolean expanded) {
            super.setExpanded(expanded);
        }

    }

    /**
     * Created on each header bind. It keeps the header and adapter so that a tap can look up the
     * header's current index.
     */
    static class GroupClickListener implements View.OnClickListener {
        private DeptGroup group;
        private GetDeptListAdapter adapter;

        public GroupClickListener(DeptGroup group, GetDeptListAdapter adapter) {
            this.group = group;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            // When group.isExpanded() is true, b is called, otherwise a. Both receive the header's
            // data index plus adapter.h(), and true.
            if (group.isExpanded())
                adapter.b(findGroupPosition(group) + adapter.h(), true);
            else
                adapter.a(findGroupPosition(group) + adapter.h(), true);
        }

        /**
         * Linear scan of the adapter data for the first DeptGroup whose key equals the given key,
         * returning its index. With data [group x, item, item, group y], group y gives 3. A key
         * that is not found returns 0, the first row.
         */
        private int findGroupPosition(DeptGroup group) {
            int position = 0;
            for (int i = 0; i < adapter.g().size(); i++) {
                if (adapter.g().get(i) instanceof DeptGroup) {
                    DeptGroup g = (DeptGroup) adapter.g().get(i);

                    if (g.key.equals(group.key)) {
                        position = i;
                        break;
                    }
                }
            }

            return position;
        }
    }

    /**
     * Department row with type 2. parentId tells which header it sits under, and top, attention,
     * isRead and hasAuth drive the row's labels, markers and swipe.
     */
    public static class DeptItem implements c {
        public static final int ITEM_LEVEL_ITEM = 2;

        public String id;
        public String uuid;
        public String name;
        public String parentId;
        public boolean top;
        public boolean attention;
        public boolean isRead;
        public boolean hasAuth;


        @Override
        public int getItemType() {
            return ITEM_LEVEL_ITEM;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DeptItem) {
                DeptItem deptItem = (DeptItem) obj;
                // Items with equal id and parentId are equal. So the same id under two parents
                // stays distinct: id p1 under "my attention project" and id p1 under b7 differ.
                // Otherwise identity decides. id and parentId must be non-null on this item.
                if (id.equals(deptItem.id) && parentId.equals(deptItem.parentId)) {
                    return true;
                }
            }
            return super.equals(obj);
        }
    }

    /**
     * Holds the bound holder and item. A tap closes the swipe layout and calls onTopClick without
     * a null check on the listener.
     */
    class DeptTopClickListener implements View.OnClickListener {
        private e_2 holder;
        private DeptItem item;

        public DeptTopClickListener(e_2 holder, DeptItem item) {
            this.holder = holder;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            SwipeItemLayout sil_dept_item = holder.a(R.id.sil_dept_item);
            sil_dept_item.close();

            listener.onTopClick(item);
        }
    }

    /**
     * onAttentionClick is used by both the swipe attention action and the positive button of the
     * unfollow dialog.
     */
    public interface DeptListener {
        void onTopClick(DeptItem deptItem);

        void onDeptInfoClick(DeptItem deptItem);

        void onAttentionClick(DeptItem deptItem);
    }
}
