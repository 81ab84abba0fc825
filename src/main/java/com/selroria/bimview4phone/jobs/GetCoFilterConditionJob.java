/*
 * Fetches the collaboration filter conditions for one department and caches them. filter casts its
 * argument to CollaborationFilterParam, wraps its deptId in a QueryFromBVToPC body and posts it to
 * the bimco server. On success, the dynamic groups and department id go onto the FilterResult,
 * which is saved to FilterCache under ModuleType.CO. Otherwise the result is returned as filled
 * and nothing is cached.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.cache.FilterCache;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.DynamicGroupEvent;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.jobs.FilterConditionJob;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GetCoFilterConditionJob extends FilterConditionJob {

    public GetCoFilterConditionJob(Object arg) {
        super(arg);
    }

    @Override
    protected FilterConditionEvent.FilterResult filter(Object arg) throws Throwable {
        FilterConditionEvent.FilterResult result = new FilterConditionEvent.FilterResult();

        FilterConditionEvent.CollaborationFilterParam filterParam = (FilterConditionEvent.CollaborationFilterParam) arg;
        // getMethod is given the body's class, QueryFromBVToPC, to find getCoQueryFilter; the body
        // is built from deptId alone.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethod(GetCoFilterCondition.class,
                RestInvoker.getMethod(GetCoFilterCondition.class,
                        "getCoQueryFilter", DynamicGroupEvent.QueryFromBVToPC.class),
                new DynamicGroupEvent.QueryFromBVToPC(filterParam.deptId));
        result.fill(restResult);
        // The test reads restResult directly, so caching does not depend on fill having set the
        // result's own flag.
        if (restResult.isSucc) {
            result.dynamicGroups = (List<Common.DynamicGroup>) restResult.result;
            result.depId = filterParam.deptId;
            //save result
            FilterCache.getInstance().saveResult(result, ModuleType.CO);
        }
        return result;
    }

    public static interface GetCoFilterCondition {
        @ServerName("bimco")
        @POST("rs/co/coQueryFilter")
        public Call<List<Common.DynamicGroup>> getCoQueryFilter(
                @Body DynamicGroupEvent.QueryFromBVToPC demandParam)
                throws Exception;
    }

}
