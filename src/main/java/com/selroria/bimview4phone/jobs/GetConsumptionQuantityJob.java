/*
 * Posts a GetConsumptionQuantityArg to the quantity endpoint and returns the BigDecimal answer on
 * a GetConsumptionQuantityResult.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.math.BigDecimal;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Computes the model quantity of the referenced components (for a calculation item when one is
 * given); the result carries the argument it answers.
 */
public class GetConsumptionQuantityJob extends ParamJob {
    public GetConsumptionQuantityJob(ConsumptionEntity.GetConsumptionQuantityArg arg) {
        super(arg);
    }

    public interface Api {
        @POST("rs/bvm/consumption/quantity")
        Call<BigDecimal> getQuantity(@Body ConsumptionEntity.GetConsumptionQuantityArg arg) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ConsumptionEntity.GetConsumptionQuantityResult res = new ConsumptionEntity.GetConsumptionQuantityResult();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class, RestInvoker.getMethod(Api.class, "getQuantity", param), param);
        res.fill(result);
        // Set before the success check, so even a failed answer can be matched to the request that
        // caused it.
        res.arg = (ConsumptionEntity.GetConsumptionQuantityArg) param;
        if (result.isSucc) {
            // An empty successful body becomes BigDecimal.ZERO, so number is never null after a
            // success; after a failure it keeps its default.
            res.number = result.result == null ? BigDecimal.ZERO : (BigDecimal) result.result;
        }
        return res;
    }
}
