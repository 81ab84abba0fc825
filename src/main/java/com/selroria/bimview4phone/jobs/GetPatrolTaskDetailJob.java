/*
 * Fetches one patrol task from the LBBV server with its id in the path. The static
 * fetchPatrolTaskDetail does the whole request on the calling thread so other code can reuse it
 * without a job, and doExecute only delegates to it with the String id given to the constructor.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetPatrolTaskDetailEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 获取巡检任务详情
 */
public class GetPatrolTaskDetailJob extends ParamJob {

    public GetPatrolTaskDetailJob(String taskId) {
        super(taskId);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return fetchPatrolTaskDetail((String) param);
    }

    public static GetPatrolTaskDetailEvent fetchPatrolTaskDetail(String taskId) {
        GetPatrolTaskDetailEvent event = new GetPatrolTaskDetailEvent();
        // Uses callMethod rather than callMethodV2, like the patrol progress job; result is set
        // only when the call succeeds.
        RestInvoker.RestResult rest = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "getRsTask", String.class), taskId);
        event.fill(rest);
        if (rest.isSucc) {
            event.result = (GetPatrolTaskDetailEvent.RsTaskVO) rest.result;
        }
        return event;
    }

    public interface Rest {
        @ServerName("LBBV")
        @GET("rs/bvm/routinginspectiontask/rstask/{id}")
        Call<GetPatrolTaskDetailEvent.RsTaskVO> getRsTask(@Path("id") String id) throws Exception;
    }
}
