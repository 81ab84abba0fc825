/*
 * Holds the default server address and the fixed service names that identify each back-end
 * service; all are compile-time string constants, so callers read them directly with no setup or
 * state.
 */
package com.selroria.mylubancommon.network;

public class NetworkConstants {

  /**
   * Default server address
   */
  public static final String DEFAULT_SERVER_ADDR = "http://app.server.example";

  public static final String SERVER_NAME_MISC = "misc";
  public static final String SERVER_NAME_BOSS = "boss";
  public static final String SERVER_NAME_MYLUBAN = "myluban";
  public static final String SERVER_NAME_AC = "ac";
  public static final String SERVER_NAME_LBIM = "LBIM";
  public static final String SERVER_NAME_LBPROCESS = "LBprocess";
  public static final String SERVER_NAME_PUSH = "msgPushRealtime";
  public static final String SERVER_NAME_PUSH2 = "msgPush";

}
