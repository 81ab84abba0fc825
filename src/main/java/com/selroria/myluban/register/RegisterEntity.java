/*
 * Holds parameter objects that Gson turns into JSON bodies for the password endpoint.
 * SetPasswordParam identifies the account by username, while ResetPasswordParam uses a token
 * instead.
 */
package com.selroria.myluban.register;

public class RegisterEntity {
    /**
     * Gson maps each public field to a JSON key of the same name.
     */
    public static class SetPasswordParam {
        public String username;
        public String oldPassword;
        public String newPassword;
        public String refurl;

        public SetPasswordParam(String username, String oldPassword, String newPassword, String refurl) {
            this.username = username;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            this.refurl = refurl;
        }
    }

    public static class ResetPasswordParam {
        public String token;
        public String newPassword;
        public String refurl;

        public ResetPasswordParam(String token, String newPassword, String refurl) {
            this.token = token;
            this.newPassword = newPassword;
            this.refurl = refurl;
        }
    }
}
