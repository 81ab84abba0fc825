/*
 * Makes sure the CAS server-address list is loaded before login, and records it in ServerAddrMgr
 * and the session. The list is fetched only while ServerAddrMgr reports it is not yet initialised.
 * LoginJob calls getServerUrl directly, and this job's doExecute only wraps it. A 404 from the
 * endpoint is not treated as an error; instead it flags the result so the caller can try an
 * app-upgrade check.
 */
package com.selroria.lbcommon.business.login;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.common.AppStrings;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.net.HttpURLConnection;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 获取地址Job
 *
 */
public class GetServerUrlJob extends ParamJob<LoginEvent.GetServerUrlResult> {

    public GetServerUrlJob() {
        super(null);
    }

    @Override
    protected LoginEvent.GetServerUrlResult doExecute(Object param) {
        return getServerUrl();
    }

    public static LoginEvent.GetServerUrlResult getServerUrl() {
        ServerAddrMgr sam = ServerAddrMgr.Instance();
        LoginEvent.GetServerUrlResult result = new LoginEvent.GetServerUrlResult();
        // Once the list is initialised, the method reports success without making any network
        // call.
        if (!sam.isServerURLListInitCompleted()) {
            RestInvoker.RestResult urlRes = LbRestMethodProxy
                    .callMethodForLogin(GetServerUrl.class, RestInvoker.getMethodEx(GetServerUrl.class, "getServerURLList"));
            if (urlRes.isSucc) {
                List<LoginEvent.ServerAddr> serverAddrList = (List<LoginEvent.ServerAddr>) urlRes.result;
                for (LoginEvent.ServerAddr sa : serverAddrList) {
                    // Every entry is checked before anything is stored, so one incomplete entry
                    // rejects the whole list and leaves the earlier state unchanged.
                    if (sa.serverName == null || sa.serverURL == null) {
                        result.isSucc = false;
                        result.errMsg = "服务器配置信息有误，请联系企业管理员";
                        return result;
                    }
                }
                // setServerAddr relies on the null check above, which guarantees that serverName
                // is set.
                GetServerUrlJob.setServerAddr((List<LoginEvent.ServerAddr>) urlRes.result);
                sam.initServerAddr((List<LoginEvent.ServerAddr>) urlRes.result);
            } else {
                // Example: a 404 sets isTryUpgradeApp and falls through to isSucc = true with the
                // server's errMsg. A 500 fails with the address message, and -1 fails with the
                // default message.
                if (urlRes.httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    result.errMsg = urlRes.errMsg;
                    result.isTryUpgradeApp = true;
                } else {
                    result.isSucc = false;
                    result.errMsg = (urlRes.httpStatusCode != -1) ? "连接服务器失败，请检查服务器地址配置是否正确！" : AppStrings.defaultErrorMsg;
                    return result;
                }
            }
        }
        result.isSucc = true;
        return result;
    }

    private static void setServerAddr(List<LoginEvent.ServerAddr> serverAddrList) {
        for (LoginEvent.ServerAddr saInfo : serverAddrList) {
            // The name is matched case-insensitively, so "PDS" also counts. If several entries
            // match, the last one's URL is kept.
            if (saInfo.serverName.toLowerCase().equals("pds")) {
                SessionManager.getInstance().setCasServerAddress(saInfo.serverURL);
            }
        }
    }

    /**
     * 获取服务器地址接口
     *
     */
    public interface GetServerUrl {
        @GET("rs/casLogin/serverUrl")
        @ServerName("CAS")
        Call<List<LoginEvent.ServerAddr>> getServerURLList() throws Exception;
    }
}
