/*
 * Overrides the filter step of FilterConditionJob: the department id from the request goes into
 * the GET path, the returned groups are put in a FilterResult, and a successful result is saved in
 * the FilterCache singleton under ModuleType.DOC before being returned.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.cache.FilterCache;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.jobs.FilterConditionJob;
import com.selroria.mylubancommon.module2.ModuleType;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Loads the document filter conditions of a department and caches them for the DOC module.
 */
public class GetDocFilterConditionJob extends FilterConditionJob {

    public GetDocFilterConditionJob(Object arg) {
        super(arg);
    }

    public interface Rest {
        @GET("rs/bvm/docinfo/docQueryFilter/{deptId}")
        Call<List<Common.DynamicGroup>> getDocQueryFilter(@Path("deptId") String deptId) throws Exception;
    }

    @Override
    protected FilterConditionEvent.FilterResult filter(Object arg) throws Throwable {
        FilterConditionEvent.FilterResult result = new FilterConditionEvent.FilterResult();
        // The argument must be a BaseFilterRequestParam; its String deptId is used both as the
        // path value and as the depId stamped on the result.
        String deptId = ((FilterConditionEvent.BaseFilterRequestParam) arg).deptId;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getDocQueryFilter", String.class), deptId);
        result.fill(restResult);
        if (restResult.isSucc) {
            result.dynamicGroups = (List<Common.DynamicGroup>) restResult.result;
            // depId is set before saveResult so the cached entry records which department its
            // groups belong to; a failed call saves nothing and leaves any earlier cached entry
            // untouched.
            result.depId = deptId;
            FilterCache.getInstance().saveResult(result, ModuleType.DOC);
        }
        return result;
    }
}
