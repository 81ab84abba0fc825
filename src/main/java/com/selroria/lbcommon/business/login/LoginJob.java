/*
 * Runs the login sequence in a background job. It resets cookies, makes sure the server-address
 * list is loaded, checks for an app update, and then hands the shared LoginRes to
 * CasAuthMgr.bvLogin. checkUpdate decides whether login continues: a null return means go on, and
 * a non-null result is returned to the caller as it is. Any exception is caught, and its message
 * becomes errMsg, or its toString when the message is null or empty. isSucc is left false in that
 * case.
 */
package com.selroria.lbcommon.business.login;

import com.selroria.lbcommon.business.update.CheckAppUpdateJob;
import com.selroria.lbcommon.business.update.CheckAppUpdateParam;
import com.selroria.lbcommon.network.UnifiedAuth.CasAuthMgr;
import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.common.AppStrings;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.lubanmobile.util.Logger;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 登录Job
 *
 */
public class LoginJob extends ParamJob<LoginEvent.LoginRes> {
    protected static final String SERVER_ADDR_ERROR = "连接服务器失败，请检查服务器地址配置是否正确！";

    public LoginJob(LoginEvent.LoginArg mParam) {
        super(mParam);
    }

    @Override
    protected LoginEvent.LoginRes doExecute(Object param) throws Throwable {
        return doLogin(param);
    }

    protected String formatFriendlyPrompt(int httpStatusCode) {
        // -1 means there is no HTTP status, so the generic message is shown; any real status code
        // points at the server address setting.
        return (httpStatusCode != -1) ? SERVER_ADDR_ERROR : AppStrings.defaultErrorMsg;
    }

    private LoginEvent.LoginRes checkUpdate(boolean isTryUpgradeApp, LoginEvent.LoginArg loginArg, LoginEvent.LoginRes res) {
        // A cancelled job returns res unchanged, which is non-null, so login stops.
        if (!isCancelled()) {
            String checkUrl = null;
            if (isTryUpgradeApp) {
                checkUrl = ServerAddrMgr.Instance().get("CAS");
            }
            if (checkUrl != null) {
                // This runs only after the address list returned 404: a CAS address ending in /pds
                // ends in /LBBV instead. replaceAll replaces every match, not just the ending.
                if (checkUrl.endsWith("/pds")) {
                    checkUrl = checkUrl.replaceAll("/pds", "/LBBV");
                } else if (checkUrl.endsWith("/lbbv")) {
                    checkUrl = checkUrl.replaceAll("/lbbv", "/LBBV");
                }
            }

            AccountSetEvent.CheckAppUpdateResV2 updateRes = CheckAppUpdateJob.checkAppUpdate(new
                    CheckAppUpdateParam.CheckAppUpdatArg(loginArg), checkUrl);
            if (updateRes.success) {
                res.checkAppUpdateRes = updateRes.data;
                // A forced update stops login: res is returned with isSucc true and the update
                // data attached.
                if (updateRes.data != null && updateRes.data.forced) {
                    res.isSucc = updateRes.success;
                    res.errMsg = updateRes.errMsg;
                } else {
                    // Without a forced update, a prior 404 means login fails with the address
                    // prompt. Otherwise, returning null lets login continue, and the optional
                    // update info stays on the res object that doLogin holds.
                    if (isTryUpgradeApp) {
                        res.isSucc = false;
                        res.checkAppUpdateRes = null;
                        res.errMsg = formatFriendlyPrompt(updateRes.httpStatusCode);
                        Logger.log("LoginJob", "exception getServerURLList and upgrade app both faild ！！");
                    } else {
                        res = null;
                    }
                }
            } else {
                Logger.log("CheckUpdate", "CheckAppUpdate failed,ignore this exception !");
                // The message is written to the shared res object, which bvLogin still receives.
                // Returning null continues login, even after a 404.
                res.errMsg = updateRes.errMsg;
                res = null;
            }
        }
        return res;
    }

    protected LoginEvent.LoginRes doLogin(Object param) {
        Logger.log("JobThread", getClass().getSimpleName() + " onExecute thread:" + Thread.currentThread().getName());
        LoginEvent.LoginArg loginArg = (LoginEvent.LoginArg) param;
        LoginEvent.LoginRes res = new LoginEvent.LoginRes();
        try {
            //重置所有请求的cookie
            OkHttpClientMgr.Instance().resetAllCookies();
            LoginEvent.GetServerUrlResult urlRes = GetServerUrlJob.getServerUrl();
            if (!urlRes.isSucc) {
                res.isSucc = false;
                res.errMsg = urlRes.errMsg;
            } else {
                //检查是否需要升级
                LoginEvent.LoginRes checkResult = checkUpdate(urlRes.isTryUpgradeApp, loginArg, res);
                // Only a null check result continues. res, possibly carrying update info or an
                // errMsg from the check, goes to bvLogin and is what the job returns.
                if (checkResult == null) {
                    //继续登录
                    CasAuthMgr.Instance().bvLogin(loginArg, this, true, res);
                }
            }
        } catch (Exception ex) {
            Logger.log("LoginJob", "unexpected exception occurs in login job.", ex);
            if (ex.getMessage() == null || ex.getMessage().isEmpty()) {
                res.errMsg = ex.toString();
            } else {
                res.errMsg = ex.getMessage();
            }
        }
        return res;
    }

    public interface Login {

        @GET("rs/casLogin/serverUrl")
        @ServerName("CAS")
        Call<List<LoginEvent.ServerAddr>> getServerURLList();
    }
}
