/*
 * Loads the trouble types under one element id, using a per-element cache in
 * TroubleConfig.troubleTypeMap. getTroubleTypeList returns the cached list when the param does not
 * ask for refresh and a non-empty list is cached for that elementId. Otherwise it calls
 * listDangerLib on the bimco server for that id and stores the returned list under it.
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
import retrofit2.http.Path;

public class GetCoTroubleTypeListJob extends ParamJob {

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getTroubleTypeList(arg);
    }

    public GetCoTroubleTypeListJob(CollaborationEvent.GetCoTroubleTypeListParam arg) {
        super(arg);
    }

    protected CollaborationEvent.GetCoTroubleTypeListResult getTroubleTypeList(Object arg) throws Throwable {
        CollaborationEvent.GetCoTroubleTypeListResult result = new CollaborationEvent.GetCoTroubleTypeListResult();

        CollaborationEvent.GetCoTroubleTypeListParam getCoTroubleTypeListParam = (CollaborationEvent.GetCoTroubleTypeListParam) arg;
        // A cache hit needs all three conditions: refresh false, an entry present, and that entry
        // non-empty. An empty cached list therefore counts as a miss and is fetched again.
        if(!getCoTroubleTypeListParam.refresh
                && TroubleConfig.getInstance().troubleTypeMap.get(getCoTroubleTypeListParam.elementId) != null
                && !TroubleConfig.getInstance().troubleTypeMap.get(getCoTroubleTypeListParam.elementId).isEmpty()) {
            result.isSucc = true;
            result.typeList = TroubleConfig.getInstance().troubleTypeMap.get(getCoTroubleTypeListParam.elementId);
            return result;
        }

        // elementId is sent as the {factorId} path value.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(GetCoTroubleTypeList.class,
                RestInvoker.getMethod(GetCoTroubleTypeList.class, "getCoTroubleTypeList", getCoTroubleTypeListParam.elementId),
                getCoTroubleTypeListParam.elementId);

        result.fill(restResult);
        if (restResult.isSucc) {
            result.typeList = (List<CollaborationEvent.CoTroubleType>) restResult.result;
            // put replaces any earlier entry for this elementId; on failure the map is left
            // unchanged.
            TroubleConfig.getInstance().troubleTypeMap.put(getCoTroubleTypeListParam.elementId, result.typeList);
        }
        return result;
    }

    public static interface GetCoTroubleTypeList {
        @ServerName("bimco")
        @GET("rs/dangerlib/listDangerLib/factorId/{factorId}")
        public Call<List<CollaborationEvent.CoTroubleType>> getCoTroubleTypeList(
                @Path("factorId") String factorId)
                throws Exception;
    }

}
