/*
 * Sets a task's top state. modifyTaskTopState sends a PUT to rest/task/top/{taskId}/{top} with
 * both values as path segments and returns the filled ModifyTaskTopStateResult.
 */
package com.selroria.libtask.jobs;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libtask.jobparam.TaskOperateEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Rest Request, use token.
 */
public class ModifyTaskTopStateJob extends ParamJob {
    @Override
    protected Object doExecute(Object param) throws Throwable {
        return modifyTaskTopState(param);
    }

    public ModifyTaskTopStateJob(Object param) {
        super(param);
    }

    protected TaskOperateEvent.ModifyTaskTopStateResult modifyTaskTopState(Object param) throws Throwable {
        TaskOperateEvent.ModifyTaskTopStateResult result = new TaskOperateEvent.ModifyTaskTopStateResult();
        TaskOperateEvent.ModifyTaskTopStateParam tspParam = (TaskOperateEvent.ModifyTaskTopStateParam) param;
        RestInvoker.RestResult apiResult = RestUtil.callMethodForToken(
                Rest.class,
                RestInvoker.getMethodEx(Rest.class, "modifyTaskTopState",
                        tspParam.taskId.getClass(), tspParam.top.getClass()),
                tspParam.taskId, tspParam.top);
        result.fill(apiResult);
        return result;
    }

    public interface Rest {
        @ServerName("myluban")
        @PUT("rest/task/top/{taskId}/{top}")
        Call<Object> modifyTaskTopState(@Path("taskId") String taskId, @Path("top") String topState) throws Exception;
    }
}
