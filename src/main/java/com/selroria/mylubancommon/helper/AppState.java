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
    public boolean mineFollowChanged;
    public boolean mineReformChanged;
    public boolean collaborationChanged;
    public boolean consumptionChanged;
    public boolean dynamicChanged;
    public boolean dataChanged;
    public boolean needReload;
    public boolean deptAttentionChanged;
    public boolean needDeptRefresh;
    public boolean docListNeedRefresh;
    public boolean needRefreshCoList;
    public boolean needRefreshDetail;
    public boolean needRefreshDocList;
    public boolean needRefreshDownloadList;
    public boolean needRefreshMaterials;
    public boolean needRefreshMine;
    public boolean needRefreshNode;
    public boolean needRefreshProject;
    public boolean needRefreshTimeline;
    public boolean needRefreshType1;
    public boolean needRefreshType2;
    public boolean needRefreshProgress;
    public boolean needRefreshProgressList;
    public boolean needRefreshProgressDetail;
    public boolean needRefreshProjectList;
    public boolean needRefreshStatistics;
    public boolean needRefreshPhotoList;
    public boolean needRefreshPhotoDetail;
    public boolean needRefreshTaskList;
    public boolean needRefreshPatrolList;
    public boolean needRefreshPatrolTask;
    public boolean needRefreshPatrolDetail;
    public boolean refreshPatrol;
    public boolean refreshPending;
    public boolean patrolRecordChanged;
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
