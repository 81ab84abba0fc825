/*
 * Shows a paged, pull-to-refresh list of consumption dynamic entries, either for a department or
 * for a project, depending on which factory filled the arguments. Every reload goes through
 * scrollToTopAndRefresh, which starts the refresh layout's auto-refresh; its listener, like the
 * load-more listener, sets refreshMode and calls requestDynamicList, which starts a
 * GetConsumptionDynamicListJob. The result comes back in onEventMainThread, which reads
 * refreshMode again to decide whether to replace the rows or append them. Filters from
 * applyFilter, plus the project group parameter, are kept in groupParams between requests. The
 * shared AppState dynamicChanged flag causes a reload when the fragment becomes visible or
 * resumes.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.logaspectj.ConsumptionLogGroup;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.jobs.GetConsumptionDynamicListJob;
import com.selroria.bimview4phone.ui.activity.ConsumptionDetailActivity;
import com.selroria.bimview4phone.ui.adapter.ConsumptionDynamicAdapter;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * 消耗量 动态
 *
 */
public class ConsumeDynamicFragment extends BVLazyLoadingFragment {
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ConsumptionDynamicAdapter adapter;

    /**
     * Non-null means department mode, where requests send deptId; when null, requestDynamicList
     * adds projGroupParam instead.
     */
    private CompInfo.CompItem deptInfo;
    private CreateCollaborationEvent.ProjInfo projInfo;

    /**
     * Written by the refresh and load-more listeners before each request and read when the result
     * event arrives, so a result is handled according to the last mode set.
     */
    private SearchEnums.LoadMode refreshMode = SearchEnums.LoadMode.DEFAULT;

    /**
     * Passed by reference as param.groups, so it also keeps projGroupParam once that has been
     * added.
     */
    private ArrayList<Common.DynamicGroupParam> groupParams = new ArrayList<>(); //筛选分组条件
    private Common.DynamicGroupParam projGroupParam;  //项目需要自己注入的默认分组参数
    private String searchKey; //筛选搜索关键字


    /**
     * Project mode: only the ProjInfo argument is set, so onCreate leaves deptInfo null.
     */
    public static ConsumeDynamicFragment newInstanceForProject(CreateCollaborationEvent.ProjInfo projInfo) {
        ConsumeDynamicFragment fragment = new ConsumeDynamicFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ConsumeDynamicFragment.ProjInfo", projInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Department mode: only the department argument is set.
     */
    public static ConsumeDynamicFragment newInstanceForDept(CompInfo.CompItem compItem) {
        ConsumeDynamicFragment fragment = new ConsumeDynamicFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ConsumeDynamicFragment.deptInfo", compItem);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * 重置筛选条件后重新获取
     */
    public void resetAndRefresh() {
        // Re-read on every reset, even before the view exists; a non-null config switches later
        // requests to deptId filtering.
        deptInfo = BranchCache.getInstance().getConfig();
        // When isDataLoaded is false the adapter may not have been built yet, so only deptInfo is
        // updated.
        if (isDataLoaded) { //初始化并加载View完成之后
            // Removing all filters also removes projGroupParam, which requestDynamicList adds
            // again on the next request.
            groupParams.clear();
            adapter.a((List) null);
            adapter.n();
            scrollToTopAndRefresh();
        }
    }

    public void applyFilter(Common.FilterParam filterParam) {
        // A null filter or a null group list leaves the filters and searchKey unchanged and does
        // not refresh.
        if (filterParam != null && filterParam.groupParamList != null) {
            groupParams.clear();
            groupParams.addAll(filterParam.groupParamList);
            this.searchKey = filterParam.searchKey;
            scrollToTopAndRefresh();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The flag is cleared after the refresh so the same change does not cause a second reload
        // in onResume.
        if (isVisibleToUser && AppState.getInstance().dynamicChanged) {
            scrollToTopAndRefresh();
            AppState.getInstance().dynamicChanged = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers resuming while the tab is already visible, which does not go through
        // setUserVisibleHint again.
        if (getUserVisibleHint() && AppState.getInstance().dynamicChanged) {
            scrollToTopAndRefresh();
            AppState.getInstance().dynamicChanged = false;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            deptInfo = (CompInfo.CompItem) bundle.getSerializable("ConsumeDynamicFragment.deptInfo");
            projInfo = (CreateCollaborationEvent.ProjInfo) bundle.getSerializable("ConsumeDynamicFragment.ProjInfo");
            // In project mode a group parameter of type 105, keyed by the project's ppid, is built
            // once and reused for every request.
            if (deptInfo == null) {
                projGroupParam = new Common.DynamicGroupParam();
                projGroupParam.type = 105;
                projGroupParam.value = new Common.DynamicItemParam();
                projGroupParam.value.key = String.valueOf(projInfo.ppid);
            }
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_consumption_dynamic, container, false);
        refreshLayout = (MaterialRefreshLayout) contentView.findViewById(R.id.mrl_consumption_dynamic);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_consumption_dynamic);
        return contentView;
    }

    @Override
    public void initData() {
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        adapter = new ConsumptionDynamicAdapter(R.layout.listitem_consumption_dynamic, null);
        recyclerView.setAdapter(adapter);
        // Opens the detail screen with both the project and the department context; the log is
        // written only in project mode.
        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                ConsumptionEntity.ConsumptionDynamicInfo itemInfo = (ConsumptionEntity.ConsumptionDynamicInfo) adapter.c(position);
                ConsumptionDetailActivity.start(getActivity(), projInfo, deptInfo, itemInfo);
                if (projInfo != null)
                collectLog(projInfo.ppid.intValue(), ProjectLogService.OperationType.DETAIL_CONSUMPTION.getLabel());
            }
        });
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // REFRESH makes the result handler replace the list instead of appending to it.
                refreshMode = SearchEnums.LoadMode.REFRESH;
                requestDynamicList();
            }
        });
        adapter.d(2);
        adapter.a(new c_2.e() {
            @Override
            public void a() {
                // LOAD makes requestDynamicList send a paging cursor and makes the result handler
                // append the page.
                refreshMode = SearchEnums.LoadMode.LOAD;
                requestDynamicList();
            }
        });
        // The first load goes through the same auto-refresh path as a pull-down.
        scrollToTopAndRefresh();
    }

    public void scrollToTopAndRefresh() {
        // Calls made before the views and layout manager exist are ignored, so an early
        // applyFilter only stores the filter.
        if (isDataLoaded && refreshLayout != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerView.scrollToPosition(0);
            refreshLayout.autoRefresh();
        }
    }

    private void requestDynamicList() {
        ConsumptionEntity.GetConsumptionDynamicListParam param = new ConsumptionEntity.GetConsumptionDynamicListParam();
        if (deptInfo != null) {
            param.deptId = deptInfo.id;
        } else {
            // The check relies on equality, so the parameter is not duplicated across requests,
            // because groupParams persists.
            if (!groupParams.contains(projGroupParam)) {
                groupParams.add(projGroupParam);
            }
        }
        param.keyWords = searchKey;
        param.groups = groupParams;
        // Must match the 12 in onEventMainThread's short-page check.
        param.pageSize = 12;
        if (refreshMode == SearchEnums.LoadMode.LOAD) {
            // The cursor is the last row's updateTimeMills, together with the count of trailing
            // rows that share the same createTimeMills.
            param.lastTime = adapter.g().get(adapter.g().size() - 1).updateTimeMills;
            param.count = countSameTimestamp();
        }
        startJob(new GetConsumptionDynamicListJob(param));
    }

    public void onEventMainThread(ConsumptionEntity.GetConsumptionDynamicListResult event) {
        // Stops the refresh indicator for success and failure alike, before any early return.
        refreshLayout.finishRefresh();
        if (event.isSucc) {
            adapter.setSearchKey(searchKey);
            if (refreshMode == SearchEnums.LoadMode.REFRESH) {
                // An empty refresh result clears the rows and shows the empty-content hint.
                if (event.consumptionDynamicList.isEmpty()) {
                    adapter.a((List) null);
                    adapter.a(getActivity(), R.drawable.hint_content_empty, "没有搜索到录入动态", null);
                } else {
                    adapter.a(event.consumptionDynamicList);
                }
            } else if (refreshMode == SearchEnums.LoadMode.LOAD) {
                adapter.e();
                adapter.b(event.consumptionDynamicList);
            }
            // A page with fewer than 12 entries, such as 7, takes this branch. This matches the
            // pageSize of 12 set in requestDynamicList.
            if (event.consumptionDynamicList.size() < 12) {
                adapter.d();
            }
        } else {
            // When isExceptionHandled is set, no hint or toast is shown.
            if (event.isExceptionHandled) return;
            String errMsg = "";
            // Error code 1001 falls back to a fixed permission message when the server sends none.
            if (event.errCode == 1001) {
                errMsg = TextUtils.isEmpty(event.errMsg) ? "无\"查看消耗量\"功能使用权限，请联系企业管理员" : event.errMsg;
            } else {
                errMsg = event.getErrMsg();
            }
            if (refreshMode == SearchEnums.LoadMode.REFRESH) {
                // With no rows shown, a full hint replaces the list: 1001 gets no retry, while
                // other errors get a retry that calls scrollToTopAndRefresh; with rows shown, only
                // a toast appears and the rows stay.
                if (adapter.g().isEmpty()) {
                    if (event.errCode == 1001) {
                        adapter.a(getActivity(), R.drawable.hint_data_empty, errMsg, null);
                    } else {
                        adapter.a(getActivity(), R.drawable.hint_net_error, event.getErrMsg(), new c_2.b() {
                            @Override
                            public void a() {
                                scrollToTopAndRefresh();
                            }
                        });
                    }
                } else {
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                }
            } else if (refreshMode == SearchEnums.LoadMode.LOAD) {
                adapter.f();
                Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Counts the run of trailing rows whose createTimeMills equals the last row's. For example,
     * with times 5,7,9,9,9 it counts indexes 4, 3 and 2, stops at 7, and returns 3; an empty or
     * missing list returns 0.
     */
    private int countSameTimestamp() {
        if (adapter == null || adapter.g() == null || adapter.g().isEmpty()) {
            return 0;
        }
        long currentCreateTime = adapter.g().get(adapter.g().size() - 1).createTimeMills;
        int count = 1;
        int i = adapter.g().size();
        while (i > 0 && i - 2 >= 0) {
            if (adapter.g().get(i - 2).createTimeMills == currentCreateTime) {
                count++;
            } else {
                break;
            }
            i--;
        }
        return count;
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }


    /**
     * Built once in the static initializer and reused for every collectLog call.
     */
    private static JoinPoint.StaticPart collectLogStaticPart = null;

    static {
        initJoinPointParts();
    }

    private static void initJoinPointParts() {
        Factory factory = new Factory("ConsumeDynamicFragment.java", ConsumeDynamicFragment.class);
        collectLogStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.fragment.ConsumeDynamicFragment", "long:java.lang.String", "ppid:function", "", "void"), 304);
    }

    // 记录操作日志，交给日志切面处理
    private void collectLog(long ppid, String function) {
        // Builds an AspectJ JoinPoint carrying this fragment, the boxed ppid and the function
        // label, and hands it with the raw values to ConsumptionLogGroup.
        JoinPoint joinPoint = Factory.makeJP(collectLogStaticPart, this, this, Conversions.longObject(ppid), function);
        ConsumptionLogGroup.getInstance().logConsumptionEdit(joinPoint, ppid, function);
    }

}
