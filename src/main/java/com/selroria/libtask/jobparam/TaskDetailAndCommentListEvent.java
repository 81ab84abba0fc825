/*
 * Combines a task's detail and a page of its comments into a single REST result, reusing the beans
 * from TaskDetailEvent and TaskCommentEvent.
 */
package com.selroria.libtask.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

/**
 * 任务详情和评论列表
 */

public class TaskDetailAndCommentListEvent  {
    public static class Result extends RestInvoker.RestResult {
        public TaskDetailEvent.TaskDetailBean taskDetail;
        public TaskCommentEvent.TaskCommentBean taskComment;
    }
}
