/*
 * Posts a project folder path search and turns the RestResult into a ProjDocRes; the static fetch
 * that does this wrapping is shared with the department folder job.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetProjDocEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * One page of the documents filed in a project folder.
 */
public class GetDocByProjForlderJob extends ParamJob {

    public GetDocByProjForlderJob(GetProjDocEvent.SearchByPathParam param) {
        super(param);
    }

    public interface Rest {
        @POST("rs/bvm/docinfo/searchByPath")
        Call<List<AddAttachBaseAdapter.BvDocInfo>> searchByPath(@Body GetProjDocEvent.SearchByPathParam param) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return fetch(LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "searchByPath", GetProjDocEvent.SearchByPathParam.class), param));
    }

    /**
     * Package-private so the department folder job can reuse it: fill always gets the raw result,
     * and DocRes is set, by an unchecked cast, only when the call succeeded, so on failure it
     * keeps whatever ProjDocRes starts with.
     */
    static GetProjDocEvent.ProjDocRes fetch(RestInvoker.RestResult result) {
        GetProjDocEvent.ProjDocRes res = new GetProjDocEvent.ProjDocRes();
        res.fill(result);
        if (result.isSucc) {
            res.DocRes = (List<AddAttachBaseAdapter.BvDocInfo>) result.result;
        }
        return res;
    }
}
