/*
 * Runs the progress screens under Robolectric against one StubServer per class, signing in before
 * each test, and checks results both on screen and in the server's progressPhotos and
 * progressNodeTypes records. record reads those stored photos and photo writes a small file into
 * the app's cache to attach as an upload. page finds a detail tab's list by fragment class and
 * progress type. The upload and edit steps call AppState.release before confirming, then read the
 * refresh flags from AppState.getInstance, and jobs are also run directly through Backend.run to
 * check photo info, delete rights and node types per department.
 */
package com.selroria.libboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selroria.libboss.events.GetProgressPhotoInfoEvent;
import com.selroria.libboss.events.NodeEvent;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.libboss.job.DeleteProgressPhotoJob;
import com.selroria.libboss.job.GetNodeJob;
import com.selroria.libboss.job.GetProgressPhotoInfoJob;
import com.selroria.libboss.ui.activity.EditProgressPhotoActivity;
import com.selroria.libboss.ui.activity.ProgressDetailActivity;
import com.selroria.libboss.ui.activity.ProgressGeneralActivity;
import com.selroria.libboss.ui.activity.SelectNodeActivity;
import com.selroria.libboss.ui.activity.UploadProgressPhotoActivity;
import com.selroria.libboss.ui.adapter.ProgressMineAdapter;
import com.selroria.libboss.ui.adapter.ProgressTimelineAdapter;
import com.selroria.libboss.ui.adapter.ProgressTypeAdapter;
import com.selroria.libboss.ui.fragment.ProgressMineFragment;
import com.selroria.libboss.ui.fragment.ProgressTimelineFragment;
import com.selroria.libboss.ui.fragment.ProgressTypeFragment;
import com.selroria.myluban.Screens;
import com.selroria.mylubancommon.Backend;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBWebPhotoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Progress: the map of departments, a department's photos by node, time and uploader, upload, edit and delete of photos, node types. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
    /**
     * The tests share this server, so records that one test adds or deletes stay changed for the
     * tests that run after it.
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
     * Linear search for the first stored photo whose field, read as a string, equals value; null
     * when none does, which the delete checks assert.
     */
    static JsonObject record(String field, String value) {
        for (JsonElement e : server.store().list("progressPhotos")) {
            if (value.equals(e.getAsJsonObject().get(field).getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * The file's contents are just its name, so each photo is a distinct small file; size is its
     * real length on disk and type is set to 1.
     */
    static Attachments.AttachmentItem photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), ("photo " + name).getBytes());
        Attachments.AttachmentItem item = new Attachments.AttachmentItem();
        item.filePath = file.getPath();
        item.name = name;
        item.size = file.length();
        item.type = 1;
        return item;
    }

    @Test
    public void mapShowsSummaryAndFindsDepartmentsByKeywordAndFilter() {
        ProgressGeneralActivity map = Screens.start(ProgressGeneralActivity.class, new Intent());
        // Waits for the summary percentage the job fills in; the counts 4 and 1 are checked once
        // it is there.
        Boss.until(() -> Screens.texts(map).contains("51.25%"));
        assertTrue(Screens.texts(map).containsAll(Arrays.asList("4", "1")));

        EditText search = map.findViewById(R.id.et_search);
        search.setText("南湖");
        // The search is fired through the editor's search action, as the keyboard's search key
        // would; 1 result is expected for 南湖.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Screens.texts(map).contains("共找到1条结果"));
        search.setText("");

        map.findViewById(R.id.view_menu_btn).performClick();
        DrawerLayout drawer = map.findViewById(R.id.dlyt_progressgeneral);
        // Each pass of the condition draws 100 ms of frames, so the drawer's slide moves on
        // between checks of whether the end drawer is open.
        Boss.until(() -> {
            Boss.frames(map, 100);
            return drawer.isDrawerOpen(Gravity.END);
        });
        assertTrue(Screens.texts(map).containsAll(Arrays.asList("状态", "规模", "进度", "竣工")));
        RecyclerView groups = map.findViewById(R.id.rv_filter_main);
        // Picks 在建 inside the nested list of the first filter group; the groups list must already
        // be laid out for position 0 to have a view holder.
        Boss.tapRow(groups.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rv_filter_list), R.id.tv_name, "在建", 0);
        map.findViewById(R.id.btn_yes_filter).performClick();
        // the filter applies once the drawer has slid closed
        Boss.frames(map, 1000);
        // Three departments match 在建, against one for the keyword search above.
        assertTrue(Screens.texts(map).contains("共找到3条结果"));
    }

    /** The list of the detail screen's page of the fragment class (of the progress type, for ProgressTypeFragment). */
    static RecyclerView page(ProgressDetailActivity detail, Class<?> type, int progressType) {
        // getInt falls back to the asked progressType when the argument is missing, so fragments
        // without it match on class alone; a ProgressTypeFragment must carry the asked type.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getArguments().getInt("ProgressTypeFragment.progressType", progressType) == progressType) {
                return f.getView().findViewById(R.id.rv_progress);
            }
        }
        // null when no fragment of the detail matches.
        return null;
    }

    @Test
    public void departmentPhotosByNodeTimeAndUploaderAndDeleteOwn() {
        ProgressEntity.ProgressDetailInitArg arg = new ProgressEntity.ProgressDetailInitArg("dept-101-01", "星筑示范一号楼项目部",
                1751212800000L, 1, 5001, "一号楼土建");
        ProgressDetailActivity detail = Screens.start(ProgressDetailActivity.class, new Intent().putExtra("ProgressDetailActivity.initArg", arg));
        // The by-node tab is progress type 2; its adapter holds two node groups, 主体结构 first with
        // two photos.
        RecyclerView byNode = page(detail, ProgressTypeFragment.class, 2);
        ProgressTypeAdapter nodes = (ProgressTypeAdapter) byNode.getAdapter();
        Boss.until(() -> nodes.g().size() == 2);
        assertEquals("主体结构", nodes.g().get(0).groupName);
        assertEquals(2, nodes.g().get(0).photoList.size());
        // Tapping the group's more link starts a screen; only the group id in its intent is
        // checked.
        Boss.tapRow(byNode, R.id.tv_progress_group_name, "主体结构", R.id.tv_progress_group_more);
        assertEquals("nt-101-01-b", Screens.nextStarted(1000).getStringExtra("curGroupId"));
        // the project tab's groups load into it alone
        ((ViewPager) detail.findViewById(R.id.vp_progress)).setCurrentItem(1);
        ProgressTypeAdapter projects = (ProgressTypeAdapter) page(detail, ProgressTypeFragment.class, 1).getAdapter();
        Boss.until(() -> !projects.g().isEmpty());
        // The by-node list still starts with 主体结构 after the project tab loaded, so the project
        // groups did not land in it.
        assertEquals("主体结构", nodes.g().get(0).groupName);

        ((ViewPager) detail.findViewById(R.id.vp_progress)).setCurrentItem(2);
        ProgressTimelineAdapter timeline = (ProgressTimelineAdapter) page(detail, ProgressTimelineFragment.class, 0).getAdapter();
        // Five items with heads at 0 and 3: a head, two photos of the latest day, a head, one
        // photo of the day before.
        Boss.until(() -> timeline.g().size() == 5);
        // a date header before the photos of each day, latest day first
        assertEquals("2023年11月16日 星期四", timeline.g().get(0).headName);
        assertEquals(ProgressEntity.ProgressTimelineItemInfo.TYPE_HEAD, timeline.g().get(3).itemType);

        ((ViewPager) detail.findViewById(R.id.vp_progress)).setCurrentItem(3);
        RecyclerView mineList = page(detail, ProgressMineFragment.class, 0);
        ProgressMineAdapter mine = (ProgressMineAdapter) mineList.getAdapter();
        Boss.until(() -> mine.g().size() == 2);
        // The user's two uploads are listed, pg-3 first.
        assertEquals("pg-3", mine.g().get(0).progressId);
        // Lets the rows lay out so the view holder at position 1 exists before its delete view is
        // clicked.
        Screens.pass(100);
        mineList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_progress_mine_delete).performClick();
        // Confirming removes pg-1, the second row, from the list and from the server store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Boss.until(() -> mine.g().size() == 1);
        assertEquals(null, record("progressId", "pg-1"));
    }

    @Test
    public void uploadThenEditWithAnotherPhotoThenDelete() throws Exception {
        Intent intent = new Intent().putExtra("deptId", "dept-101-01").putExtra("ppid", 5001L).putExtra("projName", "一号楼土建");
        UploadProgressPhotoActivity upload = Screens.start(UploadProgressPhotoActivity.class, intent);
        // The upload screen loads node types first, and the upload is stored under nt-101-01-a,
        // the id of 基础工程.
        Boss.until(() -> Screens.texts(upload).contains("基础工程"));
        ((EditText) upload.findViewById(R.id.edt_location)).setText("一号楼四层");
        ((LBWebPhotoView) upload.findViewById(R.id.lbpv_upload_progress_photo)).addAttachment(photo("four.png"));
        // AppState is released before the confirm, and the refresh flags are then read from
        // getInstance after the screen finishes.
        AppState.release();
        upload.findViewById(R.id.tv_confirm).performClick();
        Boss.until(upload::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        // the department's four tabs reload, 我的上传 among them
        AppState tabs = AppState.getInstance();
        assertTrue(tabs.needRefreshType2 && tabs.needRefreshType1 && tabs.needRefreshTimeline && tabs.needRefreshMine);
        JsonObject added = record("location", "一号楼四层");
        String id = added.get("progressId").getAsString();
        assertEquals("nt-101-01-a", added.get("nodeId").getAsString());
        // The attachment id of the stored record has to resolve to a file the server kept.
        assertNotNull(server.store().file(added.getAsJsonArray("attachments").get(0).getAsJsonObject().get("attachmentId").getAsString()));

        // Reads the new photo back through the info job; its record is then handed to the edit
        // screen as initArg.
        GetProgressPhotoInfoEvent.Result info = Backend.run(new GetProgressPhotoInfoJob(new GetProgressPhotoInfoEvent.RequestParam(id)), GetProgressPhotoInfoEvent.Result.class);
        assertEquals("基础工程", info.progressPhotoInfo.nodeName);
        EditProgressPhotoActivity edit = Screens.start(EditProgressPhotoActivity.class, new Intent()
                .putExtra("initArg", info.progressPhotoInfo).putExtra("deptId", "dept-101-01").putExtra("progressId", id));
        ((EditText) edit.findViewById(R.id.edt_desc)).setText("楼板浇筑完成");
        ((LBWebPhotoView) edit.findViewById(R.id.lbpv_upload_progress_photo)).addAttachment(photo("five.png"));
        AppState.release();
        edit.findViewById(R.id.tv_confirm).performClick();
        Boss.until(edit::isFinishing);
        assertEquals("编辑成功", ShadowToast.getTextOfLatestToast());
        // After an edit, the mine and timeline flags are expected to be set.
        assertTrue(AppState.getInstance().needRefreshMine && AppState.getInstance().needRefreshTimeline);
        assertEquals("楼板浇筑完成", record("progressId", id).get("photoDesc").getAsString());
        assertEquals(2, record("progressId", id).getAsJsonArray("attachments").size());

        assertTrue(Backend.run(new DeleteProgressPhotoJob(id), ProgressEntity.DeleteProgressPhotoResult.class).isSucc);
        assertEquals(null, record("progressId", id));
        // pg-2 belongs to another uploader, so the server refuses: isSucc is false and errMsg is
        // 只能修改自己上传的照片.
        ProgressEntity.DeleteProgressPhotoResult others = Backend.run(new DeleteProgressPhotoJob("pg-2"), ProgressEntity.DeleteProgressPhotoResult.class);
        assertFalse(others.isSucc);
        assertEquals("只能修改自己上传的照片", others.errMsg);
    }

    @Test
    public void nodeTypesAreAddedAndDeletedWithPermission() {
        // These two permission codes are loaded before the screen starts, and the test then
        // expects adding and deleting to work.
        FeaturePermission.getInstance().loadPermissions(new HashSet<>(Arrays.asList("27010002", "27010003")));
        SelectNodeActivity screen = Screens.start(SelectNodeActivity.class, new Intent().putExtra("dept_id", "dept-101-01"));
        RecyclerView list = screen.findViewById(R.id.recycler_content);
        Boss.until(() -> list.getAdapter().getItemCount() == 3);

        // ib_right2 opens a support-library AlertDialog, which ShadowAlertDialog does not return,
        // so it is fetched with ShadowDialog.
        screen.findViewById(R.id.ib_right2).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_addnode)).setText("机电安装");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming adds 机电安装 as a fourth row.
        Boss.until(() -> list.getAdapter().getItemCount() == 4);

        // Deleting it brings both the list and the server's progressNodeTypes back to three.
        Boss.tapRow(list, R.id.tv_node_name, "机电安装", R.id.tv_delete_node);
        Boss.until(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, server.store().list("progressNodeTypes").size());
    }

    @Test
    public void nodeTypesAreThoseOfTheAskedDepartment() {
        // Node types are kept per department: three for dept-101-01, and none for dept-101-02,
        // whose empty answer still counts as success.
        NodeEvent.GetNodeResult first = Backend.run(new GetNodeJob(new NodeEvent.ReqGetNodeParam("dept-101-01", true)), NodeEvent.GetNodeResult.class);
        assertEquals(3, first.nodeList.size());
        // 城北地铁站项目部 has no node types of its own
        NodeEvent.GetNodeResult other = Backend.run(new GetNodeJob(new NodeEvent.ReqGetNodeParam("dept-101-02")), NodeEvent.GetNodeResult.class);
        assertTrue(other.isSucc);
        assertEquals(0, other.nodeList.size());
    }
}
