/*
 * Shows the operation history of one problem in a pull-to-refresh list. start packs the problem id
 * and an entry type into the intent, and initView reads them before setupRefresh triggers an
 * automatic refresh. Each refresh runs GetProblemTrendsJob, whose result returns through the event
 * bus to onEventMainThread. That method fills the adapter or handles the error, and for error code
 * 1017 it leaves in a different way for each entry type.
 */
package com.selroria.libboss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libboss.R;
import com.selroria.libboss.events.GetProblemTrendsParam;
import com.selroria.libboss.job.GetProblemTrendsJob;
import com.selroria.libboss.ui.adapter.OperationLogAdapter;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ProblemTrendsActivity extends MyLubanBaseActivity {

    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private OperationLogAdapter trendsAdapter;
    private List<GetProblemTrendsParam.OperationInfo> operations = new ArrayList<>();
    private String problemCoid;
    private int enterType;
    private TopBar topBar;

    @Override
    protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_problem_trends);
        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.mrly_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.rv_problem_trends);
        topBar = (TopBar) getViewById(R.id.topbar);
        topBar.init(R.drawable.topbar_back_selector, -1,-1,"问题动态", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
    }

    @Override
    protected void initView() {
        super.initView();
        // The extras must be read before setupRefresh, because its autoRefresh starts a load that
        // needs problemCoid.
        readIntentExtras();
        setupRefresh();
    }

    /**
     * 进入问题动态页面
     *
     * @param context          context
     * @param problemId        整改id
     * @param problemEnterType 进入动态页面的类型
     */
    public static void start(Activity context, String problemId,
                             int problemEnterType) {
        Intent intent = new Intent(context, ProblemTrendsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("com.selroria.lbboss.constant.problem.coid",
                problemId);
        bundle.putInt("com.selroria.lbboss.constant.problem.entertype",
                problemEnterType);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Expects the extras that start writes. A missing entry type reads as 0, which matches none of
     * the 1017 branches.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        problemCoid = extras.getString("com.selroria.lbboss.constant.problem.coid");
        enterType = extras.getInt("com.selroria.lbboss.constant.problem.entertype");
    }

    private void setupRefresh() {
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                loadTrends();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        trendsAdapter = new OperationLogAdapter(R.layout.listitem_problem_trends, operations);
        recyclerView.setAdapter(trendsAdapter);
        // Called last so the listener and adapter are in place when the automatic refresh fires
        // loadTrends.
        refreshLayout.autoRefresh();
    }

    private void loadTrends() {
        startJob(new GetProblemTrendsJob(new GetProblemTrendsParam.Arg(problemCoid)));
    }

    public void onEventMainThread(GetProblemTrendsParam result) {
        // The spinner is stopped for success and failure alike.
        refreshLayout.finishRefresh();
        if (result.isSucc) {
            trendsAdapter.a(result.result);
            if (trendsAdapter.g().isEmpty()) {
                Toast.makeText(this, "问题动态为空", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!result.isExceptionHandled) {
                // For this code the entry type picks the exit. Type 1 returns to the list, and the
                // callback asks it to refresh. Types 2 and 4 return to the detail screen with the
                // error text. Type 3 shows the message and closes. Other types do nothing.
                if (result.errCode == 1017) {
                    if (enterType == 1) {
                        Toast.makeText(this, result.errMsg, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(this, ProblemListActivity.class);
                        // With CLEAR_TOP, if the target is already in the task, the activities
                        // above it, including this one, are finished.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        if (ProblemDetailActivity.resultCallback != null) {
                            ProblemDetailActivity.resultCallback.onResult(true,problemCoid);
                        }
                    } else if (enterType == 2 || enterType == 4) {
                        Intent intent = new Intent(this, ProblemDetailActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("com.selroria.lbboss.constant.problem.error", result.getErrMsg());

                        startActivity(intent);
                    } else if (enterType == 3) {
                        Toast.makeText(this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    // With nothing listed yet, the failure is shown inside the list with a retry
                    // that refreshes again. Otherwise a toast keeps the entries already shown.
                    if (trendsAdapter.g().isEmpty()) {
                        trendsAdapter.a(this, R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
                            @Override
                            public void a() {
                                refreshLayout.autoRefresh();
                            }
                        });
                    } else {
                        Toast.makeText(this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

}
