/*
 * Holds four RestStatus subtypes with no fields of their own, so a subscriber tells the operations
 * apart only by type. FriendRequestActivity has a separate handler for the agree, refuse and
 * delete results; ReviseReadStatusResult has none there.
 */
package com.selroria.libfriend.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

/**
 * Results of the operations on friend requests.
 */
public class FriendRequestOperateEnity {

    public static class AgreeAddFriendResult extends RestInvoker.RestStatus {
    }

    public static class RefuseAddFriendResult extends RestInvoker.RestStatus {
    }

    public static class DeleteFriendRequestResult extends RestInvoker.RestStatus {
    }

    public static class ReviseReadStatusResult extends RestInvoker.RestStatus {
    }
}
