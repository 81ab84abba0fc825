/*
 * Saves user configuration by sending a string map as the body of a PUT to the bimco server's
 * config endpoint, then copies the REST outcome into a SetConfigRes.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.UserConfigEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;

public class SetUserConfigJob extends ParamJob {

    @Override protected Object doExecute(Object o) throws Throwable {
        return saveUserConfig(o);
    }

    public SetUserConfigJob(Object data) {
        super(data);
    }

    public interface Rest {
        @ServerName("bimco") @PUT("rs/co/config") Call<ResponseBody> setUserConfig(@Body Map<String, String> body) throws Exception;
    }

    /**
     * The input must be a Map<String, String>, and it is sent as it is. On success, isSendMs is
     * true only when blockStatus is exactly "true" (case-sensitive). Any request that succeeds
     * must therefore contain the blockStatus key.
     */
    protected UserConfigEvent.SetConfigRes saveUserConfig(Object o) throws Throwable {

        UserConfigEvent.SetConfigRes setConfigRes = new UserConfigEvent.SetConfigRes();
        Map<String,String> requestMap = (Map<String, String>) o;
        RestInvoker.RestResult result = LbRestMethodProxy.callMethod(Rest.class, RestInvoker.getMethod(Rest.class, "setUserConfig",
                Map.class), o);
        setConfigRes.fill(result);
        if(setConfigRes.isSucc) {
            setConfigRes.isSendMs =  requestMap.get("blockStatus").equals("true") ? true:false;
        }
        return setConfigRes;
    }
}
