/*
 * Posts a department statistic param to deptStatistic and returns the ConsumptionInfo list in the
 * same GetConsumptionStatisticResult that GetConsumptionInfoListJob uses for a project.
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
 * 部门的消耗量统计（按名称和单位汇总）
 */
public class GetDeptConsumptionJob extends ParamJob {

    public GetDeptConsumptionJob(ConsumptionEntity.GetDeptConsumptionStatisticParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        ConsumptionEntity.GetConsumptionStatisticResult result = new ConsumptionEntity.GetConsumptionStatisticResult();
        // The method is looked up by name and the argument object, which is then posted unchanged
        // as the body.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getDeptStatistic", arg), arg);
        result.fill(restResult);
        // Set only on success; a successful empty body still leaves the list null.
        if (restResult.isSucc) {
            result.consumptionInfoList = (List<ConsumptionEntity.ConsumptionInfo>) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBBV")
        @POST("rs/bvm/consumption/deptStatistic")
        Call<List<ConsumptionEntity.ConsumptionInfo>> getDeptStatistic(@Body ConsumptionEntity.GetDeptConsumptionStatisticParam param) throws Exception;
    }
}
