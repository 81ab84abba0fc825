/*
 * Shows a project's component states as an expandable tree, lets the user narrow it by typing, and
 * returns the tapped state to the caller. Data comes either from the static cache
 * CompStateFragment.projStateNodes, keyed by the project id as a string, or from a GetProjStateJob
 * whose result arrives as a GetProjStateEvent on the main thread. Either way buildStateList
 * flattens the ProjStateNode hierarchy into StateNode rows with ids from nodeCounter and parent
 * ids, and TreeUtils.buildTree turns them into TreeNodes for the adapter. Search filters a copy of
 * those rows on a background thread, and searchSeq discards results of superseded searches.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetProjStateEvent;
import com.selroria.bimview4phone.jobs.GetProjStateJob;
import com.selroria.bimview4phone.ui.adapter.StateTreeAdapter;
import com.selroria.bimview4phone.ui.adapter.NodeTreeAdapter;
import com.selroria.bimview4phone.ui.fragment.CompStateFragment;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.events.CompStateEvent;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.BVSmartEditText;
import com.selroria.mylubancommon.ui.view.treeview.TreeAdapter;
import com.selroria.mylubancommon.ui.view.treeview.TreeNode;
import com.selroria.mylubancommon.ui.view.treeview.TreeUtils;
import com.selroria.mylubancommon.ui.view.treeview.StateEvent;
import com.selroria.mylubancommon.ui.view.treeview.NodeId;
import com.selroria.mylubancommon.ui.view.treeview.Label;
import com.selroria.mylubancommon.ui.view.treeview.ParentId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectStateActivity extends MyLubanBaseActivity {
    /**
     * Read from the "ppid" intent extra, -1 when absent; used both as the cache key and as the job
     * argument.
     */
    private Integer projId;

    private PullToRefreshListView listView;

    /**
     * Root of the most recently shown hierarchy, from the cache or from a successful event.
     */
    private GetProjStateEvent.ProjStateNode stateRoot;

    private InputMethodManager inputMethod;

    private LinearLayout searchBar;
    private View topBarView;
    private ImageButton filterButton;
    private BVSmartEditText searchEdit;
    private TextView cancelButton;

    private ImageView clearButton;
    private View leftFillView;
    private LinearLayout topLayout;
    private StateTreeAdapter adapter;

    private View headerView;
    /**
     * Flat rows for the tree; they are cleared and refilled in place rather than replaced, and
     * applySearch filters a snapshot of them.
     */
    private List<StateNode> stateItems = new ArrayList<>();
    long lastId = 0;
    /**
     * Becomes true once any data has been shown; it decides whether a later error replaces the
     * list with a message or only shows a toast.
     */
    private boolean loaded = false;
    /**
     * Bumped by every applySearch call; a background result is applied only if the counter has not
     * moved since.
     */
    private int searchSeq = 0;

    /**
     * Source of row ids; the pull-to-refresh listener resets it to 0 so a reloaded list numbers
     * its rows from 0 again.
     */
    int nodeCounter = 0;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_select_state);
    }

    @Override
    protected void bindView() {
        searchBar = (LinearLayout) getViewById(R.id.include_topbar_search);
        topBarView = getViewById(R.id.topbar_search_top);
        filterButton = (ImageButton) getViewById(R.id.ibtn_filter_topbar);
        searchEdit = (BVSmartEditText) getViewById(R.id.edt_search_topbar);
        cancelButton = (TextView) getViewById(R.id.tv_cancel_topbar);
        clearButton = (ImageView) getViewById(R.id.iv_search_clear);

        leftFillView = getViewById(R.id.v_left_fill);

        topLayout = (LinearLayout) getViewById(R.id.lnly_top);

        searchBar.setBackgroundResource(R.drawable.topbar_bg2);

        // Inflated without a parent; initView adds it to the list as a header.
        headerView = LayoutInflater.from(this).inflate(R.layout.sel_state_head, null);
        listView = (PullToRefreshListView) getViewById(R.id.lv_select_state);


    }

    @Override
    protected void initView() {
        initSearchBar();
        inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        loadProjId();
        try {
            adapter = new StateTreeAdapter<>(listView.getRefreshableView(), this, stateItems, 0, 2);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        listView.setAdapter(adapter);
        // A pull, or the setRefreshing call from loadCachedStates, lands here and reloads from the
        // server.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                nodeCounter = 0;
                requestStates();
            }
        });
        listView.getRefreshableView().addHeaderView(headerView);
        // Runs after the refresh listener is set, so the automatic refresh it may trigger on a
        // cache miss reaches requestStates.
        loadCachedStates();

        adapter.setOnNodeClickListener(new TreeAdapter.OnNodeClickListener() {
            @Override
            public void onClick(TreeNode node, int index, int nodeHeight) {
                // Only rows whose event carries a color copied from a ProjState end the activity;
                // folder rows get a CompStateEvent with nothing assigned, so taps on them do
                // nothing.
                if (node.getStateEvent().stateColor != null) {
                    GetProjStateEvent.ProjState event = new GetProjStateEvent.ProjState();
                    event.stateColor = node.getStateEvent().stateColor;
                    event.stateKey = node.getStateEvent().stateKey;
                    event.stateName = node.getStateEvent().stateName;
                    Intent intent = new Intent();
                    intent.putExtra("state_select", event);
                    // The caller receives result code 1 with a ProjState under "state_select"
                    // holding the tapped row's color, key and name.
                    setResult(1, intent);
                    finish();

                }
            }
        });

    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    private void initSearchBar() {

        // Below Lollipop the status-bar spacer is hidden; otherwise its height is set to the
        // status bar height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            topBarView.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.getStatusBarHeight((Context) this));
            topBarView.setLayoutParams(params);
        }

        leftFillView.setVisibility(View.VISIBLE);

        filterButton.setVisibility(View.GONE);

        searchEdit.setHint("搜索状态");
        // Emptying the text fires the after-text listener, which resets the search; focus and
        // keyboard are then restored so typing can resume.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.setText("");
                searchEdit.requestFocus();
                DensityUtil.showKeyboard(SelectStateActivity.this, searchEdit);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Every edit trims the text and searches again; the clear button follows the untrimmed
        // text, so spaces alone show the button while searching for "".
        searchEdit.setAfterTextChangedListener(new BVSmartEditText.AfterTextChangedListener() {
            @Override
            public void onChanged(Editable s) {
                clearButton.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
                String searchKey = s.toString().trim();
                applySearch(searchKey);
            }
        });

    }

    private void loadProjId() {
        Intent intent = getIntent();
        projId = intent.getIntExtra("ppid", -1);
    }


    /**
     * Wraps each state in a NodeItem at the given level and sets no name; states must not be null,
     * and an empty array gives an empty list.
     */
    private static List<NodeTreeAdapter.NodeItem> buildStateItems(GetProjStateEvent.ProjState[] states, int level) {
        List<NodeTreeAdapter.NodeItem> list = new ArrayList<>();
        for (int i = 0; i < states.length; i++) {
            NodeTreeAdapter.NodeItem item = new NodeTreeAdapter.NodeItem();
            item.level = level;
            item.state = states[i];
            list.add(item);
        }
        return list;
    }


    /**
     * A cache hit is shown at once and counts as loaded; a miss enables pull-from-start and starts
     * a refresh once the list header is ready.
     */
    private void loadCachedStates() {
        stateRoot = CompStateFragment.projStateNodes.get(projId + "");
        if (stateRoot != null) {
            loaded = true;
            stateItems.clear();
            stateItems.addAll(buildStateList(stateRoot));
            showStates(stateItems);
        } else {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            listView.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener() {
                @Override
                public void onFinish() {
                    listView.setRefreshing();
                }
            });
        }
    }


    /**
     * Called on the main thread for every GetProjStateEvent because shouldRegisterEventBus returns
     * true. On success the rows are replaced and the current keyword is applied again, so a
     * filtered view survives a refresh.
     */
    public void onEventMainThread(GetProjStateEvent event) {
        listView.onRefreshComplete();
        if (event.isSucc) {//获取数据成功
            listView.clearErrorMsg();
            loaded = true;
            listView.setVisibility(View.VISIBLE);
            stateRoot = event.result;
            stateItems.clear();
            stateItems.addAll(buildStateList(stateRoot));
            String keyword = searchEdit.getText().toString().trim();
            if (keyword != null && !keyword.isEmpty()) {//搜索态
                applySearch(keyword);
            } else {
                showStates(stateItems);
            }
        } else if (!event.isExceptionHandled) {//异常未处理
            // Code 1000 always replaces the list with an empty-data hint, even if data was shown
            // before; a non-empty server message wins over the built-in text.
            if (event.errCode == 1000) {
                String errMsg = "当前工程没有状态信息！\n请先在BE中进行相关设置";
                if (event.errMsg != null && !event.errMsg.isEmpty()) {
                    errMsg = event.errMsg;
                }
                listView.setErrorMsg(R.drawable.hint_data_empty, errMsg, null);
            } else if (event.errCode == 1005) {
                // Code 1005 goes through showError, so it is a toast when data is already shown
                // and a list message otherwise.
                String errMsg = "无当前工程权限或工程不存在！\n详情请咨询企业管理员";
                if (event.errMsg != null && !event.errMsg.isEmpty()) {
                    errMsg = event.errMsg;
                }
                showError(loaded, errMsg);
            } else {
                // Any other error offers a retry inside the list only while nothing is loaded;
                // after that it is just a toast.
                if (!loaded) {
                    String errMsg = event.getErrMsg();
                    listView.setErrorMsg(R.drawable.hint_net_error, errMsg, new PullToRefreshBase.OnRetryListener() {
                        @Override
                        public void onNetRetry() {
                            listView.setRefreshing();
                        }});
                } else {
                    showToast(event.getErrMsg());
                }
            }
        }
    }


    /**
     * The loaded parameter shadows the field of the same name; callers pass the field.
     */
    private void showError(boolean loaded, String errMsg) {
        if (loaded) {
            showToast(errMsg);
        } else {
            listView.setErrorMsg(R.drawable.hint_data_empty, errMsg, null);
        }
    }

    private void requestStates() {
        // requestType is a static shared by every GetProjStateJob, so it is set before this job is
        // built and started.
        GetProjStateJob.requestType = 1;
        GetProjStateJob job = new GetProjStateJob(projId);
        startJob(job);
    }


    /**
     * Flattens at most three levels: root children at level 0, their sub-nodes at level 1 with
     * those sub-nodes' states at level 2, then each level-0 node's own states at level 1, and the
     * root's own states last at level 0; deeper sub-nodes are ignored. Example: root with node A
     * (sub-node B holding s1, own state s2) and root state s3 yields A(0), B(1), s1(2), s2(1),
     * s3(0).
     */
    public static List<NodeTreeAdapter.NodeItem> buildTreeItems(GetProjStateEvent.ProjStateNode root) {
        List<NodeTreeAdapter.NodeItem> items = new ArrayList<>();
        GetProjStateEvent.ProjStateNode[] projStateNodes = root.subNodes;
        if (projStateNodes != null && projStateNodes.length > 0) {
            for (int i = 0; i < projStateNodes.length; i++) {
                NodeTreeAdapter.NodeItem item = new NodeTreeAdapter.NodeItem();
                item.name = projStateNodes[i].nodeName;
                item.level = 0;
                items.add(item);
                GetProjStateEvent.ProjStateNode[] subNodes = projStateNodes[i].subNodes;
                if (subNodes != null && subNodes.length > 0) {
                    for (int j = 0; j < subNodes.length; j++) {
                        NodeTreeAdapter.NodeItem langItem = new NodeTreeAdapter.NodeItem();
                        langItem.name = subNodes[j].nodeName;
                        langItem.level = 1;
                        items.add(langItem);
                        if (subNodes[j].states != null) {
                            items.addAll(buildStateItems(subNodes[j].states, 2));
                        }
                    }
                }
                GetProjStateEvent.ProjState[] langStates = projStateNodes[i].states;
                if (langStates != null) {
                    items.addAll(buildStateItems(langStates, 1));
                }
            }
        }
        if (root.states != null) {
            items.addAll(buildStateItems(root.states, 0));
        }
        return items;
    }

    /**
     * Keeps only the state rows of buildTreeItems in their order; for the example there, s1, s2,
     * s3.
     */
    public static List<GetProjStateEvent.ProjState> flattenStates(GetProjStateEvent.ProjStateNode root) {
        List<GetProjStateEvent.ProjState> states = new ArrayList<>();
        List<NodeTreeAdapter.NodeItem> items = buildTreeItems(root);
        List<NodeTreeAdapter.NodeItem> stateItems = filterLeafItems(items);
        for (NodeTreeAdapter.NodeItem item : stateItems) {
            states.add(item.state);
        }
        return states;
    }

    private static List<NodeTreeAdapter.NodeItem> filterLeafItems(List<NodeTreeAdapter.NodeItem> items) {
        List<NodeTreeAdapter.NodeItem> stateItems = new ArrayList<>();
        for (NodeTreeAdapter.NodeItem item : items) {
            // Rows from buildStateItems get a state but no assigned name; node rows get a name but
            // no state.
            if (item.name == null && item.state != null) {  // Leaf items have state, non-leaf items only have name
                stateItems.add(item);
            }
        }
        return stateItems;
    }

    /**
     * An empty keyword, or no states to search, resets the keyword and shows the full tree.
     * Otherwise filtering runs on a new thread over a copy of stateItems, and the adapter update
     * is posted back to the UI thread, where results of an older search are dropped.
     */
    private void applySearch(final String keyword) {
        // Taken before either branch, so even an empty-keyword reset makes any background search
        // still running stale.
        final int seq = ++searchSeq;
        if (keyword.equals("") || keyword == null || stateItems == null || stateItems.isEmpty()) {
            adapter.setKeyword(keyword);
            showStates(stateItems);
        } else {
            // The snapshot lets the background thread read rows while a new event may clear and
            // refill stateItems on the main thread.
            final List<StateNode> allItems = new ArrayList<>();
            allItems.addAll(stateItems);
            new Thread(new Runnable() {
                @Override
                public void run() {

                    List<TreeNode> treeNodes = null;
                    try {
                        treeNodes = TreeUtils.buildTree(allItems);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    // filterNodes removes entries from treeNodes itself, so filteredNodes below is
                    // that same trimmed list.
                    filterNodes(treeNodes, keyword);
                    final List<TreeNode> filteredNodes = treeNodes;
                    // Computed after filterNodes has expanded every node, so the visible set
                    // reflects the expanded, filtered tree.
                    final List<TreeNode> allNodes = TreeUtils.filterVisible(treeNodes);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A newer keyword or a reset happened while this thread ran; its own
                            // result will be applied instead.
                            if (seq != searchSeq) {
                                return;
                            }
                            adapter.getNodes().clear();
                            adapter.getNodes().addAll(filteredNodes);
                            adapter.getAllNodes().clear();
                            adapter.getAllNodes().addAll(allNodes);
                            adapter.setKeyword(keyword);
                            adapter.notifyDataSetChanged();
                        }
                    });

                }
            }).start();
        }
    }

    /**
     * Rebuilds TreeNodes from the given rows and replaces both adapter lists: getNodes receives
     * every built node and getAllNodes the ones TreeUtils.filterVisible returns. The adapter
     * keyword is left as it was.
     */
    public void showStates(List<StateNode> items) {
        List<TreeNode> treeNodes = null;
        try {
            treeNodes = TreeUtils.buildTree(items);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        List<TreeNode> allNodes = TreeUtils.filterVisible(treeNodes);
        adapter.getNodes().clear();
        adapter.getNodes().addAll(treeNodes);
        adapter.getAllNodes().clear();
        adapter.getAllNodes().addAll(allNodes);
        adapter.notifyDataSetChanged();
    }


    /**
     * Two passes over the list. The first expands every node and drops leaves whose label lacks
     * the keyword, plus matching leaves without a color, such as an empty folder. The second drops
     * any remaining node that matchesQuery rejects. Example with keyword "wall": a colored leaf
     * "Drywall" stays, an empty folder "Walls" goes; contains is case-sensitive, so "Wall paint"
     * also goes.
     */
    public List<TreeNode> filterNodes(List<TreeNode> nodes, String keyword) {
        for (Iterator<TreeNode> it = nodes.iterator(); it.hasNext(); ) {
            TreeNode item = it.next();
            item.setExpanded(true);
            if (!item.getLabel().contains(keyword) && item.isLeaf() ||
                    (item.getLabel().contains(keyword) && item.isLeaf() && item.getStateEvent().stateColor == null)) {
                it.remove();
            }
        }
        for (Iterator<TreeNode> it = nodes.iterator(); it.hasNext(); ) {
            TreeNode treeNode = it.next();
            if (!matchesQuery(treeNode, keyword)) {
                it.remove();
            }
        }
        return nodes;
    }

    /**
     * A childless node matches only if it carries a color. A node with children matches when a
     * direct child is a colored leaf whose label contains the keyword, or when a child with
     * children matches recursively; otherwise false.
     */
    private boolean matchesQuery(TreeNode node, String keyword) {
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            return node.getStateEvent().stateColor != null;
        } else {
            for (TreeNode child : node.getChildren()) {

                if (child.getStateEvent().stateColor != null && child.isLeaf() && child.getLabel().contains(keyword)) {
                    return true;
                }
                if (child.getChildren() != null && !child.getChildren().isEmpty()) {
                    if (matchesQuery(child, keyword)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Post-increment: returns the current value and then advances, so after a reset the first row
     * gets id 0.
     */
    int nextNodeId() {
        return nodeCounter++;
    }


    /**
     * The root's own states become top-level rows with parentId -1, followed by each sub-node and
     * its subtree, also hung at -1.
     */
    private List<StateNode> buildStateList(GetProjStateEvent.ProjStateNode stateNode) {
        List<StateNode> items = new ArrayList<StateNode>();
        if (stateNode.states != null && stateNode.states.length != 0) {
            for (GetProjStateEvent.ProjState projState : stateNode.states) {
                StateNode item = new StateNode();
                item.id = nextNodeId();
                item.parentId = -1;
                item.name = projState.stateName;
                CompStateEvent event = new CompStateEvent();
                event.stateKey = projState.stateKey;
                event.stateName = projState.stateName;
                event.stateColor = projState.stateColor;
                item.event = event;
                items.add(item);
            }
        }
        if (stateNode.subNodes != null && stateNode.subNodes.length != 0) {
            for (GetProjStateEvent.ProjStateNode node : stateNode.subNodes) {
                addNodeRecursive(node, -1, items);
            }
        }
        return items;
    }

    /**
     * A node without a name is skipped along with its whole subtree. Otherwise it adds a folder
     * row, then every sub-node depth first, then its own states, so a node's states follow all its
     * descendants. Example: node A given id 3 with sub-node B and state s gives A=3, B=4 with
     * parent 3, s=5 with parent 3.
     */
    private void addNodeRecursive(GetProjStateEvent.ProjStateNode stateNode, long parentId, List<StateNode> items) {
        if (stateNode.nodeName == null) {
            return;
        }
        StateNode item = new StateNode();
        item.id = nextNodeId();
        item.parentId = parentId;
        item.name = stateNode.nodeName;
        item.event = new CompStateEvent();
        items.add(item);

        // These exits cover only both-null and both-empty; mixed cases fall through, and the
        // checks below skip a null or empty array anyway.
        if (stateNode.states == null && stateNode.subNodes == null) {
            return;
        } else if (stateNode.states != null && stateNode.subNodes != null && stateNode.states.length == 0 && stateNode.subNodes.length == 0) {
            return;
        }
        if (stateNode.subNodes != null && stateNode.subNodes.length != 0) {
            for (GetProjStateEvent.ProjStateNode node : stateNode.subNodes) {
                addNodeRecursive(node, item.id, items);
            }
        }

        if (stateNode.states != null && stateNode.states.length != 0) {
            for (GetProjStateEvent.ProjState projState : stateNode.states) {
                StateNode stateItem = new StateNode();
                stateItem.id = nextNodeId();
                stateItem.parentId = item.id;
                stateItem.name = projState.stateName;
                CompStateEvent event = new CompStateEvent();
                event.stateColor = projState.stateColor;
                event.stateName = projState.stateName;
                event.stateKey = projState.stateKey;
                stateItem.event = event;
                items.add(stateItem);
            }
        }
    }

    /**
     * One tree row; the annotations tag which field TreeUtils.buildTree uses as id, parent id,
     * label and state event.
     */
    public static class StateNode implements Serializable {
        @NodeId
        public long id;

        /**
         * -1 marks a top-level row.
         */
        @ParentId
        public long parentId;

        @Label
        public String name;

        @StateEvent
        public CompStateEvent event;
    }
}
