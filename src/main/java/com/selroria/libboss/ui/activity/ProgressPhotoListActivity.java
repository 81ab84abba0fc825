/*
 * Shows a four-column grid of progress photos for one group, with date header items between the
 * photos, pull-to-refresh and paged load-more. The department, type and group come from the intent
 * that start builds, and picking another group in the top bar triggers a fresh refresh.
 * requestPhotos starts a GetProgressGroupPhotoListJob, and its result comes back on the event bus
 * to onEventMainThread, which either replaces the list or appends a page. Between pages,
 * lastPhotoDate, lastUpdateTime and attachmentIdsOnLastDate hold the cursor of the last shown
 * photo, so photos the next page repeats are dropped. Tapping a photo opens
 * PreviewPhotoDetailActivity with every loaded photo and the index of the tapped one.
 */
package com.selroria.libboss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.libboss.R;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.libboss.job.GetProgressGroupPhotoListJob;
import com.selroria.libboss.job.GetProgressTimelinePhotoJob;
import com.selroria.libboss.ui.adapter.ProgressTimelineAdapter;
import com.selroria.libboss.ui.view.SelectGroupTopbar;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.oushangfeng.pinnedsectionitemdecoration.a_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProgressPhotoListActivity extends MyLubanBaseActivity {

    protected SelectGroupTopbar topbar;
    protected MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    protected String deptId;
    protected Integer groupType;
    protected String groupId;
    private ProgressTimelineAdapter adapter;
    /**
     * True for a load-more request; requestPhotos and onEventMainThread read it to choose between
     * paging on from the last photo and replacing the whole list.
     */
    private boolean loadingMore;
    /**
     * Set when the user picks a different group and cleared after every result, so a failure right
     * after switching shows the error page instead of leaving the old group's photos on screen.
     */
    private boolean groupChanged;

    //加载更多时用于去重：最后一张照片的日期、更新时间，以及与其日期和更新时间相同的照片的附件id
    private Long lastPhotoDate;
    private Long lastUpdateTime;
    private ArrayList<String> attachmentIdsOnLastDate = new ArrayList<>();

    /**
     * The extra keys written here must match the ones readIntent reads, and groupList must really
     * be serializable at runtime because it is cast to Serializable.
     */
    public static void start(final Activity activity, final Integer groupType,
                             final String deptId, final String groupId, final String groupName,
                             final List<ProgressEntity.ProgressPhotoGroupItem> groupList) {
        final Intent intent = new Intent(activity, ProgressPhotoListActivity.class);
        intent.putExtra("deptId", deptId);
        intent.putExtra("curGroupId", groupId);
        intent.putExtra("curGroupName", groupName);
        intent.putExtra("groupList", (Serializable) groupList);
        intent.putExtra("groupType", groupType);
        activity.startActivity(intent);
    }

    @Override
    protected void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_progress_photolist);
    }

    @Override
    protected void bindView() {
        super.bindView();
        topbar = (SelectGroupTopbar) findViewById(R.id.topbar);
        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.mrl_photolist);
        recyclerView = (RecyclerView) findViewById(R.id.rv_photolist);
    }

    /**
     * Needs topbar to be bound already, because it sets the title and group list from the intent;
     * groupType falls back to -1 when the extra is missing.
     */
    protected void readIntent() {
        final Intent intent = getIntent();
        if (intent != null) {
            deptId = intent.getStringExtra("deptId");
            groupType = intent.getIntExtra("groupType", -1);
            groupId = intent.getStringExtra("curGroupId");
            final String groupName = intent.getStringExtra("curGroupName");
            topbar.setTitle(groupName);

            final List<ProgressEntity.ProgressPhotoGroupItem> groupList = (List<ProgressEntity.ProgressPhotoGroupItem>) intent.getSerializableExtra("groupList");
            topbar.setGroupList(groupList);
        }
    }

    @Override
    protected void initView() {
        super.initView();

        readIntent();

        topbar.setOnTopbarListener(new SelectGroupTopbar.TopbarListener() {
            @Override
            public void onGroupSelected(ProgressEntity.ProgressPhotoGroupItem selectedItem) {
                // Selecting the group that is already shown does nothing; only a different id
                // forces a reload.
                if (!TextUtils.equals(groupId, selectedItem.groupId)) {
                    groupId = selectedItem.groupId;
                    groupChanged = true;
                    refreshNow();
                }
            }

            @Override
            public void onBackClick() {
                finish();
            }
        });
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // A pull always restarts from the first page, which clears any load-more state.
                loadingMore = false;
                requestPhotos(groupId);
            }
        });

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        final a_2 gridItemDecoration = new a_2.a_3(1).a(false).b(true).a();
        recyclerView.addItemDecoration(gridItemDecoration);
        // 16dp on the left and 8dp on the right; the empty and error states set the padding to
        // zero, and a non-empty result puts it back.
        recyclerView.setPadding(DensityUtil.dp2px(this, 16.0F), 0, DensityUtil.dp2px(this, 8.0F), 0);
        adapter = new ProgressTimelineAdapter(new ArrayList<ProgressEntity.ProgressTimelineItemInfo>());
        adapter.d(8);
        adapter.a(new c_2.e() {
            @Override
            public void a() {
                loadingMore = true;
                requestPhotos(groupId);
            }
        });
        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                final ProgressEntity.ProgressTimelineItemInfo ii = (ProgressEntity.ProgressTimelineItemInfo) adapter.c(position);
                // Taps on header items, or on items without a photo, are ignored.
                if (ii.itemType == ProgressEntity.ProgressTimelineItemInfo.TYPE_DATA && ii.photoInfo != null) {
                    final ArrayList<ProgressEntity.ProgressPhotoInfo> photoList = getPhotoList();
                    final int photoIndex = toPhotoIndex(position);
                    PreviewPhotoDetailActivity.start(ProgressPhotoListActivity.this, photoList, photoIndex);
                }

            }
        });
        recyclerView.setAdapter(adapter);
        refreshNow();
    }

    /**
     * Keeps only TYPE_DATA items, so its indices match the numbers toPhotoIndex returns.
     */
    public ArrayList<ProgressEntity.ProgressPhotoInfo> getPhotoList() {
        final ArrayList<ProgressEntity.ProgressTimelineItemInfo> dataList = (ArrayList<ProgressEntity.ProgressTimelineItemInfo>) adapter.g();
        final ArrayList<ProgressEntity.ProgressPhotoInfo> photoList = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).itemType == ProgressEntity.ProgressTimelineItemInfo.TYPE_DATA) {
                photoList.add(dataList.get(i).photoInfo);
            }
        }
        return photoList;
    }

    //列表位置减去其前面的日期项个数，即为照片序号
    public int toPhotoIndex(final int newPhotoIndex) {
        final ArrayList<ProgressEntity.ProgressTimelineItemInfo> dataList = (ArrayList<ProgressEntity.ProgressTimelineItemInfo>) adapter.g();
        int photoIndex = newPhotoIndex;
        for (int i = newPhotoIndex - 1; i >= 0; i--) {
            if (dataList.get(i).itemType == ProgressEntity.ProgressTimelineItemInfo.TYPE_HEAD) {
                photoIndex--;
            }
        }
        return photoIndex;
    }

    /**
     * Goes through the refresh layout rather than calling requestPhotos directly, so a reload
     * started from code takes the same path as a pull; it does nothing if the layout is not bound
     * yet.
     */
    private void refreshNow() {
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    protected void requestPhotos(final String groupId) {
        final ProgressEntity.GetProgressGroupPhotoListParam param = new ProgressEntity.GetProgressGroupPhotoListParam();
        param.deptId = deptId;
        param.type = groupType;
        param.groupId = groupId;
        // Page size of 100; onEventMainThread treats any shorter page as the last one.
        param.size = 100;
        //分页参数：加载更多时从最后一张照片之后继续
        param.lastPhotoDate = loadingMore ? ((ProgressEntity.ProgressTimelineItemInfo) adapter.c(adapter.g().size() - 1)).photoInfo.photoDate : null;
        // Both cursor fields come from the last item in the list, and both are null on a
        // first-page request.
        param.lastUpdateTime = loadingMore ? ((ProgressEntity.ProgressTimelineItemInfo) adapter.c(adapter.g().size() - 1)).photoInfo.updateTime : null;
        startJob(new GetProgressGroupPhotoListJob(param));
    }

    public void onEventMainThread(final ProgressEntity.GetProgressGroupPhotoListResult res) {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (res.isSucc) {
            if (res.photoList != null && !res.photoList.isEmpty()) {
                recyclerView.setPadding(DensityUtil.dp2px(this, 16.0F), 0, DensityUtil.dp2px(this, 8.0F), 0);
                final int size = res.photoList.size();
                if (!loadingMore) {
                    //最初加载时清空起点记录
                    lastUpdateTime = null;
                    lastPhotoDate = null;
                    attachmentIdsOnLastDate.clear();
                    // The second argument is null for a first page, while an appended page gets
                    // the date of the last photo already shown.
                    adapter.a(GetProgressTimelinePhotoJob.buildTimelineItems(res.photoList, null));
                } else {
                    //去掉已加载过的重复照片
                    removeLoadedPhotos(res.photoList);
                    adapter.e();
                    // Read before the new page is appended, so this is the date of the last photo
                    // already on screen, not of the new page.
                    final Long lastDate = ((ProgressEntity.ProgressTimelineItemInfo) adapter.c(adapter.g().size() - 1)).photoInfo.photoDate;
                    adapter.b(GetProgressTimelinePhotoJob.buildTimelineItems(res.photoList, lastDate));
                }
                //返回数量不足一页，没有更多数据
                if (size < 100) {
                    adapter.d();
                }
                // Runs after both a replace and an append, so the cursor always describes the
                // current last photo.
                recordLastPhoto();
            } else {
                // An empty first page shows the empty hint, while an empty load-more page only
                // ends paging.
                if (!loadingMore) {
                    recyclerView.setPadding(0, 0, 0, 0);
                    adapter.a((List) null);
                    adapter.a(this, R.drawable.hint_content_empty, "暂无进度照片", null);
                } else {
                    adapter.d();
                }
            }
        } else if (!res.isExceptionHandled) {
            if (!loadingMore) {
                // A failed plain refresh keeps the old photos and shows a toast, unless the list
                // is empty or still holds the previously selected group.
                if (adapter.g().isEmpty() || groupChanged) {
                    recyclerView.setPadding(0, 0, 0, 0);
                    adapter.a((List) null);
                    adapter.a(this, R.drawable.hint_net_error, res.getErrMsg(), new c_2.b() {
                        @Override
                        public void a() {
                            refreshNow();
                        }
                    });
                } else {
                    showToast(res.getErrMsg());
                }
            } else {
                adapter.f();
            }
        }
        groupChanged = false;
    }

    /**
     * Example: the last shown photos A and B share date D and update time T; if the next page
     * returns A, B and C, all with D and T, then A and B are removed and C is kept. A photo with
     * date D but a different update time stays. Each incoming photo needs a non-null photoDate and
     * updateTime, because equals is called on them.
     */
    private void removeLoadedPhotos(final ArrayList<ProgressEntity.ProgressPhotoInfo> photoList) {
        final Iterator<ProgressEntity.ProgressPhotoInfo> iterator = photoList.iterator();
        while (iterator.hasNext()) {
            final ProgressEntity.ProgressPhotoInfo photo = iterator.next();
            if (photo.photoDate.equals(lastPhotoDate) && photo.updateTime.equals(lastUpdateTime) &&
                attachmentIdsOnLastDate.contains(photo.attachmentId)) {
                iterator.remove();
            }
        }
    }

    //记录最后一张照片的日期和更新时间，并从后往前收集同一日期组内日期和更新时间都相同的照片的附件id
    private void recordLastPhoto() {
        if (adapter != null && adapter.g() != null && !adapter.g().isEmpty()) {
            final ProgressEntity.ProgressTimelineItemInfo preSssInfo = (ProgressEntity.ProgressTimelineItemInfo) adapter.c(adapter.g().size() - 1);
            if (preSssInfo != null && preSssInfo.itemType == ProgressEntity.ProgressTimelineItemInfo.TYPE_DATA && preSssInfo.photoInfo != null) {
                attachmentIdsOnLastDate.clear();
                lastPhotoDate = preSssInfo.photoInfo.photoDate;
                lastUpdateTime = preSssInfo.photoInfo.updateTime;
                // Walks backward from the last item.
                for (int i = adapter.g().size(); i > 0 && i - 1 >= 0; i--) {
                    final ProgressEntity.ProgressTimelineItemInfo firstInfo = (ProgressEntity.ProgressTimelineItemInfo) adapter.c(i - 1);
                    // Stops at the first item whose itemType is not 2, or that has no photo, so
                    // only the trailing run of photos after the last header is scanned.
                    if (firstInfo == null || firstInfo.itemType != 2 || firstInfo.photoInfo == null) {
                        return;
                    }
                    // Records only photos whose date and update time both match the last photo,
                    // which is the same test removeLoadedPhotos applies.
                    if (lastPhotoDate != null && lastPhotoDate.equals(firstInfo.photoInfo.photoDate) && lastUpdateTime != null && lastUpdateTime.equals(firstInfo.photoInfo.updateTime)) {
                        attachmentIdsOnLastDate.add(firstInfo.photoInfo.attachmentId);
                    }
                }
            }
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }
}
