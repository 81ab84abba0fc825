/*
 * Binds BranchCompNode items as branch rows (type 0) and department rows (type 1), and reports
 * taps to the BranchCompListener given at construction. A branch row picks its arrow in one of two
 * ways: from the reserved "my attention project" id together with the adapter-wide expanded flag,
 * or from a child search in the separate items list set through setItems. A department row shows
 * its cover, unread and permission state, and its swipe actions for attention and info. Tapping it
 * either opens the project through BranchCache and ARouter or offers to unfollow it. A
 * HomeFragment listener shifts data indexes by one in getItemViewType, and the grid span lookup
 * uses that method too.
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
import android.widget.Toast;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.myluban.R;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.events.BranchCompNode;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.helper.HighLightGuide;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.module.ModuleManager;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeItemLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BranchCompAdapter extends g<c> {

    /**
     * Receives the branch, info and attention taps. When it is a HomeFragment, getItemViewType
     * treats position 0 as a fixed type and shifts every data index by one.
     */
    private BranchCompListener listener;
    /**
     * Keyed by orgId. The first bind of a branch row with a new id stores false, and later binds
     * leave the stored value alone. The map is emptied whenever a new list arrives through
     * a(List).
     */
    private Map<String, Boolean> expandStates;
    /**
     * Lookup list for hasChildren, kept apart from the adapter data and replaced by reference in
     * setItems. It starts empty, so no ordinary branch shows an arrow until nodes are supplied.
     * Every element must be a BranchCompNode, or the cast in hasChildren fails.
     */
    public List<c> items = new ArrayList<c>();

    /**
     * Read only by the "my attention project" row: true draws the up arrow and false the down
     * arrow. setExpanded only stores the value, so the row keeps its old arrow until it is bound
     * again.
     */
    private boolean expanded = true;

    private DisplayImageOptions imageOptions;

    public BranchCompAdapter(List<c> data, BranchCompListener listener) {
        super(data);
        this.listener = listener;
        a(0, R.layout.listitem_branch_comp);
        a(1, R.layout.listitem_dept);

        c(true);

        imageOptions = ImageLoaderHelper.createDiskOptions(R.drawable.ic_default_dept, R.drawable.ic_default_dept);

        expandStates = new HashMap<>();
    }

    @Override
    public void a(List<c> data) {
        expandStates.clear();
        super.a(data);
    }

    public void setItems(List<c> items) {
        this.items = items;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }


    @Override
    protected void a(e_2 holder, c item) {

        switch (item.getItemType()) {
            case 0: {
                final BranchCompNode node = (BranchCompNode) item;
                holder.a(R.id.tv_branch_comp, node.orgName);

                // "my attention project" is a reserved orgId. That row always shows its arrow and
                // takes up or down from the expanded flag instead of searching for children. orgId
                // must be non-null because equals is called on it.
                if (node.orgId.equals("my attention project")) {
                    holder.e(R.id.iv_corner, View.VISIBLE);
                    if (expanded) {
                        holder.a(R.id.iv_corner, R.drawable.up_arrow_nor);
                    } else {
                        holder.a(R.id.iv_corner, R.drawable.down_arrow_nor);
                    }
                } else {
                    // An ordinary branch shows the right arrow only when hasChildren finds a node
                    // naming it as parent. INVISIBLE rather than GONE keeps the arrow's space
                    // reserved, and both branches set visibility so a recycled row never keeps an
                    // arrow from an earlier row.
                    if (hasChildren(node)) {//有子节点,显示>图标
                        holder.e(R.id.iv_corner, View.VISIBLE);
                        holder.a(R.id.iv_corner, R.drawable.arrow_right_nor_output);
                    } else {
                        holder.e(R.id.iv_corner, View.INVISIBLE);
                    }
                }

                if (expandStates.get(node.orgId) == null) {
                    expandStates.put(node.orgId, false);
                }

                holder.a(R.id.rl_branch_comp, new BranchCompClickListener(node, this));

                break;
            }
            case 1: {
                final BranchCompNode node = (BranchCompNode) item;

                ImageView coverView = (ImageView) holder.a(R.id.iv_cover);
                // With a uuid the cover is loaded through ImageLoaderHelper. Without one the
                // default drawable is set directly, which also replaces any image left on a
                // recycled row.
                if (!TextUtils.isEmpty(node.deptInfo.uuid)) {
                    ImageLoaderHelper.getInstance().displayImage(
                            node.deptInfo.uuid, coverView, imageOptions);
                } else {
                    coverView.setImageResource(R.drawable.ic_default_dept);
                }
                holder.a(R.id.tv_dept, node.orgName);
                holder.a(R.id.rlly_dept, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collectLog(ProjectLogService.OperationType.CLICK_PROJ.getLabel());
                        openProject(node);
                    }
                });

                // The task-list highlight guide is requested only for the row at layout position
                // 1, and again every time that position is rebound.
                if (holder.getLayoutPosition() == 1) {
                    LinearLayout layout = (LinearLayout) holder.a(R.id.llyt_dept);
                    HighLightGuide.getInstance().showTaskListGuide(layout);
                }

                holder.e(R.id.v_isread, node.deptInfo.isRead ? View.GONE : View.VISIBLE);
                holder.a(R.id.tv_attention, node.deptInfo.attention ? "取消\n关注" : "关注");

                final SwipeItemLayout sil_dept_item = holder.a(R.id.sil_dept_item);
                // Without hasAuth the row cannot be swiped and the no-permission marker shows.
                // With it, swiping is enabled and the marker is hidden. Both branches set both
                // values, so recycled rows carry no stale state.
                if (node.deptInfo.hasAuth) {
                    holder.e(R.id.tv_no_permission, View.GONE);
                    sil_dept_item.setSwipeEnable(true);
                } else {
                    holder.e(R.id.tv_no_permission, View.VISIBLE);
                    sil_dept_item.setSwipeEnable(false);
                }
                holder.a(R.id.rlly_attention, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The swipe layout is closed before the callback runs. Unlike the info
                        // action, this calls the listener without a null check, so a listener must
                        // be supplied whenever rows can be swiped.
                        SwipeItemLayout sil_dept_item = holder.a(R.id.sil_dept_item);
                        sil_dept_item.close();

                        listener.onAttentionClick(node);
                    }
                });
                holder.a(R.id.rlly_deptInfo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwipeItemLayout sil_dept_item = holder.a(R.id.sil_dept_item);
                        sil_dept_item.close();

                        if (listener != null) {
                            listener.onDeptInfoClick(node);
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
        // With a HomeFragment listener, position 0 gets a fixed type and later positions read one
        // slot lower, so position 3 reads data index 2. With any other listener, or none, the
        // position is the data index.
        if (this.listener instanceof HomeFragment && position == 0)
        {
            // 主页中第0项使用固定视图类型
            return 0x111;
        }
        else
        {
            List<c> data = this.g();
            // Null or empty data defers to the superclass before any index is read. A null entry
            // further down yields -1, which no bind case matches.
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
                    // Department rows (type 1) take 4 spans, and every other type takes 1,
                    // including branch rows and the fixed HomeFragment type. The lookup calls the
                    // overridden getItemViewType, so the HomeFragment offset applies here too.
                    switch (getItemViewType(position)) {
                        case 1:
                            return 4;
                    }
                    return 1;
                }
            });
        }
    }

    /**
     * Scans items in order and returns true at the first node whose parentId equals this node's
     * orgId, skipping nodes that name themselves as parent. For node A, an entry with orgId B and
     * parentId A gives true, while an entry with orgId A and parentId A is skipped. Every entry
     * needs a non-null parentId.
     */
    private boolean hasChildren(BranchCompNode node) {
        for (c item : items) {
            BranchCompNode candidate = (BranchCompNode) item;
            if (candidate.parentId.equals(candidate.orgId)
                    || !candidate.parentId.equals(node.orgId)) {
                continue;
            }
            return true;
        }
        return false;
    }

    private void openProject(BranchCompNode node) {
        // A node under the "my attention project" parent that lacks hasAuth only gets the unfollow
        // dialog. Every other node goes on to the module check.
        if (node.parentId.equals("my attention project") && !node.deptInfo.hasAuth) {
            showUnfollowDialog(node);
        } else {
            // With no main server modules, a toast reports that module authorization is lost, and
            // the method returns before the cache or navigation is touched.
            if (ModuleManager.getInstance().getMainServerModules().isEmpty()) {
                Toast.makeText(k, "模块授权丢失，请联系管理员", Toast.LENGTH_SHORT).show();
                return;
            }

            // The node's orgId and orgName go into a new CompItem stored in BranchCache, and only
            // then is the "/Main/MainActivity" route opened through ARouter.
            CompInfo.CompItem item = new CompInfo.CompItem();
            item.id = node.orgId;
            item.name = node.orgName;

            BranchCache.getInstance().setConfig(item);

            com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/Main/MainActivity").navigation();

        }
    }

    private void collectLog(String value) {
    }

    private void showUnfollowDialog(final BranchCompNode node) {
        // Asks whether to keep following a project whose access was lost. The positive "unfollow"
        // button forwards the node to onAttentionClick; the negative "follow" button has no
        // handler and only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(k)
                .setTitle("您失去了该项目部访问权限，仍然关注该项目？")
                .setPositiveButton("取消关注",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onAttentionClick(node);
                            }
                        }).setNegativeButton("关注", null).create();
        alertDialog.show();

        // The colors are set after show() because AlertDialog.getButton returns null until the
        // dialog has been shown.
        alertDialog.getButton(-1).setTextColor(Color.parseColor("#A772FF"));
        alertDialog.getButton(-2).setTextColor(Color.parseColor("#A2A2A8"));
    }

    /**
     * Forwards its node to onBranchClick of the enclosing adapter's listener.
     */
    class BranchCompClickListener implements View.OnClickListener {
        private BranchCompNode node;

        public BranchCompClickListener(BranchCompNode node, BranchCompAdapter adapter) {
            this.node = node;
        }

        @Override
        public void onClick(View v) {
            listener.onBranchClick(node);
        }
    }

    /**
     * onAttentionClick serves both the swipe attention action and the positive button of the
     * unfollow dialog.
     */
    public interface BranchCompListener {
        void onBranchClick(BranchCompNode node);

        void onDeptInfoClick(BranchCompNode node);

        void onAttentionClick(BranchCompNode node);
    }
}
