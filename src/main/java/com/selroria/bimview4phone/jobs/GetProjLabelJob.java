/*
 * GETs a project's folder tag tree by ppid and wraps it with the package-private fetch, which also
 * stamps the result with this job's tag from getTag().
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The folder tree of a project's documents.
 */
public class GetProjLabelJob extends ParamJob {

    public GetProjLabelJob(Integer ppid) {
        super(ppid);
    }

    public interface Rest {
        @GET("rs/bvm/docinfo/projTagTree/{ppid}")
        Call<List<ProLabelEvent.Node>> getProjTagTree(@Path("ppid") Integer ppid) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return fetch(LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getProjTagTree", Integer.class), param), getTag());
    }

    /**
     * jobTag is set before the success check, so failed results carry the tag as well; labelList
     * is set only when the call succeeds.
     */
    static ProLabelEvent.LabelListRes fetch(RestInvoker.RestResult result, String jobTag) {
        ProLabelEvent.LabelListRes res = new ProLabelEvent.LabelListRes();
        res.fill(result);
        res.jobTag = jobTag;
        if (result.isSucc) {
            res.labelList = (List<ProLabelEvent.Node>) result.result;
        }
        return res;
    }
}
