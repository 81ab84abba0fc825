/*
 * Robolectric tests that run the document screens against Backend: browsing a project's folders
 * and downloading, listing and deleting a document; opening a downloaded PDF drawing; choosing
 * tags directly and through search; uploading into a folder, and with a component attached;
 * drawing and uploading a signature. Each test signs in first and closes its screens afterwards.
 * Requests are waited for by wrapping the action that sends them in Backend.await, or by polling
 * with Backend.waitUntil where the result shows up later. row() idles before it reads a
 * RecyclerView row.
 */
package com.selroria.bimview4phone.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.chad.library.a.a.c_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.CompDataCache;
import com.selroria.bimview4phone.events.AddSignatureEvent;
import com.selroria.bimview4phone.events.GetProjDocEvent;
import com.selroria.bimview4phone.events.GetTagListEvent;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.ui.activity.CompInformationActivity;
import com.selroria.bimview4phone.ui.activity.DownloadManageActivity;
import com.selroria.bimview4phone.ui.activity.ProjDocActivity;
import com.selroria.bimview4phone.ui.activity.SelectLabelActivity;
import com.selroria.bimview4phone.ui.activity.SignatureActivity;
import com.selroria.bimview4phone.ui.activity.UpLoadDocActivity;
import com.selroria.bimview4phone.ui.adapter.DownloadAdapter;
import com.selroria.bimview4phone.ui.adapter.ProjDocAdapter;
import com.selroria.bimview4phone.ui.fragment.CompInfoFragment;
import com.selroria.bimview4phone.ui.fragment.DownloadManageFragment;
import com.selroria.bimview4phone.ui.fragment.ProjDocFragment;
import com.selroria.drawings.Backend;
import com.selroria.drawings.jobparam.PdfDrawingEvent;
import com.selroria.drawings.ui.activity.PDFDrawingReadActivity;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The document screens against the backend stand-in: folders and download, tags, upload, a component's documents, signature. */
@RunWith(RobolectricTestRunner.class)
public class DocScreensTest {

    /**
     * The default account is signed in before each test, since every screen here sends requests as
     * that user.
     */
    @Before
    public void signIn() throws Exception {
        Backend.signIn();
    }

    @After
    public void close() {
        // Closing all screens keeps activities from one test out of the next.
        Screens.closeAll();
    }

    /**
     * Idles first so the RecyclerView has bound its rows; an unbound position would give a null
     * view holder.
     */
    private static View row(RecyclerView list, int position) {
        Backend.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void projectFoldersOpenAndTheirDocumentIsDownloadedListedAndDeleted() throws Exception {
        // Opens project 5001; the title extra is what the top bar shows at the root.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjDocActivity.class)
                .putExtra("com.luban.ProjNavigationActivity.id", 5001L)
                .putExtra("com.luban.ProjNavigationActivity.title", "一号楼土建");
        ProjDocActivity[] activity = new ProjDocActivity[1];
        Backend.await(ProLabelEvent.LabelListRes.class,
                () -> activity[0] = Screens.open(ProjDocActivity.class, intent));
        RecyclerView list = (RecyclerView) activity[0].findViewById(R.id.proj_label_list);
        ProjDocAdapter adapter = (ProjDocAdapter) list.getAdapter();
        // At the root, the first entry is the folder 施工资料.
        assertEquals("施工资料", ((ProLabelEvent.Node) adapter.g().get(0)).name);

        // Opening 施工资料 puts its subfolder 现场照片 first and its document 500101 second in the same
        // adapter list.
        Backend.await(GetProjDocEvent.ProjDocRes.class, () -> row(list, 0).performClick());
        assertEquals("现场照片", ((ProLabelEvent.Node) adapter.g().get(0)).name);
        AddAttachBaseAdapter.BvDocInfo doc = (AddAttachBaseAdapter.BvDocInfo) adapter.g().get(1);
        assertEquals("500101", doc.docId);
        // Inside a folder the top bar shows that folder's name.
        assertEquals("施工资料", ((android.widget.TextView) activity[0].getTopBar().findViewById(R.id.tv_title)).getText().toString());

        // The status icon on the document row starts the download, and its status must become
        // FILE_EXIST.
        row(list, 1).findViewById(R.id.file_status_ic).performClick();
        Backend.waitUntil("downloaded", () -> ProjDocUtils.getDocStatus("500101") == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST);

        // Back goes up one level instead of closing the screen: the two root entries and the
        // project title return.
        activity[0].onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Backend.idle();
        assertEquals(2, adapter.g().size());
        assertEquals("一号楼土建", ((android.widget.TextView) activity[0].getTopBar().findViewById(R.id.tv_title)).getText().toString());

        // The project's downloaded documents.
        activity[0].getTopBar().findViewById(R.id.ib_right).performClick();
        Backend.idle();
        RecyclerView downloaded = null;
        for (android.support.v4.app.Fragment f : activity[0].getSupportFragmentManager().getFragments()) {
            if (f instanceof ProjDocFragment && f.isVisible()) downloaded = (RecyclerView) f.getView().findViewById(R.id.rv_proj_list);
        }
        assertEquals("500101", ((AddAttachBaseAdapter.BvDocInfo) ((c_2<?>) downloaded.getAdapter()).g().get(0)).docId);

        DownloadManageActivity manage = Screens.open(DownloadManageActivity.class, new Intent());
        Backend.idle();
        // The download list is made of sections, with a header row before the documents.
        DownloadAdapter downloads = (DownloadAdapter) ((RecyclerView) manage.findViewById(R.id.rv_download)).getAdapter();
        int row = -1;
        for (DownloadManageFragment.DownloadSection s : downloads.g()) {
            if (!s.isHeader && "500101".equals(s.t.item.DocID)) row = downloads.g().indexOf(s);
        }
        // The row must be above 0, because row 0 is the 下载完成( header.
        assertTrue(row > 0);
        assertTrue(downloads.g().get(0).header.startsWith("下载完成("));
        assertTrue(((android.widget.TextView) manage.findViewById(R.id.tv_download)).getText().toString().startsWith("下载列表("));

        // A long press starts choosing; the chosen download is deleted with its file.
        View page = null;
        for (android.support.v4.app.Fragment f : manage.getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadManageFragment) page = f.getView();
        }
        // A long press starts choosing, then select-all and delete remove the download and its
        // file, so the document can be downloaded again.
        row(((RecyclerView) manage.findViewById(R.id.rv_download)), row).performLongClick();
        page.findViewById(R.id.all_select_tv).performClick();
        page.findViewById(R.id.delete_select).performClick();
        Backend.idle();
        assertEquals(DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD, ProjDocUtils.getDocStatus("500101"));
    }

    @Test
    public void aDownloadedPdfDrawingOpensInTheDrawingReader() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjDocActivity.class)
                .putExtra("com.luban.ProjNavigationActivity.id", 5001L).putExtra("com.luban.ProjNavigationActivity.title", "一号楼土建");
        ProjDocActivity[] activity = new ProjDocActivity[1];
        Backend.await(ProLabelEvent.LabelListRes.class, () -> activity[0] = Screens.open(ProjDocActivity.class, intent));
        RecyclerView list = (RecyclerView) activity[0].findViewById(R.id.proj_label_list);
        // Downloads the first document in 施工资料 and waits for it, since only a downloaded file is
        // opened in the reader.
        Backend.await(GetProjDocEvent.ProjDocRes.class, () -> row(list, 0).performClick()); // 施工资料
        AddAttachBaseAdapter.BvDocInfo doc = (AddAttachBaseAdapter.BvDocInfo) ((ProjDocAdapter) list.getAdapter()).g().get(1);
        row(list, 1).findViewById(R.id.file_status_ic).performClick();
        Backend.waitUntil("downloaded", () -> ProjDocUtils.getDocStatus(doc.docId) == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST);
        row(list, 1).performClick(); // 施工说明, a PDF drawing
        PDFDrawingReadActivity[] reader = new PDFDrawingReadActivity[1];
        // The reader requests the drawing's collaboration list as it opens, which is what the
        // await waits for.
        Backend.await(PdfDrawingEvent.GetPdfDrawingCoListResult.class, () -> reader[0] = Screens.next(PDFDrawingReadActivity.class));
        // pdfId is compared as a string because docId is a string.
        assertEquals(doc.docId, "" + ((PdfDrawingEvent.PdfDrawingEntity) reader[0].getIntent().getSerializableExtra("PDFDrawingReadActivity.dwgInfo")).pdfId);
        assertFalse(reader[0].isFinishing());
    }

    @Test
    public void tagsAreChosenForAnUpload() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectLabelActivity.class)
                .putExtra("extra_ppid", 5001).putExtra("extra_select_tags", new ArrayList<GetTagListEvent.TagInfo>());
        SelectLabelActivity[] activity = new SelectLabelActivity[1];
        // The await returns the tag list event, and at least two tags are needed for the row and
        // search tests.
        GetTagListEvent tags = Backend.await(GetTagListEvent.class,
                () -> activity[0] = Screens.open(SelectLabelActivity.class, intent));
        assertTrue(tags.result.size() >= 2);
        ListView list = (ListView) activity[0].findViewById(android.R.id.list);
        // Row 0 is the pull header; row 1 is the first tag.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        activity[0].findViewById(R.id.btn_confirm).performClick();

        // Confirming returns result code 1 with the chosen tags under extra_select_tags, the same
        // key the screen was opened with.
        assertEquals(1, shadowOf(activity[0]).getResultCode());
        List<GetTagListEvent.TagInfo> chosen = (List<GetTagListEvent.TagInfo>) shadowOf(activity[0]).getResultIntent()
                .getSerializableExtra("extra_select_tags");
        assertEquals(tags.result.get(0).tagId, chosen.get(0).tagId);
    }

    @Test
    public void aTagFoundBySearchIsTheOneChosen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectLabelActivity.class)
                .putExtra("extra_ppid", 5001).putExtra("extra_select_tags", new ArrayList<GetTagListEvent.TagInfo>());
        SelectLabelActivity[] activity = new SelectLabelActivity[1];
        Backend.await(GetTagListEvent.class, () -> activity[0] = Screens.open(SelectLabelActivity.class, intent));
        ((android.widget.EditText) activity[0].findViewById(R.id.edt_search_et)).setText("照片");
        ListView list = (ListView) activity[0].findViewById(android.R.id.list);
        // Row 1 is now the only tag the search leaves.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        activity[0].findViewById(R.id.btn_confirm).performClick();

        List<GetTagListEvent.TagInfo> chosen = (List<GetTagListEvent.TagInfo>) shadowOf(activity[0]).getResultIntent()
                .getSerializableExtra("extra_select_tags");
        assertEquals(1, chosen.size());
        assertEquals("现场照片", chosen.get(0).tagName);
    }

    @Test
    public void aFileIsUploadedIntoTheChosenFolder() throws Exception {
        // A text file uploaded into 现场照片 (fd-5001-1-1) of project 5001.
        Attachments.AttachmentItem item = Screens.attachment("验收记录.txt", "验收合格");
        CreateCollaborationEvent.ProjInfo proj = new CreateCollaborationEvent.ProjInfo();
        proj.ppid = 5001;
        proj.deptId = "dept-101-01";
        proj.projName = "一号楼土建";
        ProLabelEvent.Node folder = new ProLabelEvent.Node();
        folder.value = "fd-5001-1-1";
        folder.name = "现场照片";
        folder.type = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpLoadDocActivity.class)
                .putExtra("enterType", 1).putExtra("type_key_on_new_intent", 1).putExtra("type_key", 1)
                .putExtra("proj", proj).putExtra("uploadFolder", folder).putExtra("attachment_info", item);
        UpLoadDocActivity activity = Screens.open(UpLoadDocActivity.class, intent);
        // Idles so the screen has set up its form before Screens.upload runs.
        Backend.idle();
        Screens.upload(activity);

        // The folder's document page is read back from the server after the upload.
        List<AddAttachBaseAdapter.BvDocInfo> page = DocJobsTest.folderPage("fd-5001-1-1");
        boolean filed = false;
        // |= records whether any entry matches; the name and the extension are kept apart, so
        // 验收记录.txt shows as 验收记录 and txt.
        for (AddAttachBaseAdapter.BvDocInfo d : page) filed |= "验收记录".equals(d.filename) && "txt".equals(d.extension);
        assertTrue(filed);
    }

    @Test
    public void aDocumentRelatedToAComponentIsListedOnItsInformation() throws Exception {
        // The upload screen as the model hands it the component picked for 关联 > 与构件相关.
        GraphDefine.CompInfo comp = new GraphDefine.CompInfo();
        comp.floor = "1F";
        comp.guid = "h-1003";
        comp.compName = "KL1";
        ProLabelEvent.Node folder = new ProLabelEvent.Node();
        folder.value = "fd-5001-1-1";
        folder.name = "现场照片";
        folder.type = 1;
        // type_key 2 together with the comp list attaches the component KL1 (h-1003) to the
        // upload.
        Screens.upload(Screens.open(UpLoadDocActivity.class, new Intent(RuntimeEnvironment.getApplication(), UpLoadDocActivity.class)
                .putExtra("enterType", 1).putExtra("type_key_on_new_intent", 1).putExtra("type_key", 2).putExtra("comp", new ArrayList<>(Arrays.asList(comp)))
                .putExtra("proj", DocPickTest.proj()).putExtra("uploadFolder", folder).putExtra("attachment_info", Screens.attachment("梁隐蔽验收.txt", "合格"))));

        // Fills the component cache so the information screen finds KL1 when it opens.
        CompDataCache.getInstance().setData(null, new CompInfoFragment.CompInfoListHolder(Arrays.asList(comp)));
        CompInformationActivity info = Screens.open(CompInformationActivity.class, new Intent()
                .putExtra("com.luban.entertype", 1).putExtra("com.luban.select.fragment", 0).putExtra("com.luban.singlecomp", true)
                .putExtra("com.luban.subtype", "土建预算").putExtra("compinfo", comp).putExtra("projinfo", new CreateCollaborationEvent.ProjInfo("dept-101-01", 5001, "1", "一号楼土建.SG", "星筑示范一号楼项目部", "土建预算", "model-5001-lbg")));
        // The documents tab loads the component's related documents, and the wait ends once the
        // uploaded 梁隐蔽验收 is listed.
        info.findViewById(R.id.tv_comp_doc).performClick();
        RecyclerView docs = (RecyclerView) info.findViewById(R.id.rv_proj_list);
        Backend.waitUntil("listed", () -> ((c_2<?>) docs.getAdapter()).g().stream().anyMatch(o -> o instanceof AddAttachBaseAdapter.BvDocInfo
                && "梁隐蔽验收".equals(((AddAttachBaseAdapter.BvDocInfo) o).filename)));
    }

    @Test
    public void aDrawnSignatureIsUploadedAndHandedBack() {
        new File(ProjDocUtils.getCameraDirectory()).mkdirs();   // the device's camera folder
        SignatureActivity activity = Screens.open(SignatureActivity.class, new Intent());
        View pad = activity.findViewById(R.id.signature_pad);
        View hint = activity.findViewById(R.id.tv_signature_hint);
        activity.findViewById(R.id.tv_apply).performClick();
        // Applying on an empty pad keeps the hint shown and brings up no confirmation.
        assertEquals(View.VISIBLE, hint.getVisibility());   // nothing drawn: no confirmation

        // One stroke, down at (10,10), move and up at (60,40) within 20 ms, is enough to hide the
        // hint.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
        assertEquals(View.GONE, hint.getVisibility());

        activity.findViewById(R.id.tv_apply).performClick();
        // After the stroke, apply asks for confirmation, and its positive button uploads the
        // picture awaited here.
        AddSignatureEvent.LocalResponseResult res = Backend.await(AddSignatureEvent.LocalResponseResult.class,
                () -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertTrue(res.getErrMsg(), res.isSucc);
        // The screen finishes with result code 100 and hands back the uploaded picture's uuid
        // under picture_uuid.
        assertEquals(100, shadowOf(activity).getResultCode());
        assertEquals(res.uuid, shadowOf(activity).getResultIntent().getStringExtra("picture_uuid"));
        assertTrue(activity.isFinishing());
    }
}
