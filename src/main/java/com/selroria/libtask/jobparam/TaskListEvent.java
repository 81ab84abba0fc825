/*
 * Request, response and filter shapes for the task list. TaskListParam wraps a TaskListParamBody
 * of paging and filter fields with a boxed cls value. TaskItemBean is the returned page, with
 * ContentBean rows in content. TaskListFilterParam is the object the filter panel in
 * ITaskServiceImpl fills with orders, responsible user, name and creation date range.
 */
package com.selroria.libtask.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

public class TaskListEvent extends RestInvoker.RestStatus {
    public TaskItemBean taskList;

    public static class TaskListParam {

        public TaskListParamBody param;
        public Integer cls;
    }


    public static class TaskListParamBody {
        public String projectId;           // 项目id
        /**
         * These primitive ints read 0 when unset, unlike the boxed Integer paging fields of
         * TaskItemBean.
         */
        public int type;          // 任务类型
        public int from;      // 开始的条数
        public int size;  // 每一页条数
        public int page;
        public int priority;// 优先级
        public String taskName;// 任务名称
        public String fromDate;// 创建开始时间
        public String toDate;// 创建结束时间
        public String tag;// 任务标签
        public List<OrdersBean> orders ;// 排序
    }

    public static class TaskItemBean {
        public Integer totalElements;
        public Integer numberOfElements;
        public Integer totalPages;
        public Integer number;
        public Integer size;

        public boolean last;
        public boolean first;

        public List<ContentBean> content;
    }

    /**
     * property 排序字段; direction排序方式
     */
    public static class OrdersBean {


        public boolean ignoreCase;
        /**
         * Direction is boxed, so an OrdersBean built without setting it holds null; each of the
         * four sort cases in ITaskServiceImpl sets it explicitly.
         */
        public Integer direction;
        public String property;
    }

    public static class TaskListFilterParam {

        /**
         * Each field stays null unless its group option was chosen; a sort choice in
         * ITaskServiceImpl adds exactly two orders here.
         */
        public List<OrdersBean> orders;


        public String responsibleUser;
        public String taskName;
        public String fromDate;
        public String toDate;
    }

    public static class ContentBean {
        public UserBean responsibleUser;
        public String projectId;
        public boolean canTop;
        public boolean canDelete;
        public boolean canComplete;
        public boolean urgent;
        public boolean canEdit;
        public long startTimestamp;
        public List<String> tags;
        public int status;
        public int priority;
        public String taskId;
        public boolean canActive;
        public long endTimestamp;
        public String taskName;
        public boolean forward;
    }


    public static class UserBean {
        public String passport;
        public int enterpriseId;
        public String head;
        public String showname;
        public int selectFrom;
    }

    public static class SortBean {
    }
}
