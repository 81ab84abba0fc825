/*
 * greenDAO master for schema version 12. The constructor registers fifteen DAO classes, which
 * fills the daoConfigMap that every new session clones. The static createAllTables and
 * dropAllTables cover the same fifteen tables, and both the helper's onCreate and upgrade step 10
 * use them. The version 12 used by the helper and the constructor matches the highest step in
 * DatabaseUpgrade.
 */
package com.selroria.mylubancommon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class MyLubanDaoMaster extends AbstractDaoMaster {

	@Override
	public AbstractDaoSession newSession() {
		// The no-argument form uses IdentityScopeType.Session, through createSession.
		return createSession();
	}

	@Override
	public AbstractDaoSession newSession(IdentityScopeType identityScopeType) {
		return createSession(identityScopeType);
	}

	/**
	 * Creates underlying database table using DAOs.
	 */
	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		// onCreate passes false, so creating a table that already exists fails, while upgrade step
		// 10 passes true. A DAO added to the schema must be added here, to dropAllTables and to
		// the constructor's registrations.
		UserInfoDao.createTable(db, ifNotExists);
		CompanyDao.createTable(db, ifNotExists);
		FileInfoDao.createTable(db, ifNotExists);
		DBInfoDao.createTable(db, ifNotExists);
		RecentlyOpenedProjectDao.createTable(db, ifNotExists);
		KeywordSearchDao.createTable(db, ifNotExists);
		ProjTagDao.createTable(db, ifNotExists);
		ProjDocTagDao.createTable(db, ifNotExists);
		ProjDocDownloadDao.createTable(db, ifNotExists);
		ModelCfgDao.createTable(db, ifNotExists);
		DocUploadRecordDao.createTable(db, ifNotExists);
		ConsumptionHistoryDao.createTable(db, ifNotExists);
		PatrolOfflinePointTaskDao.createTable(db, ifNotExists);
		PatrolOfflinePointDao.createTable(db, ifNotExists);
		ModuleDao.createTable(db, ifNotExists);
	}

	/**
	 * Drops underlying database table using DAOs.
	 */
	public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
		// With ifExists true, tables that are missing are skipped without error.
		UserInfoDao.dropTable(db, ifExists);
		CompanyDao.dropTable(db, ifExists);
		FileInfoDao.dropTable(db, ifExists);
		DBInfoDao.dropTable(db, ifExists);
		RecentlyOpenedProjectDao.dropTable(db, ifExists);
		KeywordSearchDao.dropTable(db, ifExists);
		ProjTagDao.dropTable(db, ifExists);
		ProjDocTagDao.dropTable(db, ifExists);
		ProjDocDownloadDao.dropTable(db, ifExists);
		ModelCfgDao.dropTable(db, ifExists);
		DocUploadRecordDao.dropTable(db, ifExists);
		ConsumptionHistoryDao.dropTable(db, ifExists);
		PatrolOfflinePointTaskDao.dropTable(db, ifExists);
		PatrolOfflinePointDao.dropTable(db, ifExists);
		ModuleDao.dropTable(db, ifExists);
	}

	/**
	 * Supplies only onCreate; subclasses still provide onUpgrade, which SQLiteOpenHelper declares
	 * abstract.
	 */
	public static abstract class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory, 12);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("greenDAO", "Creating tables for schema version 12");
			// A fresh install creates every table directly at version 12, and no upgrade step
			// runs.
			createAllTables(db, false);
		}
	}

	public MyLubanDaoMaster(SQLiteDatabase db) {
		// Every DAO that MyLubanDaoSession looks up must be registered here; otherwise
		// daoConfigMap.get returns null and the session constructor throws when it calls clone.
		super(db, 12);
		registerDaoClass(UserInfoDao.class);
		registerDaoClass(CompanyDao.class);
		registerDaoClass(FileInfoDao.class);
		registerDaoClass(DBInfoDao.class);
		registerDaoClass(RecentlyOpenedProjectDao.class);
		registerDaoClass(KeywordSearchDao.class);
		registerDaoClass(ProjTagDao.class);
		registerDaoClass(ProjDocTagDao.class);
		registerDaoClass(ProjDocDownloadDao.class);
		registerDaoClass(ModelCfgDao.class);
		registerDaoClass(DocUploadRecordDao.class);
		registerDaoClass(ConsumptionHistoryDao.class);
		registerDaoClass(PatrolOfflinePointTaskDao.class);
		registerDaoClass(PatrolOfflinePointDao.class);
		registerDaoClass(ModuleDao.class);
	}

	public MyLubanDaoSession createSession() {
		// The session shares this master's db and config map.
		return new MyLubanDaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	public MyLubanDaoSession createSession(IdentityScopeType type) {
		return new MyLubanDaoSession(db, type, daoConfigMap);
	}

}
