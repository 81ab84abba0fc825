/*
 * Asks the document service for the download address of a cloud document. fetchDownloadUrl builds
 * a token from the argument's deptId and the current enterprise id. It then calls getMlDownloadUrl
 * with the fileId through the token-carrying proxy call and returns the URL string in an
 * MlDownloadUrlRes.
 */
package com.selroria.mylubancommon.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.MlDownloadUrlEvent;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 获取云文档下载地址
 */
public class MlDownloadUrlJob extends ParamJob {

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getDownloadUrlJob(arg);
    }

    protected MlDownloadUrlEvent.MlDownloadUrlRes getDownloadUrlJob(Object objectArg) throws Throwable {
        MlDownloadUrlEvent.MlDownloadUrlArg arg = (MlDownloadUrlEvent.MlDownloadUrlArg) objectArg;
        return fetchDownloadUrl(arg);
    }

    public static MlDownloadUrlEvent.MlDownloadUrlRes fetchDownloadUrl(MlDownloadUrlEvent.MlDownloadUrlArg arg) {
        MlDownloadUrlEvent.MlDownloadUrlRes res = new MlDownloadUrlEvent.MlDownloadUrlRes();

        Class<MlDownloadUrl> restClass = MlDownloadUrl.class;
        // getMethodEx is given String.class so that it resolves the single-String
        // getMlDownloadUrl. The token is a separate argument to the proxy and is not one of the
        // REST method's parameters.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLWebMethodWithToken(restClass, RestInvoker.getMethodEx(restClass, "getMlDownloadUrl", String.class), RestUtil.convertToken(arg.deptId, SessionManager.getInstance().getCurrentEnterpriseId()), arg.fileId);

        res.fill(restResult);
        // The body is cast to String only on success. On failure downloadUrl stays unset and the
        // error comes from fill.
        if (restResult.isSucc) {
            res.downloadUrl = (String) restResult.result;
        }

        return res;
    }

    protected MlDownloadUrlJob() {
        super(null);
    }

    public interface MlDownloadUrl {

        /**
         * 获取云文档下载地址
         */
        @ServerName("myluban")
        @GET("rest/document/head/get/{fileId}")
        Call<String> getMlDownloadUrl(@Path("fileId") String fileId) throws Exception;
    }
}
