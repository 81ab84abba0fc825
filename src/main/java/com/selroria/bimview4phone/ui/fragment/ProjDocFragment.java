/*
 * Lists a project's documents and lets the user download, open, upload or pick them, loading pages
 * from a project-wide query, a component-handle query, or the local table of finished downloads.
 * onCreate reads the arguments and registers the download observer and a local broadcast receiver.
 * createContentView then prepares search state, views and listeners, and initData starts the first
 * pull-down refresh. The refresh listener picks the data source; results come back through the
 * onEventMainThread handlers, which fill docList according to refreshMode. Download-manager
 * callbacks redraw rows in place. In choose mode, check toggles maintain chosenDocs against a
 * remaining-count limit, and confirmSelection diffs it with initialChosenDocs and returns the
 * result.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.common.DownloadReceiver;
import com.selroria.bimview4phone.events.GetProjDocEvent;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.helper.DocOpenHelper;
import com.selroria.bimview4phone.jobs.GetProjDocJob;
import com.selroria.bimview4phone.jobs.GetProjectInfoByPpidJob;
import com.selroria.bimview4phone.ui.activity.BVSearchActivity;
import com.selroria.bimview4phone.ui.activity.ChooseDocActivity;
import com.selroria.bimview4phone.ui.activity.UpLoadDocActivity;
import com.selroria.bimview4phone.ui.adapter.DocListAdapter;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.ui.activity.BaseActivity;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.cache.DocDownloadCache;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.database.ProjDocTag;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.DynamicGroupEvent;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.events.SearchDocByHandleEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.jobs.SearchDocByHandleJob;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.IProjDocDownloadObserver;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.activity.LubanActivity;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.CircleBtn;
import com.selroria.mylubancommon.ui.view.DropdownPopup;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own item-check, download-click and download-observer listener, so adapter clicks and
 * download-manager callbacks all land on this instance's docList and views.
 */
public class ProjDocFragment extends BVLazyLoadingFragment implements c_2.b, DocListAdapter.OnItemCheckListener,
        DocListAdapter.OnDownloadClickListener, IProjDocDownloadObserver {

    /**
     * Set just before each request and read by the result handlers: PLV_PULL_DOWN replaces
     * docList, PLV_PULL_UP appends. With PLV_DEFAULT neither branch runs, so a result leaves the
     * list content unchanged.
     */
    private enum RefreshMode {
        PLV_DEFAULT,
        PLV_PULL_DOWN,
        PLV_PULL_UP
    }

    /**
     * When set, it replaces the built-in leftCount limit; it receives the new checked state (true
     * when checking, false when unchecking), and returning false makes the caller revert the
     * toggle.
     */
    public interface CheckInterceptor {
        boolean canToggle(boolean addOrRemove);
    }

    /**
     * Static, so shared by every instance; this class only appends to these two lists (in
     * collectSelectionChanges), so each confirm adds to what earlier confirms left here.
     */
    public static List<AddAttachBaseAdapter.BvDocInfo> addedDocs = new ArrayList<>();
    public static List<String> removedUuids = new ArrayList<>();

    private int singleComp;
    /**
     * -100 marks "not set": requestDocPage then sends a null epid, and a download start logs type
     * 1 instead of 2.
     */
    private int epid = -100;
    private MaterialRefreshLayout refreshLayout;

    private RecyclerView recyclerView;

    private RefreshMode refreshMode = RefreshMode.PLV_DEFAULT;

    /**
     * Passed to the adapter at construction and refilled in place with clear/addAll rather than
     * replaced; updateItemStatus and the click handlers index into it by adapter position.
     */
    private List<AddAttachBaseAdapter.BvDocInfo> docList;

    private SearchDocByHandleEvent.HandleInfo handleInfo;
    private GetProjDocEvent.SearchDocInfoByProjectMobileParam searchParam;
    private BVSearchActivity.GroupParamHolder groupParam;
    public int ppid;
    public List<String> docIds;
    /**
     * Overwritten in onCreate from the "BVSearchActivity.keyword" argument.
     */
    private String keyword = "";
    private List<Common.DynamicGroupParam> groupParams;
    private DocListAdapter docAdapter;
    private LayoutInflater layoutInflater;
    private LinearLayoutManager layoutManager;
    /**
     * Every downloaded record for the project before keyword filtering; loadLocalDocs copies the
     * matches into docList.
     */
    private List<AddAttachBaseAdapter.BvDocInfo> localDocs;
    /**
     * Current selection; onCreate replaces this list with the "choosedocs" argument, which is null
     * when that argument is missing.
     */
    public List<AddAttachBaseAdapter.BvDocInfo> chosenDocs = new ArrayList<>();
    /**
     * Snapshot of the selection passed in, diffed against chosenDocs when the user confirms.
     */
    public List<AddAttachBaseAdapter.BvDocInfo> initialChosenDocs = new ArrayList<>();
    private BroadcastReceiver downloadReceiver;
    /**
     * Ensures the download receiver is registered at most once (onStart) and unregistered only if
     * registered (onDestroy).
     */
    private boolean receiverRegistered;
    private boolean chooseSearchMode;
    /**
     * Selection capacity: remaining picks plus docs already chosen, computed in onCreate and shown
     * as the picked/total label.
     */
    private int totalCount;
    private int leftCount;
    private boolean searchMode;
    public CheckInterceptor checkInterceptor;
    private BVSearchActivity.RefreshCallback searchCallback;

    private TextView confirmText;
    private LinearLayout selectedIconLayout;

    private String deptId;

    // 导航下拉框
    private DropdownPopup navigationPopup;
    /**
     * Together with animating, blocks a second popup from opening while one is still animating;
     * both are reset by the popup's end listener.
     */
    public String animatingKey = "";
    public boolean animating = false;
    /**
     * Last value from onHiddenChanged; onSuccess reloads the local list only while this is false.
     */
    private boolean hidden;
    private LocalBroadcastManager localBroadcastManager;
    private DwgUpdateReceiver updateReceiver;
    /**
     * File uuids of docs already edited; unchecking one of these asks for confirmation first.
     */
    private List<String> editUuids = new ArrayList<>();
    private ImageButton uploadButton;
    private CircleBtn uploadCircleBtn;

    /**
     * Call before requests: epid is sent with project queries, and deptId goes with documents that
     * are opened or downloaded.
     */
    public void setEpidAndDeptId(int epid, String deptId) {
        this.epid = epid;
        this.deptId = deptId;
    }

    public void setSearchCallback(BVSearchActivity.RefreshCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    /**
     * Requires bindViews to have run, since groupParams is created there. A null list keeps the
     * current filters, while the keyword is replaced in every case; the refresh then reloads from
     * the first page.
     */
    public void applyGroupFilter(List<Common.DynamicGroupParam> groupParams, String keyword) {
        if (groupParams != null) {
            this.groupParams.clear();
            this.groupParams.addAll(groupParams);
        }
        this.keyword = keyword;
        docAdapter.d();
        refreshLayout.autoRefresh();
    }

    @Override
    public void a() {
        refreshLayout.autoRefresh();
    }

    @Override
    public void onItemCheck(final AddAttachBaseAdapter.BvDocInfo info, final View checkIv) {
        final ImageView iv = (ImageView) checkIv;
        info.isChecked = !info.isChecked;
        if (info.isChecked) {
            boolean pass = true;
            if (checkInterceptor != null) {
                pass = checkInterceptor.canToggle(info.isChecked);
            } else {
                pass = checkLeftCount();
                if (pass) {
                    leftCount--;
                    confirmText.setText(String.format("确定(%d/%d)", totalCount - leftCount, totalCount));
                }
            }
            if (!pass) {
                // The flag is true here, so this restores it to false; chosenDocs and the icon
                // were not touched yet.
                info.isChecked = info.isChecked ? false : true;
                return;
            }
            chosenDocs.add(info);
            iv.setImageResource(info.isChecked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck);
        } else {
            // isChecked is already false at this point. Cancel restores it to true without
            // touching the icon or chosenDocs, so the row stays as it was.
            if (editUuids.contains(info.fileuuid)) {

                new AlertDialog.Builder(getActivity())
                        .setTitle("是否确定?")
                        .setMessage("当前文档内容已编辑，删除后不可还原，确定删除?")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                info.isChecked = !info.isChecked;
                            }
                        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        uncheckDoc(info, iv);
                    }
                }).show();
            } else {
                uncheckDoc(info, iv);
            }
        }
    }

    /**
     * Items in chosenDocs but not in the snapshot are added; snapshot items no longer chosen
     * contribute their uuid to the removed list. Example: initial {A, B} and chosen {B, C} give
     * added [C] and removed [uuid of A]. Membership uses List.contains, so it follows BvDocInfo's
     * equality.
     */
    private void collectSelectionChanges() {
        List<AddAttachBaseAdapter.BvDocInfo> tmpAddDocs = new ArrayList<>();
        List<String> tmpRemovedUuids = new ArrayList<>();
        for (AddAttachBaseAdapter.BvDocInfo doc : chosenDocs) {
            if (!initialChosenDocs.contains(doc)) {
                tmpAddDocs.add(doc);
            }
        }
        for (AddAttachBaseAdapter.BvDocInfo doc : initialChosenDocs) {
            if (!chosenDocs.contains(doc)) {
                tmpRemovedUuids.add(doc.fileuuid);
            }
        }
        addedDocs.addAll(tmpAddDocs);
        removedUuids.addAll(tmpRemovedUuids);
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        Bundle bundle = getArguments();
        if (bundle == null || !bundle.getBoolean("isAlrealy")) {
            return;
        }
        this.hidden = hidden;
        AppContext.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hidden) {
                    loadLocalDocs(keyword);
                }
            }
        }, 300);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    /**
     * Arguments for a component-handle query in choose mode; "isAlrealy" is not set, so refreshes
     * go to the server. docList and editUuids are cast to Serializable, so callers must pass
     * serializable list implementations such as ArrayList.
     */
    public static ProjDocFragment newFragmentForHandle(BVSearchActivity.GroupParamHolder groupParam,
                                                       boolean isChooseSearch,
                                                       String keyword, int ppid,
                                                       SearchDocByHandleEvent.HandleInfo info,
                                                       int singleComp,
                                                       List<AddAttachBaseAdapter.BvDocInfo> docList,
                                                       int leftCount, List<String> editUuids,
                                                       boolean isSearchMode) {
        Bundle bundle = new Bundle();
        bundle.putString("BVSearchActivity.keyword", keyword);
        bundle.putSerializable("handleinfo", info);
        bundle.putSerializable("BVSearchActivity.DynamicGroupParam", groupParam);
        bundle.putInt("is_single_comp", singleComp);
        bundle.putInt("ppid", ppid);
        bundle.putSerializable("choosedocs", (Serializable) docList);
        bundle.putBoolean("issearchmode", isSearchMode);//搜索状态
        bundle.putBoolean("ischoosesearchmode", isChooseSearch);//选择文档搜索状态
        bundle.putInt("leftcount", leftCount);
        bundle.putSerializable("editUuid", (Serializable) editUuids);

        ProjDocFragment docFragment = new ProjDocFragment();
        docFragment.setArguments(bundle);

        return docFragment;
    }

    /**
     * searchAlreary true puts the fragment in downloaded-docs mode: refreshes read the local table
     * and downloads reload it.
     */
    public static ProjDocFragment newFragmentForSearch(int singleComp, boolean searchAlreary, String keyword, int ppid, boolean isSearmode) {
        Bundle b = new Bundle();
        b.putInt("is_single_comp", singleComp);
        b.putBoolean("isAlrealy", searchAlreary);
        b.putInt("ppid", ppid);
        b.putBoolean("issearchmode", isSearmode);
        b.putString("BVSearchActivity.keyword", keyword);

        ProjDocFragment docFragment = new ProjDocFragment();
        docFragment.setArguments(b);
        return docFragment;
    }

    /**
     * singleComp 2 with searchMode true makes initSearchState keep ppid from these arguments
     * instead of the host intent. The stored id list is param.docIds, because the later put uses
     * the same key.
     */
    public static ProjDocFragment newFragmentForGroup(BVSearchActivity.GroupParamHolder groupParam, String keyword, DynamicGroupEvent.ProjDocConditionParam param, ArrayList<String> docIds) {
        ProjDocFragment docFragment = new ProjDocFragment();
        Bundle b = new Bundle();
        b.putString("BVSearchActivity.keyword", keyword);
        b.putStringArrayList("DocDyActivity.search_doc_arg", docIds);
        b.putSerializable("BVSearchActivity.DynamicGroupParam", groupParam);
        b.putBoolean("issearchmode", true);
        b.putInt("ppid", param.ppid);
        b.putStringArrayList("DocDyActivity.search_doc_arg", param.docIds);
        b.putInt("is_single_comp", 2);
        docFragment.setArguments(b);
        return docFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProjDocDownloadMgr.Instance().addObserver(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        updateReceiver = new DwgUpdateReceiver();
        localBroadcastManager.registerReceiver(updateReceiver, new IntentFilter("dwg_file_update_notify"));

        AppState.getInstance().needRefreshDocList = false;
        Bundle arguments = getArguments();
        if (arguments != null) {
            singleComp = arguments.getInt("is_single_comp");
            handleInfo = (SearchDocByHandleEvent.HandleInfo) arguments.getSerializable("handleinfo");
            ppid = arguments.getInt("ppid");
            docIds = arguments.getStringArrayList("DocDyActivity.search_doc_arg");
            keyword = arguments.getString("BVSearchActivity.keyword");
            groupParam = (BVSearchActivity.GroupParamHolder) arguments.getSerializable("BVSearchActivity.DynamicGroupParam");
            searchMode = arguments.getBoolean("issearchmode");
            chosenDocs = (List<AddAttachBaseAdapter.BvDocInfo>) arguments.getSerializable("choosedocs");
            if (chosenDocs != null) {
                initialChosenDocs.addAll(chosenDocs);
            }
            chooseSearchMode = arguments.getBoolean("ischoosesearchmode");
            // Defaults to -1 when not passed. Example: leftcount 3 with 2 chosen docs gives
            // totalCount 5 and an initial label of 2/5; without chosen docs totalCount stays 0.
            leftCount = arguments.getInt("leftcount", -1);
            if (leftCount >= 0 && chosenDocs != null) {
                totalCount = leftCount + chosenDocs.size();
            }
            editUuids.clear();
            if (arguments.getStringArrayList("editUuid") != null) {
                editUuids.addAll((List<String>) arguments.getStringArrayList("editUuid"));
            }
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_proj_doc_list, container, false);
        initSearchState();
        bindViews(v);
        setupListeners();
        return v;
    }

    @Override
    public void initData() {
        refreshDocList();
    }

    private void refreshDocList() {
        refreshLayout.autoRefresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != refreshLayout && AppState.getInstance().needRefreshDocList) {
            layoutManager.scrollToPosition(0);
            refreshLayout.autoRefresh();
            AppState.getInstance().needRefreshDocList = false;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(updateReceiver);
        try {
            if (receiverRegistered) {
                receiverRegistered = false;
                getActivity().unregisterReceiver(downloadReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ProjDocDownloadMgr.Instance().removeObserver(this);
    }

    /**
     * For singleComp 2 outside search mode, ppid and docIds come from the host activity's intent,
     * and ppid becomes -1 if the extra is missing. The project id is then recorded as a string in
     * the cache's initialized-id set, and the download manager is asked to init its records for
     * it.
     */
    private void initSearchState() {
        searchParam = new GetProjDocEvent.SearchDocInfoByProjectMobileParam();
        if (singleComp == 2 && !searchMode) {
            ppid = (int) getActivity().getIntent().getLongExtra("com.luban.ProjNavigationActivity.id", -1L);
            docIds = getActivity().getIntent().getStringArrayListExtra("DocDyActivity.search_doc_arg");
        }
        // 添加过滤条件 - 项目id
        DocDownloadCache.getInstance().getInitedRecordIds().add(ppid + "");
        ProjDocDownloadMgr.Instance().initDownloadRecord(ppid);
    }

    /**
     * Choose mode shows the selection bar and confirm label. groupParams is a fresh copy of the
     * holder's list, so applyGroupFilter can clear and refill it without altering the holder.
     */
    private void bindViews(View rootView) {
        uploadCircleBtn = (CircleBtn) rootView.findViewById(R.id.cbtn_up_doc);
        uploadButton = (ImageButton) rootView.findViewById(R.id.cbtn_up_doc).findViewById(R.id.ibtn_self);
        layoutInflater = LayoutInflater.from(getActivity());
        refreshLayout = (MaterialRefreshLayout) rootView.findViewById(R.id.mrl_proj);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_proj_list);
        selectedIconLayout = (LinearLayout) rootView.findViewById(R.id.lnly_selected_docicon);
        confirmText = (TextView) rootView.findViewById(R.id.tv_confirm_choose);
        if (chooseSearchMode) {
            selectedIconLayout.setVisibility(View.VISIBLE);
            confirmText.setText(String.format("确定(%d/%d)", totalCount - leftCount, totalCount));
            confirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSelection();
                }
            });
        } else {
            selectedIconLayout.setVisibility(View.GONE);
        }

        groupParams = new ArrayList<>();
        if (groupParam != null && groupParam.groupParams != null) {
            groupParams.addAll(groupParam.groupParams);
        }
    }

    /**
     * showQuitBtn is true only in downloaded-docs mode. The listeners set here route item taps to
     * opening, pull-down and load-more to the query chosen by mode and singleComp, upload to
     * UpLoadDocActivity, and project taps to the navigation popup.
     */
    private void setupListeners() {
        localDocs = new ArrayList<>();
        boolean showQuitBtn = true;
        if (!getArguments().getBoolean("isAlrealy")) {
            showQuitBtn = false;
        }

        docList = new ArrayList<>();
        docAdapter = new DocListAdapter(R.layout.download_doc_list_item, docList, getActivity(),
                singleComp, showQuitBtn, false);
        docAdapter.setOnItemCheckListener((DocListAdapter.OnItemCheckListener) this);
        docAdapter.setOnDownloadClickListener((DocListAdapter.OnDownloadClickListener) this);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(docAdapter);
        docAdapter.a(new com.chad.library.a.a.d.a_2() {

            @Override
            public void a(c_2 adapter, View view, int position) {
                // A tap can arrive while the list is being cleared, so an empty docList is ignored
                // instead of indexed.
                if (docList == null || docList.isEmpty()) {
                    return;
                }

                collectLog(ppid, 3);
                AddAttachBaseAdapter.BvDocInfo doc = docList.get(position);
                DocOpenHelper.openDocumentWithFallback((LbBaseActivity) getActivity(), doc, deptId);
            }
        });
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // The local table is read synchronously and no event comes back, so the spinner is
                // closed here after 200 ms.
                if (getArguments().getBoolean("isAlrealy")) {
                    loadLocalDocs(keyword);
                    AppContext.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishRefresh();
                        }
                    }, 200);
                } else {
                    // singleComp 1 queries by component handle and needs a nonzero ppid and a
                    // handleInfo, otherwise nothing is requested. Every other mode uses the
                    // project query starting from the first page.
                    if (singleComp == 1) {
                        if (ppid != 0 && handleInfo != null) {
                            refreshMode = RefreshMode.PLV_PULL_DOWN;
                            requestHandleDocs(ppid, handleInfo, -1);
                        }
                    } else {
                        refreshMode = RefreshMode.PLV_PULL_DOWN;
                        requestDocPage(null);
                    }
                }
            }

        });
        docAdapter.d(4);
        // Next-page request: marks PLV_PULL_UP so the result is appended, and uses the last loaded
        // item as the cursor — its modifyTimeStamp for handle queries and its modifyTime string
        // for project queries. With an empty list nothing is requested.
        docAdapter.a(new c_2.e() {
            @Override
            public void a() {
                refreshMode = RefreshMode.PLV_PULL_UP;
                if (singleComp == 1) {
                    if (!docList.isEmpty()) {
                        requestHandleDocs(ppid, handleInfo, docList.get(docList.size() - 1).modifyTimeStamp);
                    }
                } else {
                    if (!docList.isEmpty()) {
                        requestDocPage(docList.get(docList.size() - 1).modifyTime);
                    }
                }
            }
        });
        // Forwards the host intent's component info, model file uuid, project info and enter type
        // to the upload screen.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), UpLoadDocActivity.class);
                List<GraphDefine.CompInfo> compInfoes = new ArrayList<>();
                compInfoes.add((GraphDefine.CompInfo) getActivity().getIntent()
                        .getSerializableExtra("compinfo"));
                intent.putExtra("type_key", 2);
                intent.putExtra("type_key_on_new_intent", 1);
                intent.putExtra("comp", (Serializable) compInfoes);
                intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", getActivity().getIntent()
                        .getStringExtra("com.luban.ProjNavigationActivity..modelfileuuid"));
                intent.putExtra("proj", (CreateCollaborationEvent.ProjInfo) getActivity().getIntent()
                        .getSerializableExtra("projinfo"));
                intent.putExtra("enterType", 1);
                intent.putExtra("com.luban.entertype", getActivity().getIntent()
                        .getIntExtra("com.luban.entertype", -1));
                intent.putExtra("enter_type", 1);
                getActivity().startActivity(intent);
            }
        });
        docAdapter.setOnProjClickListener(new DocListAdapter.OnProjClickListener() {
            @Override
            public void onProjClick(final String key, AddAttachBaseAdapter.BvDocInfo proj) {
                // Ignores taps on the key being animated and any tap while a popup animation runs.
                if (animatingKey.equals(key) || animating) {
                    return;
                }
                // The project-name lookup finishes in the GetProjectInfoByPpidResult handler,
                // which writes into navigationPopup if it is still set.
                GetProjectInfoByPpidJob getProjectInfoByPpidJob = new GetProjectInfoByPpidJob((int) proj.ppid);
                startJob(getProjectInfoByPpidJob);
                DensityUtil.hideSoftInput(getActivity());
                navigationPopup = new DropdownPopup(
                        getActivity(),
                        (RelativeLayout) getActivity().findViewById(R.id.pro_navigation), proj);
                docAdapter.setDropdownPopup(navigationPopup);
                // show() reporting false means no animation was started, so the key is cleared at
                // once and an error toast is shown.
                animating = navigationPopup.show();
                animatingKey = key;
                navigationPopup.setAnimaEndListener(new DropdownPopup.AnimaEndListener() {
                    @Override
                    public void onAnimaEnd() {
                        animating = false;
                        animatingKey = "";
                    }
                });
                if (!animating) {
                    animatingKey = "";
                    Toast.makeText(getContext(), "获取资料详情失败", Toast.LENGTH_LONG).show();
                }

            }
        });
    }


    /**
     * 请求资料列表，beforeTimeStamp 为 null 时取第一页
     */
    private void requestDocPage(String beforeTimeStamp) {
        // Fills the reused searchParam; docids is overwritten only when docIds is non-null, so an
        // earlier value otherwise stays. Page size is 12. For later pages, modifyTimeCount tells
        // the query how many loaded items share the cursor time (see countSameModifyTime), and the
        // first page sends 0. A busy indicator is shown only when no refresh spinner is already
        // visible.
        searchParam.ppid = ppid;
        if (docIds != null) {
            searchParam.docids = docIds;
        }
        searchParam.searchKey = keyword;
        searchParam.modifyTime = beforeTimeStamp;
        searchParam.groups = groupParams;
        searchParam.count = 12;
        searchParam.modifyTimeCount = beforeTimeStamp == null ? 0 : countSameModifyTime();
        searchParam.epid = (epid == -100 ? null : epid);
        if (!refreshLayout.isRefreshing()) {
            startJobWithBusyIndicator(new GetProjDocJob(searchParam, false, true), R.string.searching);
        } else {
            startJob(new GetProjDocJob(searchParam, false, true));
        }
    }

    public void onEventMainThread(GetProjDocEvent.ProjDocRes event) {
        // Mirrors requestDocPage: it closes whichever progress UI the request showed, the spinner
        // or the busy indicator.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        } else {
            ((LubanActivity) getActivity()).dismissBusyIndicator();
        }

        if (event.isSucc) {
            docAdapter.n();
            docAdapter.setKeyword(keyword);
            if (refreshMode == RefreshMode.PLV_PULL_DOWN) {
                docList.clear();
                if (event.DocRes == null || event.DocRes.isEmpty()) {
                    docAdapter.a((List<AddAttachBaseAdapter.BvDocInfo>) null);
                    docAdapter.a(getActivity(), R.drawable.hint_content_empty, "没有搜索到资料", null);
                } else {
                    // singleComp 3 is the picking mode: items already in chosenDocs come back with
                    // isChecked set so their rows render checked.
                    if (singleComp == 3) {
                        docList.addAll(markChecked(event.DocRes));
                    } else {
                        docList.addAll(event.DocRes);
                    }
                    docAdapter.a(docList);
                }

                // 12 is the page size sent in requestDocPage; a shorter first page means the
                // result held fewer items than were asked for.
                if (docList.size() < 12) {
                    docAdapter.d();
                }
            } else if (refreshMode == RefreshMode.PLV_PULL_UP) {
                docAdapter.e();
                if (event.DocRes != null && !event.DocRes.isEmpty()) {
                    if (singleComp == 3) {
                        docAdapter.b(markChecked(event.DocRes));
                    } else {
                        docAdapter.b(event.DocRes);
                    }
                }

                if (event.DocRes == null || event.DocRes.size() < 12) {
                    docAdapter.d();
                }
            }
        } else {
            // errCode 1005 shows the server message as an empty-list hint, or as a toast if rows
            // are already shown. Other errors show the network-error hint when empty, otherwise a
            // centered toast.
            if (!event.isExceptionHandled) {
                if (event.errCode == 1005) {
                    docAdapter.notifyDataSetChanged();
                    if (docList.isEmpty()) {
                        docAdapter.a(getActivity(), R.drawable.hint_content_empty, event.getErrMsg(), null);
                    } else {
                        Toast.makeText(getActivity(), event.getErrMsg(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (docList.isEmpty()) {
                        docAdapter.a(getActivity(), R.drawable.hint_net_error, event.getErrMsg(), this);
                    } else {
                        ((BaseActivity) getActivity()).showCenterToast(event.getErrMsg());
                    }
                }
            }
        }
        // Runs after every result, success or failure, so the search screen can update too.
        if (searchCallback != null) {
            searchCallback.onRefresh();
        }
    }

    /**
     * 按构件句柄请求资料列表，modifyTimeStamp 为 -1 时取第一页
     */
    private void requestHandleDocs(int ppid, SearchDocByHandleEvent.HandleInfo handle, long modifyTimeStamp) {
        int modifyTimeCount = 0;
        if (!docList.isEmpty() && modifyTimeStamp != -1) {
            for (AddAttachBaseAdapter.BvDocInfo doc : docList) {
                if (doc.modifyTimeStamp == modifyTimeStamp) {
                    modifyTimeCount++;
                }
            }
        }
        SearchDocByHandleEvent.SearchDocInfoByComponentParam param =
                new SearchDocByHandleEvent.SearchDocInfoByComponentParam();
        param.ppid = ppid;
        param.handle = handle;
        param.searchKey = keyword;
        param.groups = groupParams;
        if (modifyTimeStamp != -1) {
            param.lastModifyTimeStamp = modifyTimeStamp;
        }
        param.pageSize = 12;
        param.offset = modifyTimeCount;
        startJob(new SearchDocByHandleJob(param));
    }

    /**
     * Same replace/append flow as the project handler, but the handle results are converted first
     * and not passed through markChecked. The upload button is shown on success and hidden on 1005
     * errors or on failures with an empty list.
     */
    public void onEventMainThread(SearchDocByHandleEvent event) {
        refreshLayout.finishRefresh();
        if (event.isSucc) {
            docAdapter.n();
            uploadCircleBtn.setVisibility(View.VISIBLE);
            if (refreshMode == RefreshMode.PLV_PULL_DOWN) {
                docList.clear();
                docAdapter.setKeyword(keyword);
                if (event.docInfos == null || event.docInfos.isEmpty()) {
                    docAdapter.a((List<AddAttachBaseAdapter.BvDocInfo>) null);
                    docAdapter.a(getActivity(), R.drawable.hint_content_empty, "没有搜索到资料", null);
                } else {
                    docList.addAll(convertToBvDocInfos(event.docInfos));
                    docAdapter.a(docList);
                }
                if (docList.size() < 12) {
                    docAdapter.d();
                }
            } else if (refreshMode == RefreshMode.PLV_PULL_UP) {
                docAdapter.e();
                if (event.docInfos != null && !event.docInfos.isEmpty()) {
                    docAdapter.b(convertToBvDocInfos(event.docInfos));
                }

                if (event.docInfos == null || event.docInfos.size() < 12) {
                    docAdapter.d();
                }
            }
        } else {
            if (!event.isExceptionHandled) {
                if (event.errorCode == 1005) {
                    uploadCircleBtn.setVisibility(View.GONE);
                    // Falls back to a fixed permission message when the server sends none.
                    final String msg = event.errMsg != null && !event.errMsg.isEmpty() ? event.errMsg : "无当前工程权限或工程不存在！\n详情请咨询企业管理员";
                    showEmptyOrToast(msg);
                } else {
                    if (docList.isEmpty()) {
                        uploadCircleBtn.setVisibility(View.GONE);
                        docAdapter.a(getActivity(), R.drawable.hint_net_error, event.errMsg, this);
                    } else {
                        ((BaseActivity) getActivity()).showCenterToast(event.errMsg);
                    }
                }
            }
        }
        if (searchCallback != null) {
            searchCallback.onRefresh();
        }
    }

    /**
     * Appends a suffix when projModle is 1 or 2, then writes the name into the popup opened by the
     * project tap, if it still exists.
     */
    public void onEventMainThread(GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult event) {
        if (event.isSucc) {
            String projName = event.projectCoInfo.projName;
            if (event.projectCoInfo.projModle == 1) {
                projName += ".SG";
            } else if (event.projectCoInfo.projModle == 2) {
                projName += ".YS";
            }
            if (navigationPopup != null) {
                navigationPopup.getProjNameTv().setText(projName);
            }
        } else {
            if (!event.isExceptionHandled) {
                if (event.errCode == 1005) {
                    final String msg = event.errMsg != null && !event.errMsg.isEmpty() ? event.errMsg : "无当前工程权限或工程不存在！\n详情请咨询企业管理员";
                    showEmptyOrToast(msg);
                } else {
                    Toast.makeText(getActivity(), event.errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Toast when rows are visible, so the list is not replaced; the data-empty hint otherwise.
     */
    private void showEmptyOrToast(final String msg) {
        if (!docList.isEmpty()) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } else {
            docAdapter.a(getActivity(), R.drawable.hint_data_empty, msg, null);
        }
    }

    /**
     * Field-for-field copy; isChecked and deptId are left at their defaults. A null or empty input
     * gives an empty list.
     */
    private List<AddAttachBaseAdapter.BvDocInfo> convertToBvDocInfos(List<com.selroria.mylubancommon.events.GetProjDocEvent.DocInfo> docEvents) {
        List<AddAttachBaseAdapter.BvDocInfo> docInfos = new ArrayList<>();
        if (docEvents == null || docEvents.size() == 0) {
            return docInfos;
        }

        for (com.selroria.mylubancommon.events.GetProjDocEvent.DocInfo docEvent : docEvents) {
            final AddAttachBaseAdapter.BvDocInfo docInfo = new AddAttachBaseAdapter.BvDocInfo();
            docInfo.createTime = docEvent.createTime;
            docInfo.createUser = docEvent.createUser;
            docInfo.docId = docEvent.docId;
            docInfo.docType = docEvent.docType;
            docInfo.enterpriseId = docEvent.enterpriseId;
            docInfo.extension = docEvent.extension;
            docInfo.filename = docEvent.filename;
            docInfo.filesize = docEvent.filesize;
            docInfo.fileType = docEvent.fileType;
            docInfo.modifyTime = docEvent.modifyTime;
            docInfo.modifyUser = docEvent.modifyUser;
            docInfo.fileuuid = docEvent.fileuuid;
            docInfo.weaveTime = docEvent.weaveTime;
            docInfo.ppid = docEvent.ppid;
            docInfo.relType = docEvent.relType;
            docInfo.tags = docEvent.tags;
            docInfo.isPreview = docEvent.isPreview;
            docInfo.thumbnailUuid = docEvent.thumbnailUuid;
            docInfo.modifyTimeStamp = docEvent.modifyTimeStamp;
            docInfos.add(docInfo);
        }

        return docInfos;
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
    public void onFailed(String taskId, String reason) {
        // This exact reason marks a download the user declined on a non-Wi-Fi network, so the
        // record is deleted and the row goes back to downloadable instead of showing failure.
        if (reason == null || reason.compareTo("Non Wify Network User Cancled Download") != 0) {
            updateItemStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD);
        } else {
            ProjDocDownloadMgr.Instance().deleteDownload(taskId);
            updateItemStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD);
            docAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSuccess(String taskId) {
        if (!getArguments().getBoolean("isAlrealy")) {
            updateItemStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST);
        } else {
            if (!hidden) {
                loadLocalDocs(keyword);
            }
        }
    }

    @Override
    public void onDownloadCountChanged(int downloadCount) {

    }

    /**
     * 处理单个文档的下载、暂停、重试及打开
     *
     * @param info
     */
    @Override
    public void onDownloadClick(final AddAttachBaseAdapter.BvDocInfo info, ImageView iv) {
        final String docId = info.docId;
        final String fileuuid = info.fileuuid;
        final String ext = info.extension;
        String filename;
        if (FileUtil.getFileExtension(info.filename) != null) {
            filename = info.filename;
        } else {
            filename = info.filename + "." + ext;
        }
        DownloadRecord.PROJ_DOC_STATUS status;
        if (BvPhoneTool.isDwg(info.extension)) {
            status = ProjDocUtils.getDocStatusChecked(1, info.docId, info.fileuuid);
        } else {
            status = ProjDocUtils.getDocStatus(info.docId);
        }
        info.deptId = this.deptId;

        if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD) {
            String taskId = ProjDocDownloadMgr.Instance().startDownload(BvPhoneTool.toProjDocAttr(info));
            // Log type 2 when an enterprise id is set, 1 otherwise.
            collectLog(ppid, epid != -100 ? 2 : 1);
            if (taskId != null) {
                iv.setVisibility(View.VISIBLE);
                // Slides the indicator in from 46 dp to the right over 300 ms, but only when the
                // manager returned a task id.
                ObjectAnimator.ofFloat(iv, "translationX", DensityUtil.dp2px(getActivity(), 46.0F), 0.0F).
                        setDuration(300).
                        start();
            }
        } else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
            // Stopping and restarting both find the task through the manager's record for this
            // docId.
            DownloadRecord.ProjDocDownloadItem item = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
            ProjDocDownloadMgr.Instance().stopDownload(item.taskId);
        } else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD || status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
            DownloadRecord.ProjDocDownloadItem item = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
            ProjDocDownloadMgr.Instance().restartDownload(item.taskId);
        } else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
            boolean openSucc = ProjDocUtils.openFile(ProjDocUtils.getDocFilePath(fileuuid, filename), getActivity());
            if (!openSucc && !ProjDocUtils.openFile(ProjDocUtils.getDocFilePath(fileuuid, filename + "." + ext), getActivity())) {
                Toast.makeText(getActivity(), "文件不存在！", Toast.LENGTH_SHORT).show();
                ProjDocDownload download = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder()
                        .where(ProjDocDownloadDao.Properties.fileUuid.eq(fileuuid)).unique();
                if (download != null) {
                    DaoManager.getInstance().getProjDocDownloadDao()
                            .delete(download);
                }
                refreshLayout.autoRefresh();
            }
        }
    }

    /**
     * Redraws only rows on screen: the list index minus the first visible position gives the child
     * index. Example: index 7 with first visible 5 gives child 2. Rows off screen have no child
     * and are skipped. Every docList entry whose task id matches is updated, and FILE_EXIST also
     * hides the cancel button.
     */
    protected void updateItemStatus(String taskId, DownloadRecord.PROJ_DOC_STATUS status) {
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        for (int i = 0; i < docList.size(); i++) {
            AddAttachBaseAdapter.BvDocInfo info = docList.get(i);
            DownloadRecord.ProjDocDownloadItem item = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(info.docId);
            if (item != null && item.taskId.equals(taskId)) {
                int pos = i - firstVisiblePosition;
                View view = recyclerView.getChildAt(pos);
                if (view != null) {
                    e_2 holder = (e_2) recyclerView.getChildViewHolder(view);
                    docAdapter.updateDownloadStatus(holder, status, item.progress);
                    if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
                        holder.e(R.id.cancle_down_btn, View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Counts the trailing run of items whose modifyTime equals the last item's, including the last
     * item. Example: times ending t1, t2, t2, t2 give 2 matches before t1 breaks the loop, so 3 is
     * returned; a single-item list returns 1. Needs a non-empty docList, which holds because a
     * cursor is only sent when the list has items.
     */
    private int countSameModifyTime() {
        String repeatTime = docList.get(docList.size() - 1).modifyTime;
        int duplicateCount = 0;
        for (int i = docList.size(); i > 0; i--) {
            if (i - 2 < 0) {
                break;
            }
            String time = docList.get(i - 2).modifyTime;
            if (time.equals(repeatTime)) {
                ++duplicateCount;
            } else {
                break;
            }
        }

        return duplicateCount + 1;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        downloadReceiver = new DownloadReceiver(3, ppid);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.luban.download");
        Activity Activity = getActivity();
        Activity.registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reads the download records with status FILE_EXIST for this project, newest completion first.
     * A non-empty keyword keeps only records whose "name.ext" contains it, ignoring case; for
     * example "PLAN" matches "site_plan.pdf". An empty table and an empty filter result show
     * different hints.
     */
    private void loadLocalDocs(String keyword) {
        List<ProjDocDownload> projDocDownloads =
                DaoManager.getInstance().getProjDocDownloadDao().queryBuilder()
                        .where(ProjDocDownloadDao.Properties.FileStatus.eq(DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST.value() + ""))
                        .where(ProjDocDownloadDao.Properties.ProjID.eq(ppid))
                        .orderDesc(ProjDocDownloadDao.Properties.completedTime)
                        .list();
        docList.clear();
        localDocs.clear();

        if (projDocDownloads == null || projDocDownloads.isEmpty()) {
            docAdapter.a(getActivity(), R.drawable.hint_content_empty, "没有已下载资料", null);
            return;
        }
        docAdapter.n();
        localDocs.addAll(convertDbEntities(projDocDownloads));
        for (AddAttachBaseAdapter.BvDocInfo doc : localDocs) {
            boolean isSearchMode = !TextUtils.isEmpty(keyword);
            String fileName = String.format("%s.%s", doc.filename, doc.extension);
            if (isSearchMode) {
                int startIndex = fileName.toLowerCase().indexOf(keyword.toLowerCase());
                // 未找到匹配项目，不放到列表内
                if (startIndex == -1) {
                    continue;
                }
            }
            docList.add(doc);
        }
        if (docList == null || docList.isEmpty()) {
            docAdapter.a(getActivity(), R.drawable.hint_content_empty, "没有搜索到已下载资料", null);
            return;
        }
        docAdapter.setKeyword(keyword);
        docAdapter.notifyDataSetChanged();
    }

    /**
     * Tags come from the names of the linked tag entities. modifyTimeStamp is not copied, which is
     * fine because local mode does not page. getProjId() is non-null for these rows because the
     * query filtered on ProjID.
     */
    private List<AddAttachBaseAdapter.BvDocInfo> convertDbEntities(List<ProjDocDownload> projDocDownloads) {
        List<AddAttachBaseAdapter.BvDocInfo> bvDocInfos = new ArrayList<>();
        for (ProjDocDownload download : projDocDownloads) {
            AddAttachBaseAdapter.BvDocInfo doc = new AddAttachBaseAdapter.BvDocInfo();
            // Keep this mapping in step with whatever writes these records.
            doc.extension = download.getFileExt();
            doc.filename = download.getFileName();
            List<ProjDocTag> tagEntities = download.getItems();
            List<com.selroria.mylubancommon.events.GetProjDocEvent.DocTag> docTags = new ArrayList<>();
            if (tagEntities != null && !tagEntities.isEmpty()) {
                for (ProjDocTag projDocTag : tagEntities) {
                    String tagName = projDocTag.getTag().getName();
                    com.selroria.mylubancommon.events.GetProjDocEvent.DocTag docTag = new com.selroria.mylubancommon.events.GetProjDocEvent.DocTag();
                    docTag.tagName = tagName;
                    docTags.add(docTag);
                }
            }
            doc.tags = docTags;
            doc.filesize = download.getFileSize();
            doc.fileuuid = download.getFileUuid();
            doc.modifyUser = download.getUpdatePerson();
            doc.modifyTime = download.getUpdateTime();
            doc.docType = download.getDocType();
            doc.docId = download.getDocId();
            doc.ppid = download.getProjId().intValue();
            doc.weaveTime = download.getWeaveTime();
            doc.fileType = download.getFileType();
            doc.relType = download.getRelateInfo();
            doc.thumbnailUuid = download.getThumbnailUuid();
            bvDocInfos.add(doc);
        }
        return bvDocInfos;
    }

    /**
     * The receiver is registered in onCreate, before the view exists, hence the null check on
     * refreshLayout.
     */
    class DwgUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("dwg_file_update_notify")) {
                if (refreshLayout != null) {
                    refreshLayout.autoRefresh();
                }
            }
        }
    }

    /**
     * 将所选文档和已选文档数据集进行比对，标记选中
     *
     * @param bvDocInfos
     */
    public List<AddAttachBaseAdapter.BvDocInfo> markChecked(List<AddAttachBaseAdapter.BvDocInfo> bvDocInfos) {
        Set<String> strings = new HashSet<>();
        if (chosenDocs != null) {
            for (AddAttachBaseAdapter.BvDocInfo doc : chosenDocs) {
                strings.add(doc.fileuuid);
            }
        }

        if (!strings.isEmpty()) {
            for (AddAttachBaseAdapter.BvDocInfo doc : bvDocInfos) {
                if (strings.contains(doc.fileuuid)) {
                    doc.isChecked = true;
                }
            }
        }
        return bvDocInfos;
    }

    /**
     * The diff runs first so the static lists are up to date. The add key carries the full
     * chosenDocs, and the delete key carries the accumulated static removedUuids. In choose-search
     * mode it restarts the activity at index size-3 of the stack's array order (with five entries,
     * index 2) using CLEAR_TOP; otherwise it returns result code 3 to the caller and finishes.
     */
    public void confirmSelection() {

        collectSelectionChanges();

        if (chooseSearchMode) {
            Activity activity = (Activity) AppContext.getActivityStack().toArray()[AppContext.getActivityStack().size() - 3];
            Intent intent = new Intent(getActivity(), activity.getClass());
            intent.putExtra("type_key_on_new_intent", 3);
            intent.putExtra(ChooseDocActivity.keyAddDoc, (Serializable) chosenDocs);
            intent.putExtra(ChooseDocActivity.keyDeleteDoc, (Serializable) removedUuids);
            intent.putExtra("key_edit_uuid", (Serializable) editUuids);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra(ChooseDocActivity.keyAddDoc, (Serializable) chosenDocs);
            intent.putExtra(ChooseDocActivity.keyDeleteDoc, (Serializable) removedUuids);
            intent.putExtra("key_edit_uuid", (Serializable) editUuids);
            getActivity().setResult(3, intent);
            getActivity().finish();
        }
    }

    /**
     * 检查可选数量
     */
    private boolean checkLeftCount() {
        boolean canSelect = false;
        if (leftCount <= 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.select_file_over), Toast.LENGTH_SHORT).show();
        } else {
            canSelect = true;
        }
        return canSelect;

    }

    public DocListAdapter getAdapter() {
        return docAdapter;
    }

    /**
     * Without an interceptor, unchecking always succeeds and returns one pick to leftCount.
     * Example: leftCount 2 of 5 becomes 3 and the label 2/5. On refusal the flag is restored to
     * true. Removal uses List.remove(Object), so it follows BvDocInfo's equality.
     */
    private void uncheckDoc(AddAttachBaseAdapter.BvDocInfo info, ImageView imageView) {
        boolean pass = true;
        if (checkInterceptor != null) {
            pass = checkInterceptor.canToggle(info.isChecked);
        } else {
            leftCount++;
            confirmText.setText(String.format("确定(%d/%d)", totalCount - leftCount, totalCount));
        }

        if (!pass) {
            info.isChecked = info.isChecked ? false : true;
            return;
        }

        //移除操作
        chosenDocs.remove(info);
        imageView.setImageResource(info.isChecked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck);
    }

    /**
     * Public hook for hosts to restart the pull-down refresh.
     */
    public void refreshDocs() {
        refreshLayout.autoRefresh();
    }

    // 空方法：调用由日志切面织入拦截
    private void collectLog(int ppid, int type) {
    }
}
