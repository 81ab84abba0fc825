/*
 * Parameter and result shapes for task operations: toggling the top state, completing, activating
 * and deleting. Only the top-state change has a request shape here, and the four results add
 * nothing to RestResult.
 */
package com.selroria.libtask.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

public class TaskOperateEvent {

    /**
     * 置顶/取消置顶
     */
    public static class ModifyTaskTopStateParam {
        public String taskId; //任务id
        public String top; //置顶或取消置顶
    }

    /**
     * 置顶/取消置顶结果
     */
    public static class ModifyTaskTopStateResult extends RestInvoker.RestResult {

    }

    /**
     * 完成任务
     */
    public static class CompleteTaskResult extends RestInvoker.RestResult {

    }
    /**
     * 激活任务
     */
    public static class ActivateTaskResult extends RestInvoker.RestResult {

    }

    /**
     * 删除任务
     */
    public static class DeleteTaskResult extends RestInvoker.RestResult {

    }

}
