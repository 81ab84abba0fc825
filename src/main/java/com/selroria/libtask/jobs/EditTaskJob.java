/*
 * Saves edits to a task. editTask sends the EditTaskParam's paramBody with PUT to
 * rest/task/{taskId} and returns an EditTaskResult.
 */
package com.selroria.libtask.jobs;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libtask.jobparam.TaskEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Rest Request, use token.
 */
public class EditTaskJob extends ParamJob {
    @Override
    protected Object doExecute(Object param) throws Throwable {
        return editTask(param);
    }

    public EditTaskJob(Object param) {
        super(param);
    }

    protected TaskEntity.EditTaskResult editTask(Object param) throws Throwable {
        // Param must be an EditTaskParam. Only taskId and paramBody are sent to the server;
        // isFinishTaskDetail stays local.
        TaskEntity.EditTaskParam taskParam = (TaskEntity.EditTaskParam) param;
        TaskEntity.EditTaskResult result = new TaskEntity.EditTaskResult();

        RestInvoker.RestResult apiResult = RestUtil.callMethodForToken(
                Rest.class,
                RestInvoker.getMethodEx(Rest.class, "editTask",
                        String.class, TaskEntity.EditTaskParamBody.class),
                taskParam.taskId, taskParam.paramBody);
        result.fill(apiResult);
        // isFinishTaskDetail is echoed from the request into the result whether or not the call
        // succeeded, so the receiver gets it back without keeping the request.
        result.isFinishTaskDetail = taskParam.isFinishTaskDetail;
        return result;
    }

    public interface Rest {
        @ServerName("myluban")
        @PUT("rest/task/{taskId}")
        Call<Object> editTask(@Path("taskId") String taskId, @Body TaskEntity.EditTaskParamBody taskParam) throws Exception;
    }
}
