/*
 * Posts a ProcessSubmitParam to approval/task/submit and returns a ProcessSubmitResult with only
 * the call outcome; the Object reply is ignored.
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
 * Passes the current task on to the next node (or submits a backed or canceled approval again).
 */
public class ProcessSubmitJob extends ParamJob {
    public ProcessSubmitJob(ProcessEntity.ProcessSubmitParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.ProcessSubmitResult result = new ProcessEntity.ProcessSubmitResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "submitProcess", ProcessEntity.ProcessSubmitParam.class), param);
        // All the data for the step travels in the param and the job makes no local checks, so an
        // invalid task or node surfaces only as a server failure.
        result.fill(restResult);
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @POST("approval/task/submit")
        Call<Object> submitProcess(@Body ProcessEntity.ProcessSubmitParam param) throws Exception;
    }
}
