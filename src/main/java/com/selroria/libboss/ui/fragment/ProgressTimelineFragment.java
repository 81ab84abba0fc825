/*
 * Shows a department's progress photos in a four-column grid with TYPE_HEAD rows among TYPE_DATA
 * rows, loading 100 photos per page. The last photo's date and update time serve as the cursor for
 * the next page. GetProgressTimelinePhotoJob.buildTimelineItems turns each page into rows, and
 * getPhotoList and toPhotoIndex map adapter positions onto the head-free photo list that the
 * preview uses. Photos that tie with the cursor on both date and update time can come back on the
 * next page. To drop them, collectSameDayAttachments records them after each non-empty page and
 * removeDuplicates removes them from the following one. Reloads follow needRefreshTimeline, which
 * ProgressMineFragment sets after a delete.
 */
package com.selroria.libboss.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.selroria.libboss.R;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.libboss.job.GetProgressTimelinePhotoJob;
import com.selroria.libboss.ui.activity.PreviewPhotoDetailActivity;
import com.selroria.libboss.ui.adapter.ProgressTimelineAdapter;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.oushangfeng.pinnedsectionitemdecoration.a_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 我的项目--进度Fragment
 * <p>
 */
public class ProgressTimelineFragment extends BVLazyLoadingFragment {

    private String deptId;//组织id
    private RecyclerView recyclerView;
    private ProgressTimelineAdapter adapter;

    /**
     * The cursor values of the last photo row, plus the attachment ids of the trailing photos that
     * share both values. collectSameDayAttachments sets them, a fresh load clears them, and
     * removeDuplicates reads them.
     */
    private Long lastPhotoDate;
    private Long lastUpdateTime;
    private ArrayList<String> sameDayAttachmentIds = new ArrayList<>();

    public static ProgressTimelineFragment newInstance(String deptId) {
        ProgressTimelineFragment fragment = new ProgressTimelineFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ProgressTimelineFragment.deptId", deptId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * loading blocks refreshIfVisible while a request is in flight. refreshing decides whether
     * loadData sends the last row's date and time as the cursor or nulls.
     */
    private boolean loading;
    private boolean refreshing;

    /**
     * Uses the same checks as the mine page but keys on needRefreshTimeline. Setting refreshing to
     * false makes loadData send null for both cursor values.
     */
    public void refreshIfVisible() {
        if (isDataLoaded && !loading && getUserVisibleHint() && AppState.getInstance().needRefreshTimeline) {
            refreshing = false;

            loadData();
            recyclerView.getLayoutManager().scrollToPosition(0);
            AppState.getInstance().needRefreshTimeline = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        refreshIfVisible();
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            deptId = bundle.getString("ProgressTimelineFragment.deptId", "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIfVisible();
    }

    /**
     * 初始化View
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_progress, null);
        bindViews(v);
        return v;
    }

    private void bindViews(View parent) {
        recyclerView = parent.findViewById(R.id.rv_progress);
    }

    @Override
    public void initData() {
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));

        adapter = new ProgressTimelineAdapter(null);
        adapter.g(LayoutInflater.from(getActivity()).inflate(R.layout.recycler_loading_view, null));
        recyclerView.setAdapter(adapter);
        a_2 decoration = new a_2.a_3(1).a(false).b(true).a();
        recyclerView.addItemDecoration(decoration);
        recyclerView.setPadding(DensityUtil.dp2px(getActivity(), 16.0F), 0, DensityUtil.dp2px(getActivity(), 8.0F), 0);
        adapter.d(8);//加载到还有8项时预加载
        // Setting refreshing makes loadData take its cursor from the last row, and makes the
        // result handler dedup and continue from that row's date.
        adapter.a(new c_2.e() {
            @Override
            public void a() {
                refreshing = true;
                loadData();
            }
        });

        // Taps on rows that are not TYPE_DATA, or that have no photoInfo, are ignored. For a photo
        // row, the adapter position is mapped to its index in getPhotoList, so the preview opens
        // on the tapped photo.
        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                ProgressEntity.ProgressTimelineItemInfo item = (ProgressEntity.ProgressTimelineItemInfo) adapter.c(position);
                if (item.itemType == ProgressEntity.ProgressTimelineItemInfo.TYPE_DATA) {
                    if (item.photoInfo != null) {
                        ArrayList<ProgressEntity.ProgressPhotoInfo> list = getPhotoList();
                        int pos = toPhotoIndex(position);
                        PreviewPhotoDetailActivity.start(getActivity(), list, pos);
                    }
                }
            }
        });

        // Clears needRefreshTimeline so the first visibility check does not load the same data
        // again.
        loadData();
        AppState.getInstance().needRefreshTimeline = false;
    }

    //获取转换后的图片数据(剔除分组类型数据)
    public ArrayList<ProgressEntity.ProgressPhotoInfo> getPhotoList() {
        ArrayList<ProgressEntity.ProgressTimelineItemInfo> data = (ArrayList<ProgressEntity.ProgressTimelineItemInfo>) adapter.g();
        ArrayList<ProgressEntity.ProgressPhotoInfo> list = new ArrayList<>();
        // Keeps row order, so entry i is the i-th TYPE_DATA row; toPhotoIndex depends on that.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).itemType == ProgressEntity.ProgressTimelineItemInfo.TYPE_DATA) {
                list.add(data.get(i).photoInfo);
            }
        }
        return list;
    }

    //将adapter中的位置映射成当前photolist中的索引
    public int toPhotoIndex(int itemPos) {
        int newPos = itemPos;
        ArrayList<ProgressEntity.ProgressTimelineItemInfo> data = (ArrayList<ProgressEntity.ProgressTimelineItemInfo>) adapter.g();
        // Subtracts one for each TYPE_HEAD row before itemPos. With rows [head, photo, photo,
        // head, photo], position 4 has two heads before it and maps to 2, the third entry of
        // getPhotoList.
        for (int i = itemPos - 1; i >= 0; i--) {
            if (data.get(i).itemType == ProgressEntity.ProgressTimelineItemInfo.TYPE_HEAD) {
                newPos = newPos - 1;
            }
        }
        return newPos;
    }

    /**
     * When refreshing, both cursor values come from the photoInfo of the last adapter row, so that
     * row must carry a photo. A fresh load sends null for both.
     */
    private void loadData() {
        if (adapter != null) {
            ProgressEntity.GetProgressTimelinePhotoParam param = new ProgressEntity.GetProgressTimelinePhotoParam();
            param.deptId = deptId;
            param.lastPhotoDate = refreshing ? adapter.c(adapter.g().size() - 1).photoInfo.photoDate : null;
            param.lastUpdateTime = refreshing ? adapter.c(adapter.g().size() - 1).photoInfo.updateTime : null;
            param.size = 100;
            startJob(new GetProgressTimelinePhotoJob(param));

            loading = true;
        }
    }

    /**
     * Removes in place, through the iterator, each incoming photo whose photoDate and updateTime
     * equal the recorded cursor and whose attachmentId is already in the set. A photo with the
     * same date and time but a new id is kept. Its own photoDate and updateTime are the receivers
     * of equals, so they must be non-null.
     */
    private void removeDuplicates(ArrayList<ProgressEntity.ProgressPhotoInfo> photoList) {
        Iterator<ProgressEntity.ProgressPhotoInfo> it = photoList.iterator();
        while (it.hasNext()) {
            ProgressEntity.ProgressPhotoInfo info = it.next();
            if (info.photoDate.equals(lastPhotoDate) && info.updateTime.equals(lastUpdateTime) && sameDayAttachmentIds.contains(info.attachmentId))
                it.remove();
        }
    }

    /**
     * Reads the last adapter row. If that row is not type 2 or has no photoInfo, the earlier set
     * and cursor are left as they were. Otherwise it resets the set, takes the cursor from that
     * row, and collects the ids of the matching rows before it.
     */
    private void collectSameDayAttachments() {
        if (adapter != null && adapter.g() != null && !adapter.g().isEmpty()) {
            ProgressEntity.ProgressTimelineItemInfo item = adapter.c(adapter.g().size() - 1); //之前分好组的每天数据中的最后一个item
            if (item == null || item.itemType != 2 || item.photoInfo == null)
                return;
            else {
                sameDayAttachmentIds.clear();
                lastPhotoDate = item.photoInfo.photoDate;
                lastUpdateTime = item.photoInfo.updateTime;
                // Walks backwards from the last row itself, adding each type-2 row whose date and
                // update time both match. It returns at the first row that is not type 2 or lacks
                // photoInfo. For example, with A(d,t1), B(d,t2), C(d,t2) at the end, C and B are
                // added, and A is skipped but does not stop the walk.
                for (int i = adapter.g().size(); i > 0 && i - 1 >= 0; i--) {   //从最后一项倒序遍历
                    //如果与最后一项的日期和更新时间都相同的话
                    item = adapter.c(i - 1);
                    if (item == null || item.itemType != 2 || item.photoInfo == null)
                        return;
                    else {
                        if (lastPhotoDate != null && lastPhotoDate.equals(item.photoInfo.photoDate) && lastUpdateTime != null && lastUpdateTime.equals(item.photoInfo.updateTime))
                            sameDayAttachmentIds.add(item.photoInfo.attachmentId);
                    }
                }
            }
        }
    }

    public void onEventMainThread(ProgressEntity.GetProgressTimelinePhotoResult result) {
        if (result.isSucc) {
            recyclerView.setBackgroundColor(Color.WHITE);

            if (result.photoList == null || result.photoList.isEmpty()) {
                if (!refreshing) {
                    recyclerView.setBackgroundColor(Color.parseColor("#e5e5e5"));
                    adapter.a((List) null);
                    adapter.a(getActivity(), R.drawable.hint_content_empty, "暂无进度照片", null);
                } else {
                    adapter.d();
                }
            } else {
                // The size is taken before removeDuplicates, so the last-page check counts what
                // the server sent: a full 100 with 3 duplicates removed still counts as a full
                // page.
                int resultPageSize = result.photoList.size();
                if (!refreshing) {
                    // Clears the old dedup state on a fresh list, because
                    // collectSameDayAttachments keeps it whenever the new last row is not a type-2
                    // photo row.
                    lastPhotoDate = null;
                    lastUpdateTime = null;
                    sameDayAttachmentIds.clear();
                    adapter.a(GetProgressTimelinePhotoJob.buildTimelineItems(result.photoList, null));
                } else {
                    removeDuplicates(result.photoList);
                    adapter.e();
                    // Reads the date of the row that ends the current list and passes it to
                    // buildTimelineItems with the new page; a fresh load passes null.
                    Long lastDate = adapter.c(adapter.g().size() - 1).photoInfo.photoDate;
                    adapter.b(GetProgressTimelinePhotoJob.buildTimelineItems(result.photoList, lastDate));
                }

                if (resultPageSize < 100) {
                    adapter.d();
                }

                //记录最后一组日期和更新时间都相同的照片的attachmentId，用于下次加载时去重
                collectSameDayAttachments();
            }
        } else {
            // Handles errors the same way as the mine page, using a plain Toast when items are
            // already shown.
            if (!result.isExceptionHandled) {
                if (!refreshing) {
                    if (adapter.g().isEmpty()) {
                        recyclerView.setBackgroundColor(Color.parseColor("#e5e5e5"));
                        adapter.a(getActivity(), R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
                            @Override
                            public void a() {
                                recyclerView.setBackgroundColor(Color.WHITE);
                                adapter.g(LayoutInflater.from(getActivity()).inflate(R.layout.recycler_loading_view, null));

                                loadData();
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), result.getErrMsg(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    adapter.f();
                }
            }
        }

        // Cleared in every branch, so refreshIfVisible can start the next reload.
        this.loading = false;
    }

}
