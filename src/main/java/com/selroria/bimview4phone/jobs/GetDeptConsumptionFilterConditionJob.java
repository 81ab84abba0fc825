/*
 * Fills in the filter step of FilterConditionJob for consumption: filter posts a
 * DeptConsumptionFilterParam to the filterCondition endpoint and returns the dynamic groups on a
 * FilterResult.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.jobs.FilterConditionJob;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 消耗量筛选条件（type 1 数据统计，2 录入动态），部门或工程（ppid）范围
 */
public class GetDeptConsumptionFilterConditionJob extends FilterConditionJob {

    public GetDeptConsumptionFilterConditionJob(Object arg) {
        super(arg);
    }

    @Override
    protected FilterConditionEvent.FilterResult filter(Object arg) throws Throwable {
        // The argument must be a DeptConsumptionFilterParam; the same object is used to find the
        // method and is sent as the request body.
        FilterConditionEvent.DeptConsumptionFilterParam param = (FilterConditionEvent.DeptConsumptionFilterParam) arg;
        FilterConditionEvent.FilterResult result = new FilterConditionEvent.FilterResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getFilterCondition", param), param);
        result.fill(restResult);
        if (restResult.isSucc) {
            result.dynamicGroups = (List<Common.DynamicGroup>) restResult.result;
            // depId is copied from the request only on success, so the result tells which
            // department its groups belong to; on failure it stays unset.
            result.depId = param.deptId;
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBBV")
        @POST("rs/bvm/consumption/filterCondition")
        Call<List<Common.DynamicGroup>> getFilterCondition(@Body FilterConditionEvent.DeptConsumptionFilterParam param) throws Exception;
    }
}
