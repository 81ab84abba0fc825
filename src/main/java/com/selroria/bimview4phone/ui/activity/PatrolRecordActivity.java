/*
 * Hosts the patrol record list for one project. start packs the project info and id into a bundle,
 * bindView unpacks them, and initView records a LOOK_PATROL operation, wires the top bar and adds
 * PatrolRecordFragment when none exists. The third top-bar button opens a filter panel whose
 * controller is built on first use and reused afterwards. Each filter callback updates the button
 * icon and forwards the parameters to the fragment.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.logaspectj.PatrolLog;
import com.selroria.bimview4phone.jobs.GetPatrolFilterConditionJob;
import com.selroria.bimview4phone.ui.fragment.PatrolRecordFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.helper.FilterController;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.FilterPanel;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class PatrolRecordActivity extends MyLubanBaseActivity {
    // Static join point describing collectLog, passed to the log collection advice
    private static JoinPoint.StaticPart collectLogJoinPoint = null;
    private CreateCollaborationEvent.ProjInfo projInfo;
    private Long projectId;

    private TopBar topBar;

    private FilterController filterHelper;

    /**
     * Either restored by the fragment manager or created in initView; the filter callback forwards
     * filter parameters to it.
     */
    private PatrolRecordFragment recordFragment;

    static {
        initJoinPoints();
    }

    /**
     * Runs once in the static initializer, so the join point exists before initView first calls
     * collectLog.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("PatrolRecordActivity.java", PatrolRecordActivity.class);
        collectLogJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.PatrolRecordActivity",
                "long:java.lang.String", "ppid:function", "", "void"), 121);
    }

    /**
     * projectId is unboxed by putLong; bindView reads both values back under the same keys.
     */
    public static void start(Activity activity, CreateCollaborationEvent.ProjInfo projInfo, Long projectId) {
        Intent intent = new Intent(activity, PatrolRecordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("arg1", projInfo);
        bundle.putLong("arg2", projectId);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void bindView() {
        super.bindView();
        // Extras are read before initView runs, which needs projInfo because it reads
        // projInfo.ppid right away.
        Intent intent = getIntent();
        if (null != intent){
            Bundle bundle = intent.getExtras();
            projInfo = (CreateCollaborationEvent.ProjInfo) bundle.getSerializable("arg1");
            // getLong gives 0 when the key is missing.
            projectId = bundle.getLong("arg2");
        }
        setContentView(R.layout.activity_patrol_record);
        topBar = getViewById(R.id.topbar_patrol_record);
    }

    @Override
    protected void initView() {
        super.initView();

        // Records the view operation on each initView, before the top bar is set up.
        collectLog(projInfo.ppid, ProjectLogService.OperationType.LOOK_PATROL.getLabel());

        topBar.init(R.drawable.topbar_back_selector, R.drawable.topbar_scan_selector_r, R.drawable.topbar_unfilter_selector2, "巡检", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        topBar.setOnSecondBtnClickListener(new TopBar.OnSecondBtnClickListener() {
            @Override
            public void onClick() {
                // When no bim service is available the scan button does nothing.
                IBimService iBimService = ServiceLocator.getBimService();
                if(iBimService != null){
                    iBimService.openQrScanner();
                }
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
            showFilter();
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // Looks for an existing fragment first, so a recreated activity reuses the one the
        // fragment manager restored instead of adding a second list.
        recordFragment = (PatrolRecordFragment) fm.findFragmentById(R.id.flyt_content);
        if (recordFragment == null) {
            recordFragment = PatrolRecordFragment.newInstance(projInfo,projectId);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.flyt_content, recordFragment);
            ft.commit();
        }
    }

    /**
     * The first call builds the controller, panel, request and search job. Later calls skip all of
     * that and only call load again on the same controller.
     */
    private void showFilter() {
        if (filterHelper == null) {
            filterHelper = new FilterController(ModuleType.PATROL);

            // The panel is anchored to the first child of the content view, which the cast
            // requires to be a RelativeLayout.
            RelativeLayout topView = (RelativeLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            FilterPanel filterPanel = new FilterPanel(this, topView,ModuleType.PATROL);
            filterHelper.setFilterView(filterPanel);

            // The same param object serves as both the controller's request param and the search
            // job's input.
            FilterConditionEvent.PatrolFilterParam param = new FilterConditionEvent.PatrolFilterParam();
            param.deptId = "-1";
            param.isProj = true;
            filterHelper.setRequestParam(param);

            GetPatrolFilterConditionJob filterConditionJob = new GetPatrolFilterConditionJob(param);
            filterHelper.setSearchJob(filterConditionJob);

            filterHelper.setCallback(new FilterController.FilterListener() {
                @Override
                public void onFilter(Common.FilterParam filterParam, boolean isFiltered) {
                    // The icon shows whether a filter is active; the fragment is null-checked
                    // before the filter is applied.
                    topBar.setThirdBtnUI(isFiltered ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
                    if (recordFragment != null) {
                        recordFragment.applyFilter(filterParam);
                    }
                }
            });
        }

        filterHelper.load();
    }

    /**
     * Uses the same join point pattern as the log screen but passes it to PatrolLog's operation
     * method rather than its record method.
     */
    private void collectLog(long ppid, String function) {
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this, Conversions.longObject(ppid), function);
        PatrolLog.getInstance().logPatrolOperation(joinPoint, ppid, function);
    }
}
