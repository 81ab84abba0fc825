/*
 * Asks the LBBV server for the dynamic filter groups of one id and group key, both sent as path
 * values, and returns them in a FilterResult tagged with that group key and with the id as text.
 * Unlike the document filter job it writes nothing to a cache.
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
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 动态的筛选条件。DynamicFilterParam 的 int deptId 遮住了父类的 String deptId，Gson 不能把它写成
 * 请求体，所以企业id与分组键放在路径上。
 */
public class GetDyFilterConditionJob extends FilterConditionJob {

    public GetDyFilterConditionJob(Object arg) {
        super(arg);
    }

    @Override
    protected FilterConditionEvent.FilterResult filter(Object arg) throws Throwable {
        FilterConditionEvent.DynamicFilterParam param = (FilterConditionEvent.DynamicFilterParam) arg;
        FilterConditionEvent.FilterResult result = new FilterConditionEvent.FilterResult();
        // Both lookup classes are Integer to match getFilterCondition's boxed parameters; the int
        // deptId is boxed when it is passed here.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "getFilterCondition", Integer.class, Integer.class),
                param.deptId, param.groupKey);
        result.fill(restResult);
        if (restResult.isSucc) {
            result.dynamicGroups = (List<Common.DynamicGroup>) restResult.result;
            result.groupKey = param.groupKey;
            // The int id is turned into text so depId keeps its String form; for example 17
            // becomes "17".
            result.depId = String.valueOf(param.deptId);
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBBV")
        @GET("rs/bvm/trends/filterCondition/{epid}/{groupKey}")
        Call<List<Common.DynamicGroup>> getFilterCondition(@Path("epid") Integer epid, @Path("groupKey") Integer groupKey) throws Exception;
    }
}
