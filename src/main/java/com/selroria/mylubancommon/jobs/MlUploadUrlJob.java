/*
 * Requests an upload address for a cloud document. fetchUploadUrl builds a token from the
 * argument's projectId and the current enterprise id, then posts the whole MlUploadUrlArg as the
 * body of applyMlUploadUrl. The server's UploadUrlResult is returned in an MlUploadUrlRes.
 */
package com.selroria.mylubancommon.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.MlUploadUrlEvent;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 获取云文档上传地址
 */
public class MlUploadUrlJob extends ParamJob {

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getUploadUrlJob(arg);
    }

    protected MlUploadUrlEvent.MlUploadUrlRes getUploadUrlJob(Object objectArg) throws Throwable {
        MlUploadUrlEvent.MlUploadUrlArg arg = (MlUploadUrlEvent.MlUploadUrlArg) objectArg;
        return fetchUploadUrl(arg);
    }

    public static MlUploadUrlEvent.MlUploadUrlRes fetchUploadUrl(MlUploadUrlEvent.MlUploadUrlArg arg){
        MlUploadUrlEvent.MlUploadUrlRes res = new MlUploadUrlEvent.MlUploadUrlRes();

        Class<MlUploadUrl> restClass = MlUploadUrl.class;
        // The method is resolved by its MlUploadUrlArg parameter type. The same arg object
        // supplies the projectId for the token and is also sent as the request body.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLWebMethodWithToken(restClass,RestInvoker.getMethodEx(restClass,"applyMlUploadUrl", MlUploadUrlEvent.MlUploadUrlArg.class), RestUtil.convertToken(arg.projectId, SessionManager.getInstance().getCurrentEnterpriseId()), arg);

        res.fill(restResult);
        // uploadUrlResult is set only on success. Otherwise the caller reads the error from the
        // fields that fill set.
        if (restResult.isSucc) {
            res.uploadUrlResult = (MlUploadUrlEvent.UploadUrlResult) restResult.result;
        }

        return res;
    }

    protected MlUploadUrlJob() {
        super(null);
    }

    public interface MlUploadUrl{

        /**
         * 获取云文档上传地址
         */
        @ServerName("myluban")
        @POST("rest/document/uploadUrl/get")
        Call<MlUploadUrlEvent.UploadUrlResult> applyMlUploadUrl(@Body MlUploadUrlEvent.MlUploadUrlArg arg) throws Exception;
    }
}
