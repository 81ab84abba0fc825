/*
 * Shared push definitions: the log tag, the channel's connection URL and headers, and its three
 * connection states.
 */
package com.selroria.lbcommon.network.CommonPush;

import java.util.Map;

public class PNDataDef {
    public static final String LOG_TAG = "push";

    public static class ChannelInitArg {
        public String url;
        public Map<String, String> conHeaders;
    }

    public enum ChannelState {
        DISCONNECT,
        CONNECT_ING,
        CONNECTED
    }
}
