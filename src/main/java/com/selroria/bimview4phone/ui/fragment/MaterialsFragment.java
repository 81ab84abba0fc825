/*
 * Shows a lazily loaded materials list for one project, floor and handle. onCreate reads the
 * values that newInstance stored as arguments. createContentView builds the list and binds
 * pull-to-refresh to requestMaterials, which starts a GetMaterialsJob. The result comes back on
 * the main thread as a MaterialsResult event and fills the adapter. initData starts the first
 * refresh, and onResume refreshes again when the shared AppState flag asks for it. Tapping a
 * document passes it to DocOpenHelper.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.MaterialsEvent;
import com.selroria.bimview4phone.helper.DocOpenHelper;
import com.selroria.bimview4phone.jobs.GetMaterialsJob;
import com.selroria.bimview4phone.ui.adapter.MaterialsAdapter;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MaterialsFragment extends BVLazyLoadingFragment implements MaterialsAdapter.OnDocClickListener {
    private int projectId;
    private String floorName, handle;
    private SwipeMenuRecyclerView recyclerView;
    private MaterialRefreshLayout refreshLayout;
    private MaterialsAdapter adapter;
    private boolean firstLoad = true;

    /**
     * The keys "ppid", "floor" and "handle" must match those read in onCreate; values kept as
     * arguments survive fragment recreation.
     */
    public static MaterialsFragment newInstance(int projectId, String floor,String  handle) {
        Bundle bundle = new Bundle();
        bundle.putInt("ppid", projectId);
        bundle.putString("floor", floor);
        bundle.putString("handle", handle);
        MaterialsFragment fragment = new MaterialsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built with newInstance; without arguments getArguments()
        // returns null and this line throws.
        this.projectId = getArguments().getInt("ppid");
        this.floorName = getArguments().getString("floor");
        this.handle = getArguments().getString("handle");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the view exists refreshLayout is null, so the flag stays set for a later resume.
        // Clearing it before refreshing gives one refresh per request.
        if (refreshLayout != null && AppState.getInstance().needRefreshMaterials) {
            AppState.getInstance().needRefreshMaterials = false;
            refreshLayout.autoRefresh();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_materials, container, false);
        initViews(view);
        setupRefreshListener();
        return view;
    }

    private void initViews(View view) {
        this.refreshLayout = (MaterialRefreshLayout) view.findViewById(R.id.mrl_refresh);
        this.recyclerView = (SwipeMenuRecyclerView) view.findViewById(R.id.smr_recyclerview);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list starts empty; rows arrive only through onEventMainThread.
        this.adapter = new MaterialsAdapter(new ArrayList<>());
        this.adapter.setOnDocClickListener(this);
        this.recyclerView.setAdapter(this.adapter);
    }

    private void setupRefreshListener() {
        this.refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                requestMaterials();
            }
        });
    }

    private void requestMaterials() {
        // Each request uses the values captured in onCreate; there is no paging, only one job per
        // refresh.
        MaterialsEvent.MaterialsParam param = new MaterialsEvent.MaterialsParam(projectId,floorName,handle);
        startJob(new GetMaterialsJob(param));
    }

    /**
     * Reached through the event bus, which shouldRegisterEventBus enables; the suppression covers
     * the lack of direct callers.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(MaterialsEvent.MaterialsResult event) {
        // The spinner is stopped first, on success and failure alike.
        if (this.refreshLayout.isRefreshing()) {
            this.refreshLayout.finishRefresh();
        }
        if (event.isSucc) {
            // Null and empty results are treated the same: the adapter gets the empty-content
            // drawable with a fixed hint and no callback, then null data.
            if (event.groupEntities == null || event.groupEntities.isEmpty()) {
                this.adapter.a(getContext(), R.drawable.hint_content_empty, "暂无材料库信息", null);
                this.adapter.a((List) null);
            } else {
                this.adapter.a(event.groupEntities);
                this.adapter.a(0 + this.adapter.h(), true);
            }
        } else if (!event.isExceptionHandled) {
            // Falls back to a fixed message when errMsg is null or empty.
            String errMsg = TextUtils.isEmpty(event.errMsg) ? "网络错误" : event.errMsg;
            // The callback given here runs autoRefresh, which goes back through the refresh
            // listener to requestMaterials.
            this.adapter.a(getContext(), R.drawable.hint_content_empty, errMsg, new c_2.b() {
                @Override
                public void a() {
                    refreshLayout.autoRefresh();
                }
            });
            this.adapter.a((List) null);
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void initData() {
        // The first load uses autoRefresh like every later one, so the spinner and the result
        // handler stay in step.
        this.firstLoad = false;
        this.refreshLayout.autoRefresh();
    }

    @Override
    public void onDocClick(GetProjDocEvent.DocInfo docInfo) {
        // The cast assumes the host is an LbBaseActivity; any other host throws a
        // ClassCastException.
        DocOpenHelper.openDocument((LbBaseActivity) getActivity(), docInfo);
    }
}
