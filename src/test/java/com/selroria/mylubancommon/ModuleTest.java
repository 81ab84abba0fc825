/*
 * Drives the module screens under Robolectric against a StubServer that all tests of the class
 * share. Before each test the user signs in as guest, department dept-101-01 is selected, the
 * stored modules are deleted and GetModuleJob refills them from the server. allModules builds
 * AllModuleActivity, and names reads the module names out of a grid's adapter. Together they let
 * the tests compare the shown, more and recommended lists after taps, after an edit round trip
 * through EditModuleActivity, and after a second GetModuleJob.
 */
package com.selroria.mylubancommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ModuleDao;
import com.selroria.mylubancommon.database.Module;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.module.AllModuleActivity;
import com.selroria.mylubancommon.module.EditModuleActivity;
import com.selroria.mylubancommon.module.GetModuleJob;
import com.selroria.mylubancommon.module.ModuleEntity;
import com.selroria.mylubancommon.module.ModuleManager;
import com.selroria.mylubancommon.ui.activity.WebActivity;
import com.selroria.myluban.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import server.StubServer;

/** The module list (GetModuleJob into ModuleManager), the all-modules and edit screens, opening a module and a recommended module's page. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    /**
     * Started once before the first test of the class and stopped after the last one, so every
     * test talks to the same server and its stored data.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** As guest, who is not granted the boss boards (demo is). */
    @Before
    public void signInAndLoadModules() {
        Backend.signIn(server, "guest", "guest123");
        CompInfo.CompItem dept = new CompInfo.CompItem();
        dept.id = "dept-101-01";
        // Set before the fetch below and never changed, so both fetches in the edit test run with
        // the same department.
        BranchCache.getInstance().setConfig(dept);
        // Emptying the module table first means the lists asserted later come from this fetch
        // alone, not from an order or badge flag saved by an earlier test.
        DaoManager.getInstance().getModuleDao().deleteAll();
        // An anonymous subclass of the job is run straight through Backend.run, and its
        // ModuleResult must report success before any screen is built.
        assertTrue(Backend.run(new GetModuleJob() { }, ModuleEntity.ModuleResult.class).isSucc);
    }

    /**
     * Opens the all-modules screen with enterType 1 through the full setup cycle. Backend.idle
     * then lets queued work finish so the grids are filled before anyone reads them.
     */
    static AllModuleActivity allModules() {
        Intent intent = new Intent(AppContext.getContext(), AllModuleActivity.class).putExtra("AllModuleActivity.enterType", 1);
        AllModuleActivity activity = Robolectric.buildActivity(AllModuleActivity.class, intent).setup().get();
        Backend.idle();
        return activity;
    }

    /**
     * Returns the module name of every item in the RecyclerView with the given id, in adapter
     * order. The adapter is cast to its concrete class to reach each Module, so the id must belong
     * to a grid backed by that adapter.
     */
    static List<String> names(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((Module) ((com.chad.library.a.a.c_2) list.getAdapter()).c(i)).getModuleName());
        }
        return names;
    }

    @Test
    public void modulesAreListedAndOpened() {
        AllModuleActivity activity = allModules();
        // Seven modules are shown and four more are offered. The toString comparison checks order
        // as well as content.
        assertEquals("[BIM, 协作, 资料, 消耗量, 巡检, 图纸, 监控]", names(activity, R.id.rv_show_module).toString());
        assertEquals("[任务, 论坛, 审批, 测点]", names(activity, R.id.rv_more_module).toString());

        // 监控 is not a default module: it shows the new badge until it is opened once.
        RecyclerView shown = activity.findViewById(R.id.rv_show_module);
        // Position 6 is 监控, the last entry of the shown list asserted above.
        Backend.tap(shown, 6);
        // The module screen is MainActivity started on the application context, so the intent is
        // read from the application's shadow rather than the activity's.
        Intent opened = shadowOf(AppContext.getInstance()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("d54f5bed47213caeff7271624e0b6282", opened.getStringExtra("module_id"));
        // The badge is checked on the same view holder that was tapped.
        assertEquals(View.GONE, shown.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.iv_module_new).getVisibility());
        // The change is also stored: the type-1 row for this module id has its sync flag cleared.
        assertFalse(DaoManager.getInstance().getModuleDao().queryBuilder()
                .where(ModuleDao.Properties.moduleId.eq("d54f5bed47213caeff7271624e0b6282"), ModuleDao.Properties.type.eq(1)).unique().getSyncFlag());

        // The not yet granted group is recommended; its guide page opens in WebActivity.
        Backend.tap((RecyclerView) activity.findViewById(R.id.rv_recommend_module), 0);
        // Unlike the module tap, the guide page is started from the activity itself, so the
        // activity's shadow holds the intent.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.urlOf("myluban") + "/guide/p-boss", web.getStringExtra("WebActivity.url"));
        // Building WebActivity from the captured intent checks that the page loads exactly the
        // address it was handed.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        ShadowWebView webView = shadowOf((android.webkit.WebView) page.findViewById(R.id.wv_preview_qrcode));
        assertEquals(server.urlOf("myluban") + "/guide/p-boss", webView.getLastLoadedUrl());
        // Besides the address, the page load carries an lbtag header, read from the shadow
        // WebView's last request headers.
        assertEquals("lubanmobile", webView.getLastAdditionalHttpHeaders().get("lbtag"));
    }

    @Test
    public void editedOrderIsSavedAndKeptOnRefresh() {
        AllModuleActivity all = allModules();
        // Edit is started for a result. The captured intent is used twice: to build the edit
        // screen and to deliver the result back.
        all.findViewById(R.id.tv_module_edit).performClick();
        Intent editIntent = shadowOf(all).getNextStartedActivityForResult().intent;
        ActivityController<EditModuleActivity> edit = Robolectric.buildActivity(EditModuleActivity.class, editIntent).setup();
        // Idle so the edit grids are filled before they are tapped.
        Backend.idle();
        // BIM leaves the shown grid, 任务 joins it.
        Backend.tap((RecyclerView) edit.get().findViewById(R.id.rv_edit_show_module), 0);
        // A moved module goes to the end of the other grid. After BIM's move, 任务 is therefore
        // still at position 0 of the more grid for this second tap.
        Backend.tap((RecyclerView) edit.get().findViewById(R.id.rv_edit_more_module), 0);
        edit.get().findViewById(R.id.tv_module_finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit.get()).getResultCode());
        // Robolectric does not pass the edit screen's result back by itself, so receiveResult
        // hands RESULT_OK to the all-modules screen, which then shows the new order.
        shadowOf(all).receiveResult(editIntent, Activity.RESULT_OK, null);
        // Each moved module lands at the end of its new list: 任务 after 监控, BIM after 测点.
        assertEquals("[协作, 资料, 消耗量, 巡检, 图纸, 监控, 任务]", names(all, R.id.rv_show_module).toString());
        assertEquals("[论坛, 审批, 测点, BIM]", names(all, R.id.rv_more_module).toString());

        // A second fetch from the server must not override the saved order, which a newly built
        // screen still shows.
        assertTrue(Backend.run(new GetModuleJob() { }, ModuleEntity.ModuleResult.class).isSucc);
        AllModuleActivity refreshed = allModules();
        assertEquals("[协作, 资料, 消耗量, 巡检, 图纸, 监控, 任务]", names(refreshed, R.id.rv_show_module).toString());
        assertEquals("[论坛, 审批, 测点, BIM]", names(refreshed, R.id.rv_more_module).toString());
        // The recommendation count is read from the ModuleManager singleton after the refetch.
        assertEquals(1, ModuleManager.getInstance().getRecommendModules().size());
    }
}
