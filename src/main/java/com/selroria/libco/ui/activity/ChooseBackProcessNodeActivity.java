/*
 * Lets the user send the current task back to an earlier node. start packs the serial number, task
 * id and current node id into the Intent, and initView loads the flow chart through the refresh
 * layout. The GetFlowChartResult handler keeps only the nodes before the current one. A tap
 * records selectedPosition; confirm asks for an optional comment and runs ProcessBackJob. On
 * success, the ProcessBackResult handler flags lists and the detail for refresh in AppState and
 * closes the screen.
 */
package com.selroria.libco.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.c_2;
import com.chad.library.a.a.d.a_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libco.R;
import com.selroria.libco.dialog.CommentDialog;
import com.selroria.libco.job.GetFlowChartListJob;
import com.selroria.libco.job.ProcessBackJob;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.libco.ui.adapter.FlowChartAdapter;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 退回：列出当前节点之前的流程节点供选择，填写退回意见后退回到所选节点
 */
public class ChooseBackProcessNodeActivity extends MyLubanBaseActivity {

    public static void start(Activity activity, String serialNum, String formTaskId, String currentFlowNodeId) {
        Intent intent = new Intent(activity, ChooseBackProcessNodeActivity.class);
        intent.putExtra("serialNum", serialNum);
        intent.putExtra("formTaskId", formTaskId);
        intent.putExtra("currentFlowNodeId", currentFlowNodeId);
        activity.startActivity(intent);
    }

    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FlowChartAdapter adapter;
    /**
     * -1 means nothing is chosen; confirmBack refuses to go on until a node is tapped.
     */
    private int selectedPosition = -1;

    @Override
    protected boolean shouldRegisterEventBus() {
        // The onEventMainThread handlers below depend on this registration to receive job results.
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_choose_back_node);
    }

    @Override
    protected void bindView() {
        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.mrl_back_node);
        recyclerView = (RecyclerView) findViewById(R.id.rv_back_node);
    }

    @Override
    protected void initView() {
        final String serialNum = getIntent().getStringExtra("serialNum");
        TopBar topBar = (TopBar) findViewById(R.id.topbar);
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "选择退回节点", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FlowChartAdapter(new ArrayList<c>(), getIntent().getStringExtra("currentFlowNodeId"), true);
        recyclerView.setAdapter(adapter);
        adapter.a(new a_2() {
            @Override
            public void a(c_2 a, View view, int position) {
                // Only positions whose item is a FlowChartNode become the selection, so a tap
                // elsewhere keeps the previous choice.
                if (adapter.c(position) instanceof ProcessEntity.FlowChartNode) {
                    selectedPosition = position;
                    adapter.setSelectedPosition(position);
                }
            }
        });
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                startJob(new GetFlowChartListJob(serialNum));
            }
        });
        findViewById(R.id.tv_confirm_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBack();
            }
        });
        // The first load goes through the refresh layout, so its listener starts
        // GetFlowChartListJob and its spinner shows.
        refreshLayout.autoRefresh();
    }

    private void confirmBack() {
        if (selectedPosition < 0) {
            showToast("请选择退回节点");
            return;
        }
        // The node is read back from the adapter at confirm time; selectedPosition is reset
        // whenever the list is replaced, so it points into the list now shown.
        final ProcessEntity.FlowChartNode node = (ProcessEntity.FlowChartNode) adapter.c(selectedPosition);
        CommentDialog.show("退回意见", false, "退回到：" + node.flowNodeName, new CommentDialog.CommentInputCallback() {
            @Override
            public void onInput(String comment) {
                ProcessEntity.ProcessBackParam param = new ProcessEntity.ProcessBackParam();
                param.formTaskId = getIntent().getStringExtra("formTaskId");
                param.flowNodeId = node.flowNodeId;
                // An empty comment leaves message unset instead of sending an empty string.
                if (!TextUtils.isEmpty(comment)) {
                    param.message = comment;
                }
                startJobWithBusyIndicator(new ProcessBackJob(param), "正在退回...");
            }
        });
    }

    /**
     * Only the nodes before the current one can be chosen; the end row marks the current node.
     */
    public void onEventMainThread(ProcessEntity.GetFlowChartResult result) {
        // The spinner is stopped before the outcome is checked, so it also stops on failure.
        refreshLayout.finishRefresh();
        if (result.isSucc) {
            List<c> data = new ArrayList<>();
            String currentId = getIntent().getStringExtra("currentFlowNodeId");
            if (result.chartList != null) {
                for (ProcessEntity.FlowChartNode node : result.chartList) {
                    // Example: a chart A, B, C, D with C current gives A and B as selectable, plus
                    // the end row. If no node matches the current id, every node is listed.
                    if (TextUtils.equals(node.flowNodeId, currentId)) break;
                    node.isCanSelecte = true;
                    data.add(node);
                }
            }
            data.add(new ProcessEntity.FlowChartEndNode(false));
            // Positions shift when the list is replaced, so any earlier choice is cleared.
            selectedPosition = -1;
            adapter.setSelectedPosition(-1);
            adapter.a(data);
        } else if (!result.isExceptionHandled) {
            showToast(result.getErrMsg());
        }
    }

    public void onEventMainThread(ProcessEntity.ProcessBackResult result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            showToast("退回成功");
            // Before closing, list ids 0, 1 and 2 are queued and the detail is flagged in the
            // shared AppState, which other screens can read to reload.
            AppState.getInstance().listsToRefresh.add(0);
            AppState.getInstance().listsToRefresh.add(1);
            AppState.getInstance().listsToRefresh.add(2);
            AppState.getInstance().needRefreshDetail = true;
            finish();
        } else if (!result.isExceptionHandled) {
            showToast(result.getErrMsg());
        }
    }
}
