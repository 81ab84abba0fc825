package com.selroria.bimview4phone.cache;

import com.selroria.bimview4phone.events.GetPriorityListEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Collaboration lists kept for the session (the priorities); released by
 * IBimServiceImpl.clearCaches when the user or enterprise changes.
 */
public class CollaborationCache {
    private static CollaborationCache instance = new CollaborationCache();

    public final List<GetPriorityListEvent.CoPriorityInfo> priorities = new ArrayList<>();

    public static synchronized CollaborationCache getInstance() {
        return instance;
    }

    public static synchronized void free() {
        instance = new CollaborationCache();
    }
}
