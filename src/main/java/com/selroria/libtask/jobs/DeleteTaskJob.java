/*
 * Deletes a task as a background job. deleteTask issues a GET to rest/task/delete/{taskId} through
 * the token-based RestUtil call and returns a DeleteTaskResult filled from the outcome.
 */
package com.selroria.libtask.jobs;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libtask.jobparam.TaskOperateEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Rest Request, use token.
 */
public class DeleteTaskJob extends ParamJob {
    @Override
    protected Object doExecute(Object param) throws Throwable {
        return deleteTask(param);
    }

    public DeleteTaskJob(Object param) {
        super(param);
    }

    /**
     * Param must be a String task id; other types fail the cast with ClassCastException. The
     * result carries only what fill copies from the RestResult, and no response body is read.
     */
    protected TaskOperateEvent.DeleteTaskResult deleteTask(Object param) throws Throwable {
        TaskOperateEvent.DeleteTaskResult result = new TaskOperateEvent.DeleteTaskResult();
        String taskId = (String) param;
        // The id goes to getMethod for the lookup of deleteTask and again as the call argument for
        // the path segment.
        RestInvoker.RestResult apiResult = RestUtil.callMethodForToken(
                Rest.class,
                RestInvoker.getMethod(Rest.class, "deleteTask",
                        taskId),
                taskId);
        result.fill(apiResult);
        return result;
    }

    public interface Rest {
        @ServerName("myluban")
        @GET("rest/task/delete/{taskId}")
        Call<Object> deleteTask(@Path("taskId") String taskId) throws Exception;
    }
}
