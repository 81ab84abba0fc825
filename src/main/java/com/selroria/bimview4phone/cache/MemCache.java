/*
 * Holds four shared lists of untyped objects on one instance created at class load. Each list is
 * wrapped with Collections.synchronizedList, so single calls are locked, but a caller that
 * iterates must synchronize on the list itself.
 */
package com.selroria.bimview4phone.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-memory lists emptied by IBimServiceImpl.clearCaches when the user or enterprise changes.
 */
public class MemCache {
    private static final MemCache instance = new MemCache();

    public final List<Object> items = Collections.synchronizedList(new ArrayList<Object>());
    public final List<Object> records = Collections.synchronizedList(new ArrayList<Object>());
    public final List<Object> groups = Collections.synchronizedList(new ArrayList<Object>());
    public final List<Object> entries = Collections.synchronizedList(new ArrayList<Object>());

    public static MemCache getInstance() {
        return instance;
    }
}
