/*
 * Fetches one problem's detail by coid from the boss server. It returns the detail in a
 * GetProblemDetailParam, with the caller's retry value copied over and the REST status filled in.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.events.GetProblemDetailParam;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 问题详情
 */
public class GetProblemDetailJob extends ParamJob {

    public GetProblemDetailJob(GetProblemDetailParam.Arg param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        GetProblemDetailParam.Arg arg = (GetProblemDetailParam.Arg) param;
        GetProblemDetailParam result = new GetProblemDetailParam();
        // Copied before the request, so the retry value comes back whether or not the call
        // succeeds.
        result.retry = arg.retry;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "getDetail", String.class), arg.coid);
        result.fill(restResult);
        if (result.isSucc) {
            result.result = (GetProblemDetailParam.ProblemDetail) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("boss")
        @GET("rs/problem/detail/{coid}")
        Call<GetProblemDetailParam.ProblemDetail> getDetail(@Path("coid") String coid);
    }
}
