/*
 * Exercises three shared views against a fresh host activity built before each test. A TreeAdapter
 * builds a tree from annotated Org objects, and tapping rows expands or collapses branches. A date
 * dialog opened on a mid-month timestamp in month mode reports the whole month and is then
 * dismissed; its listener writes to a static queue that the test polls. A FilterController runs a
 * FilterConditionJob, shows the resulting groups in a FilterPanel and passes the chosen item to
 * its callback. A second load for the same department must not run the job again.
 */
package com.selroria.mylubancommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.helper.FilterController;
import com.selroria.mylubancommon.jobs.FilterConditionJob;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.ui.view.FilterPanel;
import com.selroria.mylubancommon.ui.view.date.DateSelectDialog;
import com.selroria.mylubancommon.ui.view.date.WheelMainFragment;
import com.selroria.mylubancommon.ui.view.treeview.Label;
import com.selroria.mylubancommon.ui.view.treeview.NodeId;
import com.selroria.mylubancommon.ui.view.treeview.ParentId;
import com.selroria.mylubancommon.ui.view.treeview.TreeAdapter;
import com.selroria.mylubancommon.ui.view.treeview.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shared views: the tree list, the date wheels dialog and the filter panel with its controller. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Replaced before every test, so views never share an activity across tests.
     */
    LbBaseActivity host;

    @Before
    public void openHost() {
        host = Robolectric.buildActivity(LbBaseActivity.class).setup().get();
    }

    /**
     * TreeAdapter reads the node id, parent id and label from the fields carrying these
     * annotations. In the test data, nodes whose parentId is 0 (ids 1 and 4) appear at the top
     * level.
     */
    static class Org {
        @NodeId long id;
        @ParentId long parentId;
        @Label String name;

        Org(long id, long parentId, String name) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
        }
    }

    /**
     * Collects the labels of the rows the adapter currently exposes, in order. The assertions show
     * that getCount covers only visible rows, so collapsed children are left out.
     */
    static List<String> labels(TreeAdapter<?> adapter) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) labels.add(((TreeNode) adapter.getItem(i)).getLabel());
        return labels;
    }

    @Test
    public void treeExpandsAndCollapsesOnTap() throws Exception {
        ListView list = new ListView(host);
        final List<String> clicked = new ArrayList<>();
        // With these arguments, the first listing shows both roots and the first child level: 集团,
        // 华东分公司, 设计院. The grandchild 一号楼项目部 stays hidden.
        TreeAdapter<Org> adapter = new TreeAdapter<Org>(list, host, Arrays.asList(new Org(1, 0, "集团"), new Org(2, 1, "华东分公司"),
                new Org(3, 2, "一号楼项目部"), new Org(4, 0, "设计院")), 1, 0) {
            // Builds a fresh TextView for every row and ignores convertView. The test reads the
            // adapter's items, not the views.
            public View getItemView(TreeNode node, int position, View convertView, ViewGroup parent) {
                TextView view = new TextView(host);
                view.setText(node.getLabel());
                return view;
            }
        };
        // Records the label of every tapped node, whether the tap expands or collapses it.
        adapter.setOnNodeClickListener((node, position, flatIndex) -> clicked.add(node.getLabel()));
        list.setAdapter(adapter);
        assertEquals("[集团, 华东分公司, 设计院]", labels(adapter).toString());
        // Position 1 is 华东分公司. Tapping it inserts its child right after it, ahead of 设计院.
        list.performItemClick(null, 1, 1);
        assertEquals("[集团, 华东分公司, 一号楼项目部, 设计院]", labels(adapter).toString());
        // Collapsing the root collapses its branch too, so expanding it again shows one level.
        list.performItemClick(null, 0, 0);
        assertEquals("[集团, 设计院]", labels(adapter).toString());
        // Expanding the root again shows its direct child only, not the grandchild seen before.
        list.performItemClick(null, 0, 0);
        assertEquals("[集团, 华东分公司, 设计院]", labels(adapter).toString());
        // One entry per tap: one for the branch and two for the root, because collapsing counts as
        // a tap too.
        assertEquals("[华东分公司, 集团, 集团]", clicked.toString());
    }

    /**
     * Static, so the static DateListener can reach it. poll() returns null on an empty queue
     * instead of blocking, so a missing callback fails the assertion rather than hanging the test.
     */
    static final BlockingQueue<String> picked = new LinkedBlockingQueue<>();

    static class DateListener implements DateSelectDialog.DateSelectListener {
        /**
         * Each selection is queued as type, display text, start and end, with both stamps
         * formatted by DateUtils.
         */
        public void onDateSelected(WheelMainFragment.DateType dateType, String displayText, long startStamp, long endStamp) {
            picked.add(dateType + " " + displayText + " " + com.selroria.mylubancommon.util.DateUtils.formatTimeMillis(startStamp, true)
                    + " ~ " + com.selroria.mylubancommon.util.DateUtils.formatTimeMillis(endStamp, true));
        }

        public void onDismissed() {
            picked.add("dismissed");
        }
    }

    @Test
    public void monthPickedOnTheWheelsCoversTheWholeMonth() {
        // A timestamp inside February 2024. Because 2024 is a leap year, the month picked from it
        // must end on the 29th at 23:59:59.
        long feb10 = com.selroria.mylubancommon.util.DateUtils.parseDateTime("2024-02-10 08:30:00");
        new DateSelectDialog.Builder(host.getSupportFragmentManager()).setDateType(WheelMainFragment.DateType.MONTH)
                .setInit(true).setStartStamp(feb10).setEndStamp(feb10).setListener(new DateListener()).build();
        Backend.idle();
        // The builder shows the dialog through the fragment manager under the tag
        // "DateSelectDialog", which is how the test finds it after idling.
        DateSelectDialog dialog = (DateSelectDialog) host.getSupportFragmentManager().findFragmentByTag("DateSelectDialog");
        // Confirming queues exactly one selection, which poll() then removes.
        dialog.getView().findViewById(R.id.tv_positive).performClick();
        assertEquals("MONTH 2024年02月 2024-02-01 00:00:00 ~ 2024-02-29 23:59:59", picked.poll());
        // After idling, the only entry left must be the dismissal. That means onDismissed arrives
        // after the selection, and no second selection is queued.
        Backend.idle();
        assertEquals("[dismissed]", picked.toString());
    }

    @Test
    public void filterConditionsAreLoadedOnceAndApplied() {
        // Counts calls to filter(). An AtomicInteger keeps the count correct even if the job runs
        // on another thread.
        final AtomicInteger loads = new AtomicInteger();
        RelativeLayout container = new RelativeLayout(host);
        host.setContentView(container);
        // The panel adds its content to the container only once results arrive. The wait loop
        // below depends on this.
        FilterPanel panel = new FilterPanel(host, container, ModuleType.BBS);
        final List<String> applied = new ArrayList<>();
        FilterConditionEvent.BaseFilterRequestParam param = new FilterConditionEvent.BaseFilterRequestParam();
        // The job copies this department id into result.depId, and the controller's cache is
        // checked against that department.
        param.deptId = "dept-101-01";
        FilterController controller = new FilterController(ModuleType.BBS).setFilterView(panel).setRequestParam(param)
                .setSearchJob(new FilterConditionJob(param) {
                    // Returns one group named 状态 with three items whose keys are "", "1" and "2".
                    protected FilterConditionEvent.FilterResult filter(Object arg) {
                        loads.incrementAndGet();
                        Common.DynamicGroup state = new Common.DynamicGroup();
                        state.type = 0;
                        state.name = "状态";
                        state.list = Arrays.asList(new Common.DynamicItem("", "全部"), new Common.DynamicItem("1", "进行中"),
                                new Common.DynamicItem("2", "已完成"));
                        FilterConditionEvent.FilterResult result = new FilterConditionEvent.FilterResult();
                        result.isSucc = true;
                        result.depId = ((FilterConditionEvent.BaseFilterRequestParam) arg).deptId;
                        result.dynamicGroups = Arrays.asList(state);
                        return result;
                    }
                })
                .setCallback((params, isChecked) -> applied.add(params.groupParamList.get(0).value.key + " " + isChecked));
        controller.load();
        // Idles for up to 20 seconds until the panel shows up. If it never does, findViewById
        // returns null and the test fails on the next step.
        long end = System.currentTimeMillis() + 20000;
        while (container.getChildCount() == 0 && System.currentTimeMillis() < end) Backend.idle();
        ExpandableListView conditions = container.findViewById(R.id.elv_filter);
        // Once group 0 is expanded, the flat positions are 0 for the group header, then 1 全部, 2
        // 进行中 and 3 已完成. Clicking position 3 therefore selects key "2".
        conditions.expandGroup(0);
        conditions.performItemClick(null, 3, 0);
        container.findViewById(R.id.btn_yes_filter).performClick();
        Backend.idle();
        assertEquals("[2 true]", applied.toString());
        assertTrue(controller.isFilterChecked());
        // Conditions of the department are cached: opening the panel again loads nothing.
        controller.load();
        Backend.idle();
        // The job still ran only once, so the second load was answered from the cache.
        assertEquals(1, loads.get());
    }
}
