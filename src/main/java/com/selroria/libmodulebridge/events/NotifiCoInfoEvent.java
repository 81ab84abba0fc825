/*
 * REST status that tells the client about one collaboration: its coid and whether the user takes
 * part, its status, link and sign flag.
 */
package com.selroria.libmodulebridge.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class NotifiCoInfoEvent {
    public static class NotifiCoInfoRes extends RestInvoker.RestStatus {
        public String coid;
        public CoCollaborInfo coInfo;
    }

    public static class CoCollaborInfo {
        public boolean isCollaborator;  //用户是否是当前协同参与者
        public String name;
        public String status;
        public String url;
        public Integer isSign;
    }
}
