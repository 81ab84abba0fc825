/*
 * Fetches the detail of one progress photo entry by progress ID through a GET path parameter and
 * wraps the response in a GetProgressPhotoInfoEvent.Result.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.events.GetProgressPhotoInfoEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 获取进度图片信息
 */
public class GetProgressPhotoInfoJob extends ParamJob {

    public GetProgressPhotoInfoJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return queryProgressPhotoInfo(param);
    }

    protected GetProgressPhotoInfoEvent.Result queryProgressPhotoInfo(Object param) throws Throwable {
        RestInvoker.RestResult restResult;
        // The job parameter must be a GetProgressPhotoInfoEvent.RequestParam; any other type
        // throws ClassCastException here.
        GetProgressPhotoInfoEvent.RequestParam p = (GetProgressPhotoInfoEvent.RequestParam) param;
        restResult = LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethod(Rest.class, "GetProgressPhotoInfo", p.progressId), p.progressId);
        GetProgressPhotoInfoEvent.Result result = new GetProgressPhotoInfoEvent.Result();
        result.fill(restResult);
        if(result.isSucc) {
            result.progressPhotoInfo = (GetProgressPhotoInfoEvent.ReponseResult) restResult.result;
        }

        // Set after the call and regardless of success, so every result, failed ones included,
        // carries the ID it was requested for.
        result.progressId = p.progressId;
        return result;
    }

    public interface Rest {
        @ServerName("LBBV")
        @GET("rs/bvm/progress/photo/progressPhotoDetail/{progressId}")
        Call<GetProgressPhotoInfoEvent.ReponseResult> GetProgressPhotoInfo(@Path("progressId") String progressId) throws Exception;
    }
}
