/*
 * Runs phone-number registration as a chain of network steps, each started from the previous
 * step's success callback. The get-code button leads to fetchCaptcha. It requests a captcha
 * session only when no cookie is stored for that URL, then calls generateUsername. That method
 * gets a server-issued username and opens a verification dialog, whose success triggers
 * sendSmsCode. The next button calls submitRegistration, which hands the username to
 * SetPasswordActivity on success. Every OkHttp callback moves to the UI thread before touching
 * views, and generatedUsername and codeSending carry state between steps and the input watchers.
 */
package com.selroria.myluban.register;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.selroria.lbcommon.business.rest.MlCommonRes;
import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.lubanmobile.util.ResettableCountdown;
import com.selroria.myluban.R;
import com.selroria.myluban.commonui.view.ValidateDialog;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.activity.SoftwareProtocolActivity;
import com.selroria.mylubancommon.ui.view.ClearEditText;
import com.selroria.mylubancommon.util.PhoneUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Function: 用户注册
 */

public class RegisterActivity extends MyLubanBaseActivity {

    private TextView backView;
    private ClearEditText phoneEdit;
    private ClearEditText verificationEdit;
    private TextView phoneHint;
    private TextView verificationHint;
    private TextView getCodeButton;
    private TextView nextButton;
    private AppCompatCheckBox agreeCheckBox;
    private TextView protocolView;

    /**
     * Set only when the genUsername call returns code 1. It is then embedded in the registration
     * URL and passed to SetPasswordActivity.
     */
    private String generatedUsername;
    /**
     * Drives the resend timer on the get-code button; started only after an SMS request succeeds.
     */
    private ResettableCountdown countDown;
    /**
     * True from a successful SMS send until the countdown's delayed reset. While it is true, the
     * phone watcher keeps the get-code button disabled even at 11 characters.
     */
    private boolean codeSending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 23 on, drops the translucent status bar and paints it white; the
        // light-status-bar flag turns its icons dark so they stay visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(0xffffffff);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_register);

        backView = (TextView) getViewById(R.id.tv_back);
        phoneEdit = (ClearEditText) getViewById(R.id.edt_phone);
        verificationEdit = (ClearEditText) getViewById(R.id.edt_verification);
        phoneHint = (TextView) getViewById(R.id.tv_hint_phone);
        verificationHint = (TextView) getViewById(R.id.tv_hint_verification);
        getCodeButton = (TextView) getViewById(R.id.tv_get_verification_code);
        nextButton = (TextView) getViewById(R.id.tv_next);
        agreeCheckBox = (AppCompatCheckBox) getViewById(R.id.cb_agree_protocol);
        protocolView = (TextView) getViewById(R.id.tv_protocol);
    }

    @Override
    protected void initView() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled only at exactly 11 characters with no countdown running; e.g. 10 digits,
                // or a resend still pending, keeps it disabled. The real format check is
                // checkPhoneNumber on click.
                getCodeButton.setEnabled(s.toString().length() == 11 && !codeSending);
            }
        });

        verificationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Next needs the agreement box ticked and exactly 6 code characters; the checkbox
                // listener applies the same rule, so changing either input re-evaluates it.
                nextButton.setEnabled(agreeCheckBox.isChecked() && s.toString().length() == 6);
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The busy indicator shown here is dismissed later in the chain, either by a
                // failure callback or by generateUsername's response.
                if (checkPhoneNumber()) {
                    showBusyIndicator("请稍候...");
                    fetchCaptcha();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expects an earlier successful generateUsername, since generatedUsername is part
                // of the registration URL.
                if (checkPhoneNumber()) {
                    showBusyIndicator("请稍候...");
                    submitRegistration();
                }
            }
        });

        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                nextButton.setEnabled(isChecked && verificationEdit.getText().toString().length() == 6);
            }
        });

        protocolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开软件协议
                Intent agreementIntent = new Intent(RegisterActivity.this, SoftwareProtocolActivity.class);
                startActivity(agreementIntent);
            }
        });

        // Built once here; sendSmsCode starts it after each successful send.
        countDown = new ResettableCountdown(60);
        countDown.setTickListener(new ResettableCountdown.TickListener() {
            @Override
            public void onTick(int challengeTime) {
                // Shows the remaining count with an s suffix, e.g. 42 becomes "42s".
                getCodeButton.setText(String.valueOf(challengeTime).concat("s"));

                // When the listener reports 1, the reset is posted one second later on the main
                // handler. The button therefore shows "1s" for a full second before it becomes a
                // re-enabled resend button and codeSending is cleared.
                if (challengeTime == 1) {
                    AppContext.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getCodeButton.setText("重新发送");
                            getCodeButton.setEnabled(true);
                            codeSending = false;
                        }
                    }, 1000);
                }
            }
        });

    }


    /**
     * Ensures a captcha session exists before asking for a username. If the cookie store holds
     * nothing for the captcha URL, it first POSTs the spec form field and continues only on a 2xx
     * status; otherwise it goes straight to generateUsername.
     */
    private void fetchCaptcha() {
        String addr = ServerAddrMgr.Instance().get("ac");
        String url = addr + "/rs/rest/user/captcha/fastReg/process?action=getcode";

        if (null == OkHttpClientMgr.Instance().getHttpCookieByUrl(url)) {
            FormBody formBody = new FormBody.Builder()
                    .add("spec", "300*200")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            OkHttpClientMgr.Instance().getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissBusyIndicator();
                            Toast.makeText(RegisterActivity.this, "网络连接不可用", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    // Only the success flag is needed, so the response is closed on OkHttp's
                    // thread without reading the body.
                    final boolean successful = response.isSuccessful();
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (successful) {
                                generateUsername();
                            } else {
                                dismissBusyIndicator();
                                Toast.makeText(RegisterActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        } else {
            // A cookie already exists for the captcha URL, so the captcha POST is skipped.
            generateUsername();
        }
    }

    /**
     * Asks the server for a username tied to the typed phone number; the millisecond timestamp
     * makes each URL distinct. The HTTP status is not consulted. An unparseable body gives a
     * network-error toast, and code 1 stores the username and opens the verification dialog. Any
     * other code shows the server's msg in the phone hint.
     */
    private void generateUsername() {
        String url = ServerAddrMgr.Instance().get("ac")
                + "/rs/rest/user/reg/genUsername/"
                + phoneEdit.getText().toString() + "?_=" + System.currentTimeMillis();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        OkHttpClientMgr.Instance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyIndicator();
                        Toast.makeText(RegisterActivity.this, "网络连接不可用", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed on OkHttp's thread; only the parsed result crosses
                // to the UI thread.
                String jsonstr = response.body().string();
                final MlCommonRes res = parseRes(jsonstr);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyIndicator();
                        if (res == null) {
                            Toast.makeText(RegisterActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (res.code == 1) {
                            phoneHint.setVisibility(View.INVISIBLE);
                            // The data payload must be a String here; any other type makes the
                            // cast throw ClassCastException.
                            generatedUsername = (String) res.data;

                            // open human machine validate view
                            ValidateDialog.newInstance("file:///android_asset/regist/html/regist.html", new ValidateDialog.ValidateListener() {
                                        @Override
                                        public void onSuccess() {
                                            // Only a successful verification in the dialog leads
                                            // to the SMS request.
                                            sendSmsCode();
                                        }
                                    }).show(getSupportFragmentManager(), "validateDialog");
                        } else {
                            phoneHint.setVisibility(View.VISIBLE);
                            phoneHint.setText(res.msg);
                        }
                    }
                });
            }
        });
    }


    /**
     * Requests the SMS code for the current phone text. The busy indicator was already dismissed
     * in generateUsername, so no branch here dismisses it. On code 1, the button shows "60s" to
     * match the countdown before its first tick. Any other code shows the server's msg in the
     * verification hint.
     */
    private void sendSmsCode() {
        String url = ServerAddrMgr.Instance().get("ac")
                + "/rs/rest/user/reg/sms/fastReg/"
                + phoneEdit.getText().toString();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        OkHttpClientMgr.Instance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RegisterActivity.this, "网络连接不可用", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonstr = response.body().string();
                final MlCommonRes res = parseRes(jsonstr);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (res == null) {
                            Toast.makeText(RegisterActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (res.code == 1) {
                            verificationHint.setVisibility(View.INVISIBLE);

                            getCodeButton.setText("60s");
                            getCodeButton.setEnabled(false);
                            countDown.start();
                            codeSending = true;
                        } else {
                            verificationHint.setText(res.msg);
                            verificationHint.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends phone, username and typed code as slash-separated path segments, e.g.
     * <phone>/<username>/123456. On code 1 it opens SetPasswordActivity and finishes this screen,
     * so going back skips registration; other codes toast the server's msg.
     */
    private void submitRegistration() {
        String url = ServerAddrMgr.Instance().get("ac")
                + "/rs/rest/user/reg/fastReg/"
                + phoneEdit.getText().toString() + "/"
                + generatedUsername + "/"
                + verificationEdit.getText().toString();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        OkHttpClientMgr.Instance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyIndicator();
                        Toast.makeText(RegisterActivity.this, "网络连接不可用", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonstr = response.body().string();
                final MlCommonRes res = parseRes(jsonstr);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyIndicator();
                        if (res == null) {
                            Toast.makeText(RegisterActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (res.code == 1) {
                            // 注册成功， 设置密码
                            SetPasswordActivity.launch(RegisterActivity.this, generatedUsername);
                            RegisterActivity.this.finish();
                        } else {
                            Toast.makeText(RegisterActivity.this, res.msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Decoder for the common response wrapper, also called by SetPasswordActivity and
     * ResetPasswordActivity. Malformed JSON yields null instead of an exception, and every caller
     * treats null as a failure.
     */
    static MlCommonRes parseRes(String jsonstr) {
        try {
            return (new Gson()).fromJson(jsonstr, MlCommonRes.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Returns true only when the field is non-empty and PhoneUtils accepts the text; otherwise it
     * writes an empty or bad-format message to the phone hint and returns false. It never hides
     * the hint; generateUsername does that on success.
     */
    private boolean checkPhoneNumber() {
        boolean success = false;
        if (phoneEdit != null && !TextUtils.isEmpty(phoneEdit.getText())) {
            if (!PhoneUtils.isPhoneNumber(phoneEdit.getText().toString())) {
                phoneHint.setText("手机号格式错误");
                phoneHint.setVisibility(View.VISIBLE);
            } else {
                success = true;
            }
        } else {
            phoneHint.setText("手机号不能为空");
            phoneHint.setVisibility(View.VISIBLE);
        }
        return success;
    }
}
