/*
 * Tests component states against a signed-in session. Before each test it clears
 * CompStateFragment's static projStateNodes, so a tree cached by an earlier test cannot make the
 * containsKey checks pass. One test hosts CompStateFragment for h-1001 and deletes its state
 * through the confirmation dialog and toast. Another calls EditCompStateJob and GetCompStateJob
 * directly to add, edit and read back states. The last opens SelectStateActivity for a project
 * with states and for one without. Some assertions read server.store() records directly.
 */
package com.selroria.bimview4phone.bim;

import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.server;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.EditCompStateEvent;
import com.selroria.bimview4phone.events.GetCompStateEvent;
import com.selroria.bimview4phone.jobs.EditCompStateJob;
import com.selroria.bimview4phone.jobs.GetCompStateJob;
import com.selroria.bimview4phone.ui.activity.SelectStateActivity;
import com.selroria.bimview4phone.ui.fragment.CompStateFragment;
import com.selroria.libco.SignedIn;
import com.selroria.mylubancommon.events.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Component states: the state screen and deleting a state, adding and editing states and the show-time switch, the project's state tree. */
@RunWith(RobolectricTestRunner.class)
public class CompStatesTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.start();
        // The map is static and keyed by the ppid as a string, so clearing it here means a later
        // containsKey("5001") can only be true because of the current test.
        CompStateFragment.projStateNodes.clear();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    /**
     * Wraps one floor and handle pair in a resizable list, the shape the fragment and the jobs
     * take for handles.
     */
    private static ArrayList<Common.FloorHandle> handle(String floor, String handle) {
        return new ArrayList<>(Arrays.asList(new Common.FloorHandle(floor, handle)));
    }

    /**
     * Returns the text of the first TextView child of the list's error view, or null when the view
     * has none.
     */
    private static String errorText(PullToRefreshBase<?> view) {
        ViewGroup error = (ViewGroup) view.getErrorView();
        for (int i = 0; i < error.getChildCount(); i++) {
            if (error.getChildAt(i) instanceof TextView) return ((TextView) error.getChildAt(i)).getText().toString();
        }
        return null;
    }

    @Test
    public void stateScreenShowsCurrentStateAndDeletesIt() throws Exception {
        CompStateFragment fragment = CompStateFragment.newInstance(5001, null, handle("1F", "h-1001"), null, 1);
        SignedIn.host(fragment);
        // Marks the fragment as visible before the current-state list is expected to fill.
        fragment.setUserVisibleHint(true);
        ListView current = (ListView) fragment.getView().findViewById(R.id.lv_current_state);
        until(() -> current.getAdapter().getCount() == 1);
        assertEquals("施工中", ((TextView) current.getAdapter().getView(0, null, current).findViewById(R.id.tv_state_name)).getText().toString());
        // The add button is expected to be visible for this project and handle.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.cbtn_add).getVisibility());

        // The deletion waits on the dialog, so the positive button must be clicked before the
        // toast and the stored record change.
        fragment.onStateDelete("st-build");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "删除成功!".equals(ShadowToast.getTextOfLatestToast()));
        // The check goes to the server record and not to the list: h-1001's states array must now
        // be empty.
        assertEquals(0, server.store().find("bvComps", "handle", "h-1001").getAsJsonArray("states").size());
        // a second delete finds no state any more
        fragment.onStateDelete("st-build");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same key deleted again is expected to produce the not-found toast instead of
        // success.
        until(() -> "当前状态不存在或已删除！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void statesAreAddedEditedAndShownWithTime() throws Exception {
        EditCompStateEvent.CompStateByHandleUpdateParam add = new EditCompStateEvent.CompStateByHandleUpdateParam();
        add.ppid = 5001;
        add.handles = handle("2F", "h-2001");
        EditCompStateEvent.CompStateParam done = new EditCompStateEvent.CompStateParam();
        done.stateKey = "st-done";
        done.type = 1;
        // The life is given as a start time and -1 for the end, and the add request sends it as it
        // stands.
        done.stateDate = new GetCompStateEvent.CompStateLife(1699300000000L, -1L);
        add.stateUpdate = Arrays.asList(done);
        EditCompStateEvent added = run(new EditCompStateJob(add, true, 2, false), EditCompStateEvent.class);
        assertTrue(added.isSucc);
        // typeEvent tells listeners that an add or edit finished, as distinct from other kinds of
        // state event.
        assertEquals(EditCompStateEvent.ADDOREDIT_EVENT, added.typeEvent);

        GetCompStateEvent states = run(new GetCompStateJob(5001, handle("2F", "h-2001"), true, false), GetCompStateEvent.class);
        assertTrue(states.isGetTree && states.isShowTime);
        // Two entries are expected: the state h-2001 already had, then st-done at index 1.
        assertEquals(2, states.result.size());
        assertEquals("st-done", states.result.get(1).stateKey);
        // The tree request also fills the static cache for the project, which setUp had emptied.
        assertTrue(CompStateFragment.projStateNodes.containsKey("5001"));

        // editing makes the given life the state's only one; an unknown state is refused
        done.type = 2;
        done.stateDate = new GetCompStateEvent.CompStateLife(1699300000000L, 1699400000000L);
        assertTrue(run(new EditCompStateJob(add, true, 1, false), EditCompStateEvent.class).isSucc);
        List<GetCompStateEvent.CompStateInfo> after = run(new GetCompStateJob(5001, handle("2F", "h-2001"), false, true), GetCompStateEvent.class).result;
        // After the edit, the first and only life of st-done ends at the new end time given in the
        // request.
        assertEquals(1699400000000L, (long) after.get(1).stateDates.get(0).endDate);
        done.stateKey = "st-unknown";
        // The same request, now with a key the project does not know, is refused with error code
        // 1000.
        EditCompStateEvent refused = run(new EditCompStateJob(add, true, 1, false), EditCompStateEvent.class);
        assertFalse(refused.isSucc);
        assertEquals(1000, refused.errCode);
    }

    @Test
    public void selectStateListsTheProjectsTreeOrSaysThereIsNone() throws Exception {
        SelectStateActivity select = open(SelectStateActivity.class, new Intent().putExtra("ppid", 5001));
        ListView list = (ListView) ((PullToRefreshBase<?>) select.findViewById(R.id.lv_select_state)).getRefreshableView();
        // the refresh header, the page's header, the top state and the (closed) group
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // Loading the tree for this screen also caches it under the ppid.
        assertTrue(CompStateFragment.projStateNodes.containsKey("5001"));

        SelectStateActivity none = open(SelectStateActivity.class, new Intent().putExtra("ppid", 5002));
        PullToRefreshBase<?> noneList = (PullToRefreshBase<?>) none.findViewById(R.id.lv_select_state);
        // Project 5002 has no states, so the list shows its error view instead of rows.
        until(() -> noneList.getErrorView().getVisibility() == View.VISIBLE);
        assertEquals("当前工程没有状态信息！\n请先在BE中进行相关设置", errorText(noneList));
    }
}
