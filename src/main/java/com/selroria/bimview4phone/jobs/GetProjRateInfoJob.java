/*
 * GETs the picture info of one ppid and returns the response object itself as the event, with the
 * call's outcome handed to it through fill.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetProRateInfoEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Loads the project's pictures (model picture, sand table thumbnail, progress picture) shown on
 * the project navigation page.
 */
public class GetProjRateInfoJob extends ParamJob {
    public GetProjRateInfoJob(GetProRateInfoEvent.GetProRateInfoArg arg) {
        super(arg);
    }

    public interface Api {
        @GET("rs/bvm/projectinfo/picInfo/{ppid}")
        Call<GetProRateInfoEvent.ProjectTotalFileInfo> getProjPics(@Path("ppid") Integer ppid) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        Integer ppid = ((GetProRateInfoEvent.GetProRateInfoArg) param).ppid;
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethod(Api.class, "getProjPics", Integer.class), ppid);
        // On success with a body the server's object is reused; on failure or an empty body a
        // blank ProjectTotalFileInfo is used instead, so doExecute never returns null and fill
        // always has an object to write to.
        GetProRateInfoEvent.ProjectTotalFileInfo res = result.isSucc && result.result != null
                ? (GetProRateInfoEvent.ProjectTotalFileInfo) result.result : new GetProRateInfoEvent.ProjectTotalFileInfo();
        res.fill(result);
        return res;
    }
}
