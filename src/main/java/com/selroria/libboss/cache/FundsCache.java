/*
 * Holds one process-wide cache of fund lists in HashMaps keyed by parent node id. Node funds are
 * stored one key at a time. Mnode funds are merged in bulk, as a map from an integer to lists.
 * clearInstance drops the singleton, so the next getInstance starts with empty maps.
 */
package com.selroria.libboss.cache;

import com.selroria.libboss.events.SpecificOutputParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Funds lists keyed by parent node id. Getters return null for an unknown id.
 */
public class FundsCache {
    private static FundsCache instance;

    private Map<String, List<SpecificOutputParam.NodeFundsInfo>> nodeFunds = new HashMap<>();
    private Map<String, Map<Integer, List<SpecificOutputParam.MnodeFundsInfo>>> mnodeFunds = new HashMap<>();

    private FundsCache(){

    }

    public List<SpecificOutputParam.NodeFundsInfo> getNodeFunds(String parNodeId) {
        return nodeFunds.get(parNodeId);
    }

    public void putNodeFunds(String parNodeId,List<SpecificOutputParam.NodeFundsInfo> funds) {
        nodeFunds.put(parNodeId, funds);
    }

    public Map<Integer, List<SpecificOutputParam.MnodeFundsInfo>> getMnodeFunds(String parNodeId) {
        return mnodeFunds.get(parNodeId);
    }

    /**
     * putAll merges the maps, so a parent id already present is replaced and the other ids are
     * kept.
     */
    public void putAllMnodeFunds(Map<String, Map<Integer, List<SpecificOutputParam.MnodeFundsInfo>>> funds) {
        mnodeFunds.putAll(funds);
    }

    /**
     * The instance is created on first use; the lock is taken only while the instance is still
     * null.
     */
    public static FundsCache getInstance() {
        if (instance == null) {
            synchronized (FundsCache.class) {
                if (instance == null) {
                    instance = new FundsCache();
                }
            }
        }
        return instance;
    }

    //清除单例
    public static void clearInstance() {
        // Callers that still hold the old instance keep its maps; only later getInstance calls see
        // the fresh cache.
        if (null != instance) {
            synchronized (FundsCache.class) {
                instance = null;
            }
        }
    }
}
