/*
 * Checks in to a collaboration item by posting to a path that holds its id. A reload flag set in
 * the constructor is carried through to the result. Each CheckInEvent gets the flag before the
 * call, so the caller sees it whether or not the call succeeds.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.CheckInEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class CheckInJob extends ParamJob {


    /**
     * Only copied into CheckInEvent.isReloadUrl; the job makes no other use of it.
     */
    boolean  reloadUrl = false;


    protected CheckInEvent checkIn2(Object param) throws Throwable {
        CheckInEvent localResult = new CheckInEvent();
        localResult.isReloadUrl =  reloadUrl;
        // param serves as the method lookup argument and as the coid path value, so it has to be
        // the id string that checkIn takes.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "checkIn", param),
                param);
        localResult.fill(restResult);

        return localResult;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return checkIn2(param);
    }

    public interface Rest {

        @POST("rs/co/checkIn/{coid}")
        @ServerName("bimco")
        Call<ResponseBody> checkIn(@Path("coid") String coid) throws Exception;
    }

    public CheckInJob(Object param , boolean  reloadUrl) {
        super(param);
        this.reloadUrl = reloadUrl;
    }
}
