/*
 * Abstract base for the progress photo screens: it inflates the shared upload layout, binds the
 * form fields, sets up the top bar and date picker, and then calls the subclass's initContent. The
 * back key and the top bar back button both go through goBack, which finishes unless
 * handleCustomBack returns true. dateDialogReady stops more than one date dialog from opening, and
 * onDismissed restores it. Activity results are passed on to photoView.
 */
package com.selroria.libboss.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libboss.R;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.attachment.LBWebPhotoView;
import com.selroria.mylubancommon.ui.view.date.DateSelectDialog;
import com.selroria.mylubancommon.util.DateUtils;

public abstract class ProgressPhotoBaseActivity extends MyLubanBaseActivity implements DateSelectDialog.DateSelectListener {

    protected TopBar topBar;
    protected TextView tvConfirm;
    protected TextView tvProject;
    protected EditText edtLocation;
    protected TextView tvType;
    protected TextView tvTime;
    protected EditText edtDesc;
    protected LBWebPhotoView photoView;

    /**
     * Cleared when the time field opens a dialog and set again in onDismissed, so taps made while
     * a dialog is showing do nothing.
     */
    protected boolean dateDialogReady = true;

    @Override
    protected boolean shouldHideKeyboard() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, even when handleCustomBack keeps the activity
        // open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on API 21 and above is the status bar coloured; older versions keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.common_top_color));
        }
    }

    @Override
    protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_upload_progress_photo);
        topBar = (TopBar) getViewById(R.id.topbar_upload_progress_photo);
        tvConfirm = (TextView) getViewById(R.id.tv_confirm);
        tvProject = (TextView) getViewById(R.id.tv_project);
        edtLocation = (EditText) getViewById(R.id.edt_location);
        tvType = (TextView) getViewById(R.id.tv_type);
        tvTime = (TextView) getViewById(R.id.tv_time);
        edtDesc = (EditText) getViewById(R.id.edt_desc);
        photoView = (LBWebPhotoView) getViewById(R.id.lbpv_upload_progress_photo);
    }

    @Override
    protected void initView() {
        super.initView();
        // Title text comes from the subclass; the second and third slots both get -1.
        topBar.init(R.drawable.topbar_back_selector, -1, -1, getTitleText(), R.drawable.topbar_bg2);
        topBar.refresh();
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                goBack();
            }
        });

        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dateDialogReady){
                    dateDialogReady = false;
                    new DateSelectDialog.Builder(getSupportFragmentManager())
                            .setShowType(DateSelectDialog.ShowType.DAY)
                            .setInit(true)
                            .setStartStamp(DateUtils.parseWithPattern(tvTime.getText().toString(), "yyyy-MM-dd"))
                            .setListener(ProgressPhotoBaseActivity.this).build();
                }
            }
        });

        initContent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only projName is read from a new intent; any other extras are ignored.
        if (intent != null){
            String projName = intent.getStringExtra("projName");
            tvProject.setText(projName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to photoView, whatever its request code.
        photoView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDismissed() {
        dateDialogReady = true;
    }

    protected void goBack() {
        if (!handleCustomBack()) {
            finish();
        }
    }

    protected abstract String getTitleText();

    protected abstract void initContent();

    /**
     * Return true when the subclass has dealt with back itself; false lets goBack finish the
     * activity.
     */
    protected abstract boolean handleCustomBack();
}
