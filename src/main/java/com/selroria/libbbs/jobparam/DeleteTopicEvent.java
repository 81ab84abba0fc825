/*
 * Carries only the REST status of a topic delete; Arg holds its epId and topicId.
 */
package com.selroria.libbbs.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

public class DeleteTopicEvent extends RestInvoker.RestStatus {

    public static class Arg {
        public Integer epId;
        public Integer topicId;
    }
}
