/*
 * Posts a trends query to the LBBV server and returns a fresh TrendsResult: fill receives the raw
 * call outcome, and on success only total and trends are copied from the page the server sent.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libmodulebridge.events.GetDynamicStateEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 资料动态列表，以上一页末条（用户、时间、工程）为游标分页
 */
public class GetDynamicStateJob extends ParamJob {

    public GetDynamicStateJob(GetDynamicStateEvent.SearchAllTrendsQueryParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        GetDynamicStateEvent.TrendsResult result = new GetDynamicStateEvent.TrendsResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "searchAllTrends", arg), arg);
        result.fill(restResult);
        if (restResult.isSucc) {
            // Fields of the server's page other than total and trends do not reach the returned
            // result.
            GetDynamicStateEvent.TrendsResult page = (GetDynamicStateEvent.TrendsResult) restResult.result;
            result.total = page.total;
            result.trends = page.trends;
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBBV")
        @POST("rs/bvm/trends/searchAllTrends")
        Call<GetDynamicStateEvent.TrendsResult> searchAllTrends(@Body GetDynamicStateEvent.SearchAllTrendsQueryParam param) throws Exception;
    }
}
