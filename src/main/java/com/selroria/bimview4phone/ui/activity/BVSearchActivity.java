/*
 * Runs one search screen whose mode comes from the "TopBar.searchType" intent extra. bindView
 * reads the extras for that mode, sets the hint and, for most modes, builds a
 * DynamicGroupController filter panel. initView wires the edit text, clear, cancel and filter
 * buttons. The first submitted keyword or confirmed filter calls startSearchFragment, which adds
 * one result fragment to flyt_search_container and sets searchStarted. Later submissions go
 * through refreshSearchResults to that same fragment. Both paths also save keyword history and
 * send log events, and back presses close open popups or nested navigation before the activity
 * finishes.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.logaspectj.ConstructionDrawingLogGroup;
import com.selroria.bimview4phone.logaspectj.DocLogService;
import com.selroria.bimview4phone.logaspectj.SearchNodeLog;
import com.selroria.bimview4phone.logaspectj.SearchCompLog;
import com.selroria.bimview4phone.include.IBimServiceImpl;
import com.selroria.bimview4phone.ui.fragment.CameraMonitorFragment;
import com.selroria.bimview4phone.ui.fragment.ChooseContactsFragment;
import com.selroria.bimview4phone.ui.fragment.ChooseUpDocFolderFragment;
import com.selroria.bimview4phone.ui.fragment.CompSearchFragment;
import com.selroria.bimview4phone.ui.fragment.DownloadManageFragment;
import com.selroria.bimview4phone.ui.fragment.MyDynamicStateFragment;
import com.selroria.bimview4phone.ui.fragment.ProjDocFragment;
import com.selroria.bimview4phone.ui.fragment.ProjLabelFragment;
import com.selroria.bimview4phone.ui.fragment.ProjNodeFragment;
import com.selroria.bimview4phone.ui.view.DynamicGroupController;
import com.selroria.bimview4phone.ui.view.LabelPanel;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.module.service.IMineService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.widget.LubanSmartEditText;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.helper.SearchHelper;
import com.selroria.mylubancommon.commondata.ContactEntity;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.DynamicGroupEvent;
import com.selroria.mylubancommon.events.SearchDocByHandleEvent;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.fragment.MyLubanSearchFragment;
import com.selroria.mylubancommon.ui.view.BVSmartEditText;
import com.selroria.mylubancommon.ui.view.DynamicFilterLayout;
import com.selroria.mylubancommon.ui.view.DropdownPopup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen's behaviour depends on searchType, which bindView reads before anything else uses it.
 * Most later switches branch on it, so a new mode needs a case in bindView, in both keyword
 * switches, in refreshSuggestions, in startSearchFragment and in refreshSearchResults.
 */
public class BVSearchActivity extends MyLubanBaseActivity {

    /**
     * Container of the search bar. showTitleOrSearch shows either it or topBar, never both.
     */
    private LinearLayout includeTopBar;
    /**
     * Spacer above the search bar, sized to the status bar height in bindView.
     */
    private View topBarTop;
    /**
     * Title bar, shown instead of the search bar when a folder or label is opened from the
     * results.
     */
    private TopBar topBar;
    /**
     * Opens the filter panel. The click handler uses searchPanel without a null check, so the
     * button is hidden in every mode that leaves searchPanel null (contacts, folder, both monitor
     * modes and followed departments).
     */
    private ImageButton filterButton;
    private BVSmartEditText searchEditText;
    private TextView cancelButton;
    private ImageView clearButton;
    /**
     * Made visible where the filter button is hidden, presumably to keep the search field's layout
     * balanced; the layout itself is not shown here.
     */
    private View leftFillView;

    /**
     * Current keyword. The filter path stores trimmed edit-text content, while the keyword
     * listener stores the key exactly as the edit text reports it.
     */
    private String searchKeyword = "";

    /**
     * Every fragment field below stays null except the one that startSearchFragment creates for
     * the current mode. handleBack and refreshSearchResults tell the modes apart partly by these
     * null checks.
     */
    private FragmentManager fragmentManager;
    private CompSearchFragment compSearchFragment;
    private ProjDocFragment projDocFragment;
    private ProjNodeFragment projNodeFragment;
    private MyDynamicStateFragment dynamicStateFragment;
    private ChooseContactsFragment contactsFragment;
    private ProjLabelFragment projLabelFragment;
    private DownloadManageFragment downloadManageFragment;
    private ChooseUpDocFolderFragment folderFragment;
    private CameraMonitorFragment cameraMonitorFragment;
    private MyLubanSearchFragment mineSearchFragment;

    /**
     * Null for contacts, folder, both monitor modes and followed departments. initView and
     * handleBack check for null, and onDestroy unregisters it only when set.
     */
    private DynamicGroupController searchPanel;

    /**
     * Read from the intent in bindView. A null value would make the first switch there throw.
     */
    private SearchEnums.SearchType searchType;


    /**
     * Runs before initView, because initView registers the filter listener only when bindView has
     * already created searchPanel.
     */
    @Override
    protected void bindView() {
        setContentView(R.layout.activity_bvsearch);
        // Every switch in this class depends on this value.
        searchType = (SearchEnums.SearchType) getIntent().getSerializableExtra("TopBar.searchType");
        topBar = (TopBar) getViewById(R.id.topbar_search);
        includeTopBar = (LinearLayout) getViewById(R.id.include_topbar_search);
        topBarTop = getViewById(R.id.topbar_search_top);
        filterButton = (ImageButton) getViewById(R.id.ibtn_filter_topbar);
        searchEditText = (BVSmartEditText) getViewById(R.id.edt_search_topbar);
        cancelButton = (TextView) getViewById(R.id.tv_cancel_topbar);
        clearButton = (ImageView) getViewById(R.id.iv_search_clear);
        leftFillView = getViewById(R.id.v_left_fill);

        // Below Lollipop the spacer is removed. From Lollipop on, it gets a fixed height equal to
        // the status bar height, so the search bar starts below the status bar area.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            topBarTop.setVisibility(View.GONE);
        } else {//设置顶部view的高度
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.getStatusBarHeight((Context) this));
            topBarTop.setLayoutParams(params);
        }

        // Kept for adding result fragments. The drawing modes also pass it to their filter
        // controller.
        fragmentManager = getSupportFragmentManager();

        // Each case sets the same background, then reads its own intent extras into fields that
        // startSearchFragment uses later.
        switch (searchType) {
            case SEARCH_COMP:
                includeTopBar.setBackgroundResource(R.drawable.topbar_bg2);
                searchEditText.setHint("搜索构件名称");
                // Both values come from the intent and may be null. compInitArgs.projId is read
                // later for every component search log.
                compConditionParam = (DynamicGroupEvent.CompConditionParam) getIntent().getSerializableExtra("CompSearchActivity.search_comp_arg");
                compInitArgs = (CompSearchActivity.CompInitArgs) getIntent().getSerializableExtra("CompSearchActivity.compInitArgs");
                searchPanel = new DynamicGroupController(searchType, compConditionParam);
                break;
            case SEARCH_DOC:
                includeTopBar.setBackgroundResource(R.drawable.topbar_bg2);
                docConditionParam = (DynamicGroupEvent.ProjDocConditionParam) getIntent().getSerializableExtra("ProjDocActivity.search_doc_arg");
                // These three flags decide which document fragment startSearchFragment builds.
                isLabelSearch = getIntent().getBooleanExtra("is_label_search", false);
                isSingleComp = getIntent().getBooleanExtra("com.luban.singlecomp", false);
                handleInfo = (SearchDocByHandleEvent.HandleInfo) getIntent().getSerializableExtra("CompInformationActivity.handleInfo");
                // The hint mentions folders only when all three hold: label search, not the
                // downloaded list, not a single component. For example, label search with
                // isSingleComp true shows the files-only hint.
                searchEditText.setHint((isLabelSearch && !getIntent().getBooleanExtra("is_alreadydown_fragment", false))
                        && !isSingleComp ? "搜索资料、文件夹名称" : "搜索资料名称");

                // -100 is the default both here and in the field, so entpId keeps that value when
                // the extra is missing. Both ids go to the document fragment through
                // setEpidAndDeptId.
                entpId = getIntent().getIntExtra("key_dy_entp_id", -100);
                deptId = getIntent().getStringExtra("key_dy_dept_id");
                // The downloaded list and the download manager get no filter button, but the
                // controller is still built below.
                if (getIntent().getBooleanExtra("is_alreadydown_fragment", false) || getIntent().getBooleanExtra("is_down_manage", false)) {
                    filterButton.setVisibility(View.GONE);
                    leftFillView.setVisibility(View.VISIBLE);
                }
                // isSingleComp is copied into the parameter before the controller is built, so the
                // controller receives it too.
                if (docConditionParam != null) {
                    docConditionParam.isSingleComp = isSingleComp;
                }
                searchPanel = new DynamicGroupController(searchType, docConditionParam);
                // The list is cleared first, so bindView never adds the same ids twice.
                editUuidListItems.clear();
                if (getIntent().getSerializableExtra("key_edit_uuid") != null) {
                    editUuidListItems.addAll((List<String>) getIntent().getSerializableExtra("key_edit_uuid"));
                }
                break;
            case SEARCH_NODE:
                includeTopBar.setBackgroundResource(R.drawable.topbar_bg2);
                searchEditText.setHint("搜索节点名称");
                nodeConditionParam = (DynamicGroupEvent.ProNodeConditionParam) getIntent().getSerializableExtra("ProjNodeActivity.search_node_arg");
                searchPanel = new DynamicGroupController(searchType, nodeConditionParam);
                break;
            case SEARCH_DYNAMIC:
                includeTopBar.setBackgroundResource(R.drawable.topbar_bg2);
                searchEditText.setHint("搜索动态");
                // Dynamic search builds its filter panel without a condition parameter, as label
                // search does below.
                searchPanel = new DynamicGroupController(searchType, null);
                break;
            case SEARCH_CONTACTS:
                includeTopBar.setBackgroundResource(R.drawable.topbar_bg2);
                filterButton.setVisibility(View.GONE);
                leftFillView.setVisibility(View.VISIBLE);
                searchEditText.setHint("搜索联系人");

                // Contacts search has no filter panel. Its argument and return class go straight
                // to ChooseContactsFragment.
                chooseContactsArg = (ContactEntity.ChooseContactsArg) getIntent()
                        .getSerializableExtra("ChooseContactsActivity.chooseContactsArg");
                break;
            case SEARCH_LABEL:
                includeTopBar.setBackgroundResource(R.drawable.topbar_bg2);
                searchEditText.setHint("搜索标签");
                searchPanel = new DynamicGroupController(searchType, null);
                break;
            case SEARCH_FOLDER:
                includeTopBar.setBackgroundResource(R.drawable.topbar_bg2);
                filterButton.setVisibility(View.GONE);
                searchEditText.setHint("搜索文件夹名称");
                leftFillView.setVisibility(View.VISIBLE);
                break;
            case SEARCH_DWG:
                includeTopBar.setBackgroundResource(R.drawable.topbar_bg2);
                searchEditText.setHint("搜索DWG图纸文件");
                dwgArg = (DynamicGroupEvent.DwgArg) getIntent().getSerializableExtra("key_dwg_search_arg");
                // Only the two drawing modes give the controller the fragment manager.
                searchPanel = new DynamicGroupController(searchType, dwgArg, fragmentManager);
                break;
            case SEARCH_PDF_DRAWING:
                includeTopBar.setBackgroundResource(R.drawable.topbar_bg2);
                searchEditText.setHint("搜索PDF图纸文件");
                dwgArg = (DynamicGroupEvent.DwgArg) getIntent().getSerializableExtra("key_dwg_search_arg");
                searchPanel = new DynamicGroupController(searchType, dwgArg, fragmentManager);
                break;
            case SEARCH_PROJ_MONITOR:
                includeTopBar.setBackgroundResource(R.drawable.topbar_bg2);
                filterButton.setVisibility(View.GONE);
                searchEditText.setHint("搜索监控点名称");
                leftFillView.setVisibility(View.VISIBLE);
                // No break follows, so execution continues into SEARCH_DEPT_MONITOR, which applies
                // the same view settings. projInfo is set only in the project case; the department
                // case leaves it null.
                projInfo = (ProjInfo) getIntent().getSerializableExtra("BVSearchActivity.CameraMonitorFragment.projInfo");
            case SEARCH_DEPT_MONITOR:
                includeTopBar.setBackgroundResource(R.drawable.topbar_bg2);
                filterButton.setVisibility(View.GONE);
                searchEditText.setHint("搜索监控点名称");
                leftFillView.setVisibility(View.VISIBLE);
                break;
            case SEARCH_MINEFOLLOW_DEPT:
                includeTopBar.setBackgroundResource(R.drawable.topbar_bg2);
                filterButton.setVisibility(View.GONE);
                searchEditText.setHint("搜索我关注的项目部名称");
                leftFillView.setVisibility(View.VISIBLE);
                break;
        }

        //延时显示搜索历史
        AppContext.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshSuggestions();
            }
        }, 100);
    }

    /**
     * Stays null until the filter panel is confirmed. Until then, a keyword search wraps null in
     * GroupParamHolder and passes null to refreshSearchResults.
     */
    private List<Common.DynamicGroupParam> groupParamList;
    /**
     * Set only by a filter confirmation. The refresh callbacks and the DWG receiver change the
     * filter icon only after it is true.
     */
    private boolean searchReady;

    @Override
    protected void initView() {

        // The title bar only gets a back button and a background, because its text is set later by
        // showTitleOrSearch.
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "", R.drawable.topbar_bg2);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                handleBack();
            }
        });
        //筛选
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the panel and hides the keyboard so the panel is not covered.
                searchPanel.loadDynamicGroups();

                DensityUtil.hideSoftInput(BVSearchActivity.this, searchEditText);
            }
        });
        //筛选条件变化的返回数据
        if (searchPanel != null) {
            // Registered only when bindView created a panel. Without one, the filter path never
            // runs, and only keyword submissions start a search.
            searchPanel.setFilterListener(new DynamicGroupController.OnFilterSureListener() {
                @Override
                public void onClick(List<Common.DynamicGroupParam> list, boolean filterChecked) {

                    // lastFilterChecked is stored before the search starts, so the refresh
                    // callbacks pick the filtered or unfiltered icon from this confirmation.
                    searchReady = true;
                    groupParamList = list;//筛选后的参数
                    // Takes the keyword from the edit text rather than the last stored one, so
                    // typed but unsubmitted text takes part in the filtered search.
                    searchKeyword = searchEditText.getText().toString().trim();
                    lastFilterChecked = filterChecked;
                    // The first search builds the fragment, and every later one reuses it through
                    // refreshSearchResults.
                    if (!searchStarted) {
                        startSearchFragment(new GroupParamHolder(groupParamList), searchKeyword);
                    } else {
                        refreshSearchResults(groupParamList, searchKeyword);//刷新结果
                    }
                    // Only DWG records a drawing log on filter confirmation. PDF drawing search
                    // records none here.
                    if (searchType == SearchEnums.SearchType.SEARCH_DWG) {
                        collectDrawingLog(ProjectLogService.OperationType.FILTER_DRAWING.getLabel());
                    }
                }
            });
        }
        //清除搜索条件
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text starts no search. The results stay until the next submission.
                searchEditText.setText("");
                searchEditText.requestFocus();
                DensityUtil.showKeyboard(BVSearchActivity.this, searchEditText);
            }
        });
        //关闭
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the download manager sends a result back, holding whether selection was
                // enabled. Every other mode finishes without one.
                if (downloadManageFragment != null && getIntent().getBooleanExtra("is_down_manage", false)) {
                    Intent intent = new Intent();
                    intent.putExtra("isChange", downloadManageFragment.isSelectionEnabled());
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
        //输入框文本变化
        searchEditText.setAfterTextChangedListener(new BVSmartEditText.AfterTextChangedListener() {
            @Override
            public void onChanged(Editable s) {
                // TextUtils.isEmpty covers both null and zero-length text.
                if (TextUtils.isEmpty(s)) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // onKeywordChanged handles a submitted keyword, and onInputChanged refreshes history
        // suggestions while typing.
        searchEditText.setOnSearchListener(new LubanSmartEditText.SearchListener() {

            @Override
            public void onKeywordChanged(String key) {

                // An empty key still starts or refreshes the search. Nothing here rejects it.
                searchKeyword = key;

                if (!searchStarted) {
                    startSearchFragment(new GroupParamHolder(groupParamList), searchKeyword);
                } else {
                    refreshSearchResults(groupParamList, searchKeyword);//刷新结果
                }
                // Each mode saves history under a fixed integer. The same integer must be used in
                // onInputChanged and refreshSuggestions, or saved keywords will not be suggested.
                // Both monitor modes share one, so their histories are merged.
                switch (searchType) {
                    case SEARCH_COMP:
                        SearchHelper.saveKeyword(searchEditText.getLowerCaseKeyword(), 2);
                        break;
                    case SEARCH_DOC:
                        SearchHelper.saveKeyword(searchEditText.getLowerCaseKeyword(), 4);
                        break;
                    case SEARCH_NODE:
                        SearchHelper.saveKeyword(searchEditText.getLowerCaseKeyword(), 5);
                        break;
                    case SEARCH_DYNAMIC:
                        SearchHelper.saveKeyword(searchEditText.getLowerCaseKeyword(), 6);
                        break;
                    case SEARCH_CONTACTS:
                        SearchHelper.saveKeyword(searchEditText.getLowerCaseKeyword(), 7);
                        break;
                    case SEARCH_LABEL:
                        SearchHelper.saveKeyword(searchEditText.getLowerCaseKeyword(), 8);
                        break;
                    case SEARCH_FOLDER:
                        SearchHelper.saveKeyword(searchEditText.getLowerCaseKeyword(), 9);
                        break;
                    case SEARCH_DWG:
                        SearchHelper.saveKeyword(searchEditText.getLowerCaseKeyword(), 14);
                        // DWG logs on both keyword and filter submissions, with the same operation
                        // label.
                        collectDrawingLog(ProjectLogService.OperationType.FILTER_DRAWING.getLabel());
                        break;
                    case SEARCH_PDF_DRAWING:
                        SearchHelper.saveKeyword(searchEditText.getLowerCaseKeyword(), 18);
                        break;
                    case SEARCH_PROJ_MONITOR:
                    case SEARCH_DEPT_MONITOR:
                        SearchHelper.saveKeyword(searchEditText.getLowerCaseKeyword(), 16);
                        break;
                    case SEARCH_MINEFOLLOW_DEPT:
                        SearchHelper.saveKeyword(searchEditText.getLowerCaseKeyword(), 17);
                        break;
                }

                // The keyboard is hidden only after the search and history save have run.
                DensityUtil.hideSoftInput(BVSearchActivity.this, searchEditText);
            }

            @Override
            public void onInputChanged() {
                // Same mapping from mode to history integer as in onKeywordChanged, applied to the
                // text typed so far.
                switch (searchType) {
                    case SEARCH_COMP:
                        searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 2));
                        break;
                    case SEARCH_DOC:
                        searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 4));
                        break;
                    case SEARCH_NODE:
                        searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 5));
                        break;
                    case SEARCH_DYNAMIC:
                        searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 6));
                        break;
                    case SEARCH_CONTACTS:
                        searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 7));
                        break;
                    case SEARCH_LABEL:
                        searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 8));
                        break;
                    case SEARCH_FOLDER:
                        searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 9));
                        break;
                    case SEARCH_DWG:
                        searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 14));
                        break;
                    case SEARCH_PDF_DRAWING:
                        searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 18));
                        break;
                    case SEARCH_PROJ_MONITOR:
                    case SEARCH_DEPT_MONITOR:
                        searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 16));
                        break;
                    case SEARCH_MINEFOLLOW_DEPT:
                        searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 17));
                        break;
                }
            }
        });
    }


    /**
     * Fills the suggestion list from history for the current text and then displays it. bindView
     * calls it once, after its delay, to show history when the screen opens.
     */
    private void refreshSuggestions() {
        switch (searchType) {
            case SEARCH_COMP:
                searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 2));
                break;
            case SEARCH_DOC:
                searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 4));
                break;
            case SEARCH_NODE:
                searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 5));
                break;
            case SEARCH_DYNAMIC:
                searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 6));
                break;
            case SEARCH_CONTACTS:
                searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 7));
                break;
            case SEARCH_LABEL:
                searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 8));
                break;
            case SEARCH_FOLDER:
                searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 9));
                break;
            case SEARCH_DWG:
                searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 14));
                break;
            case SEARCH_PDF_DRAWING:
                searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 18));
                break;
            case SEARCH_PROJ_MONITOR:
            case SEARCH_DEPT_MONITOR:
                searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 16));
                break;
            case SEARCH_MINEFOLLOW_DEPT:
                searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 17));
                break;
        }
        // Called even when the switch matched no case, in which case nothing new has been set on
        // the edit text.
        searchEditText.showSuggestions();
    }

    /**
     * Set to true at the end of startSearchFragment. It decides whether a search creates a
     * fragment or refreshes it, so each mode adds only one fragment.
     */
    private boolean searchStarted;

    /**
     * Builds the fragment for the current mode from the filters and keyword and commits it into
     * flyt_search_container. Where a logger exists, it also records the first search.
     */
    private void startSearchFragment(GroupParamHolder groupParamHolder, String searchKey) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch (searchType) {
            case SEARCH_COMP:
                compSearchFragment = CompSearchFragment.newInstance(groupParamHolder, searchKey, compInitArgs);
                // Each refresh callback changes the filter icon only after a filter confirmation,
                // choosing the filtered or unfiltered drawable from lastFilterChecked.
                compSearchFragment.setSearchCallback(new RefreshCallback() {
                    @Override
                    public void onRefresh() {
                        if (searchReady) {
                            filterButton.setImageResource(lastFilterChecked ? R.drawable.topbar_filtered_selector1 : R.drawable.topbar_unfilter_selector1);
                        }
                    }
                });
                transaction.add(R.id.flyt_search_container, compSearchFragment).commit();
                // Takes compInitArgs.projId directly. The keyword is trimmed here, and the same
                // happens in refreshSearchResults.
                collectCompLog(groupParamHolder.groupParams, searchKey.trim(), compInitArgs.projId);
                break;
            case SEARCH_DOC:
                // The branches are tried in order: single component, downloaded list, label
                // search, download manager, otherwise a grouped document search. For example, a
                // label search that also has isSingleComp set gets the single-component fragment.
                if (isSingleComp) {
                    projDocFragment = ProjDocFragment.newFragmentForHandle(groupParamHolder, false, searchKey,
                            docConditionParam.ppid.intValue(), handleInfo, 1, null, -1, null, true);
                } else if (getIntent().getBooleanExtra("is_alreadydown_fragment", false)) {
                    projDocFragment = ProjDocFragment.newFragmentForSearch(2, true,
                            searchKey, docConditionParam.ppid.intValue(), true);
                } else if (isLabelSearch) {
                    projLabelFragment = ProjLabelFragment.newInstance(false, docConditionParam.ppid.intValue(), true, searchKey, null, groupParamHolder, true, "");
                    projLabelFragment.setSearchCallback(new RefreshCallback() {
                        @Override
                        public void onRefresh() {
                            if (searchReady) {
                                filterButton.setImageResource(lastFilterChecked ? R.drawable.topbar_filtered_selector1 : R.drawable.topbar_unfilter_selector1);
                            }
                        }
                    });
                    // Action 1 replaces the search bar with a title bar showing the id passed
                    // back.
                    labelListener = new ProjLabelFragment.LabelChangeListener() {
                        @Override
                        public void onLabelChanged(int action, boolean isFolder, String id) {
                            switch (action) {
                                case 1:
                                    showTitleOrSearch(id, false);
                                    break;
                            }
                        }
                    };
                    projLabelFragment.setLabelListener(labelListener);
                    transaction.add(R.id.flyt_search_container, projLabelFragment).commit();
                } else if (getIntent().getBooleanExtra("is_down_manage", false)) {
                    downloadManageFragment = DownloadManageFragment.newInstance(
                            searchKey, getIntent().getBooleanExtra("is_check_mode", false));
                    transaction.add(R.id.flyt_search_container, downloadManageFragment).commit();
                } else {
                    projDocFragment = ProjDocFragment.newFragmentForGroup(groupParamHolder, searchKey,
                            docConditionParam, getIntent().getStringArrayListExtra("DocDyActivity.search_doc_arg"));
                }
                // Null for the label and download-manager branches. Those fragments were committed
                // inside their own branches, so this block only covers the three ProjDocFragment
                // branches.
                if (projDocFragment != null) {
                    projDocFragment.setSearchCallback(new RefreshCallback() {
                        @Override
                        public void onRefresh() {
                            if (searchReady) {
                                filterButton.setImageResource(lastFilterChecked ? R.drawable.topbar_filtered_selector1 : R.drawable.topbar_unfilter_selector1);
                            }
                        }
                    });
                    transaction.add(R.id.flyt_search_container, projDocFragment).commit();
                }
                // Logged only when the document condition, its ppid and the filter view all exist.
                // When the filter button is hidden this may still hold, because the controller is
                // built anyway.
                if (docConditionParam != null && docConditionParam.ppid != null &&
                        searchPanel != null && searchPanel.getFilterView() != null) {
                    collectDocLog(1, groupParamHolder.groupParams, searchKey, docConditionParam.ppid.intValue(), searchPanel.getFilterView());
                }
                // Sets the enterprise and department ids read in bindView. It is called after the
                // commit and only on a ProjDocFragment.
                if (projDocFragment != null) projDocFragment.setEpidAndDeptId(entpId, deptId);
                break;
            case SEARCH_NODE:
                projNodeFragment = ProjNodeFragment.newInstance(groupParamHolder,
                        searchKey, nodeConditionParam.ppid.intValue());
                projNodeFragment.setCallback(new RefreshCallback() {
                    @Override
                    public void onRefresh() {
                        if (searchReady) {
                            filterButton.setImageResource(lastFilterChecked ? R.drawable.topbar_filtered_selector1 : R.drawable.topbar_unfilter_selector1);
                        }
                    }
                });
                transaction.add(R.id.flyt_search_container, projNodeFragment).commit();
                // The int ppid is widened to long for collectNodeLog.
                collectNodeLog(nodeConditionParam.ppid.intValue(), groupParamHolder.groupParams, searchKey);
                break;
            case SEARCH_DYNAMIC:
                dynamicStateFragment = MyDynamicStateFragment.newInstance(groupParamHolder, searchKey, true);
                dynamicStateFragment.setSearchCallback(new RefreshCallback() {
                    @Override
                    public void onRefresh() {
                        if (searchReady) {
                            filterButton.setImageResource(lastFilterChecked ? R.drawable.topbar_filtered_selector1 : R.drawable.topbar_unfilter_selector1);
                        }
                    }
                });
                transaction.add(R.id.flyt_search_container, dynamicStateFragment).commit();
                // Dynamic search logs as type 1's counterpart with -1 for ppid. It takes
                // searchPanel.getFilterView() without a null check, and bindView always builds a
                // panel for this mode.
                collectDocLog(2, groupParamHolder.groupParams, searchKey, -1, searchPanel.getFilterView());
                break;
            case SEARCH_CONTACTS:
                contactsFragment = ChooseContactsFragment.newInstance(chooseContactsArg,
                        (Class) getIntent().getSerializableExtra("ChooseContactsActivity.returnCls"),
                        true, searchKey);
                transaction.add(R.id.flyt_search_container, contactsFragment).commit();
                break;
            case SEARCH_FOLDER:
                folderFragment = ChooseUpDocFolderFragment.newInstance(searchKey, true, deptId);
                // Selecting a folder replaces the search bar with a title bar showing the folder
                // name.
                folderListener = new ChooseUpDocFolderFragment.FolderListener() {
                    @Override
                    public void onFolderSelected(String folderName) {
                        showTitleOrSearch(folderName, false);
                    }
                };
                folderFragment.setFolderListener(folderListener);
                transaction.add(R.id.flyt_search_container, folderFragment).commit();
                break;
            // The receiver is registered here, not in bindView, so it exists only after a DWG
            // search has started. Because searchStarted stops this method from running twice, it
            // is registered once, and onDestroy unregisters it.
            case SEARCH_DWG: {
                ProjInfo searchProjInfo = (ProjInfo) getIntent().getSerializableExtra("key_proj_info");
                localBroadcastManager = LocalBroadcastManager.getInstance(this);
                searchFinishReceiver = new SearchFinishReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("dwg_search_finish");
                localBroadcastManager.registerReceiver(searchFinishReceiver, intentFilter);
                // The drawing fragment comes from the shared IBimServiceImpl instance, and later
                // DWG refreshes also go through that instance rather than a field.
                transaction.add(R.id.flyt_search_container, IBimServiceImpl.getInstance().newDrawingFragment(searchProjInfo, searchKey, groupParamHolder.groupParams)).commit();
                break;
            }
            // PDF search wraps the keyword and filters in one FilterParam. It registers no
            // receiver, so its filter icon never changes.
            case SEARCH_PDF_DRAWING: {
                ProjInfo searchProjInfo = (ProjInfo) getIntent().getSerializableExtra("key_proj_info");
                Common.FilterParam filterParam = new Common.FilterParam();
                filterParam.searchKey = searchKey;
                filterParam.groupParamList = groupParamHolder.groupParams;
                transaction.add(R.id.flyt_search_container, IBimServiceImpl.getInstance().newDrawingFragment(searchProjInfo, filterParam)).commit();
                break;
            }
            case SEARCH_PROJ_MONITOR:
                // The project case passes projInfo from bindView with mode 1. The department case
                // below passes null with mode 2.
                cameraMonitorFragment = CameraMonitorFragment.newInstance(1, projInfo, searchKey);
                transaction.add(R.id.flyt_search_container, cameraMonitorFragment).commit();
                break;
            case SEARCH_DEPT_MONITOR:
                cameraMonitorFragment = CameraMonitorFragment.newInstance(2, null, searchKey);
                transaction.add(R.id.flyt_search_container, cameraMonitorFragment).commit();
                break;
            case SEARCH_MINEFOLLOW_DEPT:
                // Without a mine service an empty MyLubanSearchFragment is shown, and the keyword
                // is delivered later through setKeyword.
                IMineService mineService = ServiceLocator.getMineService();
                if (mineService == null) {
                    mineSearchFragment = new MyLubanSearchFragment();
                } else {
                    mineSearchFragment = mineService.createSearchFragment(searchKey);
                }
                transaction.add(R.id.flyt_search_container, mineSearchFragment).commit();
                break;
        }
        // Set after the switch, so it is set even if no case matched.
        searchStarted = true;
    }

    /**
     * Handles "dwg_search_finish" broadcasts from the drawing search and updates the filter icon
     * the same way the other modes' refresh callbacks do.
     */
    class SearchFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (searchReady) {
                filterButton.setImageResource(lastFilterChecked ? R.drawable.topbar_filtered_selector1 : R.drawable.topbar_unfilter_selector1);
            }
        }
    }

    /**
     * Filled from intent extras in bindView and read when the fragment is built and when logs are
     * recorded.
     */
    private CompSearchActivity.CompInitArgs compInitArgs;
    private DynamicGroupEvent.CompConditionParam compConditionParam;
    private DynamicGroupEvent.ProjDocConditionParam docConditionParam;
    private DynamicGroupEvent.ProNodeConditionParam nodeConditionParam;
    private ContactEntity.ChooseContactsArg chooseContactsArg;
    private boolean isLabelSearch;
    private boolean isSingleComp;
    /**
     * Kept in fields, presumably so the listener objects stay reachable; the fragments' own
     * storage is not shown.
     */
    private ProjLabelFragment.LabelChangeListener labelListener;
    private ChooseUpDocFolderFragment.FolderListener folderListener;
    private SearchDocByHandleEvent.HandleInfo handleInfo;
    private ProjInfo projInfo;
    private DynamicGroupEvent.DwgArg dwgArg;

    /**
     * The hardware back key goes through the same handleBack as the top bar's back button. The
     * event is consumed so the default finish does not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Checks, in order, the folder history, the label fragment's popups and history, the fragment
     * back stack, the document popup, the node label panel and finally the filter panel. Each step
     * closes one layer, and the activity finishes only when nothing is left open.
     */
    private void handleBack() {
        // Both goBack and handleBack run on the folder fragment while it has node history.
        if (folderFragment != null && !folderFragment.getNodeHistory().isEmpty()) {
            folderFragment.goBack();
            folderFragment.handleBack();
        } else if (projLabelFragment != null) {
            //下拉框展开时先收起
            if (projLabelFragment.getParentLabelFragment() != null) {
                // The parent label fragment's popup is closed first. Returning here keeps one
                // press from also closing the child's popup.
                DropdownPopup popup = projLabelFragment.getParentLabelFragment().getAdapter().getDocHeader();
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                    return;
                }
            }
            DropdownPopup popup = projLabelFragment.getAdapter().getDocHeader();
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            } else if (projLabelFragment.isVisible() && !projLabelFragment.getHistoryStacks().isEmpty()) {
                projLabelFragment.backToParent(false);
                projLabelFragment.navigateBack();
            } else {
                finish();
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // This is not reached when projLabelFragment is set, since that branch comes earlier,
            // so the inner navigateBack only runs if that field is set during the back-stack
            // branch.
            getSupportFragmentManager().popBackStack();
            if (projLabelFragment != null) {
                projLabelFragment.navigateBack();
            }
        } else if (projDocFragment != null) {
            //下拉框展开时先收起
            DropdownPopup popup = projDocFragment.getAdapter().getDropdownPopup();
            // An open dropdown of the document list is closed first, and the next press finishes.
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            } else {
                finish();
            }
        }  else if (projNodeFragment != null) {
            //面板展开时先收起
            LabelPanel mLabelPanel = projNodeFragment.getAdapterSelection();

            // An open label panel of the node list is hidden first, and the next press finishes.
            if(mLabelPanel != null && mLabelPanel.isShowing()){
                mLabelPanel.hide();
            }else{
                finish();
            }
        } else {
            //判断筛选项的弹出收起
            if (searchPanel != null) {
                // Covers every mode without these fragments, including the drawing, dynamic and
                // component searches. An open filter panel is hidden before the activity finishes.
                DynamicFilterLayout filterLayout = searchPanel.getFilterView();
                if (filterLayout != null && filterLayout.isShowing()) {
                    filterLayout.hide();
                    return;
                }
            }
            finish();
        }
    }

    /**
     * Switches the top area between the search bar and a titled bar. When showSearch is true the
     * title is left as it was.
     */
    public void showTitleOrSearch(String title, boolean showSearch) {
        if (!showSearch) {
            includeTopBar.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
            topBar.setTitle(title);
        } else {
            includeTopBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
        }
    }

    /**
     * Releases the panel's bus registration and the DWG receiver. Both are guarded, since each
     * exists only in some modes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchPanel != null) searchPanel.unregisterBus();
        if (localBroadcastManager != null && searchFinishReceiver != null) {
            localBroadcastManager.unregisterReceiver(searchFinishReceiver);
        }
    }

    /**
     * Wraps the filter list, which may be null, in one Serializable object so it can be passed to
     * the fragment factories as a single argument.
     */
    public static class GroupParamHolder implements Serializable {
        public GroupParamHolder(List<Common.DynamicGroupParam> groupParams) {
            this.groupParams = groupParams;
        }

        public List<Common.DynamicGroupParam> groupParams;
    }

    /**
     * Extends Serializable, so the anonymous callbacks above also count as Serializable. They
     * still hold a reference to this activity.
     */
    public interface RefreshCallback extends Serializable {
        void onRefresh();
    }

    /**
     * 刷新查询结果
     */
    private void refreshSearchResults(List<Common.DynamicGroupParam> groupParamList, String key) {
        // Depends on startSearchFragment having created the fragment for this mode. Most cases
        // call it without a null check, while the document case checks each of its three possible
        // fragments.
        switch (searchType) {
            case SEARCH_COMP:
                compSearchFragment.applySearch(groupParamList, key);
                // Logs each refresh with the same trimming as the first component search.
                collectCompLog(groupParamList, key.trim(), compInitArgs.projId);
                break;
            case SEARCH_DOC:
                if (projDocFragment != null) {
                    projDocFragment.applyGroupFilter(groupParamList, key);
                }
                if (projLabelFragment != null) {
                    projLabelFragment.applyGroups(groupParamList, key);
                }
                if (downloadManageFragment != null) {
                    downloadManageFragment.setSearchKeyword(key);
                }
                if (docConditionParam != null && docConditionParam.ppid != null &&
                        searchPanel != null && searchPanel.getFilterView() != null) {
                    collectDocLog(1, groupParamList, key, docConditionParam.ppid.intValue(), searchPanel.getFilterView());
                }
                break;
            case SEARCH_NODE:
                projNodeFragment.setData(groupParamList, key);
                collectNodeLog(nodeConditionParam.ppid.intValue(), groupParamList, key);
                break;
            case SEARCH_DYNAMIC:
                dynamicStateFragment.updateSearchParams(groupParamList, key);
                collectDocLog(2, groupParamList, key, -1, searchPanel.getFilterView());
                break;
            case SEARCH_CONTACTS:
                contactsFragment.onSearch(key);
                break;
            case SEARCH_FOLDER:
                folderFragment.search(key);
                break;
            case SEARCH_DWG:
                // DWG refreshes go through the service instance that created the drawing fragment,
                // not through a stored fragment.
                IBimServiceImpl.getInstance().setDrawingGroups(groupParamList, key);
                break;
            case SEARCH_PDF_DRAWING:
                // A new FilterParam is built on each refresh, mirroring the first PDF search.
                Common.FilterParam filterParam = new Common.FilterParam();
                filterParam.searchKey = key;
                filterParam.groupParamList = groupParamList;
                IBimServiceImpl.getInstance().applyDrawingFilter(filterParam);
                break;
            case SEARCH_PROJ_MONITOR:
            case SEARCH_DEPT_MONITOR:
                cameraMonitorFragment.search(key);
                break;
            case SEARCH_MINEFOLLOW_DEPT:
                mineSearchFragment.setKeyword(key);
                break;
        }
    }

    /**
     * -100 is the default when the intent lacks the enterprise id.
     */
    private int entpId = -100;
    private String deptId;

    private SearchFinishReceiver searchFinishReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Filter state from the last confirmation. It picks between the filtered and unfiltered icons.
     */
    private boolean lastFilterChecked;

    /**
     * Filled in bindView from the "key_edit_uuid" extra for document search, after being cleared
     * first.
     */
    private List<String> editUuidListItems = new ArrayList<>();

    /**
     * Each collect method builds an AspectJ JoinPoint from its static part with this activity as
     * both this and target, then passes it with the arguments to a logger singleton.
     */
    private void collectCompLog(List<Common.DynamicGroupParam> dynamicGroupParams, String searchKey,
                                  Integer ppid) {
        JoinPoint joinPoint = Factory.makeJP(collectCompLogPoint, this, this, new Object[]{dynamicGroupParams, searchKey, ppid});
        SearchCompLog.getInstance().logSearchComp(joinPoint, dynamicGroupParams, searchKey, ppid);
    }

    private void collectDocLog(int type, List<Common.DynamicGroupParam> dynamicGroupParams, String searchKey,
                                 int ppid, DynamicFilterLayout commonFilterLayout) {
        // Primitives are boxed through Conversions, because the join point's argument array holds
        // objects.
        JoinPoint joinPoint = Factory.makeJP(collectDocLogPoint, this, this, new Object[]{Conversions.intObject(type), dynamicGroupParams, searchKey, Conversions.intObject(ppid), commonFilterLayout});
        DocLogService.getInstance().logSearchDoc(joinPoint, type, dynamicGroupParams, searchKey, ppid, commonFilterLayout);
    }

    private void collectNodeLog(long ppid, List<Common.DynamicGroupParam> dynamicGroupParams, String searchKey) {
        JoinPoint joinPoint = Factory.makeJP(collectNodeLogPoint, this, this, new Object[]{Conversions.longObject(ppid), dynamicGroupParams, searchKey});
        SearchNodeLog.getInstance().logSearchNode(joinPoint, ppid, dynamicGroupParams, searchKey);
    }

    private void collectDrawingLog(String function) {
        // The single String is passed as the argument instead of an array.
        JoinPoint joinPoint = Factory.makeJP(collectDrawingLogPoint, this, this, function);
        ConstructionDrawingLogGroup.getInstance().logConstructionDrawing(joinPoint, function);
    }

    /**
     * Static parts are created once in the static block and shared by every instance's join
     * points.
     */
    private static JoinPoint.StaticPart collectCompLogPoint;
    private static JoinPoint.StaticPart collectDocLogPoint;
    private static JoinPoint.StaticPart collectNodeLogPoint;
    private static JoinPoint.StaticPart collectCoLogPoint;
    private static JoinPoint.StaticPart collectDrawingLogPoint;
    private static JoinPoint.StaticPart collectConsumptionLogPoint;

    static {
        // Each static part records the method name, parameter types and parameter names of a
        // collect method. They must match the real signatures for the loggers to see correct
        // join-point data.
        Factory factory = new Factory("BVSearchActivity.java", BVSearchActivity.class);
        collectCompLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectCompLog", "com.selroria.bimview4phone.ui.activity.BVSearchActivity", "java.util.List:java.lang.String:java.lang.Integer", "dynamicGroupParams:searchKey:ppid", "", "void"), 790);
        collectDocLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectDocLog", "com.selroria.bimview4phone.ui.activity.BVSearchActivity", "int:java.util.List:java.lang.String:int:com.selroria.mylubancommon.ui.view.DynamicFilterLayout", "type:dynamicGroupParams:searchKey:ppid:commonFilterLayout", "", "void"), 796);
        collectNodeLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectNodeLog", "com.selroria.bimview4phone.ui.activity.BVSearchActivity", "long:java.util.List:java.lang.String", "ppid:dynamicGroupParams:searchKey", "", "void"), 802);
        collectCoLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectCoLog", "com.selroria.bimview4phone.ui.activity.BVSearchActivity", "long:java.util.List:java.lang.String:com.selroria.mylubancommon.ui.view.DynamicFilterLayout", "ppid:dynamicGroupParams:searchKey:commonFilterLayout", "", "void"), 808);
        collectDrawingLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectDrawingLog", "com.selroria.bimview4phone.ui.activity.BVSearchActivity", "java.lang.String", "function", "", "void"), 814);
        collectConsumptionLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectConsumptionLog", "com.selroria.bimview4phone.ui.activity.BVSearchActivity", "java.lang.String", "function", "", "void"), 820);
    }
}
