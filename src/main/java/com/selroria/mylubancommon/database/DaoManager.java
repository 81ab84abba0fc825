/*
 * Keeps one open writable database and its greenDAO session for the current application context,
 * and hands out that session's DAOs. getInstance builds it lazily and rebuilds it when AppContext
 * reports a different context object, closing the old database first. Opening the database through
 * OpenHelper is where schema creation and version upgrades happen, before any DAO is handed out.
 */
package com.selroria.mylubancommon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selroria.lubanmobile.app.AppContext;

/**
 * The app's one database session, opened on first use on the application context.
 */
public class DaoManager {

    /**
     * File name under the app's database directory; changing it starts a new, empty database.
     */
    private static final String DB_NAME = "myluban.db";

    private static DaoManager instance;

    private final MyLubanDaoSession daoSession;
    /**
     * Compared by reference in getInstance to decide whether to reopen.
     */
    private final Context context;
    private final SQLiteDatabase db;

    private DaoManager(Context context) {
        this.context = context;
        // getWritableDatabase opens or creates the file and runs onCreate or onUpgrade as the
        // stored version requires, before the session below is built on it.
        db = new OpenHelper(context, DB_NAME).getWritableDatabase();
        daoSession = new MyLubanDaoMaster(db).createSession();
    }

    public static synchronized DaoManager getInstance() {
        // Opened again for a new application context (a new Application in the same process).
        if (instance == null || instance.context != AppContext.getContext()) {
            if (instance != null) {
                // Closed before replacing so the old connection is not left open.
                instance.db.close();
            }
            instance = new DaoManager(AppContext.getContext());
        }
        return instance;
    }

    /**
     * Every getter below returns a DAO from this same session.
     */
    public MyLubanDaoSession getDaoSession() {
        return daoSession;
    }

    public UserInfoDao getUserInfoDao() {
        return daoSession.getUserInfoDao();
    }

    public FileInfoDao getFileInfoDao() {
        return daoSession.getFileInfoDao();
    }

    public DBInfoDao getDBInfoDao() {
        return daoSession.getDBInfoDao();
    }

    public RecentlyOpenedProjectDao getRecentlyOpenedProjectDao() {
        return daoSession.getRecentlyOpenedProjectDao();
    }

    public KeywordSearchDao getKeywordSearchDao() {
        return daoSession.getKeywordSearchDao();
    }

    public ProjTagDao getProjTagDao() {
        return daoSession.getProjTagDao();
    }

    public ProjDocTagDao getProjDocTagDao() {
        return daoSession.getProjDocTagDao();
    }

    public ProjDocDownloadDao getProjDocDownloadDao() {
        return daoSession.getProjDocDownloadDao();
    }

    public ModelCfgDao getModelCfgDao() {
        return daoSession.getModelCfgDao();
    }

    public DocUploadRecordDao getDocUploadRecordDao() {
        return daoSession.getDocUploadRecordDao();
    }

    public ConsumptionHistoryDao getConsumptionHistoryDao() {
        return daoSession.getConsumptionHistoryDao();
    }

    public PatrolOfflinePointTaskDao getPatrolOfflinePointTaskDao() {
        return daoSession.getPatrolOfflinePointTaskDao();
    }

    public PatrolOfflinePointDao getPatrolOfflinePointDao() {
        return daoSession.getPatrolOfflinePointDao();
    }

    public ModuleDao getModuleDao() {
        return daoSession.getModuleDao();
    }

    /**
     * Creates the tables of a new database and runs DatabaseUpgrade's steps on an older one.
     */
    private static class OpenHelper extends MyLubanDaoMaster.DatabaseHelper {

        OpenHelper(Context context, String name) {
            super(context, name, null);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DatabaseUpgrade.upgrade(db, oldVersion, newVersion);
        }
    }
}
