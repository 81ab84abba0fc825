/*
 * Holds the result of the request for the online customer service chat page address.
 */
package com.selroria.mine.events;

import com.selroria.lubanmobile.job.RestInvoker;

/**
 * 在线客服
 */
public class IMCCWebChatEvent {

    public static class GetIMCCWebChatAddressResult extends RestInvoker.RestStatus {
        public String address;
    }
}
