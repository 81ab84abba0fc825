/*
 * start passes a guide layout id and a preference flag name as extras. bindView inflates that
 * layout, and initView wires its ibtn_iknow button to set the flag to false and close the screen.
 */
package com.selroria.mylubancommon.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.util.AppPrefs;

/**
 * Shows a new-function guide layout over the screen. Tapping its "I know" button clears the
 * guide's flag, so it shows only once.
 */
public class NewFunctionGuideActivity extends MyLubanBaseActivity {

    public static void start(Activity activity, int layoutId, String flag) {
        Intent intent = new Intent(activity, NewFunctionGuideActivity.class);
        intent.putExtra("NewFunctionGuideActivity.layout", layoutId);
        intent.putExtra("NewFunctionGuideActivity.flag", flag);
        activity.startActivity(intent);
    }

    @Override
    protected void bindView() {
        // A missing extra gives 0, so callers must pass a real layout that contains
        // R.id.ibtn_iknow, since initView looks that button up.
        setContentView(getIntent().getIntExtra("NewFunctionGuideActivity.layout", 0));
    }

    @Override
    protected void initView() {
        getViewById(R.id.ibtn_iknow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this tap clears the flag; leaving by back keeps it set, so the guide can
                // appear again.
                AppPrefs.setFlag(getIntent().getStringExtra("NewFunctionGuideActivity.flag"), false);
                finish();
            }
        });
    }
}
