/*
 * Robolectric tests of the combined search, a department's MainActivity and the service that other
 * modules call, all signed in before each test at one StubServer kept for the whole class. The
 * search tests open ColligateSearchActivity from the home screen, type a key, fire the IME search
 * action and read the texts shown. The main-screen tests start MainActivity with a module_id extra
 * and compare its tabs with ModuleManager's main-server modules, in order. The forum test drives
 * MainActivity through an ActivityController so it can pause the activity while the topic editor
 * is open and resume it afterwards, which is when the new topic must appear.
 */
package com.selroria.myluban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.chad.library.a.a.c_2;
import com.selroria.libbbs.ui.fragment.TopicListFragment;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.myluban.colligatesearch.ColligateSearchActivity;
import com.selroria.myluban.common.SearchType;
import com.selroria.myluban.home.HomeActivity;
import com.selroria.myluban.login.LoginActivity;
import com.selroria.myluban.main.MainActivity;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.module.ModuleEntity;
import com.selroria.mylubancommon.module.ModuleManager;
import com.selroria.mylubancommon.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.StubServer;

/** The combined search, the main screen of a department and the service other modules call, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MainTest {
    /**
     * Started once per class on port 0 and stopped after the last test.
     */
    static StubServer server;
    /**
     * Home screen from the sign-in before each test; openSearch starts from it and the relogin
     * test expects it to finish.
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
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    /** The search screen from the home screen's search button. */
    ColligateSearchActivity openSearch() throws Exception {
        home.findViewById(R.id.ib_right2).performClick(); // the search icon
        Intent search = Screens.nextStarted(2000);
        // The home search opens with SearchType.All under the "ColligateSearchType" extra; the
        // more link in the results later reopens the screen with SearchType.DEPT.
        assertEquals(SearchType.All, search.getSerializableExtra("ColligateSearchType"));
        return (ColligateSearchActivity) Screens.open(search);
    }

    static void search(ColligateSearchActivity screen, String key) {
        // The search field is looked up inside the topbar view, so et_search resolves only within
        // that view.
        EditText field = screen.findViewById(R.id.topbar).findViewById(R.id.et_search);
        field.setText(key);
        // Firing IME_ACTION_SEARCH on the field acts like pressing the keyboard's search key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void combinedSearchListsProjectsThenDepartments() throws Exception {
        ColligateSearchActivity screen = openSearch();
        // Before any search the screen shows the 项目名称 header.
        assertTrue(Screens.texts(screen).contains("项目名称"));
        search(screen, "一号楼");
        Screens.shows(screen, "星筑示范一号楼项目部");
        List<String> texts = Screens.texts(screen);
        // Order check on the flat list of texts: the 工程 heading comes before 一号楼土建, and 一号楼钢筋
        // comes before the 项目 heading, so projects are listed ahead of departments.
        assertTrue(texts.toString(), texts.indexOf("工程") < texts.indexOf("一号楼土建") && texts.indexOf("一号楼钢筋") < texts.indexOf("项目"));
        // A key with no match must replace the earlier results with the empty-result message.
        search(screen, "无此名称");
        Screens.shows(screen, "没有搜索到相应的结果");
    }

    @Test
    public void moreDepartmentsThenOneOpensItsMainScreen() throws Exception {
        ColligateSearchActivity screen = openSearch();
        search(screen, "项目部");
        Screens.shows(screen, "更多");
        // three of the four departments, then the rest under "more"
        assertTrue(Screens.texts(screen).contains("南湖大桥项目部"));
        // 集团总部大楼项目部 is the department left out of the first three, so it appears only after more
        // is opened.
        assertFalse(Screens.texts(screen).contains("集团总部大楼项目部"));
        Screens.find(screen.getWindow().getDecorView(), "更多").performClick();
        Intent more = Screens.nextStarted(2000);
        // The full department list opens as its own screen; choosing 南湖大桥项目部 there starts
        // MainActivity with dept-101-03 as the current department, as from the home list.
        assertEquals(SearchType.DEPT, more.getSerializableExtra("ColligateSearchType"));
        ColligateSearchActivity depts = (ColligateSearchActivity) Screens.open(more);
        Screens.shows(depts, "集团总部大楼项目部");
        Screens.row(depts.getWindow().getDecorView(), "南湖大桥项目部", R.id.ll_search_dept).performClick();
        assertEquals(MainActivity.class.getName(), Screens.nextStarted(2000).getComponent().getClassName());
        assertEquals("dept-101-03", BranchCache.getInstance().getConfig().id);
    }

    @Test
    public void mainScreenHasATabPerModuleAndFollowsTheChosenOne() throws Exception {
        List<String> modules = new ArrayList<>();
        // The tab titles must match these module names in the same order, and the list must hold
        // both 资料 and 图纸.
        for (ModuleEntity.ModuleServer m : ModuleManager.getInstance().getMainServerModules()) modules.add(m.moduleName);
        assertTrue(modules.toString(), modules.contains("资料") && modules.contains("图纸"));
        // The module_id extra picks the page shown first; the asserts below expect it to be the 资料
        // tab.
        MainActivity main = Screens.start(MainActivity.class, new Intent().putExtra("module_id", "74a5b57d666a292e461b8f04fcff3bfb"));
        TabLayout tabs = main.findViewById(R.id.tl_module);
        ViewPager pager = main.findViewById(R.id.content_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(modules, titles);
        assertEquals(modules.indexOf("资料"), pager.getCurrentItem());
        // each page is its module's own list, from the module's service
        assertEquals(com.selroria.bimview4phone.ui.fragment.BIMListFragment.class, pager.getAdapter().instantiateItem(pager, 0).getClass());
        View create = main.findViewById(R.id.ib_right2);
        // ib_right2 is visible on the 资料 tab and becomes INVISIBLE, not GONE, on 图纸.
        assertEquals(View.VISIBLE, create.getVisibility());

        tabs.getTabAt(modules.indexOf("图纸")).select();
        assertEquals(modules.indexOf("图纸"), pager.getCurrentItem());
        assertEquals(View.INVISIBLE, create.getVisibility());
        // the other modules ask the main screen to redraw its filter button
        ServiceLocator.getMylubanService().updateFilterBtnUI();
        // After updateFilterBtnUI the ib_right button is visible while 图纸 is selected.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ib_right).getVisibility());
    }

    @Test
    public void theForumTabListsATopicCreatedFromItOnReturn() throws Exception {
        List<String> modules = new ArrayList<>();
        for (ModuleEntity.ModuleServer m : ModuleManager.getInstance().getMainServerModules()) modules.add(m.moduleName);
        // opened on 资料, then to the forum's tab: the other tabs' lists come first
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("module_id", "74a5b57d666a292e461b8f04fcff3bfb")).setup();
        ((TabLayout) main.get().findViewById(R.id.tl_module)).getTabAt(modules.indexOf("论坛")).select();
        ViewPager pager = main.get().findViewById(R.id.content_container);
        TopicListFragment forum = (TopicListFragment) pager.getAdapter().instantiateItem(pager, modules.indexOf("论坛"));
        // Held in a local so the wait lambdas below can read the topic list's adapter.
        c_2<?> topics = (c_2<?>) ((RecyclerView) forum.getView().findViewById(com.selroria.libbbs.R.id.rv_topic_list)).getAdapter();
        assertTrue(Screens.waitFor(() -> topics.g().isEmpty() && topics.getItemCount() == 1, 5000)); // this department has none yet: the hint row
        // ib_right2 on the forum tab starts the topic editor; the main screen is paused by hand
        // because Robolectric does not pause an activity by itself when another one starts.
        main.get().findViewById(R.id.ib_right2).performClick();
        main.pause();
        Activity create = Screens.open(Screens.nextStarted(2000));
        ((EditText) create.findViewById(com.selroria.libbbs.R.id.edt_topic_title)).setText("脚手架验收");
        ((EditText) create.findViewById(com.selroria.libbbs.R.id.edt_topic_content)).setText("周五验收");
        // Confirming sends the topic, and the test waits up to 5 seconds for the editor to finish.
        create.findViewById(com.selroria.libbbs.R.id.tv_confirm).performClick();
        assertTrue(Screens.waitFor(create::isFinishing, 5000));
        // Resuming the main screen is when the list must reload and hold the one new topic.
        main.resume();
        assertTrue(Screens.waitFor(() -> topics.g().size() == 1, 5000));
        // Takes the activity built by the controller through its last lifecycle steps to
        // destroyed.
        main.pause().stop().destroy();
    }

    @Test
    public void otherModulesSendTheUserBackToLogin() throws Exception {
        // Calling the service's gotoLoginActivity starts LoginActivity with isForceRelogin set to
        // 1 and finishes the home screen.
        ServiceLocator.getMylubanService().gotoLoginActivity();
        Intent login = Screens.nextStarted(2000);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("isForceRelogin", 0));
        assertTrue(home.isFinishing());
        LoginActivity screen = (LoginActivity) Screens.open(login);
        // The reopened screen keeps the user name but clears the password, both in the field and
        // in the saved last user.
        assertEquals(Screens.USER, ((EditText) screen.findViewById(R.id.account_edit_txt)).getText().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.pwd_edit_txt)).getText().toString());
        assertEquals("", AppPrefs.getLastUserInfo().getPassword());
        // With no saved password, no automatic sign-in starts another screen within a second.
        assertEquals(null, Screens.nextStarted(1000));
    }
}
