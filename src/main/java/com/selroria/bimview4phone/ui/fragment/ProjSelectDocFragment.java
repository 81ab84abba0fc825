/*
 * Lists a project's or a department's folder labels and documents so the user can browse into
 * folders, page through results, download or open files, and tick documents into a selection that
 * is returned to the calling activity. refreshList only starts the pull-to-refresh, and the
 * refresh listener then picks the request: documents by folder path, folder labels, or a filtered
 * document search. The job results come back in the onEventMainThread handlers, which rebuild
 * displayItems and push it to docAdapter. markCheckedDocs then syncs each row's check flag with
 * selectedDocs. Folder navigation keeps nodeStack, folderHistory and titleStack in step, and the
 * download-observer callbacks repaint single rows in place.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.selroria.bimview4phone.ui.activity.BVSearchActivity;
import com.selroria.bimview4phone.ui.activity.ChooseDocActivity;
import com.selroria.bimview4phone.ui.activity.ProjDocActivity;
import com.selroria.bimview4phone.ui.activity.UpLoadDocActivity;
import com.selroria.bimview4phone.ui.adapter.ProjDocAdapter2;
import com.selroria.bimview4phone.ui.adapter.TitleAdapter;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Acts as its own listener in four roles: its a() override is handed to the adapter's error view
 * as a retry, onStatusClick drives downloads, onCheckClick edits the selection, and the observer
 * callbacks receive progress from ProjDocDownloadMgr.
 */
public class ProjSelectDocFragment extends BVLazyLoadingFragment implements c_2.b, ProjDocAdapter2.OnStatusClickListener, ProjDocAdapter2.OnCheckClickListener, IProjDocDownloadObserver {

    /**
     * Together with byFolder and labelIsMix this picks the refresh request: byFolder is checked
     * first, then a non-search state loads labels, and a search with labelIsMix loads documents.
     */
    private boolean isSearch = false;
    private boolean labelIsMix = false;
    private boolean byFolder = false;
    /**
     * Set by each loadProjDocs call and cleared by loadDocsByPath. The result handler reads it to
     * decide whether folder nodes in a search result replace rootItems.
     */
    private boolean searchByKey = false;

    private String searchKey = "";
    /**
     * Stays -1 until onCreate reads the "ppid" argument. Every request casts it to int.
     */
    private long ppid = -1;
    private String folderName;
    private String labelValue;
    private String labelName;
    private String deptId;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView docRecyclerView;
    private CircleBtn uploadButton;

    private RvWrapContentLinearLayoutManager layoutManager;
    private ProjDocAdapter2 docAdapter;

    private List<ProLabelEvent.Node> childNodes;
    /**
     * The top-level list that the back-to-root action restores. It is rebuilt by label results and
     * by keyword search results, and load-more results add to it.
     */
    private Stack<c> rootItems;
    /**
     * The same instance is handed to docAdapter in setupViews and in every refreshData call.
     * Clearing or filling it therefore changes the adapter's backing list directly.
     */
    private Stack<c> displayItems;
    /**
     * Holds one snapshot of displayItems for each folder entered, taken just before the list is
     * cleared. Going back restores the top snapshot and pops it.
     */
    private Stack<Stack<c>> folderHistory;

    /**
     * Set to 1 by pull-to-refresh and to 2 by load-more. The ProjDocRes handler replaces the list
     * in mode 1 and appends in mode 2. Any other value changes neither list.
     */
    private int loadMode = 0;
    private BVSearchActivity.RefreshCallback searchCallback;
    /**
     * Tags of the last documents job started. Only the first tag is used, to cancel that job when
     * the user navigates away from the folder it was loading.
     */
    private Set jobTags;
    private CreateCollaborationEvent.ProjInfo projInfo;
    private BVSearchActivity.GroupParamHolder dynamicGroupParam;
    public List<Common.DynamicGroupParam> groupParams;

    /**
     * Breadcrumb names shown by titleAdapter, pushed in the same click handler that pushes
     * nodeStack and folderHistory.
     */
    private Stack<String> titleStack;
    private TitleAdapter titleAdapter;
    private HorizontalListView titleList;
    private TextView backRootText;
    private LinearLayout titleLayout;

    /**
     * Raw document results for the current folder. A full refresh replaces it and load-more adds
     * to it.
     */
    private Stack<Object> loadedDocs;
    /**
     * The folder nodes entered, innermost last. The top node's value is the path id for
     * loadDocsByPath, and its type decides whether uploading is allowed.
     */
    private Stack<ProLabelEvent.Node> nodeStack;

    private boolean fromMainPage;
    private ProjLabelFragment.LabelChangeListener labelListener;

    private DropdownPopup projectPopup;
    private LocalBroadcastManager localBroadcastManager;
    private DwgUpdateReceiver updateReceiver;

    /**
     * Static, so its contents outlive this fragment. This class only appends to it, in
     * collectRemovedDocs, and finishWithSelection sends its whole contents back as the
     * removed-documents extra.
     */
    public static List<String> removedFileUuids = new ArrayList<>();
    /**
     * Replaced in onCreate by the list from the arguments. All membership checks go through
     * contains, so they depend on how the document type defines equals.
     */
    public List<AddAttachBaseAdapter.BvDocInfo> selectedDocs = new ArrayList<>();
    private List<String> editUuids = new ArrayList<>();
    /**
     * Baseline copy of the incoming selection, filled once in onCreate. collectRemovedDocs
     * compares the final selection against it, so later edits to selectedDocs do not move the
     * baseline.
     */
    public List<AddAttachBaseAdapter.BvDocInfo> initialDocs = new ArrayList<>();
    public SelectCountListener selectListener;

    /**
     * Always builds a main-page, non-search, non-folder instance with no group filter. The two
     * list arguments are stored by casting to Serializable, so callers must pass serializable list
     * types such as ArrayList or the cast throws ClassCastException.
     */
    public static ProjSelectDocFragment newInstance(int ppid, List<AddAttachBaseAdapter.BvDocInfo> selectedDocs, List<String> editUuids, String deptId) {

        Bundle args = new Bundle();

        boolean isSearch = false;
        boolean getDocByfd = false;
        String keyword = "";
        boolean labelIsMix = false;
        BVSearchActivity.GroupParamHolder dynamicGroupParamHolder = null;
        String labelValue = null;
        String labelName = "";
        boolean isFromMainPage = true;

        args.putBoolean("is_searches", isSearch);
        args.putInt("ppid", ppid);
        args.putBoolean("getdoc_by_fd", getDocByfd);
        args.putString("BVSearchActivity.keyword", keyword);
        args.putBoolean("label_is_mix", labelIsMix);
        args.putSerializable("BVSearchActivity.DynamicGroupParam", dynamicGroupParamHolder);
        args.putString("label_value", labelValue);
        args.putString("label_name", labelName);
        args.putBoolean("is_from_mainpage", isFromMainPage);
        args.putSerializable("select_docs", (Serializable) selectedDocs);
        // onCreate reads this key back with getStringArrayList, so the edited uuids are recovered
        // only when the caller passes an ArrayList of strings.
        args.putSerializable("editUuid", (Serializable) editUuids);
        args.putString("dept_id", deptId);

        ProjSelectDocFragment fragment = new ProjSelectDocFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before setupViews, because setupViews uses the stacks and views that
        // bindViews assigns.
        View contentView = inflater.inflate(R.layout.fragment_choose_proj_label, container, false);
        bindViews(contentView);
        setupViews();
        return contentView;
    }

    @Override
    public void initData() {
        // refreshList does no loading itself. It starts the refresh layout, and the listener
        // installed in setupViews chooses and starts the request.
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared flag is cleared before refreshing, so a later resume does not reload again
        // unless another screen sets it.
        if (AppState.getInstance().needRefresh) {
            AppState.getInstance().needRefresh = false;
            refreshList();
        }
    }

    /**
     * A true first argument switches to a mixed search that uses the filter's group parameters and
     * key. False drops every filter and returns to label browsing. Both branches leave folder
     * mode. groupParams is created in setupViews, so this must run after the view exists. With
     * true and a null filter the groups are emptied but the old searchKey is kept.
     */
    public void applyFilter(boolean byFolder, Common.FilterParam filterParam) {
        if (byFolder) {
            groupParams.clear();
            if (filterParam != null) {
                groupParams.addAll(filterParam.groupParamList);
                searchKey = filterParam.searchKey;
            }
            this.byFolder = false;
            this.isSearch = true;
            labelIsMix = true;
        } else {
            groupParams.clear();
            searchKey = "";
            this.byFolder = false;
            isSearch = false;
            labelIsMix = false;
        }
        refreshList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Observer registration and the broadcast receiver here are both undone in onDestroy.
        ProjDocDownloadMgr.Instance().addObserver(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this.getActivity());
        updateReceiver = new DwgUpdateReceiver();
        localBroadcastManager.registerReceiver(updateReceiver, new IntentFilter("dwg_file_update_notify"));
        Bundle arg = getArguments();
        if (arg != null) {
            ppid = arg.getInt("ppid");
            isSearch = arg.getBoolean("is_searches");
            labelIsMix = arg.getBoolean("label_is_mix");
            searchKey = arg.getString("BVSearchActivity.keyword");
            dynamicGroupParam = (BVSearchActivity.GroupParamHolder) arg.getSerializable("BVSearchActivity.DynamicGroupParam");
            labelValue = arg.getString("label_value");
            labelName = arg.getString("label_name");
            byFolder = arg.getBoolean("getdoc_by_fd");
            fromMainPage = arg.getBoolean("is_from_mainpage");
            deptId = arg.getString("dept_id");
            // selectedDocs becomes the caller's list itself. initialDocs gets its own ArrayList
            // holding the same document objects, to serve as the diff baseline.
            selectedDocs = (List<AddAttachBaseAdapter.BvDocInfo>) arg.getSerializable("select_docs");
            editUuids.clear();
            if (selectedDocs != null) {
                initialDocs.addAll(selectedDocs);
            }
            if (arg.getStringArrayList("editUuid") != null) {
                editUuids.addAll(arg.getStringArrayList("editUuid"));
            }

        }
        // Loads the download records for the department or the project, so later status lookups by
        // docId match the scope being browsed.
        if (fromMainPage) {
            ProjDocDownloadMgr.Instance().initDownloadRecordDept(deptId);
        } else {
            ProjDocDownloadMgr.Instance().initDownloadRecord(ppid);
        }
    }

    private void bindViews(View contentView) {
        // The navigation stacks are recreated with each view, so a recreated view starts at the
        // root with empty breadcrumbs.
        rootItems = new Stack<>();
        displayItems = new Stack<>();
        folderHistory = new Stack<>();
        titleStack = new Stack<>();
        loadedDocs = new Stack<>();
        childNodes = new ArrayList<>();
        nodeStack = new Stack<>();
        refreshLayout = (MaterialRefreshLayout) contentView.findViewById(R.id.refreshLV);
        docRecyclerView = (RecyclerView) contentView.findViewById(R.id.proj_label_list);
        uploadButton = (CircleBtn) contentView.findViewById(R.id.cbtn_up_doc);
        titleList = (HorizontalListView) contentView.findViewById(R.id.title_list);
        backRootText = (TextView) contentView.findViewById(R.id.back_root_tv);
        titleLayout = (LinearLayout) contentView.findViewById(R.id.title_list_ly);
    }

    private void setupViews() {
        // Read from the hosting activity's intent and may be null. Every later use checks for null
        // first.
        projInfo = (CreateCollaborationEvent.ProjInfo) getActivity().getIntent().getSerializableExtra("proj");
        groupParams = new ArrayList<>();
        // Only initial filters passed through the arguments are copied. newInstance stores null
        // here, so instances built by it start with no group filter.
        if (dynamicGroupParam != null && dynamicGroupParam.groupParams != null)
            groupParams.addAll(dynamicGroupParam.groupParams);
        layoutManager = new RvWrapContentLinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false);
        docRecyclerView.setLayoutManager(layoutManager);
        // The pair is the last node index and the last item index from countNodesAndDocs,
        // recomputed on every refreshData call.
        docAdapter = new ProjDocAdapter2(displayItems, countNodesAndDocs(displayItems));
        docRecyclerView.setAdapter(docAdapter);
        docAdapter.setDocStatusListener(this);
        docAdapter.setCheckListener(this);

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // Only one request goes out: by folder path when inside a folder, labels
                // (department or project) when not searching, or documents when searching with
                // labelIsMix. A search without labelIsMix sends nothing.
                loadMode = 1;
                if (byFolder) {
                    if (!nodeStack.isEmpty()) {
                        loadDocsByPath(nodeStack.get(nodeStack.size() - 1).value, null);
                    }
                } else if (!isSearch) {
                    if (fromMainPage) {
                        loadDeptLabels();
                    } else {
                        loadProjLabels();
                    }
                } else if (labelIsMix) {
                    loadProjDocs(null);
                }
            }
        });
        docAdapter.d(2);
        docAdapter.a(new c_2.e() {
            @Override
            public void a() {
                // Load-more pages by cursor. It passes the modifyTime of the last item when that
                // item is a document and null otherwise, and the load methods add how many
                // trailing documents share that time.
                loadMode = 2;
                if (byFolder) {
                    if (!nodeStack.isEmpty() && !displayItems.isEmpty()) {
                        loadDocsByPath(nodeStack.get(nodeStack.size() - 1).value, displayItems.get(displayItems.size() - 1) instanceof AddAttachBaseAdapter.BvDocInfo ? ((AddAttachBaseAdapter.BvDocInfo) displayItems.get(displayItems.size() - 1)).modifyTime : null);
                    }
                } else if (isSearch) {
                    if (!displayItems.isEmpty() && labelIsMix)
                        loadProjDocs(displayItems.get(displayItems.size() - 1) instanceof AddAttachBaseAdapter.BvDocInfo ? ((AddAttachBaseAdapter.BvDocInfo) displayItems.get(displayItems.size() - 1)).modifyTime : null);
                }
            }
        });

        docAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                // A folder node pushes a navigation level and reloads. A document is opened
                // directly, using the department id of the current scope.
                c item = displayItems.get(position);
                if (item instanceof ProLabelEvent.Node) {
                    if (labelListener != null)
                        labelListener.onLabelChanged(2, false, "");
                    ProLabelEvent.Node node = (ProLabelEvent.Node) item;
                    if (getActivity() instanceof BVSearchActivity) {
                        ((BVSearchActivity) getActivity()).showTitleOrSearch(node.name, false);
                    }
                    // Order matters: the current list is copied into folderHistory before
                    // displayItems is cleared. Because the adapter shares displayItems, clearing
                    // first would lose the parent contents that back navigation restores.
                    nodeStack.push(node);
                    Stack<c> copyList = new Stack<>();
                    for (c i : displayItems) {
                        copyList.add(i);
                    }

                    folderHistory.add(copyList);
                    displayItems.clear();
                    adapter.notifyDataSetChanged();

                    if (labelListener != null)
                        labelListener.onLabelChanged(1, false, node.name);

                    folderName = node.name;
                    if (node.children != null) {
                        childNodes.clear();
                        childNodes.addAll(node.children);
                    }
                    // From now on pull-to-refresh and load-more ask for the documents under the
                    // top of nodeStack instead of labels or search results.
                    byFolder = true;
                    // nodeStack, folderHistory and titleStack each grow by one here, and the
                    // breadcrumb and back handlers pop them together on that basis.
                    titleStack.add(node.name);
                    titleAdapter.notifyDataSetChanged();
                    refreshList();
                } else if (item instanceof AddAttachBaseAdapter.BvDocInfo) {
                    // The main page browses a department given in the arguments. Project mode
                    // takes the department from projInfo, which may be null.
                    String deptId = null;
                    if (fromMainPage) {
                        deptId = ProjSelectDocFragment.this.deptId;
                    } else {
                        deptId = projInfo != null ? projInfo.deptId : null;
                    }
                    DocOpenHelper.openDocumentWithFallback((LbBaseActivity) getActivity(), (AddAttachBaseAdapter.BvDocInfo) item, deptId);
                }
            }
        });

        uploadButton.findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUploadDoc();
            }
        });

        titleAdapter = new TitleAdapter(getActivity(), titleStack);
        titleList.setAdapter(titleAdapter);
        titleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Tapping breadcrumb index k keeps k+1 levels. For example, three levels deep
                // (size 3) and a tap on index 0, the loop runs for i = 1 and 2: it restores
                // history[2], pops, then restores history[1], pops, ending on the contents of the
                // first folder. Tapping the last crumb runs no iterations.
                int size = folderHistory.size();
                for (int i = 1; i < size - index; i++) {
                    titleStack.pop();
                    nodeStack.pop();
                    if (index != size - 1) {
                        displayItems.clear();
                        displayItems.addAll(folderHistory.get(folderHistory.size() - 1));
                    }
                    folderHistory.pop();
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.finishRefresh();
                }
                // Cancels the pending documents job so that a late result cannot overwrite the
                // list just restored from history.
                AppContext.getJobManager().cancelJobs(TagConstraint.ALL, getFirstTag(jobTags));
                if (displayItems.isEmpty()) {
                    docAdapter.refreshData(displayItems, countNodesAndDocs(displayItems));
                    docAdapter.a(getContext(), R.drawable.hint_content_empty, "没有搜索到相应的资料信息", null);
                } else {
                    docAdapter.n();
                    docAdapter.refreshData(displayItems, countNodesAndDocs(displayItems));
                    markCheckedDocs();
                }
                // Twelve is the page size of every documents request. A restored list shorter than
                // one page gets the same d() call the result handlers make after a short page.
                if (displayItems == null || displayItems.size() < 12) {
                    docAdapter.d();
                }
                // After popping, titleStack holds index + 1 entries, so the top entry is the crumb
                // that was tapped.
                setTitle(titleStack.get(titleStack.size() - 1));
                titleAdapter.notifyDataSetChanged();
            }
        });

        backRootText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets all navigation stacks and shows rootItems again. The pending job is
                // cancelled first so its result cannot replace the root list.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.finishRefresh();
                }
                titleLayout.setVisibility(View.GONE);
                AppContext.getJobManager().cancelJobs(TagConstraint.ALL, getFirstTag(jobTags));
                // The title goes back to the one the hosting activity was started with.
                setTitle(getActivity().getIntent().getStringExtra("com.luban.ProjNavigationActivity.title"));
                byFolder = false;
                titleStack.clear();
                nodeStack.clear();
                folderHistory.clear();
                displayItems.clear();
                displayItems.addAll(rootItems);
                docAdapter.refreshData(displayItems, countNodesAndDocs(displayItems));
                markCheckedDocs();
                docAdapter.n();
                if (displayItems == null || displayItems.size() < 12) {
                    docAdapter.d();
                }
                if (labelIsMix && !byFolder) {

                }
                titleAdapter.notifyDataSetChanged();
                if (getActivity() instanceof BVSearchActivity) {
                    ((BVSearchActivity) getActivity()).showTitleOrSearch("", true);
                }
            }
        });

        docAdapter.setDocDetailListener(new ProjDocAdapter2.OnDetailClickListener() {
            @Override
            public void onDetailClick(final String pendingUuid, AddAttachBaseAdapter.BvDocInfo doc) {
                // Ignores the tap while a popup is already showing or when the same uuid is
                // already pending. It then starts a project-info job whose result fills in the
                // popup's project name.
                if (!ProjSelectDocFragment.this.pendingUuid.equals(pendingUuid) && !popupShowing) {
                    GetProjectInfoByPpidJob job = new GetProjectInfoByPpidJob((int) doc.ppid);
                    startJob(job);
                    DensityUtil.hideSoftInput(getActivity());
                    // The current activity's content root must have a RelativeLayout as its first
                    // child. Any other layout makes the cast throw ClassCastException.
                    ViewGroup view = (ViewGroup) AppContext.getActivityStack().getCurrentActivity().findViewById(android.R.id.content);
                    RelativeLayout layout = (RelativeLayout) view.getChildAt(0);
                    projectPopup = new DropdownPopup(getActivity(), layout, doc);

                    // show() reports whether the popup opened. When it did not, pendingUuid is
                    // reset at once and a failure toast is shown, since the animation-end callback
                    // that normally resets both fields will not come.
                    popupShowing = projectPopup.show();
                    ProjSelectDocFragment.this.pendingUuid = pendingUuid;
                    projectPopup.setAnimaEndListener(new DropdownPopup.AnimaEndListener() {
                        @Override
                        public void onAnimaEnd() {
                            popupShowing = false;
                            ProjSelectDocFragment.this.pendingUuid = "";
                        }
                    });
                    if (!popupShowing) {
                        ProjSelectDocFragment.this.pendingUuid = "";
                        Toast.makeText(getContext(), "获取资料详情失败", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
    /**
     * These guard the detail popup against repeated taps. They are set when the popup opens and
     * reset when its animation ends or when opening fails.
     */
    private String pendingUuid = "";
    private boolean popupShowing = false;

    public DropdownPopup getProjectPopup() {
        return projectPopup;
    }

    /**
     * Forwards the host activity's project, subtype, model uuid and id extras to the upload
     * screen. Inside a folder whose node type is not 1 it shows a toast and does not start the
     * screen. enter_type is 4 on the main page, 3 in a mixed search, otherwise 2.
     */
    public void openUploadDoc() {
        Intent intent = new Intent(getActivity(), UpLoadDocActivity.class);
        intent.putExtra("type_key_on_new_intent", 1);
        intent.putExtra("type_key", 1);
        if (projInfo != null)
            intent.putExtra("proj", projInfo);
        intent.putExtra("com.luban.ProjNavigationActivity.subtype", getActivity().getIntent().getStringExtra("com.luban.ProjNavigationActivity.subtype"));
        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", getActivity().getIntent().getStringExtra("com.luban.ProjNavigationActivity..modelfileuuid"));
        intent.putExtra("proj_ducid", getActivity().getIntent().getIntExtra("proj_ducid", 12));
        if (!nodeStack.isEmpty()) {
            ProLabelEvent.Node node = nodeStack.get(nodeStack.size() - 1);
            if (node.type != 1) {
                Toast.makeText(getActivity(), "当前文件夹没有上传资料的权限！", Toast.LENGTH_LONG).show();
                return;
            }
            intent.putExtra("uploadFolder", node);
        }

        if (fromMainPage) {
            intent.putExtra("enter_type", 4);

        } else {
            intent.putExtra("enter_type", isSearch && labelIsMix ? 3 : 2);

        }
        intent.putExtra("enterType", 1);
        intent.putExtra("is_from_mainpage", fromMainPage);
        startActivity(intent);
    }

    private void loadProjLabels() {
        // The label request needs only the project id. Its result arrives in the LabelListRes
        // handler.
        GetProjLabelJob projLabelJob = new GetProjLabelJob(Integer.valueOf((int) ppid));
        startJob(projLabelJob);
    }

    private void loadDeptLabels() {
        GetDeptLabelJob getDeptLabelJob = new GetDeptLabelJob(deptId);
        startJob(getDeptLabelJob);
    }

    /**
     * searchByKey is true only when there is a non-empty key and no group has a non-default value.
     * The first page sends modifyTimeCount 0. Later pages send how many trailing documents share
     * the cursor time. Page size is 12 in both the department and the project variant. The job's
     * tags are kept so navigation can cancel it.
     */
    private void loadProjDocs(String modifyTime) {
        Job job;
        int modifyTimeCount;
        if (fromMainPage) {
            GetProjDocEvent.SearchDocInfoInDept docParam = new GetProjDocEvent.SearchDocInfoInDept();
            docParam.ppid = (int) ppid;
            docParam.searchKey = searchKey;
            docParam.groups = groupParams;
            if (TextUtils.isEmpty(searchKey) || hasSearchCondition()) {
                searchByKey = false;
            } else {
                searchByKey = true;
            }
            docParam.modifyTime = modifyTime;
            modifyTimeCount = modifyTime == null ? 0 : countSameModifyTime(filterDocs(displayItems));
            docParam.modifyTimeCount = modifyTimeCount;
            docParam.count = 12;
            docParam.deptId = deptId;
            job = new GetProjDocJob(docParam, searchByKey, false);
        } else {
            GetProjDocEvent.SearchDocInfoByProjectMobileParam param = new GetProjDocEvent.SearchDocInfoByProjectMobileParam();
            param.ppid = (int) ppid;
            param.searchKey = searchKey;
            param.groups = groupParams;
            if (TextUtils.isEmpty(searchKey) || hasSearchCondition()) {
                searchByKey = false;
            } else {
                searchByKey = true;
            }
            param.modifyTime = modifyTime;
            modifyTimeCount = modifyTime == null ? 0 : countSameModifyTime(filterDocs(displayItems));
            param.modifyTimeCount = modifyTimeCount;
            param.count = 12;
            job = new GetProjDocJob(param, searchByKey, true);
        }
        startJob(job);
        jobTags = job.getTags();
    }

    /**
     * Paging works as in loadProjDocs. For example, if the loaded documents end with times t1, t2,
     * t2, t2 and t2 is the cursor, modifyTimeCount is 3. The first page sends 0, and a computed 0
     * would be sent as 1.
     */
    private void loadDocsByPath(String pathId, String modifyTime) {
        int modifyTimeCount;
        Job job;
        searchByKey = false;
        if (fromMainPage) {
            GetProjDocEvent.SearchByPathParamInDept param = new GetProjDocEvent.SearchByPathParamInDept();
            param.pathId = pathId;
            param.pageSize = 12;
            param.modifyTime = modifyTime;
            int recordsCount = countSameModifyTime(filterDocs(displayItems));
            modifyTimeCount = modifyTime == null ? 0 : recordsCount == 0 ? 1 : recordsCount;
            param.modifyTimeCount = modifyTimeCount;
            param.deptId = deptId;
            job = new GetDocByDeptForlderJob(param);
        } else {
            GetProjDocEvent.SearchByPathParam param = new GetProjDocEvent.SearchByPathParam();
            param.pathId = pathId;
            param.pageSize = 12;
            param.modifyTime = modifyTime;
            param.ppid = (int) ppid;
            int recordsCount = countSameModifyTime(filterDocs(displayItems));
            modifyTimeCount = modifyTime == null ? 0 : recordsCount == 0 ? 1 : recordsCount;
            param.modifyTimeCount = modifyTimeCount;
            job = new GetDocByProjForlderJob(param);
        }
        startJob(job);
        jobTags = job.getTags();
    }

    /**
     * Strips folder nodes, because countSameModifyTime casts every element to a document and reads
     * its modifyTime.
     */
    private Stack<c> filterDocs(Stack<c> stack) {
        Stack<c> result = new Stack<>();
        for (c item : stack) {
            if (item instanceof AddAttachBaseAdapter.BvDocInfo) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Four success paths, chosen by byFolder and loadMode. In folder mode a refresh shows the
     * folder's child nodes and then its documents, while load-more appends documents. Outside
     * folder mode a refresh rebuilds from the result, and load-more appends label nodes (when
     * mixed) plus documents. On failure, code 1005 goes to showError, an empty list shows an error
     * view with retry, and otherwise a toast appears.
     */
    public void onEventMainThread(GetProjDocEvent.ProjDocRes res) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (res.isSucc) {
            if (byFolder) {
                docAdapter.n();
                if (loadMode == 1) {
                    loadedDocs.clear();
                    if (res.DocRes != null && !res.DocRes.isEmpty()) {
                        loadedDocs.addAll(res.DocRes);
                    }
                    displayItems.clear();
                    // The entered node's own children come first, so subfolders stay listed above
                    // the documents on every refresh.
                    if (!nodeStack.isEmpty() && nodeStack.get(nodeStack.size() - 1).children != null) {
                        displayItems.addAll(nodeStack.get(nodeStack.size() - 1).children);
                    }
                    if (res.DocRes != null && !res.DocRes.isEmpty()) {
                        displayItems.addAll(ProLabelHelper.instance.filterTagDocs(res.DocRes));
                    }

                    if (!fromMainPage) {
                        titleLayout.setVisibility(View.VISIBLE);
                    }
                    if (displayItems.isEmpty()) {
                        docAdapter.a(getContext(), R.drawable.hint_content_empty, "没有搜索到相应的资料信息", null);
                    } else {

                        docAdapter.n();
                    }
                    docAdapter.refreshData(displayItems, countNodesAndDocs(displayItems));
                    markCheckedDocs();
                    // A page with fewer than 12 documents, or none, is the last page.
                    if (res.DocRes == null || res.DocRes.size() < 12) {
                        docAdapter.d();
                    }
                } else if (loadMode == 2) {
                    docAdapter.e();
                    if (res.DocRes != null && !res.DocRes.isEmpty()) {
                        loadedDocs.addAll(res.DocRes);
                    }
                    Stack<c> list = new Stack<>();
                    if (res.DocRes != null && !res.DocRes.isEmpty()) {
                        list.addAll(ProLabelHelper.instance.filterTagDocs(res.DocRes));
                    }
                    docAdapter.appendData(list, countNodesAndDocs(displayItems));
                    if (res.DocRes == null || res.DocRes.size() < 12) {
                        docAdapter.d();
                    }
                }
            } else {
                docAdapter.n();
                if (loadMode == 1) {
                    displayItems.clear();
                    // Only a keyword search (searchByKey) replaces rootItems with the returned
                    // folders and documents. The folder nodes are also shown before the documents.
                    if (labelIsMix && searchByKey) {
                        rootItems.clear();
                        if (res.folderNodes != null && !res.folderNodes.isEmpty()) {
                            rootItems.addAll(res.folderNodes);
                            displayItems.addAll(res.folderNodes);
                        }
                        if (res.DocRes != null && !res.DocRes.isEmpty()) {
                            rootItems.addAll(res.DocRes);
                        }
                    }
                    if (res.DocRes != null && !res.DocRes.isEmpty()) {
                        displayItems.addAll(ProLabelHelper.instance.filterTagDocs(res.DocRes));
                    }
                    if (displayItems.isEmpty()) {
                        if (!fromMainPage) {
                            titleLayout.setVisibility(View.GONE);
                        }
                        docAdapter.a(getContext(), R.drawable.hint_content_empty, "没有搜索到相应的资料信息", null);
                    } else {
                        if (!fromMainPage) {
                            // The breadcrumb bar is shown only while at least one folder level is
                            // open.
                            titleLayout.setVisibility(folderHistory.isEmpty() ? View.GONE : View.VISIBLE);
                        }

                        docAdapter.n();
                    }
                    docAdapter.setKeyword(searchKey);
                    docAdapter.refreshData(displayItems, countNodesAndDocs(displayItems));
                    markCheckedDocs();
                    if (res.DocRes == null || res.DocRes.size() < 12) {
                        docAdapter.d();
                    }
                } else if (loadMode == 2) {
                    // Raw documents are added to rootItems so that returning to the root shows
                    // every page loaded so far.
                    docAdapter.e();
                    if (res.DocRes != null && !res.DocRes.isEmpty()) {
                        rootItems.addAll(res.DocRes);
                    }
                    Stack<c> list = new Stack<>();
                    if (labelIsMix) {
                        list.addAll(ProLabelHelper.getInstance().toLabelNodes(res.DocRes));
                    }
                    list.addAll(ProLabelHelper.instance.filterTagDocs(res.DocRes));
                    docAdapter.appendData(list, countNodesAndDocs(displayItems));
                    if (res.DocRes == null || res.DocRes.size() < 12) {
                        docAdapter.d();
                    }
                }

                if (!(getActivity() instanceof BVSearchActivity) && !fromMainPage) {
                    uploadButton.setVisibility(View.VISIBLE);
                } else {
                    uploadButton.setVisibility(View.GONE);
                }
            }
        } else if (!res.isExceptionHandled) {
            // Only a failed load-more calls f(). A failed refresh goes straight to the error
            // display below.
            if (loadMode == 2) {
                docAdapter.f();
            }
            if (res.errCode == 1005) {
                uploadButton.setVisibility(View.GONE);
                showError(res.errMsg != null && !res.errMsg.isEmpty() ? res.errMsg : "无当权限或内容不存在！\n详情请咨询企业管理员");

            } else if (displayItems.isEmpty()) {
                if (!fromMainPage) {
                    if (!byFolder) {
                        titleLayout.setVisibility(View.GONE);
                    } else {
                        titleLayout.setVisibility(folderHistory.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                }
                uploadButton.setVisibility(View.GONE);
                // Passing this makes the fragment's a() the retry action, which reruns
                // refreshList.
                docAdapter.a(getContext(), R.drawable.hint_net_error, res.errMsg, this);
            } else {
                if (!fromMainPage)
                    titleLayout.setVisibility(folderHistory.isEmpty() ? View.GONE : View.VISIBLE);
                Toast.makeText(getActivity(), res.errMsg, Toast.LENGTH_SHORT).show();
            }
        }
        if (searchCallback != null)
            searchCallback.onRefresh();
    }

    /**
     * Labels replace both displayItems and rootItems and are also stored in ProLabelHelper. Labels
     * arrive in one response without paging, so d() is called every time.
     */
    public void onEventMainThread(ProLabelEvent.LabelListRes res) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (res.isSucc) {
            docAdapter.n();
            ProLabelHelper.getInstance().setLabelNodes(res.labelList);
            displayItems.clear();
            rootItems.clear();
            if (res.labelList != null && !res.labelList.isEmpty()) {
                displayItems.addAll(res.labelList);
                rootItems.addAll(res.labelList);
            }
            if (displayItems.isEmpty()) {
                docAdapter.a(getContext(), R.drawable.hint_content_empty, "没有搜索到相应的文件夹", null);
                if (!fromMainPage) {
                    titleLayout.setVisibility(View.GONE);
                }
            } else {
                if (!fromMainPage) {
                    titleLayout.setVisibility(folderHistory.isEmpty() ? View.GONE : View.VISIBLE);
                }

                docAdapter.n();

            }
            docAdapter.setKeyword(searchKey);
            docAdapter.refreshData(displayItems, countNodesAndDocs(displayItems));
            markCheckedDocs();
            if (!(getActivity() instanceof BVSearchActivity) && !fromMainPage) {
                uploadButton.setVisibility(View.VISIBLE);
            } else {
                uploadButton.setVisibility(View.GONE);
            }
            docAdapter.d();
        } else {
            if (res.isExceptionHandled) {
                return;
            }
            if (res.errCode == 1005) {
                uploadButton.setVisibility(View.GONE);
                showError(res.errMsg != null && !res.errMsg.isEmpty() ? res.errMsg : "无当前工程权限或工程不存在！\n详情请咨询企业管理员");
            } else if (displayItems.isEmpty()) {
                uploadButton.setVisibility(View.GONE);
                docAdapter.a(getContext(), R.drawable.hint_net_error, res.errMsg, this);
            } else {
                Toast.makeText(getActivity(), res.errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fills in the detail popup's project name, adding a suffix when projModle is 1 or 2, and only
     * if a popup has been created.
     */
    public void onEventMainThread(GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult result) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (result.isSucc) {
            String projName = result.projectCoInfo.projName;

            if (result.projectCoInfo.projModle == 1) {
                projName += ".SG";
            } else if (result.projectCoInfo.projModle == 2) {
                projName += ".YS";
            }
            if (projectPopup != null) {
                projectPopup.getProjNameTv().setText(projName);
            }

        } else {
            if (result.isExceptionHandled) {
                return;
            }
            if (result.errCode == 1005) {
                showError(result.errMsg != null && !result.errMsg.isEmpty() ? result.errMsg : "无当前工程权限或工程不存在！\n详情请咨询企业管理员");
            } else {
                Toast.makeText(getActivity(), result.errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Keeps existing content on screen by using a toast. An empty list shows the error view
     * instead, with no retry action.
     */
    private void showError(String message) {
        if (!displayItems.isEmpty()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } else {
            docAdapter.a(getContext(), R.drawable.hint_net_error, message, null);
        }
    }


    /**
     * Called back through the error view set up in the result handlers. It retries by starting a
     * full refresh.
     */
    @Override
    public void a() {
        refreshList();
    }

    /**
     * Rows of item type 0 are cast to documents. Each row's isChecked is rewritten from
     * selectedDocs, so the checks survive list rebuilds and navigation.
     */
    private void markCheckedDocs() {
        for (Object item : displayItems) {
            if (((c) item).getItemType() == 0) {
                AddAttachBaseAdapter.BvDocInfo doc = (AddAttachBaseAdapter.BvDocInfo) item;
                if (selectedDocs.contains(doc)) {
                    doc.isChecked = true;
                } else {
                    doc.isChecked = false;
                }
            }
        }
    }

    /**
     * Returns the live stack. Callers can check whether it is empty before calling goBack.
     */
    public Stack<Stack<c>> getFolderHistory() {
        return folderHistory;
    }

    /**
     * Goes back one folder level. It requires at least one entry in folderHistory and in
     * nodeStack: an empty folderHistory makes get(-1) throw, and an empty nodeStack makes pop
     * throw EmptyStackException. When the last level is popped, folder mode ends.
     */
    public void goBack(boolean isSearching) {
        displayItems.clear();
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        AppContext.getJobManager().cancelJobs(TagConstraint.ALL, getFirstTag(jobTags));
        List<c> lastRecord = folderHistory.get(folderHistory.size() - 1);
        for (int i = 0; i < lastRecord.size(); i++) {
            displayItems.add(lastRecord.get(i));
        }
        folderHistory.remove(folderHistory.size() - 1);

        nodeStack.pop();
        if (folderHistory.isEmpty()) {
            if (getActivity() instanceof BVSearchActivity) {
                ((BVSearchActivity) getActivity()).showTitleOrSearch("", true);
            }
            byFolder = false;
            if (!fromMainPage) {
                titleLayout.setVisibility(View.GONE);
            }
        }
        docAdapter.n();
        docAdapter.refreshData(displayItems, countNodesAndDocs(displayItems));
        markCheckedDocs();
        if (displayItems == null || displayItems.size() < 12) {
            docAdapter.d();
        }
    }

    /**
     * Title goes to ProjDocActivity's top bar or into BVSearchActivity's title area. Any other
     * host is left unchanged.
     */
    private void setTitle(String title) {
        if (getActivity() instanceof ProjDocActivity) {
            ((ProjDocActivity) getActivity()).getTopBar().setTitle(title);
        } else if (getActivity() instanceof BVSearchActivity) {
            ((BVSearchActivity) getActivity()).showTitleOrSearch(title, false);
        }
    }


    @Override
    public void onStatusClick(AddAttachBaseAdapter.BvDocInfo doc, ImageView statusView) {
        String docId = doc.docId;
        String fileuuid = doc.fileuuid;
        String extension = doc.extension;
        String fileName = FileUtil.getFileExtension(doc.filename) != null ? doc.filename : doc.filename + "." + extension;
        DownloadRecord.PROJ_DOC_STATUS status;
        if (BvPhoneTool.isDwg(doc.extension)) {
            status = ProjDocUtils.getDocStatusChecked(1, doc.docId, doc.fileuuid);
        } else {
            status = ProjDocUtils.getDocStatus(doc.docId);
        }
        if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD) {
            String taskId = ProjDocDownloadMgr.Instance().startDownload(toProjDocAttr(doc));
            collectLog((int) ppid, 1);
            if (taskId != null) {
                statusView.setVisibility(View.VISIBLE);
                // The icon slides from 46dp to the right back to its place over 300ms, and only
                // when the manager returned a task id.
                ObjectAnimator.ofFloat(statusView, "translationX", new float[]{DensityUtil.dp2px(getActivity(), 46.0F), 0}).setDuration(300).start();
            }

        } else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
            DownloadRecord.ProjDocDownloadItem item = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
            ProjDocDownloadMgr.Instance().stopDownload(item.taskId);
        } else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD || status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
            DownloadRecord.ProjDocDownloadItem item = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
            ProjDocDownloadMgr.Instance().restartDownload(item.taskId);
        } else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
            //打开
            boolean success = ProjDocUtils.openFile(ProjDocUtils.getDocFilePath(fileuuid, fileName), getActivity());
            if (!success) {
                success = ProjDocUtils.openFile(ProjDocUtils.getDocFilePath(fileuuid, fileName + "." + extension), getActivity());
            }
            if (!success) {
                //如果还是打不开，提示用户文件不存在
                Toast.makeText(getActivity(), "文件不存在！", Toast.LENGTH_SHORT).show();
                //删除数据库中的下载记录
                ProjDocDownload downloadRecord = DaoManager.getInstance().getProjDocDownloadDao()
                        .queryBuilder()
                        .where(ProjDocDownloadDao.Properties.fileUuid.eq(fileuuid))
                        .unique();
                DaoManager.getInstance().getProjDocDownloadDao().delete(downloadRecord);
                //重新刷新列表
                refreshList();
            }
        }
    }

    /**
     * Checking adds the document to selectedDocs and reports the new count. When the host
     * ChooseDocActivity reports a selected count of 0, the check is refused with a toast and
     * nothing changes. Unchecking a document whose uuid is in editUuids first asks for
     * confirmation.
     */
    @Override
    public void onCheckClick(int position, View view) {
        c item = displayItems.get(position);
        if (item instanceof AddAttachBaseAdapter.BvDocInfo) {
            AddAttachBaseAdapter.BvDocInfo doc = (AddAttachBaseAdapter.BvDocInfo) item;
            ImageView iconView = (ImageView) view;
            if (!doc.isChecked) {
                if (getActivity() != null && getActivity() instanceof ChooseDocActivity && ((ChooseDocActivity) getActivity()).getSelectedCount() == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.select_file_over), Toast.LENGTH_SHORT).show();
                    return;
                }
                selectedDocs.add(doc);
                if (selectListener != null) {
                    selectListener.onSelectionChanged(selectedDocs.size(), true);
                }
            } else {
                if (editUuids.contains(doc.fileuuid)) {
                    // The dialog's confirm handler does the whole uncheck itself, and the return
                    // below skips the shared flag flip. Otherwise the flip would run before the
                    // user answers.
                    new AlertDialog.Builder(getActivity()).setTitle("是否确定?").setMessage("当前文档内容已编辑，删除后不可还原，确定删除?").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedDocs.remove(doc);
                            doc.isChecked = false;
                            docAdapter.notifyItemChanged(position);
                            if (selectListener != null) {
                                selectListener.onSelectionChanged(selectedDocs.size(), false);
                            }
                        }
                    }).show();
                    return;
                } else {
                    selectedDocs.remove(doc);
                }
                if (selectListener != null) {
                    selectListener.onSelectionChanged(selectedDocs.size(), false);
                }

            }
            // Otherwise the flag flips after the branch, in both directions.
            doc.isChecked = !doc.isChecked;
            // Only the tapped row is rebound, which redraws its check icon from the updated flag.
            docAdapter.notifyItemChanged(position);

        }
    }

    /**
     * Returns result code 3 carrying the current selection, the removed uuids and the edited
     * uuids, then finishes the host activity.
     */
    public void finishWithSelection() {
        collectRemovedDocs();
        Intent data = new Intent();
        data.putExtra(ChooseDocActivity.keyAddDoc, (Serializable) selectedDocs);
        data.putExtra(ChooseDocActivity.keyDeleteDoc, (Serializable) removedFileUuids);
        data.putExtra("key_edit_uuid", (Serializable) editUuids);
        getActivity().setResult(3, data);
        getActivity().finish();
    }

    /**
     * Removed means present in the initial selection but absent now. For example, initial {A, B}
     * and final {B, C} appends A's file uuid. The uuids are appended to the static list, not
     * assigned to it.
     */
    private void collectRemovedDocs() {
        List<AddAttachBaseAdapter.BvDocInfo> addedDocs = new ArrayList<>();
        List<String> removedFileUuids = new ArrayList<>();
        for (AddAttachBaseAdapter.BvDocInfo newDoc : selectedDocs) {
            if (!initialDocs.contains(newDoc)) {
                addedDocs.add(newDoc);
            }
        }
        for (AddAttachBaseAdapter.BvDocInfo oldDoc : initialDocs) {
            if (!selectedDocs.contains(oldDoc)) {
                removedFileUuids.add(oldDoc.fileuuid);
            }
        }
        ProjSelectDocFragment.removedFileUuids.addAll(removedFileUuids);
    }


    @Override
    public void OnStart(String taskId) {
        updateItemStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING);
    }

    @Override
    public void onProgress(String taskId, int progress) {
        updateItemStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING);
    }

    @Override
    public void OnStop(String taskId) {
        updateItemStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP);
    }

    @Override
    public void OnCancle(String taskId) {

    }

    @Override
    public void onFailed(String taskId, String msg) {
        ToastHelper.show(getContext(), "网络错误");
        if (msg != null && msg.compareTo("Non Wify Network User Cancled Download") == 0) {
            ProjDocDownloadMgr.Instance().deleteDownload(taskId);
            updateItemStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD);
            return;
        }
        updateItemStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD);
    }

    @Override
    public void onSuccess(String taskId) {
        // Marks the row as present, so the next status tap opens the file instead of downloading
        // it.
        ToastHelper.show(getContext(), "资料下载成功");
        updateItemStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST);
    }

    @Override
    public void onDownloadCountChanged(int count) {
    }

    private void collectLog(int ppid, int type) {
    }

    /**
     * A docType of -1 means unset and is not copied. A filename that has an extension is stored
     * without it, because the extension travels separately in FileExt. deptId follows the same
     * main-page or project rule as document opening.
     */
    private DownloadRecord.ProjDocAttr toProjDocAttr(AddAttachBaseAdapter.BvDocInfo info) {
        DownloadRecord.ProjDocAttr projDocAttr = new DownloadRecord.ProjDocAttr();
        projDocAttr.DocID = info.docId;
        if (info.docType != -1) {
            projDocAttr.DocType = info.docType;
        }
        projDocAttr.FileExt = info.extension;
        if (FileUtil.getFileExtension(info.filename) != null) {
            projDocAttr.FileName = FileUtil.getFileNameWithoutExtension(info.filename);
        } else {
            projDocAttr.FileName = info.filename;
        }
        projDocAttr.enterpriseId = info.enterpriseId;
        projDocAttr.fileSize = info.filesize;
        projDocAttr.weaveTime = info.weaveTime;
        projDocAttr.FileUUID = info.fileuuid;
        projDocAttr.RelateInfo = info.relType;
        projDocAttr.ProjID = info.ppid;
        projDocAttr.UpdatePerson = info.modifyUser;
        projDocAttr.UpdateTime = info.modifyTime;
        projDocAttr.fileType = info.fileType;
        projDocAttr.docTagList = info.tags;
        projDocAttr.setThumbnailUuid(info.thumbnailUuid);
        if (fromMainPage) {
            projDocAttr.deptId = deptId;
        } else {
            if (projInfo != null)
                projDocAttr.deptId = projInfo.deptId;
        }
        return projDocAttr;
    }

    /**
     * Finds the row whose document's download task matches taskId and repaints it in place. The
     * list index minus the first visible position gives the child view. Rows that are off screen
     * have no child and are skipped. This relies on list index and adapter position being the
     * same.
     */
    protected void updateItemStatus(String taskId, DownloadRecord.PROJ_DOC_STATUS status) {
        for (int index = 0; index < displayItems.size(); index++) {
            Object it = displayItems.get(index);
            if (it instanceof AddAttachBaseAdapter.BvDocInfo) {
                DownloadRecord.ProjDocDownloadItem item = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(((AddAttachBaseAdapter.BvDocInfo) it).docId);
                if (item != null && item.taskId.equals(taskId)) {
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    View childView = docRecyclerView.getChildAt(index - firstVisibleItem);
                    if (childView != null) {
                        e_2 viewHolder = (e_2) docRecyclerView.getChildViewHolder(childView);
                        docAdapter.bindDocStatus(viewHolder, status, item.progress);

                        if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
                            viewHolder.e(R.id.cancle_down_btn, View.INVISIBLE);
                        } else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD) {
                            viewHolder.e(R.id.cancle_down_btn, View.VISIBLE);
                        } else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
                            viewHolder.e(R.id.cancle_down_btn, View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts how many documents at the end of the list share the last document's modifyTime, and
     * is never below 1. For example, times [t1, t2, t2]: position 3 compares index 1 (t2, count
     * 2), then position 2 compares index 0 (t1) and stops, returning 2. An empty or null list
     * returns 1.
     */
    private int countSameModifyTime(Stack<c> docs) {
        int i = 1;
        if (docs == null || docs.isEmpty()) {
            return 1;
        }

        String lastModifytime = ((AddAttachBaseAdapter.BvDocInfo) docs.get(docs.size() - 1)).modifyTime;
        for (int position = docs.size(); position > 0;
             position--) {
            if (position - 2 < 0) {
                break;
            }
            if (((AddAttachBaseAdapter.BvDocInfo) docs.get(position - 2)).modifyTime.equals(lastModifytime)) {
                i++;
            } else {
                break;
            }
        }
        return i;
    }


    public ProjDocAdapter2 getDocAdapter() {
        return docAdapter;
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    /**
     * Returns the last node index and the last item index, both zero-based, assuming nodes come
     * before documents. For example, 2 nodes and 3 documents: folderCount 1 and docsPosition 2,
     * then 2 + 1 + 1 gives (1, 4). No nodes with 3 documents gives (-1, 2). An empty list gives
     * (-1, -1).
     */
    private Pair<Integer, Integer> countNodesAndDocs(List<c> items) {
        if (items.isEmpty()) {
            return new Pair<>(-1, -1);
        }
        int folderCount = -1;
        int docsPosition = -1;

        for (c item : items) {
            if (item instanceof ProLabelEvent.Node) {
                folderCount++;
            } else {
                docsPosition++;
            }
        }
        docsPosition = docsPosition + folderCount;
        docsPosition++;

        return new Pair<>(folderCount, docsPosition);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registrations in onCreate. Without this the download manager and broadcast
        // manager would keep calling into a destroyed fragment.
        ProjDocDownloadMgr.Instance().removeObserver(this);
        localBroadcastManager.unregisterReceiver(updateReceiver);
    }

    //组合条件中是否有非默认值的筛选项
    private boolean hasSearchCondition() {
        // Type 401 has the default key "1", and every other type has the default key "". Any other
        // key counts as a condition. Each param needs a non-null value, or reading its key throws.
        for (Common.DynamicGroupParam param : groupParams) {
            if ((param.type == 401 && !"1".equals(param.value.key)) || (param.type != 401 && !"".equals(param.value.key))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * currentCount is the selection size after the change. isIncrement is true for an addition and
     * false for a removal.
     */
    public interface SelectCountListener {
        void onSelectionChanged(int currentCount, boolean isIncrement);
    }


    /**
     * Reloads the list on the DWG-update broadcast, so the download status of updated drawings is
     * recomputed.
     */
    class DwgUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent it) {
            if (it.getAction().equals("dwg_file_update_notify")) {
                //收到通知，更新界面
                refreshList();
            }
        }
    }

    /**
     * Before createContentView the layout is null and the call does nothing, so calls from
     * applyFilter or onResume that arrive too early load nothing.
     */
    public void refreshList() {
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Returns the first tag of the set, or "" when there is no job yet, so the cancel calls never
     * receive null.
     */
    private String getFirstTag(Set set) {
        return set != null && set.size() > 0 ? (String) set.iterator().next() : "";
    }

    /**
     * The listener is told about every check and uncheck, including removals confirmed through the
     * dialog.
     */
    public void setSelectListener(SelectCountListener selectListener) {
        this.selectListener = selectListener;
    }

}
