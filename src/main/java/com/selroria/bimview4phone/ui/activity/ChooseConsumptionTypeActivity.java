/*
 * Shows the consumption types held in ConsumptionCache as a two-column grid and lets the user pick
 * one to start AddConsumptionActivity. The project info and department id arrive as intent extras
 * written by start(), are read in bindView and are passed on unchanged to the next screen.
 * bindView must run before initView, because initView attaches listeners to the top bar and
 * adapter that bindView creates. When a project is present, each pick is also logged through a
 * JoinPoint built by hand for collectLog.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.a.a.c_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.ConsumptionCache;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.logaspectj.ConsumptionLogGroup;
import com.selroria.bimview4phone.ui.adapter.ConsumptionTypeAdapter;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * <pre>
 * 选择新增类型界面
 * </pre>
 */

public class ChooseConsumptionTypeActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private RecyclerView recyclerView;
    private ConsumptionTypeAdapter adapter;

    /**
     * Read from the intent and allowed to be null; when null, the pick is still forwarded but no
     * log entry is written.
     */
    private CreateCollaborationEvent.ProjInfo projInfo;
    private String consumptionDeptId;

    /**
     * The extra keys written here must match the keys read back in bindView, or both fields end up
     * null.
     */
    public static void start(Context context, CreateCollaborationEvent.ProjInfo projInfo, String deptId) {
        Intent intent = new Intent(context, ChooseConsumptionTypeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ChooseConsumptionTypeActivity.consumptionInitArg", projInfo);
        bundle.putString("ChooseConsumptionTypeActivity.consumption_dept_id", deptId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void bindView() {
        super.bindView();

        setContentView(R.layout.activity_choose_consumption_type);

        // 读取启动参数
        projInfo = (CreateCollaborationEvent.ProjInfo) getIntent()
                .getSerializableExtra("ChooseConsumptionTypeActivity.consumptionInitArg");
        consumptionDeptId = getIntent().getStringExtra("ChooseConsumptionTypeActivity.consumption_dept_id");

        topBar = getViewById(R.id.topbar_choose_consumption_type);
        recyclerView = getViewById(R.id.rv_choose_consumption_type);
        // Two items per grid row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        // The adapter is built over the list held by the ConsumptionCache singleton, so the grid
        // shows whatever types that cache holds when this screen is created.
        adapter = new ConsumptionTypeAdapter(R.layout.listitem_choose_consumption_type,
                ConsumptionCache.getInstance().consumptionTypes);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initView() {
        super.initView();

        topBar.init(R.drawable.topbar_back_selector,
                -1, -1, "选择新增类型",
                R.drawable.topbar_bg2);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                ChooseConsumptionTypeActivity.this.finish();
            }
        });

        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                // The object the adapter returns for the tapped position is cast to
                // ConsumptionType, and its type field selects which add form opens.
                AddConsumptionActivity.start(ChooseConsumptionTypeActivity.this,
                                ((ConsumptionEntity.ConsumptionType) adapter.c(position)).type, projInfo,
                                consumptionDeptId);
                // Finishing right after the launch drops the chooser from the back stack, so Back
                // on the add screen returns to whatever opened this chooser.
                ChooseConsumptionTypeActivity.this.finish();
                // Logging needs projInfo.ppid, so it is skipped when no project was passed in.
                if (projInfo != null) {
                    collectLog(projInfo.ppid, ProjectLogService.OperationType.TYPE_CHOOSE_CONSUMPTION.getLabel(),
                            ((ConsumptionEntity.ConsumptionType)adapter.c(position)).type);
                }
            }
        });
    }


    /**
     * Filled once by the static initializer when the class loads, so it is set before any
     * collectLog call can use it.
     */
    private static JoinPoint.StaticPart collectLogStaticPart = null;
    static {initJoinPoints();}
    private static void initJoinPoints(){
        Factory factory = new Factory("ChooseConsumptionTypeActivity.java", ChooseConsumptionTypeActivity.class);
        collectLogStaticPart = factory.makeSJP("method-execution",factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.ChooseConsumptionTypeActivity", "long:java.lang.String:int", "ppid:function:extra", "", "void"), 84);

    }
    /**
     * Wraps the arguments in a JoinPoint and hands it, together with the raw values, to the shared
     * ConsumptionLogGroup, which writes the log entry.
     */
    private void collectLog(long ppid, String function, int extra) {
        JoinPoint joinPoint = factoryJoinPoint(ppid, function, extra);
        ConsumptionLogGroup.getInstance().logConsumptionWithType(joinPoint, ppid, function, extra);
    }

    /**
     * Boxes the long and int arguments so they can join the String in the JoinPoint's argument
     * array, in the same order as the signature declared in initJoinPoints.
     */
    private JoinPoint factoryJoinPoint(long ppid, String function, int extra) {
        return Factory.makeJP(collectLogStaticPart, this,this,
                new Object[]{Conversions.longObject(ppid), function, Conversions.intObject(extra)});    }
}
