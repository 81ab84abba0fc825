/*
 * Shows one department's details as a pull-to-refresh list of label and value rows. start() passes
 * the department id as an intent extra, which initView reads before setting up the top bar, the
 * list and the refresh listener and then triggering a refresh. The refresh listener starts a
 * GetDeptDetailJob for that id. The result arrives through the event bus in onEventMainThread,
 * which is why shouldRegisterEventBus returns true. That handler ends the refresh animation and
 * fills the list, or shows an empty or error state.
 */
package com.selroria.myluban.home;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.GetDeptDetailEvent;
import com.selroria.libmodulebridge.job.GetDeptDetailJob;
import com.selroria.myluban.R;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目详情页
 */

public class DeptInfoActivity extends MyLubanBaseActivity {

    /**
     * Intent extra key written by start() and read by initView.
     */
    public static String EXTRA_DEPT_ID = "deptId";

    private TopBar topBar;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Holds the detail rows. Whether its list from g() is empty decides between the error state
     * and a toast when a request fails.
     */
    private HomeItemAdapter adapter;

    private String deptId;

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    public static void start(Activity activity, String deptId){
        Intent intent = new Intent(activity, DeptInfoActivity.class);
        intent.putExtra(EXTRA_DEPT_ID, deptId);
        activity.startActivity(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_deptinfo);
    }

    @Override
    protected void bindView() {
        topBar = (TopBar) findViewById(R.id.topbar);
        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.mrl_deptinfo_list);
        recyclerView = (RecyclerView) findViewById(R.id.rv_deptinfo_list);
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        if(intent != null){
            // With no intent or no extra, deptId stays null and the request is still sent with it.
            deptId = intent.getStringExtra(EXTRA_DEPT_ID);
        }

        topBar.init(R.drawable.topbar_back_selector, -1, -1, "\u9879\u76ee\u4fe1\u606f", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HomeItemAdapter(R.layout.rvitem_deptinfo, new ArrayList<HomeItems.HomeItem>());
        recyclerView.setAdapter(adapter);

        // requestDeptDetail is called only from here; refresh() starts the layout's refresh rather
        // than calling it directly.
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                requestDeptDetail();
            }
        });

        refresh();
    }

    private void refresh() {
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }


    private void requestDeptDetail(){

        GetDeptDetailEvent.Arg arg = new GetDeptDetailEvent.Arg();
        arg.deptId = deptId;
        startJob(new GetDeptDetailJob(arg));
    }

    public void onEventMainThread(GetDeptDetailEvent event){
        // The refresh indicator is stopped for every outcome, success or failure.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (event.isSucc) {

            // A successful call with no result counts as empty: the list is cleared and given the
            // empty-content image and message, with no retry callback.
            if (event.result == null) {
                adapter.a(new ArrayList<HomeItems.HomeItem>());
                adapter.a(this, R.drawable.hint_content_empty,
                        "\u6ca1\u6709\u641c\u7d22\u5230\u76f8\u5e94\u9879\u76ee\u90e8\u4fe1\u606f", null);
            } else {
                adapter.a(buildDetailItems(event.result));
            }

        } else if (!event.isExceptionHandled) {
            if (adapter.g().isEmpty()) {
                adapter.a(this, R.drawable.hint_net_error, event.getErrMsg(), new c_2.b() {
                    @Override
                    public void a() {
                        refresh();
                    }
                });
            } else {
                showToast(event.getErrMsg());
            }
        }
    }

    /**
     * Builds fifteen rows in a fixed order, each pairing a label string resource with one field of
     * details. Field values go in as they are, even when null, and a null details gives an empty
     * list.
     */
    private List<HomeItems.HomeItem> buildDetailItems(GetDeptDetailEvent.DeptDetails details){

        List<HomeItems.HomeItem> items = new ArrayList<>();

        if(details != null){
            Resources r = this.getResources();

            HomeItems.HomeItem item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_dept_name), details.name);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_address), details.location);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_manager), details.managerName);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_commence_date), details.startDateStr);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_completion_date), details.endDateStr);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_area), details.area);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_build_company), details.buildOrg);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_reconnaissance_company), details.surveyOrg);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_design_company), details.designOrg);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_construction_company), details.constructionOrg);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_supervisor_company), details.supervisorOrg);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_agent_company), details.proxyOrg);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_cost_consultation), details.costConsultation);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_bim_consultation), details.bimConsultation);
            items.add(item);

            item = new HomeItems.HomeItem(r.getString(R.string.deptinfo_remark), details.remarks);
            items.add(item);
        }

        return items;
    }

}
