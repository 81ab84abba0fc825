/*
 * Data holders for task comments: a REST status event that carries one page of comments, plus the
 * request and result for adding a comment. TaskCommentBean mirrors a paged response, where content
 * holds ContentBean entries that each pair a CommenterBean with text and a long date.
 */
package com.selroria.libtask.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

/**
 * 任务详情评论返回事件
 */

public class TaskCommentEvent extends RestInvoker.RestStatus {

    public TaskCommentBean taskComment;

    public static class AddCommentParam {

        public String taskId; //任务id
        public String content; //评论内容
    }

    public static class AddCommentResult extends RestInvoker.RestResult {
        public String content;
        public String userUuid;
    }

    public static class TaskCommentBean  {




        /**
         * These page metadata fields sit beside content, which holds the entries of this page, and
         * sort, which holds the ordering that was applied.
         */
        public int totalPages;
        public int totalElements;
        public boolean last;
        public int size;
        public int number;
        public int numberOfElements;
        public boolean first;
        public List<ContentBean> content;
        public List<SortBean> sort;

    }



    public static class ContentBean {
        public CommenterBean commenter;
        public String content;
        public long date;

        /**
         * Declaring this constructor removes the implicit no-argument one, so any ContentBean
         * built in code must supply all three fields.
         */
        public ContentBean(CommenterBean commenter, String content, long date) {
            this.commenter = commenter;
            this.content = content;
            this.date = date;
        }
    }

    public static class SortBean {
        public boolean ignoreCase;
        public String direction;

        public String nullHandling;
        public boolean ascending;
        public String property;
        public boolean descending;


    }

    public static class CommenterBean {
        public String passport;
        public int enterpriseId;
        public String head;
        public String showname;
        public int selectFrom;
    }
}
