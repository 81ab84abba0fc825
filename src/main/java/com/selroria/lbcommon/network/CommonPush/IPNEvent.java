/*
 * Callbacks a push channel raises on connect, on disconnect and for each incoming text message.
 */
package com.selroria.lbcommon.network.CommonPush;

public interface IPNEvent {
    void onConnect();
    void onDisconnect();
    void onMessage(String data);
}
