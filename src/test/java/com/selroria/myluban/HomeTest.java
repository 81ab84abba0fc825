/*
 * Robolectric tests of the home screen and its department jobs, all on a 360dp by 1600dp screen.
 * One StubServer on a port the system picks serves every test in the class; before each test
 * Screens.signIn signs in at it and waits until the 华东分公司 branch shows, and after each test
 * Screens.closeAll closes what was opened. UI tests find rows by their text through the Screens
 * helpers, click them and check the intent started next. Job tests run GetDeptsJob, DeptToppingJob
 * and GetDeptListTask through Screens.run and assert the event each one posts.
 */
package com.selroria.myluban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.selroria.libboss.ui.activity.BossGeneralActivity;
import com.selroria.myluban.colligatesearch.ColligateSearchEvent;
import com.selroria.myluban.colligatesearch.GetDeptListTask;
import com.selroria.myluban.home.DeptInfoActivity;
import com.selroria.myluban.home.DeptToppingEvent;
import com.selroria.myluban.home.DeptToppingJob;
import com.selroria.myluban.home.GetDeptsEvent;
import com.selroria.myluban.home.GetDeptsJob;
import com.selroria.myluban.home.HomeActivity;
import com.selroria.myluban.main.MainActivity;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.events.BranchCompNode;
import com.selroria.mylubancommon.module.AllModuleActivity;
import com.selroria.mylubancommon.ui.activity.NewFunctionGuideActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StubServer;

/** The home screen: departments, department info, topping and the department jobs, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class HomeTest {
    static StubServer server;
    /**
     * Home screen of the signed-in user, replaced before each test.
     */
    HomeActivity home;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() throws Exception {
        home = Screens.signIn(server.getBaseUrl());
        // Waits for the branch name so every test starts with the department list loaded.
        Screens.shows(home, "华东分公司");
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    /**
     * Decor view of the home window, the root that Screens.row and Screens.find search under.
     */
    View root() {
        return home.getWindow().getDecorView();
    }

    @Test
    public void homeListsFollowsAndBranchesAndOpensADepartment() {
        // Before any branch is opened the list shows the group, the followed-projects header with
        // 城北地铁站项目部, 直属项目部 and the 华南分公司 branch, but not 南湖大桥项目部 from that closed branch.
        List<String> texts = Screens.texts(home);
        for (String t : new String[] {"星筑示范建设集团", "我关注的项目", "城北地铁站项目部", "直属项目部", "华南分公司"}) {
            assertTrue(t, texts.contains(t));
        }
        assertFalse(texts.contains("南湖大桥项目部"));
        // Opening 华南分公司 shows its departments and hides 直属项目部.
        Screens.row(root(), "华南分公司", R.id.rl_branch_comp).performClick();
        Screens.shows(home, "南湖大桥项目部");
        assertFalse(Screens.texts(home).contains("直属项目部"));

        Screens.row(root(), "南湖大桥项目部", R.id.rlly_dept).performClick();
        // Opening a department starts MainActivity and makes it BranchCache's current department;
        // 南湖大桥项目部 has the id dept-101-03.
        Intent main = Screens.nextStarted(2000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("dept-101-03", BranchCache.getInstance().getConfig().id);
    }

    @Test
    public void mineTabShowsItsGuideUntilDismissed() throws Exception {
        // The first tap on the tab starts NewFunctionGuideActivity.
        home.findViewById(R.id.tab_setting).performClick();
        Activity guide = Screens.open(Screens.nextStarted(2000));
        assertEquals(NewFunctionGuideActivity.class, guide.getClass());
        guide.findViewById(R.id.ibtn_iknow).performClick();
        assertTrue(guide.isFinishing());
        // After the guide's button finishes it, a second tap starts no screen within 500 ms, so
        // the guide shows only once.
        home.findViewById(R.id.tab_setting).performClick();
        assertEquals(null, Screens.nextStarted(500));
    }

    @Test
    public void bossBoardsOpenFromTheHomeModules() throws Exception {
        ((View) Screens.find(root(), "更多").getParent()).performClick();
        AllModuleActivity all = (AllModuleActivity) Screens.open(Screens.nextStarted(2000));
        ((View) Screens.find(all.getWindow().getDecorView(), "问题").getParent()).performClick();
        assertEquals(BossGeneralActivity.class.getName(), Screens.nextStarted(2000).getComponent().getClassName());
    }

    @Test
    public void departmentInfoShowsTheDetails() throws Exception {
        // 星筑示范一号楼项目部 is in the 华东分公司 branch, which is opened first to show it.
        Screens.row(root(), "华东分公司", R.id.rl_branch_comp).performClick();
        Screens.shows(home, "星筑示范一号楼项目部");
        // The info button sits inside the department row item, so the row is found by its name and
        // the button inside it clicked.
        Screens.row(root(), "星筑示范一号楼项目部", R.id.sil_dept_item).findViewById(R.id.rlly_deptInfo).performClick();
        Intent info = Screens.nextStarted(2000);
        // The intent carries the department id under DeptInfoActivity.EXTRA_DEPT_ID, and the
        // opened screen must then show the address text.
        assertEquals("dept-101-01", info.getStringExtra(DeptInfoActivity.EXTRA_DEPT_ID));
        DeptInfoActivity screen = (DeptInfoActivity) Screens.open(info);
        Screens.shows(screen, "江苏省南京市建邺区");
    }

    @Test
    public void refreshLoadsWhatChangedOnTheServerTheCachedListDoesNot() throws Exception {
        // Writes a follow of dept-101-03 for the test user straight into the server's store,
        // without going through the app.
        JsonObject follow = new JsonObject();
        follow.addProperty("username", Screens.USER);
        follow.addProperty("deptId", "dept-101-03");
        follow.addProperty("time", "2023-12-01 09:00:00");
        server.store().add("deptAttentions", follow);
        GetDeptsEvent.Arg arg = new GetDeptsEvent.Arg();
        // Without isRefresh the job keeps to what it already had: the header and the one
        // department followed before, two names.
        assertEquals(2, followed(Screens.run(new GetDeptsJob(arg), GetDeptsEvent.class)).size());
        // Setting isRefresh on the same Arg makes the job load the list again, which now holds
        // 南湖大桥项目部 ahead of 城北地铁站项目部.
        arg.isRefresh = true;
        GetDeptsEvent refreshed = Screens.run(new GetDeptsJob(arg), GetDeptsEvent.class);
        assertEquals("[我关注的项目, 南湖大桥项目部, 城北地铁站项目部]", followed(refreshed).toString());
    }

    /**
     * Names of nodes whose parentId is "my attention project", in list order; the header node has
     * that parent too, which is why 我关注的项目 leads the expected list.
     */
    static List<String> followed(GetDeptsEvent event) {
        assertTrue(event.isSucc);
        List<String> names = new ArrayList<>();
        for (Object item : event.items) {
            BranchCompNode node = (BranchCompNode) item;
            if (node.parentId.equals("my attention project")) names.add(node.orgName);
        }
        return names;
    }

    /**
     * Runs DeptToppingJob to pin one department and returns its Result event.
     */
    static DeptToppingEvent.Result top(String deptId) throws Exception {
        DeptToppingEvent.Arg arg = new DeptToppingEvent.Arg();
        arg.deptIds.add(deptId);
        arg.topping = true;
        return Screens.run(new DeptToppingJob(arg), DeptToppingEvent.Result.class);
    }

    @Test
    public void toppedDepartmentComesFirstInItsBranch() throws Exception {
        assertTrue(top("dept-101-02").isSucc);
        DeptToppingEvent.Result unknown = top("dept-gone");
        assertFalse(unknown.isSucc);
        assertEquals("该项目部已被删除", unknown.getErrMsg());

        // The company list in BranchCache is cleared before the list is fetched, so the order
        // checked below does not come from what was cached at sign-in.
        BranchCache.getInstance().clearCompList();
        ColligateSearchEvent.GetDeptListParam param = new ColligateSearchEvent.GetDeptListParam();
        // An empty searchKey is used so the result is not narrowed by name.
        param.searchKey = "";
        // 城北地铁站项目部 is dept-101-02, the department pinned above, so the pin must lift it ahead of
        // the one the server lists first.
        List<String> names = new ArrayList<>();
        for (GetDeptsEvent.DeptEntityWeb d : Screens.run(new GetDeptListTask(param), ColligateSearchEvent.GetDeptListResult.class).departmentInfoList) {
            names.add(d.deptName);
        }
        // the server lists 星筑示范一号楼项目部 first in that branch
        assertTrue(names.toString(), names.indexOf("城北地铁站项目部") < names.indexOf("星筑示范一号楼项目部"));
    }
}
