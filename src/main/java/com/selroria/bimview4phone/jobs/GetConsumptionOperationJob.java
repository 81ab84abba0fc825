/*
 * Gets the edit records of one consumption id with a GET call and returns them on a
 * GetConsumptionOperationEvent, which is itself the job's result.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetConsumptionOperationEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 一组消耗量的录入、编辑记录
 */
public class GetConsumptionOperationJob extends ParamJob {

    public GetConsumptionOperationJob(String consumptionId) {
        super(consumptionId);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        GetConsumptionOperationEvent result = new GetConsumptionOperationEvent();
        // The method is found by its String parameter type, and the id fills the {id} path
        // segment.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getOperations", String.class), arg);
        result.fill(restResult);
        // On failure the list stays unset; on success it may still be null if the body was empty.
        if (restResult.isSucc) {
            result.consumpOperationInfoList = (List<GetConsumptionOperationEvent.ConsumptionOperationInfo>) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBBV")
        @GET("rs/bvm/consumption/operation/{id}")
        Call<List<GetConsumptionOperationEvent.ConsumptionOperationInfo>> getOperations(@Path("id") String id) throws Exception;
    }
}
