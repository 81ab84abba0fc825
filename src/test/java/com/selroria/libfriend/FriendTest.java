/*
 * Exercises the contacts screens under Robolectric against the server of libbbs's SignedIn helper,
 * which signs in for each test in setUp and is stopped in tearDown. Fragments are shown inside
 * SignedIn.Host, and activities are built directly with Robolectric. Every effect on the backend
 * is checked by finding a record in the server's store by one field. row() polls a RecyclerView
 * until a child shows the wanted text, so it both finds a row and waits for an asynchronous load
 * to reach the screen.
 */
package com.selroria.libfriend;

import static com.selroria.libbbs.SignedIn.server;
import static com.selroria.libbbs.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selroria.libbbs.SignedIn;
import com.selroria.libfriend.jobparam.EditFriendEvent;
import com.selroria.libfriend.ui.activity.EditFriendActivity;
import com.selroria.libfriend.ui.activity.FriendRequestActivity;
import com.selroria.libfriend.ui.adapter.FriendListAdapter;
import com.selroria.libfriend.ui.fragment.OrganizationListFragment;
import com.selroria.libmodulebridge.router.ServiceLocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Contacts: friend list with search, badge and delete, add and edit, friend requests, organisation tree and member search. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.start();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row of the list whose text view id shows text. */
    private static View row(RecyclerView list, int id, String text) throws Exception {
        // The one-element array lets the lambda hand the match out; if several children show the
        // text, the last one wins.
        View[] found = new View[1];
        until(() -> {
            // Children are rescanned on each poll because rows are rebound as data arrives.
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i).findViewById(id);
                if (v != null && ((TextView) v).getText().toString().equals(text)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void friendListSortsSearchesDeletesAndOpensRequests() throws Exception {
        SignedIn.Host host = SignedIn.host(ServiceLocator.getFriendService().createFriendFragment());
        until(() -> host.findViewById(R.id.rv_friendlist) != null);
        RecyclerView list = (RecyclerView) host.findViewById(R.id.rv_friendlist);
        // Three parents up from the list is the page that also holds the search box and the
        // request badge.
        View page = (View) list.getParent().getParent().getParent();
        until(() -> list.getAdapter() != null && ((FriendListAdapter) list.getAdapter()).g().size() == 2);
        FriendListAdapter adapter = (FriendListAdapter) list.getAdapter();
        assertEquals("王工", adapter.g().get(0).friendName);
        // The second entry has item type 2, a different kind of row from the friend row before it.
        assertEquals(2, adapter.g().get(1).getItemType());
        // The badge counts one request, matching the message mq-1 checked below.
        assertEquals("1", text(page, R.id.tv_friendrequestNum));

        ((EditText) page.findViewById(R.id.et_search)).setText("ZHANG");
        // Latin input ZHANG finds 张三 and leaves only that entry.
        assertEquals("张三", adapter.g().get(0).friendName);
        assertEquals(1, adapter.g().size());
        ((EditText) page.findViewById(R.id.et_search)).setText("");

        // The search was cleared first, so the full list is back before the row is clicked.
        row(list, R.id.tv_name, "王工").performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("王工", text(popup.getContentView(), R.id.tv_friend_name));
        popup.getContentView().findViewById(R.id.iv_delete).performClick();
        // Delete goes through a confirm dialog, and its positive button removes friendId 2 from
        // partners.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> adapter.g().size() == 1);
        assertNull(server.store().find("partners", "friendId", "2"));

        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        // Clicking the first child of the first row marks message mq-1 with readStatus 2 and
        // starts FriendRequestActivity.
        until(() -> server.store().find("friendMessages", "mqId", "mq-1").get("readStatus").getAsInt() == 2);
        assertEquals(FriendRequestActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Finds the form row by its label text and types into that row's value field.
     */
    private static void fill(EditFriendActivity activity, String label, String value) throws Exception {
        ((EditText) row((RecyclerView) activity.findViewById(R.id.content), R.id.tv_label, label).findViewById(R.id.et_value)).setText(value);
    }

    @Test
    public void addByMobileChecksTheNumberAndEditSavesChanges() throws Exception {
        Intent add = new Intent(RuntimeEnvironment.getApplication(), EditFriendActivity.class).putExtra("type", EditFriendActivity.EditType.ADD);
        EditFriendActivity activity = Robolectric.buildActivity(EditFriendActivity.class, add).setup().get();
        fill(activity, "姓名", "李工");
        // Ten digits are refused with a toast, and the form stays open for the corrected number.
        fill(activity, "手机号", "1390000000");
        activity.findViewById(R.id.tv_finish).performClick();
        assertEquals("请输入11位正确的手机号!", ShadowToast.getTextOfLatestToast());
        fill(activity, "手机号", "13900000003");
        activity.findViewById(R.id.tv_finish).performClick();
        until(activity::isFinishing);
        // The added partner belongs to the signed-in user demo.
        assertEquals("demo", server.store().find("partners", "mobile", "13900000003").get("owner").getAsString());

        // The friend the edit form is opened with, matching friendId 1 in the store.
        EditFriendEvent.EditFriendParam friend = new EditFriendEvent.EditFriendParam();
        friend.friendId = 1;
        friend.friendName = "张三";
        friend.nickName = "";
        friend.friendUsername = "zhangsan";
        friend.mobile = "13900000001";
        friend.post = "施工员";
        friend.email = "";
        friend.company = "";
        friend.companyAddress = "";
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditFriendActivity.class)
                .putExtra("friend_info", friend).putExtra("type", EditFriendActivity.EditType.EDIT);
        activity = Robolectric.buildActivity(EditFriendActivity.class, edit).setup().get();
        // Only the post changes; the other fields go back as given.
        fill(activity, "职位", "项目副经理");
        activity.findViewById(R.id.tv_finish).performClick();
        until(activity::isFinishing);
        assertEquals("项目副经理", server.store().find("partners", "friendId", "1").get("post").getAsString());
    }

    @Test
    public void anEditFromTheFriendPopupReloadsTheList() throws Exception {
        SignedIn.Host host = SignedIn.host(ServiceLocator.getFriendService().createFriendFragment());
        until(() -> host.findViewById(R.id.rv_friendlist) != null);
        RecyclerView list = (RecyclerView) host.findViewById(R.id.rv_friendlist);
        row(list, R.id.tv_name, "王工").performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.iv_edit).performClick();
        // The edit screen is built from the intent the host queued when the popup's edit button
        // was clicked.
        EditFriendActivity edit = Robolectric.buildActivity(EditFriendActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        fill(edit, "姓名", "王总工");
        edit.findViewById(R.id.tv_finish).performClick();
        // The list must show the new name with no manual refresh.
        row(list, R.id.tv_name, "王总工");
    }

    @Test
    public void friendRequestAgreeMakesBothFriendsAndDeleteRemovesIt() throws Exception {
        FriendRequestActivity activity = Robolectric.buildActivity(FriendRequestActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_friend_request);
        row(list, R.id.tv_name, "李四").findViewById(R.id.btn_agree).performClick();
        View done = row(list, R.id.tv_status, "已同意");
        assertEquals("demo", server.store().find("partners", "friendUsername", "lisi").get("owner").getAsString());
        // Agreeing adds a partner record on each side, one owned by demo and one by lisi.
        assertEquals("lisi", server.store().find("partners", "friendUsername", "demo").get("owner").getAsString());
        Intent result = shadowOf(activity).getResultIntent();
        // The activity sets result code 101 with isNeedRefresh true.
        assertTrue(shadowOf(activity).getResultCode() == 101 && result.getBooleanExtra("isNeedRefresh", false));

        // A long press on the handled request opens a confirm dialog, and confirming removes mq-1
        // from the store.
        done.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> server.store().find("friendMessages", "mqId", "mq-1") == null);
    }

    @Test
    public void organisationTreeLoadsACompanyAndSearchFindsMembers() throws Exception {
        SignedIn.Host host = SignedIn.host(OrganizationListFragment.newInstance());
        RecyclerView tree = (RecyclerView) host.findViewById(R.id.rv_organizationlist);
        // Clicking the company loads its children: the all-members entry counting 3 and two
        // sub-units.
        row(tree, R.id.tv_name, "星筑示范建设集团").performClick();
        row(tree, R.id.tv_name, "全部成员(3)");
        row(tree, R.id.tv_name, "华南分公司");
        row(tree, R.id.tv_name, "直属项目");

        ((EditText) host.findViewById(R.id.et_search)).setText("李");
        // Searching 李 leaves two items in the tree.
        until(() -> tree.getAdapter().getItemCount() == 2);
        row(tree, R.id.tv_name, "李四").performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("质检员", text(popup, R.id.tv_post));
        // For this member the popup hides delete, and its add button starts an activity carrying
        // lisi as friend_info.
        assertEquals(View.GONE, popup.findViewById(R.id.iv_delete).getVisibility());
        popup.findViewById(R.id.iv_add).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("lisi", ((EditFriendEvent.EditFriendParam) next.getSerializableExtra("friend_info")).friendUsername);
    }
}
