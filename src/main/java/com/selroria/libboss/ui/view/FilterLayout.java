/*
 * Holds the filter panel's switch nodes and, once loaded, its project tree nodes, together with a
 * snapshot of their states at the last confirm. Reset and confirm act on the live nodes. Confirm
 * turns them into a query condition and a list of checked project ids, then takes a new snapshot,
 * and onClosed writes that snapshot back so unconfirmed changes are dropped. The panel adds itself
 * to the parent from a posted runnable, so it is not yet attached when the constructor returns.
 * setNodeTree may run later; until then every project step is skipped.
 */
package com.selroria.libboss.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.multilevel.treelist.a_2;
import com.selroria.libboss.R;
import com.selroria.libboss.events.ProblemEntity;
import com.selroria.libboss.ui.adapter.ProblemFilterAdapter;
import com.selroria.libboss.ui.adapter.ProjectFilterAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 整改列表的侧边筛选面板：只看我关注的、项目分类(702)/问题状态(703)/项目状态(704)开关，及机构项目树
 * （勾选的工程）。Built by GetProblemConditionJob, it adds itself to the given parent.
 */
public class FilterLayout extends LinearLayout {
    /**
     * A node joins filterNodes when its d() or c() is one of these ids. Only those matched on d()
     * get a start state here, are counted by confirm and are read by checkedKeys.
     */
    private static final List<String> GROUP_IDS = Arrays.asList("702", "703", "704");
    // 项目树中工程节点的 id 为 "2-ppid"
    private static final String PROJECT_PREFIX = "2-";

    /**
     * List order: the follow switch first when present, then the matching groupTree nodes in their
     * original order.
     */
    private final List<a_2> filterNodes = new ArrayList<>();
    private final ProblemFilterAdapter filterAdapter;
    private final RecyclerView projectList;
    private ProjectFilterAdapter projectAdapter;
    /**
     * Null until setNodeTree runs; each step that touches the tree checks projectNodes or
     * projectAdapter first.
     */
    private List<a_2> projectNodes;
    /**
     * Null in the mine view. Reset turns every switch on except this one, and confirm reads it as
     * false when null.
     */
    private a_2 followNode;
    private OnConfirmListener onConfirmListener;
    // 上次确认时的勾选状态，未确认就关闭面板时恢复
    private final Map<a_2, Object> confirmed = new HashMap<>();

    public interface OnConfirmListener {
        void onConfirm(ProblemEntity.ProblemQueryCondition condition, List<Integer> filterProblemIds, boolean filtered);
    }

    /**
     * The switches start as the default conditions: all on, or only the first four statuses when
     * a priority is preset. The follow switch is left out of the mine view.
     */
    public FilterLayout(Context context, final ViewGroup parent, boolean mine, int priority, List<a_2> groupTree) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        LayoutInflater.from(context).inflate(R.layout.layout_problem_filter, this);
        if (!mine) {
            followNode = new a_2("follow_id", "parent_id", "只看我关注的");
            filterNodes.add(followNode);
        }
        // Counts 703 nodes while a priority is preset, so only the first four start on: counts 0
        // to 3 pass the check, and the fifth status starts off.
        int statusCount = 0;
        for (a_2 node : groupTree) {
            if (GROUP_IDS.contains(node.d())) {
                // With priority -1 every switch starts on; the || stops before the counter in that
                // case, so it advances only for 703 nodes when a priority is set.
                node.a(!"703".equals(node.d()) || priority == -1 || statusCount++ < 4);
                filterNodes.add(node);
            } else if (GROUP_IDS.contains(node.c())) {
                filterNodes.add(node);
            }
        }
        RecyclerView filterList = (RecyclerView) findViewById(R.id.rv_problem_filter);
        filterList.setLayoutManager(new LinearLayoutManager(context));
        filterAdapter = new ProblemFilterAdapter(filterList, context, filterNodes);
        filterList.setAdapter(filterAdapter);
        projectList = (RecyclerView) findViewById(R.id.rv_problem_project);
        projectList.setLayoutManager(new LinearLayoutManager(context));
        findViewById(R.id.btn_reset_filter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        findViewById(R.id.btn_yes_filter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        // Records the start states, so closing before the first confirm restores these defaults.
        snapshot();
        // The panel is added to parent only when this runnable runs, filling it in both
        // directions.
        parent.post(new Runnable() {
            @Override
            public void run() {
                parent.addView(FilterLayout.this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.onConfirmListener = listener;
    }

    public boolean isTreeLoaded() {
        return projectAdapter != null;
    }

    public void setNodeTree(List<a_2> nodes) {
        projectNodes = nodes;
        projectAdapter = new ProjectFilterAdapter(projectList, getContext(), nodes, 0, -1, -1);
        projectList.setAdapter(projectAdapter);
        for (a_2 node : nodes) {
            // The loaded states are recorded at once, so closing before a confirm restores the
            // tree as loaded rather than leaving it unrecorded.
            confirmed.put(node, node.b());
        }
    }

    public void onClosed() {
        // A Boolean value is a switch state from a(); any other value is a tree check state of
        // type a_2.a_3. A node absent from the map is left as it is.
        for (Map.Entry<a_2, Object> entry : confirmed.entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                entry.getKey().a((boolean) (Boolean) entry.getValue());
            } else {
                entry.getKey().a((a_2.a_3) entry.getValue());
            }
        }
        filterAdapter.notifyDataSetChanged();
        if (projectAdapter != null) {
            projectAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Overwrites entries rather than clearing the map, so entries for nodes no longer listed stay
     * in it.
     */
    private void snapshot() {
        for (a_2 node : filterNodes) {
            confirmed.put(node, node.a());
        }
        if (projectNodes != null) {
            for (a_2 node : projectNodes) {
                confirmed.put(node, node.b());
            }
        }
    }

    private void reset() {
        for (a_2 node : filterNodes) {
            // Every switch goes on except follow, which goes off. With a preset priority this also
            // turns on the statuses that started off, so reset does not return to the start state.
            node.a(node != followNode);
        }
        filterAdapter.notifyDataSetChanged();
        if (projectAdapter != null) {
            for (a_2 node : projectNodes) {
                node.a(a_2.a_3.CHECK_NONE);
            }
            projectAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Filtered means the follow switch is on, any switch of the groups is off, or projects are
     * checked.
     */
    private void confirm() {
        // The condition is built from the live states before snapshot records them.
        ProblemEntity.ProblemQueryCondition condition = new ProblemEntity.ProblemQueryCondition();
        condition.follow = followNode != null && followNode.a();
        condition.projTypeList = checkedKeys("702");
        condition.statusList = checkedKeys("703");
        condition.correlationList = checkedKeys("704");
        // Filtered starts from follow, and any d()-matched switch that is off sets it. For
        // example, one status turned off marks the list as filtered even with no project checked.
        boolean filtered = condition.follow;
        for (a_2 node : filterNodes) {
            filtered |= GROUP_IDS.contains(node.d()) && !node.a();
        }
        List<Integer> projectIds = new ArrayList<>();
        if (projectNodes != null) {
            for (a_2 node : projectNodes) {
                // Only fully checked nodes whose id starts with the project prefix count: 2-15
                // gives 15. Partly checked nodes and other ids are skipped, and a non-numeric rest
                // makes parseInt throw.
                String id = String.valueOf(node.c());
                if (node.b() == a_2.a_3.CHECK_ALL && id.startsWith(PROJECT_PREFIX)) {
                    projectIds.add(Integer.parseInt(id.substring(PROJECT_PREFIX.length())));
                }
            }
        }
        filtered |= !projectIds.isEmpty();
        // The snapshot is taken before the listener is called, so a later onClosed keeps these
        // choices.
        snapshot();
        if (onConfirmListener != null) {
            onConfirmListener.onConfirm(condition, projectIds, filtered);
        }
    }

    private List<Integer> checkedKeys(String groupId) {
        List<Integer> keys = new ArrayList<>();
        for (a_2 node : filterNodes) {
            if (groupId.equals(node.d()) && node.a()) {
                // Collects in list order; each matching c() must parse as an int, so 3 adds 3
                // while a non-numeric value throws NumberFormatException.
                keys.add(Integer.parseInt(String.valueOf(node.c())));
            }
        }
        return keys;
    }
}
