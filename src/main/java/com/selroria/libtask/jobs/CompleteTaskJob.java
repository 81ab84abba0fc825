/*
 * Marks a task complete as a background job. completeTask sends a GET to
 * rest/task/{taskId}/complete with the token-based RestUtil call and returns a CompleteTaskResult
 * filled from the outcome.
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
public class CompleteTaskJob extends ParamJob {
    @Override
    protected Object doExecute(Object param) throws Throwable {
        return completeTask(param);
    }

    public CompleteTaskJob(Object param) {
        super(param);
    }

    /**
     * Param must be a String task id, or the cast throws ClassCastException. Only what fill copies
     * from the RestResult reaches the caller, and the response body is ignored.
     */
    protected TaskOperateEvent.CompleteTaskResult completeTask(Object param) throws Throwable {
        TaskOperateEvent.CompleteTaskResult result = new TaskOperateEvent.CompleteTaskResult();
        String taskId = (String) param;
        // The task id serves both for the getMethod lookup of completeTask and as the real
        // argument for the {taskId} path segment.
        RestInvoker.RestResult apiResult = RestUtil.callMethodForToken(
                Rest.class,
                RestInvoker.getMethod(Rest.class, "completeTask",
                        taskId),
                taskId);
        result.fill(apiResult);
        return result;
    }

    public interface Rest {
        @ServerName("myluban")
        @GET("rest/task/{taskId}/complete")
        Call<Object> completeTask(@Path("taskId") String taskId) throws Exception;
    }
}
