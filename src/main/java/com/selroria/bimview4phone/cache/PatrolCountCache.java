/*
 * Stores patrol day counts under a key built from an id and a calendar day. Lookups and stores
 * both lock on the one shared instance.
 */
package com.selroria.bimview4phone.cache;

import com.selroria.bimview4phone.events.GetPatrolTaskProgressEvent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Patrol task counts of a day, for a project (ppid) or a department (dept id).
 */
public class PatrolCountCache {
    private static final PatrolCountCache instance = new PatrolCountCache();

    private final Map<String, GetPatrolTaskProgressEvent.RsPointDayCountVO> dayCounts = new HashMap<>();

    public static PatrolCountCache getInstance() {
        return instance;
    }

    public synchronized GetPatrolTaskProgressEvent.RsPointDayCountVO getDayCount(Object id, long dateMillis) {
        return dayCounts.get(key(id, dateMillis));
    }

    public synchronized void putDayCount(Object id, long dateMillis, GetPatrolTaskProgressEvent.RsPointDayCountVO count) {
        dayCounts.put(key(id, dateMillis), count);
    }

    /**
     * The key joins the id's string form with the year and the day of the year, using the device's
     * default time zone, so any two times in the same local day share a key. For example, id 12 on
     * the 36th day of year Y gives "12@Y-36". An Integer id and a String id with the same text
     * produce the same key.
     */
    private static String key(Object id, long dateMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);
        return id + "@" + calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.DAY_OF_YEAR);
    }
}
