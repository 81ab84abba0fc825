/*
 * Fetches the project search conditions for one department and caches them. filter receives a
 * BimFilterParam and sends its deptId as a path segment of a GET request through
 * LbRestMethodProxy. It then passes the call's outcome to fill on a new FilterResult. On success,
 * the returned dynamic groups and the department id are put on the result, which is then saved to
 * FilterCache under ModuleType.PROJ.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.cache.FilterCache;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.jobs.FilterConditionJob;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class GetBIMFilterConditionJob extends FilterConditionJob {

    public GetBIMFilterConditionJob(FilterConditionEvent.BimFilterParam arg) {
        super(arg);
    }

    @Override
    protected FilterConditionEvent.FilterResult filter(Object arg) throws Throwable {
        FilterConditionEvent.FilterResult result = new FilterConditionEvent.FilterResult();

        FilterConditionEvent.BimFilterParam filterParam = (FilterConditionEvent.BimFilterParam) arg;
        // getMethod finds getProjectSearchCondition by its single String parameter type, and
        // deptId becomes the {deptId} path value of the request.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethod(GetBIMFilterCondition.class,
                RestInvoker.getMethod(GetBIMFilterCondition.class,
                        "getProjectSearchCondition", String.class),
                filterParam.deptId);
        result.fill(restResult);
        if (restResult.isSucc) {
            result.dynamicGroups = (List<Common.DynamicGroup>) restResult.result;
            // depId is set before saveResult so the cached entry records which department its
            // groups belong to; when the call fails, nothing is cached and the result is returned
            // as filled.
            result.depId = filterParam.deptId;
            //save result
            FilterCache.getInstance().saveResult(result, ModuleType.PROJ);
        }
        return result;
    }

    public static interface GetBIMFilterCondition {
        @GET("rs/bvm/projectinfo/searchCondition/{deptId}")
        public Call<List<Common.DynamicGroup>> getProjectSearchCondition(
                @Path("deptId") String deptId)
                throws Exception;
    }

}
