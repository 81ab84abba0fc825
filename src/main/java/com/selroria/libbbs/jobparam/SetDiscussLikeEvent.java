package com.selroria.libbbs.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

/** replyLikeCount is the reply's like count after the change. */
public class SetDiscussLikeEvent extends RestInvoker.RestStatus {
    public int replyId;
    public int replyLikeCount;

    /** approve: 1 like, 0 unlike. */
    public static class Arg {
        public int replyId;
        public int approve;
    }
}
