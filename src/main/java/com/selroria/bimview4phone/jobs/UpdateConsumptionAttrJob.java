/*
 * Updates consumption attributes with a POST to the LBBV server and returns the outcome in an
 * UpdateConsumptionAttrResult.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class UpdateConsumptionAttrJob extends ParamJob {
    @Override protected Object doExecute(Object o) throws Throwable {
        return updateConsumptionAttr(o);
    }

    public interface UpdateConsumptionAttr {
        @ServerName("LBBV") @POST("rs/bvm/consumptionattr/update") Call<ResponseBody> updateattr(@Body ConsumptionEntity.UpdateConsumptionAttrArg arg) throws Exception;
    }
    
    public UpdateConsumptionAttrJob(Object o) {
        super(o);
    }

    /**
     * The input must be an UpdateConsumptionAttrArg, which is sent as the body. Only when the call
     * succeeds is that same argument object attached as attrArg, so a successful result carries
     * the values that were sent. On failure attrArg is left as constructed.
     */
    protected ConsumptionEntity.UpdateConsumptionAttrResult updateConsumptionAttr(Object o) throws Throwable {
        ConsumptionEntity.UpdateConsumptionAttrArg uArg = (ConsumptionEntity.UpdateConsumptionAttrArg)o;
        ConsumptionEntity.UpdateConsumptionAttrResult u = new ConsumptionEntity.UpdateConsumptionAttrResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(UpdateConsumptionAttr.class, RestInvoker.getMethod(UpdateConsumptionAttr.class, "updateattr", uArg), uArg);
        u.fill(restResult);
        if (restResult.isSucc) {
            u.attrArg = uArg;
        }
        return u;
    }
}
