/*
 * REST status and top flag for a topic; Arg carries topicId and the requested top.
 */
package com.selroria.libbbs.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

public class SetTopicTopEvent extends RestInvoker.RestStatus {
    public boolean top;

    public static class Arg {
        public int topicId;
        public boolean top;
    }
}
