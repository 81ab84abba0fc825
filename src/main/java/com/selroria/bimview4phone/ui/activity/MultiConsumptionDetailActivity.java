/*
 * Shows a paged list of consumption detail rows for the parameters passed in through start, and
 * lets a row open its related project. bindView reads the serialized parameters and closes the
 * screen if they are missing. initView starts an automatic refresh, and the adapter's load-more
 * callback asks for further pages; both run requestDetails, whose job result arrives in
 * onEventMainThread and is placed according to loadType. Clicking a row whose project has no model
 * uuid first looks up project info by ppid, copies it onto matching rows and into projInfoCache,
 * then navigates from the clicked view.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.jobs.GetMultiConsumptionDetailJob;
import com.selroria.bimview4phone.jobs.GetProjectInfoByPpidJob;
import com.selroria.bimview4phone.ui.adapter.ConsumptionAdapter;
import com.selroria.bimview4phone.ui.view.ConsumptionView;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.util.AppHelper;

import java.util.ArrayList;

/**
 * 消耗量明细
 */
public class MultiConsumptionDetailActivity extends MyLubanBaseActivity {

    /**
     * 消耗量明细传参的key
     */
    private static final String ARG_MULTI_CONSUMPTION_DETAIL_LOCALPARAM = "MultiConsumptionDetailActivity.localParam";

    /**
     * Query criteria and header text from the launching screen, read once in bindView and reused
     * by every request.
     */
    private ConsumptionEntity.MultiConsumptionDetailLocalParam localParam;

    /*当前点击的单条消耗量条目的view*/
    private ConsumptionView consumptionView;
    /*数据刷新加载状态*/
    private SearchEnums.LoadMode loadType = SearchEnums.LoadMode.DEFAULT;

    private TopBar topBar;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ConsumptionAdapter adapter;

    /*明细的header view */
    private View headerView;

    /**
     * Page counter shared by requestDetails, which moves it, and the list result handler, which
     * steps it back after a failed load-more.
     */
    private int pageNum;

    /**
     * Project info keyed by ppid, filled by the ppid lookup handler so that rows with the same
     * ppid in later pages or refreshes get it attached in attachCachedProjInfo without another
     * lookup; only the first info stored for a ppid is kept.
     */
    private SparseArray<CreateCollaborationEvent.ProjInfo> projInfoCache = new SparseArray<>();

    /**
     * Passes the parameters as a Serializable extra under the key bindView reads back.
     */
    public static void start(final Activity context, final ConsumptionEntity.MultiConsumptionDetailLocalParam localParam) {
        final Intent intent = new Intent(context, MultiConsumptionDetailActivity.class);
        intent.putExtra(ARG_MULTI_CONSUMPTION_DETAIL_LOCALPARAM, localParam);
        context.startActivity(intent);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void bindView() {
        super.bindView();

        setContentView(R.layout.activity_multi_consumption_detail);

        localParam = (ConsumptionEntity.MultiConsumptionDetailLocalParam) getIntent().getSerializableExtra(ARG_MULTI_CONSUMPTION_DETAIL_LOCALPARAM);
        // Without parameters there is nothing to query, so the screen closes and the early return
        // leaves the views unbound.
        if(localParam == null) {
            showToast("参数异常");
            finish();
            return;
        }

        topBar = (TopBar) getViewById(R.id.topbar_multi_consumption_detail);
        refreshLayout = (MaterialRefreshLayout) getViewById(R.id.mrl_multi_consumption_detail);
        recyclerView = (RecyclerView) getViewById(R.id.rv_multi_consumption_detail);
    }

    @Override
    protected void initView() {
        super.initView();

        topBar.init(R.drawable.topbar_back_selector, -1, -1, "消耗量明细", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                loadType = SearchEnums.LoadMode.REFRESH;
                requestDetails();
            }
        });
        // autoRefresh fires the listener above, so the first request runs as REFRESH with pageNum
        // reset to 1.
        refreshLayout.autoRefresh();

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The third argument is 2 when no project type was passed and 1 otherwise.
        adapter = new ConsumptionAdapter(R.layout.multi_consumption_detail_recycle_item, null, localParam.projType == null ? 2 : 1);

        // The header is only inflated and filled here; it is attached in the result handler after
        // a refresh succeeds.
        headerView = LayoutInflater.from(this).inflate(R.layout.multi_consumption_detail_header_view, null);
        final TextView tvDept = (TextView) headerView.findViewById(R.id.tv_multi_consumption_detail_header_dept);
        final TextView tvConsumptionType = (TextView) headerView.findViewById(R.id.tv_multi_consumption_detail_header_consumption_type);
        tvDept.setText(localParam.projInfo.deptName);
        tvConsumptionType.setText(localParam.consumptionTypeName);

        recyclerView.setAdapter(adapter);
        adapter.d(2);

        adapter.a(new c_2.e() {
            @Override
            public void a() {
                // Marking the request as LOAD makes requestDetails move to the next page instead
                // of restarting.
                loadType = SearchEnums.LoadMode.LOAD;
                requestDetails();
            }
        });

        adapter.setOnItemClickListener(new ConsumptionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ConsumptionView consumptionView) {
                // Saved so the ppid lookup handler can navigate from the row that was clicked.
                MultiConsumptionDetailActivity.this.consumptionView = consumptionView;
                final CreateCollaborationEvent.ProjInfo projInfo = consumptionView.getProjInfo();
                final ConsumptionEntity.ConsumptionCustomItem item = consumptionView.getConsumptionCustomItem();
                // For example, a row with an empty modelUuid and relateType 2 triggers a lookup
                // first, while a row with relateType 1, or with any uuid, navigates at once.
                if (TextUtils.isEmpty(projInfo.modelUuid) && item.relateType.intValue() != 1) {
                    /*
                    * 条目没有附带模型uuid且关联类型不为1时，根据ppid请求一次模型信息
                    * */
                    startJobWithBusyIndicator(new GetProjectInfoByPpidJob(projInfo.ppid), "请稍候...");
                } else {
                    consumptionView.navigateToRelation();
                }
            }
        });
    }

    private void requestDetails() {
        final ConsumptionEntity.MultiConsumptionDetailParam param = new ConsumptionEntity.MultiConsumptionDetailParam();
        param.deptId = localParam.deptId;
        param.projType = localParam.projType;
        param.groups = localParam.groups;
        param.startDateMillis = localParam.startDateMillis;
        param.endDateMillis = localParam.endDateMillis;
        param.consumptionType = localParam.consumptionType;
        param.consumptionName = localParam.consumptionName;
        param.consumptionUnit = localParam.consumptionUnit;
        // DEFAULT leaves pageNum as it is; REFRESH restarts at page 1 and LOAD goes from, say, 2
        // to 3.
        if (loadType == SearchEnums.LoadMode.REFRESH) {
            pageNum = 1;
        } else if (loadType == SearchEnums.LoadMode.LOAD) {
            pageNum++;
        }
        /* 页码*/
        param.pageNum = pageNum;
        /* 每一页展示记录数 */
        param.pageSize = 12;
        // The outcome arrives in onEventMainThread for MultiConsumptionDetailResult.
        startJob(new GetMultiConsumptionDetailJob(param, localParam.projInfo));
    }

    public void onEventMainThread(ConsumptionEntity.MultiConsumptionDetailResult result) {
        // Stops the pull-to-refresh spinner whatever the load type or outcome.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (!(result.isSucc && result.consumptionDetails != null) && loadType == SearchEnums.LoadMode.LOAD) {
            // A page that did not load is requested again on the next load-more.
            pageNum--;
        }
        if (result.isSucc && result.consumptionDetails != null) {
            // Cached project info is attached before the rows reach the adapter, so clicks on them
            // can skip the ppid lookup.
            attachCachedProjInfo(result.consumptionDetails);
            if (loadType == SearchEnums.LoadMode.REFRESH) {
                if (adapter.k() == null || adapter.k().getChildCount() == 0) {
                    // headerView is added here rather than in setupRecyclerView, so it appears
                    // only once a refresh has succeeded.
                    adapter.b(headerView);
                }
                adapter.a(result.consumptionDetails);
            } else if (loadType == SearchEnums.LoadMode.LOAD) {
                adapter.e();
                adapter.b(result.consumptionDetails);
            }
            // 12 is the pageSize sent in requestDetails, so this runs when a page comes back
            // short, such as 5 rows on page 3, or empty.
            if (result.consumptionDetails.size() < 12) {
                adapter.d();
            }
        } else if (!result.isExceptionHandled) {
            if (loadType == SearchEnums.LoadMode.REFRESH) {
                // With no rows yet, a failed refresh is shown inside the list with a retry that
                // starts another automatic refresh; with rows present, only a toast appears so the
                // rows stay visible.
                if (adapter.g().isEmpty()) {
                    adapter.a(MultiConsumptionDetailActivity.this, R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
                        @Override
                        public void a() {
                            refreshLayout.autoRefresh();
                        }
                    });
                } else {
                    Toast.makeText(this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
                }
            } else if (loadType == SearchEnums.LoadMode.LOAD) {
                adapter.f();
                Toast.makeText(this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 展示明细列表时从缓存中尝试为条目关联上工程信息，方便其跳转关联查询
     */
    private void attachCachedProjInfo(ArrayList<ConsumptionEntity.ConsumptionDetail> details) {
        for(final ConsumptionEntity.ConsumptionDetail detail : details) {
            // Only rows whose ppid is cached get their projInfo replaced; the rest keep what the
            // result carried.
            if(projInfoCache.get(detail.ppid) != null) {
                detail.projInfo = projInfoCache.get(detail.ppid);
            }
        }
    }


    public void onEventMainThread(GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult result) {
        dismissBusyIndicator();
        if (result.isSucc && result.projectCoInfo != null) {
            // Every loaded row with the result's ppid and an existing projInfo gets the model
            // uuid, type, subtype, product id and suffixed title, so several rows of one project
            // are updated together.
            for (final ConsumptionEntity.ConsumptionDetail detail : adapter.g()) {
                if (result.projectCoInfo.ppid.equals(detail.ppid) && detail.projInfo != null && result.projectCoInfo.modelInfo != null) {
                    detail.projInfo.modelUuid = result.projectCoInfo.modelInfo.fileUUID;
                    detail.projInfo.projType = String.valueOf(result.projectCoInfo.projType);
                    detail.projInfo.subType = result.projectCoInfo.subType;
                    detail.projInfo.productId = result.projectCoInfo.productId;
                    detail.projInfo.title = AppHelper.appendProjectSuffix(result.projectCoInfo.projName, result.projectCoInfo.projModle);
                    // The first matching row's projInfo object is cached and later attached to
                    // rows of the same ppid.
                    if(projInfoCache.get(result.projectCoInfo.ppid) == null) {
                        projInfoCache.put(result.projectCoInfo.ppid, detail.projInfo);
                    }
                }
            }
            // Navigation runs after any successful lookup, from the view saved in onItemClick.
            consumptionView.navigateToRelation();
        } else if (!result.isExceptionHandled) {
            showToast(result.getErrMsg());
        }
    }
}
