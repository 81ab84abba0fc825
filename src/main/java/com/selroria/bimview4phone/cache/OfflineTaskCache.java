package com.selroria.bimview4phone.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Offline patrol uploads: the job tag of each task being uploaded (by task code), and the proxy id
 * resolved for each scanned point code, so a code is resolved once.
 */
public class OfflineTaskCache {
    private static final OfflineTaskCache instance = new OfflineTaskCache();

    public final Map<String, String> jobTags = Collections.synchronizedMap(new HashMap<String, String>());
    public final Map<String, String> proxyIds = Collections.synchronizedMap(new HashMap<String, String>());

    public static OfflineTaskCache getInstance() {
        return instance;
    }
}
