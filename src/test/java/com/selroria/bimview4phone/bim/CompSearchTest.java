/*
 * Exercises component search against a session that setUp starts and tearDown stops around every
 * test. Some tests drive CompSearchActivity by clicking rows of its pull-to-refresh list, which
 * they find by label text, and then check the dialog or the activity that opens. Others pass a job
 * to run with the expected result class and assert on the event it returns. kz1OnFirstFloor builds
 * the floor-and-name selector that several requests share, and labels and row read row text back
 * from the list adapter. The assertions expect project 5001's first floor to hold two KZ1 columns
 * and a third component.
 */
package com.selroria.bimview4phone.bim;

import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.openNext;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ComLocationEvent;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.events.CompSearchEvent;
import com.selroria.bimview4phone.events.GetComptypesEvent;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.events.CameraMonitorEntity;
import com.selroria.bimview4phone.jobs.DynamicGroupJob;
import com.selroria.bimview4phone.jobs.GetCompHandleJob;
import com.selroria.bimview4phone.jobs.GetCompInfoByNameJob;
import com.selroria.bimview4phone.jobs.GetCompInfoJob;
import com.selroria.bimview4phone.jobs.GetCompTypesJob;
import com.selroria.bimview4phone.jobs.GetFloorClassAliasJob;
import com.selroria.bimview4phone.jobs.GetProjMonitorPointListJob;
import com.selroria.bimview4phone.jobs.MultiAttrJob;
import com.selroria.bimview4phone.jobs.UpdateCompInfoByCompNameJob;
import com.selroria.bimview4phone.events.UpdateCompInfoByCompNameEvent;
import com.selroria.mylubancommon.events.CompInfoItem;
import com.selroria.mylubancommon.events.ModifyAttrEvent;
import com.selroria.mylubancommon.events.ModifySingleAttrEvent;
import com.selroria.bimview4phone.jobs.SearchCompFloorListJob;
import com.selroria.bimview4phone.ui.activity.AddConsumptionActivity;
import com.selroria.bimview4phone.ui.activity.CompInformationActivity;
import com.selroria.bimview4phone.ui.activity.CompSearchActivity;
import com.selroria.libco.SignedIn;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.CompInfoEvent;
import com.selroria.mylubancommon.events.DynamicGroupEvent;
import com.selroria.mylubancommon.helper.SearchEnums;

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

/** Components: the search tree screen, names to handles, attributes of one and of several, types, filters, aliases and cameras. */
@RunWith(RobolectricTestRunner.class)
public class CompSearchTest {

    @Before
    public void setUp() throws Exception {
        // Each test runs between this start and the stop in tearDown, so nothing a test changes
        // through the session is meant to outlive it.
        SignedIn.start();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    /**
     * Builds the selector for floor 1F with one name entry: KZ1, with 框架柱 and 柱 as its subclass
     * and class, matching the tree path the UI tests click. Every call makes a new object, so a
     * test that changes one request cannot change another.
     */
    private static Common.FloorCompname kz1OnFirstFloor() {
        Common.FloorCompname fc = new Common.FloorCompname();
        fc.floor = "1F";
        // Copying into an ArrayList makes the list resizable, which the fixed-size list from
        // Arrays.asList is not.
        fc.compNames = new ArrayList<>(Arrays.asList(new Common.CompnameSubcompclass("KZ1", "框架柱", "柱")));
        return fc;
    }

    /**
     * Gets the text of every row's tv_graph_show_control by asking the adapter for a new view at
     * each position. Rows without that view, such as headers, are skipped, so the result holds
     * only tree labels in display order.
     */
    private static List<String> labels(ListView list) {
        List<String> rows = new ArrayList<>();
        // The adapter is null-checked on every pass, so before data arrives this returns an empty
        // list instead of throwing, which lets the polling lambdas call it early.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView label = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_graph_show_control);
            if (label != null) rows.add(label.getText().toString());
        }
        return rows;
    }

    @Test
    public void searchScreenShowsTheProjectsFloors() throws Exception {
        // Type 1 with id 5001 is the same pair of extras the project page sends. The later tests
        // reuse it, and relation mode changes the type.
        CompSearchActivity page = open(CompSearchActivity.class, new Intent()
                .putExtra("com.luban.ProjNavigationActivity.id", 5001L).putExtra("com.luban.ProjNavigationActivity.type", 1));
        // The id names the PullToRefreshBase wrapper, so the adapter must be read from the
        // ListView returned by getRefreshableView.
        ListView list = (ListView) ((PullToRefreshBase<?>) page.findViewById(R.id.pulltorefresh_list)).getRefreshableView();
        // Waits for exactly two labels, so the order check that follows sees the full floor list
        // and not a partly filled one.
        until(() -> labels(list).size() == 2);
        assertEquals(Arrays.asList("1F", "2F"), labels(list));
    }

    @Test
    public void namesResolveToHandlesAndAttributes() throws Exception {
        ComLocationEvent.CompHandleArg arg = new ComLocationEvent.CompHandleArg();
        arg.getComHandleArg = new ComLocationEvent.CompnameHandleParam();
        arg.getComHandleArg.ppid = 5001;
        arg.getComHandleArg.floorCompname = kz1OnFirstFloor();
        arg.resultParam = "kept";
        // The handle job should return resultParam unchanged. totalSize 2 counts the two KZ1
        // components on 1F, and h-1001 comes first.
        ComLocationEvent.CompHandleRes handles = run(new GetCompHandleJob(arg), ComLocationEvent.CompHandleRes.class);
        assertEquals("kept", handles.resultParam);
        assertEquals(2, (int) handles.comBasicInfo.totalSize);
        assertEquals("h-1001", handles.comBasicInfo.handleList.get(0).handle);

        CompInfoEvent.CompInfoParamV2 one = new CompInfoEvent.CompInfoParamV2();
        one.projId = 5001L;
        one.floor = "1F";
        one.handle = "h-1001";
        // Reads one component by handle. Its first group is 基本信息, and its second item holds the
        // section 600*600.
        CompInfoEvent.CompInfoResult info = run(new GetCompInfoJob(one, new CompInfoEvent.CompInfoLocalParam(false, "KZ1")), CompInfoEvent.CompInfoResult.class);
        assertEquals("基本信息", info.result.get(0).mGroupName);
        assertEquals("600*600", info.result.get(0).mItemList.get(1).iv);
        one.handle = "h-gone";
        // With an unknown handle and no local parameter, the result carries error code 1000
        // instead of groups.
        assertEquals(1000, run(new GetCompInfoJob(one, null), CompInfoEvent.CompInfoResult.class).errCode);

        // two KZ1 share their attributes; the section differs
        CompInfoEvent.GetCompInfoByNameParam byName = new CompInfoEvent.GetCompInfoByNameParam();
        byName.compName = "KZ1";
        byName.compnameResultParam = new CompInfoEvent.CompInfoByNameParam();
        byName.compnameResultParam.ppid = 5001;
        byName.compnameResultParam.floorCompnames = Arrays.asList(kz1OnFirstFloor());
        // Asking by name across both KZ1 components gives single false. Items whose values differ
        // show *多种*, and shared ones such as the grade C30 show their value.
        CompInfoEvent.GetCompInfoByNameResult shared = run(new GetCompInfoByNameJob(byName), CompInfoEvent.GetCompInfoByNameResult.class);
        assertFalse(shared.single);
        assertEquals("※截面", shared.result.get(0).mItemList.get(1).ik);
        assertEquals("*多种*", shared.result.get(0).mItemList.get(1).iv);
        assertEquals("C30", shared.result.get(0).mItemList.get(2).iv);
    }

    @Test
    public void attributesAreEditedOnOneComponentOrByName() throws Exception {
        // First edit: one attribute (跨数 set to 4) on the single component h-1003, addressed by
        // floor and handle.
        ModifySingleAttrEvent.SingleModifyParam2 one = new ModifySingleAttrEvent.SingleModifyParam2();
        one.ppid = 5001L;
        one.handleInfo = new ModifyAttrEvent.HandleInfo();
        one.handleInfo.floor = "1F";
        one.handleInfo.handle = "h-1003";
        ModifySingleAttrEvent.AttrNodeModify span = new ModifySingleAttrEvent.AttrNodeModify();
        span.pk = "基本信息";
        span.ik = "跨数";
        span.iv = "4";
        one.modifyInfoList = Arrays.asList(span);
        assertTrue(run(new MultiAttrJob(one), ModifySingleAttrEvent.class).isSucc);

        // Second edit: every component named KZ1 on 1F gets grade C35 in one request, through the
        // name-based job.
        UpdateCompInfoByCompNameEvent.Arg byName = new UpdateCompInfoByCompNameEvent.Arg();
        byName.param = new UpdateCompInfoByCompNameEvent.CompDetailUpdateParam();
        byName.param.ppid = 5001;
        byName.param.floorCompnames = Arrays.asList(kz1OnFirstFloor());
        ModifyAttrEvent.AttrModify grade = new ModifyAttrEvent.AttrModify();
        grade.pk = "基本信息";
        grade.ik = "砼标号";
        grade.iv = "C35";
        byName.param.multiModify = Arrays.asList(grade);
        assertTrue(run(new UpdateCompInfoByCompNameJob(byName), UpdateCompInfoByCompNameEvent.Res.class).isSucc);

        CompInfoEvent.CompInfoParamV2 read = new CompInfoEvent.CompInfoParamV2();
        read.projId = 5001L;
        read.floor = "1F";
        // Each triple is a handle, the item key to look up and the value expected after the edits.
        // h-1002 is expected to show C35 only because the name-based update reached it as a KZ1.
        for (String[] expect : new String[][]{{"h-1003", "跨数", "4"}, {"h-1002", "砼标号", "C35"}}) {
            read.handle = expect[0];
            for (CompInfoItem item : run(new GetCompInfoJob(read, null), CompInfoEvent.CompInfoResult.class).result.get(0).mItemList) {
                // Only the item whose key matches is compared, and the other items in the group
                // are ignored.
                if (item.ik.equals(expect[1])) assertEquals(expect[2], item.iv);
            }
        }
    }

    @Test
    public void floorsTypesFiltersAliasesAndCameras() throws Exception {
        CompSearchEvent.SearchFloorArg search = new CompSearchEvent.SearchFloorArg();
        search.ppid = 5001;
        search.searchKey = "K";
        // The search key K matches on one floor only, with three components counted there. The
        // first page for 1F, which comes back in the same response, lists two names.
        CompSearchEvent.SearchFloorRes floors = run(new SearchCompFloorListJob(search), CompSearchEvent.SearchFloorRes.class);
        assertTrue(floors.isSucc);
        assertEquals(1, floors.floors.size());
        assertEquals(3, (int) floors.floors.get(0).compSize);
        assertEquals(2, floors.firstPageSubitems.get("1F").compnames.size());

        GetComptypesEvent.CompConditionParam typesArg = new GetComptypesEvent.CompConditionParam();
        typesArg.ppid = 5001;
        GetComptypesEvent types = run(new GetCompTypesJob(typesArg), GetComptypesEvent.class);
        // The type tree has floors at its top level and classes under each floor, with 柱 before 梁
        // under 1F.
        assertEquals(Arrays.asList("1F", "2F"), Arrays.asList(types.result.get(0).value, types.result.get(1).value));
        assertEquals(Arrays.asList("柱", "梁"), Arrays.asList(types.result.get(0).children.get(0).value, types.result.get(0).children.get(1).value));

        DynamicGroupEvent.DynamicGroupArg groupArg = new DynamicGroupEvent.DynamicGroupArg();
        groupArg.compDynamicGroupParam = new DynamicGroupEvent.CompConditionParam(5001, 1);
        // With SEARCH_COMP the grouping echoes the requested ppid, and its first group has two
        // entries.
        DynamicGroupEvent.DynamicGroupResult groups = run(new DynamicGroupJob(groupArg, SearchEnums.SearchType.SEARCH_COMP), DynamicGroupEvent.DynamicGroupResult.class);
        assertEquals(5001, groups.ppid);
        assertEquals(2, groups.dynamicGroups.get(0).list.size());
        // An empty argument under SEARCH_DYNAMIC is expected to fail instead of returning groups.
        assertFalse(run(new DynamicGroupJob(new DynamicGroupEvent.DynamicGroupArg(), SearchEnums.SearchType.SEARCH_DYNAMIC), DynamicGroupEvent.DynamicGroupResult.class).isSucc);

        assertEquals("首层", run(new GetFloorClassAliasJob(5001), ProLabelEvent.LabelListRes.class).labelList.get(0).name);
        // Project 6001 returns error code 1005 for aliases, the same code the project lookup in
        // ProjectsTest expects for that ppid.
        assertEquals(1005, run(new GetFloorClassAliasJob(6001), ProLabelEvent.LabelListRes.class).errCode);
        assertEquals("cam-5001-01", run(new GetProjMonitorPointListJob(5001), CameraMonitorEntity.GetProjMonitorPointListResult.class).monitorPointInfoList.get(0).cameraKey);
    }

    /**
     * Returns the adapter position of the first row whose label equals the given text, or -1 if no
     * row has it. Callers use the result as both position and id when they click.
     */
    private static int row(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_graph_show_control);
            if (text != null && text.getText().toString().equals(label)) return i;
        }
        return -1;
    }

    @Test
    public void aWholeClassPickedInTheTreeShowsItsAttributes() throws Exception {
        CompSearchActivity page = open(CompSearchActivity.class, new Intent()
                .putExtra("com.luban.ProjNavigationActivity.id", 5001L).putExtra("com.luban.ProjNavigationActivity.type", 1));
        ListView list = (ListView) ((PullToRefreshBase<?>) page.findViewById(R.id.pulltorefresh_list)).getRefreshableView();
        until(() -> row(list, "1F") > 0);
        // Clicking the 1F row expands it, which is why the next wait looks for the class row 柱.
        list.performItemClick(list.getAdapter().getView(row(list, "1F"), null, list), row(list, "1F"), row(list, "1F"));
        until(() -> row(list, "柱") > 0);
        // The multi-select button sits inside an include, so the clickable view is its inner
        // ibtn_self.
        page.findViewById(R.id.ib_mulSel).findViewById(R.id.ibtn_self).performClick();
        // The check mark is clicked on a view newly built by the adapter, which selects the whole
        // class 柱 instead of opening it.
        list.getAdapter().getView(row(list, "柱"), null, list).findViewById(R.id.iv_check).performClick();

        // the class's two columns, what they share
        page.findViewById(R.id.ib_compAttr).findViewById(R.id.ibtn_self).performClick();
        // peekNextStartedActivity leaves the intent queued, so openNext can then launch the
        // attribute screen from it.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        RecyclerView attrs = (RecyclerView) openNext(CompInformationActivity.class).findViewById(R.id.rv_comp_info);
        // Three rows means the shared name, the differing section and the shared grade, which are
        // the values the by-name job returned for KZ1.
        until(() -> CompInfoScreensTest.rows(attrs).size() == 3);
        assertEquals(Arrays.asList("※构件名称=KZ1", "※截面=*多种*", "※砼标号=C30"), CompInfoScreensTest.rows(attrs));
    }

    @Test
    public void relatingConsumptionPicksNamedComponentsAndACalculationItem() throws Exception {
        // isRelation set to true, with type 2, opens the tree for relating consumption, so
        // finishing leads to a calculation-item dialog and not to attributes.
        CompSearchActivity page = open(CompSearchActivity.class, new Intent().putExtra("CompSearchActivity.isRelation", true)
                .putExtra("com.luban.ProjNavigationActivity.id", 5001L).putExtra("com.luban.ProjNavigationActivity.type", 2));
        ListView list = (ListView) ((PullToRefreshBase<?>) page.findViewById(R.id.pulltorefresh_list)).getRefreshableView();
        until(() -> row(list, "1F") > 0);
        // floor, class, subclass; the subclass loads its names
        for (String label : new String[]{"1F", "柱", "框架柱"}) {
            // The position is looked up again on each pass because every click expands a node and
            // shifts the rows below it.
            int at = row(list, label);
            list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        }
        until(() -> row(list, "KZ1") > 0);
        list.getAdapter().getView(row(list, "KZ1"), null, list).findViewById(R.id.iv_check).performClick();

        // done: the two KZ1 columns and the subclass's two calculation items to choose from
        page.findViewById(R.id.topbar_complist).findViewById(R.id.ib_right2).performClick();
        // The wait requires both a dialog and its lv_qddim list, because a dialog without the list
        // is not the item picker.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_qddim) != null);
        ListView items = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_qddim);
        assertEquals(2, items.getAdapter().getCount());
        // Position 1 picks the second of the two items. Its formBak is checked on the next screen.
        items.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, unlike the peek in the wait
        // before it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AddConsumptionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("模板面积", ((ConsumptionEntity.QdDim) next.getSerializableExtra("AddConsumptionActivity.qdDim")).formBak);
        // The two references are the two KZ1 columns that were checked in the tree.
        assertEquals(2, ((List<?>) next.getSerializableExtra("AddConsumptionActivity.consumptionRefModel")).size());
    }
}
