/*
 * Shows a pull-to-refresh, pageable list of BIM projects fetched by GetProjectJob, optionally
 * topped by a header of recently opened projects kept in a local database table. Refresh and
 * load-more set refreshMode and call loadProjects, and the result arrives in onEventMainThread,
 * which reads refreshMode to decide whether to replace or append rows; searchKey, groupParams and
 * filterMode, set by applyFilter or reloadForDept, shape each request. Tapping a project either
 * launches project navigation and records it as recent, or, in relate mode built by
 * newRelateInstance, hands the project to a screen chosen by relateType and selectType. Loading
 * recents starts CheckProjectUpdateJob, whose reply sets each recent project's status and syncs
 * subtype, pictures and model file into memory and the database.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ProjectEvent;
import com.selroria.bimview4phone.jobs.CheckProjectUpdateJob;
import com.selroria.bimview4phone.jobs.GetProjectJob;
import com.selroria.bimview4phone.logaspectj.BIMListLogGroup;
import com.selroria.bimview4phone.ui.activity.AddConsumptionActivity;
import com.selroria.bimview4phone.ui.activity.ChooseCompTypeActivity;
import com.selroria.bimview4phone.ui.activity.CreateCooperationActivity;
import com.selroria.bimview4phone.ui.activity.ProjNavigationActivity;
import com.selroria.bimview4phone.ui.activity.SGDGraphActivity;
import com.selroria.bimview4phone.ui.activity.UpLoadDocActivity;
import com.selroria.bimview4phone.ui.adapter.ProjectListAdapter;
import com.selroria.bimview4phone.ui.adapter.RecentProjectAdapter;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.RecentlyOpenedProjectDao;
import com.selroria.mylubancommon.database.RecentlyOpenedProject;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.LibBimCommonEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.TipView;
import com.selroria.mylubancommon.util.AppHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class BIMListFragment extends BVLazyLoadingFragment {
    /**
     * Built once in the static initializer and reused by every collectLog call to form a JoinPoint
     * describing that method's execution with its single String argument.
     */
    private static JoinPoint.StaticPart collectLogStaticPart;

    static {
        initJoinPoints();
    }

    /**
     * Describes collectLog through the AspectJ runtime Factory: declaring type, parameter type and
     * name, and void return.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("BIMListFragment.java", BIMListFragment.class);
        collectLogStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.fragment.BIMListFragment", "java.lang.String",
                        "lookRecently", "", "void"), 905);
    }

    /**
     * Records which kind of request is in flight: REFRESH from the refresh listener, LOAD from the
     * load-more listener. The search result handler reads it to choose between replacing and
     * appending rows; it stays DEFAULT until the first request.
     */
    private RefreshMode refreshMode = RefreshMode.DEFAULT;

    /**
     * Argument keys written by newRelateInstance and read back in onCreate; both sides must use
     * these same constants.
     */
    private static final String KEY_DEPTID = "BIMListFragment.deptId";
    private static final String KEY_ISRELATE = "BIMListFragment.isRelate";
    private static final String KEY_RELATETYPE = "BIMListFragment.RelateType";
    private static final String KEY_SELECTTYPE = "BIMListFragment.selectType";

    /**
     * Recent projects with the most recently opened first; passed to RecentProjectAdapter, and
     * each change made to it here is followed by a notify call on recentAdapter.
     */
    private ArrayList<ProjectEvent.RecentlyProjectBVMInfo> recentProjects = new ArrayList<>();

    private MaterialRefreshLayout materialRefresh;
    private RecyclerView projectList;
    private RecyclerView recentList;
    /**
     * Only inflated in initRecentHeader, so it stays null in relate mode, as does recentAdapter.
     */
    private LinearLayout headerView;
    private TipView tipView;

    private ProjectListAdapter projectAdapter;
    private RecentProjectAdapter recentAdapter;
    private LinearLayoutManager layoutManager;

    /**
     * Department from the arguments; when empty, BranchCache's configured id is used for the
     * department filter instead.
     */
    private String deptId;
    private String searchKey = "";
    private boolean isRelate;
    private int relateType;
    private int selectType;
    /**
     * Set by applyFilter in filter mode so that the next REFRESH result shows the result-count tip
     * once; cleared when that happens.
     */
    private boolean searchResultPending;
    /**
     * While true, an empty search shows the empty hint instead of the placeholder row, and
     * addRecentProject does not pass the header to the adapter.
     */
    private boolean filterMode;
    /**
     * Filter groups sent with every project search; each path that rebuilds this list adds the
     * department group first.
     */
    private List<Common.DynamicGroupParam> groupParams = new ArrayList<>();

    /**
     * No arguments are set, so onCreate leaves deptId null, isRelate false and both types 0.
     */
    public static BIMListFragment newInstance() {
        return new BIMListFragment();
    }


    /**
     * Creates the relate-mode fragment: isRelate is stored as true, so a project tap calls
     * onProjectClick instead of opening navigation, and the recent header is never built.
     */
    public static BIMListFragment newRelateInstance(String deptId, int relateType, int selectType) {
        BIMListFragment fragment = new BIMListFragment();
        Bundle arg = new Bundle();
        arg.putString(KEY_DEPTID, deptId);
        arg.putBoolean(KEY_ISRELATE, true);
        arg.putInt(KEY_RELATETYPE, relateType);
        arg.putInt(KEY_SELECTTYPE, selectType);
        fragment.setArguments(arg);
        return fragment;

    }

    /**
     * Replaces the search key and filter groups, scrolls to the top and triggers a refresh whose
     * result arrives in onEventMainThread. A null param or null group list leaves all state
     * unchanged.
     */
    public void applyFilter(Common.FilterParam param, boolean isFilterMode) {
        if (param == null || param.groupParamList == null) {
            return;
        }

        searchKey = param.searchKey;
        filterMode = isFilterMode;

        groupParams.clear();
        // The department group is added again first because clear() just removed it.
        addDeptGroupParam(TextUtils.isEmpty(deptId) ? BranchCache.getInstance().getConfig().id : deptId);
        groupParams.addAll(param.groupParamList);
        layoutManager.scrollToPosition(0);

        materialRefresh.autoRefresh();

        // Outside relate mode the header goes to e() when filtering, and to b() when leaving the
        // filter, the latter only if h() returns 0 and recent projects exist.
        if (!isRelate) {
            if (isFilterMode) {
                searchResultPending = true;
                projectAdapter.e(headerView);
            } else {
                if (projectAdapter.h() == 0 && !recentProjects.isEmpty()) {
                    projectAdapter.b(headerView);
                }
            }
        }
    }

    /**
     * Switches to another department: clears the search key and filters, resets the adapter,
     * refreshes, then reloads recents from the database. loadRecentProjects filters by
     * BranchCache's configured department, not by the deptId passed in here.
     */
    public void reloadForDept(String deptId) {
        // Cleared before autoRefresh because loadProjects copies searchKey into the request.
        searchKey = "";
        groupParams.clear();
        addDeptGroupParam(deptId);

        projectAdapter.a((List) null);
        projectAdapter.n();
        materialRefresh.autoRefresh();

        // Must be cleared first because loadRecentProjects only appends to the list.
        recentProjects.clear();
        loadRecentProjects();
        if (recentProjects.isEmpty()) {
            if (projectAdapter.h() != 0)
                projectAdapter.e(headerView);
        } else {
            if (projectAdapter.h() == 0)
                projectAdapter.b(headerView);
            recentAdapter.notifyDataSetChanged();
        }
        // Asks the server about the reloaded recents; it sends nothing when none were found.
        checkRecentUpdates();
    }

    /**
     * Opts in to event-bus registration; the two onEventMainThread handlers below depend on it.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragments made by newInstance carry no arguments, so these fields keep their defaults.
        Bundle arg = getArguments();
        if (arg != null) {
            deptId = arg.getString(KEY_DEPTID);
            isRelate = arg.getBoolean(KEY_ISRELATE, false);
            relateType = arg.getInt(KEY_RELATETYPE);
            selectType = arg.getInt(KEY_SELECTTYPE);
        }
    }

    /**
     * Inflates the layout and wires views and listeners; bindViews uses deptId and selectType
     * already read from the arguments in onCreate.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_bim_list, container, false);
        bindViews(contentView);
        setListeners();
        return contentView;
    }

    /**
     * Builds the recent header outside relate mode, then starts the first page through
     * autoRefresh, which reaches the refresh listener and loadProjects(null).
     */
    @Override
    public void initData() {
        if (!isRelate) {
            initRecentHeader();
            // The header goes to the adapter only when there are recents to show;
            // checkRecentUpdates sends nothing for an empty list.
            if (!recentProjects.isEmpty()) projectAdapter.b(headerView);
            checkRecentUpdates();
        }
        materialRefresh.autoRefresh();
    }

    /**
     * Creates the project list and its adapter and seeds groupParams with the department group,
     * plus three fixed type-102 groups when selectType is 3.
     */
    private void bindViews(View contentView) {

        materialRefresh = (MaterialRefreshLayout) contentView.findViewById(R.id.mrl_bim_list);
        projectList = (RecyclerView) contentView.findViewById(R.id.rv_bim_list);
        // Created here but only placed in the list when a filtered refresh result arrives.
        tipView = new TipView(getActivity());

        layoutManager = new LinearLayoutManager(getActivity());
        projectList.setLayoutManager(layoutManager);
        projectAdapter = new ProjectListAdapter(new ArrayList());
        projectList.setAdapter(projectAdapter);
        addDeptGroupParam(TextUtils.isEmpty(deptId) ? BranchCache.getInstance().getConfig().id : deptId);
        if (selectType == 3) {
            addDefaultGroupParams();
        }
    }

    private void setListeners() {

        // Pull-to-refresh and every autoRefresh restart from the first page: a null
        // beginUpdateTime makes loadProjects send modifyTimeCount 0.
        materialRefresh.setMaterialRefreshListener(new MaterialRefreshListener() {

            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                refreshMode = RefreshMode.REFRESH;
                loadProjects(null);
            }
        });
        // Row taps: type 1 rows carry a project, type 3 is the retry row added after a failed
        // refresh, and any other type, such as the type 2 placeholder, is only logged.
        projectAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                final ProjectEvent.ProjectInfo projectInfo = (ProjectEvent.ProjectInfo) adapter.c(position);

                if (projectInfo.type == 1) {

                    // Relate mode returns early, so it skips the log call below.
                    if (isRelate) {
                        onProjectClick(projectInfo.info);
                        return;
                    } else {
                        openProjectNavigation(projectInfo.info);
                        // saveRecentProject runs now, while recentProjects still holds the old
                        // list, because it reads the list's third entry to pick the database row
                        // to evict; addRecentProject updates the in-memory list 500 ms later.
                        saveRecentProject(projectInfo.info);
                        AppContext.getMainHandler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                addRecentProject(projectInfo.info);
                            }
                        }, 500L);
                    }
                } else if (projectInfo.type == 3) {
                    materialRefresh.autoRefresh();
                }
                collectLog(ProjectLogService.OperationType.LOOK_PROJ.getLabel());

            }
        });
        projectAdapter.d(4);
        // Load-more: marks LOAD and passes the last row's updateTime as beginUpdateTime, so
        // loadProjects also sends how many trailing rows share that time.
        projectAdapter.a(new c_2.e() {
            @Override
            public void a() {
                refreshMode = RefreshMode.LOAD;
                // The last entry of projectAdapter.g() supplies the paging cursor, so that entry
                // must be a type 1 row with non-null info.
                ProjectEvent.ProjectInfo info = projectAdapter.g().get(projectAdapter.g().size() - 1);
                loadProjects(info.info.updateTime);
            }
        });


    }

    /**
     * Appends the recents stored for the current enterprise and BranchCache's department, newest
     * lastOpenTime first, converting database rows into list items. A query failure is logged and
     * leaves the list unchanged. Status starts as UNKNOWN_OR_UPDATE until CheckProjectUpdateRes
     * says otherwise.
     */
    private void loadRecentProjects() {
        List<RecentlyOpenedProject> projects = null;
        try {
            RecentlyOpenedProjectDao projectDao = DaoManager.getInstance().getRecentlyOpenedProjectDao();
            Integer enterpriseId = SessionManager.getInstance().getCurrentEnterpriseId();
            // This local deptId hides the field; the query never uses the fragment's deptId.
            String deptId = BranchCache.getInstance().getConfig().id;
            // LastOpenTime is stored as a yyyy/MM/dd HH:mm:ss string; its fields are fixed-width,
            // zero-padded and most significant first, so descending string order is also
            // descending time order.
            projects = projectDao.queryBuilder()
                    .where(RecentlyOpenedProjectDao.Properties.EnterpriseId.eq(enterpriseId),
                            RecentlyOpenedProjectDao.Properties.DeptId.eq(deptId))
                    .orderDesc(RecentlyOpenedProjectDao.Properties.LastOpenTime)
                    .list();
        } catch (Exception e) {
            Logger.log("zt", Logger.getStackTraceString(e));
        }

        if (projects != null) {
            // 末次访问时间降序
            for (RecentlyOpenedProject proj : projects) {
                ProjectEvent.RecentlyProjectBVMInfo info = new ProjectEvent.RecentlyProjectBVMInfo();
                info.ppid = proj.getId();
                info.deptId = proj.getDeptId();
                info.deptName = proj.getDeptName();
                info.projName = proj.getProjName();
                info.modelFileUUID = proj.getModelFileUuid();
                info.projModle = proj.getProjModel();
                info.projType = proj.getProjType();
                info.subType = proj.getSubType();
                info.productId = proj.getProductId();
                info.status = ProjectEvent.PROJECT_STATUS.UNKNOWN_OR_UPDATE;
                info.updateTime = proj.getUpdateTime();
                // Picture UUIDs come back wrapped in new file-info objects; saveRecentProject
                // stores an empty string when the project had no picture.
                info.bigPicFileInfo = new Common.ProjectBVMFileInfo(proj.getBigPicUuid());
                info.smallPicFileInfo = new Common.ProjectBVMFileInfo(proj.getSmallPicUuid());
                info.lastOpenTime = proj.getLastOpenTime();
                recentProjects.add(info);
            }
        }
    }

    /**
     * Inflates the recent-projects header with its own RecyclerView, fills recentProjects from the
     * database and installs the tap handler for those rows.
     */
    private void initRecentHeader() {
        headerView = (LinearLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.header_recently_bim_list, null);
        recentList = (RecyclerView) headerView.findViewById(R.id.rv_recently_bim_list);
        recentList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recentList.setItemAnimator(null);

        loadRecentProjects();
        recentAdapter = new RecentProjectAdapter(R.layout.listitem_all_project, recentProjects);
        recentList.setAdapter(recentAdapter);
        recentAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, final int position) {
                final ProjectEvent.RecentlyProjectBVMInfo info = (ProjectEvent.RecentlyProjectBVMInfo) adapter.c(position);
                // DELETED and NO_PERMISSION are set by the CheckProjectUpdateRes handler; a tap on
                // any status not listed here is only logged.
                switch (info.status) {
                    case DELETED:
                    case NO_PERMISSION:
                        showOpenFailedDialog(info);
                        break;
                    case UNKNOWN_OR_UPDATE:
                        // Opens the project, stores the new open time, then 500 ms later moves the
                        // tapped row to the top. Example: tapping position 2 in [A, B, C] gives
                        // [C, A, B].
                        openRecentProject(info);
                        updateLastOpenTime(info);
                        AppContext.getMainHandler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // position was captured at tap time, so this move expects the list
                                // to be unchanged during the 500 ms delay.
                                recentProjects.add(0, recentProjects.remove(position));
                                recentAdapter.notifyItemMoved(position, 0);
                            }
                        }, 500L);
                        break;
                }
                collectLog(ProjectLogService.OperationType.LOOK_RECENTLY.getLabel());

            }
        });
    }

    /**
     * Starts ProjNavigationActivity for a project row; the picture and model extras are only added
     * when those objects exist. The extra keys are the same strings used by openRecentProject and
     * the relateType 2 branch of onProjectClick, so they must change together.
     */
    private void openProjectNavigation(LibBimCommonEvent.ProjectBVMInfo projectInfo) {
        Intent intent = new Intent(getActivity(), ProjNavigationActivity.class);
        intent.putExtra("com.luban.ProjNavigationActivity.projname", projectInfo.projName);
        intent.putExtra("com.luban.ProjNavigationActivity.id", projectInfo.ppid);
        intent.putExtra("com.luban.ProjNavigationActivity.type", projectInfo.projType);
        intent.putExtra("com.luban.ProjNavigationActivity.subtype", projectInfo.subType);
        if (projectInfo.picFileInfo != null) {
            intent.putExtra("com.luban.ProjNavigationActivity.originalimage", projectInfo.picFileInfo.bigPicFileInfo);
        }
        // The title is the project name passed through AppHelper.appendProjectSuffix with the
        // project model.
        intent.putExtra("com.luban.ProjNavigationActivity.title", AppHelper.appendProjectSuffix(projectInfo.projName, projectInfo.projModle));
        if (null != projectInfo.modelInfo) {
            intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", projectInfo.modelInfo.fileUUID);
        }
        intent.putExtra("hey_deptid", projectInfo.deptId);
        intent.putExtra("proj_deptname", projectInfo.deptName);
        intent.putExtra("proj_ducid", projectInfo.productId);

        startActivity(intent);
    }

    /**
     * Same extras as openProjectNavigation, taken from a stored recent entry whose picture and
     * model fields are held directly, so none of them is null-checked first.
     */
    private void openRecentProject(ProjectEvent.RecentlyProjectBVMInfo projectInfo) {

        Intent intent = new Intent(getActivity(), ProjNavigationActivity.class);
        intent.putExtra("com.luban.ProjNavigationActivity.projname", projectInfo.projName);
        intent.putExtra("com.luban.ProjNavigationActivity.id", projectInfo.ppid);
        intent.putExtra("com.luban.ProjNavigationActivity.type", projectInfo.projType);
        intent.putExtra("com.luban.ProjNavigationActivity.subtype", projectInfo.subType);
        intent.putExtra("com.luban.ProjNavigationActivity.originalimage", projectInfo.bigPicFileInfo);
        intent.putExtra("com.luban.ProjNavigationActivity.title", AppHelper.appendProjectSuffix(projectInfo.projName, projectInfo.projModle));
        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", projectInfo.modelFileUUID);
        intent.putExtra("hey_deptid", projectInfo.deptId);
        intent.putExtra("proj_deptname", projectInfo.deptName);
        intent.putExtra("proj_ducid", projectInfo.productId);

        startActivity(intent);
    }

    /**
     * Appends a type-101 group whose item key is the department id; String.valueOf turns a null id
     * into the text "null".
     */
    private void addDeptGroupParam(String deptId) {
        Common.DynamicGroupParam groupParam = new Common.DynamicGroupParam();
        groupParam.type = 101;
        Common.DynamicItemParam itemParam = new Common.DynamicItemParam();
        itemParam.key = String.valueOf(deptId);
        itemParam.child = null;
        groupParam.value = itemParam;
        groupParams.add(groupParam);
    }

    /**
     * Appends three type-102 groups with fixed keys; used only when selectType is 3, after the
     * department group.
     */
    private void addDefaultGroupParams() {
        Common.DynamicGroupParam groupParam = new Common.DynamicGroupParam();
        Common.DynamicItemParam itemParam = new Common.DynamicItemParam();
        groupParam.type = 102;
        itemParam.key = "土建预算";
        itemParam.child = null;
        groupParam.value = itemParam;
        groupParams.add(groupParam);
        Common.DynamicGroupParam groupParam1 = new Common.DynamicGroupParam();
        Common.DynamicItemParam itemParam1 = new Common.DynamicItemParam();
        groupParam1.type = 102;
        itemParam1.key = "钢筋预算";
        itemParam1.child = null;
        groupParam1.value = itemParam1;
        groupParams.add(groupParam1);
        Common.DynamicGroupParam groupParam2 = new Common.DynamicGroupParam();
        Common.DynamicItemParam itemParam2 = new Common.DynamicItemParam();
        groupParam2.type = 102;
        itemParam2.key = "Revit";
        itemParam2.child = null;
        groupParam2.value = itemParam2;
        groupParams.add(groupParam2);
    }

    /**
     * Counts the trailing entries of projectAdapter.g() that share the last entry's updateTime,
     * the last entry included; 0 when the list is null or empty. Example: times [t1, t2, t3, t3,
     * t3] give lastUpdateTime t3 and count 1; i=5 checks index 3 (t3) for 2, i=4 checks index 2
     * (t3) for 3, i=3 checks index 1 (t2) and breaks, returning 3.
     */
    private int countSameUpdateTime() {
        int count = 0;
        String lastUpdateTime = null;
        if (projectAdapter != null && projectAdapter.g() != null && !projectAdapter.g().isEmpty()) {
            lastUpdateTime = projectAdapter.g().get(projectAdapter.g().size() - 1).info.updateTime;
            count++;
            for (int i = projectAdapter.g().size(); i > 0; i--) {
                if (i - 2 >= 0 && projectAdapter.g().get(i - 2).info.updateTime.equals(lastUpdateTime)) {
                    count++;
                } else
                    break;
            }
        }
        return count;
    }

    /**
     * Second resolution: two calls within the same second return equal strings, which
     * updateLastOpenTime treats as no change.
     */
    private String currentTimeString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
        return sdf.format(new Date());
    }

    /**
     * Which request the next ProjectSearchBVMResult answers.
     */
    private enum RefreshMode {
        DEFAULT,
        REFRESH,
        LOAD
    }

    /**
     * Linear search by ppid, returning -1 when it is absent; equals compares the Long values.
     */
    private int indexOfRecent(Long ppid) {
        for (int i = 0; i < recentProjects.size(); i++) {
            if (recentProjects.get(i).ppid.equals(ppid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts a just-opened project at the front of recentProjects. A new project evicts the last
     * entry when three or more are held, and an existing one is removed from its old place.
     * Example: [A, B, C] plus D gives [D, A, B]; [A, B, C] plus B gives [B, A, C].
     */
    private void addRecentProject(LibBimCommonEvent.ProjectBVMInfo projectInfo) {
        int index = indexOfRecent(projectInfo.ppid);
        if (index == -1) {
            if (recentProjects.size() >= 3) {
                recentProjects.remove(recentProjects.size() - 1);
            }
        } else {
            recentProjects.remove(index);
        }
        ProjectEvent.RecentlyProjectBVMInfo info = new ProjectEvent.RecentlyProjectBVMInfo();
        info.ppid = projectInfo.ppid;
        info.deptId = projectInfo.deptId;
        info.deptName = projectInfo.deptName;
        info.projName = projectInfo.projName;
        if (projectInfo.modelInfo != null) {
            info.modelFileUUID = projectInfo.modelInfo.fileUUID;
        }
        info.projModle = projectInfo.projModle;
        info.projType = projectInfo.projType;
        info.subType = projectInfo.subType;
        info.productId = projectInfo.productId;
        info.status = ProjectEvent.PROJECT_STATUS.UNKNOWN_OR_UPDATE;
        info.updateTime = projectInfo.updateTime;
        if (projectInfo.picFileInfo != null && projectInfo.picFileInfo.bigPicFileInfo != null) {
            info.bigPicFileInfo = projectInfo.picFileInfo.bigPicFileInfo;
        }
        if (projectInfo.picFileInfo != null && projectInfo.picFileInfo.smallPicFileInfo != null) {
            info.smallPicFileInfo = projectInfo.picFileInfo.smallPicFileInfo;
        }
        // Uses the current time, as saveRecentProject did for the database row.
        info.lastOpenTime = currentTimeString();

        recentProjects.add(0, info);
        // The header goes to b() only if h() returns 0 and no filter is active.
        if (projectAdapter.h() == 0 && !filterMode) {
            projectAdapter.b(headerView);
        }
        recentAdapter.notifyDataSetChanged();
    }

    /**
     * Explains why a recent project cannot be opened. Confirming deletes it from the database and
     * the header list; closing by touching outside keeps it. Any other status gives an empty
     * message.
     */
    public void showOpenFailedDialog(final ProjectEvent.RecentlyProjectBVMInfo projectInfo) {
        String message = "";
        switch (projectInfo.status) {
            case DELETED:
                message = "该工程已被企业管理员删除";
                break;
            case NO_PERMISSION:
                message = "无当前工程使用权限\n详情请咨询企业管理员";
                break;
        }

        new AlertDialog.Builder(getActivity()).setTitle("打开失败")
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        removeRecentProject(projectInfo.ppid);
                    }
                }).show().setCanceledOnTouchOutside(true);
    }

    /**
     * Relate-mode tap: relateType picks the target screen, and for relateType 1 selectType refines
     * it. A relateType other than 1 to 3, or a selectType outside 1 to 6 with relateType 1,
     * launches nothing.
     */
    private void onProjectClick(LibBimCommonEvent.ProjectBVMInfo info) {
        switch (relateType) {
            case 1:
                // selectType 4 and 5 route by ARouter path with only projName and ppid, with
                // FLAG_ACTIVITY_CLEAR_TOP on each launch.
                if (selectType == 4) {
                    ARouter.getInstance().build("/Boss/UploadProgressPhotoActivity").withString
                            ("projName", info
                                    .projName).withLong
                            ("ppid", info.ppid).withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation(getActivity());
                } else if (selectType == 5) {
                    ARouter.getInstance().build("/Boss/EditProgressPhotoActivity").withString
                            ("projName", info
                                    .projName).withLong("ppid", info.ppid).withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation(getActivity());
                } else if (selectType == 6) {
                    // selectType 6 wraps the project in a one-element CoBind list; intValue
                    // narrows the Long ppid to int.
                    List<CollaborationEntity.CoBind> coBinds = new ArrayList<>();
                    CollaborationEntity.CoBind coBind = new CollaborationEntity.CoBind();
                    coBind.ppid = info.ppid.intValue();
                    coBind.projType = String.valueOf(info.projType);
                    coBinds.add(coBind);
                    ARouter.getInstance().build("/Process/AddEditProcessActivity").withInt("relateType", 1)
                            .withSerializable("coBinds", (ArrayList) coBinds).withFlags(Intent
                            .FLAG_ACTIVITY_CLEAR_TOP).navigation(getActivity());
                } else {
                    Intent intent = null;
                    if (selectType == 1) {
                        intent = new Intent(getActivity(), CreateCooperationActivity.class);
                    } else if (selectType == 2) {
                        intent = new Intent(getActivity(), UpLoadDocActivity.class);
                    } else if (selectType == 3) {
                        intent = new Intent(getActivity(), AddConsumptionActivity.class);
                    } else {
                        // This break leaves the switch, so no intent is started for other
                        // selectType values.
                        break;
                    }
                    intent.putExtra("type_key_on_new_intent", 1);
                    intent.putExtra("type_key", 1);
                    CreateCollaborationEvent.ProjInfo projInfo = new CreateCollaborationEvent.ProjInfo();
                    projInfo.deptId = info.deptId;
                    projInfo.ppid = info.ppid.intValue();
                    projInfo.projType = String.valueOf(info.projType);
                    projInfo.projName = info.projName;
                    projInfo.deptName = info.deptName;
                    projInfo.subType = info.subType;
                    // This branch and relateType 2 and 3 read info.modelInfo directly, so they
                    // require it to be non-null.
                    projInfo.modelUuid = info.modelInfo.fileUUID;

                    intent.putExtra("proj", projInfo);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }


                break;
            // relateType 2 opens the graph screen with select_comp set, through
            // SGDGraphActivity.startGraph, reusing the navigation extra keys plus select_type.
            case 2:
                Intent intent = new Intent(getActivity(), SGDGraphActivity.class);
                intent.putExtra("select_comp", true);
                intent.putExtra("com.luban.ProjNavigationActivity.projname", info.projName);
                intent.putExtra("com.luban.ProjNavigationActivity.id", info.ppid);
                intent.putExtra("com.luban.ProjNavigationActivity.type", info.projType);
                intent.putExtra("com.luban.ProjNavigationActivity.subtype", info.subType);
                intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", info.modelInfo.fileUUID);
                intent.putExtra("hey_deptid", info.deptId);
                intent.putExtra("proj_deptname", info.deptName);
                intent.putExtra("select_type", selectType);

                // The cast requires the host activity to be a MyLubanBaseActivity.
                MyLubanBaseActivity activity = (MyLubanBaseActivity) getActivity();
                intent.putExtra("proj_ducid", info.productId);
                SGDGraphActivity.startGraph(activity, info.ppid, intent);
                break;
            // relateType 3 sends the same ProjInfo fields to ChooseCompTypeActivity with
            // selectType; the host must be an LbBaseActivity.
            case 3:
                CreateCollaborationEvent.ProjInfo contractProjInfo = new CreateCollaborationEvent.ProjInfo();
                contractProjInfo.deptId = info.deptId;
                contractProjInfo.ppid = info.ppid.intValue();
                contractProjInfo.projType = String.valueOf(info.projType);
                contractProjInfo.projName = info.projName;
                contractProjInfo.deptName = info.deptName;
                contractProjInfo.subType = info.subType;
                contractProjInfo.modelUuid = info.modelInfo.fileUUID;

                ChooseCompTypeActivity.launch((LbBaseActivity) getActivity(), contractProjInfo, selectType);
                break;
        }
    }

    /**
     * Writes the opened project as a database row keyed by ppid, with empty strings for a missing
     * picture or model. If the ppid has no row yet and the in-memory list holds exactly three
     * entries, the row for the third entry is deleted first, matching the eviction
     * addRecentProject does later. Any failure is logged and swallowed.
     */
    private void saveRecentProject(LibBimCommonEvent.ProjectBVMInfo proj) {
        try {
            RecentlyOpenedProject recentlyOpenedProject = new RecentlyOpenedProject();
            recentlyOpenedProject.setId(proj.ppid);
            recentlyOpenedProject.setDeptId(proj.deptId);
            recentlyOpenedProject.setEnterpriseId(SessionManager.getInstance().getCurrentEnterpriseId());
            recentlyOpenedProject.setProjName(proj.projName);
            recentlyOpenedProject.setUpdateTime(proj.updateTime);
            recentlyOpenedProject.setProjModel(proj.projModle);
            recentlyOpenedProject.setProjType(proj.projType);
            recentlyOpenedProject.setSubType(proj.subType);
            recentlyOpenedProject.setBigPicUuid(proj.picFileInfo != null
                    && proj.picFileInfo.bigPicFileInfo != null ? proj.picFileInfo.bigPicFileInfo.fileUUID : "");
            recentlyOpenedProject.setSmallPicUuid(proj.picFileInfo != null
                    && proj.picFileInfo.smallPicFileInfo != null ? proj.picFileInfo.smallPicFileInfo.fileUUID : "");
            recentlyOpenedProject.setLastOpenTime(currentTimeString());
            recentlyOpenedProject.setModelFileUuid(proj.modelInfo != null ? proj.modelInfo.fileUUID : "");
            recentlyOpenedProject.setDeptName(proj.deptName);
            recentlyOpenedProject.setProductId(proj.productId);
            RecentlyOpenedProjectDao projectDao = DaoManager.getInstance().getRecentlyOpenedProjectDao();
            // Reopening a project that already has a row replaces that row and evicts nothing.
            RecentlyOpenedProject oldProj = projectDao.load(proj.ppid);
            if (oldProj == null && recentProjects != null && recentProjects.size() == 3) {
                projectDao.deleteByKey(recentProjects.get(2).ppid);
            }
            projectDao.insertOrReplace(recentlyOpenedProject);
        } catch (Exception e) {
            Logger.log("zt", Logger.getStackTraceString(e));
        }
    }

    /**
     * Deletes the recent project from the database, then from the header list even if the database
     * delete failed.
     */
    private void removeRecentProject(Long ppid) {
        try {
            DaoManager.getInstance().getRecentlyOpenedProjectDao().deleteByKey(ppid);
        } catch (Exception e) {
            Logger.log("zt", Logger.getStackTraceString(e));

        }
        int index = indexOfRecent(ppid);
        if (index != -1) {
            recentAdapter.notifyItemRemoved(index);
            recentProjects.remove(index);
            // When the last recent project is gone, the list is cleared and the header goes to
            // e().
            if (recentAdapter.g().isEmpty()) {
                recentProjects.clear();
                projectAdapter.e(headerView);
            }
            if (projectAdapter.g().size() == 1 && projectAdapter.g().get(0).info == null) { // 项目列表只剩一个无工程信息的占位项
                projectAdapter.a((List) null);
                projectAdapter.a(getActivity(), R.drawable.hint_content_empty, "没有搜索到相应工程", null);
            }
        }
    }

    /**
     * Updates a recent entry's open time in memory and in its database row; skipped when the
     * formatted time equals the stored one.
     */
    private void updateLastOpenTime(ProjectEvent.RecentlyProjectBVMInfo info) {
        String recentlyOpenedTimeStr = currentTimeString();
        // Expects lastOpenTime to be non-null; saveRecentProject and addRecentProject always set
        // it.
        if (!info.lastOpenTime.equals(recentlyOpenedTimeStr)) {
            info.lastOpenTime = recentlyOpenedTimeStr;
            try {
                RecentlyOpenedProjectDao projectDao = DaoManager.getInstance().getRecentlyOpenedProjectDao();
                RecentlyOpenedProject proj = projectDao.load(info.ppid);
                if (proj != null) {
                    proj.setLastOpenTime(info.lastOpenTime);
                    projectDao.update(proj);
                }
            } catch (Exception e) {
                Logger.log("zt", Logger.getStackTraceString(e));
            }
        }
    }

    /**
     * Copies a changed subtype from the server reply into the entry and its row; the caller passes
     * only non-empty subtypes.
     */
    private void updateSubType(ProjectEvent.RecentlyProjectBVMInfo info, ProjectEvent.ProjectUpdateInfo updateInfo) {
        String subType = updateInfo.subtype;
        if (!subType.equals(info.subType)) {
            info.subType = subType;
            try {
                RecentlyOpenedProjectDao projectDao = DaoManager.getInstance().getRecentlyOpenedProjectDao();
                RecentlyOpenedProject proj = projectDao.load(info.ppid);
                if (proj != null) {
                    proj.setSubType(subType);
                    projectDao.update(proj);
                }

            } catch (Exception e) {
                Logger.log("zt", Logger.getStackTraceString(e));
            }
        }
    }

    /**
     * type 1 updates the big picture and type 2 the small one; when the UUID already matches, it
     * returns before touching the database.
     */
    private void updatePicFile(ProjectEvent.RecentlyProjectBVMInfo info, Common.ProjectBVMFileInfo updateInfo, int type) {

        String fileUUID = updateInfo.fileUUID;
        if (type == 1) {
            if (info.bigPicFileInfo != null && info.bigPicFileInfo.fileUUID.equals(fileUUID)) {
                return;
            }
            info.bigPicFileInfo = new Common.ProjectBVMFileInfo(fileUUID);
        } else if (type == 2) {
            if (info.smallPicFileInfo != null && info.smallPicFileInfo.fileUUID.equals(fileUUID)) {
                return;
            }
            info.smallPicFileInfo = new Common.ProjectBVMFileInfo(fileUUID);
        }
        try {
            RecentlyOpenedProjectDao projectDao = DaoManager.getInstance().getRecentlyOpenedProjectDao();
            RecentlyOpenedProject proj = projectDao.load(info.ppid);
            if (proj != null) {
                if (type == 1) {
                    proj.setBigPicUuid(fileUUID);
                } else if (type == 2) {
                    proj.setSmallPicUuid(fileUUID);
                }
                projectDao.update(proj);
            }
        } catch (Exception e) {
            Logger.log("zt", Logger.getStackTraceString(e));
        }

    }


    /**
     * Syncs the model file UUID when the reply has one and it differs; equals is called on the
     * reply's value, so a null local UUID counts as changed.
     */
    private void updateModelFile(ProjectEvent.RecentlyProjectBVMInfo info, ProjectEvent.ProjectUpdateInfo updateInfo) {
        if (updateInfo == null || updateInfo.modelInfo == null)
            return;
        String modelFile = updateInfo.modelInfo.fileUUID;

        if (!modelFile.equals(info.modelFileUUID)) {
            info.modelFileUUID = modelFile;
            try {
                RecentlyOpenedProjectDao projectDao = DaoManager.getInstance().getRecentlyOpenedProjectDao();
                RecentlyOpenedProject proj = projectDao.load(info.ppid);
                if (proj != null) {
                    proj.setModelFileUuid(modelFile);
                    projectDao.update(proj);
                }
            } catch (Exception e) {
                Logger.log("zt", Logger.getStackTraceString(e));
            }
        }
    }

    /**
     * Starts a GetProjectJob for 12 projects with the current search key and groups; the result
     * arrives in onEventMainThread(ProjectSearchBVMResult). A refresh sends a null beginUpdateTime
     * and modifyTimeCount 0; load-more takes both from the trailing rows.
     */
    private void loadProjects(String beginUpdateTime) {
        ProjectEvent.ProjectSearchBVMParam arg = new ProjectEvent.ProjectSearchBVMParam();
        arg.searchKey = searchKey;
        arg.groups = groupParams;
        arg.beginUpdateTime = beginUpdateTime;
        arg.count = 12;
        arg.modifyTimeCount = beginUpdateTime == null ? 0 : countSameUpdateTime();
        startJob(new GetProjectJob(arg));
    }

    /**
     * Handles one page of search results; the refresh spinner stops first, and refreshMode then
     * says whether to replace or append.
     */
    public void onEventMainThread(LibBimCommonEvent.ProjectSearchBVMResult event) {

        if (materialRefresh.isRefreshing()) {
            materialRefresh.finishRefresh();
        }
        if (event.isSucc && event.projectResult != null) {
            if (refreshMode == RefreshMode.REFRESH) {
                // The first refresh after a filter is applied puts the total count into tipView
                // through b(), and e(tipView) is posted to run 2 seconds later.
                if (searchResultPending) {

                    searchResultPending = false;
                    tipView.setText("共找到" + event.projectResult.count + "条结果");
                    projectAdapter.b(tipView);
                    AppContext.getMainHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            projectAdapter.e(tipView);
                        }
                    }, 2000L);
                }
                projectAdapter.setSearchKey(searchKey);
                // An empty result shows the empty hint when there are no recents or a filter is
                // on; otherwise it shows a single type 2 row with null info.
                if (event.projectResult.infos.isEmpty()) {
                    if (recentProjects.isEmpty() || filterMode) {
                        projectAdapter.a((List) null);
                        projectAdapter.a(getActivity(), R.drawable.hint_content_empty, "没有搜索到相应工程", null);

                    } else {
                        ArrayList<ProjectEvent.ProjectInfo> projectInfos = new ArrayList<>();
                        projectInfos.add(new ProjectEvent.ProjectInfo(2, null));
                        projectAdapter.a(projectInfos);
                    }

                } else {
                    ArrayList<ProjectEvent.ProjectInfo> projectInfos = new ArrayList<>();
                    for (LibBimCommonEvent.ProjectBVMInfo base : event.projectResult.infos) {
                        projectInfos.add(new ProjectEvent.ProjectInfo(1, base));

                    }
                    projectAdapter.a(projectInfos);

                }
                // A page shorter than the 12 that loadProjects requests leads to d(), as in the
                // LOAD branch.
                if (event.projectResult.infos.size() < 12) {
                    projectAdapter.d();
                }
            } else if (refreshMode == RefreshMode.LOAD) {
                // Load-more calls e() on the adapter, then appends the new page as type 1 rows.
                projectAdapter.e();
                ArrayList<ProjectEvent.ProjectInfo> projectInfos = new ArrayList<>();
                for (LibBimCommonEvent.ProjectBVMInfo base : event.projectResult.infos) {
                    projectInfos.add(new ProjectEvent.ProjectInfo(1, base));

                }
                projectAdapter.b(projectInfos);
                if (event.projectResult.infos.size() < 12) {
                    projectAdapter.d();
                }
            }
        } else if (!event.isExceptionHandled) {
            if (refreshMode == RefreshMode.REFRESH) {
                // Without recents, an empty list gets the network-error hint whose callback calls
                // autoRefresh; otherwise a toast. With recents, an empty list gets one type 3
                // retry row, which the row tap handler turns into autoRefresh; a non-empty list
                // shows a toast only if its first row is a project.
                if (recentProjects.isEmpty()) {
                    if (projectAdapter.g().isEmpty()) {
                        projectAdapter.a(getActivity(), R.drawable.hint_net_error, event.getErrMsg(), new c_2.b() {
                            @Override
                            public void a() {
                                materialRefresh.autoRefresh();
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), event.errMsg, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    if (projectAdapter.g().isEmpty()) {
                        ArrayList<ProjectEvent.ProjectInfo> projectInfos = new ArrayList<>();
                        projectInfos.add(new ProjectEvent.ProjectInfo(3, null));
                        projectAdapter.a(projectInfos);
                        projectAdapter.d();
                    } else {
                        if (projectAdapter.g().get(0).info != null) {
                            Toast.makeText(getActivity(), event.errMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } else if (refreshMode == RefreshMode.LOAD) {
                // A failed load-more calls f() on the adapter and shows the error text.
                projectAdapter.f();
                Toast.makeText(getActivity(), event.errMsg, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Sends the ppids of all recent projects to CheckProjectUpdateJob; the reply arrives in
     * onEventMainThread(CheckProjectUpdateRes). Each Long ppid goes through its decimal text into
     * Integer.parseInt, which throws NumberFormatException for values outside the int range.
     */
    private void checkRecentUpdates() {
        List<Integer> ppids = new ArrayList<>();
        for (ProjectEvent.RecentlyProjectBVMInfo recentlyProjectBVMInfo : recentProjects) {
            ppids.add(Integer.parseInt("" + recentlyProjectBVMInfo.ppid));
        }
        if (!ppids.isEmpty()) {
            ProjectEvent.CheckProjectUpdateArg cuArg = new ProjectEvent.CheckProjectUpdateArg();
            cuArg.ppids = ppids;
            startJob(new CheckProjectUpdateJob(cuArg));
        }
    }


    /**
     * Applies the server's status to each recent project: ppStatus 0 gives DELETED, 1 gives
     * NO_PERMISSION, and 3 gives UNKNOWN_OR_UPDATE and syncs subtype, pictures and model file.
     * Other statuses and ppids not in the list are left as they are, and a failed reply changes
     * nothing.
     */
    public void onEventMainThread(ProjectEvent.CheckProjectUpdateRes event){

        if (event.isSucc) {
            for (ProjectEvent.ProjectUpdateInfo projectUpdateInfo : event.projectInfos) {
                // The int ppid is widened to long so it can be compared with the stored Long ids.
                int index = indexOfRecent((long) projectUpdateInfo.ppid);
                int status = projectUpdateInfo.ppStatus;
                if (index != -1) {

                    ProjectEvent.RecentlyProjectBVMInfo info = recentProjects.get(index);

                    switch (status) {
                        case 0:
                            info.status = ProjectEvent.PROJECT_STATUS.DELETED;
                            break;
                        case 1:
                            info.status = ProjectEvent.PROJECT_STATUS.NO_PERMISSION;
                            break;
                        case 3:
                            info.status = ProjectEvent.PROJECT_STATUS.UNKNOWN_OR_UPDATE;

                            // Empty subtypes are skipped, so a blank reply keeps the stored
                            // subtype.
                            if (!projectUpdateInfo.subtype.isEmpty())
                                updateSubType(info, projectUpdateInfo);
                            if (null != projectUpdateInfo.picFileInfo) {


                                if (null != projectUpdateInfo.picFileInfo.smallPicFileInfo) {
                                    updatePicFile(info, projectUpdateInfo.picFileInfo.smallPicFileInfo, 2);
                                    // After updatePicFile has stored the UUID, the entry takes the
                                    // reply's own file-info object.
                                    info.smallPicFileInfo = projectUpdateInfo.picFileInfo.smallPicFileInfo;
                                }
                                if (null != projectUpdateInfo.picFileInfo.bigPicFileInfo) {
                                    updatePicFile(info, projectUpdateInfo.picFileInfo.bigPicFileInfo, 1);
                                    info.bigPicFileInfo = projectUpdateInfo.picFileInfo.bigPicFileInfo;
                                }
                            }
                            if (projectUpdateInfo.modelInfo != null) {
                                updateModelFile(info, projectUpdateInfo);
                            }
                            break;
                    }
                }
            }
            // One full notify covers every status and field change from this reply.
            recentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a JoinPoint from collectLogStaticPart, with this fragment as both this and target and
     * act as the argument, and passes it with act to BIMListLogGroup.
     */
    private void collectLog(String act) {

        JoinPoint joinPoint = Factory.makeJP(collectLogStaticPart, this, this, act);
        BIMListLogGroup.getInstance().logBimListOperation(joinPoint, act);
    }

}
