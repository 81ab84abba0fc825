/*
 * Posts the given arg to the tjQdDims endpoint and returns the dimension list in a GetQdDimResult.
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
 * Loads the calculation items of a civil (土建) component, narrowed by its name (attrName).
 */
public class GetTjQdDimJob extends ParamJob {
    public GetTjQdDimJob(ConsumptionEntity.GetTjQdDimArg arg) {
        super(arg);
    }

    public interface Api {
        @POST("rs/bvm/consumption/tjQdDims")
        Call<ArrayList<ConsumptionEntity.QdDim>> getQdDims(@Body ConsumptionEntity.GetTjQdDimArg arg) throws Exception;
    }

    /**
     * Static, so it can be used without a job instance; doExecute only casts its param and
     * delegates here, so both paths give the same result.
     */
    public static ConsumptionEntity.GetQdDimResult fetchQdDim(ConsumptionEntity.GetTjQdDimArg arg) {
        ConsumptionEntity.GetQdDimResult res = new ConsumptionEntity.GetQdDimResult();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethod(Api.class, "getQdDims", ConsumptionEntity.GetTjQdDimArg.class), arg);
        res.fill(result);
        if (result.isSucc) {
            // qdDimList stays unset when the call fails, so callers need to check isSucc first.
            res.qdDimList = (ArrayList<ConsumptionEntity.QdDim>) result.result;
        }
        return res;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        // The job param must be a GetTjQdDimArg, or the cast throws ClassCastException.
        return fetchQdDim((ConsumptionEntity.GetTjQdDimArg) param);
    }
}
