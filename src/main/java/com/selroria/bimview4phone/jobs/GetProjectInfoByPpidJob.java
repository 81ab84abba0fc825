/*
 * GETs one project by ppid; the static getProjectInfoByPpid runs the request on the calling thread
 * and is what doExecute delegates to with the constructor's ppid.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Loads one project (name, type, model file, department) by its ppid.
 */
public class GetProjectInfoByPpidJob extends ParamJob {
    public GetProjectInfoByPpidJob(Integer ppid) {
        super(ppid);
    }

    public interface Api {
        @GET("rs/bvm/projectinfo/ppid/{ppid}")
        Call<GetProjectInfoByPpidEvent.ProjectCoInfo> getProjectInfo(@Path("ppid") Integer ppid) throws Exception;
    }

    /**
     * fill always receives the raw outcome, and projectCoInfo is set only when the call succeeds,
     * so a failed lookup returns a result whose projectCoInfo is left as created.
     */
    public static GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult getProjectInfoByPpid(Integer ppid) {
        GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult res = new GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethod(Api.class, "getProjectInfo", Integer.class), ppid);
        res.fill(result);
        if (result.isSucc) {
            res.projectCoInfo = (GetProjectInfoByPpidEvent.ProjectCoInfo) result.result;
        }
        return res;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        // The job parameter is the boxed ppid given to the constructor.
        return getProjectInfoByPpid((Integer) param);
    }
}
