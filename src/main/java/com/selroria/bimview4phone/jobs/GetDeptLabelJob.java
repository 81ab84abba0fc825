/*
 * Calls the deptTagTree endpoint for one department id and leaves turning the answer into a result
 * to GetProjLabelJob.fetch, passing the job's tag along.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.bimview4phone.events.ProLabelEvent;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The folder tree of a department's documents.
 */
public class GetDeptLabelJob extends ParamJob {

    public GetDeptLabelJob(String deptId) {
        super(deptId);
    }

    public interface Rest {
        @GET("rs/bvm/docinfo/deptTagTree/{deptId}")
        Call<List<ProLabelEvent.Node>> getDeptTagTree(@Path("deptId") String deptId) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        // The REST result goes to fetch as it is, success or not; this job makes no status check
        // of its own.
        return GetProjLabelJob.fetch(LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getDeptTagTree", String.class), param), getTag());
    }
}
