/*
 * Robolectric tests that sign in before each test and drive the mine module's pages and background
 * jobs against the data a StubServer holds. Most steps go through Backend.await, which takes a
 * result event type and an action, runs the action and returns the event of that type so its
 * fields can be asserted. follows() checks the server's store directly, so a test can confirm what
 * was saved and not only what the screen shows. The follow, pin and unfollow steps rely on the
 * seeded data: dept-101-02 already followed, dept-101-03 free to follow, dept-gone unknown to the
 * server.
 */
package com.selroria.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.selroria.drawings.Backend;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mine.events.IMCCWebChatEvent;
import com.selroria.mine.events.MineAttentionEvent;
import com.selroria.mine.ui.activity.MineAttentionActivity;
import com.selroria.mine.ui.activity.MineAttentionDeptActivity;
import com.selroria.mine.ui.activity.MineCustomerServiceCharActivity;
import com.selroria.mine.ui.adapter.MineAttentionDeptListAdapter;
import com.selroria.mine.ui.fragment.MineAttentionDeptFragment;
import com.selroria.mylubancommon.events.LibMineCommonEvent;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** The user's own pages against the backend stand-in: what they follow, following and pinning departments, the customer service chat. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    /**
     * Server returned by Backend.signIn for the current test; follows() and the pin check read its
     * store.
     */
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        // Runs before each test, so every test starts signed in and server refers to the instance
        // that sign-in used.
        server = Backend.signIn();
    }

    /**
     * Queues the module's set-attention job for one department through the job manager and waits
     * for its SetAttentionDeptResult; attention true follows and false unfollows. Example:
     * follow("dept-gone", true) comes back with isSucc false and errCode 1005.
     */
    private static LibMineCommonEvent.SetAttentionDeptResult follow(String deptId, boolean attention) {
        return Backend.await(LibMineCommonEvent.SetAttentionDeptResult.class, () -> AppContext.getJobManager().addJobInBackground(
                ServiceLocator.getMineService().createSetAttentionJob(Collections.singletonList(deptId), attention)));
    }

    /**
     * Searches the string form of the server's deptAttentions collection for the id wrapped in
     * double quotes, so a check for "dept-101-0" does not match "dept-101-03".
     */
    private boolean follows(String deptId) {
        return server.store().list("deptAttentions").toString().contains("\"" + deptId + "\"");
    }

    /**
     * Backend.idle lets pending work finish first, because findViewHolderForAdapterPosition
     * returns null for a row that is not laid out yet; then the child view with the given id in
     * that row is clicked.
     */
    private static void tap(RecyclerView list, int position, int id) {
        Backend.idle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    @Test
    public void attentionPageListsTheFollowedDepartments() {
        // One-element array so the lambda can hand the built activity back out, since a local
        // captured by a lambda must be effectively final.
        MineAttentionActivity[] page = new MineAttentionActivity[1];
        // The page loads its list while it is set up, so it is built inside await to catch the
        // MineAttentionResult of that load.
        MineAttentionEvent.MineAttentionResult r = Backend.await(MineAttentionEvent.MineAttentionResult.class,
                () -> page[0] = Robolectric.buildActivity(MineAttentionActivity.class).setup().get());
        assertTrue(r.isSucc);
        MineAttentionEvent.MineAttentionBean depts = r.attentionItemList.get(0);
        assertEquals(MineAttentionEvent.AttentionType.DEPT, depts.attentionType);
        assertEquals(1, depts.attentionListNum);
        assertEquals("城北地铁站项目部", ((MineAttentionEvent.MineAttentionDept) depts.attentionList.get(0)).deptName);
        // The adapter counts two items while the event holds one department, so the list shows one
        // item besides the department row.
        assertEquals(2, ((RecyclerView) page[0].findViewById(R.id.recyclerview)).getAdapter().getItemCount());

        // The customer service entry of the module's service opens the chat from the current screen.
        ServiceLocator.getMineService().a();
        // shadowOf reads the next intent the activity started without launching it.
        Intent chat = shadowOf(page[0]).getNextStartedActivity();
        assertEquals(MineCustomerServiceCharActivity.class.getName(), chat.getComponent().getClassName());
    }

    @Test
    public void followingPinningAndUnfollowingDepartments() {
        // Following dept-101-03 must both report isAttention and appear in the server's store.
        assertTrue(follow("dept-101-03", true).isAttention);
        assertTrue(follows("dept-101-03"));
        LibMineCommonEvent.SetAttentionDeptResult unknown = follow("dept-gone", true);
        assertFalse(unknown.isSucc);
        assertEquals(1005, unknown.errCode);

        MineAttentionDeptActivity[] page = new MineAttentionDeptActivity[1];
        MineAttentionEvent.MineAttentionDeptResult r = Backend.await(MineAttentionEvent.MineAttentionDeptResult.class,
                () -> page[0] = Robolectric.buildActivity(MineAttentionDeptActivity.class).setup().get());
        // Two followed departments now: dept-101-03, just followed, and dept-101-02, followed
        // before.
        assertEquals(2, r.mineAttentionDeptList.size());
        // The list lives in the activity's first fragment, so it is reached through the fragment
        // manager rather than the activity's own views.
        RecyclerView list = (RecyclerView) page[0].getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.content);
        MineAttentionDeptListAdapter adapter = (MineAttentionDeptListAdapter) list.getAdapter();
        // The newly followed dept-101-03 sits at position 0, which is why the pin below taps
        // position 1 to reach dept-101-02.
        assertEquals("dept-101-03", adapter.g().get(0).deptId);

        // Pinning the second row moves it to the top.
        LibMineCommonEvent.SetToppingDeptResult pinned = Backend.await(LibMineCommonEvent.SetToppingDeptResult.class,
                () -> tap(list, 1, R.id.rlly_top));
        // The pin is checked on both sides: the row's topping flag on screen and a deptToppings
        // record for dept-101-02 in the server's store.
        assertTrue(pinned.isSucc);
        List<MineAttentionEvent.MineAttentionDept> rows = adapter.g();
        assertEquals("dept-101-02", rows.get(0).deptId);
        assertTrue(rows.get(0).topping);
        assertNotNull(server.store().find("deptToppings", "deptId", "dept-101-02"));

        // Unfollowing removes the row.
        assertFalse(Backend.await(LibMineCommonEvent.SetAttentionDeptResult.class,
                () -> tap(list, 1, R.id.rlly_attention)).isAttention);
        assertEquals(1, adapter.g().size());
        assertEquals("dept-101-02", adapter.g().get(0).deptId);
        assertFalse(follows("dept-101-03"));
    }

    @Test
    public void aDepartmentUnfollowedWhileSearchingStaysGoneWhenTheSearchIsCleared() {
        // Starts from the same two followed departments as the test above.
        follow("dept-101-03", true);
        MineAttentionDeptActivity[] page = new MineAttentionDeptActivity[1];
        Backend.await(MineAttentionEvent.MineAttentionDeptResult.class,
                () -> page[0] = Robolectric.buildActivity(MineAttentionDeptActivity.class).setup().get());
        MineAttentionDeptFragment fragment = (MineAttentionDeptFragment) page[0].getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.content);
        // The 南湖 filter leaves only 南湖大桥项目部 (dept-101-03), so position 0 of the filtered list is
        // the row unfollowed next.
        fragment.setKeyword("南湖");
        Backend.await(LibMineCommonEvent.SetAttentionDeptResult.class, () -> tap(list, 0, R.id.rlly_attention));
        // Clearing the keyword shows the full list again; the unfollowed row must not come back,
        // leaving only dept-101-02.
        fragment.setKeyword("");
        List<MineAttentionEvent.MineAttentionDept> rows = ((MineAttentionDeptListAdapter) list.getAdapter()).g();
        assertEquals(1, rows.size());
        assertEquals("dept-101-02", rows.get(0).deptId);
    }

    @Test
    public void customerServiceLoadsTheChatPage() {
        MineCustomerServiceCharActivity[] page = new MineCustomerServiceCharActivity[1];
        // Opening the chat screen requests its address, and await returns the
        // GetIMCCWebChatAddressResult of that request.
        IMCCWebChatEvent.GetIMCCWebChatAddressResult r = Backend.await(IMCCWebChatEvent.GetIMCCWebChatAddressResult.class,
                () -> page[0] = Robolectric.buildActivity(MineCustomerServiceCharActivity.class).setup().get());
        assertTrue(r.isSucc);
        // The expected address is built from server.urlOf, so it holds whatever port the server
        // was given.
        assertEquals(server.urlOf("LBBV") + "/imcc/chat?user=demo", r.address);
        // The WebView must have loaded exactly that address, and the error view stays hidden on
        // success.
        assertEquals(r.address, shadowOf((WebView) page[0].findViewById(R.id.mlwebview)).getLastLoadedUrl());
        assertEquals(View.GONE, page[0].findViewById(R.id.error_view).getVisibility());
    }
}
