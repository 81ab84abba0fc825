/*
 * Receives each raw push message string that PNMgr forwards from the channel.
 */
package com.selroria.lbcommon.network.CommonPush;

public interface IPNDispatcher {
    void onMessageReceived(String data);
}
