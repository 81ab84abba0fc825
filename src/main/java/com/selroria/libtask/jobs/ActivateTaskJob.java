/*
 * Runs a task activation request as a background job. doExecute hands the String task id to
 * activeTask, which sends a GET to rest/task/{taskId}/active through the token-based RestUtil call
 * and wraps the outcome in an ActivateTaskResult.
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
public class ActivateTaskJob extends ParamJob {
    @Override
    protected Object doExecute(Object param) throws Throwable {
        return activeTask(param);
    }

    public ActivateTaskJob(Object param) {
        super(param);
    }

    /**
     * Param must be a String task id; any other type fails the cast with ClassCastException. Only
     * what fill copies from the RestResult is returned, and the Object response body is not read.
     */
    protected TaskOperateEvent.ActivateTaskResult activeTask(Object param) throws Throwable {
        TaskOperateEvent.ActivateTaskResult result = new TaskOperateEvent.ActivateTaskResult();
        String taskId = (String) param;
        // The task id is passed twice: once to getMethod for the lookup of activeTask on Rest, and
        // once as the call argument that fills the {taskId} path segment.
        RestInvoker.RestResult apiResult = RestUtil.callMethodForToken(
                Rest.class,
                RestInvoker.getMethod(Rest.class, "activeTask",
                        taskId),
                taskId);
        result.fill(apiResult);
        return result;
    }

    public interface Rest {
        @ServerName("myluban")
        @GET("rest/task/{taskId}/active")
        Call<Object> activeTask(@Path("taskId") String taskId) throws Exception;
    }
}
