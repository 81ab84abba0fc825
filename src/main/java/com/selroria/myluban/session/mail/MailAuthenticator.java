/*
 * Answers every credential request from a JavaMail session with a fixed user name and password.
 */
package com.selroria.myluban.session.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class MailAuthenticator extends Authenticator {

  @Override protected PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication("dev@mailer.example", "YOUR_MAIL_PASSWORD");
  }

}
