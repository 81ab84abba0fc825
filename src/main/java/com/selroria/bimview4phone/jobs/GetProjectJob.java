/*
 * Posts the search param to the project search endpoint and wraps the server's ProjectResult in a
 * ProjectSearchBVMResult; the paging values live in the param the caller builds.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ProjectEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.LibBimCommonEvent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Searches the projects of the current enterprise, one page (count items) at a time, newest update
 * first; beginUpdateTime and modifyTimeCount continue after the last page.
 */
public class GetProjectJob extends ParamJob {
    public GetProjectJob(ProjectEvent.ProjectSearchBVMParam param) {
        super(param);
    }

    public interface Api {
        @POST("rs/bvm/projectinfo/search")
        Call<LibBimCommonEvent.ProjectResult> searchProjects(@Body ProjectEvent.ProjectSearchBVMParam param) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        LibBimCommonEvent.ProjectSearchBVMResult res = new LibBimCommonEvent.ProjectSearchBVMResult();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethod(Api.class, "searchProjects", param), param);
        res.fill(result);
        if (result.isSucc) {
            // projectResult is set only when the call succeeds; on failure it stays unset.
            res.projectResult = (LibBimCommonEvent.ProjectResult) result.result;
        }
        return res;
    }
}
