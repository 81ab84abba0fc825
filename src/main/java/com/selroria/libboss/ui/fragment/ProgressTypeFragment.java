/*
 * Shows one progress type's photos for a department as groups, asking GetProgressTypePhotoJob for
 * 8 groups in a single request without paging. The type comes from the arguments and defaults to
 * 2. It chooses which AppState flag, needRefreshType1 or needRefreshType2, drives reloads, and
 * each result must carry the same type and department before it is applied. Tapping a group's more
 * action opens ProgressPhotoListActivity with every shown group; tapping a photo opens the
 * preview.
 */
package com.selroria.libboss.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.selroria.libboss.R;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.libboss.job.GetProgressTypePhotoJob;
import com.selroria.libboss.ui.activity.PreviewPhotoDetailActivity;
import com.selroria.libboss.ui.activity.ProgressPhotoListActivity;
import com.selroria.libboss.ui.adapter.ProgressTypeAdapter;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的项目--进度Fragment
 * <p>
 */
public class ProgressTypeFragment extends BVLazyLoadingFragment {

    private String deptId;//组织id
    /**
     * Read in onCreate with a default of 2. Only types 1 and 2 have a refresh flag in
     * refreshIfVisible.
     */
    private int progressType;//进度类型
    private RecyclerView recyclerView;
    private ProgressTypeAdapter adapter;

    public static ProgressTypeFragment newInstance(String deptId, int progressType) {
        ProgressTypeFragment fragment = new ProgressTypeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ProgressTypeFragment.deptId", deptId);
        bundle.putInt("ProgressTypeFragment.progressType", progressType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * loadData sets it, and only a result that passes the type and department check clears it, so
     * another tab's result cannot end this tab's load.
     */
    private boolean loading;

    /**
     * Reloads only a type-2 or type-1 page whose own flag is set, clearing that flag after the
     * request starts. Any other type never reloads here.
     */
    public void refreshIfVisible() {
        if (isDataLoaded && !loading && getUserVisibleHint()) {
            if (progressType == 2 && AppState.getInstance().needRefreshType2) {
                loadData();
                recyclerView.getLayoutManager().scrollToPosition(0);
                AppState.getInstance().needRefreshType2 = false;
            } else if (progressType == 1 && AppState.getInstance().needRefreshType1) {
                loadData();
                recyclerView.getLayoutManager().scrollToPosition(0);
                AppState.getInstance().needRefreshType1 = false;
            }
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
            deptId = bundle.getString("ProgressTypeFragment.deptId", "");
            progressType = bundle.getInt("ProgressTypeFragment.progressType", 2);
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
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new ProgressTypeAdapter(R.layout.progress_type_recycle_item, null);
        adapter.g(LayoutInflater.from(getActivity()).inflate(R.layout.recycler_loading_view, null));
        recyclerView.setAdapter(adapter);
        adapter.setListener(new ProgressTypeAdapter.OnProgressItemClickListener() {
            @Override
            public void onMoreClick(ProgressEntity.ProgressTypeItemInfo info, int pos) {
                // Passes the tapped group's id and name together with every shown group from
                // buildGroupItems.
                ProgressPhotoListActivity.start(getActivity(), progressType, deptId, info.groupId, info.groupName, buildGroupItems());
            }

            @Override
            public void onItemChildClick(c_2 adapter, View view, int position) {
                // Here adapter is the callback's parameter, which shadows the field. The preview
                // gets that adapter's whole list, cast to photo infos, and the tapped position.
                ProgressEntity.ProgressPhotoInfo info = (ProgressEntity.ProgressPhotoInfo) adapter.c(position);
                PreviewPhotoDetailActivity.start(getActivity(), (ArrayList<ProgressEntity.ProgressPhotoInfo>) adapter.g(), position);
            }
        });

        // Clears only the flag that matches this page's type, so the first visibility check does
        // not reload it.
        loadData();
        if (progressType == 2)
            AppState.getInstance().needRefreshType2 = false;
        else if (progressType == 1)
            AppState.getInstance().needRefreshType1 = false;
    }

    /**
     * Makes one group item per non-null row, in row order, each tagged with this page's
     * progressType. An empty list gives an empty result.
     */
    private List<ProgressEntity.ProgressPhotoGroupItem> buildGroupItems() {
        List<ProgressEntity.ProgressPhotoGroupItem> list = new ArrayList<>();
        List<ProgressEntity.ProgressTypeItemInfo> data = adapter.g();
        if (adapter != null && data != null && !data.isEmpty()) {
            for (int i = 0; i < data.size(); i++) {
                ProgressEntity.ProgressTypeItemInfo info = data.get(i);
                if (info != null) {
                    list.add(new ProgressEntity.ProgressPhotoGroupItem(info.groupName, info.groupId, progressType));
                }
            }
        }
        return list;
    }

    /**
     * Has no cursor and no adapter check: every call sends the same request for the department,
     * type and 8 groups.
     */
    private void loadData() {
        ProgressEntity.GetProgressTypePhotoParam param = new ProgressEntity.GetProgressTypePhotoParam();
        param.deptId = deptId;
        param.type = progressType;
        param.groupNum = 8;
        startJob(new GetProgressTypePhotoJob(param));

        loading = true;
    }

    public void onEventMainThread(ProgressEntity.GetProgressTypePhotoResult result) {
        // The other type's tab, or another department's, is registered too.
        if (result.type == null || result.type != progressType || !TextUtils.equals(result.deptId, deptId)) {
            return;
        }
        // Success with no groups shows the empty state. Failures are handled like the other pages
        // but without background colour changes, and the retry callback calls loadData again.
        if (result.isSucc) {
            if (result.list == null || result.list.isEmpty()) {
                adapter.a((List) null);
                adapter.a(getActivity(), R.drawable.hint_content_empty, "暂无进度照片", null);
            } else {
                adapter.a(result.list);
            }
        } else {
            if (!result.isExceptionHandled) {
                if (adapter.g().isEmpty()) {
                    adapter.a(getActivity(), R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
                        @Override
                        public void a() {
                            adapter.g(LayoutInflater.from(getActivity()).inflate(R.layout.recycler_loading_view, null));
                            loadData();
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), result.getErrMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Reached only for results that passed the type and department check above.
        this.loading = false;
    }

}
