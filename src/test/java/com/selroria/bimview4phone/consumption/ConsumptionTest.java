/*
 * Robolectric tests that drive the consumption screens and jobs against the fixture server reached
 * through the statically imported SignedIn helpers, with SignedIn.start and stop called around
 * each test. A test opens a screen with intents that carry PROJ, waits with until for the
 * asynchronous loads, then clicks, types or delivers results. It checks the outcome through
 * toasts, the AppState change flags and the JSON records in server.store(). Some tests call jobs
 * directly with run, which hands back the typed result event, either to set up data or to check
 * the job on its own.
 */
package com.selroria.bimview4phone.consumption;

import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.openNext;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.server;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.google.gson.JsonObject;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.jobs.AddConsumptionJob;
import com.selroria.bimview4phone.jobs.CreateConsumptionAttrJob;
import com.selroria.bimview4phone.jobs.DeleteConsumptionAttrJob;
import com.selroria.bimview4phone.jobs.GetConsumptionDetailJob;
import com.selroria.bimview4phone.jobs.GetConsumptionQuantityJob;
import com.selroria.bimview4phone.jobs.GetDeptConsumptionJob;
import com.selroria.bimview4phone.ui.activity.AddConsumptionActivity;
import com.selroria.bimview4phone.ui.activity.ChooseDocActivity;
import com.selroria.bimview4phone.ui.activity.ConsumptionDataActivity;
import com.selroria.bimview4phone.ui.activity.ConsumptionDetailActivity;
import com.selroria.bimview4phone.ui.activity.ConsumptionEditActivity;
import com.selroria.bimview4phone.ui.activity.MultiConsumptionDetailActivity;
import com.selroria.libco.SignedIn;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.ui.activity.ChooseDeptActivity;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.attachment.LBAttachmentView;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.myluban.home.GetDeptsEvent;
import com.selroria.myluban.home.GetDeptsJob;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Consumption: entering, viewing with its records, editing, the project's statistics and entries, attributes and sums. */
@RunWith(RobolectricTestRunner.class)
public class ConsumptionTest {
    /**
     * Project info shared by every screen these tests open. Its 5001 is the ppId that the added
     * record is expected to carry and that the statistics and quantity queries use; "dept-101-01"
     * is the department the add form receives.
     */
    private static final CreateCollaborationEvent.ProjInfo PROJ =
            new CreateCollaborationEvent.ProjInfo("dept-101-01", 5001, "1", "一号楼土建", "星筑示范一号楼项目部", null, null);

    @Before
    public void setUp() throws Exception {
        // Starts the signed-in session before each test, so the server, store and until helpers
        // are ready when a screen is opened.
        SignedIn.start();
    }

    @After
    public void tearDown() throws Exception {
        // Paired with start in setUp, so each test ends its session before the next begins.
        SignedIn.stop();
    }

    private static JsonObject record(String id) {
        // Reads a consumption record back from the server store by its id. Tests use it after a
        // screen has saved, to check what reached the server rather than what the screen shows.
        return server.store().find("consumptions", "id", id);
    }

    /** The number input of the consumption group shown at the list's row. */
    private static EditText quantity(RecyclerView list, int row) {
        // getChildAt counts the views currently laid out, not adapter positions, so callers first
        // wait for enough children. Every test here reads row 1, and the commit toast names it as
        // group 1.
        return (EditText) list.getChildAt(row).findViewById(R.id.edt_consumption_num);
    }

    /** The edit screen of record cs-1, once its groups are shown. */
    private static Activity openEditFormOfCs1() throws Exception {
        // The edit screen receives the whole detail as its consumptionData extra, so cs-1 is
        // fetched through GetConsumptionDetailJob before the screen is opened.
        ConsumptionEntity.ConsumptionDetail data = run(new GetConsumptionDetailJob("cs-1"), ConsumptionEntity.GetConsumptionDetailResult.class).consumptionDetail;
        Activity form = open(ConsumptionEditActivity.class, new Intent().putExtra("ConsumptionEditActivity.projInfo", PROJ)
                .putExtra("ConsumptionEditActivity.consumptionData", data).putExtra("ConsumptionEditActivity.dynamicInfo", entry("cs-1")));
        RecyclerView list = (RecyclerView) form.findViewById(R.id.consumptionEditRv);
        // Waits for a second child so that quantity(list, 1) has a view to return.
        until(() -> list.getChildCount() >= 2);
        return form;
    }

    private static ConsumptionEntity.ConsumptionDynamicInfo entry(String id) {
        // A minimal entry carrying only the id and the user fields; the detail and edit screens
        // receive it as their entry extra.
        ConsumptionEntity.ConsumptionDynamicInfo info = new ConsumptionEntity.ConsumptionDynamicInfo();
        info.id = id;
        info.username = "demo";
        info.realname = "演示用户";
        return info;
    }

    @Test
    public void enteringNeedsAQuantityThenSavesTheGroups() throws Exception {
        // Add form for consumption type 2, opened with the project and an explicit department id.
        Activity form = open(AddConsumptionActivity.class, new Intent().putExtra("AddConsumptionActivity.consumptionType", 2)
                .putExtra("AddConsumptionActivity.consumptionInitArg", PROJ).putExtra("AddConsumptionActivity.consumption_dept_id", "dept-101-01"));
        RecyclerView list = (RecyclerView) form.findViewById(R.id.rv_consumption);
        // Both the operate bar and a second row must be present before clicking; the commit button
        // and the group row appear on their own schedules.
        until(() -> form.findViewById(R.id.llyt_operate_consumption).getVisibility() == View.VISIBLE && list.getChildCount() >= 2);
        // Committing with the quantity still empty is refused with a toast that names group 1, and
        // the form does not finish.
        form.findViewById(R.id.tv_commit_consumption).performClick();
        assertEquals("请填写第1组消耗量的数量", ShadowToast.getTextOfLatestToast());

        quantity(list, 1).setText("12.5");
        // AppState is released before the real commit, so the changed flags asserted below are
        // read from the instance fetched after the save.
        AppState.release();
        form.findViewById(R.id.tv_commit_consumption).performClick();
        // Saving is asynchronous; the form finishes only after the server has accepted the record.
        until(form::isFinishing);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // the statistics and the entries lists reload
        assertTrue(AppState.getInstance().consumptionChanged && AppState.getInstance().dynamicChanged);
        // get(3) reads the fourth record in the store, which is the one this save appended.
        JsonObject added = server.store().list("consumptions").get(3).getAsJsonObject();
        assertEquals(5001, added.get("ppId").getAsInt());
        assertEquals(2, added.get("consumptionType").getAsInt());
        JsonObject item = added.getAsJsonArray("consumptionItemList").get(0).getAsJsonObject();
        // Name and unit were never typed: they come from the group the form prepared for type 2,
        // and only the quantity was entered.
        assertEquals("C30混凝土", item.get("consumptionName").getAsString());
        assertEquals("m³", item.get("consumptionUnit").getAsString());
        // The text "12.5" is stored as the number 12.5; a delta of 0 demands an exact match.
        assertEquals(12.5, item.get("quantity").getAsDouble(), 0);
        // The username is the signed-in user's, which the form adds without any input.
        assertEquals("demo", added.get("username").getAsString());
    }

    @Test
    public void aQuantityLeftAsALonePointIsAskedForAgain() throws Exception {
        Activity form = open(AddConsumptionActivity.class, new Intent().putExtra("AddConsumptionActivity.consumptionType", 2)
                .putExtra("AddConsumptionActivity.consumptionInitArg", PROJ).putExtra("AddConsumptionActivity.consumption_dept_id", "dept-101-01"));
        RecyclerView list = (RecyclerView) form.findViewById(R.id.rv_consumption);
        until(() -> form.findViewById(R.id.llyt_operate_consumption).getVisibility() == View.VISIBLE && list.getChildCount() >= 2);
        // "1." typed, then the digit deleted, leaves the point alone
        quantity(list, 1).setText("1.");
        // Deleting the first character of "1." leaves ".", which is not a usable quantity, so the
        // commit gives the same toast as an empty field.
        quantity(list, 1).getText().delete(0, 1);
        form.findViewById(R.id.tv_commit_consumption).performClick();
        assertEquals("请填写第1组消耗量的数量", ShadowToast.getTextOfLatestToast());
        // The refusal keeps the form open.
        assertFalse(form.isFinishing());
    }

    @Test
    public void detailShowsTheGroupsAttachmentsAndRecords() throws Exception {
        // The detail screen loads cs-1 itself from the entry id, unlike the edit screen, which is
        // handed the detail.
        ConsumptionDetailActivity detail = open(ConsumptionDetailActivity.class, new Intent().putExtra("ConsumptionDetailActivity.projInfo", PROJ)
                .putExtra("ConsumptionDetailActivity.consumptionInfo", entry("cs-1")));
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.rv_consumption_detail);
        c_2<?> adapter = (c_2<?>) list.getAdapter();
        until(() -> adapter.g().size() == 2);
        assertEquals("35.5", ((ConsumptionEntity.ConsumptionCustomItem) adapter.g().get(0)).quantityStr);
        assertEquals(1, adapter.i()); // the attachments footer

        // The right-hand button opens a side menu fragment. Both the fragment and its view must
        // exist before the record list can be looked up inside it.
        detail.findViewById(R.id.ib_right).performClick();
        until(() -> detail.getSupportFragmentManager().findFragmentById(R.id.rightmenu_frame) != null
                && detail.getSupportFragmentManager().findFragmentById(R.id.rightmenu_frame).getView() != null);
        // The pull-to-refresh wrapper is unwrapped to its inner ListView, whose adapter count
        // includes the refresh header.
        ListView records = ((com.handmark.pulltorefresh.library.PullToRefreshListView) detail.getSupportFragmentManager()
                .findFragmentById(R.id.rightmenu_frame).getView().findViewById(R.id.plv_consumeoperaterecord)).getRefreshableView();
        until(() -> records.getAdapter().getCount() == 2); // the refresh header and the record
    }

    @Test
    public void anEntryOpenedWithoutADepartmentTakesTheChosenOne() throws Exception {
        // Loads the departments first, so the chooser opened below has entries to list.
        run(new GetDeptsJob(new GetDeptsEvent.Arg()), GetDeptsEvent.class); // the departments the home loads
        // the entry from a component comes without a department
        Activity form = open(AddConsumptionActivity.class, new Intent().putExtra("AddConsumptionActivity.consumptionType", 2)
                .putExtra("AddConsumptionActivity.consumptionInitArg", PROJ));
        until(() -> form.findViewById(R.id.llyt_header_dept) != null);
        form.findViewById(R.id.llyt_header_dept).performClick();
        // The request is peeked before the chooser opens, because receiveResult needs the same
        // intent to route the answer back.
        Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
        Activity chooser = openNext(ChooseDeptActivity.class);
        ((ExpandableListView) chooser.findViewById(R.id.elv_choose_dept)).performItemClick(null, 1, 0); // the first department
        // The chosen department is read from the chooser's result, so the assertion below does not
        // depend on fixture names.
        CompInfo.CompItem dept = (CompInfo.CompItem) shadowOf(chooser).getResultIntent().getSerializableExtra("ChooseDeptActivity.deptInfo");
        // Hands the chooser's result code and intent to the form, as if the chooser had returned
        // to it.
        shadowOf(form).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(dept.name, ((TextView) form.findViewById(R.id.tv_header_dept)).getText().toString());
        // projects are picked within a department
        assertEquals("", ((TextView) form.findViewById(R.id.tv_header_project)).getText().toString());
    }

    @Test
    public void editingAQuantityUpdatesTheRecordAndItsLog() throws Exception {
        Activity form = openEditFormOfCs1();
        RecyclerView list = (RecyclerView) form.findViewById(R.id.consumptionEditRv);
        // Only the first group's quantity changes; the second group and the attachments are left
        // as loaded.
        quantity(list, 1).setText("40");
        AppState.release();
        form.findViewById(R.id.tv_commit_consumption).performClick();
        until(form::isFinishing);
        assertEquals("编辑消耗量成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppState.getInstance().consumptionChanged && AppState.getInstance().dynamicChanged);
        JsonObject edited = record("cs-1");
        // The new quantity 40 replaces the first group's value.
        assertEquals(40, edited.getAsJsonArray("consumptionItemList").get(0).getAsJsonObject().get("quantity").getAsDouble(), 0);
        // The second group keeps its loaded 2.4, which shows the save sends every group and not
        // only the edited one.
        assertEquals(2.4, edited.getAsJsonArray("consumptionItemList").get(1).getAsJsonObject().get("quantity").getAsDouble(), 0);
        // The single attachment loaded with cs-1 is kept.
        assertEquals(1, edited.getAsJsonArray("attachmentList").size());
        // The record's operations now hold a second entry, the log of this edit, checked by its
        // operationType.
        assertEquals(3, edited.getAsJsonArray("operations").get(1).getAsJsonObject().get("operationType").getAsInt());
    }

    @Test
    public void aPhotoTakenWhileEditingIsSavedWithTheRecord() throws Exception {
        Activity form = openEditFormOfCs1();
        RecyclerView list = (RecyclerView) form.findViewById(R.id.consumptionEditRv);
        // The attachment view sits in the last row, so the list is scrolled there to get that row
        // bound before it is looked up.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        until(() -> form.findViewById(R.id.lbav_consumption_add) != null);
        LBAttachmentView attachments = (LBAttachmentView) form.findViewById(R.id.lbav_consumption_add);
        ((ViewGroup) attachments.getChildAt(0)).getChildAt(0).performClick(); // 添加附件
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // the camera
        // A real PNG is written to the path the view prepared for the camera. onActivityResult,
        // which is protected and so called by reflection, then finds a file there even though the
        // result intent is null.
        try (FileOutputStream out = new FileOutputStream(attachments.currentPhotoPath)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a camera given an output path answers without data
        ReflectionHelpers.callInstanceMethod(Activity.class, form, "onActivityResult", ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        // The one attachment loaded with cs-1 plus the new photo gives 2.
        assertEquals(2, attachments.getAttachment().size());
        form.findViewById(R.id.tv_commit_consumption).performClick();
        until(form::isFinishing);
        // After the commit the server record holds both attachments.
        assertEquals(2, record("cs-1").getAsJsonArray("attachmentList").size());
    }

    @Test
    public void documentsChosenThroughTheSearchComeBackAsAttachments() throws Exception {
        Activity form = openEditFormOfCs1();
        RecyclerView list = (RecyclerView) form.findViewById(R.id.consumptionEditRv);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        until(() -> form.findViewById(R.id.lbav_consumption_add) != null);
        LBAttachmentView attachments = (LBAttachmentView) form.findViewById(R.id.lbav_consumption_add);
        // The document handed back by the search; fileuuid, name and size are all the screen needs
        // to show it as an attachment.
        AddAttachBaseAdapter.BvDocInfo doc = new AddAttachBaseAdapter.BvDocInfo();
        doc.fileuuid = "5b1f0c7e-doc-construction-notes";
        doc.filename = "施工说明.pdf";
        doc.filesize = 603;
        // the document search returns its choice to this screen as a new intent, as ProjDocFragment sends it
        Intent chosen = new Intent(form, ConsumptionEditActivity.class).putExtra("type_key_on_new_intent", 3)
                .putExtra(ChooseDocActivity.keyAddDoc, new ArrayList<>(Arrays.asList(doc)))
                .putExtra(ChooseDocActivity.keyDeleteDoc, new ArrayList<String>()).putExtra("key_edit_uuid", new ArrayList<String>());
        // onNewIntent is protected on Activity, so it is called by reflection. Type key 3 and the
        // add, delete and edit lists form the payload the screen reads.
        ReflectionHelpers.callInstanceMethod(ConsumptionEditActivity.class, (ConsumptionEditActivity) form, "onNewIntent",
                ClassParameter.from(Intent.class, chosen));
        // The chosen document is appended after cs-1's existing attachment, at index 1.
        assertEquals(2, attachments.getAttachment().size());
        assertEquals("施工说明.pdf", attachments.getAttachment().get(1).name);
    }

    @Test
    public void projectStatisticsEntriesAndDetailOfTheMonth() throws Exception {
        // Today's record holds two identical items of 8 each. The project statistics must merge
        // them into one row with the quantity 8 + 8 = 16.
        ConsumptionEntity.AddConsumptionLocalParam today = new ConsumptionEntity.AddConsumptionLocalParam();
        today.ppId = 5001;
        today.consumptionType = 1;
        today.startDateMillis = DateUtils.startOfToday();
        today.endDateMillis = DateUtils.endOfToday();
        ConsumptionEntity.ConsumptionItem item = new ConsumptionEntity.ConsumptionItem();
        item.consumptionName = "普工";
        item.consumptionUnit = "工日";
        item.quantity = 8.0;
        // The same item object is listed twice; the job sends it as two entries.
        today.consumptionItemList = new ArrayList<>(Arrays.asList(item, item));
        // Added through the job rather than the form, so the statistics screen finds it already on
        // the server when it loads.
        assertTrue(run(new AddConsumptionJob(today), ConsumptionEntity.AddConsumptionResult.class).isSucc);

        // The data screen holds statistics on its first page and entries on its second page.
        ConsumptionDataActivity screen = open(ConsumptionDataActivity.class, new Intent().putExtra("ConsumptionDataActivity.projInfo", PROJ));
        RecyclerView statistics = (RecyclerView) screen.findViewById(R.id.rv_consumption_statistics);
        // Exactly one statistics row is expected for consumption type 1 once the record is added.
        until(() -> statistics.getAdapter() != null && ((c_2<?>) statistics.getAdapter()).g().size() == 1);
        ConsumptionEntity.ConsumptionInfo sum = (ConsumptionEntity.ConsumptionInfo) ((c_2<?>) statistics.getAdapter()).g().get(0);
        assertEquals("普工", sum.consumptionName);
        // The two 8-workday items are summed into one row: 16.
        assertEquals(16, sum.quantity, 0);

        until(() -> statistics.getChildCount() == 1);
        // Tapping the row opens the detail of every record behind that sum.
        statistics.getChildAt(0).performClick();
        Activity details = openNext(MultiConsumptionDetailActivity.class);
        RecyclerView rows = (RecyclerView) details.findViewById(R.id.rv_multi_consumption_detail);
        until(() -> ((c_2<?>) rows.getAdapter()).g().size() == 1);
        // One record, holding both of its items.
        assertEquals(2, ((ConsumptionEntity.ConsumptionDetail) ((c_2<?>) rows.getAdapter()).g().get(0)).consumptionItemList.size());

        ((ViewPager) screen.findViewById(R.id.viewPager)).setCurrentItem(1);
        // The entries list belongs to the second page of the pager, shown by setCurrentItem(1)
        // just above.
        RecyclerView entries = (RecyclerView) screen.findViewById(R.id.rv_consumption_dynamic);
        // The list must grow to three entries, with cs-2 second in its order.
        until(() -> entries.getAdapter() != null && ((c_2<?>) entries.getAdapter()).g().size() == 3);
        assertEquals("cs-2", ((ConsumptionEntity.ConsumptionDynamicInfo) ((c_2<?>) entries.getAdapter()).g().get(1)).id);
    }

    @Test
    public void attributesQuantitiesAndDepartmentSums() throws Exception {
        ConsumptionEntity.CreateConsumptionAttrArg arg = new ConsumptionEntity.CreateConsumptionAttrArg();
        // The attribute arguments: type 0, consumption type 1 and a name for the new attribute.
        arg.type = 0;
        arg.consumptionType = 1;
        arg.attrName = "抹灰工";
        ConsumptionEntity.CreateConsumptionAttrResult created = run(new CreateConsumptionAttrJob(arg), ConsumptionEntity.CreateConsumptionAttrResult.class);
        assertTrue(created.isSucc);
        // The same arguments a second time fail with errCode 1000 and a message that says the
        // entry cannot be added twice.
        ConsumptionEntity.CreateConsumptionAttrResult again = run(new CreateConsumptionAttrJob(arg), ConsumptionEntity.CreateConsumptionAttrResult.class);
        assertEquals(1000, again.errCode);
        assertTrue(again.errMsg.contains("不能重复添加"));
        // Deleting the fixture attribute ca-101 fails, while deleting the attribute just created
        // succeeds.
        assertFalse(run(new DeleteConsumptionAttrJob(new ConsumptionEntity.DeleteConsumptionAttrArg(new ArrayList<>(Arrays.asList("ca-101")))),
                ConsumptionEntity.DeleteConsumptionAttrResult.class).isSucc);
        assertTrue(run(new DeleteConsumptionAttrJob(new ConsumptionEntity.DeleteConsumptionAttrArg(new ArrayList<>(Arrays.asList(created.id)))),
                ConsumptionEntity.DeleteConsumptionAttrResult.class).isSucc);
        // The deletion is checked in the store, not only by the flag.
        assertNull(server.store().find("consumptionAttrs", "id", created.id));

        ConsumptionEntity.GetConsumptionQuantityArg quantityArg = new ConsumptionEntity.GetConsumptionQuantityArg();
        quantityArg.ppId = 5001;
        quantityArg.relateType = 1;
        ConsumptionEntity.ConsumptionRefModel columns = new ConsumptionEntity.ConsumptionRefModel();
        columns.floor = "1F";
        columns.compclass = "柱";
        columns.subclass = "框架柱";
        quantityArg.consumptionRefModelList = new ArrayList<>(Arrays.asList(columns));
        // The quantity for 1F frame columns in project 5001 is 20.0.
        ConsumptionEntity.GetConsumptionQuantityResult quantity = run(new GetConsumptionQuantityJob(quantityArg), ConsumptionEntity.GetConsumptionQuantityResult.class);
        assertEquals(20.0, quantity.number.doubleValue(), 0);
        // The result carries back the very argument object, compared by identity rather than by
        // equal fields.
        assertTrue(quantity.arg == quantityArg);

        ConsumptionEntity.GetDeptConsumptionStatisticParam dept = new ConsumptionEntity.GetDeptConsumptionStatisticParam();
        dept.deptId = "org-101";
        dept.consumptionType = 2;
        // With the end date set to now and an empty group list, the department statistics for type
        // 2 give 55.5 as the first row's quantity.
        dept.endDateMillis = System.currentTimeMillis();
        dept.groups = new ArrayList<>();
        ConsumptionEntity.GetConsumptionStatisticResult all = run(new GetDeptConsumptionJob(dept), ConsumptionEntity.GetConsumptionStatisticResult.class);
        assertEquals(55.5, all.consumptionInfoList.get(0).quantity, 0);
        Common.DynamicGroupParam project = new Common.DynamicGroupParam();
        project.type = 105;
        project.value = new Common.DynamicItemParam();
        project.value.key = "5003";
        // Adding a group of type 105 keyed "5003" and switching to type 1 changes the query; its
        // first row is then named 普工.
        dept.groups.add(project);
        dept.consumptionType = 1;
        assertEquals("普工", run(new GetDeptConsumptionJob(dept), ConsumptionEntity.GetConsumptionStatisticResult.class).consumptionInfoList.get(0).consumptionName);
    }
}
