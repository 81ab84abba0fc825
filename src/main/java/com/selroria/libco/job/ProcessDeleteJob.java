/*
 * Sends an HTTP DELETE to approval/form/{processId} with the id given to the constructor and
 * returns a ProcessDeleteResult holding only the outcome.
 */
package com.selroria.libco.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Path;

/**
 * Deletes a canceled or backed approval, by its id; only its creator may.
 */
public class ProcessDeleteJob extends ParamJob {
    public ProcessDeleteJob(String param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.ProcessDeleteResult result = new ProcessEntity.ProcessDeleteResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "deleteProcess", String.class), param);
        result.fill(restResult);
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @DELETE("approval/form/{processId}")
        Call<Object> deleteProcess(@Path("processId") String processId) throws Exception;
    }
}
