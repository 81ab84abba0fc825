/*
 * Carries the outcome of an enterprise switch: the inherited rest status fields plus the login
 * details the server sends back for the new enterprise.
 */
package com.selroria.lbcommon.business.enterprise;

import com.selroria.lubanmobile.job.RestInvoker;

public class ChangeEnterpriseEvent extends RestInvoker.RestStatus {
    public static class PdsLoginResult {
        public String authCodes;
        public String deployType;
        public String realname;
        public String roleName;
        public String username;
        public Long systemCurrentTime;
    }
}
