/*
 * Fetches the task list. getTaskList posts the TaskListParam's param body to rest/task/list/{cls},
 * with cls as the path value. It returns a TaskListEvent that holds the parsed TaskItemBean when
 * the call succeeds.
 */
package com.selroria.libtask.jobs;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libtask.jobparam.TaskListEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Rest Request, use token.
 */
public class GetTaskListJob extends ParamJob {
    @Override
    protected Object doExecute(Object param) throws Throwable {
        return getTaskList(param);
    }

    public GetTaskListJob(Object param) {
        super(param);
    }

    protected TaskListEvent getTaskList(Object param) throws Throwable {
        TaskListEvent.TaskListParam taskParam = (TaskListEvent.TaskListParam) param;
        TaskListEvent event = new TaskListEvent();

        // cls is declared Integer and is placed in the URL path. The lookup types Integer and
        // TaskListParamBody must match the getTaskList signature in Rest.
        RestInvoker.RestResult apiResult = RestUtil.callMethodForToken(
                Rest.class,
                RestInvoker.getMethodEx(Rest.class, "getTaskList",
                        Integer.class, TaskListEvent.TaskListParamBody.class),
                taskParam.cls, taskParam.param);
        event.fill(apiResult);
        // Success is read from the event after fill, so taskList is set only if fill marked the
        // event successful; otherwise it stays unset and callers must check isSucc.
        if (event.isSucc) {
            event.taskList = (TaskListEvent.TaskItemBean) apiResult.result;
        }
        return event;
    }

    public interface Rest {
        @ServerName("myluban")
        @POST("rest/task/list/{cls}")
        Call<TaskListEvent.TaskItemBean> getTaskList(@Path("cls") Integer cls, @Body TaskListEvent.TaskListParamBody taskParam) throws Exception;
    }
}
