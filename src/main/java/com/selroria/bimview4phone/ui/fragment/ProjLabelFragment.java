/*
 * Shows a project's or a department's label tree together with the documents filed under each
 * label, in one RecyclerView, and lets the user drill into labels, go back, search, upload,
 * download and open documents. Requests run as jobs started from the refresh and load-more
 * listeners, and their results come back through the onEventMainThread handlers, which either
 * rebuild currentItems or append to it depending on loadMode. Drilling into a label pushes a
 * snapshot of the shown list onto itemsHistory, the node onto labelNodeStack and its name onto
 * titleStack. The breadcrumb, backToParent and the back-to-root view pop these stacks in step.
 * isFromMainPage switches every request to the department variants. Download progress reaches the
 * observer callbacks, which repaint the matching visible row.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetProjDocEvent;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.helper.DocOpenHelper;
import com.selroria.bimview4phone.helper.ProLabelHelper;
import com.selroria.bimview4phone.jobs.GetDeptLabelJob;
import com.selroria.bimview4phone.jobs.GetDocByDeptForlderJob;
import com.selroria.bimview4phone.jobs.GetDocByProjForlderJob;
import com.selroria.bimview4phone.jobs.GetProjDocJob;
import com.selroria.bimview4phone.jobs.GetProjLabelJob;
import com.selroria.bimview4phone.jobs.GetProjectInfoByPpidJob;
import com.selroria.bimview4phone.logaspectj.DocLogService;
import com.selroria.bimview4phone.ui.activity.BVSearchActivity;
import com.selroria.bimview4phone.ui.activity.ProjDocActivity;
import com.selroria.bimview4phone.ui.activity.UpLoadDocActivity;
import com.selroria.bimview4phone.ui.adapter.ProjDocAdapter;
import com.selroria.bimview4phone.ui.adapter.TitleAdapter;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.IProjDocDownloadObserver;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.CircleBtn;
import com.selroria.mylubancommon.ui.view.DropdownPopup;
import com.selroria.mylubancommon.ui.view.HorizontalListView;
import com.selroria.mylubancommon.ui.view.RvWrapContentLinearLayoutManager;
import com.selroria.mylubancommon.util.ProjDocUtils;
import com.selroria.mylubancommon.util.ToastHelper;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.TagConstraint;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * 标签
 *
 */
public class ProjLabelFragment extends BVLazyLoadingFragment  implements c_2.b, ProjDocAdapter.OnDocStatusClickListener,IProjDocDownloadObserver{

    // collectLog2 的切入点
    private static JoinPoint.StaticPart collectLogJoinPoint;

    static {
        // The static part is built once per class load so that each collectLog2 call only has to
        // add its runtime arguments.
        initJoinPoints();
    }

    /**
     * Describes collectLog2 as a method-execution join point taking two ints named ppid and type
     * and returning void. DocLogService receives the join point built from this description.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("ProjLabelFragment.java", ProjLabelFragment.class);
        collectLogJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog2", "com.selroria.bimview4phone.ui.fragment.ProjLabelFragment", "int:int",
                "ppid:type", "", "void"), 1297);
    }

    /**
     * Root-level list that the back-to-root view restores. It holds the label tree from the label
     * result, or the folder nodes and documents of a mixed keyword search.
     */
    private Stack<c> labelItems;

    /**
     * The list the adapter is built with and handed on every setData call. It is cleared and
     * refilled in place, so every handler that changes it must hand it to the adapter again.
     */
    private Stack<c> currentItems;

    /**
     * One snapshot of the shown list per label drilled into, so its size is the current depth. It
     * is empty at the root.
     */
    private Stack<Stack<c>> itemsHistory;

    private MaterialRefreshLayout refreshLayout;

    private RecyclerView projLabelList;

    private RvWrapContentLinearLayoutManager layoutManager;

    private ProjDocAdapter docAdapter;

    private CircleBtn upDocButton;

    private BVSearchActivity.GroupParamHolder dynamicGroupParam;

    private BVSearchActivity.RefreshCallback searchCallback;

    private HorizontalListView titleList;
    private TextView backRootTv;
    private LinearLayout titleListLayout;//titlelist外面的包布局

    /**
     * Label names shown in the breadcrumb list, one per level drilled into. TitleAdapter is built
     * over this stack, so changes only need notifyDataSetChanged.
     */
    private Stack<String> titleStack;
    private TitleAdapter titleAdapter;

    private boolean isSearch = false;//是否有搜索筛选

    private boolean isLabelMix = false;//是都是混合列表模式

    /**
     * Raw document results collected only in folder mode. A refresh replaces them and a load-more
     * appends to them.
     */
    private Stack<Object> docResults;

    /**
     * True while a label node is open. In that state a refresh loads that node's documents by
     * path, and the result handler takes its folder branch.
     */
    private boolean isGetDocByFd = false;

    private boolean hasKeyword = false;

    private String keyword = "";

    private CreateCollaborationEvent.ProjInfo projInfo;

    private long ppid = -1;

    /**
     * Set by the refresh listener to 1 and by the load-more listener to 2 before any job starts.
     * The result handler then replaces the list on 1 and appends on 2.
     */
    private int loadMode = 0;// 1-刷新 2-加载

    public List<Common.DynamicGroupParam> groupParams;

    /**
     * Name of the document whose detail popup is being opened. A second tap on the same name is
     * ignored until the popup's animation ends.
     */
    public String pendingLabel = "";

    public boolean isAnimating = false;

    private DropdownPopup projInfoPopup;

    /**
     * Children of the last label tapped. They are copied only when that node has children, so an
     * earlier node's children stay otherwise.
     */
    private List<ProLabelEvent.Node> currentLabelChildren;//当前点击选中节点的chidlren

    private String currentLabelName = null;

    /**
     * Path of selected label nodes from the root. Its top supplies the path id for loadDocsByPath
     * and the type that openUploadDoc checks.
     */
    private Stack<ProLabelEvent.Node> labelNodeStack;

    /**
     * Tags of the last document job. computeTag takes one of them to cancel that job when the user
     * navigates.
     */
    private Set jobTags;

    /** The tag of the last label tree job, whose answer alone the list takes. */
    private String labelJobTag;

    private ProjLabelFragment parentFragment;

    private String labelValue; // 标签ID

    private String labelName; // 标签shortname

    /**
     * Kept so that onDestroy can unregister the same receiver that onCreate registered.
     */
    private LocalBroadcastManager localBroadcastManager;

    private UpdateReceiver updateReceiver;

    /**
     * Read from the arguments. When true, requests, download records, upload and document opening
     * use the department id from BranchCache instead of ppid and the project's department.
     */
    private boolean isFromMainPage;

    /**
     * 更新广播 *
     */
    class UpdateReceiver extends BroadcastReceiver {

        /**
         * Any local broadcast with the file update action reloads the list through the refresh
         * layout.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("dwg_file_update_notify")) {
                refreshList();
            }
        }
    }

    /**
     * Every value is stored under a key that onCreate reads back. is_from_mainpage is left out, so
     * the fragment works in project mode.
     */
    public static ProjLabelFragment newInstance(boolean getDocByFd, int ppid,
                                                boolean isSearch, String keyword, String label_value,
                                                BVSearchActivity.GroupParamHolder dynamicGroupParam,
                                                boolean label_is_mix, String labelName) {
        Bundle args = new Bundle();
        args.putBoolean("is_searches", isSearch);
        args.putInt("ppid", ppid);
        args.putBoolean("getdoc_by_fd", getDocByFd);
        args.putString("BVSearchActivity.keyword", keyword);
        args.putBoolean("label_is_mix", label_is_mix);
        args.putSerializable("BVSearchActivity.DynamicGroupParam", dynamicGroupParam);
        args.putString("label_value", label_value);
        args.putString("label_name", labelName);
        ProjLabelFragment instance = new ProjLabelFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * 从主页点击项目标签/部门标签 进入
     */
    public static ProjLabelFragment newInstanceFromMainPage(boolean isFromMainPage, boolean getDocByFd, int ppid,
                                                boolean isSearch, String keyword, String label_value,
                                                BVSearchActivity.GroupParamHolder dynamicGroupParam,
                                                boolean label_is_mix, String labelName) {
        // Same keys as newInstance, plus is_from_mainpage, which switches the fragment to
        // department requests.
        Bundle args = new Bundle();
        args.putBoolean("is_searches", isSearch);
        args.putInt("ppid", ppid);
        args.putBoolean("getdoc_by_fd", getDocByFd);
        args.putString("BVSearchActivity.keyword", keyword);
        args.putBoolean("label_is_mix", label_is_mix);
        args.putSerializable("BVSearchActivity.DynamicGroupParam", dynamicGroupParam);
        args.putString("label_value", label_value);
        args.putString("label_name", labelName);
        args.putBoolean("is_from_mainpage", isFromMainPage);
        ProjLabelFragment instance = new ProjLabelFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Called at the end of every document result handling, on success and on failure alike.
     */
    public void setSearchCallback(BVSearchActivity.RefreshCallback searchCallback){
        this.searchCallback = searchCallback;
    }

    // 标签切换监听
    public interface LabelChangeListener {
        /**
         * The item click handler calls this twice: first with index 2 and an empty label, then
         * with index 1 and the tapped node's name.
         */
        void onLabelChanged(int viewIndex, boolean isEmpty, String label);
    }

    private LabelChangeListener labelListener;

    public void setLabelListener(LabelChangeListener labelListener) {
        this.labelListener = labelListener;
    }

    /**
     * The shared needRefresh flag is cleared before refreshing, so only one resumed screen acts on
     * it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppState.getInstance().needRefresh) {
            AppState.getInstance().needRefresh = false;
            refreshList();
        }
    }

    /**
     * bindViews has to run before setupViews, because setupViews builds the adapter over the
     * stacks that bindViews creates and wires the views it finds.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_proj_label, container, false);

        this.bindViews(view);
        this.setupViews();

        return view;
    }

    /**
     * Loading is not done here directly: refreshList relies on the refresh listener from
     * setupViews to choose the request for the current mode.
     */
    @Override
    public void initData() {
        refreshList();
    }

    /**
     * A null list keeps the current group filters. The keyword is replaced in either case, even
     * with null.
     */
    public void applyGroups(List<Common.DynamicGroupParam> groupParams, String key) {
        if (groupParams != null) {
            this.groupParams.clear();
            this.groupParams.addAll(groupParams);
        }

        keyword = key;

        refreshList();
    }

    /**
     * With a filter, the fragment switches to mixed search mode and leaves folder mode. Without
     * one, it drops all filters and the keyword. Either way the list then reloads from the root
     * request of the new mode.
     */
    public void applyFilter(boolean hasFilter, Common.FilterParam filterParam) {
        if (hasFilter) {
            groupParams.clear();
            if (filterParam != null) {
                groupParams.addAll(filterParam.groupParamList);
                keyword = filterParam.searchKey;
            }
            isGetDocByFd = false;
            isSearch = true;
            isLabelMix = true;
        } else {
            groupParams.clear();
            keyword = "";
            isGetDocByFd = false;
            isSearch = false;
            isLabelMix = false;
        }

        refreshList();
    }

    /**
     * Registers the download observer and the update receiver, which onDestroy removes again. It
     * then reads the arguments and loads the download records for the department or the project,
     * so later status checks can find existing downloads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProjDocDownloadMgr.Instance().addObserver(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        updateReceiver = new UpdateReceiver();
        IntentFilter intentFiter = new IntentFilter("dwg_file_update_notify");
        localBroadcastManager.registerReceiver(updateReceiver, intentFiter);

        // Without arguments the defaults stay, ppid -1 and project mode.
        Bundle args = getArguments();
        if (args != null) {
            ppid = args.getInt("ppid");
            isSearch = args.getBoolean("is_searches");
            isLabelMix = args.getBoolean("label_is_mix");
            keyword = args.getString("BVSearchActivity.keyword");
            dynamicGroupParam = (BVSearchActivity.GroupParamHolder) args
                    .getSerializable("BVSearchActivity.DynamicGroupParam");
            labelValue = args.getString("label_value");
            labelName = args.getString("label_name");
            isGetDocByFd = args.getBoolean("getdoc_by_fd");

            isFromMainPage = args.getBoolean("is_from_mainpage");
        }

        if (isFromMainPage) {
            ProjDocDownloadMgr.Instance().initDownloadRecordDept(BranchCache.getInstance().getConfig().id);
        } else {
            ProjDocDownloadMgr.Instance().initDownloadRecord(ppid);
        }
    }

    /**
     * Besides finding the views, this creates every stack the adapter and the listeners use. It
     * therefore has to run before setupViews.
     */
    private void bindViews(View contentView) {
        labelItems = new Stack<>();
        currentItems = new Stack<>();
        itemsHistory = new Stack<>();
        titleStack = new Stack<>();
        docResults = new Stack<>();
        currentLabelChildren = new ArrayList<>();
        labelNodeStack = new Stack<>();


        refreshLayout = (MaterialRefreshLayout) contentView.findViewById(R.id.refreshLV);
        projLabelList = (RecyclerView) contentView.findViewById(R.id.proj_label_list);

        upDocButton = (CircleBtn) contentView.findViewById(R.id.cbtn_up_doc);

        titleList = (HorizontalListView) contentView.findViewById(R.id.title_list);
        backRootTv = (TextView) contentView.findViewById(R.id.back_root_tv);
        titleListLayout = (LinearLayout) contentView.findViewById(R.id.title_list_ly);
    }

    /**
     * projInfo comes from the host activity's intent and may be null. The deptId choices and
     * openUploadDoc then fall back to other paths.
     */
    private void setupViews() {
        projInfo = (CreateCollaborationEvent.ProjInfo) getActivity().getIntent()
                .getSerializableExtra("proj");
        // groupParams is created here, not in onCreate. applyGroups, applyFilter and clearFilter
        // therefore need the views to be set up first.
        groupParams = new ArrayList<>();
        if (dynamicGroupParam != null && dynamicGroupParam.groupParams != null) {
            groupParams.addAll(dynamicGroupParam.groupParams);
        }

        layoutManager = new RvWrapContentLinearLayoutManager(getActivity(), 1, false);
        projLabelList.setLayoutManager(layoutManager);
        docAdapter = new ProjDocAdapter(currentItems, computeCounts(currentItems));
        projLabelList.setAdapter(docAdapter);
        docAdapter.setStatusClickListener(this);
        // Picks the first-page request for the current mode. In folder mode it loads the open
        // node's documents. At the root without search it loads the label tree. In mixed search it
        // searches documents. In non-mixed search it starts no job.
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                loadMode = 1;
                if (isGetDocByFd) {
                    if (!labelNodeStack.isEmpty()) {
                        // A null modify time asks for the first page.
                        loadDocsByPath(labelNodeStack.get(labelNodeStack.size() - 1).value, null);
                    }
                } else if (!isSearch) {
                    if (isFromMainPage) {
                        loadDeptLabels();
                    } else {
                        loadProjLabels();
                    }
                } else {
                    if (isLabelMix) {
                        loadDocs(null);
                    }
                }
            }
        });

        docAdapter.d(2);
        // Load-more sends the modify time of the last shown item as a paging cursor. When that
        // item is a label node, the cursor is null and the first page is requested again. Only
        // folder mode and mixed search page.
        docAdapter.a(new c_2.e() {
            @Override
            public void a() {
                loadMode = 2;
                if (isGetDocByFd) {
                    if (!labelNodeStack.isEmpty() && !currentItems.isEmpty()) {
                        loadDocsByPath(labelNodeStack.get(labelNodeStack.size() - 1).value,
                            currentItems.get(currentItems.size() - 1) instanceof AddAttachBaseAdapter.BvDocInfo ?
                                ((AddAttachBaseAdapter.BvDocInfo) currentItems.get(currentItems.size() - 1)).modifyTime : null
                        );
                    }
                } else if (isSearch) {
                    if (!currentItems.isEmpty()) {
                        if (isLabelMix) {
                            loadDocs(
                                    currentItems.get(currentItems.size() - 1) instanceof AddAttachBaseAdapter.BvDocInfo ?
                                            ((AddAttachBaseAdapter.BvDocInfo) currentItems.get(currentItems.size() - 1)).modifyTime : null
                            );
                        }
                    }
                }
            }
        });
        // Tapping a label node drills into it, while tapping a document opens it.
        docAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                c item = currentItems.get(position);
                if (item instanceof ProLabelEvent.Node) {
                    if (labelListener != null) {
                        labelListener.onLabelChanged(2, false, "");
                    }
                    ProLabelEvent.Node selectNode = (ProLabelEvent.Node ) item;
                    if (getActivity() instanceof BVSearchActivity) {
                        ((BVSearchActivity) getActivity()).showTitleOrSearch(selectNode.name, false);
                    }

                    // The node, the snapshot and the title are all pushed in this handler. That
                    // keeps labelNodeStack, itemsHistory and titleStack at the same depth, which
                    // the back actions rely on.
                    labelNodeStack.push(selectNode);

                    // The snapshot is a separate stack because currentItems is cleared right after
                    // and refilled by the next load.
                    Stack<c> historyNodes = new Stack<>();
                    for (Iterator<c> it = currentItems.iterator(); it.hasNext(); ) {
                        c node = it.next();
                        historyNodes.add(node);
                    }
                    itemsHistory.add(historyNodes);
                    currentItems.clear();

                    adapter.notifyDataSetChanged();

                    if (labelListener != null) {
                        labelListener.onLabelChanged(1, false, selectNode.name);
                    }
                    currentLabelName = selectNode.name;
                    if (selectNode.children != null) {
                        currentLabelChildren.clear();
                        currentLabelChildren.addAll(selectNode.children);
                    }
                    // Setting folder mode before refreshList makes the refresh listener call
                    // loadDocsByPath with this node's value.
                    isGetDocByFd = true;
                    titleStack.add(selectNode.name);
                    titleAdapter.notifyDataSetChanged();
                    refreshList();
                } else if (item instanceof AddAttachBaseAdapter.BvDocInfo) {
                    // The department comes from BranchCache on the main page, otherwise from the
                    // project. It stays null when neither applies.
                    String deptId = null;
                    if (isFromMainPage) {
                        deptId = BranchCache.getInstance().getConfig().id;
                    } else if (projInfo != null ) {
                        deptId = projInfo.deptId;
                    }
                    DocOpenHelper.openDocumentWithFallback((LbBaseActivity) getActivity(),
                            (AddAttachBaseAdapter.BvDocInfo) item, deptId);
                }
            }
        });

        // 上传按钮
        upDocButton.findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUploadDoc();
            }
        });

        //设置项目标识listview
        titleAdapter = new TitleAdapter(getActivity(), titleStack);
        titleList.setAdapter(titleAdapter);
        // Returns to the tapped breadcrumb level. The loop runs depth minus position minus one
        // times and restores a snapshot on each pass. Example: at depth 3 with history H0, H1 and
        // H2, tapping position 0 pops twice. currentItems ends as H1, the first level's list, and
        // one title is left. Tapping the last title pops nothing.
        titleList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                int nodePop = itemsHistory.size();
                for (int i = 1; i < nodePop - position; i++) {
                    titleStack.pop();
                    labelNodeStack.pop();
                    if (position != nodePop - 1) {
                        currentItems.clear();
                        currentItems.addAll(itemsHistory.get(itemsHistory.size() - 1));
                    }
                    itemsHistory.pop();
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.finishRefresh();
                }
                // Any document job still in flight is cancelled, so its page does not land on the
                // level just restored.
                AppContext.getJobManager().cancelJobs(TagConstraint.ALL, computeTag(jobTags));
                if (currentItems.isEmpty()) {
                    docAdapter.setData(currentItems, computeCounts(currentItems));
                    // With nothing to show, the empty hint is set without a retry callback.
                    docAdapter.a(
                            ProjLabelFragment.this.getContext(), R.drawable.hint_content_empty,
                            "没有搜索到相应的资料信息", null);
                } else {
                    docAdapter.n();
                    docAdapter.setData(currentItems, computeCounts(currentItems));
                }
                if (currentItems == null) {
                    docAdapter.d();
                } else if (currentItems.size() < 12) {
                    docAdapter.d();
                }
                // The breadcrumb always keeps at least the tapped title, so get(size - 1) has an
                // element here.
                setTitle(titleStack.get(titleStack.size() - 1));
                titleAdapter.notifyDataSetChanged();
            }
        });
        // Returns to the root: leaves folder mode, clears all three navigation stacks and shows
        // labelItems again without a new request.
        backRootTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.finishRefresh();
                }
                titleListLayout.setVisibility(View.GONE);
                AppContext.getJobManager().cancelJobs(TagConstraint.ALL, computeTag(jobTags));
                // Restores the title the host activity was started with.
                setTitle(getActivity().getIntent().getStringExtra("com.luban.ProjNavigationActivity.title"));
                isGetDocByFd = false;
                titleStack.clear();
                labelNodeStack.clear();
                itemsHistory.clear();
                currentItems.clear();
                currentItems.addAll(labelItems);
                docAdapter.setData(currentItems, computeCounts(currentItems));
                docAdapter.n();
                if (currentItems == null) {
                    docAdapter.d();
                } else if (currentItems.size() < 12) {
                    docAdapter.d();
                }
                if (isLabelMix && !isGetDocByFd) {
                }
                titleAdapter.notifyDataSetChanged();
                if (getActivity() instanceof BVSearchActivity) {
                    ((BVSearchActivity) getActivity()).showTitleOrSearch("", true);
                }
            }
        });

        // Opens the detail popup for a document and starts a job for its project. The result of
        // that job fills in the project name in the popup.
        docAdapter.setDetailClickListener(new ProjDocAdapter.OnDocDetailClickListener() {
            @Override
            public void onDocDetailClick(String label_name, AddAttachBaseAdapter.BvDocInfo bvDocInfo) {
                // Ignores the tap while a popup is animating or the same document's popup is
                // pending.
                if(pendingLabel.equals(label_name) || isAnimating){
                    return;
                }else {
                    GetProjectInfoByPpidJob proJob = new GetProjectInfoByPpidJob((int) bvDocInfo.ppid);
                    startJob(proJob);
                    DensityUtil.hideSoftInput(getActivity());
                    ViewGroup content = (ViewGroup) AppContext.getActivityStack().getCurrentActivity().findViewById(android.R.id.content);
                    // Assumes the first child of the current activity's content view is a
                    // RelativeLayout. The popup is attached to it.
                    RelativeLayout rootLayout = (RelativeLayout) content.getChildAt(0);
                    projInfoPopup = new DropdownPopup(getActivity(), rootLayout, bvDocInfo);
                    // show() returns whether the popup started. When it did not, the pending name
                    // is cleared and an error toast appears.
                    isAnimating = projInfoPopup.show();
                    pendingLabel = label_name;
                    projInfoPopup.setAnimaEndListener(new DropdownPopup.AnimaEndListener() {
                        @Override
                        public void onAnimaEnd() {
                            isAnimating = false;
                            pendingLabel = "";
                        }
                    });
                    if(!isAnimating){
                        pendingLabel = "";
                        Toast.makeText(getContext(),"获取资料详情失败",Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }



    /**
     * Passes the project, or an entry type when there is none, along with the host intent's
     * subtype and model file values. Inside a label, upload goes only into a node of type 1. Any
     * other type shows a toast and starts nothing.
     */
    public void openUploadDoc() {
        Intent intent = new Intent(getActivity(), UpLoadDocActivity.class);
        intent.putExtra("type_key_on_new_intent", 1);
        if(projInfo != null){
            intent.putExtra("type_key", 1);
            intent.putExtra("proj",projInfo);
        } else {
            intent.putExtra("com.luban.entertype", 3);
        }
        intent.putExtra("com.luban.ProjNavigationActivity.subtype", getActivity().getIntent().getStringExtra("com.luban.ProjNavigationActivity.subtype"));
        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", getActivity().getIntent().getStringExtra("com.luban.ProjNavigationActivity..modelfileuuid"));
        // 12 is the default when the host intent has no such extra.
        intent.putExtra("proj_ducid", getActivity().getIntent().getIntExtra("proj_ducid",12));
        // 当前所在标签
        if (!labelNodeStack.isEmpty()) {
            ProLabelEvent.Node currentNode = labelNodeStack.get(labelNodeStack.size() - 1);
            if (currentNode.type != 1) {
                Toast.makeText(getActivity(), "当前文件夹没有上传资料的权限！", Toast.LENGTH_LONG).show();
                return;
            }
            intent.putExtra("uploadFolder", currentNode);
        }
        // enter_type is 4 from the main page, 3 in mixed search, otherwise 2.
        if (isFromMainPage) {
            intent.putExtra("enter_type", 4);
        } else {
            intent.putExtra("enter_type", isSearch && isLabelMix ? 3 : 2);
        }
        intent.putExtra("enterType", 1);
        intent.putExtra("is_from_mainpage", isFromMainPage);
        startActivity(intent);
    }

    /**
     * The job's tag is stored before the job starts, so the label result handler can recognise the
     * answer.
     */
    private void loadProjLabels() {
        GetProjLabelJob job = new GetProjLabelJob(Integer.valueOf((int) ppid));
        labelJobTag = job.getTag();
        startJob(job);
    }

    private void loadDeptLabels() {
        String deptId = BranchCache.getInstance().getConfig().id;
        GetDeptLabelJob job = new GetDeptLabelJob(deptId);
        labelJobTag = job.getTag();
        startJob(job);
    }

    /**
     * Searches documents by keyword and group filters, 12 per page, in the department or in the
     * project. The modify time and the count of trailing documents sharing it form the paging
     * cursor. jobTags is updated so navigation can cancel this job.
     */
    private void loadDocs(String modifyTime) {
        Job job = null;
        if (isFromMainPage) {
            GetProjDocEvent.SearchDocInfoInDept searchDoc = new GetProjDocEvent.SearchDocInfoInDept();
            searchDoc.ppid = (int) ppid;
            searchDoc.searchKey = keyword;
            searchDoc.groups = groupParams;
            // hasKeyword is true only for a non-empty keyword with no effective group filter. The
            // result handler then also rebuilds labelItems from the folder nodes it gets back.
            if (!TextUtils.isEmpty(keyword) && !hasValidFilter()) {
                hasKeyword = true;
            } else {
                hasKeyword = false;
            }
            searchDoc.modifyTime = modifyTime;
            // On the first page the count is 0. For later pages it counts how many trailing shown
            // documents share the cursor time.
            searchDoc.modifyTimeCount = modifyTime == null ? 0 : countSameModifyTime(filterDocInfos(currentItems));
            searchDoc.count = 12;
            searchDoc.deptId = BranchCache.getInstance().getConfig().id;
            job = new GetProjDocJob(searchDoc, hasKeyword, false);
        } else {
            GetProjDocEvent.SearchDocInfoByProjectMobileParam searchDoc = new GetProjDocEvent.SearchDocInfoByProjectMobileParam();
            searchDoc.ppid = (int) ppid;
            searchDoc.searchKey = keyword;
            searchDoc.groups = groupParams;
            if (!TextUtils.isEmpty(keyword) && !hasValidFilter()) {
                hasKeyword = true;
            } else {
                hasKeyword = false;
            }
            searchDoc.modifyTime = modifyTime;
            searchDoc.modifyTimeCount = modifyTime == null ? 0 : countSameModifyTime(filterDocInfos(currentItems));
            searchDoc.count = 12;
            job = new GetProjDocJob(searchDoc, hasKeyword, true);
        }
        startJob(job);
        jobTags = job.getTags();
    }

    /**
     * Loads the documents under one label path, 12 per page, using the same cursor scheme as
     * loadDocs. hasKeyword is cleared because this request carries no keyword.
     */
    private void loadDocsByPath(String path, String modifyTime) {
        hasKeyword = false;
        Job job = null;
        if (isFromMainPage) {
            GetProjDocEvent.SearchByPathParamInDept searchDoc = new GetProjDocEvent.SearchByPathParamInDept();
            searchDoc.pathId = path;
            searchDoc.pageSize = 12;
            searchDoc.modifyTime = modifyTime;
            Stack<c> docs = filterDocInfos(currentItems);
            int count = countSameModifyTime(docs);
            if (modifyTime != null) {
                // When a cursor is sent, the count is at least 1.
                searchDoc.modifyTimeCount = count == 0 ? 1 : count;
            } else {
                searchDoc.modifyTimeCount = 0;
            }
            searchDoc.deptId = BranchCache.getInstance().getConfig().id;
            job = new GetDocByDeptForlderJob(searchDoc);
        } else {
            GetProjDocEvent.SearchByPathParam searchDoc = new GetProjDocEvent.SearchByPathParam();
            searchDoc.pathId = path;
            searchDoc.pageSize = 12;
            searchDoc.modifyTime = modifyTime;
            searchDoc.ppid = (int) ppid;
            Stack<c> docs = filterDocInfos(currentItems);
            int count = countSameModifyTime(docs);
            if (modifyTime != null) {
                searchDoc.modifyTimeCount = count == 0 ? 1 : count;
            } else {
                searchDoc.modifyTimeCount = 0;
            }
            job = new GetDocByProjForlderJob(searchDoc);
        }
        startJob(job);
        jobTags = job.getTags();
    }

    /**
     * Keeps only documents and drops label nodes. That way countSameModifyTime's casts to
     * BvDocInfo hold.
     */
    private Stack<c> filterDocInfos(Stack<c> data) {
        Stack<c> docs = new Stack<>();
        for (c item : data) {
            if (item instanceof AddAttachBaseAdapter.BvDocInfo) {
                docs.add(item);
            }
        }
        return docs;
    }

    /**
     * Handles every document result whatever its job tag. On success with loadMode 1, the list is
     * rebuilt. In folder mode that is the open node's children followed by its filtered documents.
     * Otherwise it is the search results. With loadMode 2, the filtered page is appended. Fewer
     * than 12 raw results counts as the last page. Error code 1005 shows the error text. Other
     * errors show an error view with retry when the list is empty, or a toast otherwise.
     */
    public void onEventMainThread(GetProjDocEvent.ProjDocRes event) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (event.isSucc) {
            if (isGetDocByFd) {
                docAdapter.n();
                if (loadMode == 1) {
                    docResults.clear();
                    if (event.DocRes != null && !event.DocRes.isEmpty()) {
                        docResults.addAll(event.DocRes);
                    }
                    currentItems.clear();
                    // Child label nodes come first, so they stay ahead of documents, as
                    // computeCounts expects.
                    if (!labelNodeStack.isEmpty() && labelNodeStack.get(labelNodeStack.size() - 1).children != null) {
                        currentItems.addAll(labelNodeStack.get(labelNodeStack.size() - 1).children);
                    }
                    if (event.DocRes != null && !event.DocRes.isEmpty()) {
                        currentItems.addAll(ProLabelHelper.instance.filterTagDocs(event.DocRes));
                    }
                    // The breadcrumb strip appears only in project mode.
                    if (!isFromMainPage) {
                        titleListLayout.setVisibility(View.VISIBLE);
                    }
                    if (currentItems.isEmpty()) {
                        docAdapter.a(
                                this.getContext(), R.drawable.hint_content_empty,
                                "没有搜索到相应的资料信息", null);
                    } else {
                        docAdapter.n();
                    }
                    docAdapter.setData(currentItems, computeCounts(currentItems));
                    if (event.DocRes == null) {
                        docAdapter.d();
                    } else if (event.DocRes.size() < 12) {
                        docAdapter.d();
                    }
                } else if (loadMode == 2) {
                    docAdapter.e();
                    if (event.DocRes != null && !event.DocRes.isEmpty()) {
                        docResults.addAll(event.DocRes);
                    }
                    Stack<c> data = new Stack<>();
                    if (event.DocRes != null && !event.DocRes.isEmpty()) {
                        data.addAll(ProLabelHelper.instance.filterTagDocs(event.DocRes));
                    }
                    // The counts are taken from currentItems, not from the appended page.
                    docAdapter.appendData(data, computeCounts(currentItems));
                    if (event.DocRes == null) {
                        docAdapter.d();
                    } else if (event.DocRes.size() < 12) {
                        docAdapter.d();
                    }
                }

            } else {
                docAdapter.n();
                if (loadMode == 1) {
                    currentItems.clear();
                    // In a mixed keyword search, labelItems is rebuilt from the folder nodes and
                    // raw documents returned. Back-to-root then shows this search again instead of
                    // the label tree.
                    if (isLabelMix && hasKeyword) {
                        labelItems.clear();
                        if (event.folderNodes != null && !event.folderNodes.isEmpty()) {
                            labelItems.addAll(event.folderNodes);
                            currentItems.addAll(event.folderNodes);
                        }
                        if (event.DocRes != null && !event.DocRes.isEmpty()) {
                            labelItems.addAll(event.DocRes);
                        }
                    }
                    if (event.DocRes != null && !event.DocRes.isEmpty()) {
                        currentItems.addAll(ProLabelHelper.instance.filterTagDocs(event.DocRes));
                    }

                    if (currentItems.isEmpty()) {
                        if (!isFromMainPage) {
                            titleListLayout.setVisibility(View.GONE);
                        }
                        docAdapter.a(
                                this.getContext(), R.drawable.hint_content_empty,
                                "没有搜索到相应的资料信息", null);
                    } else {
                        if (!isFromMainPage) {
                            // The strip shows only when some level has been drilled into.
                            titleListLayout.setVisibility(itemsHistory.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                        docAdapter.n();
                    }

                    docAdapter.setSearchKey(keyword);
                    docAdapter.setData(currentItems, computeCounts(currentItems));
                    if (event.DocRes == null) {
                        docAdapter.d();
                    } else if (event.DocRes.size() < 12) {
                        docAdapter.d();
                    }
                } else if (loadMode == 2) {
                    docAdapter.e();
                    if (event.DocRes != null && !event.DocRes.isEmpty()) {
                        labelItems.addAll(event.DocRes);
                    }
                    Stack<c> data = new Stack<>();
                    // In mixed mode, label nodes derived from the page go ahead of its filtered
                    // documents.
                    if (isLabelMix){
                        data.addAll(ProLabelHelper.getInstance().toLabelNodes(event.DocRes));
                    }
                    data.addAll(ProLabelHelper.instance.filterTagDocs(event.DocRes));
                    docAdapter.appendData(data, computeCounts(currentItems));
                    if (event.DocRes == null) {
                        docAdapter.d();
                    } else if (event.DocRes.size() < 12) {
                        docAdapter.d();
                    }
                }
                // The upload button is hidden in the search activity and on the main page.
                if (getActivity() instanceof BVSearchActivity || isFromMainPage) {
                    upDocButton.setVisibility(View.GONE);
                } else {
                    upDocButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (!event.isExceptionHandled) {
                if(loadMode == 2 ){
                    // On a failed load-more the adapter's f() is called before the error is shown.
                    docAdapter.f();
                }
                if (event.errCode == 1005) {
                    upDocButton.setVisibility(View.GONE);
                    showError(((event.errMsg != null) && !event.errMsg.isEmpty()) ?
                            event.errMsg :
                            "无当权限或内容不存在！\n详情请咨询企业管理员");
                } else {
                    if (currentItems.isEmpty()) {
                        if (!isFromMainPage) {
                            if (!isGetDocByFd) {
                                titleListLayout.setVisibility(View.GONE);
                            } else {
                                titleListLayout.setVisibility(itemsHistory.isEmpty() ? View.GONE : View.VISIBLE);
                            }
                        }
                        upDocButton.setVisibility(View.GONE);
                        // Passing this makes a tap on the error view call a(), which reloads.
                        docAdapter.a(
                                this.getContext(), R.drawable.hint_net_error,
                                event.errMsg, this);
                    } else {
                        if (!isFromMainPage) {
                            titleListLayout.setVisibility(itemsHistory.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                        Toast.makeText(getActivity(), event.errMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        if (searchCallback != null) {
            searchCallback.onRefresh();
        }
    }

    /**
     * Rebuilds both currentItems and labelItems from the label tree. The tree is also stored in
     * ProLabelHelper. An empty tree shows the empty-folder hint, and d() is called whatever the
     * outcome. Failures follow the same rules as the document handler.
     */
    public void onEventMainThread(ProLabelEvent.LabelListRes event) {
        // every folder tree answer comes here (the upload folder chooser's too): take only the one this tab asked for
        if (labelJobTag == null || !labelJobTag.equals(event.jobTag)) {
            return;
        }
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (event.isSucc) {
            docAdapter.n();
            ProLabelHelper.getInstance().setLabelNodes(event.labelList);
            currentItems.clear();
            labelItems.clear();
            if (event.labelList != null && !event.labelList.isEmpty()) {
                currentItems.addAll(event.labelList);
                labelItems.addAll(event.labelList);
            }
            if (currentItems.isEmpty()) {
                docAdapter.a(
                        this.getContext(), R.drawable.hint_content_empty,
                        "没有搜索到相应的文件夹", null);
                if (!isFromMainPage) {
                    titleListLayout.setVisibility(View.GONE);
                }
            } else {
                if (!isFromMainPage) {
                    titleListLayout.setVisibility(itemsHistory.isEmpty() ? View.GONE : View.VISIBLE);
                }
                docAdapter.n();
            }
            docAdapter.setSearchKey(keyword);
            docAdapter.setData(currentItems, computeCounts(currentItems));
            if (getActivity() instanceof BVSearchActivity || isFromMainPage) {
                upDocButton.setVisibility(View.GONE);
            } else {
                upDocButton.setVisibility(View.VISIBLE);
            }
            docAdapter.d();
        } else {
            if (!event.isExceptionHandled) {
                if (event.errCode == 1005) {
                    upDocButton.setVisibility(View.GONE);
                    showError(((event.errMsg != null) && !event.errMsg.isEmpty()) ?
                            event.errMsg :
                            "无当前工程权限或工程不存在！\n详情请咨询企业管理员");
                } else {
                    if (currentItems.isEmpty()) {
                        upDocButton.setVisibility(View.GONE);
                        docAdapter.a(
                                this.getContext(), R.drawable.hint_net_error,
                                event.errMsg, this);
                    } else {
                        Toast.makeText(getActivity(), event.errMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Builds the project name shown in the detail popup. projModle 1 appends .SG and projModle 2
     * appends .YS. Other values leave the name as it is.
     */
    public void onEventMainThread(GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult event) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (event.isSucc) {
            String proName = event.projectCoInfo.projName;
            if (event.projectCoInfo.projModle == 1) {
                proName += ".SG";
            } else if (event.projectCoInfo.projModle == 2) {
                proName += ".YS";
            }
            // projInfoPopup is created in onDocDetailClick before this job starts. This event
            // may also come from another screen before any popup exists.
            if (projInfoPopup != null) {
                projInfoPopup.getProjNameTv().setText(proName);
            }
        }else {
            if (!event.isExceptionHandled) {
                if (event.errCode == 1005) {
                    showError(((event.errMsg != null) && !event.errMsg.isEmpty()) ?
                            event.errMsg :
                            "无当前工程权限或工程不存在！\n详情请咨询企业管理员");
                }else{
                    Toast.makeText(getActivity(), event.errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * When items are already shown, the message appears as a toast so they stay visible. Otherwise
     * it replaces the list as an error view without retry.
     */
    private void showError(String errorMsg) {
        if (!currentItems.isEmpty()) {
            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            docAdapter.a(
                    this.getContext(), R.drawable.hint_net_error,
                    errorMsg, null);
        }
    }

    /**
     * Retry callback passed with the error view. It reloads the list.
     */
    @Override
    public void a() {
        refreshList();
    }

    /**
     * Its size is the drill depth, so callers can test for emptiness before calling backToParent.
     */
    public Stack<Stack<c>> getHistoryStacks() {
        return itemsHistory;
    }


    /**
     * 返回上一级
     */
    public void backToParent(boolean finishLoading) {

        // Precondition: itemsHistory and labelNodeStack must hold at least one entry. Otherwise
        // get(size - 1) or pop() throws. Jobs still in flight are cancelled before the parent's
        // snapshot is restored.
        currentItems.clear();
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        AppContext.getJobManager().cancelJobs(TagConstraint.ALL, computeTag(jobTags));

        List<c> stuff = itemsHistory.get(itemsHistory.size() - 1);
        for (int i = 0; i < stuff.size(); i++) {
            currentItems.add(stuff.get(i));
        }


        itemsHistory.remove(itemsHistory.size() - 1);
        labelNodeStack.pop();

        // Back at the root, folder mode ends. The next refresh then loads labels or searches
        // instead of loading by path.
        if (itemsHistory.isEmpty()) {
            if (getActivity() instanceof BVSearchActivity) {
                ((BVSearchActivity) getActivity()).showTitleOrSearch("", true);
            }
            isGetDocByFd = false;
            if (!isFromMainPage) {
                titleListLayout.setVisibility(View.GONE);
            }
        }
        docAdapter.n();
        docAdapter.setData(currentItems, computeCounts(currentItems));
        // Fewer than 12 items is handled here like a short last page.
        if (currentItems == null) {
            docAdapter.d();
        } else if (currentItems.size() < 12) {
            docAdapter.d();
        }
    }


    /**
     * Writes to the top bar in ProjDocActivity and to the title area in BVSearchActivity. In other
     * hosts it does nothing.
     */
    private void setTitle(String titleStr) {
        if (getActivity() instanceof ProjDocActivity) {
            ProjDocActivity activity = (ProjDocActivity) getActivity();
            activity.getTopBar().setTitle(titleStr);
        } else {
            if (getActivity() instanceof BVSearchActivity) {
                ((BVSearchActivity) getActivity()).showTitleOrSearch(titleStr, false);
            }
        }
    }


    /**
     * Changes only the breadcrumb and title, not the list. With two or more titles it shows the
     * second-last and drops the last. Otherwise it resets the host's title bar and clears the
     * breadcrumb.
     */
    public void navigateBack() {

        if (!titleStack.isEmpty() && titleStack.size() > 1) {
            setTitle(titleStack.get(titleStack.size() - 2));
            titleStack.remove(titleStack.size() - 1);
            titleAdapter.notifyDataSetChanged();
        } else {
            if (getActivity() instanceof ProjDocActivity) {
                ((ProjDocActivity) getActivity()).getTopBar().init(R.drawable.topbar_back_selector,
                        R.drawable.topbar_downloaded_selector,
                        R.drawable.topbar_search_selector,
                        getActivity().getIntent().getStringExtra("com.luban.ProjNavigationActivity.title"),
                        R.drawable.topbar_bg2);
            } else {
                if (getActivity() instanceof BVSearchActivity) {
                    ((BVSearchActivity) getActivity()).showTitleOrSearch("", true);
                }
            }
            titleStack.clear();
            titleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the join point from the static part, with this as both this and target and the two
     * ints boxed. It then hands the join point and the raw values to DocLogService.
     */
    private void collectLog2(int ppid, int type) {
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this, Conversions.intObject(ppid), Conversions.intObject(type));
        DocLogService.getInstance().recordLog(joinPoint, ppid, type);
    }

    /**
     * Acts on the document's current download state. Downloadable starts a download and logs it.
     * Downloading stops it. Failed or stopped restarts it. Present opens the local file. The name
     * gets the extension appended when the filename has none, for example "plan" with extension
     * "pdf" becomes "plan.pdf".
     */
    @Override
    public void onDocStatusClick(AddAttachBaseAdapter.BvDocInfo docInfo, ImageView statusIV) {
        String docId = docInfo.docId;
        String fileuuid = docInfo.fileuuid;
        String docExt = docInfo.extension;
        String docName = docInfo.filename;
        if (FileUtil.getFileExtension(docName) != null) {
            docName = docInfo.filename;
        } else {
            docName = docInfo.filename + "." + docExt;
        }
        DownloadRecord.PROJ_DOC_STATUS projDocStatus = null;
        // Files that BvPhoneTool.isDwg matches are checked with the file uuid as well, through the
        // checked variant with 1. Other files are checked by document id only.
        if (BvPhoneTool.isDwg(docInfo.extension)) {
            projDocStatus = ProjDocUtils.getDocStatusChecked(1, docInfo.docId, docInfo.fileuuid);
        } else {
            projDocStatus = ProjDocUtils.getDocStatus(docInfo.docId);
        }
        if (projDocStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD) {
            String taskId = ProjDocDownloadMgr.Instance().startDownload(buildDocAttr(docInfo));
            collectLog2((int) ppid, 1);
            // A null task id means no download started, so the status icon is left alone.
            if (taskId != null) {
                statusIV.setVisibility(View.VISIBLE);
                // Slides the status icon in from 46 dp to the right over 300 ms.
                ObjectAnimator animator = ObjectAnimator.ofFloat(statusIV, "translationX", DensityUtil.dp2px(getActivity(), 46.0F), 0.0F);
                animator.setDuration(300);
                animator.start();
            }

        } else if (projDocStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
            // This relies on a downloading document having a record in the download manager. item
            // is used without a null check.
            DownloadRecord.ProjDocDownloadItem item = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
            ProjDocDownloadMgr.Instance().stopDownload(item.taskId);
        } else if (projDocStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD ||
                projDocStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
            DownloadRecord.ProjDocDownloadItem item = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
            ProjDocDownloadMgr.Instance().restartDownload(item.taskId);
        } else if (projDocStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
            // Tries the stored path, then the same name with the extension appended once more, for
            // example "plan.pdf.pdf". If neither opens, the download record for the file uuid is
            // deleted and the list reloads, so the row goes back to downloadable.
            String dir = ProjDocUtils.getDocFilePath(fileuuid, docName);
            boolean fileIsExists = ProjDocUtils.openFile(dir, getActivity());
            if (!fileIsExists) {
                fileIsExists = ProjDocUtils.openFile(ProjDocUtils.getDocFilePath(fileuuid, docName + "." + docExt), getActivity());
            }
            if (!fileIsExists) {
                Toast.makeText(getActivity(), "文件不存在！", Toast.LENGTH_SHORT).show();
                ProjDocDownload recored = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder().where(ProjDocDownloadDao.Properties.fileUuid.eq(fileuuid)).unique();
                DaoManager.getInstance().getProjDocDownloadDao().delete(recored);
                refreshList();
            }
        }
    }

    /**
     * Start and progress both paint the row as downloading. The progress value itself is read from
     * the manager's record in updateDownloadStatus.
     */
    @Override
    public void OnStart(String taskId) {
        updateDownloadStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING);
    }

    @Override
    public void onProgress(String taskId, int progress) {
        updateDownloadStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING);
    }

    @Override
    public void OnStop(String taskId) {
        updateDownloadStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP);
    }

    @Override
    public void OnCancle(String taskId) {
    }

    /**
     * A toast is shown for every failure. The user-cancelled non-WiFi code deletes the download
     * and makes the row downloadable again. Any other code marks the row as failed.
     */
    @Override
    public void onFailed(String taskId, String errorCode) {
        ToastHelper.show(getContext(), "网络错误");
        if (errorCode != null && errorCode.compareTo("Non Wify Network User Cancled Download") == 0) {
            ProjDocDownloadMgr.Instance().deleteDownload(taskId);
            updateDownloadStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD);
        } else {
            updateDownloadStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD);
        }

    }

    @Override
    public void onSuccess(String taskId) {
        ToastHelper.show(getContext(), "资料下载成功");
        updateDownloadStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST);
    }

    @Override
    public void onDownloadCountChanged(int taskCount) {

    }

    /**
     * Copies the document fields into the download attributes. When the filename has an extension,
     * the name is stored without it and the extension is kept in FileExt. A docType of -1 leaves
     * the attribute's own default. The department is chosen as in the item click handler.
     */
    private DownloadRecord.ProjDocAttr buildDocAttr(AddAttachBaseAdapter.BvDocInfo docInfo) {
        DownloadRecord.ProjDocAttr docAttr = new DownloadRecord.ProjDocAttr();
        docAttr.DocID = docInfo.docId;
        if (docInfo.docType != -1) {
            docAttr.DocType = docInfo.docType;
        }
        docAttr.FileExt = docInfo.extension;
        if (FileUtil.getFileExtension(docInfo.filename) != null) {
            docAttr.FileName = FileUtil.getFileNameWithoutExtension(docInfo.filename);
        } else {
            docAttr.FileName = docInfo.filename;
        }
        docAttr.enterpriseId = docInfo.enterpriseId;
        docAttr.fileSize = docInfo.filesize;
        docAttr.weaveTime = docInfo.weaveTime;
        docAttr.FileUUID = docInfo.fileuuid;
        docAttr.RelateInfo = docInfo.relType;
        docAttr.ProjID = docInfo.ppid;
        docAttr.UpdatePerson = docInfo.modifyUser;
        docAttr.UpdateTime = docInfo.modifyTime;
        docAttr.fileType = docInfo.fileType;
        docAttr.docTagList = docInfo.tags;
        docAttr.setThumbnailUuid(docInfo.thumbnailUuid);
        if (isFromMainPage) {
            docAttr.deptId = BranchCache.getInstance().getConfig().id;
        } else {
            if (projInfo != null) {
                docAttr.deptId = projInfo.deptId;
            }
        }
        return docAttr;
    }

    /**
     * Finds the shown document whose download task id equals taskStr and repaints its row with the
     * status and the manager's progress. Only rows currently laid out are reached. A null child
     * view means the row is off screen, and it is skipped.
     */
    protected void updateDownloadStatus(String taskStr, DownloadRecord.PROJ_DOC_STATUS uiStatus) {
        for (int i = 0; i < currentItems.size(); i++) {
            c item = currentItems.get(i);
            if (item instanceof AddAttachBaseAdapter.BvDocInfo) {
                DownloadRecord.ProjDocDownloadItem info = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(((AddAttachBaseAdapter.BvDocInfo) item).docId);
                if (info != null) {
                    if (info.taskId.equals(taskStr)) {
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        // Child views are indexed from the first visible row. For example, item 15
                        // with first visible 12 is child 3.
                        View contentView = projLabelList.getChildAt(i - firstVisible);
                        if (contentView != null) {
                            e_2 holder = (e_2) projLabelList.getChildViewHolder(contentView);
                            docAdapter.bindDownloadStatus(holder, uiStatus, info.progress);
                            // The cancel button hides once the file exists and shows while
                            // downloading or after a failure. A stopped status leaves it as it
                            // was.
                            if (uiStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
                                holder.e(R.id.cancle_down_btn, View.INVISIBLE);
                            } else if (uiStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD) {
                                holder.e(R.id.cancle_down_btn, View.VISIBLE);
                            } else if (uiStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
                                holder.e(R.id.cancle_down_btn, View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    // 统计末尾与最后一条修改时间相同的资料数量
    private int countSameModifyTime(Stack<c> data) {
        // Counts backwards from the last document while the modify time matches the last one's.
        // For times A, B, B, B the result is 3. An empty or null stack returns 1. Every element
        // must be a BvDocInfo, which filterDocInfos ensures.
        int count = 0;
        if (data != null && !data.isEmpty()) {
            int index = data.size() - 1;
            String modifyTime = ((AddAttachBaseAdapter.BvDocInfo) data.get(data.size() - 1)).modifyTime;
            count++;
            for ( ; index > 0; index--) {
                if (index - 1 >= 0) {
                    if (((AddAttachBaseAdapter.BvDocInfo) data.get(index - 1)).modifyTime.equals(modifyTime)) {
                        count++;
                    } else {
                        break;
                    }
                }
            }
        } else {
            count++;
        }
        return count;
    }

    public ProjDocAdapter getAdapter() {
        return docAdapter;
    }

    public ProjLabelFragment getParentLabelFragment() {
        return parentFragment;
    }
    /**
     * The onEventMainThread handlers depend on this returning true.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    /**
     * Returns the index of the last label node and the index of the last item, assuming nodes come
     * before documents. For example, 2 nodes and 3 documents give (1, 4), and 3 documents alone
     * give (-1, 2). An empty list gives (-1, -1).
     */
    private Pair<Integer, Integer> computeCounts(List<c> data) {
        Pair<Integer, Integer> counts = null;
        if (data.isEmpty()) {
            counts = new Pair<>(-1, -1);
        } else {
            int dirIndex = -1;
            int fileIndex = -1;
            for (c item : data) {
                if (item instanceof ProLabelEvent.Node) {
                    dirIndex++;
                } else {
                    fileIndex++;
                }
            }
            counts = new Pair<>(dirIndex, dirIndex + fileIndex + 1);
        }
        return counts;
    }

    /**
     * Undoes both registrations made in onCreate, so the download manager and the broadcast
     * manager no longer call this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ProjDocDownloadMgr.Instance().removeObserver(this);
        localBroadcastManager.unregisterReceiver(updateReceiver);
    }

    /**
     * True when some group parameter differs from its neutral value: for type 401 a key other than
     * "1", for other types a non-empty key. With no parameters it is false.
     */
    private boolean hasValidFilter() {
        if (groupParams.size() == 0) {
            return false;
        }
        for (Common.DynamicGroupParam param: groupParams) {
            if ((param.type == 401 && !"1".equals(param.value.key))
                    || (param.type != 401 && !"".equals(param.value.key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes the last tapped label's name back onto the breadcrumb. Nothing happens when no label
     * has been tapped.
     */
    public void restoreLabel() {
        if (currentLabelName != null) {
            titleStack.add(currentLabelName);
            titleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Does nothing before createContentView has bound the refresh layout. The actual request is
     * chosen by the refresh listener from setupViews.
     */
    public void refreshList() {
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Returns to plain label browsing. It drops the filters and keyword and clears the adapter's
     * search key before reloading.
     */
    public void clearFilter(){
        isGetDocByFd = false;
        isSearch =false;
        isLabelMix = false;
        groupParams.clear();
        keyword = "";
        if (docAdapter != null) {
            docAdapter.a((List) null);
            docAdapter.n();
            docAdapter.setSearchKey("");
        }
        refreshList();
    }

    /**
     * Picks the first tag of the last document job. It gives an empty tag when no document job has
     * run yet.
     */
    private String computeTag(Set tags) {
        return tags != null && tags.size() > 0 ? (String) tags.iterator().next() : "";
    }
}
