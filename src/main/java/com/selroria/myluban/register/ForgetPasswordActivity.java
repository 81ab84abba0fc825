/*
 * Forgot-password screen that takes the user from a phone number to a reset token. Tapping
 * get-code validates the phone, requests a captcha from the server unless a cookie for the captcha
 * address is already held, and shows a validation dialog; passing it looks up the user id for the
 * phone and asks the server to send an SMS code, which starts a 60-step resend countdown. Tapping
 * next verifies the entered code, and on success the returned token goes to ResetPasswordActivity
 * and this screen closes. Each network call completes on an OkHttp callback thread and posts its
 * UI changes back with runOnUiThread.
 */
package com.selroria.myluban.register;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.internal.LinkedTreeMap;
import com.selroria.lbcommon.business.rest.MlCommonRes;
import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.lubanmobile.util.ResettableCountdown;
import com.selroria.myluban.R;
import com.selroria.myluban.commonui.view.ValidateDialog;
import com.selroria.mylubancommon.util.PhoneUtils;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.ClearEditText;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 忘记密码
 */
public class ForgetPasswordActivity extends MyLubanBaseActivity
{
    private TextView backButton;
    private ClearEditText phoneEdit;
    private ClearEditText codeEdit;
    private TextView phoneHint;
    private TextView codeHint;
    private TextView getCodeButton;
    private TextView nextButton;

    private ResettableCountdown codeCountDown;
    /**
     * True from a successful SMS send until a second after the countdown reaches 1; while true,
     * phone edits cannot re-enable the get-code button.
     */
    private boolean codeSent;

    /**
     * On Android M and later the status bar is made opaque white with dark icons; the
     * light-status-bar flag exists only from API 23, hence the version check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.WHITE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    protected void bindView()
    {
        setContentView(R.layout.activity_forget_password);
        backButton = getViewById(R.id.tv_back);
        phoneEdit = getViewById(R.id.edt_phone);
        codeEdit = getViewById(R.id.edt_verification);
        phoneHint = getViewById(R.id.tv_hint_phone);
        codeHint = getViewById(R.id.tv_hint_verification);
        getCodeButton = getViewById(R.id.tv_get_verification_code);
        nextButton = getViewById(R.id.tv_next);
    }

    @Override
    protected void initView()
    {
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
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
                // The button is enabled only for exactly 11 characters while no code has been
                // sent; this counts characters only, and the number format is checked later by
                // validatePhoneInput.
                getCodeButton.setEnabled(
                        (s.toString().length() == 11 && !codeSent));
            }
        });

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Next is enabled only for a 6-character code; any other length disables it.
                nextButton.setEnabled(s.toString().length() == 6);
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone is validated again here because the watcher's length check does not
                // test the format.
                if (validatePhoneInput()) {
                    showBusyIndicator("请稍候...");
                    requestCaptcha();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next also requires a valid phone, although verifyTokenAndReset sends only the
                // code.
                if (validatePhoneInput()) {
                    showBusyIndicator("请稍候...");
                    verifyTokenAndReset();
                }
            }
        });

        // Counts down from 60, and each tick shows the remaining value, e.g. "37s". When the tick
        // reaches 1, a task 1000 ms later sets the resend label, re-enables the button and clears
        // codeSent, so a new code can be requested.
        codeCountDown = new ResettableCountdown(60);
        codeCountDown.setTickListener(new ResettableCountdown.TickListener() {
            @Override
            public void onTick(int current) {
                getCodeButton.setText(String.valueOf(current).concat("s"));
                if (current == 1) {
                    AppContext.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getCodeButton.setText("重新发送");
                            getCodeButton.setEnabled(true);
                            codeSent = false;
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * With a cookie already stored for the captcha URL the dialog opens at once with no request;
     * otherwise a form POST with a spec field is sent first and the dialog opens only on a 2xx
     * reply.
     */
    private void requestCaptcha() {
        String urlCaptcha = ServerAddrMgr.Instance().get("ac")
                + "/rs/rest/user/captcha/resetPassword/process?action=getcode";
        Cookie cookie = OkHttpClientMgr.Instance().getHttpCookieByUrl(urlCaptcha);
        if(cookie == null){
            RequestBody body = new FormBody.Builder()
                    .add("spec", "300*200").build();
            Request request = new Request.Builder().url(urlCaptcha)
                    .post(body).build();
            Call call = OkHttpClientMgr.Instance().getOkHttpClient().newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure ends the busy indicator and shows a connectivity toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissBusyIndicator();
                            Toast.makeText(ForgetPasswordActivity.this, "网络连接不可用", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The response is closed before the UI runnable runs; the runnable uses only
                    // its status code, which stays readable after closing.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissBusyIndicator();
                            if (response.isSuccessful()) {
                                showValidateDialog();
                            } else {
                                Toast.makeText(ForgetPasswordActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        } else {
            dismissBusyIndicator();
            showValidateDialog();
        }

    }

    /**
     * The dialog loads a bundled HTML page, and only its success callback moves the flow on to the
     * user-id lookup.
     */
    private void showValidateDialog() {
        ValidateDialog.newInstance("file:///android_asset/regist/html/verifyForget.html", new ValidateDialog.ValidateListener() {
            @Override
            public void onSuccess() {
                showBusyIndicator("请稍候...");
                fetchUserIdByPhone();
            }
        }).show(getSupportFragmentManager(), "validateDialog");
    }

    /**
     * The phone number goes into the URL path, and the current time is appended as a query value,
     * so each request URL differs and no cached reply is reused.
     */
    private void fetchUserIdByPhone() {
        String url = ServerAddrMgr.Instance().get("ac")
                + "/rs/rest/user/userinfos/mobile/"+phoneEdit.getText().toString()+"?_="+System.currentTimeMillis();
        Request request = new Request.Builder().url(url).get().build();
        Call call = OkHttpClientMgr.Instance().getOkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyIndicator();
                        Toast.makeText(ForgetPasswordActivity.this, "网络连接不可用", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed on the callback thread, and the UI runnable sees
                // only the parsed result; a null parse result is shown as a network error.
                String json = response.body().string();
                final MlCommonRes mlCommonRes = RegisterActivity.parseRes(json);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyIndicator();

                        if (mlCommonRes == null) {
                            Toast.makeText(ForgetPasswordActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Code 1 means the phone matched, and the user id comes from the first
                        // entry of data. Gson puts JSON numbers into untyped maps as Double, hence
                        // the cast, e.g. 10234.0 becomes 10234. With no entries or no userId key
                        // the server message is toasted and no SMS is requested.
                        if(mlCommonRes.code == 1){
                            phoneHint.setVisibility(View.INVISIBLE);
                            ArrayList<LinkedTreeMap<String, Object>> userIds = (ArrayList)mlCommonRes.data;
                            int userId = 0;
                            if(userIds != null && !userIds.isEmpty() ){
                                LinkedTreeMap<String, Object> map0 = userIds.get(0);
                                if(map0.containsKey("userId")){
                                    userId = ((Double)map0.get("userId")).intValue();
                                    sendSmsCode(userId);
                                    return;
                                }
                            }
                            Toast.makeText(ForgetPasswordActivity.this, ""+mlCommonRes.msg, Toast.LENGTH_SHORT).show();
                        }else {
                            // Any other code shows the server message under the phone field.
                            phoneHint.setText(mlCommonRes.msg);
                            phoneHint.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the user id as the raw JSON body, e.g. 10234 is sent as the text "10234". On code 1
     * the button shows "60s" and is disabled, the countdown starts and codeSent is set; otherwise
     * the server message appears under the code field.
     */
    private void sendSmsCode(int userId) {
        String url = ServerAddrMgr.Instance().get("ac")
                + "/rs/rest/user/pwd/sms";
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(userId))).build();
        Call call = OkHttpClientMgr.Instance().getOkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForgetPasswordActivity.this, "网络连接不可用", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                final MlCommonRes mlCommonRes = RegisterActivity.parseRes(json);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mlCommonRes == null) {
                            Toast.makeText(ForgetPasswordActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(mlCommonRes.code == 1){
                            codeHint.setVisibility(View.INVISIBLE);
                            getCodeButton.setText("60s");
                            getCodeButton.setEnabled(false);
                            codeCountDown.start();
                            codeSent = true;
                        }else {
                            codeHint.setText(mlCommonRes.msg);
                            codeHint.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * The entered code goes into the URL path with a time value appended. On code 1, data is cast
     * to the String passed to ResetPasswordActivity.launch and this screen finishes; any other
     * code toasts the server message.
     */
    private void verifyTokenAndReset() {
        String url = ServerAddrMgr.Instance().get("ac")
                + "/rs/rest/user/pwd/token/"+codeEdit.getText().toString()+"?_="+System.currentTimeMillis();
        Request request = new Request.Builder().url(url).get().build();
        Call call = OkHttpClientMgr.Instance().getOkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyIndicator();
                        Toast.makeText(ForgetPasswordActivity.this, "网络连接不可用", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                final MlCommonRes mlCommonRes = RegisterActivity.parseRes(json);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyIndicator();

                        if (mlCommonRes == null) {
                            Toast.makeText(ForgetPasswordActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(mlCommonRes.code == 1){
                            ResetPasswordActivity.launch(ForgetPasswordActivity.this, (String)mlCommonRes.data);
                            finish();
                        }else {
                            Toast.makeText(ForgetPasswordActivity.this, mlCommonRes.msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true only for a non-empty phone that PhoneUtils.isPhoneNumber accepts, and each
     * failure shows its own message under the phone field. The do-while(false) lets each check
     * break out to the single return.
     */
    private boolean validatePhoneInput()
    {
        boolean result = false;

        do {
            if(phoneEdit == null || TextUtils.isEmpty(phoneEdit.getText()))
            {
                phoneHint.setText("手机号不能为空");
                phoneHint.setVisibility(View.VISIBLE);
                break;
            }

            if (!PhoneUtils.isPhoneNumber(phoneEdit.getText().toString()))
            {
                phoneHint.setText("手机号格式错误");
                phoneHint.setVisibility(View.VISIBLE);
                break;
            }
            result = true;
        } while(false);

        return result;
    }
}
