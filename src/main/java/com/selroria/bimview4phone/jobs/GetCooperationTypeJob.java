/*
 * Supplies the cooperation type list and uses TroubleConfig as an in-memory cache: the static
 * fetchCooperationType either answers from it or calls the coTypes endpoint and stores the answer
 * back. doExecute only reads isRefresh, so the job argument must be a
 * GetCooperationTypeEvent.Param.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.config.TroubleConfig;
import com.selroria.bimview4phone.events.GetCooperationTypeEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 协作类型列表
 */
public class GetCooperationTypeJob extends ParamJob {

    public GetCooperationTypeJob(Object arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return fetchCooperationType(((GetCooperationTypeEvent.Param) arg).isRefresh);
    }

    /**
     * The types kept in TroubleConfig answer unless a refresh is asked for or none are kept yet.
     */
    public static GetCooperationTypeEvent fetchCooperationType(boolean isRefresh) {
        GetCooperationTypeEvent result = new GetCooperationTypeEvent();
        if (!isRefresh && !TroubleConfig.getInstance().coTypes.isEmpty()) {
            // A cache hit sets isSucc by hand, since there is no REST result to pass to fill.
            result.isSucc = true;
            result.result = TroubleConfig.getInstance().coTypes;
            return result;
        }
        // getCoTypes takes no parameters, so null is passed for the lookup and no call arguments
        // follow.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getCoTypes", null));
        result.fill(restResult);
        if (restResult.isSucc) {
            result.result = (List<GetCooperationTypeEvent.CoTypeVo>) restResult.result;
            // The cache is replaced only on success, so a failed refresh keeps the old list; a
            // stored empty list fails the isEmpty check, so the next call without refresh asks the
            // server again.
            TroubleConfig.getInstance().coTypes = result.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("bimco")
        @GET("rs/co/coTypes")
        Call<List<GetCooperationTypeEvent.CoTypeVo>> getCoTypes() throws Exception;
    }
}
