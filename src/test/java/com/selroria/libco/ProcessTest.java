/*
 * Drives the approval screens under Robolectric against the StubServer that SignedIn starts,
 * signed in as demo. Each test then checks both the screens and the server's store. Screens are
 * opened with SignedIn.open or openNext and driven by clicks and by answer() on input dialogs.
 * Because jobs report back on the main loop, tests wait with until() rather than asserting at
 * once. setUp signs in and resets the shared AppState refresh flags; tearDown drains pending
 * events and closes the opened screens before the server stops. The helpers read and press the
 * detail's operate-bar buttons by label and look up approval records by id in the store.
 */
package com.selroria.libco;

import static com.selroria.libco.SignedIn.answer;
import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.openNext;
import static com.selroria.libco.SignedIn.server;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cjj.MaterialRefreshLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.libco.ui.activity.AddEditProcessActivity;
import com.selroria.libco.ui.activity.ChooseBackProcessNodeActivity;
import com.selroria.libco.ui.activity.ChooseCcPersonActivity;
import com.selroria.libco.ui.activity.ChooseProcessElementActivity;
import com.selroria.libco.ui.activity.FlowChartListActivity;
import com.selroria.libco.ui.activity.ProcessDetailActivity;
import com.selroria.libco.ui.activity.ProcessListActivity;
import com.selroria.libco.ui.adapter.CcUserAdapter;
import com.selroria.libco.ui.adapter.ProcessListAdapter;
import com.selroria.libco.ui.fragment.BaseProcessListFragment;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.myluban.Screens;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.rich.RichItems;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Approvals: the lists by role, a new approval, an approver's submit, back and copy-to, the creator's cancel, edit and delete, comments. */
@RunWith(RobolectricTestRunner.class)
public class ProcessTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.start();
        // AppState is a process-wide singleton, so refresh flags set by one test's jobs would
        // otherwise leak into the next test's checks on listsToRefresh and needRefreshDetail.
        AppState.getInstance().listsToRefresh.clear();
        AppState.getInstance().needRefreshDetail = false;
    }

    @After
    public void tearDown() throws Exception {
        // Runs after failing tests too, so each test's server and screens are shut down before the
        // next setUp starts a new server.
        SignedIn.stop();
    }

    private static JsonObject approval(String id) {
        // Reads the record as the server holds it now; the deletion test expects null once the
        // record is gone.
        return server.store().find("approvals", "id", id);
    }

    /**
     * Creates an approval bound to a drawing by running AddProcessJob directly, skipping the form,
     * and returns the processId carried by the result event.
     */
    private static String newDrawingApproval() throws Exception {
        ProcessEntity.AddProcessLocalParam param = new ProcessEntity.AddProcessLocalParam();   // as the form sends it from a drawing
        param.approvalTypeId = "apt-1";
        param.name = "费用报销-演示用户";
        param.deptId = "dept-101-01";
        param.priorityId = 1;
        param.content = "剖面开洞会审";
        param.bindType = 4;
        param.ppid = 5001;
        param.drawingBind = new ProcessEntity.ApprovalDrawingBindVo();
        param.drawingBind.drawingId = "dwg-5001-02";
        param.drawingBind.xaxis = -15;
        param.drawingBind.yaxis = 5;
        // SignedIn.run blocks until the job posts an AddProcessResult, for up to 30 seconds, so
        // the id is ready when this returns.
        return SignedIn.run(new com.selroria.libco.job.AddProcessJob(param), ProcessEntity.AddProcessResult.class).processId;
    }

    /** Opens the approval's detail and returns the row of its drawing. */
    private static View drawingRow(String id) throws Exception {
        ProcessDetailActivity detail = open(ProcessDetailActivity.class, detailIntent(id));
        RecyclerView fields = (RecyclerView) detail.findViewById(R.id.rrv_process_detail);
        // The field list fills only after the detail's load answers, so the test waits until the
        // drawing label appears before searching for it again.
        until(() -> Screens.find(fields, "反查关联DWG图纸") != null);
        View row = Screens.find(fields, "反查关联DWG图纸");
        while (row.getParent() != fields) row = (View) row.getParent();
        return row;
    }

    /**
     * Every detail test opens ProcessDetailActivity through this intent, so the extra keys live in
     * one place.
     */
    private static Intent detailIntent(String id) {
        return new Intent().putExtra("ProcessDetailActivity.processId", id).putExtra("ProcessDetailActivity.processName", "审批");
    }

    /** The labels of the detail screen's operate bar. */
    private static List<String> buttons(Activity detail) {
        List<String> labels = new ArrayList<>();
        LinearLayout bar = (LinearLayout) detail.findViewById(R.id.llyt_process_detail_operate);
        // A hidden bar yields an empty list because the loop stops at i = 0, so tests can wait on
        // the size while the bar is rebuilt.
        for (int i = 0; bar.getVisibility() == View.VISIBLE && i < bar.getChildCount(); i++) {
            // Only TextView children are collected, so other views in the bar don't add entries to
            // the labels.
            if (bar.getChildAt(i) instanceof TextView) labels.add(((TextView) bar.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    private static void press(Activity detail, String label) {
        LinearLayout bar = (LinearLayout) detail.findViewById(R.id.llyt_process_detail_operate);
        // Clicks each child whose label matches; with no match nothing happens, so a wrong label
        // shows up only as a later timeout.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) v.performClick();
        }
    }

    @Test
    public void listsShowApprovalsByRole() throws Exception {
        ProcessListActivity screen = open(ProcessListActivity.class, new Intent());
        ViewPager pager = (ViewPager) screen.findViewById(R.id.vp_process);
        // Expected row counts per tab in pager order; names holds the first row's name wherever a
        // tab has rows.
        int[] expected = {0, 1, 0, 1};
        String[] names = {null, "费用报销-张三", null, "材料采购-张三"};
        BaseProcessListFragment[] tabs = new BaseProcessListFragment[4];
        for (int tab = 0; tab < 4; tab++) {
            pager.setCurrentItem(tab);
            // Fragments are matched by their processType argument, which is the tab index plus one
            // (tab 0 pairs with processType 1), not by their order in the fragment manager.
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f.getArguments().getInt("processType") == tab + 1) tabs[tab] = (BaseProcessListFragment) f;
            }
            RecyclerView list = (RecyclerView) tabs[tab].getView().findViewById(R.id.rv_deptinfo_list);
            final int count = expected[tab];
            // For an empty tab the adapter still counts one item while g() is empty, so both are
            // checked; a tab with rows waits until g() holds exactly the expected count.
            until(() -> count == 0 ? list.getAdapter().getItemCount() == 1 && ((ProcessListAdapter) list.getAdapter()).g().isEmpty()
                    : ((ProcessListAdapter) list.getAdapter()).g().size() == count);
            if (count > 0) assertEquals(names[tab], ((ProcessListAdapter) list.getAdapter()).g().get(0).name);
        }

        // a refresh of one tab leaves the other tabs' rows as they were
        MaterialRefreshLayout refresh = (MaterialRefreshLayout) tabs[1].getView().findViewById(R.id.mrl_deptinfo_list);
        // Reloads tab 1 only; idling the main loop lets the refresh begin first, otherwise
        // isRefreshing could still be false and the wait would pass at once.
        tabs[1].refreshList();
        ShadowLooper.idleMainLooper();
        until(() -> !refresh.isRefreshing());
        // Every tab, the untouched ones included, must still hold its own count and first name
        // after tab 1 reloads.
        for (int tab = 0; tab < 4; tab++) {
            List<ProcessEntity.ProcessItem> rows = ((ProcessListAdapter) ((RecyclerView) tabs[tab].getView().findViewById(R.id.rv_deptinfo_list)).getAdapter()).g();
            assertEquals(expected[tab], rows.size());
            if (expected[tab] > 0) assertEquals(names[tab], rows.get(0).name);
        }
    }

    @Test
    public void newApprovalFromTypeChooser() throws Exception {
        open(ProcessListActivity.class, new Intent());
        // The new approval starts through the module service instead of a button, so the chooser
        // is taken from the started-activity queue by openNext.
        ServiceLocator.getCoService().createProcess();
        ChooseProcessElementActivity chooser = openNext(ChooseProcessElementActivity.class);
        RecyclerView types = (RecyclerView) chooser.findViewById(R.id.rv_common_recycler);
        // Two approval types are expected; clicking the first finishes the chooser and starts the
        // form.
        until(() -> types.getChildCount() == 2);
        types.getChildAt(0).performClick();
        until(() -> chooser.isFinishing());
        AddEditProcessActivity form = openNext(AddEditProcessActivity.class);
        // The chosen type's process node list already holds three items before any input.
        assertEquals(3, ((RecyclerView) form.findViewById(R.id.rv_process_node)).getAdapter().getItemCount());

        // The first commit has no content yet, so it must be refused with a toast and leave the
        // form open.
        form.findViewById(R.id.tv_commit_process).performClick();
        assertEquals("审批内容不能为空！", ShadowToast.getTextOfLatestToast());
        RecyclerView fields = (RecyclerView) form.findViewById(R.id.rrv_add_edit_process);
        // The content is written to the adapter's item objects rather than typed into a view, and
        // the commit reads the value from there.
        for (Object item : ((com.chad.library.a.a.c_2) fields.getAdapter()).g()) {
            if (item instanceof RichItems.MultipleTextItem && ((RichItems.MultipleTextItem) item).title.equals("审批内容")) {
                ((RichItems.MultipleTextItem) item).value = "二层模板支设材料费";
            }
        }
        form.findViewById(R.id.tv_commit_process).performClick();
        until(() -> form.isFinishing());
        assertEquals("新建成功", ShadowToast.getTextOfLatestToast());
        // The record is found by the typed content; its other fields were never typed, so they
        // check what the form filled in for user demo.
        JsonObject created = server.store().find("approvals", "content", "二层模板支设材料费");
        assertEquals("费用报销-演示用户", created.get("name").getAsString());
        assertEquals("demo", created.get("creator").getAsString());
        assertEquals(1, created.get("priorityId").getAsInt());
        assertEquals("dept-101-01", created.get("deptId").getAsString());
        assertEquals("in-progress", created.get("status").getAsString());
        // listsToRefresh was cleared in setUp, so only this creation can have added index 0.
        assertTrue(AppState.getInstance().listsToRefresh.contains(0));
    }

    @Test
    public void approverSubmitsThenSendsBack() throws Exception {
        // apf-seed-1 is at node 1 with demo as approver, which gives the three buttons submit,
        // back and copy-to.
        ProcessDetailActivity detail = open(ProcessDetailActivity.class, detailIntent("apf-seed-1"));
        until(() -> buttons(detail).size() == 3);
        assertEquals("[提交, 退回, 抄送]", buttons(detail).toString());

        press(detail, "提交");
        // answer() fills the opinion dialog that submit opens; the node moving to 2 shows the
        // server took the step.
        answer("同意");
        until(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()) && approval("apf-seed-1").get("node").getAsInt() == 2);
        // Entry 1 of the history is the step just added, and it carries the typed opinion.
        JsonObject step = approval("apf-seed-1").getAsJsonArray("history").get(1).getAsJsonObject();
        assertEquals("同意", step.get("msg").getAsString());

        RecyclerView history = (RecyclerView) detail.findViewById(R.id.rv_process_history);
        // Waiting until the history shows both entries makes sure the detail has reloaded after
        // the submit before back is pressed.
        until(() -> history.getAdapter().getItemCount() == 2);
        press(detail, "退回");
        ChooseBackProcessNodeActivity back = openNext(ChooseBackProcessNodeActivity.class);
        RecyclerView choices = (RecyclerView) back.findViewById(R.id.rv_back_node);
        until(() -> choices.getAdapter().getItemCount() == 3);
        // Confirming with no node chosen is refused with a toast, and the chooser stays open.
        back.findViewById(R.id.tv_confirm_back).performClick();
        assertEquals("请选择退回节点", ShadowToast.getTextOfLatestToast());
        // Child 1 is the node the approval goes back to; the asserts below show it as node 1 with
        // status backed.
        choices.getChildAt(1).performClick();
        back.findViewById(R.id.tv_confirm_back).performClick();
        answer("金额有误");
        until(() -> back.isFinishing());
        assertEquals("backed", approval("apf-seed-1").get("status").getAsString());
        assertEquals(1, approval("apf-seed-1").get("node").getAsInt());
        // The flag was false since setUp, so the back action is what set it.
        assertTrue(AppState.getInstance().needRefreshDetail);

        detail.findViewById(R.id.tv_process_chart).performClick();
        FlowChartListActivity chart = openNext(FlowChartListActivity.class);
        RecyclerView nodes = (RecyclerView) chart.findViewById(R.id.rv_flowchar_list);
        // The flow chart lists four nodes for this approval.
        until(() -> nodes.getAdapter().getItemCount() == 4);
    }

    @Test
    public void creatorCancelsEditsAndDeletes() throws Exception {
        ProcessEntity.AddProcessLocalParam param = new ProcessEntity.AddProcessLocalParam();
        param.approvalTypeId = "apt-2";
        param.name = "材料采购-演示用户";
        param.deptId = "dept-101-01";
        param.priorityId = 1;
        param.content = "钢筋一批";
        // A real file in the app cache, because the attachment is read from filePath when the job
        // uploads it; four bytes are enough.
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "rebar.jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        Attachments.AttachmentItem picture = new Attachments.AttachmentItem();
        picture.filePath = photo.getPath();
        picture.name = "钢筋照片";
        picture.type = 1;
        param.attachmentInfos = java.util.Collections.singletonList(picture);
        // Created through the job so that demo is the creator, and the detail then offers only the
        // cancel button.
        String id = SignedIn.run(new com.selroria.libco.job.AddProcessJob(param), ProcessEntity.AddProcessResult.class).processId;

        ProcessDetailActivity detail = open(ProcessDetailActivity.class, detailIntent(id));
        until(() -> buttons(detail).equals(java.util.Collections.singletonList("撤销")));
        assertEquals("钢筋照片", approval(id).getAsJsonArray("pictures").get(0).getAsJsonObject().get("name").getAsString());
        // The detail's attachment view is visible because the approval carries a picture.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lbav_process_detail).getVisibility());
        press(detail, "撤销");
        answer("重新选择供应商");
        // After the cancel the bar is rebuilt with three buttons; waiting on the size lets that
        // reload finish before the labels are compared.
        until(() -> buttons(detail).size() == 3);
        assertEquals("[再次提交, 编辑, 删除]", buttons(detail).toString());
        assertEquals("canceled", approval(id).get("status").getAsString());

        press(detail, "编辑");
        AddEditProcessActivity form = openNext(AddEditProcessActivity.class);
        // The edit form opens preloaded with the current content, which is checked before it is
        // replaced.
        for (Object item : ((com.chad.library.a.a.c_2) ((RecyclerView) form.findViewById(R.id.rrv_add_edit_process)).getAdapter()).g()) {
            if (item instanceof RichItems.MultipleTextItem && ((RichItems.MultipleTextItem) item).title.equals("审批内容")) {
                assertEquals("钢筋一批", ((RichItems.MultipleTextItem) item).value);
                ((RichItems.MultipleTextItem) item).value = "钢筋两批";
            }
        }
        form.findViewById(R.id.tv_commit_process).performClick();
        until(() -> form.isFinishing());
        assertEquals("钢筋两批", approval(id).get("content").getAsString());

        press(detail, "删除");
        // Delete asks for confirmation first; the positive button sends the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> detail.isFinishing());
        // The detail finishes with result code 104, and the record is gone from the store.
        assertEquals(104, shadowOf(detail).getResultCode());
        assertNull(approval(id));
    }

    @Test
    public void copyToAndComment() throws Exception {
        // The copy-to chooser is opened directly with the task id and serial number of seed 1.
        ChooseCcPersonActivity cc = open(ChooseCcPersonActivity.class, new Intent()
                .putExtra("ChooseCcPersonActivity.formTaskId", "apf-seed-1-t1").putExtra("ChooseCcPersonActivity.serialNum", "SP00001"));
        RecyclerView people = (RecyclerView) cc.findViewById(R.id.rv_choose_contact);
        until(() -> people.getChildCount() > 0);
        CcUserAdapter adapter = (CcUserAdapter) people.getAdapter();
        // Clicks the child at the same index as the matching item, which relies on the rows being
        // laid out from position 0.
        for (int i = 0; i < adapter.g().size(); i++) {
            Object item = adapter.g().get(i);
            if (item instanceof CcUserAdapter.CcUserChildItem && ((CcUserAdapter.CcUserChildItem) item).userName.equals("lisi")) {
                people.getChildAt(i).performClick();
            }
        }
        // The confirm label counts the chosen people, so one click shows 1.
        assertEquals("确定 (1)", ((TextView) cc.findViewById(R.id.tv_confirm_choose)).getText().toString());
        cc.findViewById(R.id.tv_confirm_choose).performClick();
        answer("请知悉");
        until(() -> cc.isFinishing());
        assertEquals("抄送成功", ShadowToast.getTextOfLatestToast());
        // cc holds exactly lisi, written as a JSON array.
        assertEquals("[\"lisi\"]", approval("apf-seed-1").get("cc").toString());
        assertTrue(AppState.getInstance().needRefreshDetail);

        ProcessDetailActivity detail = open(ProcessDetailActivity.class, detailIntent("apf-seed-2"));
        // On apf-seed-2 demo gets only the comment button.
        until(() -> buttons(detail).size() == 1);
        press(detail, "评论");
        // An empty comment is refused with a toast, so the second press opens a new dialog for the
        // real text.
        answer("");
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        press(detail, "评论");
        answer("已核对数量");
        until(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        // Index 2 follows the seed's two existing history entries.
        JsonElement comment = approval("apf-seed-2").getAsJsonArray("history").get(2);
        assertEquals("已核对数量", comment.getAsJsonObject().get("msg").getAsString());
        // The comment marks list index 3 for refresh.
        assertTrue(AppState.getInstance().listsToRefresh.contains(3));
    }

    @Test
    public void anApprovalOfADrawingOpensTheDrawingAtItsPin() throws Exception {
        // Builds an approval pinned to a drawing, then clicks its drawing row on the detail.
        String id = newDrawingApproval();
        drawingRow(id).performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);   // downloaded, then opened
        Intent drawing = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The started intent carries a DwgFile resolved from drawingId dwg-5001-02, checked by its
        // file name and uuid.
        DwgFile file = (DwgFile) drawing.getSerializableExtra("key_dwgfile");
        assertEquals("1-1剖面图.dwg", file.docName);
        assertEquals("dwg-file-5001-section", file.uuid);
        com.selroria.drawings.ui.activity.DwgOpenUploadActivity open = openNext(com.selroria.drawings.ui.activity.DwgOpenUploadActivity.class);
        com.selroria.drawings.ui.view.DrawingSurfaceView surface = (com.selroria.drawings.ui.view.DrawingSurfaceView) open.findViewById(R.id.surface_drawing);
        // The pin appears only once the drawing has loaded; its unique equals the approval id,
        // which links the pin back to this approval.
        until(() -> surface.getCurMakerPushpinAttr() != null);
        assertEquals(id, surface.getCurMakerPushpinAttr().unique);
    }

    @Test
    public void anotherDownloadFinishingFirstDoesNotOpenTheDrawing() throws Exception {
        // Opens the drawing row first, so the unrelated download below runs while the detail is
        // showing.
        View row = drawingRow(newDrawingApproval());

        // a document downloads meanwhile, and its success is on its way to the main loop
        DownloadRecord.ProjDocAttr doc = new DownloadRecord.ProjDocAttr();
        // An unrelated project document that is fully downloaded before the drawing row is
        // clicked.
        doc.DocID = "500101";
        doc.FileUUID = "5b1f0c7e-doc-construction-notes";
        doc.FileName = "施工说明";
        doc.FileExt = "pdf";
        doc.fileType = 2;
        doc.ProjID = 5001L;
        ProjDocDownloadMgr.Instance().startDownload(doc);
        while (ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId("500101").fileStatus != DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) Thread.sleep(20);
        // The pause after the file exists gives the finished download's event time to be pending
        // when the click happens.
        Thread.sleep(300);
        synchronized (server.store()) {   // the drawing's own download waits at the backend
            row.performClick();
            // Idling delivers the other document's success while the drawing is still held at the
            // backend; no drawing screen may start from it.
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        }
        // Once the store's monitor is released, the drawing's own download completes and the
        // screen does start.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    @Test
    public void goneApprovalShowsEmptyHintAndStaleTaskIsRefused() throws Exception {
        // apf-none is not in the store, so the detail shows its error hint instead of fields.
        ProcessDetailActivity detail = open(ProcessDetailActivity.class, detailIntent("apf-none"));
        TextView hint = (TextView) detail.findViewById(R.id.error_view_text);
        until(() -> hint.isShown());
        assertEquals("审批不存在或已删除", hint.getText().toString());

        ProcessEntity.ProcessSubmitParam stale = new ProcessEntity.ProcessSubmitParam();
        // apf-seed-1-t0 is not the seed's current task, so a submit against it must be refused.
        stale.formTaskId = "apf-seed-1-t0";
        ProcessEntity.ProcessSubmitResult result = SignedIn.run(new com.selroria.libco.job.ProcessSubmitJob(stale), ProcessEntity.ProcessSubmitResult.class);
        // The refusal comes back as errCode 1032 in the result rather than as a failed job, and
        // the seed's node stays at 1.
        assertEquals(1032, result.errCode);
        assertEquals(1, approval("apf-seed-1").get("node").getAsInt());
    }
}
