/*
 * Robolectric tests that drive the collaboration screens and jobs and then check what reached the
 * test server. Each test opens an activity with intent extras, taps its views, and either reads
 * the screen state or looks up the written record in server.store() through co. Some tests skip
 * the screens and call jobs directly through run, asking for the event class the job posts. The
 * helpers choose, adapter and listData pick items from the menu dialog and read list rows past any
 * header wrapper. SignedIn.start and SignedIn.stop bracket every test, and the store reads assume
 * the server started there.
 */
package com.selroria.bimview4phone.collaboration;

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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.CollaborationEvent;
import com.selroria.bimview4phone.events.DeleteCoEvent;
import com.selroria.bimview4phone.jobs.DeleteCoJob;
import com.selroria.bimview4phone.jobs.GetCoFilterConditionJob;
import com.selroria.bimview4phone.jobs.GetCollaborationInfoJob;
import com.selroria.bimview4phone.network.share.CoDetailShare;
import com.selroria.bimview4phone.ui.activity.AllCooperationActivity;
import com.selroria.bimview4phone.ui.activity.ChooseContactsActivity;
import com.selroria.bimview4phone.ui.activity.ChooseCoTroubleTypeActivity;
import com.selroria.bimview4phone.ui.activity.ChooseFormActivity;
import com.selroria.bimview4phone.ui.activity.CollaborationDetailActivity;
import com.selroria.bimview4phone.ui.activity.CreateCooperationActivity;
import com.selroria.bimview4phone.ui.activity.ElementListActivity;
import com.selroria.bimview4phone.ui.adapter.CoTroubleTypeAdapter;
import com.selroria.bimview4phone.ui.adapter.CollaborationAdapter;
import com.selroria.bimview4phone.ui.adapter.FormListAdapter;
import com.selroria.libco.SignedIn;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.libmodulebridge.events.SavePatrolCoEvent;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.commondata.ContactEntity;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.ui.view.attachment.LBAttachmentView;
import com.selroria.mylubancommon.util.ShareUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Collaborations: the project list, a new one, pass and delete from the detail, sharing, the choosers. */
@RunWith(RobolectricTestRunner.class)
public class CollaborationTest {

    /**
     * Runs before every test so that server, open, run and until are usable; tearDown is its pair
     * and stops the same SignedIn state.
     */
    @Before
    public void setUp() throws Exception {
        SignedIn.start();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    /**
     * Returns the record in the "collaborations" collection whose coid field equals id; the delete
     * test asserts a null result once the record is gone.
     */
    private static JsonObject co(String id) {
        return server.store().find("collaborations", "coid", id);
    }

    /** Picks the labelled item of the open list dialog, then confirms the question that follows. */
    static void choose(Activity screen, String label, boolean confirm) {
        // The ib_right2 button opens the screen's list menu, and the newest AlertDialog is taken
        // as that menu, so nothing else may open a dialog between the click and the lookup.
        screen.findViewById(R.id.ib_right2).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Every item is compared with the label as text, and the matching position is clicked
        // through the shadow.
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i).toString())) shadowOf(menu).clickOnItem(i);
        }
        // With confirm, the positive button of the dialog opened by the item click is pressed; the
        // share test passes false because its item opens a popup instead of a question.
        if (confirm) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the clicks before the caller checks
        // results.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A ListView with header or footer views wraps its adapter in HeaderViewListAdapter;
     * unwrapping returns the app's own adapter, so casts such as FormListAdapter succeed and
     * counts leave out the header rows.
     */
    private static ListAdapter adapter(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /**
     * Copies each item of the unwrapped adapter into a new list, so the size counts only data
     * rows; an empty adapter gives an empty list.
     */
    private static List<?> listData(ListView list) {
        ListAdapter adapter = adapter(list);
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) data.add(adapter.getItem(i));
        return data;
    }

    @Test
    public void projectListShowsTheUsersCollaborationsNewestFirst() throws Exception {
        // Project dept-101-01 with id 5001; the same values recur in the other tests and in the
        // consumption tests to point at one project.
        CreateCollaborationEvent.ProjInfo proj = new CreateCollaborationEvent.ProjInfo("dept-101-01", 5001, "1", "一号楼土建", "星筑示范一号楼项目部", null, null);
        Activity screen = open(AllCooperationActivity.class, new Intent().putExtra(AllCooperationActivity.projInfoKey, proj));
        CollaborationAdapter adapter = (CollaborationAdapter) ((RecyclerView) screen.findViewById(R.id.rv_co_list)).getAdapter();
        // Rows load after the screen opens, so the test waits for exactly two; the order co-1001
        // then co-1002 is checked by name and by the detail url's ending.
        until(() -> adapter.g().size() == 2);
        assertEquals("一号楼外墙渗水", adapter.g().get(0).name);
        assertEquals("二层楼板裂缝复核", adapter.g().get(1).name);
        assertFalse(adapter.g().get(1).isRead);
        // co-1004 is of another project and does not involve the user
        assertTrue(adapter.g().get(0).url.endsWith("/bimco/coopdetail/co-1001"));
    }

    /**
     * Runs GetCollaborationInfoJob with param and returns info.list from the
     * SearchCollaborationResult event; the caller reuses one param object, so each call sees every
     * field set by the earlier steps.
     */
    private static List<CollaborationEntity.BVCollaborationInfo> query(CollaborationEvent.SearchCollaborationQueryParamMA param) throws Exception {
        return run(new GetCollaborationInfoJob(param), CollaborationEvent.SearchCollaborationResult.class).info.list;
    }

    @Test
    public void enterpriseQueryFiltersByGroupAndKeyAndPagesPastEqualTimes() throws Exception {
        FilterConditionEvent.CollaborationFilterParam filterParam = new FilterConditionEvent.CollaborationFilterParam();
        filterParam.deptId = "org-101";
        // The filter groups for org-101 are fetched first because the type filter below takes its
        // type from the first group.
        FilterConditionEvent.FilterResult groups = run(new GetCoFilterConditionJob(filterParam), FilterConditionEvent.FilterResult.class);
        assertEquals("[协作类型, 协作状态, 优先级]", groups.dynamicGroups.stream().map(g -> g.name).collect(java.util.stream.Collectors.toList()).toString());

        CollaborationEvent.SearchCollaborationQueryParamMA param = new CollaborationEvent.SearchCollaborationQueryParamMA();
        param.deptId = "org-101";
        param.onlyDept = false;
        param.count = 12;
        // Filters on the first group's type with key "3"; co-1003 must come first.
        Common.DynamicGroupParam hazards = new Common.DynamicGroupParam();
        hazards.type = groups.dynamicGroups.get(0).type;
        hazards.value = new Common.DynamicItemParam();
        hazards.value.key = "3";
        param.groups = new ArrayList<>(Arrays.asList(hazards));
        assertEquals("co-1003", query(param).get(0).coid);
        // Groups are cleared before the keyword search so the two filters are checked one at a
        // time.
        param.groups = null;
        param.searchKey = "裂缝";
        assertEquals("co-1002", query(param).get(0).coid);

        // two rows share the last shown time: the next page skips the one already shown
        co("co-1002").addProperty("updateTime", 1700300000000L);
        // The keyword is emptied so that every row can match again, including co-1001 and co-1002.
        param.searchKey = "";
        // With one row per page, the first page ends on one of the two rows that share the time
        // 1700300000000.
        param.count = 1;
        String first = query(param).get(0).coid;
        // modifyTime with modifyTimeCount 1 marks one row at that time as already shown, so the
        // second call must return the other tied row; which one comes first is not fixed, hence
        // the set comparison.
        param.modifyTime = 1700300000000L;
        param.modifyTimeCount = 1;
        String second = query(param).get(0).coid;
        assertEquals(new java.util.HashSet<>(Arrays.asList("co-1001", "co-1002")), new java.util.HashSet<>(Arrays.asList(first, second)));
        // With modifyTimeCount 2 both tied rows are skipped and the next row, co-1003, is
        // returned.
        param.modifyTimeCount = 2;
        assertEquals("co-1003", query(param).get(0).coid);
    }

    @Test
    public void newCollaborationTakesTheFirstTypePriorityAndMarker() throws Exception {
        // enterTypeNew opens an empty form; waiting for the type text ensures the defaults have
        // loaded before the first submit.
        CreateCooperationActivity form = open(CreateCooperationActivity.class, new Intent().putExtra("enter_type_key", CreateCooperationActivity.enterTypeNew));
        until(() -> "质量问题".equals(((android.widget.TextView) form.findViewById(R.id.tv_type)).getText().toString()));
        // Submitting with an empty theme must show a dialog whose message holds the empty-theme
        // text instead of creating a record.
        form.findViewById(R.id.tv_confirm).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("协作主题不应为空"));

        ((EditText) form.findViewById(R.id.et_theme)).setText("三层窗台渗漏复查");
        ((EditText) form.findViewById(R.id.et_desc)).setText("雨后复查");
        Thread.sleep(600); // the submit button ignores taps within 500 ms of the last
        form.findViewById(R.id.tv_confirm).performClick();
        // A successful submit finishes the form; the toast, the coId result extra and result code
        // 101 are then checked.
        until(form::isFinishing);
        assertEquals("新建成功", ShadowToast.getTextOfLatestToast());
        // The new record is found through the returned coId; typeId, priority and markerid must
        // all be "1", collaborator demo and bindType 0, unlike the patrol test, where a component
        // is bound.
        String coId = shadowOf(form).getResultIntent().getStringExtra("coId");
        JsonObject created = co(coId);
        assertEquals("三层窗台渗漏复查", created.get("name").getAsString());
        assertEquals("1", created.get("typeId").getAsString());
        assertEquals("1", created.get("priority").getAsString());
        assertEquals("1", created.get("markerid").getAsString());
        assertEquals("dept-101-01", created.get("deptId").getAsString());
        assertEquals("demo", created.get("collaborator").getAsString());
        assertEquals(0, created.get("bindType").getAsInt());
        assertEquals(101, shadowOf(form).getResultCode());
    }

    @Test
    public void coordinatorPassesThenDeletes() throws Exception {
        // The detail screen is given the info with isCollaborator set and its url pointed at the
        // bimco service of the test server.
        CollaborationEntity.BVCollaborationInfo info = new CollaborationEntity.BVCollaborationInfo();
        info.coid = "co-1002";
        info.name = "二层楼板裂缝复核";
        info.status = "处理中";
        info.isCollaborator = true;
        info.url = server.urlOf("bimco") + "/coopdetail/co-1002";
        CollaborationDetailActivity detail = open(CollaborationDetailActivity.class, new Intent().putExtra(CollaborationDetailActivity.BV_COLLABORATION_INFO, info));

        // The pass item is confirmed through the follow-up dialog; after the success toast the
        // record's status and a signedBy list holding only demo are checked.
        choose(detail, "通过", true);
        until(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已通过", co("co-1002").get("status").getAsString());
        assertEquals("[\"demo\"]", co("co-1002").get("signedBy").toString());

        // Delete is confirmed in the same way; the screen finishes with coIsDeleted true and the
        // record disappears from the store.
        choose(detail, "删除", true);
        until(detail::isFinishing);
        assertNull(co("co-1002"));
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("coIsDeleted", false));
        // Deleting the same id again directly through DeleteCoJob must fail with errCode 1005, as
        // the record no longer exists.
        DeleteCoEvent again = run(new DeleteCoJob("co-1002"), DeleteCoEvent.class);
        assertFalse(again.isSucc);
        assertEquals(1005, again.errCode);
    }

    @Test
    public void shareFetchesTheLinkAndReportsTheShare() throws Exception {
        // Platform settings must be registered before the popup grid offers platforms to tap.
        ShareUtils.initPlatformConfig(); // the platforms' settings, as the app registers them at start
        CollaborationEntity.BVCollaborationInfo info = new CollaborationEntity.BVCollaborationInfo();
        info.coid = "co-1001";
        info.name = "一号楼外墙渗水";
        info.status = "处理中";
        // Here the user is the creator rather than the collaborator, with the same detail url
        // scheme as the pass test.
        info.isCreator = true;
        info.url = server.urlOf("bimco") + "/coopdetail/co-1001";
        CollaborationDetailActivity detail = open(CollaborationDetailActivity.class, new Intent().putExtra(CollaborationDetailActivity.BV_COLLABORATION_INFO, info));
        // confirm is false because the share item opens a platform popup rather than a question.
        choose(detail, "分享", false);
        // The grid gv_share_platform is read from the newest popup window, and position 0 is
        // tapped; the test passes only once the success toast appears.
        android.widget.GridView platforms = (android.widget.GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.gv_share_platform);
        platforms.performItemClick(null, 0, 0);
        until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void thePickerShownWithoutADismissListenerUndimsTheScreenWhenClosed() throws Exception {
        // A bare LbBaseActivity hosts CoDetailShare directly, without the detail screen.
        LbBaseActivity host = Robolectric.buildActivity(LbBaseActivity.class).setup().get();
        CoDetailShare share = new CoDetailShare();
        share.init(host);
        // The third argument is null; dismissing the popup afterwards must leave the window's
        // alpha at 1.0.
        share.share("co-1001", host.getWindow().getDecorView(), null);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        assertEquals(1.0f, host.getWindow().getAttributes().alpha, 0f);
    }

    @Test
    public void troubleTypeChooserExpandsFiltersAndReturnsTheContent() throws Exception {
        // The chooser is opened for element df-1, and two types must load first.
        ChooseCoTroubleTypeActivity chooser = open(ChooseCoTroubleTypeActivity.class, new Intent().putExtra("ChooseCoTroubleTypeActivity.elementId", "df-1"));
        RecyclerView list = (RecyclerView) chooser.findViewById(R.id.rv_choose_co_trouble_type);
        CoTroubleTypeAdapter adapter = (CoTroubleTypeAdapter) list.getAdapter();
        until(() -> adapter.g().size() == 2);
        EditText search = (EditText) chooser.findViewById(R.id.bvedt_search);
        // Each keyword takes effect through the IME search action after setText; one keyword
        // leaves one entry and the other leaves two.
        search.setText("用电");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, adapter.g().size());
        search.setText("安全带");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(2, adapter.g().size());
        // The rows must exist as child views before a tap; the second row is tapped and its typeId
        // dt-1 and content text come back in the result intent.
        until(() -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        until(chooser::isFinishing);
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals("dt-1", result.getStringExtra("ChooseCoTroubleTypeActivity.typeId"));
        assertEquals("高处作业未系安全带", result.getStringExtra("ChooseCoTroubleTypeActivity.content"));
    }

    @Test
    public void formChooserListsTheTypesFormsAndReturnsTheChecked() throws Exception {
        // Up to two forms may be selected, none are preselected, and type_id is "1"; one form must
        // load.
        ChooseFormActivity chooser = open(ChooseFormActivity.class, new Intent().putExtra("key_select_count", 2)
                .putExtra(ChooseFormActivity.selectFormKey, new ArrayList<>()).putExtra("type_id", "1"));
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) chooser.findViewById(R.id.lv_formlist)).getRefreshableView();
        until(() -> listData(list).size() == 1);
        FormListAdapter adapter = (FormListAdapter) adapter(list);
        assertEquals("质量验收记录表", adapter.getItems().get(0).node.name);
        // getView builds a row view for position 0, and tapping its check box marks that form, so
        // the confirm button returns a list of one under form_key.
        adapter.getView(0, null, list).findViewById(R.id.iv_form_check).performClick();
        chooser.findViewById(R.id.tv_confirm_choose).performClick();
        List<?> forms = (List<?>) shadowOf(chooser).getResultIntent().getSerializableExtra("form_key");
        assertEquals(1, forms.size());
    }

    @Test
    public void elementListsLoadTypesPrioritiesMarkersAndRectifyStatuses() throws Exception {
        // keys and expected are paired by index: element_key 1 expects 3 rows, 2 expects 3, 3
        // expects 2 and 5 expects 3.
        int[] keys = {1, 2, 3, 5}, expected = {3, 3, 2, 3};
        for (int i = 0; i < keys.length; i++) {
            Activity screen = open(ElementListActivity.class, new Intent().putExtra("element_key", keys[i]));
            ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) screen.findViewById(R.id.plv_common_list)).getRefreshableView();
            // The count is copied into a final local because the lambda cannot capture the
            // changing index i.
            final int count = expected[i];
            until(() -> listData(list).size() == count);
        }
    }

    @Test
    public void leaderChosenFromTheContactsLeadsTheNewCollaboration() throws Exception {
        CreateCooperationActivity form = open(CreateCooperationActivity.class, new Intent().putExtra("enter_type_key", CreateCooperationActivity.enterTypeNew));
        until(() -> "质量问题".equals(((android.widget.TextView) form.findViewById(R.id.tv_type)).getText().toString()));
        // Tapping the header text opens ChooseContactsActivity, which openNext takes up.
        form.findViewById(R.id.header_tv).performClick();
        ChooseContactsActivity chooser = openNext(ChooseContactsActivity.class);
        ExpandableListView list = ((PullToRefreshExpandableListView) chooser.findViewById(R.id.content_ptre_lv)).getRefreshableView();
        until(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        // Only the first child of each of the three groups is checked for the username zhangsan.
        for (int g = 0; g < 3; g++) {
            if ("zhangsan".equals(((ContactEntity.CoUserInfoItem) list.getExpandableListAdapter().getChild(g, 0)).username)) {
                // performItemClick takes a flat position: the packed child position is turned into
                // a flat list position, and the header view count is added because the ListView
                // counts header rows too.
                list.performItemClick(null, list.getHeaderViewsCount() + list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)), 0);
            }
        }
        assertTrue(chooser.isFinishing());
        // Robolectric does not deliver activity results by itself, so the chooser's result code
        // and intent are passed back to the form by hand.
        shadowOf(form).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("张三", ((android.widget.TextView) form.findViewById(R.id.header_tv)).getText().toString());

        ((EditText) form.findViewById(R.id.et_theme)).setText("塔吊附墙复核");
        Thread.sleep(600);
        form.findViewById(R.id.tv_confirm).performClick();
        until(form::isFinishing);
        JsonObject created = co(shadowOf(form).getResultIntent().getStringExtra("coId"));
        // The chosen contact becomes the collaborator and also appears among the record's
        // contracts.
        assertEquals("zhangsan", created.get("collaborator").getAsString());
        assertTrue(created.get("contracts").toString().contains("\"zhangsan\""));
    }

    @Test
    public void theAttachmentDialogOffersTheFormsFourSources() throws Exception {
        CreateCooperationActivity form = open(CreateCooperationActivity.class, new Intent().putExtra("enter_type_key", CreateCooperationActivity.enterTypeNew));
        LBAttachmentView attachments = (LBAttachmentView) form.findViewById(R.id.lbav_create_co);
        // The attachment view is measured and laid out at a width of 1080 by hand so that its
        // RecyclerView creates view holders; without layout, findViewHolderForAdapterPosition(0)
        // would return null.
        attachments.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        attachments.layout(0, 0, 1080, attachments.getMeasuredHeight());
        ((ViewGroup) attachments.findViewHolderForAdapterPosition(0).itemView).getChildAt(0).performClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) labels.add(items.getAdapter().getItem(i));
        // The dialog must list the four sources in this order.
        assertEquals(Arrays.asList("选择资料", "选择表单", "拍照", "从相册选择"), labels);
        // Position 3 is the last source, and the form must start an activity for result with
        // request code 2.
        items.performItemClick(null, 3, 3);
        assertEquals(2, shadowOf(form).getNextStartedActivityForResult().requestCode); // the album
    }

    @Test
    public void collaborationStartedFromPatrolRecordsBindsTheComponentAndLinksTheRecords() throws Exception {
        // The component's guid and smallCatalog are expected back on the record's first bind.
        CreateCollaborationEvent.ProjInfo proj = new CreateCollaborationEvent.ProjInfo("dept-101-01", 5001, "1", "一号楼土建", "星筑示范一号楼项目部", null, null);
        GraphDefine.CompInfo column = new GraphDefine.CompInfo();
        column.guid = "h-1001";
        column.floor = "1F";
        column.major = "土建";
        column.bigCatalog = "柱";
        column.smallCatalog = "框架柱";
        SavePatrolCoEvent.RsLogCoParam records = new SavePatrolCoEvent.RsLogCoParam();
        records.ppId = 5001;
        records.rsLogIds = new ArrayList<>(Arrays.asList("rslog-2"));
        // enterTypePatrol carries the project, the component, the patrol record ids, a description
        // and an empty photo list; des becomes the record's desc.
        CreateCooperationActivity form = open(CreateCooperationActivity.class, new Intent().putExtra("enter_type_key", CreateCooperationActivity.enterTypePatrol)
                .putExtra("proj", proj).putExtra("comp", column).putExtra("patrol_co", records).putExtra("des", "标准节锈蚀").putExtra("photos", new ArrayList<>()));
        until(() -> "质量问题".equals(((android.widget.TextView) form.findViewById(R.id.tv_type)).getText().toString()));
        ((EditText) form.findViewById(R.id.et_theme)).setText("塔吊标准节锈蚀处理");
        Thread.sleep(600);
        form.findViewById(R.id.tv_confirm).performClick();
        until(form::isFinishing);
        String coId = shadowOf(form).getResultIntent().getStringExtra("coId");
        JsonObject created = co(coId);
        assertEquals("标准节锈蚀", created.get("desc").getAsString());
        JsonObject bind = created.getAsJsonArray("binds").get(0).getAsJsonObject();
        assertEquals("h-1001", bind.get("handle").getAsString());
        assertEquals("框架柱", bind.get("subClass").getAsString());
        // The patrol log may only be updated after the form has finished, so the test waits until
        // rslog-2 has a coId and then checks that it is the new record's id.
        until(() -> server.store().find("bvPatrolLogs", "id", "rslog-2").has("coId"));
        assertEquals(coId, server.store().find("bvPatrolLogs", "id", "rslog-2").get("coId").getAsString());
    }
}
