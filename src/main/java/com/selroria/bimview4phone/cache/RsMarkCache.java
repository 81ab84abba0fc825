package com.selroria.bimview4phone.cache;

import com.selroria.bimview4phone.events.PatrolEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Patrol marks of each enterprise (by enterprise id), as a list and as a mark name to mark id map.
 */
public class RsMarkCache {
    private static final RsMarkCache instance = new RsMarkCache();

    public final Map<Integer, List<PatrolEntity.RSMarkVoBase>> rsMarkMap = new HashMap<>();
    public final Map<Integer, Map<String, String>> markIdsByEnterprise = new HashMap<>();

    public static RsMarkCache getInstance() {
        return instance;
    }

    public synchronized void put(int enterpriseId, List<PatrolEntity.RSMarkVoBase> marks) {
        Map<String, String> ids = new HashMap<>();
        for (PatrolEntity.RSMarkVoBase mark : marks) {
            ids.put(mark.rsMarkName, mark.rsMarkId);
        }
        rsMarkMap.put(enterpriseId, marks);
        markIdsByEnterprise.put(enterpriseId, ids);
    }
}
