/*
 * Robolectric tests of the app's SQLite database through DaoManager. They cover how ModuleManager
 * saves and lists module rows per enterprise, how SearchHelper trims keyword history per search
 * type, and how an older database at version 10 or 9 is upgraded when it is opened. The module
 * test switches the current enterprise in SessionManager, because both the saved rows and
 * getMainModules follow it. The upgrade tests write myluban.db by hand with installed, then read
 * it back through DaoManager's DAOs to see what survived.
 */
package com.selroria.mylubancommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ModuleDao;
import com.selroria.mylubancommon.database.MyLubanDaoMaster;
import com.selroria.mylubancommon.database.PatrolOfflinePoint;
import com.selroria.mylubancommon.database.Module;
import com.selroria.mylubancommon.database.UserAccount;
import com.selroria.mylubancommon.helper.SearchHelper;
import com.selroria.mylubancommon.module.ModuleManager;
import com.selroria.mylubancommon.util.AppPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's database (myluban.db through DaoManager) on Robolectric's SQLite: the module rows' rules and the upgrades of an installed database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    static Module module(String id, int order, boolean shown) {
        // A row for the current enterprise; the id is passed in two places, and only order and
        // shown vary between calls.
        return new Module(null, SessionManager.getInstance().currentEnterpriseId, id, 1, id, "", false, shown, true, false, order, false);
    }

    static List<String> shown() {
        List<String> names = new ArrayList<>();
        // Renders each main module as id plus "+" when shown or "-" when hidden, e.g. [a+, b+,
        // c+].
        for (Module m : ModuleManager.getInstance().getMainModules()) names.add(m.getModuleId() + (m.getShown() ? "+" : "-"));
        return names;
    }

    @Test
    public void savedModulesAreListedInOrderAndDroppedOnesHidden() {
        SessionManager.getInstance().setCurrentEnterpriseId(101);
        ModuleManager.getInstance().saveModules(new ArrayList<>(Arrays.asList(module("c", 3, true), module("a", 1, true), module("b", 2, true))), false, 1);
        // Saved as c, a, b but listed by order 1, 2, 3.
        assertEquals("[a+, b+, c+]", shown().toString());
        SessionManager.getInstance().setCurrentEnterpriseId(102);
        ModuleManager.getInstance().saveModules(new ArrayList<>(Arrays.asList(module("x", 1, true))), false, 1);
        // Enterprise 102 lists only its own row, not 101's three.
        assertEquals("[x+]", shown().toString());

        // Saving fewer modules of an enterprise (the edit screen) hides the ones left out.
        SessionManager.getInstance().setCurrentEnterpriseId(101);
        List<Module> edited = new ArrayList<>();
        // Reads 101's rows by order and copies all but b, as an edit that leaves b out.
        for (Module m : DaoManager.getInstance().getModuleDao().queryBuilder().where(ModuleDao.Properties.enterpriseId.eq(101)).orderAsc(ModuleDao.Properties.order).list()) {
            if (!m.getModuleId().equals("b")) edited.add(ModuleManager.getInstance().copyModule(m));
        }
        // a goes from order 1 to 9, so it now sorts after c at 3.
        edited.get(0).setOrder(9);
        ModuleManager.getInstance().saveModules(edited, true, 1);
        // b is kept but hidden and stays at its order 2, so the list is b, c, a.
        assertEquals("[b-, c+, a+]", shown().toString());
        // 3 rows of 101 plus 1 of 102: leaving b out hid it instead of deleting it.
        assertEquals(4, DaoManager.getInstance().getModuleDao().count());
    }

    @Test
    public void trimmingTheKeywordHistoryKeepsTheOtherSearchTypes() {
        // 199 type-2 keywords go in, but only 8 remain after trimming, while the type-15 keyword
        // is kept.
        for (int i = 0; i < 199; i++) SearchHelper.saveKeyword("kz" + i, 2);
        SearchHelper.saveKeyword("钢筋", 15);
        assertEquals(8, SearchHelper.searchKeywords("kz", 2).size());
        assertEquals("[钢筋]", SearchHelper.searchKeywords("", 15).toString());
    }

    /** An installed database of the given version: the tables it had, with rows saved by that version. */
    static void installed(int version) {
        // The same file that DaoManager opens.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AppContext.getContext().getDatabasePath("myluban.db"), null);
        MyLubanDaoMaster.createAllTables(db, false);
        // Drops the module table and rebuilds the patrol table with only its older columns, as
        // that version had them.
        ModuleDao.dropTable(db, false);
        db.execSQL("DROP TABLE PATROL_OFFLINE_POINT");
        db.execSQL("CREATE TABLE PATROL_OFFLINE_POINT (_id INTEGER PRIMARY KEY, CODE TEXT, ENTERPRISE_ID INTEGER, PROXY_ID TEXT,"
                + " LOCAL_CREATE_TIME INTEGER, STATUS INTEGER)");
        db.execSQL("INSERT INTO PATROL_OFFLINE_POINT (CODE, ENTERPRISE_ID) VALUES (?, ?)", new Object[] {"P-1", 101});
        UserAccount user = new UserAccount();
        user.setUserName("demo");
        new MyLubanDaoMaster(db).newSession().insert(user);
        // Sets the version stored in the file, so the next open runs the upgrade from it.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeFromVersion10KeepsTheRowsAndAddsTheNewColumnsAndTable() {
        installed(10);
        List<PatrolOfflinePoint> points = DaoManager.getInstance().getPatrolOfflinePointDao().loadAll();
        assertEquals("P-1", points.get(0).getCode());
        // The added longitude column reads 0 for the row saved before the upgrade.
        assertEquals(Double.valueOf(0), points.get(0).getLongitude());
        assertEquals(1, DaoManager.getInstance().getUserInfoDao().count());
        DaoManager.getInstance().getModuleDao().insert(module("a", 1, true));
        // Inserting works, so the upgrade created the module table.
        assertEquals(1, DaoManager.getInstance().getModuleDao().count());
    }

    @Test
    public void upgradeFromVersion9RebuildsTheTablesAndForgetsTheDepartment() {
        // Session and saved department are set first, so the test can see the upgrade from 9 clear
        // the department.
        SessionManager.getInstance().setCasServerAddress("http://127.0.0.1:8090");
        SessionManager.getInstance().setUsername("demo");
        SessionManager.getInstance().setCurrentEnterpriseId(101);
        AppPrefs.saveLastLoginDept("dept-101-01");
        installed(9);
        assertEquals(0, DaoManager.getInstance().getUserInfoDao().count());
        assertEquals(0, DaoManager.getInstance().getPatrolOfflinePointDao().count());
        assertEquals("", AppPrefs.getLastLoginDept());
        assertTrue(DaoManager.getInstance().getModuleDao().loadAll().isEmpty());
    }
}
