/*
 * Asks the server whether a newer client build exists and packs the outcome into a
 * CheckAppUpdateResV2. doExecute starts with no host, so checkAppUpdate uses the checkAppUpdate
 * REST method, whose endpoint comes from ServerAddrMgr. If that call answers HTTP 404, it recurses
 * once against the "LBBV" host using checkAppUpdateOld. A failure whose error infoCode is 1004 is
 * still reported as success.
 */
package com.selroria.lbcommon.business.update;

import com.selroria.lbcommon.business.login.AccountSetEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.exception.LbExceptionHandler;
import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Description:版本检查job
 */
public class CheckAppUpdateJob extends ParamJob<AccountSetEvent.CheckAppUpdateResV2> {
    public CheckAppUpdateJob(CheckAppUpdateParam.CheckAppUpdatArg checkAppUpdatArg) {
        super(checkAppUpdatArg);
    }

    @Override
    protected AccountSetEvent.CheckAppUpdateResV2 doExecute(Object o) throws Throwable {
        // A null host picks the primary API; the job's parameter is expected to be a
        // CheckAppUpdatArg.
        return checkAppUpdate((CheckAppUpdateParam.CheckAppUpdatArg) o, null);
    }

    public static AccountSetEvent.CheckAppUpdateResV2 checkAppUpdate(CheckAppUpdateParam.CheckAppUpdatArg arg, String serverHost) {
        AccountSetEvent.CheckAppUpdateResV2 res = new AccountSetEvent.CheckAppUpdateResV2();
        String methodName = "checkAppUpdate";
        // A non-null host means this is the fallback call, so the older path on the "LBBV" server
        // is used.
        if (null != serverHost) {
            methodName = "checkAppUpdateOld";
        }
        Method method = RestInvoker.getMethod(IRestAPI.class, methodName, arg);

        String endpoint = serverHost;
        // Only the primary call asks ServerAddrMgr for an endpoint; the fallback uses the host it
        // was given.
        if (null == endpoint) {
            endpoint = ServerAddrMgr.Instance().getRestEndpoint(method);
        }

        RestInvoker invoker = new LbRestMethodProxy.BVRestMethod(endpoint, new LbExceptionHandler());
        invoker.enableHandleException(false);
        RestInvoker.RestResult result = invoker.run(IRestAPI.class, arg, method);
        res.success = result.isSucc;

        res.errMsg = result.errMsg;
        res.httpStatusCode = result.httpStatusCode;
        if (result.isSucc) {
            res.data = (CheckAppUpdateParam.CheckAppUpdateRes) result.result;
        } else {
            // The fallback is tried only when serverHost is null, so there is at most one retry
            // and no endless recursion.
            if (HttpURLConnection.HTTP_NOT_FOUND == result.httpStatusCode && null == serverHost) {
                String bvHost = ServerAddrMgr.Instance().get("LBBV");
                // The fallback's result replaces res entirely.
                res = checkAppUpdate(arg, bvHost);
            }

            // 错误码1004视为检查成功
            if (invoker.getLastException() != null && invoker.getLastException().infoCode == 1004) {
                res.success = true;
            }
        }
        return res;
    }

    public interface IRestAPI {
        @POST("rs/common/clientupdate/checkAppUpdate")
        @ServerName("pdscommon")
        Call<CheckAppUpdateParam.CheckAppUpdateRes> checkAppUpdate(@Body CheckAppUpdateParam.CheckAppUpdatArg arg);

        @POST("rs/sl/clientupdate/checkAppUpdate")
        @ServerName("LBBV")
        Call<CheckAppUpdateParam.CheckAppUpdateRes> checkAppUpdateOld(@Body CheckAppUpdateParam.CheckAppUpdatArg arg);
    }

}
