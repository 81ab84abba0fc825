/*
 * Hosts a tag-picking fragment for document uploads, seeded with the project id and the tags
 * already chosen, both read from the launching intent. Leaving goes through the fragment's
 * finishWithEdits rather than finish, so the fragment handles what happens to the edits. The
 * create button opens the fragment's new-tag dialog only when the user holds the create-tag
 * permission. onResult, the TagResultListener callback, switches that button's icon on or off.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.fragment.ChooseUpDocLabelFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.util.List;

/**
 * 文档上传时的选择标签页
 */
public class SelectLabelActivity extends MyLubanBaseActivity implements ChooseUpDocLabelFragment.TagResultListener {

    private TopBar topBar;
    private ChooseUpDocLabelFragment labelFragment;
    private int projectId;

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_choose_label);
        topBar = (TopBar) getViewById(R.id.topbar_choose_label);
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        projectId = intent.getIntExtra("extra_ppid", -1);
        // Raw list, only passed on when no fragment exists yet; a restored fragment is reused
        // without it.
        final List tags = (List) intent.getSerializableExtra("extra_select_tags");

        topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.topbar_create_co_selector2, "标签", R.drawable.topbar_bg2);

        FragmentManager fm = getSupportFragmentManager();
        labelFragment = (ChooseUpDocLabelFragment) fm.findFragmentById(R.id.content);
        if (labelFragment == null) {
            labelFragment = ChooseUpDocLabelFragment.newInstance(tags, projectId);
            fm.beginTransaction().add(R.id.content, labelFragment).commit();
        }

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                if (labelFragment != null) {
                    labelFragment.finishWithEdits();
                }
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {

                // Without the permission a dialog explains the refusal and the new-tag dialog is
                // never opened.
                if (!FeaturePermission.getInstance().hasPermission("新建标签")) {
                    FeaturePermission.getInstance().showNoPermissionDialog(SelectLabelActivity.this, "新建标签");
                } else {
                    if (labelFragment != null) {
                        //弹出新建标签对话框
                        labelFragment.showOperaDialog(1, "", "");
                    }
                }

            }
        });

    }

    @Override
    public void onResult(boolean isDirty) {
        // A dirty result shows the create icon; otherwise -1 is passed, the same value init gives
        // the second button slot.
        int imgResId = isDirty ? R.drawable.topbar_create_co_selector2 : -1;
        topBar.setThirdBtnUI(imgResId);
    }
}
