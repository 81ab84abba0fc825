/*
 * Loads a task's detail and then its comment page in one job. getTaskDetailAndCommentList first
 * calls fetchTaskDetail, a GET to rest/task/{taskId}/detail. Only if that succeeds does it call
 * fetchTaskComments, a POST to rest/task/{taskId}/comments with the CommentListParam as body. The
 * two calls run one after the other, and the combined Result carries the status of the detail
 * call.
 */
package com.selroria.libtask.jobs;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libtask.jobparam.TaskCommentEvent;
import com.selroria.libtask.jobparam.TaskDetailAndCommentListEvent;
import com.selroria.libtask.jobparam.TaskDetailEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Rest Request, use token.
 */
public class GetTaskDetailAndCommentListJob extends ParamJob {
    @Override
    protected Object doExecute(Object param) throws Throwable {
        return getTaskDetailAndCommentList(param);
    }

    public GetTaskDetailAndCommentListJob(Object param) {
        super(param);
    }

    protected TaskDetailAndCommentListEvent.Result getTaskDetailAndCommentList(Object param) throws Throwable {
        TaskDetailAndCommentListEvent.Result result = new TaskDetailAndCommentListEvent.Result();
        TaskDetailEvent.RequestParam request = (TaskDetailEvent.RequestParam) param;

        TaskDetailEvent taskDetailEvent = fetchTaskDetail(request.taskId);
        // The result's status is copied from the detail call alone; the comment call never changes
        // it.
        result.fill(taskDetailEvent);
        if (taskDetailEvent.isSucc) {
            result.taskDetail = taskDetailEvent.taskDetail;

            // fetch task comment
            TaskCommentEvent taskCommentEvent = fetchTaskComments(
                    request.taskId, request.commentListParam);
            if (taskCommentEvent.isSucc) {
                result.taskComment = taskCommentEvent.taskComment;
            }
        }

        return result;
    }

    /**
     * Returns an event that is always filled from the call. taskDetail is set only on success, by
     * casting the parsed body to TaskDetailBean.
     */
    private TaskDetailEvent fetchTaskDetail(String taskId) {
        TaskDetailEvent event = new TaskDetailEvent();
        RestInvoker.RestResult apiResult = RestUtil.callMethodForToken(
                Rest.class,
                RestInvoker.getMethod(Rest.class, "getTaskDetail",
                        taskId),
                taskId);
        event.fill(apiResult);
        if (apiResult.isSucc) {
            event.taskDetail = (TaskDetailEvent.TaskDetailBean) apiResult.result;
        }
        return event;
    }

    /**
     * Follows the same pattern as fetchTaskDetail. The lookup uses the parameter types String and
     * CommentListParam, which must match getTaskCommentList in Rest, and taskComment is set only
     * on success.
     */
    private TaskCommentEvent fetchTaskComments(String taskId, TaskDetailEvent.CommentListParam commentListParam) {
        TaskCommentEvent event = new TaskCommentEvent();
        RestInvoker.RestResult apiResult = RestUtil.callMethodForToken(
                Rest.class,
                RestInvoker.getMethodEx(Rest.class, "getTaskCommentList",
                        String.class, TaskDetailEvent.CommentListParam.class),
                taskId, commentListParam);
        event.fill(apiResult);
        if (apiResult.isSucc) {
            event.taskComment = (TaskCommentEvent.TaskCommentBean) apiResult.result;
        }
        return event;
    }

    public interface Rest {
        @ServerName("myluban")
        @GET("rest/task/{taskId}/detail")
        Call<TaskDetailEvent.TaskDetailBean> getTaskDetail(@Path("taskId") String taskId) throws Exception;

        @ServerName("myluban")
        @POST("rest/task/{taskId}/comments")
        Call<TaskCommentEvent.TaskCommentBean> getTaskCommentList(@Path("taskId") String taskId, @Body TaskDetailEvent.CommentListParam typeParam) throws Exception;
    }
}
