/*
 * Shows one time-period page of node funds for a parent node, reading the per-time-type lists that
 * FundsCache stores under parNodeId. A pull-to-refresh starts GetOutTypeDataJob. Its
 * SpecificOutputRes arrives through the event bus in onEventMainThread, which caches the result
 * and asks the host screen's output fragment to refresh its pages. That refresh reaches
 * refreshData on each attached page, which copies its own time type's list from the cache and
 * reapplies the current keyword. Only the page whose time type matches the intent's time_type
 * refreshes by itself when its view is created. Tapping a row opens a deeper ChildOutputActivity
 * for that node.
 */
package com.selroria.libboss.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.libboss.R;
import com.selroria.libboss.cache.FundsCache;
import com.selroria.libboss.events.SpecificOutputParam;
import com.selroria.libboss.job.GetOutTypeDataJob;
import com.selroria.libboss.ui.activity.ChildOutputActivity;
import com.selroria.libboss.ui.adapter.FundsAdapter;
import com.selroria.lubanmobile.common.AppStrings;
import com.selroria.mobileui.fragment.LbBaseFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//作为产值类别切换的fragment
public class OutputTypeFragment extends LbBaseFragment {

    private RecyclerView recyclerView;
    public MaterialRefreshLayout refreshLayout;
    private FundsAdapter adapter;

    private int timeType = 2;
    private String parNodeId = "-1";
    private int nodeType;
    /**
     * The same list instance is given to FundsAdapter and is changed in place by filterByKeyword
     * and refreshData.
     */
    private List<SpecificOutputParam.MnodeFundsInfo> fundsList = new ArrayList<>();

    /**
     * Kept so refreshData can reapply the last search after new data arrives.
     */
    private String keyword = "";


    /**
     * The values travel in the arguments bundle so onCreate can read them back when the fragment
     * is recreated.
     */
    public static OutputTypeFragment newInstance(int timeType, String parNodeId, int nodeType) {
        OutputTypeFragment fragment = new OutputTypeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("timeType", timeType);
        bundle.putString("parNodeId", parNodeId);
        bundle.putInt("nodeType", nodeType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Rebuilds fundsList from the cache for this time type and removes entries whose nodeName does
     * not contain the keyword, case-sensitively. Entries with a null name are kept, and "" keeps
     * every entry. On a cache miss fundsList is left as it was and still handed to adapter.filter.
     */
    public void filterByKeyword(String keyword) {
        if (adapter != null && keyword != null) {
            this.keyword = keyword;
            Map<Integer, List<SpecificOutputParam.MnodeFundsInfo>> nodeFundsMap
                    = FundsCache.getInstance().getMnodeFunds(parNodeId);
            if (nodeFundsMap != null && !nodeFundsMap.isEmpty()
                    && nodeFundsMap.get(timeType) != null
                    && !nodeFundsMap.get(timeType).isEmpty()) {
                fundsList.clear();
                fundsList.addAll(nodeFundsMap.get(timeType));
                Iterator<SpecificOutputParam.MnodeFundsInfo> iter = fundsList.iterator();

                while (iter.hasNext()) {
                    SpecificOutputParam.MnodeFundsInfo m = iter.next();
                    if (m.nodeName != null && !m.nodeName.contains(keyword)) {
                        iter.remove();
                    }
                }
            }

            adapter.filter(keyword, fundsList);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 for a missing key.
            timeType = bundle.getInt("timeType");
            parNodeId = bundle.getString("parNodeId");
            nodeType = bundle.getInt("nodeType");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_output_type, container, false);
        initViews(view);
        initList();
        return view;
    }

    private void initViews(View view) {
        refreshLayout = view.findViewById(R.id.refresh_output_rl);
        recyclerView = view.findViewById(R.id.output_type_rv);

        //默认展开的Tab触发
        int timeTypeFromActivity = getActivity().getIntent().getIntExtra("time_type", 2);
        if (timeType == timeTypeFromActivity) {
            refreshLayout.autoRefresh();
        }
    }

    private void initList() {

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // The request carries only node type and parent id, not a time type. Each page
                // later takes its own time type's entry from the cached map.
                startJob(new GetOutTypeDataJob(
                        new SpecificOutputParam.Arg(nodeType, parNodeId)));
            }
        });

        // The adapter gets fundsList itself, so changes made to it are the adapter's data.
        adapter = new FundsAdapter(fundsList, timeType);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        adapter.setListener(new FundsAdapter.OnFundsClickListener() {
            @Override
            public void onFundsClick(SpecificOutputParam.MnodeFundsInfo info) {
                Intent intent = new Intent(getActivity(), ChildOutputActivity.class);
                intent.putExtra("par_node_id", info.nodeId);
                intent.putExtra("node_type_id", info.nodeType);
                intent.putExtra("node_name", info.nodeName);
                // Passing the current time type makes the child screen open on the same period
                // tab. Activity type 2 gives that screen its home button.
                intent.putExtra("time_type", timeType);
                intent.putExtra("activity_type", 2);
                startActivity(intent);
            }
        });
    }

    public void onEventMainThread(SpecificOutputParam.SpecificOutputRes res) {
        // Called on every result, success or failure, so the refresh spinner always stops.
        refreshLayout.finishRefresh();

        if (res.isSucc) {
            // Stored under this page's parNodeId. The cast requires the hosting activity to be a
            // ChildOutputActivity.
            FundsCache.getInstance().putNodeFunds(parNodeId, res.resList);

            ((ChildOutputActivity) getActivity()).getOutputFragment().refreshFragments();
        } else {
            if (!res.isExceptionHandled) {
                // With nothing shown yet, an error view with a retry that re-runs autoRefresh
                // replaces the list. Otherwise the existing data stays and only the error message
                // is toasted.
                if (fundsList.isEmpty()) {
                    adapter.a(getActivity(), R.drawable.hint_net_error,
                            AppStrings.NET_ERROR_HINT,
                            () -> refreshLayout.autoRefresh());
                } else {
                    Toast.makeText(getActivity(), res.errMsg,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        // Turns on event-bus registration so onEventMainThread receives job results.
        return true;
    }

    /**
     * On a cache hit, the list is replaced with this time type's data and the current keyword is
     * reapplied. On a miss, the adapter is cleared and the "no output found" hint is shown, with
     * no retry action.
     */
    public void refreshData() {
        Map<Integer, List<SpecificOutputParam.MnodeFundsInfo>> nodeFundsMap
                = FundsCache.getInstance().getMnodeFunds(parNodeId);
        if (nodeFundsMap != null && !nodeFundsMap.isEmpty()
                && nodeFundsMap.get(timeType) != null
                && !nodeFundsMap.get(timeType).isEmpty()) {
            fundsList.clear();
            fundsList.addAll(nodeFundsMap.get(timeType));
            adapter.setData(fundsList);
            filterByKeyword(keyword);
        } else {
            adapter.setData((List<SpecificOutputParam.MnodeFundsInfo>) null);
            adapter.a(getActivity(),
                    R.drawable.hint_content_empty,
                    "没有搜索到产值",
                    null);
        }
    }
}
