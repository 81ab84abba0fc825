/*
 * Asks the signed-in user to confirm or refuse a web login, identified by a token passed in the
 * launch intent. Confirming runs a job that carries the stored login password together with the
 * token. The back key, the top bar button and the cancel button all run a cancel job with the
 * token instead. Each job shows a busy indicator, and its result arrives as a main-thread event
 * that hides the indicator and decides whether the screen closes.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.WebLoginEntity;
import com.selroria.bimview4phone.jobs.WebLoginCancelJob;
import com.selroria.bimview4phone.jobs.WebLoginConfirmJob;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

public class WebLoginConfirmActivity extends MyLubanBaseActivity {
    public static void start(Activity activity, String token) {
        Intent intent = new Intent(activity, WebLoginConfirmActivity.class);
        intent.putExtra("WebLoginConfirmActivity.token", token);
        activity.startActivity(intent);
    }

    private TopBar topBar;
    private Button confirmButton;
    private Button cancelButton;
    private String token;

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not close the screen directly; it sends the cancel job, and the screen closes
        // only when the cancel result arrives.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelLogin();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void bindView() {
        super.bindView();

        setContentView(R.layout.activity_web_login_confirm);
        token = getIntent().getStringExtra("WebLoginConfirmActivity.token");

        topBar = (TopBar) getViewById(R.id.topbar_web_login);
        confirmButton = (Button) getViewById(R.id.btn_web_login_confirm);
        cancelButton = (Button) getViewById(R.id.btn_web_login_cancel);
    }

    @Override
    protected void initView() {
        super.initView();

        topBar.init(R.drawable.topbar_back_selector, -1, -1, "扫码登录", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                cancelLogin();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The password from the stored login parameters is sent with the token as the
                // authorization for the web session.
                String loginCode = SessionManager.getInstance().getLoginParam().password;
                startJobWithBusyIndicator(new WebLoginConfirmJob(new WebLoginEntity.AuthorizeInfo(loginCode, token)),
                        "请稍候...");
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelLogin();
            }
        });
    }

    private void cancelLogin() {
        startJobWithBusyIndicator(new WebLoginCancelJob(token), "请稍候...");
    }

    public void onEventMainThread(WebLoginEntity.WebLoginConfirmResult result) {
        dismissBusyIndicator();
        // On failure the screen stays open, so the user can try again or cancel. The toast is
        // skipped when the result says the error was already handled.
        if (result.isSucc) {
            finish();
        } else {
            if (!result.isExceptionHandled) {
                showToast(result.getErrMsg());
            }
        }
    }

    /**
     * Finishes whatever the cancel result says, because none of its fields is read.
     */
    public void onEventMainThread(WebLoginEntity.WebLoginCancelResult result) {
        dismissBusyIndicator();
        finish();
    }
}
