/*
 * Fetches the share details of one collaboration item from the bimco server. doExecute passes its
 * argument, a collaboration id string, to getCoShareDetail, which sends it as the {coid} path
 * value of a GET and returns a GetCoDetailShareEvent.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.libmodulebridge.events.GetCoDetailShareEvent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 获取分享协作接口
 */
public class GetCoDetailShareJob extends ParamJob {

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getCoShareDetail(arg);
    }

    public GetCoDetailShareJob(Object arg) {
        super(arg);
    }

    protected GetCoDetailShareEvent getCoShareDetail(Object arg) throws Throwable {
        GetCoDetailShareEvent result = new GetCoDetailShareEvent();

        // A non-String argument fails this cast before any request is sent.
        String coId = (String) arg;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getCoShareDetails", coId),
                coId);
        result.fill(restResult);
        if (result.isSucc) {
            // result.result is assigned only on success; on failure only the status copied by fill
            // and the error message are meaningful.
            result.result = (GetCoDetailShareEvent.CoShareDetails) restResult.result;
        } else {
            // A null server message is replaced by a fixed default text, so errMsg is non-null
            // whenever this failure branch runs.
            result.errMsg = restResult.errMsg == null ? "获取分享协作详情信息失败" : restResult.errMsg;
        }

        return result;
    }

    public static interface Rest {
        @ServerName("bimco")
        @GET("rs/co/getCoShareDetails/{coid}")
        public Call<GetCoDetailShareEvent.CoShareDetails> getCoShareDetails(
                @Path("coid") String coId) throws Exception;
    }

}
