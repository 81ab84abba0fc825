package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetCompListEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Loads one level of a project's component tree: floors with their classes and subclasses, or
 * the component names of one floor, class and subclass. subClassName and arg travel back on the
 * result for the caller.
 */
public class GetCompListJob extends ParamJob {
    private final String subClassName;
    private final Object arg;

    public GetCompListJob(GetCompListEvent.ComponentHierarchyParam param, String subClassName, Object arg) {
        super(param);
        this.subClassName = subClassName;
        this.arg = arg;
    }

    public interface Api {
        @POST("rs/bvm/comp/hierarchy")
        Call<List<GetCompListEvent.Node>> getHierarchy(@Body GetCompListEvent.ComponentHierarchyParam param) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        GetCompListEvent.CompListRes res = new GetCompListEvent.CompListRes();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethod(Api.class, "getHierarchy", param), param);
        res.fill(result);
        if (result.isSucc) {
            res.result = (List<GetCompListEvent.Node>) result.result;
        }
        res.arg = arg;
        res.subClassName = subClassName;
        res.compClassName = ((GetCompListEvent.ComponentHierarchyParam) param).compClass;
        return res;
    }
}
