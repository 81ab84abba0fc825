/*
 * Shows the flow chart of one process as a list of nodes fetched for serialNum, passing
 * currentFlowNodeId to FlowChartAdapter. The initial auto refresh and each pull start
 * GetFlowChartListJob. The result handler fills the adapter and appends a FlowChartEndNode after
 * the nodes. Once the rows are laid out, updateEndImage decides whether the end marker shows as
 * the standalone endImage under a short list or through the end node inside a long one.
 */
package com.selroria.libco.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libco.R;
import com.selroria.libco.job.GetFlowChartListJob;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.libco.ui.adapter.FlowChartAdapter;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.RvWrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class FlowChartListActivity extends MyLubanBaseActivity {

    /**
     * The plain keys serialNum and currentFlowNodeId must match the ones read in initView.
     */
    public static void start(Activity activity, String serialNum, String currentFlowNodeId) {
        Intent intent = new Intent(activity, FlowChartListActivity.class);
        intent.putExtra("serialNum", serialNum);
        intent.putExtra("currentFlowNodeId", currentFlowNodeId);
        activity.startActivity(intent);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    private TopBar topBar;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ImageView endImage;
    private FlowChartAdapter flowChartAdapter;
    private String serialNum;
    private String currentFlowNodeId;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_flowchartlist);
    }

    @Override
    protected void bindView() {
        topBar = (TopBar) findViewById(R.id.topbar);
        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.mrl_flowchar);
        recyclerView = (RecyclerView) findViewById(R.id.rv_flowchar_list);
        endImage = (ImageView) findViewById(R.id.iv_end);
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        // With no intent, both values stay null.
        if (intent != null) {
            serialNum = getIntent().getStringExtra("serialNum");
            currentFlowNodeId = intent.getStringExtra("currentFlowNodeId");
        }
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "流程图", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout refreshLayout) {
                requestFlowChart();
            }
        });
        recyclerView.setLayoutManager(new RvWrapContentLinearLayoutManager(this));
        // currentFlowNodeId must be read before this line, because the adapter constructor takes
        // it.
        flowChartAdapter = new FlowChartAdapter(new ArrayList<>(), currentFlowNodeId, false);
        recyclerView.setAdapter(flowChartAdapter);
        startRefresh();
    }

    private void startRefresh() {
        // Guards against a call before bindView has set refreshLayout.
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    private void requestFlowChart() {
        startJob(new GetFlowChartListJob(serialNum));
    }

    public void onEventMainThread(ProcessEntity.GetFlowChartResult result) {
        // finishRefresh is called only while a refresh is running.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (result.isSucc) {
            if (result.chartList == null || result.chartList.isEmpty()) {
                flowChartAdapter.a((List) null);
                flowChartAdapter.a(FlowChartListActivity.this, R.drawable.hint_content_empty, "暂无内容", null);
                // The standalone end image is hidden whenever there are no nodes.
                endImage.setVisibility(View.GONE);
            } else {
                List<ProcessEntity.FlowChartNode> list = result.chartList;
                List<c> data = new ArrayList<>();
                data.addAll(list);
                // The end node is built with false, so its in-list end marker starts off;
                // updateEndImage may switch it on.
                data.add(new ProcessEntity.FlowChartEndNode(false));
                flowChartAdapter.a(data);
                // Posting waits until the new rows are laid out, because updateEndImage measures
                // the attached child views.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateEndImage();
                    }
                });
            }
        } else if (!result.isExceptionHandled) {
            if (result.errCode == 1032) {
                flowChartAdapter.a((List) null);
                flowChartAdapter.a(FlowChartListActivity.this, R.drawable.hint_data_empty, result.getErrMsg(), null);
                endImage.setVisibility(View.GONE);
            } else {
                if (flowChartAdapter.g().isEmpty()) {
                    //1001时不提供重试
                    flowChartAdapter.a(FlowChartListActivity.this, R.drawable.hint_net_error, result.getErrMsg(),
                            result.errCode != 1001 ? new c_2.b() {
                                @Override
                                public void a() {
                                    startRefresh();
                                }
                            } : null);
                } else {
                    showToast(result.getErrMsg());
                }
            }
        }
    }

    /**
     * Sums the measured heights of the attached child views. Positions with no attached view
     * return null and add nothing, so for a long list the sum stays close to the visible height.
     */
    private void updateEndImage() {
        if (flowChartAdapter == null || flowChartAdapter.g() == null || flowChartAdapter.g().isEmpty()) {
            endImage.setVisibility(View.GONE);
            return;
        }
        int totalH = 0;
        int recyclerViewHeight = recyclerView.getHeight();
        for (int i = 0; i < flowChartAdapter.g().size(); i++) {
            View itemView = recyclerView.getChildAt(i);
            if (itemView != null) {
                totalH += itemView.getMeasuredHeight();
            }
        }
        // Example: if the list is 1000 px tall and dp2px gives 252 for 84, content totalling 600
        // is under the 748 limit and shows endImage. A total of 900 marks the last node instead.
        if (totalH < recyclerViewHeight - DensityUtil.dp2px(this, 84.0F)) {//内容未占满列表时显示底部的结束图标
            endImage.setVisibility(View.VISIBLE);
        } else {
            // The last row is expected to be the appended FlowChartEndNode; the instanceof check
            // skips the update otherwise. The node gets isShowEndImage set and is passed back with
            // its position.
            c node = (c) flowChartAdapter.c(flowChartAdapter.g().size() - 1);
            if (node instanceof ProcessEntity.FlowChartEndNode) {
                ProcessEntity.FlowChartEndNode endNode = ((ProcessEntity.FlowChartEndNode) node);
                endNode.isShowEndImage = true;
                flowChartAdapter.b(flowChartAdapter.g().size() - 1, endNode);
            }
            endImage.setVisibility(View.GONE);
        }
    }
}
