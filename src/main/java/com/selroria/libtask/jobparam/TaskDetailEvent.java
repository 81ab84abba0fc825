/*
 * Request and response shapes for loading one task's detail. RequestParam names the task and can
 * also carry a comment page with size, page and ordering. TaskDetailBean carries the returned task
 * together with its repeat settings, attachments, participants and users. The detail beans
 * implement Serializable so that a loaded task can be passed wherever Java serialization is used.
 */
package com.selroria.libtask.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;

public class TaskDetailEvent extends RestInvoker.RestStatus {
    public TaskDetailBean taskDetail;

    /**
     * 查询详情DTO请求参数
     */
    public static class RequestParam {
        public String taskId;
        public CommentListParam commentListParam;
    }

    public static class CommentListParam {

        /**
         * Boxed Integer lets size and page stay null when unset, unlike the primitive int paging
         * fields of the list request body.
         */
        public Integer size;
        public Integer page;
        public ArrayList<OrdersBean> orders;
    }

    public static class OrdersBean {
        /**
         * Arguments come in the order direction, ignoreCase, property, which differs from the
         * field order below.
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

    /**
     * 查询详情DTO返回参数
     */
    public static class TaskDetailBean implements Serializable{

        public boolean canDelete;
        public RepeatParamBean repeatParam;
        public int priority;
        public String projectName;
        public boolean canEdit;
        public boolean canComplete;
        public boolean canActive;
        public String taskName;
        public String projectId;
        public ArrayList<TaskAttachment> attachments;
        /**
         * Start and end are long timestamps here, while RepeatParamBean holds its timestamps as
         * int.
         */
        public long endTimestamp;
        public String remarks;
        public int classification;
        public ArrayList<String> tags;
        public String taskId;
        public long startTimestamp;//开始时间
        public boolean forward;
        public boolean urgent;
        /**
         * Both users reuse UserBean; ResponsibleUserBean below is a separate shape with a boxed
         * enterpriseId, and TaskDetailBean does not refer to it.
         */
        public UserBean createUser;
        public ArrayList<ParticipantsBean> participants;
        public boolean canTop;
        public UserBean responsibleUser;//负责人
    }

    /**
     * 负责人
     */
    public static class ResponsibleUserBean {
        public String passport;
        public Integer enterpriseId;
        public String head;
        public String showname;
        public int selectFrom;
    }

    /**
     * Every field is primitive, so missing values read as 0 rather than null.
     */
    public static class RepeatParamBean implements Serializable{


        public int endTimestamp;
        public int span;
        public int repeatType;
        public String repeatDetail;
        public int startTimestamp;
        public int endTimes;
        public int endType;
    }

    /**
     * 参与人员
     */
    public static class ParticipantsBean implements Serializable{
        public long compeleteTime; //完成时间
        public boolean compeleted; //是否已经完成
        public UserBean participant;


    }

    /**
     * 任务附件信息
     */
    public static class TaskAttachment  implements Serializable{
        public String fileId;
        public String fileName;
        public String attachmentId;
        public int documentId;
        public String fileMD5;
        public int fileSize;
        public int taskId;
        public String createUser;//创建用户

    }


    public static class UserBean implements Serializable{
        public String passport;
        public int enterpriseId;
        public String head;
        public String showname;
        public int selectFrom;
    }
}
