/*
 * Fetches a map of string keys to string values for the user and returns it in a UserConfigRes.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.UserConfigEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Reads the user's config map from the "bimco" server, the map SetUserConfigJob writes.
 */
public class GetUserConfigJob extends ParamJob {
    public GetUserConfigJob(Object param) {
        super(param);
    }

    public interface Rest {
        /**
         * A Retrofit GET on the bimco server that returns the whole config as one map.
         */
        @ServerName("bimco") @GET("rs/co/config") Call<Map<String, String>> getUserConfig() throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        UserConfigEvent.UserConfigRes res = new UserConfigEvent.UserConfigRes();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethod(Rest.class, RestInvoker.getMethod(Rest.class, "getUserConfig", (Object) null));
        res.fill(result);
        if (result.isSucc) {
            // configMap is set only on success; a failed call leaves it unset and carries only the
            // status from fill.
            res.configMap = (Map<String, String>) result.result;
        }
        return res;
    }
}
