/*
 * Returns the list of image marker identifiers and an id-keyed map of them, backed by the
 * picMarkers list in the shared data cache. fetchCooperationIdentify requests the list from
 * getPicMarkers only when the cache is empty or a refresh is asked for, and replaces the cached
 * contents on success. Otherwise it answers from the cache without a network call.
 */
package com.selroria.mylubancommon.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.cache.SharedDataCache;
import com.selroria.mylubancommon.events.GetCooperationIdentifyEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 获取云图钉标识列表
 */
public class GetCooperationIdentifyJob extends ParamJob {

    public GetCooperationIdentifyJob(Object arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getCooperationIdentify(arg);
    }

    /**
     * 获取云图钉标识列表
     */
    protected GetCooperationIdentifyEvent getCooperationIdentify(Object objectArg) throws Throwable {
        GetCooperationIdentifyEvent.Param param = (GetCooperationIdentifyEvent.Param) objectArg;
        return fetchCooperationIdentify(param.isRefresh);
    }

    public static GetCooperationIdentifyEvent fetchCooperationIdentify(boolean isRefresh) {
        GetCooperationIdentifyEvent result = new GetCooperationIdentifyEvent();

        // An empty cache triggers a request even without a refresh, so if the server returns no
        // markers, every later call asks again.
        if(SharedDataCache.getInstance().picMarkers.isEmpty() || isRefresh) {
            RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethod(Rest.class, "getPicMarkers", null));
            result.fill(restResult);
            if (result.isSucc) {
                result.result = (List<GetCooperationIdentifyEvent.PicMarker>) restResult.result;
                result.identifyMap = toIdentifyMap(result.result);

                // Clearing and then adding keeps the same list object in the cache. A failed
                // request leaves the old contents untouched.
                SharedDataCache.getInstance().picMarkers.clear();
                SharedDataCache.getInstance().picMarkers.addAll(result.result);
            }
        } else {
            result.isSucc = true;
            // The cached list itself is returned, not a copy, so changes made to result.result
            // change the cache.
            result.result = SharedDataCache.getInstance().picMarkers;
            result.identifyMap = toIdentifyMap(SharedDataCache.getInstance().picMarkers);
        }

        return result;
    }

    /**
     * Null entries are skipped and a repeated id keeps the last marker: ids 3, 5, 3 give two keys,
     * with 3 mapped to the third marker. Null or empty input gives an empty map.
     */
    private static Map<Integer, GetCooperationIdentifyEvent.PicMarker> toIdentifyMap(List<GetCooperationIdentifyEvent.PicMarker> result){
        Map<Integer, GetCooperationIdentifyEvent.PicMarker> identifyMap = new HashMap<>();
        if(result != null && !result.isEmpty()){
            for (GetCooperationIdentifyEvent.PicMarker picMarker : result) {
                if(picMarker != null) {
                    identifyMap.put(picMarker.id, picMarker);
                }
            }
        }
        return identifyMap;
    }

    public interface Rest {
        /**
         * 获取云图钉标识
         */
        @GET("rs/PicMarkers")
        Call<List<GetCooperationIdentifyEvent.PicMarker>> getPicMarkers() throws Exception;
    }
}
