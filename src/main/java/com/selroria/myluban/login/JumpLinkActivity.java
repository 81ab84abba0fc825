/*
 * Turns an incoming launch intent into a start of StartupActivity. onCreate tries three routes in
 * order. The first is a scheme_selroria app link whose Base64 parameters handleSchemeLink packs
 * into a message bundle. The second is a startup_type extra of 1, whose msg_info bundle is
 * forwarded as it is. The third is a bv4phone-style URL that parseWebUrl turns into a SearchExtra.
 * Each route finishes this activity after starting StartupActivity with startup_type 1 or 2, and
 * any other intent shows a toast and finishes.
 */
package com.selroria.myluban.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.selroria.lubanmobile.util.Logger;
import com.selroria.myluban.R;
import com.selroria.myluban.common.SearchExtra;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.database.UserAccount;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.network.PushNotification.PushConfigFile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class JumpLinkActivity extends Activity {
    /**
     * Set only by parseWebUrl for a valid CO_DETAIL link, and read by onCreate right after that
     * method returns true.
     */
    private SearchExtra linkParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("dml", "JumpLinkActivity  onCreate");
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        // The app-link check runs first, so an intent that has both app-link data and a
        // startup_type extra takes the app-link route.
        if (isAppLink(data)) {
            handleSchemeLink(data);
        } else if (getIntent().getIntExtra("startup_type", 0) == 1) {
            Intent i = new Intent(this, StartupActivity.class);
            i.putExtra("startup_type", 1);
            i.putExtra("msg_info", getIntent().getBundleExtra("msg_info"));
            startActivity(i);
            finish();
        } else if (parseWebUrl()) {
            Intent i = new Intent(this, StartupActivity.class);
            i.putExtra("startup_type", 2);
            i.putExtra("key_web_param", linkParams);
            startActivity(i);
            finish();
        } else {
            showToast("启动参数异常！");
            finish();
        }
    }

    // 解析启动参数
    protected boolean parseWebUrl() {
        boolean reVal = false;

        Uri data = getIntent().getData();
        // The expected scheme depends on the product build: ENTERPRISE builds expect bv4phoneentp
        // and all others expect bv4phone. The comparison ignores case, so BV4Phone also matches.
        String protocol = (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) ? "bv4phoneentp" : "bv4phone";
        if (data == null || protocol.compareToIgnoreCase(data.getScheme()) != 0) {
            Logger.log("JumpLinkActivity", "无效URL地址");
            return reVal;
        }
        // bv4phone://...?opt=...&eid=...&coid=...&ename=...
        if (data.getQueryParameterNames().size() < 2) {
            Logger.log("LOG_TAG", "启动参数不足");
            return reVal;
        }
        // A missing or non-numeric opt makes Integer.valueOf throw, which ends parsing with false.
        int type = 0;
        try {
            type = Integer.valueOf(data.getQueryParameter("opt"));
        } catch (Exception e) {
            Logger.log("JumpLinkActivity", "无效操作类型参数");
            return reVal;
        }
        // CO_DETAIL is the only case handled. Every other code reaches the default branch and
        // fails.
        SearchExtra.ExtraType extraType = SearchExtra.ExtraType.fromCode(type);
        switch (extraType) {
            case CO_DETAIL:
                Integer extraId = null;
                try {
                    // eid must parse as an integer, for example eid=42 gives 42. A missing eid
                    // also throws and fails.
                    extraId = Integer.valueOf(data.getQueryParameter("eid"));
                } catch (Exception e) {
                    Logger.log("JumpLinkActivity", "无效企业id");
                    return reVal;
                }
                String extraName = "";
                try {
                    // ename goes through URLDecoder after getQueryParameter has already decoded it
                    // once. For example, "%2541" becomes "%41" and then "A", and "+" becomes a
                    // space. A literal "%" left by the first decode keeps the once-decoded name.
                    // Without ename, extraName stays empty for the check below.
                    if (data.getQueryParameter("ename") != null) {
                        extraName = URLDecoder.decode(data.getQueryParameter("ename"), "utf-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    extraName = data.getQueryParameter("ename");
                }
                if (extraName == null || extraName.isEmpty()) {
                    Logger.log("JumpLinkActivity", "企业名称不能为空");
                    return reVal;
                }
                // coid is kept as text, and its only check is that it is non-empty.
                String extraValue = data.getQueryParameter("coid");
                if (extraValue == null || extraValue.isEmpty()) {
                    Logger.log("JumpLinkActivity", "协作ID不能为空");
                    return reVal;
                }
                linkParams = new SearchExtra();
                linkParams.type = extraType;
                linkParams.extraId = extraId;
                linkParams.extraName = extraName;
                linkParams.extraValue = extraValue;
                break;
            default:
                Logger.log("JumpLinkActivity", "未知操作类型参数");
                return reVal;
        }
        // The only path that reaches this point is the CO_DETAIL break, which has just assigned
        // linkParams, so reVal becomes true.
        if (linkParams == null) {
            Logger.log("JumpLinkActivity", "启动参数不能为空");
        } else {
            reVal = true;
        }

        return reVal;
    }

    private boolean isAppLink(Uri uri) {
        return uri != null
                && "scheme_selroria".equals(uri.getScheme())
                && getString(R.string.app_link_scheme).equals(uri.getHost())
                && "/28".equals(uri.getPath());
    }

    private void handleSchemeLink(Uri uri) {
        // tp, en, ei and ru are required and checked below, while v may be absent. A missing or
        // undecodable parameter comes back as null.
        final String pushType = decodeBase64(uri.getQueryParameter("tp"));
        final String enName = decodeBase64(uri.getQueryParameter("en"));
        final String enterpriseId = decodeBase64(uri.getQueryParameter("ei"));
        final String receiverName = decodeBase64(uri.getQueryParameter("ru"));
        String version = decodeBase64(uri.getQueryParameter("v"));

        if (TextUtils.isEmpty(pushType) || TextUtils.isEmpty(enName)
                || TextUtils.isEmpty(enterpriseId) || TextUtils.isEmpty(receiverName)) {
            showToast("启动参数异常！");
            finish();
            return;
        }

        // canParse only decides whether the upgrade toast is shown. The bundle is sent to
        // StartupActivity either way.
        boolean canParse = true;

        Bundle bn = new Bundle();
        int type;
        try {
            type = Integer.parseInt(pushType);
        } catch (NumberFormatException e) {
            showToast("启动参数异常！");
            finish();
            return;
        }
        bn.putInt("pushtype", type);
        bn.putString("en_name", enName);
        bn.putString("enterprise_id", enterpriseId);
        bn.putString("receiver_name", receiverName);
        // last_user is added only when PushConfigFile returns a stored account.
        UserAccount lastUserInfo = PushConfigFile.getLastUserInfo(this);
        if (lastUserInfo != null) {
            bn.putString("last_user", lastUserInfo.getUserName());
        }

        // Each push type reads its own extra parameters, and each accepts only links with no
        // version or version 1. A higher version or an unknown type clears canParse and leaves
        // only the common fields in the bundle.
        switch (type) {
            case 1:
                // 仅支持未标版本或版本为1的链接
                if (TextUtils.isEmpty(version) || "1".equals(version)) {
                    // co_id is stored without a check, so it is null when coid is missing.
                    bn.putString("co_id", decodeBase64(uri.getQueryParameter("coid")));
                } else {
                    canParse = false;
                }
                break;
            case 2:
                if (TextUtils.isEmpty(version) || "1".equals(version)) {
                    String parName = decodeBase64(uri.getQueryParameter("pn"));
                    String parId = decodeBase64(uri.getQueryParameter("pid"));
                    String nodeType = decodeBase64(uri.getQueryParameter("ntp"));
                    bn.putString("node_name", parName);
                    bn.putString("par_id", parId);
                    try {
                        // ntp must decode to an integer, for example "7" is stored as node_id 7. A
                        // missing or non-numeric value rejects the whole link with a toast, and
                        // nothing is started.
                        bn.putInt("node_id", Integer.parseInt(nodeType));
                    } catch (NumberFormatException e) {
                        showToast("启动参数异常！");
                        finish();
                        return;
                    }
                } else {
                    canParse = false;
                }
                break;
            case 3:
                if (TextUtils.isEmpty(version) || "1".equals(version)) {
                    String coId = decodeBase64(uri.getQueryParameter("coid"));
                    String makerId = decodeBase64(uri.getQueryParameter("mid"));
                    bn.putString("co_id", coId);
                    try {
                        // mid must decode to an integer, otherwise the link is rejected and
                        // nothing is started.
                        bn.putInt("maker_id", Integer.parseInt(makerId));
                    } catch (NumberFormatException e) {
                        showToast("启动参数异常！");
                        finish();
                        return;
                    }
                } else {
                    canParse = false;
                }
                break;
            case 4:
                if (TextUtils.isEmpty(version) || "1".equals(version)) {
                    String ppid = decodeBase64(uri.getQueryParameter("ppid"));
                    String departMentId = decodeBase64(uri.getQueryParameter("di"));
                    String departMentName = decodeBase64(uri.getQueryParameter("dn"));
                    String taskTime = decodeBase64(uri.getQueryParameter("tt"));
                    // ppid must parse as an int and tt as a long. If tt fails, dept_id and
                    // dept_name are already in the bundle, but the bundle is dropped because the
                    // method returns before starting anything.
                    try {
                        bn.putInt("ppid", Integer.parseInt(ppid));
                        bn.putString("dept_id", departMentId);
                        bn.putString("dept_name", departMentName);
                        bn.putLong("task_time", Long.parseLong(taskTime));
                    } catch (NumberFormatException e) {
                        showToast("启动参数异常！");
                        finish();
                        return;
                    }
                } else {
                    canParse = false;
                }
                break;
            case 5:
                if (TextUtils.isEmpty(version) || "1".equals(version)) {
                    // The process id and name are passed as text without checks.
                    bn.putString("processId", decodeBase64(uri.getQueryParameter("id")));
                    bn.putString("processName", decodeBase64(uri.getQueryParameter("nm")));
                } else {
                    canParse = false;
                }
                break;
            default:
                canParse = false;
                break;
        }

        if (!canParse) {
            // After this toast the link is still forwarded, carrying only the fields read so far.
            Toast.makeText(this, "请升级最新版本使用该功能", Toast.LENGTH_SHORT).show();
        }

        Intent i = new Intent(this, StartupActivity.class);
        // startup_type 1 is the same route onCreate uses when it forwards an existing msg_info
        // bundle.
        i.putExtra("startup_type", 1);
        i.putExtra("msg_info", bn);
        startActivity(i);
        finish();
    }

    private String decodeBase64(String part) {
        // Every link parameter is URL-safe Base64. The bytes are turned into text with the
        // platform default charset, which is UTF-8 on Android.
        // A value that is not valid Base64 is treated as missing.
        if (part == null) {
            return null;
        }
        try {
            return new String(Base64.decode(part, Base64.URL_SAFE));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Used by every rejection path just before the activity finishes.
     */
    protected void showToast(String reminderInfo) {
        Toast.makeText(this, reminderInfo, Toast.LENGTH_SHORT).show();
    }
}
