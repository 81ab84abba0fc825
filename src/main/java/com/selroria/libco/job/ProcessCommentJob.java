/*
 * Posts a ProcessCommentParam to approval/task/comment and returns a ProcessCommentResult holding
 * only the outcome; the response body, typed Object, is dropped.
 */
package com.selroria.libco.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Adds a comment to an approval copied to the user.
 */
public class ProcessCommentJob extends ParamJob {
    public ProcessCommentJob(ProcessEntity.ProcessCommentParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.ProcessCommentResult result = new ProcessEntity.ProcessCommentResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "commentProcess", ProcessEntity.ProcessCommentParam.class), param);
        // No payload is copied, so callers learn nothing beyond success and whatever error
        // restResult carries.
        result.fill(restResult);
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @POST("approval/task/comment")
        Call<Object> commentProcess(@Body ProcessEntity.ProcessCommentParam param) throws Exception;
    }
}
