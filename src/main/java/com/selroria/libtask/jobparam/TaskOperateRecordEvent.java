/*
 * Paged request and response shapes for a task's operation log. The request nests PageParam inside
 * TaskLogListParamBody, which is itself stored in a field also named pageParam, so the page lives
 * at pageParam.pageParam. OperateRecord returns page metadata plus RecordBean entries, each
 * holding an operator, text and a long operateTime.
 */
package com.selroria.libtask.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class TaskOperateRecordEvent extends RestInvoker.RestStatus {
    public OperateRecord operateRecord;

    public static class TaskOperateRecordParam {
        public Integer taskId; // 任务id
        public TaskLogListParamBody pageParam;
    }

    public static class TaskLogListParamBody {
        public PageParam pageParam;
    }

    public static class PageParam {
        public int page;
        public int size;
        public List<OrdersBean> orders;
    }

    public static class OrdersBean {
        /**
         * Parameters come in the order direction, ignoreCase, property; the type matches
         * TaskDetailEvent.OrdersBean in shape but is separate.
         */
        public OrdersBean(int direction, boolean ignoreCase, String property) {
            this.direction = direction;
            this.ignoreCase = ignoreCase;
            this.property = property;
        }

        public int direction;
        public boolean ignoreCase;
        public String property;
    }


    public static class OperateRecord {
        public int totalPages;
        public int totalElements;
        public boolean last;
        public int size;
        public int number;
        public int numberOfElements;
        public boolean first;
        public List<RecordBean> content;
    }

    public static class RecordBean implements Serializable{
        public String content; // 内容
        public long operateTime; // 操作时间
        public OperatorBean operator; // 操作人

        public RecordBean(String content, long operateTime, OperatorBean operator) {
            this.content = content;
            this.operateTime = operateTime;
            this.operator = operator;
        }

        /**
         * Sits beside the full constructor so a RecordBean can also be created empty and filled in
         * field by field.
         */
        public RecordBean() {

        }
    }

    public static class OperatorBean implements Serializable{
        public String passport;
        public Integer enterpriseId;
        public String head;
        public String showname;
        public int selectFrom;
    }
}
