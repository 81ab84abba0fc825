/*
 * Keeps one shared settings object, created on first use through a holder class, whose enabled
 * flag callers can set.
 */
package com.selroria.myluban.session.mail;

public class MailSettings {
  private boolean enabled;

  private MailSettings() {
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public static MailSettings getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private static class InstanceHolder {
    private static MailSettings INSTANCE = new MailSettings();
  }
}
