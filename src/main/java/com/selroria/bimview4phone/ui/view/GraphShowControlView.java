/*
 * Builds a panel of checkable tree nodes plus an axis checkbox that sets which parts of a
 * GraphSurfaceView are visible, and adds that panel to the given container. The tree is read from
 * the graph view once, during construction, by recursive WT_GetTreeItem calls. It is then copied
 * into two lists: initialItems holds the last applied check states, and currentItems is the list
 * the adapter edits. The yes button copies currentItems' states into initialItems and applies them
 * to the graph, while the no button and refresh copy initialItems' states back. Both buttons
 * report to OnGraphVisibleListener whether anything is left unchecked.
 */
package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.adapter.CheckTreeAdapter;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.graph.GraphSurfaceView;
import com.multilevel.treelist.a_2;
import com.multilevel.treelist.b;

import java.util.ArrayList;
import java.util.List;

public class GraphShowControlView {

    private Context context;
    private RelativeLayout container;
    private LinearLayout rootView;
    private GraphSurfaceView graphView;
    private CheckBox axisCheckBox;
    private RecyclerView treeRecycler;
    private Button yesButton;
    private Button noButton;
    private LayoutInflater inflater;

    /**
     * Flat list in depth-first order: the root first, then each loaded item followed by its
     * descendants. It only serves as the source for the two copies.
     */
    private List<a_2> treeItems = new ArrayList<>();
    /**
     * Holds the check states as last applied by the yes button. At the start these are the states
     * read from the graph.
     */
    private List<a_2> initialItems = new ArrayList<>();
    /**
     * The list the adapter shows and edits. Its states are reset from initialItems on cancel or
     * refresh.
     */
    private List<a_2> currentItems = new ArrayList<>();

    private OnGraphVisibleListener listener;
    private int graphType;
    /**
     * Besides hiding the axis row, this flag makes loadTreeItems use tree type 7.
     */
    private boolean hideAxisOptions = false;

    private CheckTreeAdapter treeAdapter;

    /**
     * initViews has to run before bindListeners, because the listeners are attached to the buttons
     * and adapter it creates. Adding rootView to the container is posted to the main handler, so
     * it happens later on the main thread rather than during construction.
     */
    public GraphShowControlView(Context context, RelativeLayout container, GraphSurfaceView graphView, int graphType, boolean hideAxisOptions) {
        this.context = context;
        this.container = container;
        this.graphView = graphView;
        this.graphType = graphType;
        this.hideAxisOptions = hideAxisOptions;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initViews();
        bindListeners();

        AppContext.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                container.addView(rootView);
            }
        });
    }

    /**
     * Discards unapplied edits by copying initialItems' states into currentItems, then rereads the
     * axis state from the graph.
     */
    public void refresh() {
        syncCheckStates(currentItems, initialItems);
        treeAdapter.notifyDataSetChanged();
        axisCheckBox.setChecked(graphView.graph_IsAxisVisableEnable());
    }

    public void setListener(OnGraphVisibleListener listener) {
        this.listener = listener;
    }

    private void initViews() {
        rootView = (LinearLayout) inflater.inflate(R.layout.graph_show_control_layout, container, false);
        axisCheckBox = (CheckBox) rootView.findViewById(R.id.cb_graph_axis_show);
        yesButton = (Button) rootView.findViewById(R.id.btn_yes_graph_show);
        noButton = (Button) rootView.findViewById(R.id.btn_no_graph_show);

        // 拦截触摸事件，防止向下层传递
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The root uses key "0" and parent "-1". loadTreeItems(0L) then builds the top-level items
        // with "0" as their second argument, which links them under this root.
        a_2 root = new a_2<>("0", "-1", "全部");
        root.a(a_2.a_3.CHECK_ALL);

        treeItems.add(root);
        loadTreeItems(0L);

        // copyItems creates new node objects, so the adapter's edits to currentItems leave
        // initialItems unchanged until yes copies them over.
        initialItems.addAll(copyItems(treeItems));
        currentItems.addAll(copyItems(treeItems));

        treeRecycler = (RecyclerView) rootView.findViewById(R.id.lv_graph_show_control);
        treeRecycler.setLayoutManager(new LinearLayoutManager(context));
        treeAdapter = new CheckTreeAdapter(treeRecycler, context, currentItems, 1);
        treeRecycler.setAdapter(treeAdapter);

        axisCheckBox.setChecked(graphView.graph_IsAxisVisableEnable());

        // INVISIBLE keeps the space of the axis label and checkbox in the layout.
        if (hideAxisOptions) {
            rootView.findViewById(R.id.tv_graph_axis_show).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.cb_graph_axis_show).setVisibility(View.INVISIBLE);
        }
    }

    private void bindListeners() {
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the edits into initialItems first, so a later cancel or refresh keeps
                // them.
                syncCheckStates(initialItems, currentItems);
                // The first item is the root built in initViews. When its b() is CHECK_NONE or
                // CHECK_ALL, the whole tree is set with one call using id 6 for graphType 2 and 5
                // otherwise. Any other root state falls through to setting nodes one by one.
                if (currentItems.get(0).b() == a_2.a_3.CHECK_NONE) {
                    graphView.SetTreeNodeGraphVisable(graphType == 2 ? 6 : 5, false);
                } else if (currentItems.get(0).b() == a_2.a_3.CHECK_ALL) {
                    graphView.SetTreeNodeGraphVisable(graphType == 2 ? 6 : 5, true);
                } else {
                    for (int i = 0; i < currentItems.size(); i++) {
                        a_2 item = currentItems.get(i);
                        // Nodes with a non-empty g() are skipped. For the rest, Long.parseLong
                        // needs c() to be a numeric string, which holds for nodes built from
                        // item.key.
                        if (!item.g().isEmpty()) {
                            continue;
                        }
                        long nodeId = Long.parseLong((String) item.c());

                        graphView.SetTreeNodeGraphVisable(nodeId, item.b() == a_2.a_3.CHECK_ALL, true);
                    }
                }
                graphView.graph_EnableAxisVisable(axisCheckBox.isChecked());

                // With the axis row hidden, only the tree decides the flag; otherwise an unchecked
                // axis box also counts. Example: every node at CHECK_ALL with the axis box off
                // gives false when hideAxisOptions is set and true when it is not.
                boolean isChanged = hideAxisOptions ? hasUncheckedItems(currentItems) :
                        hasUncheckedItems(currentItems) || !axisCheckBox.isChecked();

                if (listener != null) {
                    listener.onGraphVisibleChanged(isChanged, false);
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncCheckStates(currentItems, initialItems);
                // This path counts an unchecked axis box even when the axis row is hidden, and it
                // leaves the checkbox as the user set it.
                boolean isChanged = hasUncheckedItems(currentItems) || !axisCheckBox.isChecked();
                if (listener != null) {
                    listener.onGraphVisibleChanged(isChanged, true);
                }
            }
        });

        // Clicks on nodes with a non-empty g() are ignored. Other nodes toggle between CHECK_ALL
        // and CHECK_NONE through the adapter's b(), and a node in any other state is left as it
        // is.
        treeAdapter.setOnTreeNodeClickListener(new b() {
            @Override
            public void onClick(a_2 node, int position) {
                if (!node.g().isEmpty()) {
                    return;
                }
                if (node.b() == a_2.a_3.CHECK_ALL) {
                    treeAdapter.b(node, a_2.a_3.CHECK_NONE);
                } else if (node.b() == a_2.a_3.CHECK_NONE) {
                    treeAdapter.b(node, a_2.a_3.CHECK_ALL);
                }
            }
        });
    }

    /**
     * Each item is appended first, then a new WT_GetTreeItem call with its key fetches its
     * children, so every non-leaf item costs one call and one stack frame. The tree type is 7 when
     * axis options are hidden; otherwise it is 6 for graphType 2, 8 for graphType 5 and 5 for
     * anything else. A null result or null item list ends that branch without error.
     */
    private void loadTreeItems(long nodeId) {
        int treeType = 5;
        if (hideAxisOptions) {
            treeType = 7;
        } else {
            switch (graphType) {
                case 2: {
                    treeType = 6;
                    break;
                }
                case 5: {
                    treeType = 8;
                    break;
                }
            }
        }

        GraphDefine.TreeItemRes treeRes = graphView.WT_GetTreeItem(treeType, nodeId, false);
        if (treeRes == null || treeRes.items == null)
            return;

        for (GraphDefine.TreeItem item : treeRes.items) {
            a_2 node = new a_2<>(String.valueOf(item.key), String.valueOf(nodeId), item.strText);
            node.a(item.visalbe ? a_2.a_3.CHECK_ALL : a_2.a_3.CHECK_NONE);
            treeItems.add(node);
            if (!item.isLeaf) {
                loadTreeItems(item.key);
            }
        }
    }

    /**
     * Builds new nodes from c(), d() and e() and copies b(). Nothing else from the original nodes
     * is carried over.
     */
    private List<a_2> copyItems(List<a_2> nodes) {
        List<a_2> ret = new ArrayList<>();
        for (a_2 aNode : nodes) {
            a_2 node = new a_2<>(aNode.c(), aNode.d(), aNode.e());
            node.a(aNode.b());
            ret.add(node);
        }
        return ret;
    }

    /**
     * Copies b() from each src node onto every dest node whose c() and d() both equal its own, and
     * dest nodes without a match keep their state. The nested scan takes time quadratic in the
     * number of nodes.
     */
    private void syncCheckStates(List<a_2> dest, List<a_2> src) {
        for (a_2 srcNode : src) {
            for (a_2 destNode : dest) {
                if (destNode.c().equals(srcNode.c())
                        && destNode.d().equals(srcNode.d())) {
                    destNode.a(srcNode.b());
                }
            }
        }
    }

    /**
     * Returns true at the first node, root included, that is not CHECK_ALL, and false for an empty
     * list.
     */
    private boolean hasUncheckedItems(List<a_2> nodes) {
        for (a_2 node : nodes) {
            if (node.b() != a_2.a_3.CHECK_ALL) {
                return true;
            }
        }
        return false;
    }

    public CheckBox getAxisCheckBox() {
        return axisCheckBox;
    }

    public interface OnGraphVisibleListener {
        void onGraphVisibleChanged(boolean visible, boolean isCancel);
    }
}
