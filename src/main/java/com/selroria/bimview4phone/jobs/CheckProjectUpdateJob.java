/*
 * Asks the server which of the given projects have updates. checkProjectUpdate sends arg.ppids as
 * a JSON list body. On success it stores the returned update infos on the result.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ProjectEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class CheckProjectUpdateJob extends ParamJob {

    public CheckProjectUpdateJob(ProjectEvent.CheckProjectUpdateArg arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return checkProjectUpdate(param);
    }

    protected ProjectEvent.CheckProjectUpdateRes checkProjectUpdate(Object param) throws Throwable {
        ProjectEvent.CheckProjectUpdateArg arg = (ProjectEvent.CheckProjectUpdateArg)param;
        ProjectEvent.CheckProjectUpdateRes res = new ProjectEvent.CheckProjectUpdateRes();
        // The method is looked up by its List parameter type. Unlike the other jobs here, this one
        // uses callMethod, and its interface has no ServerName annotation.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethod(CheckProjectUpdate.class,
                RestInvoker.getMethod(CheckProjectUpdate.class, "checkProjUpdate", List.class), arg.ppids);
        res.fill(restResult);
        // The result is read and cast only on success; on failure projectInfos stays unset.
        if (restResult.isSucc) {
            res.projectInfos = (List<ProjectEvent.ProjectUpdateInfo>)restResult.result;
        }
        return res;
    }

    public interface CheckProjectUpdate {
        @POST("rs/bvm/projectinfo/checkProjUpdate")
        Call<List<ProjectEvent.ProjectUpdateInfo>> checkProjUpdate(@Body List<Integer> list) throws Exception;
    }
}
