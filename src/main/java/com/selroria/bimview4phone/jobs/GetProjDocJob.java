/*
 * Posts the given param to one of two search endpoints chosen by inProject, fills a ProjDocRes
 * from the outcome and, on success, stores the document list. When the job was built with
 * hasKeyword and the list is not null, ProLabelHelper also turns that list into label nodes. Both
 * flags are fixed at construction, so one job always hits one endpoint.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetProjDocEvent;
import com.selroria.bimview4phone.helper.ProLabelHelper;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * One page of documents searched in a project (inProject) or in a department. The result mixes
 * folder rows (type 1) and document rows (type 3); for a keyword search the folder rows also come
 * back as folderNodes.
 */
public class GetProjDocJob extends ParamJob {
    private final boolean hasKeyword;
    /**
     * Chooses the endpoint; the param must then be a SearchDocInfoByProjectMobileParam when true
     * and a SearchDocInfoInDept when false, matching the lookup classes below.
     */
    private final boolean inProject;

    public GetProjDocJob(Object param, boolean hasKeyword, boolean inProject) {
        super(param);
        this.hasKeyword = hasKeyword;
        this.inProject = inProject;
    }

    public interface Rest {
        @POST("rs/bvm/docinfo/searchDocInfoByProjectMobile")
        Call<List<AddAttachBaseAdapter.BvDocInfo>> searchInProject(@Body GetProjDocEvent.SearchDocInfoByProjectMobileParam param) throws Exception;

        @POST("rs/bvm/docinfo/searchDocInfoInDept")
        Call<List<AddAttachBaseAdapter.BvDocInfo>> searchInDept(@Body GetProjDocEvent.SearchDocInfoInDept param) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        GetProjDocEvent.ProjDocRes res = new GetProjDocEvent.ProjDocRes();
        RestInvoker.RestResult result = inProject
                ? LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethod(Rest.class, "searchInProject",
                        GetProjDocEvent.SearchDocInfoByProjectMobileParam.class), param)
                : LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethod(Rest.class, "searchInDept",
                        GetProjDocEvent.SearchDocInfoInDept.class), param);
        res.fill(result);
        if (result.isSucc) {
            res.DocRes = (List<AddAttachBaseAdapter.BvDocInfo>) result.result;
            // Without a keyword, or with a null list, folderNodes is never set and keeps the
            // ProjDocRes default.
            if (hasKeyword && res.DocRes != null) {
                res.folderNodes = ProLabelHelper.getInstance().toLabelNodes(res.DocRes);
            }
        }
        return res;
    }
}
