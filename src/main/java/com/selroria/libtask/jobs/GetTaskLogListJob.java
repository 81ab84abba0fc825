/*
 * Fetches a page of a task's operation log. getTaskLogList posts the pageParam body to
 * rest/task/{taskId}/operatelogs and, on success, stores the parsed OperateRecord in the returned
 * TaskOperateRecordEvent.
 */
package com.selroria.libtask.jobs;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libtask.jobparam.TaskOperateRecordEvent;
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
public class GetTaskLogListJob extends ParamJob {
    @Override
    protected Object doExecute(Object param) throws Throwable {
        return getTaskLogList(param);
    }

    public GetTaskLogListJob(Object param) {
        super(param);
    }

    protected TaskOperateRecordEvent getTaskLogList(Object param) throws Throwable {
        TaskOperateRecordEvent.TaskOperateRecordParam taskParam = (TaskOperateRecordEvent.TaskOperateRecordParam) param;
        TaskOperateRecordEvent event = new TaskOperateRecordEvent();

        // Here the task id is an Integer, unlike the String ids of the other task jobs. The lookup
        // types Integer and TaskLogListParamBody must match getTaskLogList in Rest.
        RestInvoker.RestResult apiResult = RestUtil.callMethodForToken(
                Rest.class,
                RestInvoker.getMethodEx(Rest.class, "getTaskLogList",
                        Integer.class, TaskOperateRecordEvent.TaskLogListParamBody.class),
                taskParam.taskId, taskParam.pageParam);

        event.fill(apiResult);
        // operateRecord stays unset when fill did not mark the event successful, so readers must
        // check isSucc first.
        if (event.isSucc) {
            event.operateRecord = (TaskOperateRecordEvent.OperateRecord) apiResult.result;
        }
        return event;
    }

    public interface Rest {
        @ServerName("myluban")
        @POST("rest/task/{taskId}/operatelogs")
        Call<TaskOperateRecordEvent.OperateRecord> getTaskLogList(@Path("taskId") Integer taskId, @Body TaskOperateRecordEvent.TaskLogListParamBody taskLogParam) throws Exception;
    }
}
