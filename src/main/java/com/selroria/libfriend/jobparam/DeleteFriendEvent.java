/*
 * Adds no fields to RestInvoker.RestStatus; receivers tell it apart only by its type.
 */
package com.selroria.libfriend.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

public class DeleteFriendEvent extends RestInvoker.RestStatus {
}
