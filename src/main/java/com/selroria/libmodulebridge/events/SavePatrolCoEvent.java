/*
 * REST status carrying a patrol collaboration link: the project ppId, the collaboration coId and
 * the follow-up record ids it cites. CreateCollaborationEvent.Arg reuses RsLogCoParam.
 */
package com.selroria.libmodulebridge.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class SavePatrolCoEvent extends RestInvoker.RestStatus {
    public RsLogCoParam arg;

    public static class RsLogCoParam implements Serializable {
        public Integer ppId;

        /**
         * 巡场协同
         */
        public String coId;
        /**
         * 跟进记录Id，在巡场中引用创建协同
         */
        public List<String> rsLogIds;
    }
}
