/*
 * Tests the model screens. openModel opens SGDGraphActivity with the extras the project page
 * passes and returns only after GraphSurfaceView reports its model file loaded. The tests then
 * read components from the view, dispatch touch events to it or click its buttons. tap builds a
 * down and up pair at one point, and bubble finds a bubble's button by its label. The other tests
 * start CompLocationActivity from a StartupParam and GraphNodeDetailActivity from a node row
 * fetched with GetProjNodeListJob.
 */
package com.selroria.bimview4phone.bim;

import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetProjNodeListEvent;
import com.selroria.bimview4phone.jobs.GetProjNodeListJob;
import com.selroria.bimview4phone.ui.activity.CompInformationActivity;
import com.selroria.bimview4phone.ui.activity.CompLocationActivity;
import com.selroria.bimview4phone.ui.activity.GraphNodeDetailActivity;
import com.selroria.bimview4phone.ui.activity.SGDGraphActivity;
import com.selroria.libco.SignedIn;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.graph.GraphSurfaceView;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model screens on the renderer's stand-in: the project's model, a tap on a component, locating one, a node's model. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.start();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    /** The model screen as the project page (模型) opens it for 一号楼土建. */
    private static SGDGraphActivity openModel() throws Exception {
        SGDGraphActivity page = open(SGDGraphActivity.class, new Intent()
                .putExtra("com.luban.ProjNavigationActivity.projname", "一号楼土建")
                .putExtra("com.luban.ProjNavigationActivity.id", 5001L)
                .putExtra("com.luban.ProjNavigationActivity.type", 1)
                .putExtra("com.luban.ProjNavigationActivity.subtype", "土建预算")
                .putExtra("hey_deptid", "dept-101-01")
                .putExtra("com.luban.ProjNavigationActivity..modelfileuuid", "model-5001-lbg")
                .putExtra("proj_deptname", "星筑示范一号楼项目部")
                .putExtra("proj_ducid", 1)
                .putExtra("is_proj_navigation_enter", true));
        GraphSurfaceView graph = (GraphSurfaceView) page.findViewById(R.id.gf_surfaceView);
        // Every caller gets the page only after the model has loaded, so component lookups and
        // taps hit a ready view.
        until(() -> graph.isModelFileLoadFinished());
        return page;
    }

    /**
     * Both events share the down time t, and the up comes 50 ms after it at the same point, which
     * makes a short single tap with no movement.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theProjectsModelIsDownloadedAndItsFirstFloorLoaded() throws Exception {
        SGDGraphActivity page = openModel();
        // The floor label shows that 1F was the floor loaded first, and component 1 of that floor
        // is KZ1.
        assertEquals("当前选择：1F层", ((TextView) page.findViewById(R.id.tv_floor_current)).getText().toString());
        assertEquals("KZ1", ((GraphSurfaceView) page.findViewById(R.id.gf_surfaceView)).getCompInfo(1).compName);
    }

    @Test
    public void aTapOnAComponentOpensItsInformation() throws Exception {
        SGDGraphActivity page = openModel();
        // the stand-in lays 1F's three components on a 2x2 grid: h-1001 is the top left cell
        View graph = page.findViewById(R.id.gf_surfaceView);
        // A quarter of the width and height is the centre of the top-left cell of a 2x2 grid. For
        // example, a 400 by 400 view is tapped at (100, 100).
        tap(graph, graph.getWidth() / 4f, graph.getHeight() / 4f);
        ViewGroup bubbles = (ViewGroup) page.findViewById(R.id.content_container);
        // A one-element array lets the lambda store the bubble it found, because a lambda may only
        // capture effectively final locals.
        View[] info = new View[1];
        until(() -> (info[0] = bubble(bubbles, page.getString(R.string.bubble_comp_info))) != null);
        info[0].findViewById(R.id.ibtn_self).performClick();
        // The intent is read from the page's own shadow, since the bubble starts the activity from
        // the page.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(CompInformationActivity.class.getName(), next.getComponent().getClassName());
        // The component is sent as a serializable extra, and its guid is the tapped handle.
        GraphDefine.CompInfo comp = (GraphDefine.CompInfo) next.getSerializableExtra("compinfo");
        assertEquals("h-1001", comp.guid);
        assertEquals("KZ1", comp.compName);
    }

    @Test
    public void theSelectionModeButtonShowsOnePictureInPointModeBeforeAndAfterAreaMode() throws Exception {
        View button = openModel().findViewById(R.id.cbtn_comp_sel_mode).findViewById(R.id.ibtn_self);
        // The resource id the background was built from stands for the picture, so two toggles
        // must bring back the first id.
        int first = shadowOf(button.getBackground()).getCreatedFromResId();
        button.performClick();
        button.performClick();
        assertEquals(first, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    /** The button of the shown bubble with that label. */
    private static View bubble(ViewGroup parent, String label) {
        // Checks each child's tv_component label and returns that child's component_imgBtn, or
        // null when no shown bubble has the label.
        for (int i = 0; i < parent.getChildCount(); i++) {
            TextView text = (TextView) parent.getChildAt(i).findViewById(R.id.tv_component);
            if (text != null && text.getText().toString().equals(label)) return parent.getChildAt(i).findViewById(R.id.component_imgBtn);
        }
        return null;
    }

    @Test
    public void locatingAComponentSelectsItAndShowsOnlyIt() throws Exception {
        // as the component tree builds it for the name KZ1 under 1F, 柱, 框架柱 (two of 1F's three components)
        CompLocationActivity.StartupParam param = new CompLocationActivity.StartupParam();
        // The project info repeats the department, project, subtype and model file used by
        // openModel, so both screens load the same model.
        param.projInfo = new CreateCollaborationEvent.ProjInfo("dept-101-01", 5001, "1", "一号楼土建", "星筑示范一号楼项目部", "土建预算", "model-5001-lbg");
        param.aliasName = "1F";
        param.floor = "1F";
        // fromCache false makes the screen build its selection from compSubclasses and compParam.
        param.fromCache = false;
        param.compSubclasses = Collections.singletonList(new Common.CompnameSubcompclass("KZ1", "框架柱", "柱"));
        param.compParam = new Common.CompnameParam();
        param.compParam.ppid = 5001;
        param.subType = "土建预算";
        param.modelFileUuid = "model-5001-lbg";
        param.ducId = 1;
        CompLocationActivity page = open(CompLocationActivity.class, new Intent().putExtra("startup_param", param)
                .putExtra("proj_ducid", 1).putExtra("isRelation", false).putExtra("addOrEdit", true));
        GraphSurfaceView graph = (GraphSurfaceView) page.findViewById(R.id.gf_surfaceView);
        until(() -> graph.isModelFileLoadFinished());
        // Selection follows component order: h-1001, then h-1002.
        List<GraphDefine.CompInfo> selected = graph.getCurSelGraphCompInfo();
        assertEquals(2, selected.size());
        assertEquals("h-1001", selected.get(0).guid);
        assertEquals("h-1002", selected.get(1).guid);
        // the other component (KL1) is hidden
        assertTrue(graph.treeHasInvisableNode(5));
    }

    @Test
    public void aNodeRowOpensTheNodesModel() throws Exception {
        // as the node list builds it for its first row
        GetProjNodeListEvent.NodalPointSearchBVMParam search = new GetProjNodeListEvent.NodalPointSearchBVMParam();
        search.ppid = 5001;
        // An empty search key with a count of 12 asks for the node list unfiltered, and the test
        // uses its first row.
        search.searchKey = "";
        search.count = 12;
        GetProjNodeListEvent.NodalPointBVMInfo node = run(new GetProjNodeListJob(search), GetProjNodeListEvent.ProNodeInfoRes.class).proNodeInfos.get(0);
        GraphNodeDetailActivity page = open(GraphNodeDetailActivity.class, new Intent()
                .putExtra(GraphNodeDetailActivity.NODE_INFO_KEY, node.modelInfo)
                .putExtra("luban.nodename", node.name)
                .putExtra("luban.ppid", 5001L)
                .putExtra("proj_ducid", 12));
        GraphSurfaceView graph = (GraphSurfaceView) page.findViewById(R.id.node_surfaceView);
        until(() -> graph.isModelFileLoadFinished());
        // The seek bar is expected to be visible once the node's model has loaded.
        assertEquals(View.VISIBLE, page.findViewById(R.id.seekBar).getVisibility());
        assertEquals("WB1", graph.getCompInfo(1).compName);
    }
}
