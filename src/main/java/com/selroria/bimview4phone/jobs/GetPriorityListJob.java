/*
 * Supplies the collaboration priority list, either from the list held by the CollaborationCache
 * singleton or from a GET to the bimco server. doExecute passes the isRefresh flag of its Param to
 * fetchPriorityList, which refills that same cached list in place after a successful request.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.cache.CollaborationCache;
import com.selroria.bimview4phone.events.GetPriorityListEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 协作优先级列表
 */
public class GetPriorityListJob extends ParamJob {

    public GetPriorityListJob(Object arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return fetchPriorityList(((GetPriorityListEvent.Param) arg).isRefresh);
    }

    /**
     * The priorities kept in CollaborationCache answer unless a refresh is asked for or none are
     * kept yet.
     */
    public static GetPriorityListEvent fetchPriorityList(boolean isRefresh) {
        GetPriorityListEvent result = new GetPriorityListEvent();
        // cached is the cache's own list, not a copy, and on a cache hit it is returned as the
        // result itself.
        List<GetPriorityListEvent.CoPriorityInfo> cached = CollaborationCache.getInstance().priorities;
        if (!isRefresh && !cached.isEmpty()) {
            result.isSucc = true;
            result.result = cached;
            return result;
        }
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getPriorities", null));
        result.fill(restResult);
        if (restResult.isSucc) {
            result.result = (List<GetPriorityListEvent.CoPriorityInfo>) restResult.result;
            // Clearing and refilling keeps the same list object for every holder of it; cached [A,
            // B] with a server answer [C] becomes [C], and a failed call leaves [A, B] as it was.
            cached.clear();
            cached.addAll(result.result);
        }
        return result;
    }

    public interface Rest {
        @ServerName("bimco")
        @GET("rs/co/priorities")
        Call<List<GetPriorityListEvent.CoPriorityInfo>> getPriorities() throws Exception;
    }
}
