/*
 * Tests project screens and project lookups: the BIM list and opening a project from it, the
 * navigation pictures, routing from the module grid, the node list with its detail panel,
 * job-level lookups by ppid, and filtering when choosing a project. The tap helper clicks grid
 * items by label and takes the intent they started off the queue, so each later tap sees only its
 * own. One test edits server.store() before opening a screen, to remove a picture.
 */
package com.selroria.bimview4phone.bim;

import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ProjectEvent;
import com.selroria.bimview4phone.jobs.CheckProjectUpdateJob;
import com.selroria.bimview4phone.jobs.GetProjectInfoByPpidJob;
import com.selroria.bimview4phone.ui.activity.AllCooperationActivity;
import com.selroria.bimview4phone.ui.activity.CameraMonitorActivity;
import com.selroria.bimview4phone.ui.activity.CompSearchActivity;
import com.selroria.bimview4phone.ui.activity.ConsumptionDataActivity;
import com.selroria.bimview4phone.ui.activity.PatrolRecordActivity;
import com.selroria.bimview4phone.ui.activity.ProjDocActivity;
import com.selroria.bimview4phone.ui.activity.ProjNavigationActivity;
import com.selroria.bimview4phone.ui.activity.ProjNodeActivity;
import com.selroria.bimview4phone.ui.activity.SGDGraphActivity;
import com.selroria.bimview4phone.ui.activity.SelectProjectActivity;
import com.selroria.bimview4phone.ui.adapter.NodeInfoAdapter;
import com.selroria.bimview4phone.ui.adapter.ProjectListAdapter;
import com.selroria.bimview4phone.ui.fragment.BIMListFragment;
import com.selroria.drawings.ui.activity.DwgFileListActivity;
import com.selroria.libco.SignedIn;
import com.selroria.mylubancommon.cache.FilterCache;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.module.AllModuleActivity;
import com.selroria.mylubancommon.module.GetModuleJob;
import com.selroria.mylubancommon.module2.ModuleType;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Projects: the BIM list and opening a project, its navigation pictures, its construction nodes, project lookups. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.start();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    @Test
    public void listShowsTheEnterprisesProjectsAndOpensOne() throws Exception {
        BIMListFragment fragment = BIMListFragment.newInstance();
        SignedIn.host(fragment);
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.rv_bim_list);
        ProjectListAdapter adapter = (ProjectListAdapter) list.getAdapter();
        // the branch is dept-101-01: its two projects, newest change first
        until(() -> adapter.g().size() == 2 && list.getChildCount() >= 2);
        assertEquals("一号楼土建.SG", ((TextView) list.getChildAt(0).findViewById(R.id.tv_project_name)).getText().toString());
        assertEquals(5002L, (long) ((ProjectEvent.ProjectInfo) adapter.g().get(1)).info.ppid);

        // Clicking the first row opens the navigation page, which receives the project's id and
        // model file uuid as extras.
        list.getChildAt(0).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProjNavigationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5001L, next.getLongExtra("com.luban.ProjNavigationActivity.id", -1));
        assertEquals("model-5001-lbg", next.getStringExtra("com.luban.ProjNavigationActivity..modelfileuuid"));
    }

    @Test
    public void navigationShowsTheProjectsPictures() throws Exception {
        ProjNavigationActivity page = open(ProjNavigationActivity.class, new Intent()
                .putExtra("com.luban.ProjNavigationActivity.id", 5001L).putExtra("com.luban.ProjNavigationActivity.title", "一号楼土建.SG"));
        TextView title = (TextView) page.findViewById(R.id.mtv_title);
        // The title is only checked after it starts with 实体模型, so the text is the one set once the
        // pictures arrived.
        until(() -> title.getText().toString().startsWith("实体模型"));
        assertEquals("实体模型 2023-11-14 10:00", title.getText().toString());
        // model picture and sand table: two pages with their dots
        assertEquals(2, ((android.support.v4.view.ViewPager) page.findViewById(R.id.navigation_vp_photo)).getAdapter().getCount());
        // The vp_mark container holds one dot for each picture page, so its two children match the
        // two pages.
        assertEquals(2, ((android.view.ViewGroup) page.findViewById(R.id.vp_mark)).getChildCount());
    }

    @Test
    public void aSandTablePictureWithoutAModelPictureIsShownAgainFromTheKeptIndex() throws Exception {
        // 5001 without its model picture: the sand table is its only picture
        SignedIn.server.store().find("bvProjExtras", "ppid", "5001").getAsJsonObject("pics").remove("projPic_big");
        Intent intent = new Intent().putExtra("com.luban.ProjNavigationActivity.id", 5001L).putExtra("com.luban.ProjNavigationActivity.title", "一号楼土建.SG");
        TextView first = (TextView) open(ProjNavigationActivity.class, intent).findViewById(R.id.mtv_title);
        until(() -> first.getText().toString().startsWith("沙盘模型"));

        // the next visit shows it from the kept index at once
        ProjNavigationActivity again = open(ProjNavigationActivity.class, intent);
        assertEquals("沙盘模型 2023-11-14 10:00", ((TextView) again.findViewById(R.id.mtv_title)).getText().toString());
        assertEquals(1, ((android.support.v4.view.ViewPager) again.findViewById(R.id.navigation_vp_photo)).getAdapter().getCount());
    }

    /** Taps the module named so in the grid; the activity that tap started. */
    private static Intent tap(RecyclerView grid, String name) throws Exception {
        until(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.tv_function)).getText().toString())) grid.getChildAt(i).performClick();
        }
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void projectPageModulesOpenTheirScreens() throws Exception {
        // The module list must be fetched successfully first, before the grid below is expected to
        // show these names.
        assertTrue(GetModuleJob.fetchModules().isSucc);
        ProjNavigationActivity page = open(ProjNavigationActivity.class, new Intent().putExtra("com.luban.ProjNavigationActivity.id", 5001L)
                .putExtra("com.luban.ProjNavigationActivity.type", 1).putExtra("com.luban.ProjNavigationActivity.title", "一号楼土建.SG")
                .putExtra("hey_deptid", "dept-101-01").putExtra("proj_deptname", "星筑示范一号楼项目部"));
        RecyclerView grid = (RecyclerView) page.findViewById(R.id.rv_function);
        String[][] opens = {{"模型", SGDGraphActivity.class.getName()}, {"构件", CompSearchActivity.class.getName()},
                {"协作", AllCooperationActivity.class.getName()}, {"监控", CameraMonitorActivity.class.getName()},
                {"资料", ProjDocActivity.class.getName()}, {"消耗量", ConsumptionDataActivity.class.getName()},
                {"图纸", DwgFileListActivity.class.getName()}};
        // The module name is the failure message, so a wrong route names the tile that failed.
        for (String[] module : opens) assertEquals(module[0], module[1], tap(grid, module[0]).getComponent().getClassName());
        // the rest under 更多
        RecyclerView more = (RecyclerView) open(AllModuleActivity.class, tap(grid, "更多")).findViewById(R.id.rv_more_module);
        assertEquals(ProjNodeActivity.class.getName(), tap(more, "节点").getComponent().getClassName());
        assertEquals(PatrolRecordActivity.class.getName(), tap(more, "巡检").getComponent().getClassName());
    }

    @Test
    public void nodesListNewestFirstWithTheirDetails() throws Exception {
        ProjNodeActivity page = open(ProjNodeActivity.class, new Intent().putExtra("com.luban.ProjNavigationActivity.id", 5001L));
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.plv_node_list)).getRefreshableView();
        // the refresh header and the two nodes
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The list adapter wraps the node adapter to add the header, so it is unwrapped to index
        // the nodes from 0.
        NodeInfoAdapter adapter = (NodeInfoAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Position 0 is the newest node, 主体封顶.
        assertEquals("主体封顶", ((com.selroria.bimview4phone.events.GetProjNodeListEvent.NodalPointBVMInfo) adapter.getItem(0)).name);

        RelativeLayout pageRoot = (RelativeLayout) page.findViewById(R.id.pro_navigation);
        android.view.View row = adapter.getView(1, null, list);
        // The detail icon of the second node opens the navigation panel. Its text is then read
        // from the page layout, not from the row.
        row.findViewById(R.id.node_detail_ic).performClick();
        assertTrue(adapter.getNavigationView().isShowing());
        TextView detail = (TextView) pageRoot.findViewById(R.id.tv_panel_content);
        assertTrue(detail.getText().toString().contains("备注：基础混凝土浇筑完成"));
        adapter.getNavigationView().hide();
        // Hiding the panel is expected to reset the adapter's static navigating flag.
        assertFalse(NodeInfoAdapter.navigating);
    }

    @Test
    public void projectLookupsKeepToTheEnterprise() throws Exception {
        GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult own = run(new GetProjectInfoByPpidJob(5003), GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult.class);
        assertTrue(own.isSucc);
        assertEquals("城北地铁站项目部", own.projectCoInfo.deptName);
        // Project 6001 is not part of the enterprise, so the lookup fails with error code 1005.
        GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult other = run(new GetProjectInfoByPpidJob(6001), GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult.class);
        assertFalse(other.isSucc);
        assertEquals(1005, other.errCode);

        ProjectEvent.CheckProjectUpdateArg arg = new ProjectEvent.CheckProjectUpdateArg();
        // The check covers a project of the enterprise, one outside it and an unknown ppid.
        // Results are read in request order, with statuses 3, 1 and 0.
        arg.ppids = Arrays.asList(5001, 6001, 9999);
        ProjectEvent.CheckProjectUpdateRes res = run(new CheckProjectUpdateJob(arg), ProjectEvent.CheckProjectUpdateRes.class);
        assertEquals(3, (int) res.projectInfos.get(0).ppStatus);
        assertEquals("土建预算", res.projectInfos.get(0).subtype);
        assertEquals(1, (int) res.projectInfos.get(1).ppStatus);
        assertEquals(0, (int) res.projectInfos.get(2).ppStatus);
    }

    @Test
    public void choosingAProjectFiltersByTheDepartmentsConditions() throws Exception {
        SelectProjectActivity page = open(SelectProjectActivity.class, new Intent()
                .putExtra("type_key", 1).putExtra("select_type", 2).putExtra("SelectProjectActivity.deptId", "dept-101-01"));
        until(() -> page.findViewById(R.id.rv_bim_list) != null);
        ProjectListAdapter adapter = (ProjectListAdapter) ((RecyclerView) page.findViewById(R.id.rv_bim_list)).getAdapter();
        until(() -> adapter.g().size() == 2);
        // The right button of the top bar opens the filter panel, and the wait that follows looks
        // for its search field.
        page.findViewById(R.id.topbar_select_proj).findViewById(R.id.ib_right2).performClick();
        until(() -> page.findViewById(R.id.et_search) != null);
        // Opening the panel caches the department's filter groups under PROJ. The first group has
        // type 102, and its third entry has the key 钢筋预算.
        Common.DynamicGroup subTypes = FilterCache.getInstance().getGroups(ModuleType.PROJ, "dept-101-01").get(0);
        assertEquals(102, (int) subTypes.type);
        assertEquals("钢筋预算", subTypes.list.get(2).key);

        // a name in the panel narrows the list
        ((EditText) page.findViewById(R.id.et_search)).setText("钢筋");
        // Applying the filter with 钢筋 narrows the list to the single project 5002.
        page.findViewById(R.id.btn_yes_filter).performClick();
        until(() -> adapter.g().size() == 1);
        assertEquals(5002L, (long) ((ProjectEvent.ProjectInfo) adapter.g().get(0)).info.ppid);
    }
}
