/*
 * Robolectric tests for the consumption screens: choosing a type to start an entry, editing the
 * custom names of an attribute chooser, a component's consumption grouped by type, and filtering a
 * project's entries. They tap views on opened activities or a hosted fragment, wait with until for
 * loads to finish, and check either the screen or the records in server.store(). Some steps call
 * jobs directly through run, either to add data that a screen should then show or to check a
 * search's result. All tests use the same project PROJ, and SignedIn.start and SignedIn.stop
 * bracket each one.
 */
package com.selroria.bimview4phone.consumption;

import static com.selroria.libco.SignedIn.answer;
import static com.selroria.libco.SignedIn.host;
import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.openNext;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.server;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.events.GetMultiCompConsumptionEvent;
import com.selroria.bimview4phone.jobs.AddConsumptionJob;
import com.selroria.bimview4phone.jobs.GetCompConsumptionJob;
import com.selroria.bimview4phone.jobs.GetConsumptionAttrListJob;
import com.selroria.bimview4phone.ui.activity.AddConsumptionActivity;
import com.selroria.bimview4phone.ui.activity.ChooseConsumptionTypeActivity;
import com.selroria.bimview4phone.ui.activity.ChooseElementActivity;
import com.selroria.bimview4phone.ui.activity.ConsumptionDataActivity;
import com.selroria.bimview4phone.ui.adapter.ConsumptionAttrAdapter;
import com.selroria.bimview4phone.ui.fragment.CompConsumptionFragment;
import com.selroria.bimview4phone.ui.view.RefreshAndSlideListView;
import com.selroria.libco.SignedIn;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.helper.FilterParams;
import com.selroria.mylubancommon.util.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Consumption choosers (type, name attribute), a component's consumption and the project's entries filtered by type. */
@RunWith(RobolectricTestRunner.class)
public class ConsumptionChoosersTest {
    /**
     * One project, dept-101-01 with id 5001, shared by every test that opens
     * ConsumptionDataActivity.
     */
    private static final CreateCollaborationEvent.ProjInfo PROJ =
            new CreateCollaborationEvent.ProjInfo("dept-101-01", 5001, "1", "一号楼土建", "星筑示范一号楼项目部", null, null);

    /**
     * Runs before every test; tearDown stops the same SignedIn state afterwards.
     */
    @Before
    public void setUp() throws Exception {
        SignedIn.start();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    @Test
    public void addingFromTheProjectOpensTheTappedTypesEntryForThatProject() throws Exception {
        ConsumptionDataActivity page = open(ConsumptionDataActivity.class, new Intent().putExtra("ConsumptionDataActivity.projInfo", PROJ));
        // The add button only appears after the page loads, so the test waits for it to become
        // visible.
        until(() -> page.findViewById(R.id.iv_addData).getVisibility() == View.VISIBLE);
        // The click goes to ibtn_self inside iv_addData.
        page.findViewById(R.id.iv_addData).findViewById(R.id.ibtn_self).performClick();
        Activity chooser = openNext(ChooseConsumptionTypeActivity.class);
        RecyclerView grid = (RecyclerView) chooser.findViewById(R.id.rv_choose_consumption_type);
        // Four type tiles must load; tapping the child at index 2 picks the third type.
        until(() -> grid.getChildCount() == 4);
        grid.getChildAt(2).performClick();
        assertTrue(chooser.isFinishing());
        // peekNextStartedActivity reads the next intent without consuming it, so openNext below
        // can still open the entry; the third tile gives consumptionType 3.
        Intent entry = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(3, entry.getIntExtra("AddConsumptionActivity.consumptionType", 0));
        // the entry shows what it is saved to
        Activity form = openNext(AddConsumptionActivity.class);
        // The entry's headers must show the project's department and project names from PROJ.
        until(() -> form.findViewById(R.id.tv_header_project) != null);
        assertEquals("星筑示范一号楼项目部", ((TextView) form.findViewById(R.id.tv_header_dept)).getText().toString());
        assertEquals("一号楼土建", ((TextView) form.findViewById(R.id.tv_header_project)).getText().toString());
    }

    /**
     * Maps the adapter's rows to attrName in display order, so whole lists can be compared as
     * strings.
     */
    private static List<String> names(ConsumptionAttrAdapter adapter) {
        return adapter.getData().stream().map(a -> a.attrName).collect(Collectors.toList());
    }

    @Test
    public void nameChooserAddsRenamesDeletesCustomNamesAndReturnsThePicked() throws Exception {
        // The attribute list for type 2 is fetched once through the job before the chooser opens.
        run(new GetConsumptionAttrListJob(2), ConsumptionEntity.GetConsumptionAttrListResult.class);
        Activity chooser = open(ChooseElementActivity.class, new Intent().putExtra("ChooseElementActivity.consumptionType", 2)
                .putExtra("ChooseElementActivity.elementType", "名称").putExtra("ChooseElementActivity.consumptionId", "row-1"));
        ListView list = ((RefreshAndSlideListView) chooser.findViewById(R.id.raslv_element)).getRefreshableView();
        ConsumptionAttrAdapter adapter = (ConsumptionAttrAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals("[C30混凝土, HRB400钢筋, 防水卷材]", names(adapter).toString());

        // ib_right2 opens a name prompt; answering with an existing name gives the exists toast,
        // and that dialog is dismissed by hand before the next try.
        chooser.findViewById(R.id.ib_right2).performClick();
        answer("防水卷材");
        assertEquals("名称已经存在", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        chooser.findViewById(R.id.ib_right2).performClick();
        answer("SBS卷材");
        // The new custom name is added at the top of the list, and its stored record has isCustom
        // 1.
        until(() -> "SBS卷材".equals(names(adapter).get(0)));
        String created = adapter.getData().get(0).id;
        assertEquals(1, server.store().find("consumptionAttrs", "id", created).get("isCustom").getAsInt());

        // After the addition the rows are the new name, the two system names and the old custom
        // name; row 1 refuses editing with a toast, while row 3, record ca-205, is renamed.
        adapter.getView(1, null, list).findViewById(R.id.tv_element_edit).performClick();
        assertEquals("系统属性不支持编辑！", ShadowToast.getTextOfLatestToast());
        adapter.getView(3, null, list).findViewById(R.id.tv_element_edit).performClick();
        answer("防水涂料");
        until(() -> "更新名称成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("防水涂料", server.store().find("consumptionAttrs", "id", "ca-205").get("attrName").getAsString());

        // Row 0 is the name just added; after the confirmed delete, the list is back to three
        // names and its record is gone.
        adapter.getView(0, null, list).findViewById(R.id.tv_element_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> names(adapter).equals(Arrays.asList("C30混凝土", "HRB400钢筋", "防水涂料")));
        assertNull(server.store().find("consumptionAttrs", "id", created));

        // Position 2 counts a header row at position 0, so it picks data index 1, the second name;
        // the result also echoes row-1 from the consumptionId extra.
        list.performItemClick(null, 2, 2);
        Intent picked = shadowOf(chooser).getResultIntent();
        assertEquals("HRB400钢筋", picked.getStringExtra("ChooseElementActivity.elementValue"));
        assertEquals("row-1", picked.getStringExtra("ChooseElementActivity.consumptionValue"));
    }

    @Test
    public void componentConsumptionIsGroupedByType() throws Exception {
        // One component, h-1001 on floor 1F, for project 5001.
        GetMultiCompConsumptionEvent.ModelCompParam column = new GetMultiCompConsumptionEvent.ModelCompParam();
        column.handle = "h-1001";
        column.floor = "1F";
        column.subClass = "框架柱";
        GetMultiCompConsumptionEvent.ModelCompRequestArg model = new GetMultiCompConsumptionEvent.ModelCompRequestArg();
        model.ppId = 5001;
        model.projType = "1";
        model.handles = new ArrayList<>(Arrays.asList(column));
        CompConsumptionFragment fragment = CompConsumptionFragment.newModelInstance(model);
        // The fragment is hosted and refreshed; its list must show one group whose child has the
        // expected name and a quantity of 2.4.
        host(fragment);
        fragment.startRefreshing();
        ExpandableListView list = ((PullToRefreshExpandableListView) fragment.getView().findViewById(R.id.elv_comp_consumption)).getRefreshableView();
        until(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("材料", list.getExpandableListAdapter().getGroup(0));
        GetMultiCompConsumptionEvent.CompConsumptionBean steel = (GetMultiCompConsumptionEvent.CompConsumptionBean) list.getExpandableListAdapter().getChild(0, 0);
        assertEquals("HRB400钢筋", steel.consumptionName);
        assertEquals(2.4, steel.quantity, 0);

        // the same components reached by floor and class from the search
        GetMultiCompConsumptionEvent.SearchCompParam columns = new GetMultiCompConsumptionEvent.SearchCompParam(null, "框架柱", "柱");
        // The search names the class of that component instead of its handle.
        GetMultiCompConsumptionEvent.SearchCompRequestArg search = new GetMultiCompConsumptionEvent.SearchCompRequestArg();
        search.ppid = 5001;
        // On floor 2F the 1F component is not found and the list is empty; with allFloor set, its
        // 2.4 quantity comes back.
        search.floor = "2F";
        search.compParam = new ArrayList<>(Arrays.asList(columns));
        assertTrue(run(new GetCompConsumptionJob(search), GetMultiCompConsumptionEvent.class).compConsumptionList.isEmpty());
        search.allFloor = true;
        assertEquals(2.4, run(new GetCompConsumptionJob(search), GetMultiCompConsumptionEvent.class).compConsumptionList.get(0).quantity, 0);
    }

    @Test
    public void projectEntriesFilterByConsumptionType() throws Exception {
        // Adds one labour entry of type 1, dated today, with 8 units, so the project shows one
        // entry of that type.
        ConsumptionEntity.AddConsumptionLocalParam labour = new ConsumptionEntity.AddConsumptionLocalParam();
        labour.ppId = 5001;
        labour.consumptionType = 1;
        labour.startDateMillis = DateUtils.startOfToday();
        labour.endDateMillis = DateUtils.endOfToday();
        ConsumptionEntity.ConsumptionItem item = new ConsumptionEntity.ConsumptionItem();
        item.consumptionName = "普工";
        item.consumptionUnit = "工日";
        item.quantity = 8.0;
        labour.consumptionItemList = new ArrayList<>(Arrays.asList(item));
        assertTrue(run(new AddConsumptionJob(labour), ConsumptionEntity.AddConsumptionResult.class).isSucc);

        ConsumptionDataActivity screen = open(ConsumptionDataActivity.class, new Intent().putExtra("ConsumptionDataActivity.projInfo", PROJ));
        ((ViewPager) screen.findViewById(R.id.viewPager)).setCurrentItem(1);
        RecyclerView entries = (RecyclerView) screen.findViewById(R.id.rv_consumption_dynamic);
        until(() -> entries.getAdapter() != null && ((c_2<?>) entries.getAdapter()).g().size() == 3);

        // The filter panel is searched from the first child of the content view, and the test
        // waits until its list has at least one group.
        screen.findViewById(R.id.ib_right2).performClick();
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        until(() -> root.findViewById(R.id.elv_filter) != null && ((ExpandableListView) root.findViewById(R.id.elv_filter)).getExpandableListAdapter() != null
                && ((ExpandableListView) root.findViewById(R.id.elv_filter)).getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListView conditions = (ExpandableListView) root.findViewById(R.id.elv_filter);
        // Each group is expanded first, because getFlatListPosition maps children of expanded
        // groups only; every option whose itemPair.second is the labour label is tapped.
        for (int g = 0; g < conditions.getExpandableListAdapter().getGroupCount(); g++) {
            conditions.expandGroup(g);
            for (int c = 0; c < conditions.getExpandableListAdapter().getChildrenCount(g); c++) {
                if ("人工".equals(((FilterParams.FilterOption) conditions.getExpandableListAdapter().getChild(g, c)).itemPair.second)) {
                    conditions.performItemClick(null, conditions.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                }
            }
        }
        // Applying the filter must leave a single entry, of consumptionType 1.
        root.findViewById(R.id.btn_yes_filter).performClick();
        until(() -> ((c_2<?>) entries.getAdapter()).g().size() == 1);
        assertEquals(1, ((ConsumptionEntity.ConsumptionDynamicInfo) ((c_2<?>) entries.getAdapter()).g().get(0)).consumptionType);
    }
}
