/*
 * Fetches the operation records of one problem, given by coid, from the boss server. It returns
 * them in a GetProblemTrendsParam that carries the REST status.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.events.GetProblemTrendsParam;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 问题动态（操作记录）
 */
public class GetProblemTrendsJob extends ParamJob {

    public GetProblemTrendsJob(GetProblemTrendsParam.Arg param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        GetProblemTrendsParam result = new GetProblemTrendsParam();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "getTrends", String.class), ((GetProblemTrendsParam.Arg) param).coid);
        result.fill(restResult);
        // On failure result.result stays unset, so receivers should check isSucc before reading
        // the list.
        if (result.isSucc) {
            result.result = (List<GetProblemTrendsParam.OperationInfo>) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("boss")
        @GET("rs/problem/trends/{coid}")
        Call<List<GetProblemTrendsParam.OperationInfo>> getTrends(@Path("coid") String coid);
    }
}
