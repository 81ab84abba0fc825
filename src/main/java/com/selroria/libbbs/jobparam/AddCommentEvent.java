package com.selroria.libbbs.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

/**
 * Result of a new reply: the topic's reply count after it.
 */
public class AddCommentEvent extends RestInvoker.RestStatus {
    public Integer commentCount;

    public static class AddBbsReplayParam {
        public String content;
    }

    /** photos are local file paths, uploaded and embedded into param.content by AddCommentJob. */
    public static class Arg {
        public Integer epId;
        public Integer topicId;
        public String projectId;
        public AddBbsReplayParam param;
        public List<String> photos;
    }
}
