/*
 * Shows a component's consumption records in a pull-to-refresh expandable list, grouped by
 * consumption type. A factory method stores the entry type and request argument in the arguments
 * bundle, and onCreate reads them back. The first time the page becomes visible, a delayed refresh
 * fires the pull-down listener, which starts a GetCompConsumptionJob built from the argument that
 * matches the entry type. The result arrives as an event on the main thread, which regroups
 * groupedConsumption, passes it to the adapter and shows an empty hint, an error with or without
 * retry, or a toast. The handler only runs because shouldRegisterEventBus returns true.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.ConsumptionCache;
import com.selroria.bimview4phone.events.GetMultiCompConsumptionEvent;
import com.selroria.bimview4phone.events.GetMultiCompConsumptionEvent.CompConsumptionBean;
import com.selroria.bimview4phone.events.GetMultiCompConsumptionEvent.ModelCompRequestArg;
import com.selroria.bimview4phone.events.GetMultiCompConsumptionEvent.SearchCompRequestArg;
import com.selroria.bimview4phone.jobs.GetCompConsumptionJob;
import com.selroria.bimview4phone.ui.adapter.CompConsumptionAdapter;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 构件的消耗量信息Fragment
 */

public class CompConsumptionFragment extends BVBaseFragment {

    /**
     * 消耗量
     */
    private PullToRefreshExpandableListView refreshList;
    /**
     * ExpandableListView适配器
     */
    private CompConsumptionAdapter adapter;
    /**
     * 按照消耗量类型分组后的数据
     */
    private Map<String, List<CompConsumptionBean>> groupedConsumption;
    /**
     * 是否获取过数据
     */
    private boolean dataLoaded;

    /**
     * 数据来源类型，<p/>
     * 从模型构件列表进来值为1；<p/>
     * 从搜索构件列表进来值为2。
     */
    private int enterType = 2;
    /**
     * 模型构件的请求参数
     */
    private ModelCompRequestArg modelCompArg;
    /**
     * 搜索构件的请求参数
     */
    private SearchCompRequestArg searchCompArg;

    /**
     * Builds the search-path instance. The bundle keys must match the ones onCreate reads, or the
     * argument is lost.
     */
    public static CompConsumptionFragment newSearchInstance(SearchCompRequestArg arg) {
        CompConsumptionFragment fragment = new CompConsumptionFragment();
        Bundle args = new Bundle();
        args.putInt("CompConsumptionFragment.enterType", 2);
        args.putSerializable("CompConsumptionFragment.searchCompRequestArg", arg);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as above with enterType 1 and the model argument; the search key is absent, so onCreate
     * reads searchCompArg back as null.
     */
    public static CompConsumptionFragment newModelInstance(ModelCompRequestArg arg) {
        CompConsumptionFragment fragment = new CompConsumptionFragment();
        Bundle args = new Bundle();
        args.putInt("CompConsumptionFragment.enterType", 1);
        args.putSerializable("CompConsumptionFragment.modelCompRequestArg", arg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // When no arguments were set, enterType keeps its default of 2 and both request arguments
        // stay null.
        if (bundle != null) {
            enterType = bundle.getInt("CompConsumptionFragment.enterType");
            searchCompArg = (SearchCompRequestArg) bundle.getSerializable("CompConsumptionFragment.searchCompRequestArg");
            modelCompArg = (ModelCompRequestArg) bundle.getSerializable("CompConsumptionFragment.modelCompRequestArg");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only until the first response arrives, because dataLoaded is set then. The refresh
        // runs 1000 ms later, and if the view has not been created by that time, startRefreshing
        // does nothing because refreshList is still null.
        if (isVisibleToUser) {
            if (!dataLoaded) {
                AppContext.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startRefreshing();
                    }
                }, 1000);
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_compconsumption, container, false);
        refreshList = (PullToRefreshExpandableListView) contentView.findViewById(R.id.elv_comp_consumption);
        initListView();
        return contentView;
    }

    private void initListView() {
        // LinkedHashMap keeps groups in the order their type names first appear in the response,
        // which fixes the order of groups on screen.
        groupedConsumption = new LinkedHashMap<>();
        // Only pull-down is enabled, so the pull-up callback below stays empty.
        refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        adapter = new CompConsumptionAdapter(getContext(), groupedConsumption);
        refreshList.getRefreshableView().setAdapter(adapter);
        refreshList.getRefreshableView().expandGroup(0);
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // Both a manual pull and startRefreshing lead here, so each refresh sends the same
                // request.
                requestData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
            }
        });
    }

    public void startRefreshing() {
        // Guards against calls made before onCreateView, such as the delayed call from
        // setUserVisibleHint.
        if (refreshList != null) {
            refreshList.setRefreshing();
        }
    }

    private void requestData() {
        GetCompConsumptionJob job;
        // Any enterType other than 1 falls back to the search argument; for example, 0 builds the
        // job from searchCompArg.
        if (enterType == 2) {
            job = new GetCompConsumptionJob(searchCompArg);
        } else if (enterType == 1) {
            job = new GetCompConsumptionJob(modelCompArg);
        } else {
            job = new GetCompConsumptionJob(searchCompArg);
        }

        startJob(job);
    }

    public void onEventMainThread(GetMultiCompConsumptionEvent event) {
        // Ends the refresh indicator first, on success and on failure alike.
        refreshList.onRefreshComplete();
        if (event.isSucc) {
            refreshList.clearErrorMsg();
            // A null list is treated as empty, so the map is cleared and the empty hint shows.
            List<CompConsumptionBean> compConsumptionList = event.compConsumptionList == null
                    ? new ArrayList<CompConsumptionBean>() : event.compConsumptionList;
            groupByConsumptionType(compConsumptionList);
            adapter.updateData(groupedConsumption);

            if (compConsumptionList.isEmpty()) {
                //提示空
                refreshList.setErrorMsg(R.drawable.hint_content_empty,
                        "暂无消耗量信息", null);
            }
        } else {
            // When isExceptionHandled is set, nothing is shown here, but dataLoaded is still set
            // below.
            if (!event.isExceptionHandled) {
                String errMsg;
                // For codes 1001 and 1005 the server message wins when it is non-empty, with fixed
                // text as the fallback; every other code uses event.getErrMsg().
                if (event.errCode == 1001) {
                    if (event.errMsg != null && !event.errMsg.isEmpty()) {
                        errMsg = event.errMsg;
                    } else {
                        errMsg = "无\"查看消耗量\"功能使用权限，请联系企业管理员";
                    }
                } else if (event.errCode == 1005) {
                    if (event.errMsg != null && !event.errMsg.isEmpty()) {
                        errMsg = event.errMsg;
                    } else {
                        errMsg = "目前仅土建、钢筋支持消耗量查看";
                    }
                } else {
                    errMsg = event.getErrMsg();
                }

                // With no data on screen, the error replaces the list. Codes 1001 and 1005 get no
                // retry listener, while other errors offer a retry that calls startRefreshing.
                if (groupedConsumption.size() == 0) {
                    if (event.errCode == 1001 || event.errCode == 1005) {
                        refreshList.setErrorMsg(R.drawable.hint_net_error,
                                errMsg, null);
                    } else {
                        refreshList.setErrorMsg(R.drawable.hint_net_error, errMsg,
                                new PullToRefreshBase.OnRetryListener() {
                                    @Override
                                    public void onNetRetry() {
                                        startRefreshing();
                                    }
                                });
                    }
                } else {
                    // Data from an earlier load stays visible, and the error appears only as a
                    // short toast.
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Set after every response, including failures, so later visibility changes never reload;
        // only pull-down or retry does.
        dataLoaded = true;
    }

    /**
     * 按照消耗量类型分组
     *
     * @param list 分组前的数据
     */
    private void groupByConsumptionType(List<CompConsumptionBean> list) {
        // Clears the map before regrouping so repeated refreshes do not append duplicates.
        groupedConsumption.clear();
        CompConsumptionBean item;
        String typeName;
        for (int i = 0; i < list.size(); i++) {
            item = list.get(i);
            // Items are keyed by the name from ConsumptionCache, not by the raw type, so two types
            // with the same name share one group. Example: A(type x), B(type y), C(type x) gives
            // groups for x with [A, C] and for y with [B], in that order.
            typeName = ConsumptionCache.getInstance().getTypeName(item.consumptionType);
            if (groupedConsumption.containsKey(typeName)) {
                groupedConsumption.get(typeName).add(item);
            } else {
                List<CompConsumptionBean> newList = new ArrayList<>();
                newList.add(item);
                groupedConsumption.put(typeName, newList);
            }
        }
    }

    /**
     * 判断事件总线是否注册.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        // Returning true subscribes the fragment, so onEventMainThread receives the job's results.
        return true;
    }
}
