/*
 * Lets the user pick a target folder for a document upload by hosting a folder-browsing fragment
 * and putting the current folder's name in the top bar. The fragment keeps a navigation history.
 * The top bar back button and the hardware back key both go through handleBack, which steps up one
 * level while history remains and closes the screen once it is empty. The search button opens
 * BVSearchActivity in folder search mode.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.fragment.ChooseUpDocFolderFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

/**
 * 选择上传文档页的目录
 */
public class SelectFolderActivity extends MyLubanBaseActivity implements ChooseUpDocFolderFragment.FolderListener {

    private TopBar topBar;
    private ChooseUpDocFolderFragment folderFragment;
    private String deptId;

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_choose_label);
        topBar = (TopBar) getViewById(R.id.topbar_choose_label);
    }

    @Override
    protected void initView() {

        deptId = getIntent().getStringExtra("key_intent_deptid");

        topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.topbar_search_selector, "上传目录", R.drawable.topbar_bg2);

        FragmentManager fm = getSupportFragmentManager();
        // Reuses the fragment the system restored after recreation, so a second copy is not added
        // on top of it.
        folderFragment = (ChooseUpDocFolderFragment) fm.findFragmentById(R.id.content);
        if (folderFragment == null) {
            folderFragment = ChooseUpDocFolderFragment.newInstance("", false, deptId);
            fm.beginTransaction().add(R.id.content, folderFragment).commit();
        }
        // Set outside the null check so that a restored fragment also reports folder selections to
        // this new activity instance.
        folderFragment.setFolderListener(this);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                handleBack();
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                // 目录搜索
                Intent intent=new Intent(SelectFolderActivity.this, BVSearchActivity.class);
                intent.putExtra("TopBar.searchType", SearchEnums.SearchType.SEARCH_FOLDER);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so folder navigation, not the superclass, decides whether
        // the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void handleBack() {
        if (folderFragment.getNodeHistory().isEmpty()){
            finish();
        }else{
            folderFragment.goBack();
            folderFragment.handleBack();
        }
    }

    @Override
    public void onFolderSelected(String name) {
        topBar.setTitle(name);
    }
}
