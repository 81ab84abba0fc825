/*
 * Checks out of a collaboration item. doExecute passes the param to checkOut2, which sends it as
 * the coid path segment and fills a CheckOutEvent with the REST outcome.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.CheckOutEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class CheckOutJob extends ParamJob {


    protected CheckOutEvent checkOut2(Object param) throws Throwable {
        CheckOutEvent localResult = new CheckOutEvent();
        // param is both the argument used to find checkOut and the value placed in the URL, so it
        // must be the id string.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "checkOut", param),
                param);
        localResult.fill(restResult);
        return localResult;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return checkOut2(param);
    }

    public interface Rest {

        @POST("rs/co/checkOut/{coid}")
        @ServerName("bimco")
        Call<ResponseBody> checkOut(@Path("coid") String coid) throws Exception;
    }

    public CheckOutJob(Object param) {
        super(param);
    }
}
