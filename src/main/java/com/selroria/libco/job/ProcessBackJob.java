/*
 * Posts a ProcessBackParam to approval/task/back and reports only the outcome in a
 * ProcessBackResult; the reply body is declared as Object and never read.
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
 * Sends the current task back to an earlier node.
 */
public class ProcessBackJob extends ParamJob {
    public ProcessBackJob(ProcessEntity.ProcessBackParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.ProcessBackResult result = new ProcessEntity.ProcessBackResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "backProcess", ProcessEntity.ProcessBackParam.class), param);
        // ChooseBackProcessNodeActivity's handler for ProcessBackResult shows this error, or on
        // success flags refreshes and closes the screen.
        result.fill(restResult);
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @POST("approval/task/back")
        Call<Object> backProcess(@Body ProcessEntity.ProcessBackParam param) throws Exception;
    }
}
