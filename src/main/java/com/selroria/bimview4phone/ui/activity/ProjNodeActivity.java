/*
 * Shows the project node screen, whose list lives in a fragment declared in the layout, and lets
 * the user jump to node search. The title and project id come from the launching intent, and the
 * id is wrapped into a condition object that the search button forwards to BVSearchActivity with
 * the node search type. Back from the top bar finishes the screen. The hardware back key first
 * closes the fragment's selection popup if it is showing.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Intent;
import android.view.KeyEvent;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.fragment.ProjNodeFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.events.DynamicGroupEvent;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

/**
 * 项目节点，搜索界面的activity
 */
public class ProjNodeActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private ProjNodeFragment searchFragment;
    /**
     * Built once in bindView from projId and handed unchanged to every node search launched from
     * this screen.
     */
    private DynamicGroupEvent.ProNodeConditionParam conditionParam;
    private String title;
    private int projId;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_proj_node_search);
    }

    @Override
    protected void bindView() {

        topBar = (TopBar) getViewById(R.id.topbar_node);
        title = getIntent().getStringExtra("com.luban.ProjNavigationActivity.title");
        // The id arrives as a long extra and is narrowed to int; a missing extra yields -1.
        projId = (int) getIntent().getLongExtra("com.luban.ProjNavigationActivity.id", -1L);
        conditionParam = new DynamicGroupEvent.ProNodeConditionParam(projId);
    }

    @Override
    protected void initView() {
        searchFragment = (ProjNodeFragment) getSupportFragmentManager().findFragmentById(R.id.node_search_fragment);
        topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.topbar_search_selector, title, R.drawable.topbar_bg2);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                // 搜索进入节点搜索
                Intent intent = new Intent(ProjNodeActivity.this, BVSearchActivity.class);
                // Forwards the value received from the caller, falling back to 12 when the
                // launching intent lacks it.
                intent.putExtra("proj_ducid", getIntent().getIntExtra("proj_ducid", 12));
                intent.putExtra("TopBar.searchType", SearchEnums.SearchType.SEARCH_NODE);
                intent.putExtra("ProjNodeActivity.search_node_arg", conditionParam);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only to hide a visible selection popup; any other key, or back with no
        // popup showing, falls through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchFragment.getAdapterSelection() !=null && searchFragment.getAdapterSelection().isShowing()) {
            searchFragment.getAdapterSelection().hide();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
