/*
 * Fetches the approval filter groups from the LBprocess service and returns them in a FilterResult
 * that records the call outcome either way. Only on success are dynamicGroups and depId set and
 * the result stored in FilterCache under ModuleType.APPROVAL.
 */
package com.selroria.libco.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.cache.FilterCache;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.jobs.FilterConditionJob;
import com.selroria.mylubancommon.module2.ModuleType;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The filter groups of the approval lists for the enterprise in param.deptId; cached in
 * FilterCache on success.
 */
public class GetApprovalFilterConditionJob extends FilterConditionJob {
    public GetApprovalFilterConditionJob(FilterConditionEvent.BaseFilterRequestParam param) {
        super(param);
    }

    @Override
    protected FilterConditionEvent.FilterResult filter(Object param) throws Throwable {
        FilterConditionEvent.FilterResult result = new FilterConditionEvent.FilterResult();
        // The parameter must be a BaseFilterRequestParam; any other type throws ClassCastException
        // here, before any request is made.
        FilterConditionEvent.BaseFilterRequestParam requestParam = (FilterConditionEvent.BaseFilterRequestParam) param;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getFilter", FilterConditionEvent.BaseFilterRequestParam.class), requestParam);
        result.fill(restResult);
        if (restResult.isSucc) {
            // The cast is unchecked, so a payload of another element type would only fail later,
            // when elements are read. depId is set before caching so the cached entry records
            // which department it came from.
            result.dynamicGroups = (List<Common.DynamicGroup>) restResult.result;
            result.depId = requestParam.deptId;
            FilterCache.getInstance().saveResult(result, ModuleType.APPROVAL);
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @POST("approval/common/queryFilter")
        Call<List<Common.DynamicGroup>> getFilter(@Body FilterConditionEvent.BaseFilterRequestParam param) throws Exception;
    }
}
