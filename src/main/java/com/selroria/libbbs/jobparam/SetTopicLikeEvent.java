/*
 * Holds a topic like toggle's REST status with likeCount and isLike; Arg sends topicId and
 * approve.
 */
package com.selroria.libbbs.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

public class SetTopicLikeEvent extends RestInvoker.RestStatus {
    public int likeCount;
    public boolean isLike;

    /** approve: 1 like, 0 unlike. */
    public static class Arg {
        public int topicId;
        public int approve;
    }
}
