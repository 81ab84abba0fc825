/*
 * Runs the output-value screens under Robolectric against one StubServer per class, signing in
 * before each test and closing every screen after it. Each test starts a screen, lets Boss.until
 * run the main looper until the job results show, then checks texts, map markers or adapter rows.
 * The helpers list and names find a time tab's OutputTypeFragment and read its rows in adapter
 * order, which is how the node-list test checks sorting.
 */
package com.selroria.libboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.selroria.libboss.events.OutPutGeneralEvent;
import com.selroria.libboss.events.SpecificOutputParam;
import com.selroria.libboss.job.GetDeptLocInfosJob;
import com.selroria.libboss.ui.activity.ChildOutputActivity;
import com.selroria.libboss.ui.activity.OutPutGeneralActivity;
import com.selroria.libboss.ui.adapter.FundsAdapter;
import com.selroria.libboss.ui.fragment.OutputTypeFragment;
import com.selroria.myluban.Screens;
import com.selroria.mylubancommon.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** Output value: the year board with the departments' map, the list per node and time, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OutputTest {
    /**
     * All tests of the class share this server and whatever it stores.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() {
        Backend.signIn(server);
    }

    @After
    public void close() {
        // Gives job results still in flight a last pass on the main looper before the screens
        // close.
        Screens.pass(100);
        Screens.closeAll();
    }

    @Test
    public void yearBoardShowsTotalsAndMarkersPerZoomLevel() {
        OutPutGeneralActivity board = Screens.start(OutPutGeneralActivity.class, new Intent());
        // The totals arrive by job, so wait for the planned figure first; 6,300 of 8,900 is 70.8
        // %, shown rounded as 71%.
        Boss.until(() -> Screens.texts(board).contains("8,900"));
        assertTrue(Screens.texts(board).containsAll(Arrays.asList("6,300", "71%")));
        AMap map = ((MapView) board.findViewById(R.id.mapView)).getMap();
        Boss.until(() -> map.getMapScreenMarkers().size() == 1); // 江苏省; 广东省 is below this small view
        // zoomed in on Nanjing the markers are by county: 建邺区 and 鼓楼区
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.04, 118.75), 9));
        assertEquals(2, map.getMapScreenMarkers().size());
    }

    @Test
    public void departmentMarkersGroupByProvinceCityAndCounty() {
        // Runs the job directly, with no screen; Backend.run hands back its result event of the
        // given class.
        OutPutGeneralEvent.GetAllDeptLocationInfoResult res = Backend.run(new GetDeptLocInfosJob(1), OutPutGeneralEvent.GetAllDeptLocationInfoResult.class);
        assertTrue(res.isSucc);
        // Four departments come back, and the marker groups under keys 1, 2 and 3 grow from 2 to 3
        // to 4 as the level gets finer, so the finest level has one group per department.
        assertEquals(4, res.infoList.size());
        assertEquals(2, res.markers.get(1).size());
        assertEquals(3, res.markers.get(2).size());
        // the department without a county is placed by its city
        assertEquals(4, res.markers.get(3).size());
    }

    /** The list of the screen's tab of the time type. */
    static RecyclerView list(ChildOutputActivity screen, int timeType) {
        // Each time type has its own OutputTypeFragment, so the tab is picked by its timeType
        // argument.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof OutputTypeFragment && f.getArguments().getInt("timeType") == timeType) {
                return f.getView().findViewById(R.id.output_type_rv);
            }
        }
        // With no tab of that type, names fails on the null list.
        return null;
    }

    static List<String> names(ChildOutputActivity screen, int timeType) {
        List<String> names = new ArrayList<>();
        // The total row has no node name, which is why every expected list starts with null.
        for (SpecificOutputParam.MnodeFundsInfo row : ((FundsAdapter) list(screen, timeType).getAdapter()).g()) names.add(row.nodeName);
        return names;
    }

    @Test
    public void nodeListSortsByCompletionSearchesAndOpensChildNode() throws Exception {
        Intent intent = new Intent().putExtra("node_name", "星筑示范建设集团").putExtra("time_type", 6).putExtra("activity_type", 1);
        ChildOutputActivity screen = Screens.start(ChildOutputActivity.class, intent);
        FundsAdapter year = (FundsAdapter) list(screen, 6).getAdapter();
        Boss.until(() -> year.g().size() == 4);
        // total (89 000 000 planned), then by completion: 9/9, 54/80, nothing
        assertEquals(Arrays.asList(null, "华南分公司", "华东分公司", "集团总部大楼项目部"), names(screen, 6));
        assertEquals(89000000d, year.g().get(0).allPlanMoney, 0.1);
        // last month: both at 0 % come in pinyin order
        assertEquals(Arrays.asList(null, "华东分公司", "华南分公司", "集团总部大楼项目部"), names(screen, 1));

        ((EditText) screen.findViewById(R.id.edt_search_name)).setText("华南");
        // Typing a search key filters the year tab at once, leaving the total row and the one
        // matching node.
        assertEquals(Arrays.asList(null, "华南分公司"), names(screen, 6));
        ((EditText) screen.findViewById(R.id.edt_search_name)).setText("");

        Boss.tapRow(list(screen, 6), R.id.tv_funds_name, "华东分公司", 0);
        // The tap only yields the started intent; it is checked, then opened as a screen with
        // Screens.open.
        Intent child = Screens.nextStarted(1000);
        // The default here is 0, so -1 shows the extra was set.
        assertEquals(-1, child.getIntExtra("node_type_id", 0));
        ChildOutputActivity org = (ChildOutputActivity) Screens.open(child);
        // The child screen loads its own list: a total row and two project departments.
        Boss.until(() -> list(org, 6).getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList(null, "星筑示范一号楼项目部", "城北地铁站项目部"), names(org, 6));
    }
}
