/*
 * Fetches the share URL info of one collaboration item. getCoShareUrl casts its argument to
 * GetCoShareUrlEvent.Arg and sends coid as the {coid} path value of a GET to the bimco server. On
 * success it returns the CoShareInfo together with the position taken from the argument.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetCoShareUrlEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 获取分享协作接口
 */
public class GetCoShareUrlJob extends ParamJob {

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getCoShareUrl(arg);
    }

    public GetCoShareUrlJob(Object arg) {
        super(arg);
    }

    protected GetCoShareUrlEvent getCoShareUrl(Object arg) throws Throwable {
        GetCoShareUrlEvent.Arg param = (GetCoShareUrlEvent.Arg) arg;
        GetCoShareUrlEvent result = new GetCoShareUrlEvent();

        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getShareInfo", param.coid),
                param.coid);
        result.fill(restResult);
        if (result.isSucc) {
            result.result = (GetCoShareUrlEvent.CoShareInfo) restResult.result;
            // The argument's postion is echoed back only on success; a failed result is not given
            // it.
            result.position = param.postion;
        }

        return result;
    }

    public static interface Rest {
        @ServerName("bimco")
        @GET("rs/co/getShareUrl/{coid}")
        public Call<GetCoShareUrlEvent.CoShareInfo> getShareInfo(
                @Path("coid") String coId) throws Exception;
    }

}
