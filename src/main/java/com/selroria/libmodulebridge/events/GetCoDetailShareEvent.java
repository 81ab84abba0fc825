/*
 * REST status carrying the share details of one collaboration, including whether the current user
 * takes part and whether it is signed.
 */
package com.selroria.libmodulebridge.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class GetCoDetailShareEvent extends RestInvoker.RestStatus {
    public CoShareDetails result;

    public static class CoShareDetails {
        public Boolean isCollaborator;  //用户是否是当前协同参与者
        public String name;
        public Integer isSign;
        public String status;
        public String url;
        public String coid;
    }
}
