/*
 * Runs the sign-in screen: it fills the fields from the last saved account, may sign in on its
 * own, and lets the user sign in by hand. initView depends on the server list and adapter that
 * bindView creates. doLogin turns the server field into a CAS address, hashes a newly typed
 * password with MD5, and starts LoginAndLoadDeptsJob. The result arrives in
 * onEventMainThread(LoginRes), which saves the account, starts the keep-alive heartbeat and opens
 * HomeActivity. The forgot-password and register links go through openTargetPage, which loads the
 * server URL list first when it is not yet ready.
 */
package com.selroria.myluban.login;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.bimview4phone.logaspectj.CollaborationLogGroup;
import com.selroria.lbcommon.business.login.GetServerUrlJob;
import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.business.upgrade.AppUpgradeService;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.CasAuthMgr;
import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lbcommon.network.download.LbDownloadAdapter;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.myluban.R;
import com.selroria.myluban.common.SearchExtra;
import com.selroria.myluban.home.HomeActivity;
import com.selroria.myluban.login.LoginAndLoadDeptsJob;
import com.selroria.myluban.register.ForgetPasswordActivity;
import com.selroria.myluban.register.RegisterActivity;
import com.selroria.myluban.session.SessionHelper;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.commondata.UserInfoExt;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.UserAccount;
import com.selroria.mylubancommon.database.UserInfoDao;
import com.selroria.mylubancommon.network.RestUtil;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.util.AppPrefs;
import com.selroria.mylubancommon.util.SoftKeyboardWatcher;
import com.selroria.mylubancommon.util.ToastHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 登陆界面
 */
public class LoginActivity extends MyLubanBaseActivity {

    /**
     * Page to open once the server URL list is ready. It is set by the forgot-password and
     * register links and by the abnormal-account dialog, and read by openTargetPage and the
     * GetServerUrlResult handler.
     */
    public Class targetActivity;
    /**
     * Bundle from a push message. This class reads its receiver_name, enterprise_id, NO_target_id
     * and en_name keys, and "cancel viewing" in the membership dialog sets it to null.
     */
    private Bundle msgInfo;
    /**
     * Parameter from a link launch: extraId is the enterprise to switch to after sign-in, and
     * extraName is used in the membership messages.
     */
    private SearchExtra webParam;
    /**
     * Read from the intent in doLogin; when true, a successful sign-in calls collectLog.
     */
    private boolean pushStartupFlag;
    /**
     * Non-zero means the launcher asked for a forced re-login: the saved password is dropped and
     * the field stays blank.
     */
    private int forceRelogin = 0;
    /**
     * Holds the MD5 hash sent to the server, never the plain text. It is either the saved hash or
     * a hash of the typed password, and the password watcher clears it on every edit so that a new
     * entry gets hashed again.
     */
    private String cachedPassword;//密文密码
    /**
     * Error passed in by the launching screen under "errmsg"; fillSavedAccount shows it once and
     * then clears it.
     */
    private String errMsg = "";

    private Button loginButton;
    private TextView forgetPwdView, gotoRegisterView, copyrightView;
    private EditText accountEdit;//账号
    private EditText pwdEdit;//密码
    private EditText serverEdit;//服务器地址
    private LinearLayout serverLayout;//服务器layout
    private ListView serverList;//服务器列表
    private ImageView settingIcon, clearAccountIcon, clearPwdIcon, clearServerIcon, logoIcon;//自定义服务器图标
    /**
     * Known server addresses from AppPrefs, shared by the list adapter; saveLoginInfo adds to this
     * list and saves it back.
     */
    private List<String> serverAddrs;
    private ServerAddressAdapter serverAdapter;
    /**
     * Copied from the push bundle in doLogin; when true, a failed sign-in with no target
     * enterprise does not show the membership dialog.
     */
    private boolean noTargetId = false;
    /**
     * Set by "cancel viewing" so that later sign-ins stop forcing the enterprise from the push
     * bundle.
     */
    private boolean cancelledTargetView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23. The translucent flag is cleared so that
        // the solid white status bar color shows, and the light flag keeps the status bar icons
        // readable on white.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //白色状态栏，深色状态栏图标
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls, such as the push_startup_flag
        // read in doLogin, see the new launch; forceRelogin is not read again here.
        setIntent(intent);
        webParam = (SearchExtra) intent.getSerializableExtra("key_web_param");
        msgInfo = intent.getBundleExtra("msg_info");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initView so that the watcher drops this activity's
        // listener.
        SoftKeyboardWatcher.getInstance().unregister(this);
    }

    /**
     * 绑定View
     */
    @Override
    protected void bindView() {
        loginButton = getViewById(R.id.login_btn);

        forgetPwdView = getViewById(R.id.tv_forget_pwd);
        gotoRegisterView = getViewById(R.id.tv_goto_register);
        accountEdit = getViewById(R.id.account_edit_txt);
        pwdEdit = getViewById(R.id.pwd_edit_txt);
        serverEdit = getViewById(R.id.server_edit_txt);
        settingIcon = getViewById(R.id.setting_iv);
        clearAccountIcon = getViewById(R.id.clear_account_iv);
        clearPwdIcon = getViewById(R.id.clear_pwd_iv);
        clearServerIcon = getViewById(R.id.clear_serveraddr_iv);
        logoIcon = getViewById(R.id.logo_iv);
        serverList = getViewById(R.id.server_lv);
        copyrightView = getViewById(R.id.tv_app_copyright);
        serverLayout = getViewById(R.id.lnly_server);

        // Both extras are read here, before initView runs, because fillSavedAccount and the
        // auto-login check there depend on them.
        forceRelogin = getIntent().getIntExtra("isForceRelogin", 0);
        errMsg = getIntent().getStringExtra("errmsg");

        // Created empty here and filled in initView; the adapter keeps this same list object, so
        // later clear and addAll calls change what it shows.
        serverAddrs = new ArrayList<>();
        serverAdapter = new ServerAddressAdapter(this, serverAddrs);
    }

    /**
     * 初始化
     */
    @Override
    protected void initView() {
        // Clearing first means a repeat call does not add the saved addresses twice.
        serverAddrs.clear();
        serverAddrs.addAll(AppPrefs.getStatusList());
        //如果是云服务端要 将云服务器地址加入到列表中
        if (AppPackageUtils.getProductType() == ProductType.CLOUD) {
            // The cloud product always offers its built-in host, and the contains check keeps it
            // from showing twice.
            if (!serverAddrs.contains("http://app.cloudbim.example")) {
                serverAddrs.add("http://app.cloudbim.example");
            }
        }
        serverList.setAdapter(serverAdapter);
        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                serverEdit.setText(mapCloudServerName(serverAddrs.get(position)));
            }
        });
        // With two or more addresses the list is made twice its layout height; a height of 150
        // becomes 300. The params null check skips the resize before layout params exist.
        if (serverAddrs.size() >= 2) {
            ViewGroup.LayoutParams params = serverList.getLayoutParams();
            if (params != null) {
                params.height = params.height * 2;
                serverList.setLayoutParams(params);
            }

            //总的服务器数量大于2时，显示滚动条优化体验
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && serverAddrs.size() > 2) {
                // A fade duration of 0 keeps the scrollbar visible, so the user can see there are
                // more than two entries to scroll to.
                serverList.setScrollBarFadeDuration(0);
            }
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden after the login call, which either shows a dialog or
                // starts the busy indicator.
                doLogin();
                DensityUtil.hideSoftInput(LoginActivity.this);
            }
        });

        forgetPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is stored first because openTargetPage may have to wait for
                // GetServerUrlJob, and the result handler then reads the same field.
                targetActivity = ForgetPasswordActivity.class;
                openTargetPage();
            }
        });

        gotoRegisterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetActivity = RegisterActivity.class;
                openTargetPage();
            }
        });

        // 服务器自定义设置
        settingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击小齿轮收起键盘
                DensityUtil.hideSoftInput(LoginActivity.this);
                // The gear toggles the list between GONE and VISIBLE, but it never opens an empty
                // list.
                if (serverList.getVisibility() == View.GONE) {
                    if (serverAddrs.size() > 0) {
                        serverList.setVisibility(View.VISIBLE);
                    }
                } else if (serverList.getVisibility() == View.VISIBLE) {
                    serverList.setVisibility(View.GONE);
                }
            }
        });
        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each text watcher shows its clear icon only when the field has text, so an empty
                // field never shows the X.
                clearAccountIcon.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
            }
        });

        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearPwdIcon.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
                // Any edit, including the "******" mask set in code, drops the cached hash so that
                // doLogin hashes what is now typed. For this reason code that sets the field must
                // assign cachedPassword after it.
                cachedPassword = "";
            }
        });

        serverEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearServerIcon.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
            }
        });

        accountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //当EditText是空时，即使hasFocus==true也要让X不可见
                if (hasFocus && !accountEdit.getText().toString().isEmpty()) {
                    // The focus listeners show the X only on a focused, non-empty field, so the
                    // icon hides when focus moves away.
                    clearAccountIcon.setVisibility(View.VISIBLE);
                } else {
                    clearAccountIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        pwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !pwdEdit.getText().toString().isEmpty()) {
                    clearPwdIcon.setVisibility(View.VISIBLE);
                } else {
                    clearPwdIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        serverEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !serverEdit.getText().toString().isEmpty()) {
                    clearServerIcon.setVisibility(View.VISIBLE);
                } else {
                    clearServerIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        clearAccountIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountEdit != null) {
                    accountEdit.setText("");
                    focusAndShowKeyboard(accountEdit);
                }
            }
        });

        clearPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwdEdit != null) {
                    pwdEdit.setText("");
                    focusAndShowKeyboard(pwdEdit);
                }
            }
        });

        clearServerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serverEdit != null) {
                    serverEdit.setText("");
                    focusAndShowKeyboard(serverEdit);
                }
            }
        });

        SoftKeyboardWatcher.getInstance().register(this, new SoftKeyboardWatcher.KeyboardListener() {
            @Override
            public void onKeyboardShown(int keyboardSize) {
                logoIcon.setVisibility(View.GONE);
                copyrightView.setVisibility(View.GONE);
            }

            @Override
            public void onKeyboardHidden(int keyboardSize) {
                logoIcon.setVisibility(View.VISIBLE);
                copyrightView.setVisibility(View.VISIBLE);
                // Clearing focus on all three fields makes their focus listeners hide every clear
                // icon when the keyboard closes.
                accountEdit.clearFocus();
                pwdEdit.clearFocus();
                serverEdit.clearFocus();
            }
        });

        // Runs after the watchers are registered, so its setText calls fire them; this is why it
        // sets cachedPassword after writing the mask.
        fillSavedAccount();

        // These are read after fillSavedAccount and before autoLogin, which uses msgInfo to detect
        // a switched account.
        msgInfo = getIntent().getBundleExtra("msg_info");

        webParam = (SearchExtra) getIntent().getSerializableExtra("key_web_param");

        StringBuilder appInfo = new StringBuilder();
        String version = AppPackageUtils.getPackageName();
        // A value of "1000.0.0" from getPackageName is shown as "5.0.0"; any other value is shown
        // as it is.
        String versionName = version.equals("1000.0.0") ? "5.0.0" : version;
        appInfo.append(getString(R.string.app_name)).append(" V").append(versionName).append("\n©2015-2019 星筑示例科技集团 版权所有");
        copyrightView.setText(appInfo.toString());

        // The cloud product hides the server row, while the enterprise product shows it and hides
        // the register and forgot-password links.
        if (AppPackageUtils.getProductType() == ProductType.CLOUD) {
            accountEdit.setHint("星筑通行证/手机号");
            //云版本不显示服务器列表
            serverLayout.setVisibility(View.GONE);
            String serverAddress = serverEdit.getText().toString().trim();
            // This reads the server field that fillSavedAccount just filled; a saved custom server
            // on a cloud build at version name 5.0.0 stores "1000.0.0" through setPackageName.
            if (AppPackageUtils.getAppVersionName(this, ProductType.CLOUD).equals("5.0.0") &&
                    !TextUtils.isEmpty(serverAddress) &&
                    !serverAddress.equals("星筑云服务") &&
                    !serverAddress.equals("http://app.cloudbim.example")) {
                AppPackageUtils.setPackageName("1000.0.0");
            }
        } else if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) {
            accountEdit.setHint("企业部署账号");
            serverLayout.setVisibility(View.VISIBLE);
            gotoRegisterView.setVisibility(View.GONE);
            forgetPwdView.setVisibility(View.GONE);
        }
        //是否强制重新登陆。不为0时，直接显示该界面；为0时，自动登录
        if (forceRelogin == 0) {
            // This also runs after fillSavedAccount has reset a forced re-login to 0 and cleared
            // the stored password; autoLogin then goes on only if the saved info still has all its
            // fields.
            autoLogin();
        }
        // The icons start hidden even though the setText calls above may have shown them through
        // the watchers.
        clearAccountIcon.setVisibility(View.INVISIBLE);
        clearPwdIcon.setVisibility(View.INVISIBLE);
        clearServerIcon.setVisibility(View.INVISIBLE);

        // A channel must exist on API 26+ before notifications can be posted on it.
        createNotificationChannel();
    }

    /*
      填充上次登录保存的账号信息
     */
    private void fillSavedAccount() {
        // With no saved user, only the cloud product pre-fills the server field, showing its
        // display label.
        UserInfoExt userInfo = AppPrefs.getLastUserInfo();
        if (userInfo != null) {
            // The saved server is shown through mapCloudServerName, so a cloud host shows as the
            // display label; a missing or empty address falls back to the cloud host.
            serverEdit.setText(mapCloudServerName(userInfo.getServerAddr() != null && !userInfo.getServerAddr().isEmpty()
                    ? userInfo.getServerAddr() : "http://app.cloudbim.example"));
            if (!TextUtils.isEmpty(userInfo.loginKey)) {
                accountEdit.setText(userInfo.loginKey);
            }
            // On a normal start, the saved hash is kept and the field only shows a mask. On a
            // forced re-login, the stored password and session login parameters are wiped.
            if (forceRelogin == 0) {
                if (userInfo.getPassword() != null && !userInfo.getPassword().isEmpty()) {
                    // The mask must be set before cachedPassword is assigned, because this setText
                    // fires the watcher that clears the cache.
                    pwdEdit.setText("******");
                    cachedPassword = userInfo.getPassword();
                }
                if (!TextUtils.isEmpty(errMsg)) {
                    // Posting to the main handler with a delay of 0 shows the dialog after this
                    // setup pass rather than in the middle of it.
                    AppContext.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log("tobin", "auto login in startup activity failed!errmsg:" + errMsg);
                            showErrorDialog(errMsg);
                            errMsg = "";
                        }
                    }, 0L);
                }
            } else {
                // 强制重新登录时清除保存的登录信息
                AppPrefs.clearLastUserPassword();
                SessionManager.getInstance().setLoginParam((LoginEvent.LoginParam) null);
                cachedPassword = "";
                pwdEdit.setText("");
                // Reset so that a later read of this field does not treat the screen as a forced
                // re-login again.
                forceRelogin = 0;
            }
        } else if (AppPackageUtils.getProductType() == ProductType.CLOUD) {
            // No saved user on the cloud product: the field starts with the cloud display label,
            // which normalizeServerUrl maps back to the host at sign-in.
            serverEdit.setText(mapCloudServerName("http://app.cloudbim.example"));
        }
    }

    /**
     * Returns false only on the enterprise product when the address points at a cloud host or is
     * the cloud label. Before returning, it shows a dialog that either launches the installed
     * cloud app or opens its download page.
     */
    private boolean checkServerSupported(String serverUrl) {
        boolean status = true;
        if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE &&
                (serverUrl.contains("docs.bimvendor.example") || serverUrl.contains("app.cloudbim.example") || serverUrl.equals("星筑云服务"))) {
            status = false;
            //如果已安装云部署应用，引导用户跳转
            if (AppPackageUtils.isAppInstalled(this, ProductType.CLOUD)) {
                // If the package manager gives no launch intent, a toast is shown instead of a
                // crash from a null intent.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("企业版不支持登录星筑云服务，是否启用本地云部署版本应用？")
                        .setPositiveButton("启用", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = getPackageManager().getLaunchIntentForPackage("com.selroria.bimview4phone");
                                if (intent != null) {
                                    startActivity(intent);
                                } else {
                                    ToastHelper.show(LoginActivity.this, "未找到相关应用");
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("企业版不支持登录星筑云服务，请前往应用市场下载云部署版本")
                        .setPositiveButton(R.string.confirm, (dialogInterface, which) -> {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            Uri content_url = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.selroria.bimview4phone");
                            intent.setData(content_url);
                            startActivity(intent);
                        })
                        .setNegativeButton("取消", null)
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        }
        return status;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_login_m);
    }

    /**
     * The two onEventMainThread handlers follow the EventBus naming convention, so they only get
     * posted results while this screen is registered.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    /**
     * Returning false keeps the keyboard open, so the keyboard watcher and the clear icons handle
     * it here.
     */
    @Override
    protected boolean shouldHideKeyboard() {
        return false;
    }

    /*
      自动登录
     */
    private void autoLogin() {
        // Auto sign-in needs all of the following saved: login key, user name, password hash and
        // server. If any is missing, the cloud product only loads the server URL list, whose
        // result handler opens nothing because targetActivity is still null.
        UserInfoExt userInfo = AppPrefs.getLastUserInfo();
        if (userInfo == null || TextUtils.isEmpty(userInfo.loginKey) || TextUtils.isEmpty(userInfo.getUserName())
                || TextUtils.isEmpty(userInfo.getPassword()) || TextUtils.isEmpty(userInfo.getServerAddr())) {
            if (AppPackageUtils.getProductType() == ProductType.CLOUD) {
                startJob(new GetServerUrlJob());
            }
            return;
        }

        // Re-reads the saved info; at this point userInfo is known to have a non-empty user name.
        String userName = AppPrefs.getLastUserInfo().getUserName();
        // 如果退出登录时没有删除userInfo信息，但是切换了账号的话不应该自动登录
        if (msgInfo != null && msgInfo.getString("receiver_name") != null) {
            // A push sent to another user leaves the password field blank. doLogin then returns
            // early because msgInfo is set and the password is empty, so the user signs in by
            // hand.
            if (!userName.equalsIgnoreCase(msgInfo.getString("receiver_name"))) {
                // 定位到本次登录账号
                accountEdit.setText(userInfo.loginKey);
                pwdEdit.setText("");
            }
        }

        // Writing the server field here fires its watcher; the password watcher is not involved.
        serverEdit.setText(mapCloudServerName(userInfo.getServerAddr()));
        // Assigned after any pwdEdit.setText above, because that call would have cleared the cache
        // through the watcher.
        cachedPassword = userInfo.getPassword();//密文密码
        doLogin();
    }

    /*
      登录操作
     */
    private void doLogin() {
        // The account is lowercased, so "User@X" and "user@x" sign in as, and are saved as, the
        // same account.
        final String account = accountEdit.getText().toString().trim().toLowerCase();//用户账号
        final String pwd = pwdEdit.getText().toString().trim();//密码
        // For a push launch with an empty password, the method returns without the empty-field
        // dialog.
        if (msgInfo != null && TextUtils.isEmpty(pwd)) {
            return;
        }

        String serverAddress = serverEdit.getText().toString().trim().toLowerCase();//服务器地址

        // The display label is turned back into the cloud host before the support check, so the
        // enterprise check catches it.
        serverAddress = normalizeServerUrl(serverAddress);
        if (!checkServerSupported(serverAddress)) {
            return;
        }

        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
            if (serverAddress.isEmpty()) {
                Toast.makeText(this, R.string.server_empty_tip, Toast.LENGTH_SHORT).show();
                return;
            } else if (serverAddress.contains(".") && !serverAddress.contains("http")) {
                serverAddress = "http://" + serverAddress;
                serverEdit.setText(mapCloudServerName(serverAddress));
            }

            // Re-reads the field so that the address used below includes any scheme just added.
            serverAddress = normalizeServerUrl(serverEdit.getText().toString().trim().toLowerCase());
            // 设置服务器地址
            String lastChar = serverAddress.substring(serverAddress.length() - 1);
            if (lastChar.equals("/")) {
                SessionManager.getInstance().setCasServerAddress(serverAddress.substring(0, serverAddress.length() - 1));
            } else {
                SessionManager.getInstance().setCasServerAddress(serverAddress);
            }

            // The saved hash is reused when present; otherwise the typed text is hashed. Because
            // any edit clears the cache, a mask the user has not touched keeps the saved hash.
            if (this.cachedPassword == null || this.cachedPassword.isEmpty()) {
                this.cachedPassword = Md5Utils.md5(pwd);
            }

            // The server argument comes from SessionHelper, not from the local serverAddress.
            LoginEvent.LoginArg arg = SessionHelper.createLoginArg(SessionHelper.getServerAddr(), account, this.cachedPassword);
            //链接启动时带入了目标企业，登录后直接切换到该企业
            if (webParam != null && webParam.extraId != null) {
                // A link launch with an enterprise id asks the job to switch to that enterprise
                // after signing in.
                arg.targetCropId = webParam.extraId;
                arg.isLinkStartup = true;
            }

            // Read on every attempt, so a new intent from onNewIntent is taken into account.
            pushStartupFlag = getIntent().getBooleanExtra("push_startup_flag", false);
            if (msgInfo != null) {
                this.noTargetId = msgInfo.getBoolean("NO_target_id");
            }
            // The push enterprise overrides the link one, unless the push says it has no target or
            // the user chose to cancel viewing; enterprise_id must be a decimal integer string for
            // parseInt.
            if (msgInfo != null &&
                    msgInfo.getString("enterprise_id") != null &&
                    !msgInfo.getBoolean("NO_target_id") &&
                    !this.cancelledTargetView) {
                arg.targetCropId = Integer.parseInt(msgInfo.getString("enterprise_id"));
                arg.isLinkStartup = true;
            }
            // The busy indicator stays up until one of the onEventMainThread handlers dismisses
            // it.
            startJobWithBusyIndicator(new LoginAndLoadDeptsJob(arg), R.string.logining);
        } else {
            // Reached when the account or the password is empty after trimming.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.prompt_title))
                    .setMessage(R.string.login_empty_hint)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /*
      接收登录结果
     */
    public void onEventMainThread(LoginEvent.LoginRes res) {
        // Dismissed first because every branch below either leaves the screen or shows a dialog or
        // toast.
        dismissBusyIndicator();

        // The push bundle's en_name takes priority over the link's extraName in the membership
        // message.
        String compName = "";
        if (webParam != null) {
            compName = webParam.extraName;
        }
        if (msgInfo != null && msgInfo.getString("en_name") != null) {
            compName = msgInfo.getString("en_name");
        }
        // The membership dialog appears when the sign-in failed, the target enterprise does not
        // exist, and the push did not say it had no target.
        if (!res.isTargetCropExist && !res.isSucc && !this.noTargetId) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCancelable(false);
            dialog.setTitle(getResources().getString(R.string.prompt_title));
            String contents = "当前账号不是\"%s\"的成员，请切换账号或重新设置服务器地址？";
            contents = String.format(contents, compName);
            dialog.setMessage(contents);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "切换账号", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消查看", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling drops both launch targets and sets cancelledTargetView so that
                    // the next doLogin does not force the enterprise. It also stores -100 as the
                    // current and last enterprise id for this account.
                    dialog.dismiss();
                    webParam = null;
                    msgInfo = null;
                    cancelledTargetView = true;
                    SessionManager.getInstance().setCurrentEnterpriseId(-100);
                    AppPrefs.saveLastEntId(SessionHelper.getServerAddr(), LoginActivity.this.accountEdit.getText().toString().trim(),
                            -100);
                }

            });
            dialog.show();
        } else if (res.isSucc && res.checkAppUpdateRes != null && res.checkAppUpdateRes.forced) {
            // A forced update takes the place of finishing sign-in: the screen stays and no
            // account is saved.
            if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) {
                RestUtil.handleEnterpriseUpdate(this, res.checkAppUpdateRes);
            } else {
                AppUpgradeService.doUpgrade(this, res.checkAppUpdateRes, StorageHelper.getUserDataPath());
            }
        } else if (res.isSucc && res.result != null) {
            //初始化文档下载目录
            StorageHelper.initProjectDir(this.accountEdit.getText().toString().trim().toLowerCase());
            // The document and image cache directories depend on the per-account project directory
            // set up just above, so this order must stay.
            ProjDocDownloadMgr.Instance().initDownloadDir(StorageHelper.getProjectDocsPath());
            ImageLoaderHelper.getInstance().init(StorageHelper.getImageCachePath(), new LbDownloadAdapter());

            // The session is marked signed in before any saving, so a failure to save does not
            // undo the sign-in.
            SessionManager.getInstance().setLoggedIn(true);

            if (pushStartupFlag) {
                collectLog();
            }

            String userName = this.accountEdit.getText().toString().trim().toLowerCase();//用户当前账号
            String pwd = this.cachedPassword;//密文密码
            // 保存用户登陆信息
            if (!TextUtils.isEmpty(res.errMsg)) {
                this.showToast(res.errMsg);
            }

            try {
                UserInfoDao userDao = DaoManager.getInstance().getUserInfoDao();
                // Looks up by lowercased user name: a new account is inserted, and an existing one
                // gets its hash and server updated. Database errors are only logged, so sign-in
                // still goes on.
                UserAccount userAccount = userDao.queryBuilder().where(UserInfoDao.Properties.UserName.eq(userName)).unique();

                if (userAccount == null) {
                    userAccount = new UserAccount();
                    userAccount.setUserName(userName);
                    userAccount.setPassword(pwd);
                    userAccount.setServerAddr(SessionHelper.getServerAddr());
                    userDao.insert(userAccount);
                } else {
                    userAccount.setPassword(pwd);
                    userAccount.setServerAddr(SessionHelper.getServerAddr());
                    userDao.update(userAccount);
                }
            } catch (Exception e) {
                Logger.log("LoginActivity", Logger.getStackTraceString(e));
            }

            // The previous user is read before saveLoginInfo overwrites it, so HomeActivity
            // receives the account that was signed in before.
            String lastUser = "";
            if (AppPrefs.getLastUserInfo() != null) {
                lastUser = AppPrefs.getLastUserInfo().getUserName();
            }

            // 保存用户登录信息,以便自动登录
            saveLoginInfo(res);
            //按会话超时时间启动保活心跳
            startKeepAlive(res.result.sessionTimeout);

            // Home opens only when the target enterprise exists, but the screen finishes in both
            // cases.
            if (res.isTargetCropExist) {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("last_user", lastUser);
                intent.putExtra("msg_info", msgInfo);
                intent.putExtra("key_web_param", webParam);
                startActivity(intent);
            }
            finish();
        } else if (!res.isSucc) {
            //账号状态异常时弹出提示框，引导修改密码
            if (res.errMsg.equals("您的通行证账号状态异常，请及时修改账号密码")) {
                // This exact server message gets a dialog whose "modify" button opens the
                // forgot-password page through openTargetPage.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.prompt_title))
                        .setMessage(res.errMsg)
                        .setPositiveButton("修改", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                targetActivity = ForgetPasswordActivity.class;
                                openTargetPage();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                dialog.setCanceledOnTouchOutside(true);
            } else {
                String msg = res.errMsg;
                // On a link launch whose target enterprise is missing, the server message is
                // replaced with a membership message using the link's name.
                if (webParam != null && !res.isTargetCropExist) {
                    msg = String.format("当前账号不是“%s”的成员，请输入其它账号重试！", webParam.extraName);
                }
                showErrorDialog(msg);
            }
        }
    }

    /**
     * Saves the data auto-login needs. The user name comes from the server result, while the login
     * key is the typed lowercased account. The server address is stored without its trailing slash
     * and added to the saved server list.
     */
    private void saveLoginInfo(LoginEvent.LoginRes res) {
        //用户当前账号
        String userName = this.accountEdit.getText().toString().trim().toLowerCase();
        String serverAddr = SessionHelper.getServerAddr();
        serverAddr = normalizeServerUrl(serverAddr);
        String lastChar = serverAddr.substring(serverAddr.length() - 1);
        if (lastChar.equals("/")) {
            serverAddr = serverAddr.substring(0, serverAddr.length() - 1);
        }

        UserInfoExt ext = new UserInfoExt();
        ext.setUserName(res.result.userName);
        ext.setPassword(cachedPassword);
        ext.setServerAddr(serverAddr);
        ext.loginKey = userName;

        // This entry is dropped from the list before saving, so it is never written back to
        // preferences.
        serverAddrs.remove("docs.bimvendor.example");

        if (!serverAddrs.contains(serverAddr)) {
            serverAddrs.add(serverAddr);
        }
        // The whole list is saved back, so addresses loaded in initView are kept.
        AppPrefs.saveStatusList(serverAddrs);
        AppPrefs.saveLastUserInfo(ext);
    }

    /**
     * Static, so the heartbeat keeps running after this activity finishes, and each new sign-in
     * replaces it.
     */
    private static ScheduledExecutorService keepAliveExecutor;

    /**
     * 按会话超时时间（分钟）定时发送保活心跳
     *
     * @param sessionTimeOut
     */
    protected static void startKeepAlive(int sessionTimeOut) {
        // Any earlier heartbeat is stopped first, so only one schedule runs at a time.
        if (keepAliveExecutor != null) {
            keepAliveExecutor.shutdownNow();
        }
        keepAliveExecutor = Executors.newScheduledThreadPool(1);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CasAuthMgr.keepAlive();
                Log.d("tobin", getClass().getSimpleName() + " keep alive schedule is running,thread:" + Thread.currentThread().getName());
            }
        };
        // The first beat comes one full period after the start, then one every sessionTimeOut
        // minutes; a timeout of 30 sends keepAlive at 30, 60, 90 minutes. A value of 0 or less
        // makes scheduleAtFixedRate throw IllegalArgumentException.
        keepAliveExecutor.scheduleAtFixedRate(runnable, sessionTimeOut, sessionTimeOut, TimeUnit.MINUTES);
    }

    /**
     * Shows a single-button dialog that closes on confirm or on a tap outside.
     */
    private void showErrorDialog(String content) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.prompt_title))
                .setMessage(content)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Turns a cloud host into the label shown to users; any other address comes back unchanged.
     * Paired with normalizeServerUrl, which turns the label back into the cloud host.
     */
    public static String mapCloudServerName(String serverUrl) {
        return serverUrl.contains("app.cloudbim.example") || serverUrl.contains("docs.bimvendor.example") ? "星筑云服务" : serverUrl;
    }

    /**
     * Any text containing the cloud label becomes the cloud host; other addresses pass through, so
     * mapping an address to its label and back gives the cloud host.
     */
    private String normalizeServerUrl(String serverAddress) {
        return serverAddress.contains("星筑云服务") ? "http://app.cloudbim.example" : serverAddress;
    }

    /**
     * Focus and the keyboard request are posted 100 ms later, so the keyboard has time to appear
     * after the field is cleared.
     */
    private void focusAndShowKeyboard(EditText editText) {
        // 加延迟保证键盘弹出
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                ((InputMethodManager) LoginActivity.this.getSystemService(INPUT_METHOD_SERVICE))
                        .showSoftInput(editText, 0);
            }
        }, 100);
    }

    /**
     * Needs targetActivity set beforehand. If the server URL list is not loaded, it loads it and
     * lets the GetServerUrlResult handler open the page; if the list is loaded but has no "ac"
     * entry, it reports a connection failure.
     */
    private void openTargetPage() {
        // The CAS address is taken from the server field, with the display label mapped back,
        // because GetServerUrlJob needs it.
        if (!ServerAddrMgr.Instance().isServerURLListInitCompleted()) {
            // the server list comes from the CAS address on this screen, as for signing in
            SessionManager.getInstance().setCasServerAddress(normalizeServerUrl(serverEdit.getText().toString().trim().toLowerCase()));
            startJobWithBusyIndicator(new GetServerUrlJob(), "请稍候...");
        } else if (ServerAddrMgr.Instance().get("ac") == null) {
            showToast("服务器连接失败");
        } else {
            startActivity(new Intent(this, targetActivity));
        }
    }

    /**
     * Finishes what openTargetPage started: it opens the pending page once the list has an "ac"
     * entry. A null targetActivity, as after the cloud auto-login fallback, only loads the list.
     */
    public void onEventMainThread(LoginEvent.GetServerUrlResult result) {
        dismissBusyIndicator();

        if (result.isSucc) {
            if (ServerAddrMgr.Instance().get("ac") == null) {
                showToast("服务器连接失败");
            } else {
                if (this.targetActivity != null) {
                    startActivity(new Intent(this, targetActivity));
                }
            }
        } else {
            showToast(result.getErrMsg());
        }
    }

    /**
     * Requires API 26, where notifications need a channel; calling it again with the same id does
     * not create a second channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getApplication().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("我的鲁班", "我的星筑", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Static join-point descriptor for collectLog, built once when the class loads and reused on
     * every call.
     */
    private static JoinPoint.StaticPart collectLogJoinPoint;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("LoginActivity.java", LoginActivity.class);
        // Describes collectLog's method-execution join point with the AspectJ Factory, so the log
        // group gets the same signature data an aspect would.
        collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.myluban.login.LoginActivity", "", "", "", "void"), 925);
    }

    // 推送启动时交给日志切面记录
    private void collectLog() {
        // Builds the runtime join point with this object as both this and target, then hands it to
        // the log group for the push event.
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this);
        CollaborationLogGroup.getInstance().logPushEvent(joinPoint);
    }
}
