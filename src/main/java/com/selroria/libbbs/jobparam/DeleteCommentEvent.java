package com.selroria.libbbs.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

/** cid is the deleted reply's id, set on success. */
public class DeleteCommentEvent extends RestInvoker.RestStatus {
    public int cid;
}
