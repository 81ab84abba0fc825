/*
 * Creates a task. addTask posts the AddTaskParam as the body of rest/task/add and fills an
 * AddTaskResult from the response.
 */
package com.selroria.libtask.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libtask.jobparam.TaskEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Rest Request, use token.
 */
public class AddTaskJob extends ParamJob {
    @Override
    protected Object doExecute(Object param) throws Throwable {
        return addTask(param);
    }

    /**
     * Takes AddTaskParam, matching the cast in addTask.
     */
    public AddTaskJob(TaskEntity.AddTaskParam param) {
        super(param);
    }

    protected TaskEntity.AddTaskResult addTask(Object param) throws Throwable {
        TaskEntity.AddTaskParam request = (TaskEntity.AddTaskParam) param;
        TaskEntity.AddTaskResult result = new TaskEntity.AddTaskResult();
        // Unlike the other task jobs, this call goes through LbRestMethodProxy. Its token is built
        // by RestUtil.convertToken from the request's projectId and the current enterprise id from
        // SessionManager. The same request object is used for the method lookup and as the body.
        result.fill(LbRestMethodProxy.callMLWebMethodWithToken(
                AddTask.class,
                RestInvoker.getMethod(AddTask.class, "addTask",
                        request),
                RestUtil.convertToken(request.projectId, SessionManager.getInstance().getCurrentEnterpriseId()),
                request));
        return result;
    }

    public interface AddTask {
        @ServerName("myluban")
        @POST("rest/task/add")
        Call<Object> addTask(@Body TaskEntity.AddTaskParam addTaskParam) throws Exception;
    }
}
