/*
 * Deletes one collaboration by id on the collaboration server. It returns a DeleteCoEvent holding
 * that id and the outcome of the call.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.DeleteCoEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Path;

/**
 * 删除协作，参数为协作id
 */
public class DeleteCoJob extends ParamJob {

    public DeleteCoJob(String coId) {
        super(coId);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        DeleteCoEvent result = new DeleteCoEvent();
        // The id is set before the call, so listeners receive it even when the delete fails.
        result.coid = (String) arg;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "deleteCo", String.class), result.coid);
        result.fill(restResult);
        return result;
    }

    public interface Rest {
        /**
         * Retrofit places the id in the {coid} segment of the DELETE path.
         */
        @ServerName("bimco")
        @DELETE("rs/co/deleteCollaboration/{coid}")
        Call<ResponseBody> deleteCo(@Path("coid") String coid) throws Exception;
    }
}
