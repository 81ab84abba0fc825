/*
 * Posts the search param, with its paging fields, to the node search endpoint and returns a
 * ProNodeInfoRes that holds the found nodes when the call succeeds.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetProjNodeListEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Searches a project's construction nodes, newest change first, count at a time; modifyTime and
 * modifyTimeCount continue after the last page.
 */
public class GetProjNodeListJob extends ParamJob {
    public GetProjNodeListJob(GetProjNodeListEvent.NodalPointSearchBVMParam param) {
        super(param);
    }

    public interface Api {
        @POST("rs/bvm/nodalpoint/search")
        Call<List<GetProjNodeListEvent.NodalPointBVMInfo>> searchNodes(@Body GetProjNodeListEvent.NodalPointSearchBVMParam param) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        GetProjNodeListEvent.ProNodeInfoRes res = new GetProjNodeListEvent.ProNodeInfoRes();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethod(Api.class, "searchNodes", param), param);
        res.fill(result);
        if (result.isSucc) {
            // proNodeInfos is set only on success, by an unchecked cast of the server's list.
            res.proNodeInfos = (List<GetProjNodeListEvent.NodalPointBVMInfo>) result.result;
        }
        return res;
    }
}
