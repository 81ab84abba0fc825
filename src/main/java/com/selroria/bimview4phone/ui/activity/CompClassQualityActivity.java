/*
 * Shows quantity statistics for a component class. start() puts a QuerySccCompleteInfoParam into
 * the intent, and initView titles the bar from it and runs GetCompQualityJob behind a busy
 * indicator. The QualityEntity.GetCompQualityResult event then either fills the adapter or shows
 * an error view that can reissue the query.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.a.a.c_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.QualityEntity;
import com.selroria.bimview4phone.jobs.GetCompQualityJob;
import com.selroria.bimview4phone.ui.adapter.QualityAdapter;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.util.ArrayList;

/**
 * 构件分类的质量统计界面
 */

public class CompClassQualityActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private RecyclerView recyclerView;
    private QualityAdapter qualityAdapter;
    private QualityEntity.QuerySccCompleteInfoParam queryParam;

    /**
     * The parameter travels through a Bundle under the same key that bindView reads back.
     */
    public static void start(MyLubanBaseActivity baseActivity, QualityEntity.QuerySccCompleteInfoParam queryParam) {
        Intent intent = new Intent(baseActivity, CompClassQualityActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("CompClassQualityActivity.QuerySccCompleteInfoParam", queryParam);
        intent.putExtras(bundle);
        baseActivity.startActivity(intent);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void bindView() {
        super.bindView();

        setContentView(R.layout.activity_comp_class_quality);

        // The parameter must be present, since initView reads queryParam.scc without a null check.
        queryParam = (QualityEntity.QuerySccCompleteInfoParam) getIntent().getSerializableExtra("CompClassQualityActivity.QuerySccCompleteInfoParam");

        topBar = (TopBar) getViewById(R.id.topbar_comp_class_quality);
        recyclerView = (RecyclerView) getViewById(R.id.rv_comp_class_quality);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts empty and receives data only from the result event.
        qualityAdapter = new QualityAdapter(R.layout.listitem_comp_class_quality, new ArrayList<>());
        recyclerView.setAdapter(qualityAdapter);
    }

    @Override
    protected void initView() {
        super.initView();
        // The title is scc followed by a fixed suffix; for example, scc "A" gives "A工程量统计".
        topBar.init(R.drawable.topbar_back_selector, -1, -1, queryParam.scc + "工程量统计", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        loadQuality();
    }

    private void loadQuality() {

        // The busy indicator stays up until the result event dismisses it.
        startJobWithBusyIndicator(new GetCompQualityJob(queryParam), "正在查询...");
    }

    public void onEventMainThread(QualityEntity.GetCompQualityResult ev) {
        dismissBusyIndicator();
        if (ev.isSucc && ev.fsCpVOs != null) {
            // The header row becomes visible only after a successful result with non-null data.
            getViewById(R.id.llyt_top).setVisibility(View.VISIBLE);
            qualityAdapter.setData(ev.fsCpVOs);
        } else if (!ev.isExceptionHandled) {
            qualityAdapter.setErrorView(this, R.drawable.hint_net_error, ev.getErrMsg(), new c_2.b() {
                @Override
                public void a() {
                    loadQuality();
                }
            });
        }
    }
}
