package com.selroria.mylubancommon.cache;

import java.util.HashSet;
import java.util.Set;

/**
 * Project ids whose download records ProjDocDownloadMgr has already loaded, so each project's
 * records are loaded once per enterprise.
 */
public class DocDownloadCache {
    private static DocDownloadCache instance;
    private final Set<String> initedRecordIds = new HashSet<>();

    public static synchronized DocDownloadCache getInstance() {
        if (instance == null) {
            instance = new DocDownloadCache();
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    public Set<String> getInitedRecordIds() {
        return initedRecordIds;
    }
}
