/*
 * Shows a list screen whose top-bar title depends on the integer extra
 * "BossElementListActivity.elementType"; the content comes from the layout set in bindView, and
 * the top bar's back button finishes the activity.
 */
package com.selroria.libboss.ui.activity;

import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libboss.R;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

public class BossElementListActivity extends MyLubanBaseActivity {

    @Override
    protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_boss_element_list);
    }

    @Override
    protected void initView() {
        super.initView();

        // A missing extra yields -1; only type 1 gets a title, and any other value leaves the
        // title empty.
        int elementType = getIntent().getIntExtra("BossElementListActivity.elementType", -1);
        String toolbarTitle = "";
        getSupportFragmentManager().beginTransaction();
        switch (elementType) {
            case 1:
                toolbarTitle = "选择节点类型";
                break;
        }
        setupTopBar(toolbarTitle);
    }

    private void setupTopBar(String title) {
        TopBar topBar = (TopBar) getViewById(R.id.topbar_boss_element);
        topBar.init(R.drawable.topbar_back_selector, -1,
                -1, title, R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
    }

}
