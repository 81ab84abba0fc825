/*
 * Makes one parameterless GET to the boss server for the general output figures. It returns a
 * GetOutPutGeneralDataResult that carries the REST status, plus the body only when the call
 * succeeded.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.events.OutPutGeneralEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 企业本年计划产值与实际产值
 */
public class GetOutputGeneralDataJob extends ParamJob {

    public GetOutputGeneralDataJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        OutPutGeneralEvent.GetOutPutGeneralDataResult result = new OutPutGeneralEvent.GetOutPutGeneralDataResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getOutputGeneral", null));
        result.fill(restResult);
        // On failure outPutGeneralInfo stays unset, and only the status fields set by fill
        // describe the error.
        if (result.isSucc) {
            result.outPutGeneralInfo = (OutPutGeneralEvent.OutPutGeneralInfo) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("boss")
        @GET("rs/output/general")
        Call<OutPutGeneralEvent.OutPutGeneralInfo> getOutputGeneral();
    }
}
