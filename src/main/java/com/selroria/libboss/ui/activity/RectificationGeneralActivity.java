/*
 * Lists the rectification overview, with one row per marker built from the overview job's result.
 * A refresh starts a GetOverviewDataJob, and onEventMainThread turns each returned append into a
 * ProblemAppendExtra whose priority-1 count comes from ProblemCache, then replaces the rows.
 * Tapping a row opens ProblemListActivity for that marker and records a usage entry through
 * collectAddLog, whose AspectJ join point is built once in the static initializer.
 */
package com.selroria.libboss.ui.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libboss.R;
import com.selroria.libboss.aspect.BossGroupLogger;
import com.selroria.libboss.cache.ProblemCache;
import com.selroria.libboss.events.OverviewDataParam;
import com.selroria.libboss.events.ProblemEntity;
import com.selroria.libboss.events.SpecificOutputParam;
import com.selroria.libboss.job.GetOverviewDataJob;
import com.selroria.libboss.log.BossLogService;
import com.selroria.libboss.ui.adapter.ProblemAppendAdapter;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class RectificationGeneralActivity extends MyLubanBaseActivity {
    private TopBar topBar;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ProblemAppendAdapter adapter;
    /**
     * An empty list handed to the adapter when it is built; results replace the rows later.
     */
    private List<ProblemEntity.ProblemAppendExtra> extras = new ArrayList<>();
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void bindView() {
        super.bindView();
        // The layout is set here in bindView, before any view is looked up.
        setContentView(R.layout.activity_rectification_general);
        topBar = (TopBar) getViewById(R.id.topbar_attention);
        refreshLayout = (MaterialRefreshLayout) getViewById(R.id.mrl_attention);
        recyclerView = (RecyclerView) getViewById(R.id.recycler_attention);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProblemAppendAdapter(R.layout.item_attention, extras);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initView() {
        super.initView();
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "整改总览", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                Intent intent = new Intent(RectificationGeneralActivity.this, ProblemListActivity.class);
                intent.putExtra("com.selroria.lbboss.constant.marker.id", ((ProblemEntity.ProblemFilter) adapter.g().get(position)).markerid);
                startActivity(intent);
                // Sets the label on the shared enum constant before the next line reads it back,
                // so the logged function is the marker name followed by a fixed suffix.
                BossLogService.LogFunction.PROBLEM.setLabel(((ProblemEntity.ProblemFilter) adapter.g().get(position)).markerName + "问题");
                collectAddLog(BossLogService.LogGroup.RECTIFICATION.getLabel(), BossLogService.LogFunction.PROBLEM.getLabel());
            }


        });
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // Every refresh refetches the whole overview, with the same fixed arguments for
                // this screen.
                startJob(new GetOverviewDataJob(new SpecificOutputParam.Arg(-2, "-1"), false));
            }
        });
        refreshLayout.autoRefresh();
    }

    public void onEventMainThread(OverviewDataParam.OverviewDataRes res) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (res.isSucc) {
            // When the result reports limit, the cache's autoRefresh flag is switched off; nothing
            // here ever turns it back on.
            if (res.limit) {
                ProblemCache.getInstance().autoRefresh = false;
            }
            List<ProblemEntity.ProblemAppendExtra> list = new ArrayList<>();
            for (ProblemEntity.ProblemAppend append : res.appends) {
                ProblemEntity.ProblemAppendExtra appendExtra = new ProblemEntity.ProblemAppendExtra();
                appendExtra.markerid = append.markerid;
                appendExtra.markerName = append.markerName;
                appendExtra.markerColor = append.markerColor;
                appendExtra.typeIdList = append.typeIdList;
                appendExtra.lastSearchTime = append.lastSearchTime;
                appendExtra.priority1Append = append.priority1Append;
                // The count is taken from the cache by marker id, not from the result.
                appendExtra.priority1Count = ProblemCache.getInstance().getStatsCount(append.markerid);
                list.add(appendExtra);
            }
            // Every success replaces the whole list.
            adapter.a(list);
        } else if (!res.isExceptionHandled) {
            // The error page appears only while nothing is shown yet, and its retry runs
            // autoRefresh again; otherwise a toast leaves the current rows in place.
            if (adapter.g().isEmpty()) {
                adapter.a(this, R.drawable.hint_net_error, res.getErrMsg(), new c_2.b() {
                    @Override
                    public void a() {
                        refreshLayout.autoRefresh();
                    }
                });
            } else {
                Toast.makeText(this, res.getErrMsg(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    //collectAddLog方法的AspectJ连接点
    private static JoinPoint.StaticPart collectAddLogPart = null;

    static {
        // Runs once when the class loads, so every collectAddLog call reuses the same static part.
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory jointPointFactory = new Factory("RectificationGeneralActivity.java", RectificationGeneralActivity.class);
        // Describes a method-execution join point for collectAddLog(String functionGroup, String
        // function) returning void.
        collectAddLogPart = jointPointFactory.makeSJP("method-execution", jointPointFactory.makeMethodSig("2", "collectAddLog", "com.selroria.libboss.ui.activity.RectificationGeneralActivity", "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 151);
    }
    /**
     * Builds a join point carrying this and both arguments, then hands it, with the same
     * arguments, to BossGroupLogger's logEventA.
     */
    private void collectAddLog(String functionGroup, String function) {
        JoinPoint joinPoint = Factory.makeJP(collectAddLogPart, this, this, functionGroup, function);
        BossGroupLogger.getInstance().logEventA(joinPoint, functionGroup, function);
    }
}
