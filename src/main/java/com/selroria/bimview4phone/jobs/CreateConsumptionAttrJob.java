/*
 * Posts a new consumption attribute. The result event carries the server outcome, the original
 * argument and, on success, the id string the server returned.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Creates a custom consumption attribute (a name or unit); the result carries the new id and the
 * argument it was made from.
 */
public class CreateConsumptionAttrJob extends ParamJob {
    public CreateConsumptionAttrJob(ConsumptionEntity.CreateConsumptionAttrArg arg) {
        super(arg);
    }

    public interface Api {
        @POST("rs/bvm/consumptionattr/create")
        Call<String> create(@Body ConsumptionEntity.CreateConsumptionAttrArg arg) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ConsumptionEntity.CreateConsumptionAttrResult res = new ConsumptionEntity.CreateConsumptionAttrResult();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class, RestInvoker.getMethod(Api.class, "create", param), param);
        res.fill(result);
        // The argument is attached whether or not the call succeeded, so a listener can tell which
        // attribute the result belongs to.
        res.attrArg = (ConsumptionEntity.CreateConsumptionAttrArg) param;
        if (result.isSucc) {
            // On failure, id stays unset.
            res.id = (String) result.result;
        }
        return res;
    }
}
