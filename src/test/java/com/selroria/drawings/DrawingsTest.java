/*
 * Drives the drawings screens in Robolectric against the StubServer that Backend.signIn returns
 * before each test, with Backend.settle run after each. Tests build activities from the intents
 * the code under test starts, drive them with clicks and synthetic touches, and check both the
 * events Backend.await hands back and the records and file bytes in server.store().
 * openProjectList fills the list field, which openDrawingList and the DWG test then reach into, so
 * it must run first. openSection copies the section drawing's bytes into the cache and returns a
 * controller that is not yet set up, so each caller chooses what to await around setup.
 */
package com.selroria.drawings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selroria.drawings.common.DrawingDefine;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent;
import com.selroria.drawings.jobparam.GetDwgFileListEvent;
import com.selroria.drawings.jobparam.InitDwgListEvent;
import com.selroria.drawings.jobparam.PdfDrawingEvent;
import com.selroria.drawings.jobparam.UploadDwgFileEvent;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.drawings.ui.activity.DwgFileListActivity;
import com.selroria.drawings.ui.activity.DwgOpenUploadActivity;
import com.selroria.drawings.ui.activity.PDFDrawingReadActivity;
import com.selroria.drawings.ui.adapter.DwgListAdapter2;
import com.selroria.drawings.ui.fragment.DeptDwgDrawingListFragment;
import com.selroria.drawings.ui.view.DrawingSurfaceView;
import com.selroria.libco.ui.activity.AddEditProcessActivity;
import com.selroria.libco.ui.activity.ChooseProcessElementActivity;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.view.rich.RichItems;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The drawings module against the backend stand-in: a project's DWG and PDF lists, opening a DWG (download, pins, markers, saving), opening a PDF. */
@RunWith(RobolectricTestRunner.class)
public class DrawingsTest {
    /**
     * Replaced by each test's signIn; its store() holds the records and file bytes that tests seed
     * beforehand and inspect after the app has written to them.
     */
    private StubServer server;
    /**
     * Assigned only inside openProjectList's awaited action, so any step that reads its fragments
     * or started intents must come after openProjectList.
     */
    private DwgFileListActivity list;

    @Before
    public void signIn() throws Exception {
        server = Backend.signIn();
    }

    @After
    public void settle() throws Exception {
        Backend.settle();
    }

    /**
     * Passes a ProjInfo for project 5001 in department dept-101-01 under key_projinfo, and returns
     * the InitDwgListEvent that Backend.await yields while the activity is built and set up. The
     * list field is assigned inside the lambda, so it is filled only once await has run it.
     */
    private InitDwgListEvent openProjectList() {
        ProjInfo proj = new ProjInfo();
        proj.ppid = 5001;
        proj.deptId = "dept-101-01";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DwgFileListActivity.class).putExtra("key_projinfo", proj);
        return Backend.await(InitDwgListEvent.class, () -> list = Robolectric.buildActivity(DwgFileListActivity.class, intent).setup().get());
    }

    /** The section drawing, saved locally and opened as from its list; not yet set up. */
    private ActivityController<DwgOpenUploadActivity> openSection() throws Exception {
        // The cached copy takes the drawing's own name and the bytes the server keeps under the
        // section's uuid, so the local file and the server's file match.
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "1-1剖面图.dwg");
        Files.write(local.toPath(), server.store().bytes("dwg-file-5001-section"));
        DwgFile section = new DwgFile();
        section.ppid = 5001;
        section.docId = "dwg-5001-02";
        section.docName = "1-1剖面图.dwg";
        section.uuid = "dwg-file-5001-section";
        section.filePath = local.getPath();
        // launch needs an activity as its caller, so a plain one is built first. The intent it
        // starts is then taken from the application's shadow, and the controller built from it is
        // handed back before setup.
        DwgOpenUploadActivity.launch(Robolectric.buildActivity(Activity.class).setup().get(), section, true);
        ActivityController<DwgOpenUploadActivity> open = Robolectric.buildActivity(DwgOpenUploadActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return open;
    }

    /**
     * Idles before the click so the recycler has laid out its holders, and after it so the click's
     * posted work runs before the caller checks anything. findViewHolderForAdapterPosition gives
     * null for a row that is not laid out, and the click would then throw.
     */
    private static void tap(RecyclerView rv, int position) {
        Backend.idle();
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        Backend.idle();
    }

    private static void tap(DrawingSurfaceView surface) {
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_UP with equal down and event times, at one third of the width and height,
        // stands in for a tap. If the surface has not been laid out, both sizes are 0 and the
        // point lands at the origin.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, surface.getWidth() / 3f, surface.getHeight() / 3f, 0));
        Backend.idle();
    }

    @Test
    public void projectListsShowTheDwgAndPdfDrawings() {
        InitDwgListEvent dwg = openProjectList();
        assertTrue(dwg.getErrMsg(), dwg.isSucc);
        // Given at least two rows, modifyTimeMills must never rise from one row to the next, so
        // the newest drawing comes first and the oldest comes last. The test expects that oldest
        // one to be the section drawing.
        List<GetDwgFileListEvent.DwgInfo> all = DrawingUtils.extractDwgInfos(dwg.result, DwgListAdapter2.LOCAL_GROUP);
        assertTrue(all.size() >= 2);
        for (int i = 1; i < all.size(); i++) assertTrue(all.get(i - 1).modifyTimeMills >= all.get(i).modifyTimeMills);
        assertEquals("1-1剖面图.dwg", all.get(all.size() - 1).fileName);

        // A click on tv_all is the action awaited for the PDF list result; the first entity that
        // extractPdfEntities gives with 1 must be 基础平面图.pdf.
        PdfDrawingEvent.GetPdfDrawingResult pdf = Backend.await(PdfDrawingEvent.GetPdfDrawingResult.class,
                () -> list.findViewById(R.id.tv_all).performClick());
        assertTrue(pdf.isSucc);
        assertEquals("基础平面图.pdf", DrawingUtils.extractPdfEntities(pdf.pdfDrawingList, 1).get(0).pdfName);
    }

    /** Opens the project list and returns its drawings' list. */
    private RecyclerView openDrawingList() {
        openProjectList();
        // If no fragment of this type is attached, page stays null and the lookup below throws. If
        // several are attached, the last one found is used.
        DeptDwgDrawingListFragment page = null;
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof DeptDwgDrawingListFragment) page = (DeptDwgDrawingListFragment) f;
        }
        return (RecyclerView) page.getView().findViewById(R.id.rv_dwg_list);
    }

    @Test
    public void underASearchKeyEachRowShowsItsOwnDrawingsName() throws Exception {
        RecyclerView rv = openDrawingList();
        DwgListAdapter2 adapter = (DwgListAdapter2) rv.getAdapter();
        List<com.chad.library.a.a.c.c> rows = new ArrayList<>(adapter.g());
        Collections.reverse(rows);   // the rows now bind other drawings
        // With the keyword set, the check below asks only that the text shown in each drawing row
        // is a prefix of that row's own file name. It does not ask for the whole name, and it
        // catches a holder still showing the name it bound before the rows were reversed.
        adapter.setSearchKeyword("剖面");
        adapter.a(rows);
        Backend.idle();
        for (int i = 0; i < rows.size(); i++) {
            // Only DwgItem rows carry a drawing to compare, so any other row is skipped.
            if (!(rows.get(i) instanceof DwgListAdapter2.DwgItem)) continue;
            TextView name = (TextView) rv.findViewHolderForAdapterPosition(adapter.h() + i).itemView.findViewById(R.id.doc_name_txt);
            assertTrue(name.getText().toString(), ((DwgListAdapter2.DwgItem) rows.get(i)).dwgInfo.fileName.startsWith(name.getText().toString()));
        }
    }

    @Test
    public void aDwgIsDownloadedOpenedWithItsPinsAndSaved() throws Exception {
        RecyclerView rv = openDrawingList();
        DwgListAdapter2 adapter = (DwgListAdapter2) rv.getAdapter();
        int row = -1;
        // Finds the row of the plan drawing dwg-5001-01. If it is missing, row stays -1 and tap
        // then fails on a null holder.
        for (int i = 0; i < adapter.g().size() && row < 0; i++) {
            if (adapter.g().get(i) instanceof DwgListAdapter2.DwgItem && "dwg-5001-01".equals(((DwgListAdapter2.DwgItem) adapter.g().get(i)).dwgInfo.docId)) row = i;
        }
        final int at = row;
        File local = new File(ProjDocUtils.getDocFilePath("dwg-file-5001-plan", "一层平面图.dwg"));
        // Taps once to download only when the file is absent. The wait needs three things at once:
        // the file exists, no activity has been started yet, and the doc status reads FILE_EXIST.
        // Only then does the second tap open the drawing instead of downloading it again.
        if (!local.exists()) {
            tap(rv, at);   // downloads
            Backend.waitUntil("downloaded", () -> local.exists() && shadowOf(list).peekNextStartedActivity() == null
                    && ProjDocUtils.getDocStatus("dwg-5001-01") == com.selroria.mylubancommon.network.projdoc.download.DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST);
        }
        JsonObject bind = new JsonObject();   // an approval bound to a point of the drawing, as libco stores it
        bind.addProperty("drawingId", "dwg-5001-01");
        bind.addProperty("xaxis", -15.0);
        bind.addProperty("yaxis", 5.0);
        JsonObject approval = new JsonObject();
        approval.addProperty("id", "apf-dwg-1");
        approval.addProperty("name", "一层平面图会审单");
        approval.add("drawingBind", bind);
        // The approval is seeded before the drawing opens, so the pin load that follows sees it
        // next to the collaboration. Two pins are expected: co-dwg-1 and the approval bound at
        // (-15, 5).
        server.store().add("approvals", approval);
        tap(rv, at);       // opens
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(DwgOpenUploadActivity.class.getName(), intent.getComponent().getClassName());
        DwgOpenUploadActivity open = Robolectric.buildActivity(DwgOpenUploadActivity.class, intent).setup().get();
        DrawingSurfaceView surface = (DrawingSurfaceView) open.findViewById(R.id.surface_drawing);
        Backend.waitUntil("pins of the collaboration and the approval", () -> surface.getAllMakerPushpinAttr().size() == 2);

        // A pin the engine moved is saved at its new place.
        for (DrawingDefine.MakerPushpin pin : surface.getAllMakerPushpinAttr()) {
            // Only the pin co-dwg-1 is moved, to x = 42. Switching to full screen is the action
            // awaited for EditDwgCoPosLocaResult, and afterwards the stored xaxis must equal 42
            // exactly.
            if (pin.unique.equals("co-dwg-1")) pin.dwgPoint.x = 42;
        }
        assertTrue(Backend.await(DwgRelevanceCoEvent.EditDwgCoPosLocaResult.class, () -> open.setFullScreen(true)).isSucc);
        assertEquals(42, server.store().find("drawingCos", "coid", "co-dwg-1").get("xaxis").getAsDouble(), 0);

        // A text marker changes the drawing; saving uploads it over the server's copy.
        surface.setMode(DrawingDefine.Mode.MARKER);
        // In MARKER mode one tap places a text marker, which sets isModify. The ib_right2 button
        // then saves, and the save is awaited as an UploadDwgFileEvent for the same docID.
        tap(surface);
        assertTrue(surface.isModify());
        UploadDwgFileEvent saved = Backend.await(UploadDwgFileEvent.class, () -> open.findViewById(R.id.ib_right2).performClick());
        assertTrue(saved.getErrMsg(), saved.isSucc);
        assertEquals("dwg-5001-01", saved.docID);
        // After the save, the server's record for dwg-5001-01 must name the newly uploaded file's
        // uuid, and that file's UTF-8 text must contain the marker text 文字.
        JsonObject record = server.store().find("dwgDrawings", "docId", "dwg-5001-01");
        assertEquals(saved.uuid, record.get("fileUUID").getAsString());
        assertTrue(new String(server.store().bytes(saved.uuid), StandardCharsets.UTF_8).contains("文字"));
        assertTrue(AppState.getInstance().needRefreshDocList); // the documents list reloads

        // When the server's copy changed meanwhile, saving asks; "另存为" uploads a copy.
        record.addProperty("fileUUID", "dwg-file-5001-section");
        // The record now names a different file from the one just saved, and a second marker makes
        // the drawing modified again, so there is something to save.
        surface.setMode(DrawingDefine.Mode.MARKER);
        tap(surface);
        UploadDwgFileEvent asked = Backend.await(UploadDwgFileEvent.class, () -> open.findViewById(R.id.ib_right2).performClick());
        // The first attempt stops with serverHasUpdate and shows a dialog. Its positive button
        // sends a second UploadDwgFileEvent, whose docID must differ from the original's.
        assertTrue(asked.serverHasUpdate);
        UploadDwgFileEvent copy = Backend.await(UploadDwgFileEvent.class,
                () -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertTrue(copy.getErrMsg(), copy.isSucc);
        assertNotEquals("dwg-5001-01", copy.docID);
        // The copy keeps the base name with (1) put before the extension: 一层平面图.dwg becomes
        // 一层平面图(1).dwg.
        assertEquals("一层平面图(1).dwg", server.store().find("dwgDrawings", "docId", copy.docID).get("fileName").getAsString());
    }

    @Test
    public void aNewApprovalFromTheOpenDrawingComesBackToItWithItsPin() throws Exception {
        ActivityController<DwgOpenUploadActivity> open = openSection();
        // GetDwgProcessListResult is awaited around setup so that the pin list has loaded, still
        // empty, before the approval is made. The single pin checked at the end can then only come
        // from the new approval.
        Backend.await(DwgRelevanceCoEvent.GetDwgProcessListResult.class, open::setup);   // loaded, with no pins yet
        DrawingSurfaceView surface = (DrawingSurfaceView) open.get().findViewById(R.id.surface_drawing);

        // 功能 > 新建审批, a point, the first approval type, the content, submit
        open.get().findViewById(R.id.tv_function).performClick();
        ListView functions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_option);
        // Row 0 of the function popup's list is 新建审批. getView builds that row afresh, and the
        // click goes to its rlly_option view.
        functions.getAdapter().getView(0, null, functions).findViewById(R.id.rlly_option).performClick();
        // The tap picks the point the approval will be bound to, after which the app starts
        // ChooseProcessElementActivity, built next from the started intent.
        tap(surface);
        ChooseProcessElementActivity chooser = Robolectric.buildActivity(ChooseProcessElementActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        RecyclerView types = (RecyclerView) chooser.findViewById(R.id.rv_common_recycler);
        // Two approval types must be listed. Clicking the first starts the form activity, and the
        // test waits for that intent before building the form.
        Backend.waitUntil("approval types", () -> types.getChildCount() == 2);
        types.getChildAt(0).performClick();
        Backend.waitUntil("the form", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AddEditProcessActivity form = Robolectric.buildActivity(AddEditProcessActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        RecyclerView fields = (RecyclerView) form.findViewById(R.id.rrv_add_edit_process);
        // Only the field titled 审批内容 gets a value. Later, the server's approval is looked up by
        // this very content.
        for (Object item : ((com.chad.library.a.a.c_2) fields.getAdapter()).g()) {
            if (item instanceof RichItems.MultipleTextItem && ((RichItems.MultipleTextItem) item).title.equals("审批内容")) {
                ((RichItems.MultipleTextItem) item).value = "剖面开洞会审";
            }
        }
        form.findViewById(R.id.tv_commit_process).performClick();
        // Creation is taken as finished once another activity is started, and the latest toast
        // must read 新建成功.
        Backend.waitUntil("created", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("新建成功", ShadowToast.getTextOfLatestToast());

        // Android brings a singleTop screen under the form back with CLEAR_TOP and hands it the intent.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Robolectric does not rearrange the back stack, so the test checks the manifest's
        // singleTop mode and the CLEAR_TOP flag itself. It then delivers the intent with
        // newIntent, which calls onNewIntent on the screen that is already open.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(back.getComponent(), 0);
        assertEquals(DwgOpenUploadActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(target.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && (back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        open.newIntent(back);
        // The new approval's id, found on the server by its content, must come back as the
        // processId extra and be the unique key of the one pin, which is also the current pin.
        String id = server.store().find("approvals", "content", "剖面开洞会审").get("id").getAsString();
        assertEquals(id, back.getStringExtra("processId"));
        assertEquals(1, surface.getAllMakerPushpinAttr().size());
        assertEquals(id, surface.getCurMakerPushpinAttr().unique);
    }

    @Test
    public void aLengthIsMeasuredOnAPhoneWhoseLocaleWritesADecimalComma() throws Exception {
        // The German default locale writes decimals with a comma. Double.parseDouble accepts only
        // a dot, so the assertion fails if the shown length is formatted with the default locale.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ActivityController<DwgOpenUploadActivity> open = openSection();
            Backend.await(DwgRelevanceCoEvent.GetDwgProcessListResult.class, open::setup);
            DrawingSurfaceView surface = (DrawingSurfaceView) open.get().findViewById(R.id.surface_drawing);

            // 功能 > 测量长度, then two points
            open.get().findViewById(R.id.tv_function).performClick();
            ListView functions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_option);
            // Row 3 of the function popup is 测量长度.
            functions.getAdapter().getView(3, null, functions).findViewById(R.id.rlly_option).performClick();
            long t = SystemClock.uptimeMillis();
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, surface.getWidth() / 3f, surface.getHeight() / 3f, 0));
            // Two ACTION_UPs, at (1/3, 1/3) and (2/3, 1/2) of the surface, give two distinct
            // points, so the length shown in tv_left must be above zero.
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, surface.getWidth() * 2 / 3f, surface.getHeight() / 2f, 0));
            Backend.idle();
            TextView length = (TextView) open.get().findViewById(R.id.dwg_measure_layout).findViewById(R.id.tv_left);
            assertTrue(length.getText().toString(), Double.parseDouble(length.getText().toString()) > 0);
        } finally {
            // Restored in finally, so a failure here does not leave later tests running in the
            // German locale.
            Locale.setDefault(before);
        }
    }

    @Test
    public void aPdfOpensWithItsCollaborationsAndAFileThatIsNoDwgClosesTheViewer() throws Exception {
        // The PDF is written where ProjDocUtils places the document for this key and name, after
        // creating its folder, so the viewer finds it on disk.
        File pdf = new File(ProjDocUtils.getDocFilePath("pdf-file-5001-plan", "基础平面图.pdf"));
        pdf.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write(server.store().bytes("pdf-file-5001-plan"));
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PdfDrawingEvent.PdfDrawingEntity entity = new PdfDrawingEvent.PdfDrawingEntity();
        entity.pdfId = 7001;
        entity.pdfKey = "pdf-file-5001-plan";
        entity.pdfName = "基础平面图.pdf";
        entity.ppid = 5001;
        PDFDrawingReadActivity.start(host, entity, false);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The viewer is built inside the await, so the collaboration list result it triggers is
        // caught; co-pdf-1 must come first.
        PdfDrawingEvent.GetPdfDrawingCoListResult cos = Backend.await(PdfDrawingEvent.GetPdfDrawingCoListResult.class,
                () -> Robolectric.buildActivity(PDFDrawingReadActivity.class, intent).setup().get());
        assertTrue(cos.isSucc);
        assertEquals("co-pdf-1", cos.pdfDrawingCoInfos.get(0).coid);

        // A DwgFile whose path points at the PDF bytes. The DWG viewer must finish itself, which
        // waitUntil detects by polling isFinishing.
        DwgFile notDwg = new DwgFile();
        notDwg.docId = "dwg-x";
        notDwg.filePath = pdf.getPath();
        DwgOpenUploadActivity.launch(host, notDwg, false);
        DwgOpenUploadActivity open = Robolectric.buildActivity(DwgOpenUploadActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        Backend.waitUntil("closed", open::isFinishing);
    }

    @Test
    public void departmentTabListsItsDwgDrawingsAndTheFilterOffersItsProjects() {
        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The department fragment comes from the drawing service and is committed with commitNow
        // inside the await. Its InitDwgListEvent must succeed for dept-101-01 and list at least
        // two drawings.
        InitDwgListEvent dwg = Backend.await(InitDwgListEvent.class, () -> main.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ServiceLocator.getDrawingService().createDeptDrawingFragment()).commitNow());
        assertTrue(dwg.getErrMsg(), dwg.isSucc);
        assertEquals("dept-101-01", dwg.deptId);
        assertTrue(DrawingUtils.extractDwgInfos(dwg.result, DwgListAdapter2.LOCAL_GROUP).size() >= 2);

        // The condition job for project 5001 is queued on the app's JobManager. The first dynamic
        // group in its FilterResult must have type 410 and two entries.
        FilterConditionEvent.FilterResult filter = Backend.await(FilterConditionEvent.FilterResult.class,
                () -> AppContext.getJobManager().addJobInBackground(ServiceLocator.getDrawingService().createDrawingConditionJob(5001, 1)));
        assertEquals(410, (int) filter.dynamicGroups.get(0).type);
        assertEquals(2, filter.dynamicGroups.get(0).list.size());
    }
}
