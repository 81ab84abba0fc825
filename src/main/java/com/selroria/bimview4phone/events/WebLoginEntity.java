/*
 * Result and value types for a web login flow: a result carrying a token, a password-and-token
 * pair, and confirm and cancel results that declare no fields of their own.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class WebLoginEntity {

    public static class WebLoginResult extends RestInvoker.RestResult {
        public String token;
    }


    public static class AuthorizeInfo {
        public AuthorizeInfo(String password, String token) {
            this.password = password;
            this.token = token;
        }

        public String password;
        public String token;
    }

    public static class WebLoginConfirmResult extends RestInvoker.RestResult {
    }

    public static class WebLoginCancelResult extends RestInvoker.RestResult {
    }

}
