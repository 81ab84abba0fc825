/*
 * Two status results: one returns user configuration as string key-value pairs, and the other
 * reports the isSendMs flag.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.Map;

public class UserConfigEvent {

    public static class UserConfigRes extends RestInvoker.RestStatus {
        public Map<String, String> configMap;
    }

    public static class SetConfigRes extends RestInvoker.RestStatus {
        public boolean isSendMs;
    }
}
