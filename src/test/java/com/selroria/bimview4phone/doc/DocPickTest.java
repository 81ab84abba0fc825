/*
 * Robolectric tests that drive the document pickers and the tag screen against Backend. Each test
 * is signed in first and has its screens closed afterwards. The common pattern wraps the tap or
 * screen opening that sends a request in Backend.await for the response event class, so the lists
 * read next are already loaded. Covered here: choosing documents into ChooseDocActivity's result,
 * choosing a writable upload folder, uploading from the department tab, a refused upload kept in
 * the upload list, a video left at COMPRESS_FAIL, and creating, renaming and deleting a tag under
 * role rights. proj() is shared with DocScreensTest.
 */
package com.selroria.bimview4phone.doc;

import static com.selroria.bimview4phone.doc.Screens.indexOf;
import static com.selroria.bimview4phone.doc.Screens.next;
import static com.selroria.bimview4phone.doc.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetProjDocEvent;
import com.selroria.bimview4phone.events.GetTagListEvent;
import com.selroria.bimview4phone.events.OperaLableEvent;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadMgr;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadDBHelper;
import com.selroria.bimview4phone.ui.activity.ChooseDocActivity;
import com.selroria.bimview4phone.ui.activity.DownloadManageActivity;
import com.selroria.bimview4phone.ui.activity.SelectFolderActivity;
import com.selroria.bimview4phone.ui.activity.SelectLabelActivity;
import com.selroria.bimview4phone.ui.activity.SelectProjectActivity;
import com.selroria.bimview4phone.ui.activity.UpLoadDocActivity;
import com.selroria.bimview4phone.ui.adapter.ProjectListAdapter;
import com.selroria.bimview4phone.ui.fragment.UploadManageFragment;
import com.selroria.bimview4phone.ui.fragment.UploadRecordFragment;
import com.selroria.drawings.Backend;
import com.selroria.libco.SignedIn;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBAttachmentView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Picking from the department's folders (documents to attach, the folder an upload goes to) and keeping the enterprise's tags. */
@RunWith(RobolectricTestRunner.class)
public class DocPickTest {

    /**
     * Runs before every test, because the screens below send requests as the signed-in account and
     * the guest switch in the tag test relies on returning to this default.
     */
    @Before
    public void signIn() throws Exception {
        Backend.signIn();
    }

    @After
    public void close() {
        // Closes what each test opened, so a later test does not find a previous test's activity
        // through Screens.next or the started-activity queue.
        Screens.closeAll();
    }

    @Test
    public void documentsAreChosenFromADepartmentFolder() throws Exception {
        // As a collaboration form opens it: nine places left, none chosen yet.
        ChooseDocActivity.start(Screens.host(), 7, 9, new ArrayList<AddAttachBaseAdapter.BvDocInfo>(), null, "dept-101-01");
        // A one-element array lets the lambda assign the activity, since a lambda may only capture
        // effectively final locals; the same holds for every screen[0] below.
        ChooseDocActivity[] screen = new ChooseDocActivity[1];
        // The activity is taken inside the await so the label list it requests on opening has
        // arrived before its list is read.
        Backend.await(ProLabelEvent.LabelListRes.class, () -> screen[0] = next(ChooseDocActivity.class));
        RecyclerView list = (RecyclerView) screen[0].findViewById(R.id.proj_label_list);
        // Tapping the folder 施工资料 requests its documents, and awaiting ProjDocRes keeps the
        // following row lookup from running on the old list.
        Backend.await(GetProjDocEvent.ProjDocRes.class, () -> tap(list, indexOf(list, "施工资料")));
        // Lets the RecyclerView bind the new rows; without it findViewHolderForAdapterPosition can
        // return null for 施工说明.
        Backend.idle();
        // The check box on the document's row selects it, which is what updates the confirm
        // counter.
        list.findViewHolderForAdapterPosition(indexOf(list, "施工说明")).itemView.findViewById(R.id.iv_doc_check).performClick();
        TextView confirm = (TextView) screen[0].findViewById(R.id.tv_confirm_choose);
        // The counter reads chosen over places: one check against the 9 passed to start gives
        // 确定(1/9).
        assertEquals("确定(1/9)", confirm.getText().toString());

        confirm.performClick();
        // Confirming finishes with result code 3 and the chosen list under
        // ChooseDocActivity.keyAddDoc; its single entry is the checked 施工说明 with docId 500101.
        assertEquals(3, shadowOf(screen[0]).getResultCode());
        List<AddAttachBaseAdapter.BvDocInfo> chosen = (List<AddAttachBaseAdapter.BvDocInfo>) shadowOf(screen[0]).getResultIntent()
                .getSerializableExtra(ChooseDocActivity.keyAddDoc);
        assertEquals("500101", chosen.get(0).docId);
    }

    @Test
    public void theUploadFolderIsChosenAndOnlyAWritableOneIsTaken() throws Exception {
        // Screens.start hands back the controller rather than the activity, because the folder
        // choice comes back later as a new intent that only the controller can deliver.
        ActivityController<UpLoadDocActivity> upload = Screens.start(UpLoadDocActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UpLoadDocActivity.class).putExtra("enterType", 1)
                        .putExtra("type_key_on_new_intent", 1).putExtra("type_key", 1).putExtra("proj", proj()));
        // The linked-folder row opens SelectFolderActivity, which loads the folder tree awaited
        // next.
        upload.get().findViewById(R.id.rlly_conn_folder).performClick();
        SelectFolderActivity[] screen = new SelectFolderActivity[1];
        Backend.await(ProLabelEvent.LabelListRes.class, () -> screen[0] = next(SelectFolderActivity.class));
        RecyclerView folders = (RecyclerView) screen[0].findViewById(R.id.proj_folder_list);
        // Either no busy indicator was ever made or it is already hidden once the tree has loaded.
        assertTrue(screen[0].getBusyIndicator() == null || !screen[0].getBusyIndicator().isShowing()); // nothing left to dismiss

        // 竣工资料 has no upload right, so confirming there only shows the permission toast checked
        // next.
        tap(folders, indexOf(folders, "竣工资料"));
        screen[0].findViewById(R.id.ensure_ly).performClick();
        assertEquals("当前文件夹没有上传资料的权限！", ShadowToast.getTextOfLatestToast());

        // Going back to the root lists 施工资料 again, and 现场照片 is reached inside it.
        screen[0].findViewById(R.id.back_root_folder_tv).performClick();
        tap(folders, indexOf(folders, "施工资料"));
        tap(folders, indexOf(folders, "现场照片"));
        screen[0].findViewById(R.id.ensure_ly).performClick();
        // The chosen folder is sent back as a newly started activity intent, not as an activity
        // result, so it is fed to the upload screen through newIntent.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        upload.newIntent(back);
        assertEquals("现场照片", ((TextView) upload.get().findViewById(R.id.tv_conn_folder)).getText().toString());
        // The intent carries the folder's value, fd-5001-1-1, alongside the name shown on the
        // upload screen.
        assertEquals("fd-5001-1-1", back.getStringExtra("folder_value"));
    }

    @Test
    public void aFolderOfTheDepartmentTabTakesAnUpload() throws Exception {
        // deptFolder leaves the department tab open on 部门制度; ibtn_self on that tab starts the
        // upload screen.
        RecyclerView list = DocPreviewTest.deptFolder();
        list.getRootView().findViewById(R.id.ibtn_self).performClick();
        // The intent the tab started is turned into a controller so the project choice can later
        // be delivered with newIntent.
        ActivityController<UpLoadDocActivity> upload = Screens.start(UpLoadDocActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The folder open on the tab is carried over as the upload folder.
        assertEquals("部门制度", ((TextView) upload.get().findViewById(R.id.tv_conn_folder)).getText().toString());

        // no project yet: 关联 > 与工程相关 offers the projects to choose from
        upload.get().findViewById(R.id.tv_conn_modle_upload).performClick();
        // Item 0 of the 关联 dialog is the project option that opens SelectProjectActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RecyclerView projects = (RecyclerView) next(SelectProjectActivity.class).findViewById(R.id.rv_bim_list);
        // Waits for both projects to be in the adapter before picking one by ppid.
        Backend.waitUntil("projects", () -> ((ProjectListAdapter) projects.getAdapter()).g().size() == 2);
        // The row is chosen by ppid rather than by position, so the test does not depend on the
        // order the two projects arrive in.
        tap(projects, ((ProjectListAdapter) projects.getAdapter()).g().get(0).info.ppid == 5001 ? 0 : 1);
        // As with the folder, the chosen project returns as a new intent and the screen then shows
        // its name.
        upload.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("一号楼土建", ((TextView) upload.get().findViewById(R.id.tv_conn_modle_upload)).getText().toString());

        ((LBAttachmentView) upload.get().findViewById(R.id.lbav_upload_doc)).addAttachment(Screens.attachment("部门例会纪要.txt", "例会"));
        Screens.upload(upload.get());
        // Reopens the department tab so the folder list is loaded again after the upload.
        RecyclerView folder = DocPreviewTest.deptFolder();
        // Only the lookup of 部门例会纪要 in the reloaded folder matters here; its index is not used.
        indexOf(folder, "部门例会纪要");
    }

    @Test
    public void theDepartmentTabKeepsItsFolderWhileTheUploadFolderIsChosen() throws Exception {
        RecyclerView list = DocPreviewTest.deptFolder();
        list.getRootView().findViewById(R.id.ibtn_self).performClick();
        UpLoadDocActivity upload = next(UpLoadDocActivity.class);
        // Opening the folder selector from the upload screen loads a folder tree of its own.
        upload.findViewById(R.id.rlly_conn_folder).performClick();
        Backend.await(ProLabelEvent.LabelListRes.class, () -> next(SelectFolderActivity.class));
        // The department tab's list must still show 部门制度's document after that load, so the
        // selector's tree has not replaced it.
        indexOf(list, "安全管理制度");
    }

    @Test
    public void aRefusedUploadStaysInTheUploadListUntilDeleted() throws Exception {
        // A folder removed since the tree was loaded: the server refuses the upload.
        ProLabelEvent.Node gone = new ProLabelEvent.Node();
        // fd-5001-9 is used as a folder value absent from the loaded tree, which is why the server
        // refuses it.
        gone.value = "fd-5001-9";
        gone.name = "旧目录";
        gone.type = 1;
        UpLoadDocActivity upload = Screens.open(UpLoadDocActivity.class, new Intent(RuntimeEnvironment.getApplication(), UpLoadDocActivity.class)
                .putExtra("enterType", 1).putExtra("type_key_on_new_intent", 1).putExtra("type_key", 1).putExtra("proj", proj())
                .putExtra("uploadFolder", gone).putExtra("attachment_info", Screens.attachment("整改回复.txt", "已整改")));
        upload.findViewById(R.id.upLoad_bt).performClick();
        // The dialog may or may not be up after the tap; if it is, its positive button goes on
        // with the upload.
        AlertDialog traffic = ShadowAlertDialog.getLatestAlertDialog();
        if (traffic != null && traffic.isShowing()) traffic.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the refusal to be stored as a failed record, then idles so the server's
        // message is shown as a toast.
        Backend.waitUntil("refused", () -> !DocUploadDBHelper.queryFailedUploadRecords().isEmpty());
        Backend.idle();
        assertEquals("上传目录不存在", ShadowToast.getTextOfLatestToast());

        DownloadManageActivity manage = Screens.open(DownloadManageActivity.class, new Intent());
        TextView tab = (TextView) manage.findViewById(R.id.tv_upload);
        tab.performClick();
        Backend.idle();
        // The upload tab's title counts the upload list, so (1) means the refused upload was kept.
        assertEquals("上传列表(1)", tab.getText().toString());
        View page = null;
        // Searches the attached fragments for the upload list page; it is the view whose buttons
        // are pressed below.
        for (android.support.v4.app.Fragment f : manage.getSupportFragmentManager().getFragments()) {
            if (f instanceof UploadManageFragment) page = f.getView();
        }
        RecyclerView list = (RecyclerView) page.findViewById(R.id.rv_content);
        // A long press turns on selection, then select-all and delete remove the row; both the tab
        // count and the stored failed records must then be empty.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        page.findViewById(R.id.all_select_tv).performClick();
        page.findViewById(R.id.delete_select).performClick();
        assertEquals("上传列表(0)", tab.getText().toString());
        assertTrue(DocUploadDBHelper.queryFailedUploadRecords().isEmpty());
    }

    @Test
    public void aVideoWhoseProbeFailsIsShownAsNotPrepared() throws Exception {
        // a clip ffmpeg finds no bitrate in (no stream at all), with its cover picture
        Attachments.AttachmentItem video = Screens.attachment("巡检录像.mp4", "not a video");
        // Type 4 is set along with the .mp4 name on a file whose content is plain text.
        video.type = 4;
        // Registers this path with Robolectric's media player shadow as a 5000 ms clip with no
        // preparation delay, so a player opened on it can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.filePath), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A 40 by 20 white PNG is written to the image cache and set as the attachment's url,
        // giving the item a cover picture that exists.
        File cover = new File(StorageHelper.getImageCachePath(), "巡检录像.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(cover)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        video.url = cover.getPath();
        ProLabelEvent.Node folder = new ProLabelEvent.Node();
        folder.value = "fd-5001-1-1";
        folder.name = "现场照片";
        folder.type = 1;
        UpLoadDocActivity upload = Screens.open(UpLoadDocActivity.class, new Intent(RuntimeEnvironment.getApplication(), UpLoadDocActivity.class)
                .putExtra("enterType", 1).putExtra("type_key_on_new_intent", 1).putExtra("type_key", 1).putExtra("proj", proj())
                .putExtra("uploadFolder", folder).putExtra("attachment_info", video));
        upload.findViewById(R.id.upLoad_bt).performClick();
        AlertDialog traffic = ShadowAlertDialog.getLatestAlertDialog();
        if (traffic != null && traffic.isShowing()) traffic.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = null;
        // Finds the upload record list inside the upload screen's fragments.
        for (android.support.v4.app.Fragment f : upload.getSupportFragmentManager().getFragments()) {
            if (f instanceof UploadRecordFragment) list = (ListView) f.getView().findViewById(R.id.lv_upload_record_list);
        }
        // Copies the list into a local that is effectively final, so the lambda below can read it.
        ListView rows = list;
        try {
            // Waits until the first record's status equals COMPRESS_FAIL; the status is kept as an
            // int, hence the ordinal.
            Backend.waitUntil("not prepared", () -> rows.getAdapter().getCount() > 0
                    && ((DocUploadEntity.DocUploadItem) rows.getAdapter().getItem(0)).getUploadStatus() == DocUploadEntity.DOC_UPLOAD_STATUS.COMPRESS_FAIL.ordinal());
        } finally {
            // Cancels every upload even when the wait fails, so no upload is still running when
            // the next test starts.
            DocUploadMgr.getInstance().cancelAllUpload(true);
        }
    }

    /**
     * Project 5001 of department dept-101-01, named 一号楼土建; the upload screens here and in
     * DocScreensTest take it as the proj extra.
     */
    static CreateCollaborationEvent.ProjInfo proj() {
        CreateCollaborationEvent.ProjInfo proj = new CreateCollaborationEvent.ProjInfo();
        proj.ppid = 5001;
        proj.deptId = "dept-101-01";
        proj.projName = "一号楼土建";
        return proj;
    }

    /** The row of the tag named so on the tag screen's list (row 0 is the pull header), or -1. */
    static int tagRow(ListView list, String name) {
        // Starts at 1 to skip the pull header, and items that are not TagInfo are passed over.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof GetTagListEvent.TagInfo && name.equals(((GetTagListEvent.TagInfo) o).tagName)) return i;
        }
        return -1;
    }

    /** Answers the tag dialog once the screen has shown it. */
    static void answer(String text) {
        // Idles first so the dialog the screen opens is shown before SignedIn.answer fills it in.
        Backend.idle();
        SignedIn.answer(text);
    }

    @Test
    public void aTagIsCreatedRenamedAndDeletedOnTheTagScreen() throws Exception {
        // The tag screen for project 5001, starting with no tags chosen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectLabelActivity.class)
                .putExtra("extra_ppid", 5001).putExtra("extra_select_tags", new ArrayList<GetTagListEvent.TagInfo>());
        SelectLabelActivity[] screen = new SelectLabelActivity[1];
        // Opening inside the await lets the tag list arrive before the ListView is read.
        Backend.await(GetTagListEvent.class, () -> screen[0] = Screens.open(SelectLabelActivity.class, intent));
        ListView list = (ListView) screen[0].findViewById(android.R.id.list);

        // guest's role has no tag rights: the screen refuses; demo's role has them and goes on.
        Backend.signIn("guest", "guest123");
        screen[0].findViewById(R.id.ib_right2).performClick();
        assertEquals("无“新建标签”功能使用权限，请联系企业管理员", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Backend.signIn();
        screen[0].findViewById(R.id.ib_right2).performClick();
        // The await returns the OperaLableEvent itself, so its isSucc shows whether the new tag 验收
        // was created.
        assertTrue(Backend.await(OperaLableEvent.class, () -> answer("验收")).isSucc);
        int row = tagRow(list, "验收");
        assertTrue(row > 0);

        // The row view is built straight from the adapter, since the ListView may not have laid it
        // out; its edit button opens the dialog answered next.
        list.getAdapter().getView(row, null, list).findViewById(R.id.edit).performClick();
        Backend.await(OperaLableEvent.class, () -> answer("验收资料"));
        // The renamed tag shows up only once the list is reloaded, so the test waits for it
        // instead of asserting at once.
        Backend.waitUntil("renamed", () -> tagRow(list, "验收资料") > 0);

        list.getAdapter().getView(tagRow(list, "验收资料"), null, list).findViewById(R.id.delete).performClick();
        Backend.idle();
        // Delete asks for confirmation first; its positive button sends the request the await
        // waits for.
        Backend.await(OperaLableEvent.class, () -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // 施工方案 must still be listed, which shows the list was reloaded without 验收资料 rather than
        // left empty.
        Backend.waitUntil("deleted", () -> tagRow(list, "验收资料") < 0 && tagRow(list, "施工方案") > 0);
    }
}
