/*
 * Full-screen host for MineAttentionDeptFragment under a top bar with a back button. start puts
 * the load flag and an optional department list into intent extras. initView calls showFragment,
 * which reads those extras back and passes them to the fragment along with an empty keyword. The
 * fragment is added only when R.id.content does not already hold one.
 */
package com.selroria.mine.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mine.R;
import com.selroria.mine.events.MineAttentionEvent;
import com.selroria.mine.ui.fragment.MineAttentionDeptFragment;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.io.Serializable;
import java.util.List;

public class MineAttentionDeptActivity extends MyLubanBaseActivity {
    private TopBar topBar;

    public static void start(Activity activity,boolean isNeedLoad,List<MineAttentionEvent.MineAttentionDept> mineAttentionDepts) {
        Intent intent = new Intent(activity,MineAttentionDeptActivity.class);
        intent.putExtra("MineAttentionDeptActivity.isNeedLoad",isNeedLoad);
        // The cast requires the list object to implement Serializable, for example an ArrayList;
        // any other list type throws ClassCastException here.
        intent.putExtra("MineAttentionDeptActivity.mineAttentionDepts", (Serializable) mineAttentionDepts);
        activity.startActivity(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_libmine_mineattention_dept);
    }

    @Override
    protected void bindView() {
        super.bindView();
        topBar = ((TopBar) findViewById(R.id.topbar));
    }

    @Override
    protected void initView() {
        super.initView();

        topBar.init(R.drawable.topbar_back_selector, -1, -1, "我关注的项目", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        showFragment();
    }

    private void showFragment() {
        Intent intent = getIntent();
        // When the extra is missing the default is true, so the fragment fetches its own list.
        boolean isNeedLoad = intent.getBooleanExtra("MineAttentionDeptActivity.isNeedLoad",true);
        List<MineAttentionEvent.MineAttentionDept> mineAttentionDepts
                = (List<MineAttentionEvent.MineAttentionDept>) intent.getSerializableExtra("MineAttentionDeptActivity.mineAttentionDepts");
        FragmentManager fragmentManager = getSupportFragmentManager() ;
        // If a fragment is already attached, for example one restored after the activity was
        // recreated, no second copy is added on top of it.
        if (fragmentManager.findFragmentById(R.id.content) != null) {
            return;
        }
        MineAttentionDeptFragment mineAttentionDeptFragment
                = MineAttentionDeptFragment.newInstance(isNeedLoad,mineAttentionDepts,"");
        fragmentManager.beginTransaction()
                .add(R.id.content, mineAttentionDeptFragment)
                .commit() ;
    }
}
