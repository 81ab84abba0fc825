/*
 * Shows a dashboard overview. A refresh, started automatically on open and on each pull, runs
 * GetOverviewDataJob, whose OverviewDataRes arrives in onEventMainThread. On success,
 * updateOverview rebuilds adapterDataList, the same list instance held by OverviewAdapter, into a
 * funds section and a problem section. The funds section sums plan and actual money per time type,
 * and the problem section gives level counts per marker. Taps reported by the adapter open
 * ProblemListActivity or ChildOutputActivity with the ids or time type of the tapped cell.
 */
package com.selroria.libboss.ui.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libboss.R;
import com.selroria.libboss.cache.FundsCache;
import com.selroria.libboss.cache.ProblemCache;
import com.selroria.libboss.events.OverviewAdapterData;
import com.selroria.libboss.events.OverviewDataParam;
import com.selroria.libboss.events.SpecificOutputParam;
import com.selroria.libboss.job.GetOverviewDataJob;
import com.selroria.libboss.ui.adapter.OverviewAdapter;
import com.selroria.lubanmobile.common.AppStrings;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>描述：老板-看板总览</p>
 */

public class BossGeneralActivity extends MyLubanBaseActivity {
    private TopBar topBar;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private OverviewAdapter adapter;
    /**
     * Grouped whole-number pattern shared by formatValue and formatDifference: 1234567.8 formats
     * as "1,234,568".
     */
    private DecimalFormat decimalFormat;

    /**
     * Handed to OverviewAdapter in bindView, so updateOverview clears and refills this exact list
     * instead of assigning a new one.
     */
    private List<OverviewAdapterData> adapterDataList = new ArrayList<>();
    private List<OverviewDataParam.ProblemStats> problemStatsList = new ArrayList<>();

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_boss_general);

        decimalFormat = new DecimalFormat("####,##0");
        topBar = (TopBar) getViewById(R.id.overview_topbar);
        refreshLayout = (MaterialRefreshLayout) getViewById(R.id.refresh_layout);
        recyclerView = (RecyclerView) getViewById(R.id.overview_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OverviewAdapter(R.layout.item_overview, R.layout.item_overview_head, adapterDataList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initView() {
        super.initView();

        topBar.init(R.drawable.topbar_back_selector, -1,
                -1, "看板总览", R.drawable.topbar_bg2);

        //监听
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        // Each callback carries the ids of the tapped cell and starts a new activity while this
        // one stays open.
        adapter.setOnOverviewClickListener(new OverviewAdapter.OnOverviewClickListener() {
            @Override
            public void onProblemLevelClick(int markerId, int levelId) {
                Intent intent = new Intent(BossGeneralActivity.this, ProblemListActivity.class);
                // Marker and level ids travel as int extras under these keys; onAllProblemsClick
                // starts the same list screen with neither extra.
                intent.putExtra("com.selroria.lbboss.constant.marker.id", markerId);
                intent.putExtra("com.selroria.lbboss.constant.level.id", levelId);
                startActivity(intent);
            }

            @Override
            public void onOutputClick(int timeType) {
                Intent intent = new Intent(BossGeneralActivity.this, ChildOutputActivity.class);
                intent.putExtra("node_name", SessionManager.getInstance().getCurrentCompany().enterpriseName);
                // A timeType of -1 is replaced by 2, and any other value passes through unchanged;
                // the current company's enterpriseName and activity_type 1 go along with it.
                intent.putExtra("time_type", timeType == -1 ? 2 : timeType);
                intent.putExtra("activity_type", 1);
                startActivity(intent);
                switch (timeType) {
                    case 2:

                        break;
                    case 4:
                        break;
                    case 6:
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onAllProblemsClick() {
                Intent intent = new Intent(BossGeneralActivity.this, ProblemListActivity.class);
                startActivity(intent);
            }
        });
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // Each pull starts a new job with the fixed argument (-2, "-1"); its result comes
                // back later through onEventMainThread, not as a return value.
                startJob(new GetOverviewDataJob(
                        new SpecificOutputParam.Arg(-2, "-1")
                        , true));
            }
        });
        //自动刷新
        refreshLayout.autoRefresh();
    }

    public void onEventMainThread(OverviewDataParam.OverviewDataRes res) {
        // The refresh indicator is stopped before any branch, so it ends on success and on failure
        // alike.
        refreshLayout.finishRefresh();
        if (res.isSucc) {
            // The limit flag switches off ProblemCache.autoRefresh, but the returned data is still
            // shown.
            if (res.limit) {
                // close auto refresh
                ProblemCache.getInstance().autoRefresh = false;
            }
            updateOverview(res);
        } else if (!res.isExceptionHandled) {
            // With nothing on screen yet, the adapter is given the network-error drawable, the
            // hint text and a callback that retries by calling autoRefresh again. Once rows exist,
            // a failure only shows a toast and keeps the old rows.
            if (adapterDataList.isEmpty()) {
                adapter.a(this, R.drawable.hint_net_error,
                        AppStrings.NET_ERROR_HINT, new c_2.b() {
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

    private void updateOverview(OverviewDataParam.OverviewDataRes res) {
        // The percent formatter is used only for the completion-rate row; 0.25 formats as "25%".
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMinimumFractionDigits(0);
        // Cleared up front, so a response that lacks either section drops those rows instead of
        // keeping stale ones; if both are empty, the adapter receives an empty list.
        adapterDataList.clear();

        //process funds data
        if (res.outputDatas != null && !res.outputDatas.isEmpty()) {
            //暂存-2的数据
            FundsCache.getInstance().putNodeFunds("-2", res.outputDatas);

            //资金item
            OverviewAdapterData adapterData = new OverviewAdapterData(true, "产值");
            // Flag 1 marks the funds section head, 3 its data rows, 2 the problem section head and
            // 4 the problem rows.
            adapterData.flag = 1;
            adapterDataList.add(adapterData);

            // Running totals per time type. Entries with timeType 2, 4 or 6 add to the matching
            // plan and actual pair, other time types are skipped, and nodes with null or empty
            // funds add nothing.
            double omPlanJd = 0d, omPlanZjb = 0d, omPlanZdb = 0d;
            double omFactJd = 0d, omFactZjb = 0d, omFactZdb = 0d;

            for (SpecificOutputParam.NodeFundsInfo i : res.outputDatas) {
                if (i.funds != null && !i.funds.isEmpty()) {
                    for (SpecificOutputParam.NodeFundsMoney m : i.funds) {
                        switch (m.timeType) {
                            case 2:
                                omPlanJd += m.planMoney;
                                omFactJd += m.factMoney;
                                break;
                            case 4:
                                omPlanZjb += m.planMoney;
                                omFactZjb += m.factMoney;
                                break;
                            case 6:
                                omPlanZdb += m.planMoney;
                                omFactZdb += m.factMoney;
                                break;
                        }
                    }
                }
            }

            OverviewDataParam.OverviewCompData omData;

            // Sums are divided by 10000 before formatting; a plan of 1,234,567 becomes 123.4567
            // and shows as "123".
            omData = new OverviewDataParam.OverviewCompData(
                    "计划产值", formatValue(omPlanJd / 10000), formatValue(omPlanZjb / 10000), formatValue(omPlanZdb / 10000)
                    , 0, 0);
            adapterData = new OverviewAdapterData(omData);
            adapterData.flag = 3;
            adapterDataList.add(adapterData);

            omData = new OverviewDataParam.OverviewCompData(
                    "实际产值", formatValue(omFactJd / 10000), formatValue(omFactZjb / 10000), formatValue(omFactZdb / 10000)
                    , 0, 0);
            adapterData = new OverviewAdapterData(omData);
            adapterData.flag = 3;
            adapterDataList.add(adapterData);

            // The deviation is actual minus plan per column: plan 300000 and actual 250000 give -5
            // after scaling, shown as "-5".
            omData = new OverviewDataParam.OverviewCompData(
                    "进度偏差", formatDifference((omFactJd - omPlanJd) / 10000), formatDifference((omFactZjb - omPlanZjb) / 10000), formatDifference((omFactZdb - omPlanZdb) / 10000)
                    , 0, 1);
            adapterData = new OverviewAdapterData(omData);
            adapterData.flag = 3;
            adapterDataList.add(adapterData);

            String omFactPercentJd, omFactPercentZjb, omFactPercentZdb;

            // A rate is computed only when both actual and plan are non-zero, which also keeps the
            // division away from zero; 50000 over 200000 gives "25%". Commas are stripped, so
            // 1234% does not show as "1,234%".
            omFactPercentJd = omFactJd == 0 || omPlanJd == 0 ? "0%" : percentFormat.format(
                    (float) omFactJd / omPlanJd).replace(",", "");
            omFactPercentZjb = omFactZjb == 0 || omPlanZjb == 0 ? "0%" : percentFormat.format(
                    (float) omFactZjb / omPlanZjb).replace(",", "");
            omFactPercentZdb = omFactZdb == 0 || omPlanZdb == 0 ? "0%" : percentFormat.format(
                    (float) omFactZdb / omPlanZdb).replace(",", "");

            omData = new OverviewDataParam.OverviewCompData(
                    "总完成率", omFactPercentJd, omFactPercentZjb, omFactPercentZdb
                    , 0, 2);
            adapterData = new OverviewAdapterData(omData);
            adapterData.flag = 3;
            adapterDataList.add(adapterData);
        }

        //process problem data
        if (res.problemStatsList != null && !res.problemStatsList.isEmpty()) {
            // Holds a copy of the latest non-empty stats; a response without stats leaves the
            // previous copy as it was.
            problemStatsList.clear();
            problemStatsList.addAll(res.problemStatsList);

            //problem item
            OverviewAdapterData adapterData = new OverviewAdapterData(true, "关注");
            adapterData.flag = 2;
            adapterDataList.add(adapterData);

            for (OverviewDataParam.ProblemStats ps : res.problemStatsList) {
                // Counts reset for each marker. The statsMap keys "1", "2" and "3" fill the three
                // levels, other keys are ignored, and a null map leaves all three at 0.
                int level1 = 0, level2 = 0, level3 = 0;
                if (ps.statsMap != null) {
                    for (String k : ps.statsMap.keySet()) {
                        switch (k) {
                            case "1":
                                level1 = ps.statsMap.get("1").intValue();
                                break;
                            case "2":
                                level2 = ps.statsMap.get("2").intValue();
                                break;
                            case "3":
                                level3 = ps.statsMap.get("3").intValue();
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Counts above 999 are capped in the text, so 1500 shows as "999+". The marker id
                // is stored in the row data alongside the counts.
                OverviewDataParam.OverviewCompData pbData = new OverviewDataParam.OverviewCompData(
                        ps.markerName, level1 > 999 ? "999+" : String.valueOf(level1)
                        , level2 > 999 ? "999+" : String.valueOf(level2)
                        , level3 > 999 ? "999+" : String.valueOf(level3)
                        , ps.markerid, 0);
                adapterData = new OverviewAdapterData(pbData);
                adapterData.flag = 4;
                adapterDataList.add(adapterData);
            }
            // Groups are updated only when the response carries problem stats; otherwise the
            // adapter keeps its previous groups.
            adapter.setGroups(res.groups);
        }
        // The adapter gets the same list instance after every update, including when it ended up
        // empty.
        adapter.a(adapterDataList);
    }

    private String formatValue(double d) {
        String r;
        // Non-zero values below 1 in magnitude keep up to four decimals instead of rounding to
        // "0", so 0.0125 shows as "0.0125". Zero and values of magnitude 1 or more use the grouped
        // whole-number pattern.
        if (Math.abs(d) < 1 && Math.abs(d) > 0) {
            DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
            df.setMaximumFractionDigits(4);
            r = df.format(d);
        } else {
            r = decimalFormat.format(d);
        }
        return r;
    }

    private String formatDifference(double d) {
        String r;
        // Small values are split by sign. 0.35 keeps up to four decimals as "0.35", while -0.126
        // is rounded half-up to two decimals and printed as the plain double "-0.13".
        if (Math.abs(d) < 1 && Math.abs(d) > 0) {
            if (d > 0) {
                DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
                df.setMaximumFractionDigits(4);
                r = df.format(d);
            } else {
                r = "" + (new BigDecimal(d).setScale(2, BigDecimal.ROUND_HALF_UP)).doubleValue();
            }
        } else {
            // Values of magnitude 1 or more, and exactly 0, use the grouped pattern, and only
            // positive ones get a leading "+": 12.6 shows as "+13", -12.6 as "-13" and 0 as "0".
            r = d > 0 ? "+" + decimalFormat.format(d) : decimalFormat.format(d);
        }
        return r;
    }
}
