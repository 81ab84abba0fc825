/*
 * Loads one approval's detail with a GET on approval/form/{processId}/detail, using the id given
 * to the constructor. The ProcessDetail goes into the result only when the call succeeds, so
 * callers must check isSucc before reading detail.
 */
package com.selroria.libco.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The detail of an approval; the result's approvalRoles are the signed-in user's roles in it.
 */
public class GetProcessDetailJob extends ParamJob {
    public GetProcessDetailJob(String param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.GetProcessDetailResult result = new ProcessEntity.GetProcessDetailResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getProcessDetail", String.class), param);
        result.fill(restResult);
        if (restResult.isSucc) {
            result.detail = (ProcessEntity.ProcessDetail) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @GET("approval/form/{processId}/detail")
        Call<ProcessEntity.ProcessDetail> getProcessDetail(@Path("processId") String processId) throws Exception;
    }
}
