/*
 * Posts the argument to the quantity dimension endpoint and returns a GetQdDimResult holding the
 * returned list when the call succeeds.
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
 * Loads the calculation items (bill quantity dimensions) of a component subclass on a floor.
 */
public class GetQdDimJob extends ParamJob {
    public GetQdDimJob(ConsumptionEntity.GetQdDimArg arg) {
        super(arg);
    }

    public interface Api {
        @POST("rs/bvm/consumption/qdDims")
        Call<ArrayList<ConsumptionEntity.QdDim>> getQdDims(@Body ConsumptionEntity.GetQdDimArg arg) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ConsumptionEntity.GetQdDimResult res = new ConsumptionEntity.GetQdDimResult();
        // The argument object is given both to getMethod for the lookup and to the call as the
        // request body.
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class, RestInvoker.getMethod(Api.class, "getQdDims", param), param);
        res.fill(result);
        if (result.isSucc) {
            // The cast is to ArrayList, matching the Call type declared in Api, and is made only
            // on success.
            res.qdDimList = (ArrayList<ConsumptionEntity.QdDim>) result.result;
        }
        return res;
    }
}
