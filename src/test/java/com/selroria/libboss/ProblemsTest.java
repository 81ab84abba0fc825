/*
 * Runs the boss board, rectification board, problem list, problem detail and trends screens under
 * Robolectric against one StubServer per class, signing in before each test. Tests start a screen,
 * wait with Boss.until for job results on the main looper, then read texts, adapter rows or the
 * intents that taps start. followedByDemo reads the server's stored problem record, so follow and
 * unfollow are checked where they land rather than only on screen. Two tests also call a job and
 * the boss service directly to check paging counts and the followed-problem total.
 */
package com.selroria.libboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selroria.libboss.events.ProblemEntity;
import com.selroria.libboss.job.GetProblemListJob;
import com.selroria.libboss.ui.activity.BossGeneralActivity;
import com.selroria.libboss.ui.activity.ProblemDetailActivity;
import com.selroria.libboss.ui.activity.ProblemListActivity;
import com.selroria.libboss.ui.activity.ProblemTrendsActivity;
import com.selroria.libboss.ui.activity.RectificationGeneralActivity;
import com.selroria.libboss.ui.adapter.ProblemListAdapter;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.myluban.Screens;
import com.selroria.mylubancommon.Backend;
import com.selroria.mylubancommon.events.LibBossCommonEvent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Boards, problem lists with filters and follow, problem detail and trends, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProblemsTest {
    /**
     * The tests share this server, so whatever one test stores stays there for the tests that
     * follow.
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

    @Before
    public void signIn() {
        Backend.signIn(server);
    }

    @After
    public void close() {
        Screens.pass(100);
        Screens.closeAll();
    }

    /**
     * Finds the stored problem by coid and looks for the quoted name "demo" in the JSON text of
     * its followers array.
     */
    static boolean followedByDemo(String coid) {
        return server.store().find("problems", "coid", coid).getAsJsonArray("followers").toString().contains("\"demo\"");
    }

    @Test
    public void boardsShowOutputProblemCountsAndMarkers() throws Exception {
        BossGeneralActivity board = Screens.start(BossGeneralActivity.class, new Intent());
        RecyclerView rows = board.findViewById(R.id.overview_content);
        // The overview rows come by job; once any row is there the texts below are read in one go.
        Boss.until(() -> rows.getAdapter().getItemCount() > 0);
        List<String> texts = Screens.texts(board);
        // plan/actual of this year in 10 000 yuan, completion 63/89, then per marker the open problems by priority
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("8,900", "6,300", "-2,600", "71%", "一级", "质量", "安全")));
        // Takes the four texts starting at the label 质量: the label and then its counts 1, 2 and 0.
        assertEquals(Arrays.asList("质量", "1", "2", "0"), texts.subList(texts.indexOf("质量"), texts.indexOf("质量") + 4));

        // Taps the tv_overview_one view inside the 安全 row, not the row itself; the list it starts
        // must carry marker id 2 and level id 1.
        Boss.tapRow(rows, R.id.tv_overview_title, "安全", R.id.tv_overview_one);
        Intent list = Screens.nextStarted(1000);
        // Only the intent is inspected; no list screen is created from it.
        assertEquals(ProblemListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(2, list.getIntExtra("com.selroria.lbboss.constant.marker.id", -1));
        assertEquals(1, list.getIntExtra("com.selroria.lbboss.constant.level.id", -1));

        RectificationGeneralActivity rectification = Screens.start(RectificationGeneralActivity.class, new Intent());
        RecyclerView markers = rectification.findViewById(R.id.recycler_attention);
        Boss.until(() -> markers.getAdapter().getItemCount() == 2);
        assertTrue(Screens.texts(rectification).containsAll(Arrays.asList("质量", "重大问题 1", "安全")));
    }

    @Test
    public void problemListLoadsConditionsAndFiltersByStatus() throws Exception {
        ProblemListActivity screen = Screens.start(ProblemListActivity.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.recycler_problem);
        // g() is the adapter's problem list; four problems match the default conditions.
        Boss.until(() -> ((ProblemListAdapter) list.getAdapter()).g().size() == 4);
        assertTrue(screen.getBusyIndicator() == null || !screen.getBusyIndicator().isShowing()); // nothing left to dismiss
        // The first row is co-p-1003, which checks the order in which the list arrives from the
        // server and is shown.
        assertEquals("co-p-1003", ((ProblemListAdapter) list.getAdapter()).g().get(0).coid);
        assertEquals("全部标识", ((TextView) screen.findViewById(R.id.tv_marker)).getText().toString());

        // The filter panel is the first child of filter_container, and its status list and confirm
        // button are looked up inside it.
        ViewGroup filter = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.filter_container)).getChildAt(0);
        Boss.tapRow(filter.findViewById(R.id.rv_problem_filter), R.id.text_problem_filter_item, "已关闭", 0);
        filter.findViewById(R.id.btn_yes_filter).performClick();
        // Picking 已关闭 and confirming reloads three problems and turns the filter label to 已筛选.
        Boss.until(() -> ((ProblemListAdapter) list.getAdapter()).g().size() == 3);
        assertEquals("已筛选", ((TextView) screen.findViewById(R.id.tv_filter)).getText().toString());
    }

    @Test
    public void followedListRemovesDeletedProblemAndServiceListsTheRest() throws Exception {
        // With the is.mine extra the list holds the followed problems, three at first.
        Intent intent = new Intent().putExtra("com.selroria.lbboss.constant.is.mine", true);
        ProblemListActivity screen = Screens.start(ProblemListActivity.class, intent);
        RecyclerView list = screen.findViewById(R.id.recycler_problem);
        ProblemListAdapter adapter = (ProblemListAdapter) list.getAdapter();
        Boss.until(() -> adapter.g().size() == 3);
        assertEquals("co-p-1005", adapter.g().get(2).coid);

        // Tapping co-p-1005 opens a dialog; its positive button drops the row from the list and
        // demo from the problem's followers on the server.
        Backend.tap(list, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Boss.until(() -> adapter.g().size() == 2);
        assertFalse(followedByDemo("co-p-1005"));

        // Asks the boss service through ServiceLocator, outside any screen, and expects 2 followed
        // problems after the one above was dropped.
        LibBossCommonEvent.GetProblemListResult followed = ServiceLocator.getBossService().getProblemList();
        assertTrue(followed.isSucc);
        assertEquals(Integer.valueOf(2), followed.result.total);
    }

    @Test
    public void problemListJobLeavesOutLoadedProblemsButCountsThem() {
        ProblemEntity.GetProblemListArg arg = new ProblemEntity.GetProblemListArg();
        arg.param = new ProblemEntity.ProblemQueryCondition();
        // Page 1 of 12, with co-p-1001 marked as already loaded in coids.
        arg.param.pageSize = 12;
        arg.param.currentPage = 1;
        arg.coids = new CopyOnWriteArraySet<>(Arrays.asList("co-p-1001"));
        LibBossCommonEvent.GetProblemListResult res = Backend.run(new GetProblemListJob(arg), LibBossCommonEvent.GetProblemListResult.class);
        // realNum still counts all four matches while the page leaves the loaded one out: 4
        // counted, 3 returned, a difference of the one coid.
        assertEquals(4, res.realNum);
        assertEquals(3, res.result.problemList.size());
        assertFalse(res.result.problemList.toString().contains("co-p-1001"));
    }

    @Test
    public void detailShowsProblemUnfollowsFollowsAndOpensTrends() throws Exception {
        Intent intent = new Intent().putExtra("com.selroria.lbboss.constant.problem.coid", "co-p-1001")
                .putExtra("com.selroria.lbboss.constant.problem.entertype", 4);
        ProblemDetailActivity detail = Screens.start(ProblemDetailActivity.class, intent);
        Boss.until(() -> Screens.texts(detail).contains("三层梁柱节点蜂窝麻面"));
        List<String> texts = Screens.texts(detail);
        // contacts: the type-4 duplicate of the leader is dropped, leaving 4
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("一级", "待整改", "相关人", "4", "施工说明")));

        // The follow icon toggles; co-p-1001 starts followed, so the first click unfollows and the
        // second follows again, each checked in the server store.
        detail.findViewById(R.id.iv_follow).performClick();
        Boss.until(() -> !followedByDemo("co-p-1001"));
        Screens.pass(100);
        detail.findViewById(R.id.iv_follow).performClick();
        Boss.until(() -> followedByDemo("co-p-1001"));

        // Taps the rlly_opera view in the 问题动态 row; the trends screen is opened from the intent
        // that this tap starts.
        Boss.tapRow(detail.findViewById(R.id.rv_content), R.id.tv_title, "问题动态", R.id.rlly_opera);
        ProblemTrendsActivity trends = (ProblemTrendsActivity) Screens.open(Screens.nextStarted(1000));
        Boss.until(() -> Screens.texts(trends).contains("创建了本次协作"));
        assertTrue(Screens.texts(trends).contains("指派张三整改本次协作"));
    }

    @Test
    public void deletedProblemDetailToastsClosesAndAsksForReload() {
        // A one-element array lets the lambda write the result, since captured locals must be
        // effectively final.
        boolean[] reload = new boolean[1];
        // The callback is static and set before the screen starts; reload turns true only for a
        // refresh request about co-p-1005.
        ProblemDetailActivity.setResultCallback((needFresh, coid) -> reload[0] = needFresh && coid.equals("co-p-1005"));
        Intent intent = new Intent().putExtra("com.selroria.lbboss.constant.problem.coid", "co-p-1005")
                .putExtra("com.selroria.lbboss.constant.problem.entertype", 1);
        ProblemDetailActivity detail = Screens.start(ProblemDetailActivity.class, intent);
        // The server no longer has co-p-1005, so the screen shows the toast and finishes by
        // itself; waiting on isFinishing covers that.
        Boss.until(detail::isFinishing);
        assertEquals("该问题已被删除", ShadowToast.getTextOfLatestToast());
        assertTrue(reload[0]);
    }
}
