/*
 * Loads the list of trouble elements and keeps a shared copy in TroubleConfig. The static
 * fetchTroubleElements either returns the cached list or calls the bimco listDangerFactor endpoint
 * and refills the cache. The job's own path always passes update as true, so running the job
 * always goes to the server, while other callers can pass false to reuse the cache.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.config.TroubleConfig;
import com.selroria.bimview4phone.events.CollaborationEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public class GetCoTroubleElementListJob extends ParamJob {

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getTroubleElements(arg);
    }

    public GetCoTroubleElementListJob(Object arg) {
        super(arg);
    }

    protected CollaborationEvent.GetCoTroubleElementListResult getTroubleElements(Object arg) throws Throwable {
        return fetchTroubleElements(true);
    }

    public static CollaborationEvent.GetCoTroubleElementListResult fetchTroubleElements(boolean update) {
        CollaborationEvent.GetCoTroubleElementListResult result = new CollaborationEvent.GetCoTroubleElementListResult();

        // A cache hit needs at least one cached element and update false. In that case isSucc is
        // set directly with no fill, and elementList is the cached list object itself, not a copy.
        if(!TroubleConfig.getInstance().troubleElements.isEmpty() && !update) {
            result.isSucc = true;
            result.elementList = TroubleConfig.getInstance().troubleElements;
            return result;
        }

        // The endpoint takes no arguments, so only the interface and the method name are passed.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(GetCoTroubleElementList.class,
                RestInvoker.getMethod(GetCoTroubleElementList.class, "getCoTroubleElementList", null));

        result.fill(restResult);
        if (restResult.isSucc) {
            result.elementList = (List<CollaborationEvent.CoTroubleElement>) restResult.result;
            // The cached list is cleared and refilled in place rather than replaced, so every
            // holder of that list object sees the new elements; a failed call leaves the cache as
            // it was.
            TroubleConfig.getInstance().troubleElements.clear();
            TroubleConfig.getInstance().troubleElements.addAll(result.elementList);
        }
        return result;
    }

    public static interface GetCoTroubleElementList {
        @ServerName("bimco")
        @GET("rs/dangerlib/listDangerFactor")
        public Call<List<CollaborationEvent.CoTroubleElement>> getCoTroubleElementList()
                throws Exception;
    }

}
