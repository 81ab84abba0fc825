/*
 * Shows the full collaboration list in a CollaborationFragment under a top bar with back, create
 * and filter buttons. The filter panel and its controller are built on the first filter tap, and
 * the conditions chosen there are forwarded to the fragment. The activity is also registered with
 * DynamicStateManager as an unread listener from onCreate to onDestroy, though both callbacks are
 * empty.
 */
package com.selroria.bimview4phone.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.jobs.GetCoFilterConditionJob;
import com.selroria.bimview4phone.ui.fragment.CollaborationFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.dynamicstate.DynamicStateManager;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.helper.FilterController;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.FilterPanel;

public class AllCooperationActivity extends MyLubanBaseActivity implements DynamicStateManager.UnreadListener {

    private TopBar topBar;
    private CollaborationFragment collaborationFragment;

    public static String projInfoKey = "AllCooperationActivity.projInfo";
    private CreateCollaborationEvent.ProjInfo projInfo;

    private FilterController filterManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy so the manager holds no reference to a destroyed
        // activity.
        DynamicStateManager.getInstance().addListener(AllCooperationActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DynamicStateManager.getInstance().removeListener(AllCooperationActivity.this);
    }

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_problem_list);

        // Project info comes from the projInfoKey extra and is passed to both the fragment and the
        // create screen.
        projInfo = (CreateCollaborationEvent.ProjInfo) getIntent().getSerializableExtra(projInfoKey);

        topBar = (TopBar) getViewById(R.id.topbar_project_co);
        collaborationFragment = (CollaborationFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        // Reuses a fragment already restored into R.id.content after recreation, so a second copy
        // is not added.
        if (collaborationFragment == null) {
            collaborationFragment = CollaborationFragment.newInstance(projInfo, null);
            getSupportFragmentManager().beginTransaction().add(R.id.content, collaborationFragment).commit();
        }
    }

    @Override
    protected void initView() {
        topBar.init(R.drawable.topbar_back_selector, R.drawable.topbar_create_co_selector2, R.drawable.topbar_unfilter_selector2, "协作", R.drawable.topbar_bg2);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                AllCooperationActivity.this.finish();
            }
        });

        topBar.setOnSecondBtnClickListener(new TopBar.OnSecondBtnClickListener() {
            @Override
            public void onClick() {
                // The create button opens CreateCooperationActivity in project-bound mode for the
                // current project.
                CreateCooperationActivity.startFromProject(AllCooperationActivity.this, CreateCooperationActivity.enterTypeProjectBind, projInfo, null);
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                showFilter();
            }
        });

    }

    // 首次使用时创建筛选面板
    private void showFilter() {
        // Assumes the layout root is a RelativeLayout, which the panel attaches to; any other root
        // type fails with ClassCastException.
        RelativeLayout content = (RelativeLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // The controller, panel, request parameter and search job are set up once and reused on
        // later taps, while load runs on every tap.
        if (filterManager == null) {
            filterManager = new FilterController(ModuleType.CO);
            final FilterPanel filterPanel = new FilterPanel(this, content, ModuleType.CO);
            filterManager.setFilterView(filterPanel);

            FilterConditionEvent.CollaborationFilterParam param = new FilterConditionEvent.CollaborationFilterParam();
            // Filter conditions are requested for the department id held in the BranchCache
            // config.
            param.deptId = BranchCache.getInstance().getConfig().id;
            filterManager.setRequestParam(param);

            GetCoFilterConditionJob job = new GetCoFilterConditionJob(param);
            filterManager.setSearchJob(job);

            filterManager.setCallback(new FilterController.FilterListener() {
                @Override
                public void onFilter(Common.FilterParam filterParam, boolean isClean) {
                    // The fragment gets the param, whether it was cleared, and the inverse of the
                    // panel switch; the filter button icon is chosen by isClean.
                    collaborationFragment.applyFilter(filterParam, isClean, !filterPanel.getSwitchStatus());
                    topBar.setThirdBtnUI(isClean ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
                }
            });
        }

        filterManager.load();
    }

    @Override
    public void onCoCountChanged(int coCount) {

    }

    @Override
    public void onCoRead(String coId) {

    }
}
