/*
 * Lets a user choose a new password using a token received through the launch intent. The password
 * field enables the confirm button at 8 characters. A tap runs validatePassword and, if it passes,
 * submitNewPassword. That method POSTs the token and an MD5 hash of the password as JSON and
 * closes the screen when the server returns code 1. It reuses the set-password layout and parses
 * replies with RegisterActivity.parseRes.
 */
package com.selroria.myluban.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selroria.lbcommon.business.rest.MlCommonRes;
import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.myluban.R;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.ClearEditText;
import com.selroria.mylubancommon.util.PhoneUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Function: 重置用户密码
 */

public class ResetPasswordActivity extends MyLubanBaseActivity {

    private TextView backView;
    private ClearEditText passwordEdit;
    private TextView sureView;

    /**
     * Read from the intent in bindView and sent unchanged to the server as the reset credential.
     */
    private String token;

    /**
     * Stores the token under the extra key "SetPasswordActivity.token"; bindView reads the same
     * key, so both must match exactly.
     */
    public static void launch(Activity context, String token) {
        Intent intent = new Intent(context, ResetPasswordActivity.class);
        intent.putExtra("SetPasswordActivity.token", token);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(0xffffffff);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_set_password);
        token = getIntent().getStringExtra("SetPasswordActivity.token");

        backView = (TextView) getViewById(R.id.tv_back);
        passwordEdit = (ClearEditText) getViewById(R.id.edt_password);
        sureView = (TextView) getViewById(R.id.tv_sure);
    }

    @Override
    protected void initView() {
        // The layout is shared with SetPasswordActivity, so the back view's label is replaced with
        // the reset title.
        backView.setText("重置密码");
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables at 8 or more characters with no upper bound. A 17-character entry
                // enables the button but is then rejected by validatePassword.
                sureView.setEnabled(s.toString().length() >= 8);
            }
        });

        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validatePassword()) {
                    submitNewPassword();
                }
            }
        });
    }

    /**
     * POSTs JSON with the token, the MD5 hash of the typed password and an empty refurl to the
     * password endpoint, so the plain password is never placed in the body.
     */
    private void submitNewPassword() {
        String path = ServerAddrMgr.Instance().get("ac") + "/rs/rest/user/pwd";

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                (new Gson()).toJson(new RegisterEntity.ResetPasswordParam(token, Md5Utils.md5(passwordEdit.getText().toString()), "")));

        Request putRequest = new Request.Builder().url(path).post(requestBody).build();
        OkHttpClientMgr.Instance().getOkHttpClient().newCall(putRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyIndicator();
                        Toast.makeText(ResetPasswordActivity.this, "网络连接不可用", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                dismissBusyIndicator();

                String jsonstr = response.body().string();
                // A non-2xx status skips parsing, so res is null and the generic failure text is
                // shown; only a 2xx body with code 1 counts as success.
                final MlCommonRes res = response.isSuccessful() ? RegisterActivity.parseRes(jsonstr) : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (res != null && res.code == 1) {
                            Toast.makeText(ResetPasswordActivity.this, "重置密码成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // Prefers the server's msg when a body was parsed, falling back to the
                            // generic reset-failed text.
                            Toast.makeText(ResetPasswordActivity.this, res != null ? res.msg : "重置密码失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, so at most one toast shows: PhoneUtils'
     * password rule, then spaces, then length 8–16. A 20-character entry passing the first two
     * checks gets the length toast.
     */
    private boolean validatePassword() {
        boolean success = false;
        if (passwordEdit != null  && !TextUtils.isEmpty(passwordEdit.getText())) {
            String textPassword = passwordEdit.getText().toString();
            if (!PhoneUtils.isValidPassword(textPassword)) {
                showToast("必须包含数字、字母，可以有特殊字符");
            } else if (textPassword.contains(" ")) {
                showToast("不能包含空格");
            } else if (textPassword.length() < 8 || textPassword.length() > 16) {
                showToast("只能输入8-16个字符");
            } else {
                success = true;
            }
        } else {
            showToast("密码不能为空");
        }
        return success;
    }
}
