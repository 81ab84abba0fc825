package com.selroria.mylubancommon.helper;

import java.util.HashSet;
import java.util.Set;

/**
 * Flags one screen raises for another: a screen that changes data sets the flag, and the list
 * that shows the data reloads when it next resumes and clears it. Cleared on enterprise change
 * through release.
 */
public class AppState {
    private static AppState instance;

    public boolean needRefresh;
    public boolean autoRefresh;
    public boolean followChanged;
    public boolean mineReformChanged;
    public boolean consumptionChanged;
    public boolean dynamicChanged;
    public boolean needDeptRefresh;
    public boolean needRefreshDetail;
    public boolean needRefreshDocList;
    public boolean needRefreshDownloadList;
    public boolean needRefreshMaterials;
    public boolean needRefreshMine;
    public boolean needRefreshTimeline;
    public boolean needRefreshType1;
    public boolean needRefreshType2;
    public boolean needRefreshProgressDetail;
    public boolean needRefreshPhotoDetail;
    public boolean needRefreshTaskList;
    public boolean needRefreshTopicList;
    public boolean needRefreshPatrolList;
    public boolean refreshPatrol;
    public boolean refreshPending;
    public boolean patrolHomeChanged;
    public boolean patrolMapChanged;
    /**
     * Tabs of the process list that reload when next shown.
     */
    public Set<Integer> listsToRefresh = new HashSet<>();

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }
}
