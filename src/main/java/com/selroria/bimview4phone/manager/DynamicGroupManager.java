package com.selroria.bimview4phone.manager;

import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.DynamicGroupEvent;
import com.selroria.mylubancommon.helper.SearchEnums;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filter groups loaded for a search type and project, kept so a filter opens without a reload.
 */
public class DynamicGroupManager {
    private static final DynamicGroupManager instance = new DynamicGroupManager();

    private final Map<String, List<Common.DynamicGroup>> groups = new HashMap<>();

    public static DynamicGroupManager getInstance() {
        return instance;
    }

    /** Null when nothing was loaded for this search type and ppid. */
    public synchronized List<Common.DynamicGroup> getDynamicGroups(SearchEnums.SearchType searchType, int ppid) {
        return groups.get(searchType + "@" + ppid);
    }

    public synchronized void saveDynamicGroups(int ppid, List<Common.DynamicGroup> dynamicGroups, SearchEnums.SearchType searchType) {
        groups.put(searchType + "@" + ppid, dynamicGroups);
    }

    public void saveGroupResult(DynamicGroupEvent.DynamicGroupResult result, SearchEnums.SearchType searchType) {
        saveDynamicGroups(result.ppid, result.dynamicGroups, searchType);
    }
}
