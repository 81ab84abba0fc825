/*
 * Posts a CompConditionParam to the comp types endpoint and returns a GetComptypesEvent, which is
 * itself the job result, with the node list the server answers.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetComptypesEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Loads a project's component types as a tree of floors, classes and subclasses.
 */
public class GetCompTypesJob extends ParamJob {
    public GetCompTypesJob(GetComptypesEvent.CompConditionParam param) {
        super(param);
    }

    public interface Api {
        @POST("rs/bvm/comp/types")
        Call<List<GetComptypesEvent.Node>> getTypes(@Body GetComptypesEvent.CompConditionParam param) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        GetComptypesEvent res = new GetComptypesEvent();
        // The Retrofit method is looked up by name and the actual argument, then invoked with that
        // same argument as the body.
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethod(Api.class, "getTypes", param), param);
        res.fill(result);
        // result is set only on success and may still be null if the body was empty; on failure it
        // keeps its default.
        if (result.isSucc) {
            res.result = (List<GetComptypesEvent.Node>) result.result;
        }
        return res;
    }
}
