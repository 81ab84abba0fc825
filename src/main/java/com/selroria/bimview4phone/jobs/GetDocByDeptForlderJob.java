/*
 * Posts a department folder path search and wraps the returned document list through
 * GetDocByProjForlderJob.fetch, so department and project folder listings come back in the same
 * ProjDocRes shape.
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
 * One page of the documents filed in a department folder.
 */
public class GetDocByDeptForlderJob extends ParamJob {

    public GetDocByDeptForlderJob(GetProjDocEvent.SearchByPathParamInDept param) {
        super(param);
    }

    public interface Rest {
        @POST("rs/bvm/docinfo/searchByPathInDept")
        Call<List<AddAttachBaseAdapter.BvDocInfo>> searchByPath(@Body GetProjDocEvent.SearchByPathParamInDept param) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        // The method name and parameter class given to getMethod must match searchByPath in Rest
        // above; the department body type is what separates this lookup from the project one.
        return GetDocByProjForlderJob.fetch(LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "searchByPath", GetProjDocEvent.SearchByPathParamInDept.class), param));
    }
}
