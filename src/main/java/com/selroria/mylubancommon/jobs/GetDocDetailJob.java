/*
 * Fetches the detail record of one document by its id with a GET request. The job's argument is
 * the bare docid string, and fetchDocDetail can also be called directly outside a job.
 */
package com.selroria.mylubancommon.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class GetDocDetailJob extends ParamJob {
    public GetDocDetailJob(Object arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getDocDetailJob(arg);
    }

    /**
     * 获取文档
     */
    protected GetProjDocEvent.ProjDocDetailRes getDocDetailJob(Object objectArg) throws Throwable {
        // The argument must be a String, or the cast throws ClassCastException.
        String docid = (String) objectArg;
        return fetchDocDetail(docid);
    }

    public static GetProjDocEvent.ProjDocDetailRes fetchDocDetail(String docid){
        GetProjDocEvent.ProjDocDetailRes result = new GetProjDocEvent.ProjDocDetailRes();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethod(Rest.class, RestInvoker.getMethod(Rest.class, "getDocDetail", docid), docid);

        result.fill(restResult);
        // The BvDocInfo payload is kept only when the call succeeded. Otherwise DocDetailRes stays
        // unset and the outcome comes from fill.
        if (restResult.isSucc) {
            result.DocDetailRes = (AddAttachBaseAdapter.BvDocInfo) restResult.result;
        }
        return result;
    }

    public interface Rest {

        /**
         * 获取文档详情
         */
        @GET("rs/bvm/docinfo/getDocDetail/{docid}")
        Call<AddAttachBaseAdapter.BvDocInfo> getDocDetail(@Path("docid") String docid) throws Exception;
    }
}
