/*
 * Looks up component handles with a single POST. The static fetchCompHandle exposes that call so
 * other code can make it directly, and doExecute wraps its result in a CompHandleRes event.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ComLocationEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Resolves component names on a floor (or a whole floor) to component handles, one page of
 * pageSize at a time; resultParam and selection travel back on the result for the caller.
 */
public class GetCompHandleJob extends ParamJob {
    public GetCompHandleJob(ComLocationEvent.CompHandleArg arg) {
        super(arg);
    }

    public interface Api {
        @POST("rs/bvm/compnameSearch/handles")
        Call<ComLocationEvent.CompHandleResult> getHandles(@Body ComLocationEvent.CompnameHandleParam param) throws Exception;
    }

    /**
     * Runs the request on the calling thread and returns the raw result. When isSucc is set, the
     * caller reads result.result as a CompHandleResult.
     */
    public static RestInvoker.RestResult fetchCompHandle(ComLocationEvent.CompnameHandleParam param) {
        return LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethod(Api.class, "getHandles", ComLocationEvent.CompnameHandleParam.class), param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ComLocationEvent.CompHandleArg arg = (ComLocationEvent.CompHandleArg) param;
        ComLocationEvent.CompHandleRes res = new ComLocationEvent.CompHandleRes();
        RestInvoker.RestResult result = fetchCompHandle(arg.getComHandleArg);
        res.fill(result);
        if (result.isSucc) {
            // comBasicInfo stays null when the call fails.
            res.comBasicInfo = (ComLocationEvent.CompHandleResult) result.result;
        }
        // resultParam and selection are copied even on failure, so the listener can still route
        // the reply to the request that made it.
        res.resultParam = arg.resultParam;
        res.selection = arg.selection;
        return res;
    }
}
