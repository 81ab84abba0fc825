/*
 * Posts a project statistic param to projStatistic and returns the ConsumptionInfo list in a
 * GetConsumptionStatisticResult. GetDeptConsumptionJob returns the same result type and differs
 * only in its param and endpoint.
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
 * 工程的消耗量统计（按名称和单位汇总）
 */
public class GetConsumptionInfoListJob extends ParamJob {

    public GetConsumptionInfoListJob(ConsumptionEntity.GetProjConsumptionStatisticParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        ConsumptionEntity.GetConsumptionStatisticResult result = new ConsumptionEntity.GetConsumptionStatisticResult();
        // The method is looked up by name and the argument object, which is then posted unchanged
        // as the body.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getProjStatistic", arg), arg);
        result.fill(restResult);
        // Set only on success; a successful empty body still leaves the list null.
        if (restResult.isSucc) {
            result.consumptionInfoList = (List<ConsumptionEntity.ConsumptionInfo>) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBBV")
        @POST("rs/bvm/consumption/projStatistic")
        Call<List<ConsumptionEntity.ConsumptionInfo>> getProjStatistic(@Body ConsumptionEntity.GetProjConsumptionStatisticParam param) throws Exception;
    }
}
