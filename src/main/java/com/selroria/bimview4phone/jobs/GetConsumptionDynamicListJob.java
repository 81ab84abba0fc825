/*
 * Posts a GetConsumptionDynamicListParam to the dynamicList endpoint and returns the
 * ConsumptionDynamicInfo list it gets in a GetConsumptionDynamicListResult. The paging values
 * travel inside the param object, which the job sends on as it was given.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 消耗量录入动态，按更新时间分页
 */
public class GetConsumptionDynamicListJob extends ParamJob {

    public GetConsumptionDynamicListJob(ConsumptionEntity.GetConsumptionDynamicListParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        ConsumptionEntity.GetConsumptionDynamicListResult result = new ConsumptionEntity.GetConsumptionDynamicListResult();
        // getMethod is given the argument object to find getDynamicList, and the same object is
        // then sent as the body.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getDynamicList", arg), arg);
        result.fill(restResult);
        // Only success is checked; an empty body leaves the list null, which callers must tell
        // apart from an empty page.
        if (restResult.isSucc) {
            result.consumptionDynamicList = (List<ConsumptionEntity.ConsumptionDynamicInfo>) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBBV")
        @POST("rs/bvm/consumption/dynamicList")
        Call<List<ConsumptionEntity.ConsumptionDynamicInfo>> getDynamicList(@Body ConsumptionEntity.GetConsumptionDynamicListParam param) throws Exception;
    }
}
