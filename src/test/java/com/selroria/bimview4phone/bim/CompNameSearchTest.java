/*
 * Checks the component name search across floors, using a signed-in session from SignedIn. The
 * test adds columns on 3F to 8F to the server's store, searches for KZ on the search screen and
 * waits for seven floor groups. The first five groups arrive with names, and the later ones hold a
 * load-more row until opened. Picking 8F whole has to load its name and handle before the
 * attribute screen opens.
 */
package com.selroria.bimview4phone.bim;

import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.server;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.activity.BVSearchActivity;
import com.selroria.bimview4phone.ui.activity.CompInformationActivity;
import com.selroria.bimview4phone.ui.activity.CompSearchActivity;
import com.selroria.bimview4phone.ui.adapter.CompSearchAdapter;
import com.selroria.libco.SignedIn;
import com.selroria.mylubancommon.events.DynamicGroupEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.helper.SearchEnums;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The component search by name: floors past the first five load their names when opened or picked whole. */
@RunWith(RobolectricTestRunner.class)
public class CompNameSearchTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.start();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    @Test
    public void floorsPastTheFirstFiveLoadTheirNamesAndAWholeFloorOpensItsComponent() throws Exception {
        // KZ1 on 1F and one column on each of 3F..8F: seven floors, the first five come with their names
        for (int f = 3; f <= 8; f++) {
            // Each store row has project id 5001 and follows one pattern: for f = 3 it gets floor
            // 3F, handle h-3001 and name KZ3, up to 8F, h-8001 and KZ8.
            JsonObject c = new JsonObject();
            c.addProperty("ppid", 5001);
            c.addProperty("floor", f + "F");
            c.addProperty("handle", "h-" + f + "001");
            c.addProperty("compClass", "柱");
            c.addProperty("subClass", "框架柱");
            c.addProperty("compName", "KZ" + f);
            server.store().add("bvComps", c);
        }
        BVSearchActivity page = open(BVSearchActivity.class, new Intent().putExtra("TopBar.searchType", SearchEnums.SearchType.SEARCH_COMP)
                .putExtra("CompSearchActivity.search_comp_arg", new DynamicGroupEvent.CompConditionParam(5001, 1))
                .putExtra("CompSearchActivity.compInitArgs", new CompSearchActivity.CompInitArgs(5001, 1, "土建预算", "一号楼土建.SG", "model-5001-lbg", "dept-101-01")));
        EditText key = (EditText) page.findViewById(R.id.edt_search_topbar);
        key.setText("KZ");
        // Sends the query as the keyboard's search key would.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> page.findViewById(R.id.pulltorefresh_list) != null);
        ExpandableListView list = ((PullToRefreshExpandableListView) page.findViewById(R.id.pulltorefresh_list)).getRefreshableView();
        until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 7);
        CompSearchAdapter adapter = (CompSearchAdapter) list.getExpandableListAdapter();
        // Group 4 is 6F, the fifth floor group, so it already holds its name.
        assertEquals("KZ6", ((CompSearchAdapter.GroupItem) adapter.getGroup(4)).children.get(0).compName);
        // Group 5 (7F) holds a single child of type 1, the load-more row, instead of names.
        assertEquals(1, ((CompSearchAdapter.GroupItem) adapter.getGroup(5)).children.get(0).type);

        // opening 7F loads its page of names in place of the load-more row
        adapter.getGroupView(5, false, null, list).findViewById(R.id.iv_expand).performClick();
        // The group view is built straight from the adapter and its expand icon clicked, so no
        // scrolling is needed. The wait ends once 7F's first child is no longer the load-more row.
        until(() -> ((CompSearchAdapter.GroupItem) adapter.getGroup(5)).children.get(0).type != 1);
        assertEquals("KZ7", ((CompSearchAdapter.GroupItem) adapter.getGroup(5)).children.get(0).compName);

        // 8F picked whole, then its attributes: its name is loaded, then its one handle, then the screen opens
        page.findViewById(R.id.ib_mulSel).findViewById(R.id.ibtn_self).performClick();
        // Multi-select was switched on just above; checking group 6 (8F) picks the whole floor
        // while its names are still unloaded.
        adapter.getGroupView(6, false, null, list).findViewById(R.id.iv_group_check).performClick();
        page.findViewById(R.id.ib_compAttr).findViewById(R.id.ibtn_self).performClick();
        // Waits until a started activity is recorded; peek leaves it in place for the get on the
        // next line.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CompInformationActivity.class.getName(), next.getComponent().getClassName());
        // Only one component is picked, and it is passed whole; its guid h-8001 and name KZ8 show
        // that 8F's name and handle were fetched before the screen opened.
        GraphDefine.CompInfo comp = (GraphDefine.CompInfo) next.getSerializableExtra("compinfo");
        assertEquals("h-8001", comp.guid);
        assertEquals("KZ8", comp.compName);
    }
}
