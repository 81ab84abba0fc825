/*
 * Brings the database schema from oldVersion to newVersion by running numbered migration steps in
 * ascending order. upgrade builds one UpgradeStep subclass per target version, from 2 to 12, all
 * sharing the same db and version pair, and calls migrate on each in list order. A step touches
 * the database only when its version lies in the range (oldVersion, newVersion]; otherwise it
 * reports success without doing anything. Several steps rebuild whole tables from the DAO's
 * current definition, so later steps that add columns first check oldVersion to avoid adding a
 * column the rebuilt table already has.
 */
package com.selroria.mylubancommon.database;

import android.database.sqlite.SQLiteDatabase;

import com.selroria.mylubancommon.util.AppPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 按版本依次执行数据库升级步骤，任一步骤失败则抛出异常
 */
public class DatabaseUpgrade {

    /**
     * Worked example: with oldVersion 8 and newVersion 12, steps 2 to 8 skip and steps 9, 10, 11
     * and 12 run in that order. Step 11 then sees oldVersion 8, below 10, and skips its ALTERs
     * because step 10 has just recreated every table.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keep this list in ascending version order, because steps depend on tables left by the
        // steps before them in the same run.
        List<Upgrade> upgrades = new ArrayList<>();
        upgrades.add(new UpgradeTo2(db, oldVersion, newVersion));
        upgrades.add(new UpgradeTo3(db, oldVersion, newVersion));
        upgrades.add(new UpgradeTo4(db, oldVersion, newVersion));
        upgrades.add(new UpgradeTo5(db, oldVersion, newVersion));
        upgrades.add(new UpgradeTo6(db, oldVersion, newVersion));
        upgrades.add(new UpgradeTo7(db, oldVersion, newVersion));
        upgrades.add(new UpgradeTo8(db, oldVersion, newVersion));
        upgrades.add(new UpgradeTo9(db, oldVersion, newVersion));
        upgrades.add(new UpgradeTo10(db, oldVersion, newVersion));
        upgrades.add(new UpgradeTo11(db, oldVersion, newVersion));
        upgrades.add(new UpgradeTo12(db, oldVersion, newVersion));
        boolean success = true;
        // The loop stops at the first step that returns false, so no later step runs. Every
        // doUpgrade and checkSchema shown here returns true; an SQLException thrown from execSQL
        // leaves this method directly instead.
        for (Upgrade upgrade : upgrades) {
            if (!upgrade.migrate()) {
                success = false;
                break;
            }
        }
        // Steps that already ran before a failing step are not undone here.
        if (!success) {
            throw new RuntimeException("upgrade database faild !");
        }
    }


    /**
     * migrate returns true when the step did not apply, or when it applied and both of its methods
     * succeeded.
     */
    public interface Upgrade {
        boolean migrate();
    }

    /**
     * Subclasses pass the version pair to this constructor and then set version to their own
     * target.
     */
    public static abstract class UpgradeStep implements Upgrade {
        protected SQLiteDatabase db;
        protected int oldVersion;
        protected int newVersion;
        /**
         * Left at -1, a step never runs for any oldVersion of 0 or more, since -1 > oldVersion is
         * then false.
         */
        protected int version = -1;

        public UpgradeStep(SQLiteDatabase db, int oldVersion, int newVersion) {
            this.db = db;
            this.oldVersion = oldVersion;
            this.newVersion = newVersion;
        }

        @Override
        public boolean migrate() {
            // The range is open at the bottom and closed at the top. With oldVersion 3 and
            // newVersion 5, step 3 skips (already applied), and steps 4 and 5 run.
            if (version > oldVersion && version <= newVersion) {
                // Because of the short-circuit &&, checkSchema is called only after doUpgrade
                // returns true.
                return doUpgrade() && checkSchema();
            } else {
                return true;
            }
        }

        /**
         * Applies this version's schema change to db; returning false aborts the whole upgrade.
         */
        abstract public boolean doUpgrade();

        /**
         * Runs after a successful doUpgrade; returning false also aborts the whole upgrade.
         */
        abstract public boolean checkSchema();
    }

    /**
     * Creates two tables. With ifNotExists true, a table that already exists is left as it is.
     */
    public static class UpgradeTo2 extends UpgradeStep {

        public UpgradeTo2(SQLiteDatabase db, int oldVersion, int newVersion) {
            super(db, oldVersion, newVersion);
            version = 2;
        }


        @Override
        public boolean doUpgrade() {
            RecentlyOpenedProjectDao.createTable(db, true);
            KeywordSearchDao.createTable(db, true);
            return true;
        }

        @Override
        public boolean checkSchema() {
            return true;
        }
    }

    public static class UpgradeTo3 extends UpgradeStep {
        public UpgradeTo3(SQLiteDatabase db, int oldVersion, int newVersion) {
            super(db, oldVersion, newVersion);
            version = 3;
        }

        @Override
        public boolean doUpgrade() {
            // RecentlyOpenedProject alter
            RecentlyOpenedProjectDao.dropTable(db, true);
            // Dropping and then creating rebuilds the table from the DAO's current definition, not
            // a version-3 one, and discards its rows.
            RecentlyOpenedProjectDao.createTable(db, true);

            // ProjDocDownload
            ProjDocDownloadDao.createTable(db, true);

            // ProjDocTag
            ProjDocTagDao.createTable(db, true);

            // ProjTag
            ProjTagDao.createTable(db, true);

            // ModelCfg
            ModelCfgDao.createTable(db, true);
            return true;
        }

        @Override
        public boolean checkSchema() {
            return true;
        }
    }

    public static class UpgradeTo4 extends UpgradeStep {
        public UpgradeTo4(SQLiteDatabase db, int oldVersion, int newVersion) {
            super(db, oldVersion, newVersion);
            version = 4;
        }

        @Override
        public boolean doUpgrade() {
            // Existing rows take PRODUCT_ID 12 from the default. Below version 3, step 3 has just
            // rebuilt the table with the column, and ADD would throw.
            if (oldVersion >= 3) {
                db.execSQL("alter table RECENTLY_OPENED_PROJECT add PRODUCT_ID int default 12");
            }
            // ProjDocDownload
            ProjDocDownloadDao.dropTable(db, true);
            // The rebuilt PROJ_DOC_DOWNLOAD table loses its rows and already has the columns that
            // steps 5, 7 and 8 add, which is why those steps test oldVersion >= 4.
            ProjDocDownloadDao.createTable(db, true);

            // DocUploadRecord
            DocUploadRecordDao.createTable(db, true);
            return true;
        }

        @Override
        public boolean checkSchema() {
            return true;
        }
    }

    public static class UpgradeTo5 extends UpgradeStep {
        public UpgradeTo5(SQLiteDatabase db, int oldVersion, int newVersion) {
            super(db, oldVersion, newVersion);
            version = 5;
        }

        @Override
        public boolean doUpgrade() {
            // SQLite accepts a column with no declared type, and existing rows read NULL in it.
            // Below version 4, step 4 has just rebuilt the table with the column.
            if (oldVersion >= 4) {
                db.execSQL("alter table PROJ_DOC_DOWNLOAD add THUMBNAIL_UUID");
            }
            return true;
        }

        @Override
        public boolean checkSchema() {
            return true;
        }
    }

    public static class UpgradeTo6 extends UpgradeStep {

        public UpgradeTo6(SQLiteDatabase db, int oldVersion, int newVersion) {
            super(db, oldVersion, newVersion);
            version = 6;
        }

        @Override
        public boolean doUpgrade() {
            // ModelCfg
            ModelCfgDao.dropTable(db, true);
            // Rebuilding MODEL_CFG discards every stored row in that table.
            ModelCfgDao.createTable(db, true);
            return true;
        }

        @Override
        public boolean checkSchema() {
            return true;
        }
    }

    /**
     * Adds a column to PROJ_DOC_DOWNLOAD and creates three new tables if they do not exist.
     */
    public static class UpgradeTo7 extends UpgradeStep {

        public UpgradeTo7(SQLiteDatabase db, int oldVersion, int newVersion) {
            super(db, oldVersion, newVersion);
            version = 7;
        }

        @Override
        public boolean doUpgrade() {
            //ProjDocDownload  lastOpenTime (already there when step 4 rebuilt the table)
            if (oldVersion >= 4) {
                db.execSQL("alter table PROJ_DOC_DOWNLOAD add LAST_OPEN_TIME");
            }
            // ConsumptionHistory
            ConsumptionHistoryDao.createTable(db, true);
            //PatrolOfflinePoint
            PatrolOfflinePointDao.createTable(db, true);
            //PatrolOfflinePointTask
            PatrolOfflinePointTaskDao.createTable(db, true);
            return true;
        }

        @Override
        public boolean checkSchema() {
            return true;
        }
    }

    public static class UpgradeTo8 extends UpgradeStep {

        public UpgradeTo8(SQLiteDatabase db, int oldVersion, int newVersion) {
            super(db, oldVersion, newVersion);
            version = 8;
        }

        @Override
        public boolean doUpgrade() {
            //ProjDocDownload  DeptId (already there when step 4 rebuilt the table)
            if (oldVersion >= 4) {
                db.execSQL("alter table PROJ_DOC_DOWNLOAD add DEPT_ID");
            }
            return true;
        }

        @Override
        public boolean checkSchema() {
            return true;
        }
    }

    public static class UpgradeTo9 extends UpgradeStep {

        public UpgradeTo9(SQLiteDatabase db, int oldVersion, int newVersion) {
            super(db, oldVersion, newVersion);
            version = 9;
        }

        @Override
        public boolean doUpgrade() {
            // RecentlyOpenedProject
            RecentlyOpenedProjectDao.dropTable(db, true);
            // For oldVersion below 3 or 4, these tables were already rebuilt earlier in this run,
            // and are rebuilt again here with the same definition.
            RecentlyOpenedProjectDao.createTable(db, true);

            // ProjDocDownload
            ProjDocDownloadDao.dropTable(db, true);
            ProjDocDownloadDao.createTable(db, true);
            return true;
        }

        @Override
        public boolean checkSchema() {
            return true;
        }
    }

    public static class UpgradeTo10 extends UpgradeStep {

        public UpgradeTo10(SQLiteDatabase db, int oldVersion, int newVersion) {
            super(db, oldVersion, newVersion);
            version = 10;
        }

        @Override
        public boolean doUpgrade() {
            // Drops and recreates every table registered in MyLubanDaoMaster, so any upgrade that
            // crosses version 10 loses all local rows. Work done by steps 2 to 9 in the same run
            // is replaced.
            MyLubanDaoMaster.dropAllTables(db, true);
            MyLubanDaoMaster.createAllTables(db, true);
            return true;
        }

        @Override
        public boolean checkSchema() {
            // Runs only after doUpgrade has returned true, and clears a stored preference so that
            // nothing outlives the wiped tables.
            AppPrefs.clearLastLoginDept();
            return true;
        }
    }

    public static class UpgradeTo11 extends UpgradeStep {

        public UpgradeTo11(SQLiteDatabase db, int oldVersion, int newVersion) {
            super(db, oldVersion, newVersion);
            version = 11;
        }

        @Override
        public boolean doUpgrade() {
            // Existing rows get NULL for ADDRESS and 0 for LONGITUDE and LATITUDE. Below version
            // 10, step 10 has just rebuilt the table with these columns.
            if (oldVersion >= 10) {
                db.execSQL("alter table PATROL_OFFLINE_POINT add ADDRESS");
                db.execSQL("alter table PATROL_OFFLINE_POINT add LONGITUDE REAL default 0");
                db.execSQL("alter table PATROL_OFFLINE_POINT add LATITUDE REAL default 0");
            }
            return true;
        }

        @Override
        public boolean checkSchema() {

            return true;
        }
    }

    public static class UpgradeTo12 extends UpgradeStep {

        public UpgradeTo12(SQLiteDatabase db, int oldVersion, int newVersion) {
            super(db, oldVersion, newVersion);
            version = 12;
        }

        @Override
        public boolean doUpgrade() {
            // For oldVersion below 10, step 10 has already created this table through
            // createAllTables, and ifNotExists true turns this call into a no-op.
            ModuleDao.createTable(db, true);
            return true;
        }

        @Override
        public boolean checkSchema() {
            return true;
        }
    }


}
