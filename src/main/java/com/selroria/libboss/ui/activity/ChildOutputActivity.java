/*
 * Hosts OutPutFragment, found in the layout by id in bindView, as a standalone screen. initView
 * has the fragment set up its back button. The back key is forwarded to the fragment's
 * handleBackPressed and is always reported as handled, while other keys go to the default
 * handling.
 */
package com.selroria.libboss.ui.activity;

import android.view.KeyEvent;

import com.selroria.libboss.R;
import com.selroria.libboss.ui.fragment.OutPutFragment;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

/**
 * <p>描述：子窗口-产值窗口化</p>
 */

public class ChildOutputActivity extends MyLubanBaseActivity {

    private OutPutFragment outputFragment;

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_child_output);
        outputFragment = (OutPutFragment) getSupportFragmentManager().findFragmentById(R.id.child_ouput_fragment);
    }

    @Override
    protected void initView() {
        outputFragment.initBackButton();
    }

    public OutPutFragment getOutputFragment() {
        return outputFragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            outputFragment.handleBackPressed();
            handle = true;
        }
        if (!handle) {
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }
}
