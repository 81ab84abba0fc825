/*
 * Posts a ProcessCancelParam to approval/form/cancel and returns a ProcessCancelResult holding
 * only the outcome of the call; no payload is kept.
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
 * Cancels an approval, by its serial number; only its creator may.
 */
public class ProcessCancelJob extends ParamJob {
    public ProcessCancelJob(ProcessEntity.ProcessCancelParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.ProcessCancelResult result = new ProcessEntity.ProcessCancelResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "cancelProcess", ProcessEntity.ProcessCancelParam.class), param);
        // Nothing here checks who the caller is. Any refusal comes back from the server in
        // restResult and reaches the caller through fill.
        result.fill(restResult);
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @POST("approval/form/cancel")
        Call<Object> cancelProcess(@Body ProcessEntity.ProcessCancelParam param) throws Exception;
    }
}
