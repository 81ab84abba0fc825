/*
 * Parameter and result shapes for creating and editing tasks and for loading project tags.
 * AddTaskParam extends EditTaskParamBody with a project id, so create and edit share one body,
 * while EditTaskParam wraps that body with the task id. A new body starts with an empty
 * responsible user, empty tag and participant lists, and follow set to true, so none of those
 * fields is null.
 */
package com.selroria.libtask.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;

/**
 * Description :新建/编辑任务实体类型
 */
public class TaskEntity {

    /**
     * 添加任务返回参数
     */
    public static class AddTaskResult extends RestInvoker.RestResult {
    }

    /**
     * 标签列表请求参数
     */
    public static class GetTaskTagListParam {
        /**
         * This id is a boxed Integer, while AddTaskParam.projectId is a String.
         */
        public Integer projId; // 项目id
    }

    /**
     * 标签列表返回参数
     */
    public static class GetTaskTagListResult extends RestInvoker.RestResult {
        public ArrayList<String> tagList;
    }

    /**
     * 重复时间参数
     */
    public static class TaskRepeatParam {
        public String startDate; // 开始日期
        public String endDate; // 结束日期
        public Integer endTimes; // 结束次数
        public Integer endType; // 结束类型
        public Integer endTimestamp; // 结束时间
        public Integer startTimestamp; // 开始时间
        public Integer span; // 递进
        public String repeatDetail; // 重复的详细内容
        public Integer repeatType; // 重复任务类型
    }


    /**
     * 用户身份参数
     */
    public static class UserIdentityParam {
        public String passport; // 身份标识
        public Integer enterpriseId; // 企业id
        /**
         * Defaults to 0 so that a new identity never carries a null selection source.
         */
        public Integer selectFrom = 0; // 选人来源
    }

    /**
     * 添加任务参数
     */
    public static class AddTaskParam extends EditTaskParamBody{
        public String projectId; // 项目id
    }

    /**
     * 编辑任务参数body
     */
    public static class EditTaskParamBody {
        public UserIdentityParam responsibleUser = new UserIdentityParam(); // 负责人
        public String taskName; // 任务名称
        public ArrayList<String> tags = new ArrayList<>(); // 标签的名称（list）
        /**
         * The body carries both millisecond timestamps and date strings, and nothing here checks
         * that they agree.
         */
        public Long endTimestamp; // 结束时间的毫秒值
        public Long startTimestamp; // 开始时间的毫秒值
        public String startDate; // 开始日期
        public String endDate; // 结束日期
        public Integer priority; // 优先级
        public TaskRepeatParam taskRepeatParam; // 重复时间参数
        public Integer classification; // 任务分类
        public String remarks; // 任务备注
        public ArrayList<UserIdentityParam> participants = new ArrayList<>(); // 参与人
        public boolean follow = true; // 是否关注任务
    }

    /**
     * 编辑任务参数
     */
    public static class EditTaskParam {
        public String taskId; // 任务id
        /**
         * The same flag appears on EditTaskResult.isFinishTaskDetail.
         */
        public boolean isFinishTaskDetail;
        public EditTaskParamBody paramBody;
    }

    /**
     * 编辑任务成功返回参数
     */
    public static class EditTaskResult extends RestInvoker.RestResult {
        public boolean isFinishTaskDetail;
    }
}
