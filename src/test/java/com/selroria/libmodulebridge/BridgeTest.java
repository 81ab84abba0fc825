/*
 * Runs Robolectric tests of the module bridge against one StubServer that is started once before
 * all tests of the class and stopped after them. One test looks up each service getter on
 * ServiceLocator by reflection and expects an implementation only when that module's
 * implementation class can be loaded. The same test then drives the ARouter routes of the built
 * modules and the forced sign-in path. The other tests sign in through Backend and run
 * GetDeptDetailJob for a known and an unknown department. They also record, in order, the badge
 * callbacks that DynamicStateManager sends to one listener while the enterprise, the news and the
 * collaboration list change.
 */
package com.selroria.libmodulebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.android.arouter.launcher.ARouter;
import com.selroria.libmodulebridge.dynamicstate.DynamicStateManager;
import com.selroria.libmodulebridge.events.GetDeptDetailEvent;
import com.selroria.libmodulebridge.events.GetDynamicStateEvent;
import com.selroria.libmodulebridge.job.GetDeptDetailJob;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.myluban.login.LoginActivity;
import com.selroria.mylubancommon.Backend;
import com.selroria.mylubancommon.events.CollaborationEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** The bridge between modules: the services ServiceLocator hands out, the ARouter routes, GetDeptDetailJob and DynamicStateManager. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Shared by every test in the class; set in startServer and stopped in stopServer.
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

    /**
     * Reports whether a class can be loaded by name, so a test can tell which optional modules are
     * on the test classpath; Class.forName also initializes the class when it is found.
     */
    static boolean built(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Test
    public void eachBuiltModuleHasItsServiceAndRoutes() throws Exception {
        // Each pair is a no-argument static getter on ServiceLocator and the name of its
        // implementation class, without the common package prefix.
        String[][] services = {{"getBimService", "bimview4phone.include.IBimServiceImpl"}, {"getDrawingService", "drawings.include.IDrawingServiceImpl"},
                {"getTaskService", "libtask.include.ITaskServiceImpl"}, {"getBBSService", "libbbs.include.IBBSServiceImpl"},
                {"getCoService", "libco.include.ICoServiceImpl"}, {"getBossService", "libboss.include.IBossServiceImpl"},
                {"getMineService", "mine.include.IMineServiceImpl"}, {"getMylubanService", "myluban.include.IMylubanServiceImpl"},
                {"getFriendService", "libfriend.include.IFriendServiceImpl"}};
        for (String[] s : services) {
            // The target passed to invoke is null because the getters are static; a misspelled
            // getter name makes getMethod throw, which fails the test.
            Object service = ServiceLocator.class.getMethod(s[0]).invoke(null);
            String impl = "com.selroria." + s[1];
            // The expected value is the class name when that class was built and null otherwise,
            // so an absent module must yield a null service. For example, if
            // libboss.include.IBossServiceImpl cannot be loaded, getBossService must return null;
            // the message names the implementation when the check fails.
            assertEquals(impl, built(impl) ? impl : null, service == null ? null : service.getClass().getName());
        }
        // The inspect service has no row in the table above and is expected to be null in every
        // build.
        assertNull(ServiceLocator.getInspectService());

        // Each pair is a route path and the activity it must start, again without the prefix; a
        // route whose activity was not built is skipped.
        String[][] routes = {{"/Main/MainActivity", "myluban.main.MainActivity"}, {"/Main/DeptInfoActivity", "myluban.home.DeptInfoActivity"},
                {"/Boss/BossGeneralActivity", "libboss.ui.activity.BossGeneralActivity"}, {"/Co/ProcessListActivity", "libco.ui.activity.ProcessListActivity"},
                {"/Survey/SurveyPointActivity", "survey.ui.activity.SurveyPointActivity"}, {"/Mine/MineAttentionActivity", "mine.ui.activity.MineAttentionActivity"}};
        for (String[] r : routes) {
            if (!built("com.selroria." + r[1])) continue;
            // The "module_id" extra is read back from the started intent, which shows that extras
            // travel through the route.
            ARouter.getInstance().build(r[0]).withString("module_id", "m").navigation();
            Backend.idle();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the activity its own route started.
            Intent started = shadowOf(AppContext.getInstance()).getNextStartedActivity();
            assertEquals(r[0], "com.selroria." + r[1], started.getComponent().getClassName());
            assertEquals("m", started.getStringExtra("module_id"));
        }

        // The start-up module's service: a forced sign-in again closes the screens and opens the login screen.
        LbBaseActivity screen = Robolectric.buildActivity(LbBaseActivity.class).setup().get();
        ServiceLocator.getMylubanService().gotoLoginActivity();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("isForceRelogin", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void departmentDetailsOfTheEnterprise() {
        // Signing in first gives the job a session for its request.
        Backend.signIn(server);
        GetDeptDetailEvent.Arg arg = new GetDeptDetailEvent.Arg();
        arg.deptId = "dept-101-01";
        // dept-101-01 exists in the server's store, so the job must succeed and return its name
        // and start date.
        GetDeptDetailEvent found = Backend.run(new GetDeptDetailJob(arg), GetDeptDetailEvent.class);
        assertTrue(found.isSucc);
        assertEquals("星筑示范一号楼项目部", found.result.name);
        assertEquals("2023-03-01", found.result.startDateStr);
        // The same Arg object is reused; for an unknown department the job still reports success,
        // but with a null result rather than a failure.
        arg.deptId = "dept-102-01";
        GetDeptDetailEvent none = Backend.run(new GetDeptDetailJob(arg), GetDeptDetailEvent.class);
        assertTrue(none.isSucc);
        assertNull(none.result);
    }

    /**
     * Registers for all three listener types with one addListener call. The news result is put on
     * a blocking queue so the test can wait for it with Backend.await, while every count and read
     * callback is appended to seen as text in the order it arrives.
     */
    static class Badges implements DynamicStateManager.TrendsCountListener, DynamicStateManager.CompanyNewsListener, DynamicStateManager.UnreadListener {
        final BlockingQueue<GetDynamicStateEvent.CompanyNewsRes> news = new LinkedBlockingQueue<>();
        final List<String> seen = new ArrayList<>();

        public void onTrendsCountChanged(int count) { seen.add("trends " + count); }
        public void onCompanyNews(GetDynamicStateEvent.CompanyNewsRes res) { news.add(res); }
        public void onCoCountChanged(int coCount) { seen.add("co " + coCount); }
        public void onCoRead(String coId) { seen.add("read " + coId); }
    }

    /**
     * Builds a collaboration entry with only its id and read flag set.
     */
    static CollaborationEntity.BVCollaborationInfo co(String id, boolean read) {
        CollaborationEntity.BVCollaborationInfo info = new CollaborationEntity.BVCollaborationInfo();
        info.coid = id;
        info.isRead = read;
        return info;
    }

    @Test
    public void badgesFollowTheNewsAndTheReadCollaborations() {
        Backend.signIn(server);
        Badges badges = new Badges();
        DynamicStateManager manager = DynamicStateManager.getInstance();
        manager.addListener(badges);
        try {
            // Switching to -1 and then clearing seen makes the recorded sequence start from the
            // same point, whatever enterprise an earlier test left selected.
            manager.setCurrentEnterprise(-1);
            badges.seen.clear();
            manager.setCurrentEnterprise(101);
            manager.requestCompanyNews(new GetDynamicStateEvent.CompanyNewsArg());
            GetDynamicStateEvent.CompanyNewsRes res = Backend.await(badges.news);
            assertTrue(res.isSucc);
            assertEquals(2, res.list.size());
            manager.updateCoList(Arrays.asList(co("co-1", false), co("co-2", false), co("co-3", true)));
            manager.markCoRead("co-1");
            manager.removeCo("co-2");
            manager.setCurrentEnterprise(102);
            // Trace: "co 0" and "trends 3" are recorded before the collaboration list is set. The
            // list of three with two unread gives "co 2". Marking co-1 gives "read co-1" and then
            // "co 1". Removing the still unread co-2 gives "co 0", and switching to enterprise 102
            // reports "co 0" again.
            assertEquals("[co 0, trends 3, co 2, read co-1, co 1, co 0, co 0]", badges.seen.toString());
        } finally {
            // The manager comes from getInstance, so a listener left registered would keep
            // receiving the events of later tests.
            manager.removeListener(badges);
        }
    }
}
