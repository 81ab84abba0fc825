/*
 * Robolectric tests of the material record screen, the component materials fragment and the
 * dynamics fragment, with its paging and filter jobs. SignedIn.start and stop bracket each test.
 * Screens are opened or fragments are hosted through the SignedIn helpers, and until waits for
 * their asynchronous loads. Results are checked on adapters, toasts, started intents and job
 * results. The dynamics tests also change the store or call the jobs directly, so they cover what
 * the fragment shows as well as the queries behind it.
 */
package com.selroria.bimview4phone.consumption;

import static com.selroria.libco.SignedIn.host;
import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.server;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;

import com.chad.library.a.a.c_2;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.MaterialsInfoEvent;
import com.selroria.bimview4phone.jobs.GetDyFilterConditionJob;
import com.selroria.bimview4phone.jobs.GetDynamicStateJob;
import com.selroria.bimview4phone.ui.activity.MaterialsInfoActivity;
import com.selroria.bimview4phone.ui.activity.ProjDocActivity;
import com.selroria.bimview4phone.ui.fragment.MaterialsFragment;
import com.selroria.bimview4phone.ui.fragment.MyDynamicStateFragment;
import com.selroria.libco.SignedIn;
import com.selroria.libmodulebridge.events.GetDynamicStateEvent;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A material's record by its columns, a component's material groups, and the enterprise's document dynamics. */
@RunWith(RobolectricTestRunner.class)
public class MaterialsAndDynamicsTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.start();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    private static PullToRefreshExpandableListView materials(String id) {
        // Opens the material screen for project 5001 and the given material id. It returns the
        // pull-to-refresh wrapper, which callers unwrap or only need for the load to start.
        Activity screen = open(MaterialsInfoActivity.class, new Intent().putExtra("MaterialsInfoActivity.ppid", 5001).putExtra("MaterialsInfoActivity.id", id));
        return (PullToRefreshExpandableListView) screen.findViewById(R.id.elv_materials_info);
    }

    @Test
    public void materialRecordGroupsShownColumnsCustomValuesAndAttachments() throws Exception {
        ExpandableListView list = materials("mat-1").getRefreshableView();
        // The record is shown in three groups: the columns, the custom values and the attachments.
        until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 3);
        // the remark column is hidden
        assertEquals(5, list.getExpandableListAdapter().getChildrenCount(0));
        // The custom value in group 1 reads 合格.
        assertEquals("合格", ((MaterialsInfoEvent.MaterialsChildEntity) list.getExpandableListAdapter().getChild(1, 0)).value);
        // The attachment in group 2 carries its file name.
        assertEquals("质保书.pdf", ((MaterialsInfoEvent.MaterialsChildEntity) list.getExpandableListAdapter().getChild(2, 0)).attachment.fileName);

        // the refusal is shown by the app's error handler
        materials("mat-9");
        // The error arrives asynchronously, so the test waits for the toast instead of checking it
        // right away.
        until(() -> "材料不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void componentMaterialsOpenWithTheFirstGroupExpanded() throws Exception {
        // A fragment for project 5001 on floor 1F and the component h-1001.
        MaterialsFragment fragment = MaterialsFragment.newInstance(5001, "1F", "h-1001");
        // host attaches the fragment so that getView returns its layout.
        host(fragment);
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.smr_recyclerview);
        // The list is expected to grow to four items once loaded with its first group expanded.
        until(() -> ((c_2<?>) list.getAdapter()).g().size() == 4);
    }

    @Test
    public void dynamicsListTheEnterprisesTrendsAndPageAfterTheLast() throws Exception {
        // With these arguments the fragment lists the trends of the whole enterprise.
        MyDynamicStateFragment fragment = MyDynamicStateFragment.newInstance(null, "", false);
        host(fragment);
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.lv_dynamic_list);
        until(() -> ((c_2<?>) list.getAdapter()).g().size() == 2);
        GetDynamicStateEvent.Trends first = (GetDynamicStateEvent.Trends) ((c_2<?>) list.getAdapter()).g().get(0);
        assertEquals("施工说明.pdf", first.docNames);

        // The next page is requested with the last shown trend as the cursor: its username, update
        // time and ppid, and a page size of 12.
        GetDynamicStateEvent.SearchAllTrendsQueryParam next = new GetDynamicStateEvent.SearchAllTrendsQueryParam();
        next.count = 12;
        next.lastUsername = first.username;
        next.lastUploadTime = first.updateTime;
        // ppid is narrowed to int for the parameter; that cast is exact only while the value fits
        // in an int.
        next.lastPpid = (int) first.ppid;
        GetDynamicStateEvent.TrendsResult page = run(new GetDynamicStateJob(next), GetDynamicStateEvent.TrendsResult.class);
        // Only one trend lies after the cursor.
        assertEquals(1, page.trends.size());
        assertEquals("zhangsan", page.trends.get(0).username);
    }

    @Test
    public void aTrendWithoutADocsListOpensItsProjectsDocuments() throws Exception {
        // Removes the docs list from the first stored trend before the fragment loads, so its row
        // has no documents to open.
        server.store().list("trends").get(0).getAsJsonObject().remove("docs");
        MyDynamicStateFragment fragment = MyDynamicStateFragment.newInstance(null, "", false);
        host(fragment);
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.lv_dynamic_list);
        until(() -> ((c_2<?>) list.getAdapter()).g().size() == 2);
        list.getChildAt(0).performClick();
        // The project documents screen is started from the application context, so the start is
        // read from the application's shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProjDocActivity.class.getName(), next.getComponent().getClassName());
        // A default of -1 tells a missing extra apart from the expected project id 5001.
        assertEquals(5001, next.getLongExtra("com.luban.ProjNavigationActivity.id", -1));
    }

    @Test
    public void dynamicsFilterOffersTheEnterprisesProjectsAndNarrowsTheList() throws Exception {
        FilterConditionEvent.DynamicFilterParam param = new FilterConditionEvent.DynamicFilterParam();
        param.groupKey = 609;
        param.deptId = 101;
        // The filter job returns groups; the first one lists the projects offered for the
        // enterprise.
        Common.DynamicGroup projects = run(new GetDyFilterConditionJob(param), FilterConditionEvent.FilterResult.class).dynamicGroups.get(0);
        // The list starts with a 全部 entry, so index 1 is the first real project.
        assertEquals("[全部, 地铁站主体结构, 一号楼土建, 一号楼钢筋, 南湖大桥主桥]", projects.list.stream().map(i -> i.name).collect(Collectors.toList()).toString());

        MyDynamicStateFragment fragment = MyDynamicStateFragment.newInstance(null, "", false);
        host(fragment);
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.lv_dynamic_list);
        until(() -> ((c_2<?>) list.getAdapter()).g().size() == 2);
        Common.DynamicGroupParam subway = new Common.DynamicGroupParam();
        // The filter is built from the returned group's type and the key of its entry at index 1.
        subway.type = projects.type;
        subway.value = new Common.DynamicItemParam();
        subway.value.key = projects.list.get(1).key;
        // Updating the search parameters reloads the list, which narrows from two trends to one.
        fragment.updateSearchParams(new ArrayList<>(Arrays.asList(subway)), "");
        until(() -> ((c_2<?>) list.getAdapter()).g().size() == 1);
        assertEquals("zhangsan", ((GetDynamicStateEvent.Trends) ((c_2<?>) list.getAdapter()).g().get(0)).username);
    }
}
