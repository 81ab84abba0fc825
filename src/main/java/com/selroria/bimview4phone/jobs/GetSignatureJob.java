/*
 * Asks the "bimco" server for the signature info of the given coid and wraps it in a
 * GetSignatureEvent.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.previewpdf.GetSignatureEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The signature image the user registered last; fails when the user has none.
 */
public class GetSignatureJob extends ParamJob {

    /**
     * The coid passed here becomes the job param and is sent as the coid query parameter.
     */
    public GetSignatureJob(String coid) {
        super(coid);
    }

    public interface Rest {
        @ServerName("bimco")
        @GET("rs/co/signature")
        Call<GetSignatureEvent.SignInfo> getSignature(@Query("coid") String coid) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        GetSignatureEvent res = new GetSignatureEvent();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getSignature", String.class), param);
        // After fill, result is set only on success, so a failed call returns an event whose
        // result is unset.
        res.fill(result);
        if (result.isSucc) {
            // The cast assumes the response body type that getSignature declares.
            res.result = (GetSignatureEvent.SignInfo) result.result;
        }
        return res;
    }
}
