/*
 * Holds a static helper, with no job wrapper, that fetches the problem append markers from the
 * boss server and, on success, stores them in ProblemCache. GetOverviewDataJob and
 * GetProblemConditionJob call it with the cache's autoRefresh flag.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.cache.ProblemCache;
import com.selroria.libboss.events.ProblemEntity;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 整改标识及新增问题数
 */
public class GetProblemAppendJob {

    /**
     * Fetches the markers with their new problem counts and puts them into ProblemCache. With
     * refresh the server starts counting new problems from now on.
     */
    public static ProblemEntity.GetProblemAppendResult fetchProblemAppend(boolean refresh) {
        ProblemEntity.GetProblemAppendResult result = new ProblemEntity.GetProblemAppendResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "getAppends", Boolean.class), refresh);
        result.fill(restResult);
        // Checks restResult rather than result; on failure appends stays unset and the cache keeps
        // its previous markers.
        if (restResult.isSucc) {
            result.appends = (List<ProblemEntity.ProblemAppend>) restResult.result;
            ProblemCache.getInstance().setAppends(result.appends);
        }
        return result;
    }

    public interface Rest {
        @ServerName("boss")
        @GET("rs/problem/appends/{refresh}")
        Call<List<ProblemEntity.ProblemAppend>> getAppends(@Path("refresh") Boolean refresh);
    }
}
