/*
 * Holds the request, the sort order and the response shapes for the list of friend requests.
 * FriendRequestActivity fills FriendRequestListParam for page 1 sorted by send_time, and reads the
 * ContentBean items from FriendRequestListResult.
 */
package com.selroria.libfriend.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

/**
 * Friend requests sent to the user.
 */
public class FriendRequestListEvent {

    /**
     * FriendRequestActivity builds one with direction 1, ignoreCase false and property
     * "send_time".
     */
    public static class OrdersBean {
        public int direction;
        public boolean ignoreCase;
        public String property;

        public OrdersBean(int direction, boolean ignoreCase, String property) {
            this.direction = direction;
            this.ignoreCase = ignoreCase;
            this.property = property;
        }
    }

    /** readStatus 1 lists the unread requests only, 0 all of them. */
    public static class FriendRequestListParam {
        public String keywords;
        public PageParamBean pageParam;
        public int projectId;
        /**
         * Left at its int default of 0 by FriendRequestActivity, so it asks for all requests.
         */
        public int readStatus;
        public int type;

        public static class PageParamBean {
            public int page;
            public List<OrdersBean> orders;
        }
    }

    /** status: 0 waiting, 1 agreed, 2 refused. */
    public static class ContentBean {
        /**
         * FriendRequestActivity passes this id to the agree, refuse and delete jobs.
         */
        public String mqId;
        public String sendUsername;
        public String sendRealName;
        public String content;
        public long sendTime;
        /**
         * Only status 0 makes FriendRequestActivity show the agree and refuse buttons.
         */
        public int status;
    }

    public static class FriendRequestListBean {
        public List<ContentBean> content;
    }

    public static class FriendRequestListResult extends RestInvoker.RestStatus {
        public FriendRequestListBean friendRequestListBean;
    }
}
