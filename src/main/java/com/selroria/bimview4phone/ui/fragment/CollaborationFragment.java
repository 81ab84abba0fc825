/*
 * Shows a paged list of collaborations scoped to the enterprise, a project or a component, where
 * the scope is chosen in onCreate from which serialized arguments are present. A pull-down refresh
 * calls loadCollaborations(0) and the load-more callback passes the updateTime of the last loaded
 * item. Both start a GetCollaborationInfoJob, and its SearchCollaborationResult arrives on
 * onEventMainThread, which reads refreshMode to decide whether to replace or append rows. The
 * filter state in onlyDept, searchKey and groups is set by applyFilter or resetFilter and read on
 * every load. A broadcast carrying a collaboration id is registered in onCreate and unregistered
 * in onDestroy, and it removes that item from the list.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.aop.LogAspect;
import com.selroria.bimview4phone.events.CollaborationEvent;
import com.selroria.bimview4phone.jobs.GetCollaborationInfoJob;
import com.selroria.bimview4phone.ui.activity.CollaborationDetailActivity;
import com.selroria.bimview4phone.ui.activity.CreateCooperationActivity;
import com.selroria.bimview4phone.ui.adapter.CollaborationAdapter;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.libmodulebridge.dynamicstate.DynamicStateManager;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.GetCooperationIdentifyEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.jobs.GetCooperationIdentifyJob;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.CircleBtn;
import com.selroria.mylubancommon.ui.view.TipView;

import java.util.ArrayList;
import java.util.List;

public class CollaborationFragment extends BVLazyLoadingFragment {

    /**
     * Scope of the list: enterprise when no project info is passed, project when only projInfo is
     * given, and component when both are given.
     */
    public enum LevelType {
        ENTERPRISE_LEVEL, PROJECT_LEVEL, COMP_LEVEL
    }

    /**
     * Static description of collectLog's execution, built once in the static initializer, so each
     * collectLog call can build a JoinPoint from it and pass that to LogAspect.
     */
    private static org.aspectj.lang.JoinPoint.StaticPart collectLogStaticPart;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("CollaborationFragment.java", CollaborationFragment.class);
        collectLogStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.fragment.CollaborationFragment",
                        "java.lang.String", "function", "", "void"), 419);
    }

    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CollaborationAdapter adapter;
    private CircleBtn createBtn;
    private ImageButton selfButton;
    private TipView tipView;

    /**
     * Set by the refresh listener or the load-more callback before each load. The result handler
     * reads it to choose between replacing and appending, so it must be set before
     * loadCollaborations runs.
     */
    private RefreshMode refreshMode = RefreshMode.PLV_DEFAULT;

    private LevelType levelType = LevelType.ENTERPRISE_LEVEL;

    /**
     * Sent as onlyDept on every query; resetFilter restores true.
     */
    private boolean onlyDept = true;

    private CreateCollaborationEvent.ProjInfo projInfo;
    private GraphDefine.CompInfo compInfo;

    /**
     * 是否需要刷新颜色标识
     */
    private boolean needIdentifyRefresh;

    /**
     * 当前搜索关键字
     */
    private String searchKey = "";

    /**
     * 当前搜索组
     */
    private List<Common.DynamicGroupParam> groups = new ArrayList<>();

    /**
     * Page size for each request. A page shorter than this is treated as the last one: for
     * example, 7 returned items trigger adapter.d() instead of allowing another load.
     */
    private static final int LOAD_SIZE = 12;

    /**
     * Only applyFilter sets this, and only when passed true. The next successful result clears it
     * after showing the total-count tip.
     */
    private boolean showSearchTip = false;

    CollaborationBroadcastReceiver receiver;

    private enum RefreshMode {
        PLV_DEFAULT, PLV_PULL_DOWN, PLV_PULL_UP
    }

    /**
     * Stores projInfo and compInfo as serializable arguments. Either may be null, and their
     * combination decides levelType in onCreate.
     */
    public static CollaborationFragment newInstance(CreateCollaborationEvent.ProjInfo projInfo, GraphDefine.CompInfo compInfo) {
        CollaborationFragment fragment = new CollaborationFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("CollaborationFragment.projInfo", projInfo);
        bundle.putSerializable("CollaborationFragment.compInfo", compInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns without changes when filterParam or its group list is null, so the previous filters
     * stay in place. Otherwise it copies the filters, scrolls to the top and triggers a refresh
     * whose load reads them. This needs the views from initViews to exist, and a false
     * showSearchTip never clears a pending tip.
     */
    public void applyFilter(Common.FilterParam filterParam, boolean showSearchTip, boolean onlyDept) {
        if (filterParam == null || filterParam.groupParamList == null) {
            return;
        }
        this.onlyDept = onlyDept;
        this.searchKey = filterParam.searchKey;
        groups.clear();
        groups.addAll(filterParam.groupParamList);
        layoutManager.scrollToPosition(0);
        if (showSearchTip) {
            this.showSearchTip = true;
        }
        refreshLayout.autoRefresh();
    }

    /**
     * Restores the default filters and calls adapter.a and adapter.g with null before refreshing,
     * so the next load runs with an empty search key and no groups.
     */
    public void resetFilter() {
        onlyDept = true;
        searchKey = "";
        groups.clear();
        adapter.a((List<CollaborationEntity.BVCollaborationInfo>) null);
        adapter.g(null);
        refreshLayout.autoRefresh();
    }

    private void refreshList() {
        refreshLayout.autoRefresh();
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
            projInfo = (CreateCollaborationEvent.ProjInfo) bundle.getSerializable("CollaborationFragment.projInfo");
            compInfo = (GraphDefine.CompInfo) bundle.getSerializable("CollaborationFragment.compInfo");

            // With no arguments, or with compInfo but no projInfo, the level stays
            // ENTERPRISE_LEVEL.
            if (projInfo != null && compInfo == null) {
                levelType = LevelType.PROJECT_LEVEL;
            }
            if (projInfo != null && compInfo != null) {
                levelType = LevelType.COMP_LEVEL;
            }
        }
        // Clears the shared flag at creation, so onResume refreshes only when something sets it to
        // true afterwards.
        AppState.getInstance().needRefresh = false;
        receiver = new CollaborationBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("CollaborationFragment.broadcast_action");
        // Registered on the activity here and unregistered in onDestroy, which ties the receiver
        // to this fragment's lifetime.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshLayout is null until the content view is created, so an early resume skips the
        // check. The flag is reset once a refresh has started.
        if (refreshLayout != null) {
            if (AppState.getInstance().needRefresh) {
                layoutManager.scrollToPosition(0);
                refreshLayout.autoRefresh();
                AppState.getInstance().needRefresh = false;
            }
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collaboration_type, container, false);
        initViews(view);
        bindListeners();
        return view;
    }

    @Override
    public void initData() {
        // The first load goes through autoRefresh, so it follows the same pull-down path as a
        // manual refresh.
        refreshList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    private void initViews(View view) {
        refreshLayout = (MaterialRefreshLayout) view.findViewById(R.id.mrl_co_list);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_co_list);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CollaborationAdapter(R.layout.listitem_collabroation, new ArrayList<CollaborationEntity.BVCollaborationInfo>());
        recyclerView.setAdapter(adapter);
        createBtn = (CircleBtn) view.findViewById(R.id.cbtn_create_co);
        // Stays hidden until a successful result at COMP_LEVEL shows it.
        createBtn.setVisibility(View.INVISIBLE);
        // Looked up inside createBtn, not in the root view.
        selfButton = (ImageButton) createBtn.findViewById(R.id.ibtn_self);
        tipView = new TipView(getActivity());
    }

    private void bindListeners() {
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                refreshMode = RefreshMode.PLV_PULL_DOWN;
                // A pull-down always restarts from the top, because 0 means no modifyTime is sent.
                loadCollaborations(0);
            }
        });
        adapter.d(4);
        adapter.a(new c_2.e() {
            @Override
            public void a() {
                // Load-more pages from the updateTime of the last item currently in adapter.g().
                refreshMode = RefreshMode.PLV_PULL_UP;
                int size = adapter.g().size();
                loadCollaborations(adapter.g().get(size - 1).updateTime);
            }
        });
        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                // Logs the view, opens the detail screen with the item and levelType, and handles
                // an unread item on its first open. For that item it cancels the notification
                // whose id is the current enterprise id, marks the item read through
                // DynamicStateManager and updates that row in place.
                collectLog(ProjectLogService.OperationType.CO_LOOK.getLabel());
                CollaborationEntity.BVCollaborationInfo info = CollaborationFragment.this.adapter.g().get(position);
                Intent intent = new Intent(getActivity(), CollaborationDetailActivity.class);
                intent.putExtra("CollaborationDetailActivity.BVCollaborationInfo", info);
                intent.putExtra("CollaborationDetailActivity.enterType", levelType);
                startActivity(intent);

                if (!info.isRead) {
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(SessionManager.getInstance().currentEnterpriseId);
                    DynamicStateManager.getInstance().markCoRead(info.coid);
                    info.isRead = true;
                    CollaborationFragment.this.adapter.b(position, info);
                }
            }
        });
        selfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens collaboration creation with the component-bind entry type and this
                // fragment's projInfo and compInfo.
                CreateCooperationActivity.startFromProject(getActivity(), CreateCooperationActivity.enterTypeComponentBind, projInfo, compInfo);
            }
        });

        // 需要时刷新颜色标识列表
        adapter.setIdentifyRefreshListener(new CollaborationAdapter.IdentifyRefreshListener() {
            @Override
            public void onIdentifyRefresh() {
                // Starts the identifier job at most once per successful list load. Each successful
                // SearchCollaborationResult sets the flag, and it is cleared here after the job
                // starts; isRefresh asks the job to refresh.
                if (needIdentifyRefresh) {
                    GetCooperationIdentifyEvent.Param param = new GetCooperationIdentifyEvent.Param();
                    param.isRefresh = true;
                    GetCooperationIdentifyJob job = new GetCooperationIdentifyJob(param);
                    startJob(job);
                    needIdentifyRefresh = false;
                }
            }
        });
    }

    /**
     * 分页加载协作
     *
     * @param updateTime 列表末条的更新时间，为 0 时从头加载
     */
    private void loadCollaborations(long updateTime) {
        // Builds one page query from the current filters, the cursor and refreshMode.
        CollaborationEvent.SearchCollaborationQueryParamMA param = new CollaborationEvent.SearchCollaborationQueryParamMA();
        param.searchType = 0;
        param.queryFromBV = false;
        param.onlyDept = onlyDept;
        param.count = LOAD_SIZE;
        // A value of 0 leaves modifyTime unset, so the first page has no cursor.
        if (updateTime != 0) {
            param.modifyTime = updateTime;
        }
        // modifyTimeCount is how many loaded items share the cursor timestamp, taken from
        // countSameUpdateTime; a pull-down sends 0 instead.
        param.modifyTimeCount = refreshMode == RefreshMode.PLV_PULL_DOWN ? 0 : countSameUpdateTime();
        param.groups = groups;
        param.searchKey = searchKey;

        // 有不同的加载入口
        if (projInfo != null) {
            // An explicit project supplies the department; otherwise it comes from the current
            // branch config.
            param.deptId = projInfo.deptId;
        } else {
            param.deptId = BranchCache.getInstance().getConfig().id;
        }

        // PROJECT_LEVEL and COMP_LEVEL read projInfo, which onCreate only allows to be non-null
        // for those levels. COMP_LEVEL also narrows the query by compInfo's floor and guid.
        switch (levelType) {
            case ENTERPRISE_LEVEL:
                break;
            case PROJECT_LEVEL:
                param.ppid = projInfo.ppid;
                break;
            case COMP_LEVEL:
                param.ppid = projInfo.ppid;
                param.floor = compInfo.floor;
                param.handle = compInfo.guid;
                break;
        }

        GetCollaborationInfoJob getCollaborationInfoJob = new GetCollaborationInfoJob(param);
        startJob(getCollaborationInfoJob);
    }

    /**
     * Counts how many trailing items share the last item's updateTime, including the last item,
     * and needs a non-empty list. For updateTimes [5, 7, 7, 7] the count starts at 1: i=4 checks
     * index 2 (7, giving 2), i=3 checks index 1 (7, giving 3), and i=2 checks index 0 (5) and
     * stops, returning 3. equals compares the boxed Long values.
     */
    private int countSameUpdateTime() {
        Long updateTime = adapter.g().get(adapter.g().size() - 1).updateTime;
        int totalCount = 1;
        // 在current时间戳之上找
        for (int i = adapter.g().size(); i > 0; i--) {
            if (i - 2 >= 0 && adapter.g().get(i - 2).updateTime.equals(updateTime)) {
                totalCount++;
            } else {
                break;
            }
        }
        return totalCount;
    }

    public void onEventMainThread(CollaborationEvent.SearchCollaborationResult result) {
        // Stops the spinner for both success and failure before the mode-specific handling.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }

        if (result.isSucc) {
            needIdentifyRefresh = true;

            // 有搜索时显示结果tip
            if (showSearchTip) {
                // Shows the total-count tip only once per applyFilter call.
                showSearchTip = false;
                tipView.setText("共找到" + result.info.total + "条结果");
                adapter.b(tipView);
                // Removes the tip after 2000 ms by posting to the main handler.
                AppContext.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.e(tipView);
                    }
                }, 2000);
            }

            if (levelType == LevelType.COMP_LEVEL) {
                createBtn.setVisibility(View.VISIBLE);
            }

            // A pull-down replaces the rows and sets the adapter's search key. An empty result
            // shows the empty-content hint, and any page shorter than LOAD_SIZE calls adapter.d().
            if (refreshMode == RefreshMode.PLV_PULL_DOWN) {
                adapter.setSearchKey(searchKey);
                if (result.info.list.isEmpty()) {
                    adapter.a((List<CollaborationEntity.BVCollaborationInfo>) null);
                    adapter.a(getActivity(), R.drawable.hint_content_empty, "没有搜索到协作", null);
                } else {
                    adapter.a(result.info.list);
                }
                if (result.info.list.size() < LOAD_SIZE) {
                    adapter.d();
                }
            } else if (refreshMode == RefreshMode.PLV_PULL_UP) {
                // A pull-up appends the page after calling adapter.e(), and again a short page
                // calls adapter.d().
                adapter.e();
                adapter.b(result.info.list);
                if (result.info.list.size() < LOAD_SIZE) {
                    adapter.d();
                }
            }
            // Each successful page, appended ones included, is passed to DynamicStateManager.
            DynamicStateManager.getInstance().updateCoList(result.info.list);
        } else {
            createBtn.setVisibility(View.INVISIBLE);

            // A failure hides createBtn, and when the job reports the exception as handled nothing
            // further is shown.
            if (result.isExceptionHandled) {
                return;
            }

            if (refreshMode == RefreshMode.PLV_PULL_DOWN) {
                if (adapter.g().isEmpty()) {
                    // Error code 1005 gets the data-empty hint, using a default message when
                    // errMsg is null or empty. Other errors get the network-error hint, whose
                    // retry callback triggers autoRefresh.
                    if (result.errCode == 1005) {
                        String errMsg = (result.errMsg == null || result.errMsg.isEmpty()) ? "无当前工程权限或工程不存在！\n详情请咨询企业管理员" : result.errMsg;
                        adapter.a(getActivity(), R.drawable.hint_data_empty, errMsg, null);
                    } else {
                        adapter.a(getActivity(), R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
                            @Override
                            public void a() {
                                refreshLayout.autoRefresh();
                            }
                        });
                    }
                } else {
                    // When rows are already shown, a failed refresh keeps them and only shows a
                    // toast.
                    Toast.makeText(getActivity(), result.errMsg, Toast.LENGTH_SHORT).show();
                }
            } else if (refreshMode == RefreshMode.PLV_PULL_UP) {
                // A failed load-more calls adapter.f() and shows a toast.
                adapter.f();
                Toast.makeText(getActivity(), result.errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onEventMainThread(GetCooperationIdentifyEvent result) {
        if (result.isSucc) {
            // Redraws all rows once the identifier data arrives; a failure only shows a toast.
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getActivity(), result.errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    public void removeCollaborationById(String coId) {
        // Does nothing when the views are not built yet or the list is empty. After removal, an
        // empty list shows the same hint as an empty search.
        if (adapter == null || adapter.g().isEmpty()) {
            return;
        }
        adapter.removeItemByCoid(coId);
        if (adapter.g().isEmpty()) {
            adapter.a(getActivity(), R.drawable.hint_content_empty, "没有搜索到协作", null);
        }
    }

    // 记录操作日志
    private void collectLog(String function) {
        // Builds a JoinPoint from the static part and passes it, with function, to
        // LogAspect.onCollectLog.
        org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(collectLogStaticPart, this, this, function);
        LogAspect.aspectOf().onCollectLog(joinPoint, function);
    }

    class CollaborationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringExtra yields null when the extra is missing, and that null is passed on to
            // removeCollaborationById.
            String coId = intent.getStringExtra("CollaborationFragment.broadcast_coid");
            removeCollaborationById(coId);
        }
    }
}
