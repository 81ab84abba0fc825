/*
 * Posts a delete request for a set of consumption attribute ids and returns a result event filled
 * from the call.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Deletes custom consumption attributes by id; a success reports the deleted ids.
 */
public class DeleteConsumptionAttrJob extends ParamJob {
    public DeleteConsumptionAttrJob(ConsumptionEntity.DeleteConsumptionAttrArg arg) {
        super(arg);
    }

    public interface Api {
        @POST("rs/bvm/consumptionattr/delete")
        Call<ResponseBody> delete(@Body ConsumptionEntity.DeleteConsumptionAttrArg arg) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ConsumptionEntity.DeleteConsumptionAttrResult res = new ConsumptionEntity.DeleteConsumptionAttrResult();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class, RestInvoker.getMethod(Api.class, "delete", param), param);
        res.fill(result);
        if (result.isSucc) {
            // ids is set only after a confirmed delete, so a listener removes attributes locally
            // only on success. These are the ids that were sent; the response body is not read.
            res.ids = ((ConsumptionEntity.DeleteConsumptionAttrArg) param).ids;
        }
        return res;
    }
}
