/*
 * Posts the request's arg to the revitQdKeys endpoint and returns the key list with the call
 * status filled in.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Loads the bill keys applied to a Revit component; the result carries the models it was asked
 * for.
 */
public class GetRevitQdKeyJob extends ParamJob {
    public GetRevitQdKeyJob(ConsumptionEntity.GetRevitQdKeyParam param) {
        super(param);
    }

    public interface Api {
        @POST("rs/bvm/consumption/revitQdKeys")
        Call<ArrayList<String>> getKeys(@Body ConsumptionEntity.GetRevitQdKeyArg arg) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        // The job's param must be a GetRevitQdKeyParam; only its arg field is sent as the body.
        ConsumptionEntity.GetRevitQdKeyParam p = (ConsumptionEntity.GetRevitQdKeyParam) param;
        ConsumptionEntity.GetRevitQdKeyResult res = new ConsumptionEntity.GetRevitQdKeyResult();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class, RestInvoker.getMethod(Api.class, "getKeys", p.arg), p.arg);
        res.fill(result);
        // This is set before the success check, so a failed result also carries the request param
        // that produced it.
        res.param = p;
        if (result.isSucc) {
            // On failure revitQdKeys stays unset.
            res.revitQdKeys = (ArrayList<String>) result.result;
        }
        return res;
    }
}
