/*
 * Hosts a CameraMonitorFragment for one project, plus a search button that opens BVSearchActivity
 * with the project-monitor search type. Each search tap is reported to MonitorTracker through
 * collectAddLog. That method builds an AspectJ join point from the static part prepared in the
 * class initializer.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.logaspectj.MonitorTracker;
import com.selroria.bimview4phone.ui.fragment.CameraMonitorFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class CameraMonitorActivity extends MyLubanBaseActivity {

    // AspectJ join point used by the collectAddLog logging aspect
    private static JoinPoint.StaticPart collectAddLogPoint = null;

    private TopBar topBar;
    private ProjInfo projInfo;

    static {
        // Placed after the collectAddLogPoint field initializer; static initializers run in
        // textual order, so above it the field would be reset to null.
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("CameraMonitorActivity.java", CameraMonitorActivity.class);
        collectAddLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectAddLog", "com.selroria.bimview4phone.ui.activity.CameraMonitorActivity", "java.lang.String", "function", "", "void"), 66);
    }

    /**
     * Puts projInfo under the "projInfo" extra that bindView reads back.
     */
    public static void start(Activity act, ProjInfo projInfo) {
        Intent intent = new Intent(act, CameraMonitorActivity.class);
        intent.putExtra("projInfo", projInfo);
        act.startActivity(intent);
    }

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_camera_monitor);
        projInfo = (ProjInfo) getIntent().getSerializableExtra("projInfo");
        topBar = (TopBar) getViewById(R.id.topbar_camera_monitor);

        FragmentManager fm = getSupportFragmentManager();
        // Adds the fragment only when none is present, so a recreated activity keeps the restored
        // one.
        if (fm.findFragmentById(R.id.content) == null) {
            CameraMonitorFragment content = CameraMonitorFragment.newInstance(1, projInfo, "");
            fm.beginTransaction().add(R.id.content, content).commit();
        }
    }

    @Override
    protected void initView() {
        topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.topbar_search_selector, "监控", R.drawable.topbar_bg2);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                CameraMonitorActivity.this.finish();
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                // The search screen gets the monitor search type and this screen's project info as
                // extras.
                Intent searchIntent = new Intent(CameraMonitorActivity.this, BVSearchActivity.class);
                searchIntent.putExtra("TopBar.searchType", SearchEnums.SearchType.SEARCH_PROJ_MONITOR);
                searchIntent.putExtra("BVSearchActivity.CameraMonitorFragment.projInfo", projInfo);
                startActivity(searchIntent);

                // Logging runs after the search screen has been started.
                collectAddLog(ProjectLogService.OperationType.SEARCH_MONITOR.getLabel());
            }
        });
    }

    /**
     * Wraps the function label in a join point with this activity as both this and target, and
     * passes it to MonitorTracker.logCollectAdd.
     */
    private void collectAddLog(String function) {
        JoinPoint joinPoint = Factory.makeJP(collectAddLogPoint, this, this, function);
        MonitorTracker.getInstance().logCollectAdd(joinPoint, function);
    }
}
