/*
 * Acts as this module's implementation of the cross-module BIM service, so other modules can open
 * its screens, create its tab fragments, build its network jobs and drive its filter panels. Most
 * navigation methods take the activity on top of AppContext's activity stack and start an activity
 * from it with extras. Drawing and login requests go to the services held by ServiceLocator and do
 * nothing when that service is absent. Each tab factory stores the fragment it creates next to a
 * FilterController that showFilter builds on its first call and reuses afterwards, while the
 * factories and refresh methods drop controllers so the next showFilter rebuilds them. A tab's
 * fragment must therefore be created before its refresh or filter methods run, because those
 * dereference the stored fragment.
 */
package com.selroria.bimview4phone.include;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selroria.bimview4phone.cache.CollaborationCache;
import com.selroria.bimview4phone.cache.ConsumptionCache;
import com.selroria.bimview4phone.cache.DocCache;
import com.selroria.bimview4phone.cache.DocLabelDbCache;
import com.selroria.bimview4phone.cache.MemCache;
import com.selroria.bimview4phone.cache.ProjDbCache;
import com.selroria.bimview4phone.cache.ProjectCache;
import com.selroria.bimview4phone.cache.UploadCache;
import com.selroria.bimview4phone.events.ProjectEvent;
import com.selroria.bimview4phone.jobs.GetBIMFilterConditionJob;
import com.selroria.bimview4phone.jobs.GetCoDetailShareJob;
import com.selroria.bimview4phone.jobs.GetCoFilterConditionJob;
import com.selroria.bimview4phone.jobs.GetDeptConsumptionFilterConditionJob;
import com.selroria.bimview4phone.jobs.GetDocFilterConditionJob;
import com.selroria.bimview4phone.jobs.GetEnterpriseMarksJob;
import com.selroria.bimview4phone.jobs.GetNotifiCoInfoJob;
import com.selroria.bimview4phone.jobs.GetPatrolFilterConditionJob;
import com.selroria.bimview4phone.jobs.GetProjectInfoByPpidJob;
import com.selroria.bimview4phone.jobs.GetProjectJob;
import com.selroria.bimview4phone.jobs.LocationJob;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadMgr;
import com.selroria.bimview4phone.ui.activity.BVSearchActivity;
import com.selroria.bimview4phone.ui.activity.ChooseCompTypeActivity;
import com.selroria.bimview4phone.ui.activity.ChooseConsumptionTypeActivity;
import com.selroria.bimview4phone.ui.activity.ChooseContactsActivity;
import com.selroria.bimview4phone.ui.activity.ChooseDocActivity;
import com.selroria.bimview4phone.ui.activity.CollaborationDetailActivity;
import com.selroria.bimview4phone.ui.activity.CreateCooperationActivity;
import com.selroria.bimview4phone.ui.activity.OfflineTaskActivity;
import com.selroria.bimview4phone.ui.activity.PatrolRecordActivity;
import com.selroria.bimview4phone.ui.activity.PreviewPDFActivity;
import com.selroria.bimview4phone.ui.activity.ProjNavigationActivity;
import com.selroria.bimview4phone.ui.activity.SGDGraphActivity;
import com.selroria.bimview4phone.ui.activity.SelectProjectActivity;
import com.selroria.bimview4phone.ui.activity.UpLoadDocActivity;
import com.selroria.bimview4phone.ui.fragment.AccountSetFragment;
import com.selroria.bimview4phone.ui.fragment.BIMListFragment;
import com.selroria.bimview4phone.ui.fragment.CameraMonitorFragment;
import com.selroria.bimview4phone.ui.fragment.CollaborationFragment;
import com.selroria.bimview4phone.ui.fragment.ConsumptionDeptDataFragment;
import com.selroria.bimview4phone.ui.fragment.MyDynamicStateFragment;
import com.selroria.bimview4phone.ui.fragment.PatrolRecordFragment;
import com.selroria.bimview4phone.ui.fragment.ProjLabelFragment;
import com.selroria.bimview4phone.ui.fragment.ProjSelectDocFragment;
import com.selroria.bimview4phone.ui.qrcode.QRCodeActivity;
import com.selroria.mylubancommon.ui.view.DateFilterPanelView;
import com.selroria.bimview4phone.helper.ActivityStackChecker;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.helper.DocOpenHelper;
import com.selroria.libmodulebridge.dynamicstate.DynamicStateManager;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.libmodulebridge.events.GetDynamicStateEvent;
import com.selroria.libmodulebridge.events.LocationEvent;
import com.selroria.libmodulebridge.module.base.ModuleInit;
import com.selroria.libmodulebridge.module.base.FilterCallback;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.module.service.IDrawingService;
import com.selroria.libmodulebridge.module.service.IMylubanService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.cache.FilterCache;
import com.selroria.mylubancommon.commondata.CompTypeBean;
import com.selroria.mylubancommon.commondata.ContactEntity;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.AddDwgCoEvent;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.events.LibBimCommonEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.helper.FilterController;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.DropdownPopup;
import com.selroria.mylubancommon.ui.view.FilterPanel;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.util.AppHelper;
import com.yanzhenjie.permission.AndPermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps per-tab fragments and filter controllers in instance fields, so the same instance has to
 * serve fragment creation, refresh and showFilter for the state to line up.
 */
public class IBimServiceImpl implements ModuleInit, IBimService {

    /**
     * Returns whatever IBimService ServiceLocator holds rather than building one, so callers may
     * not get this class if something else is registered.
     */
    public static IBimService getInstance() {
        return ServiceLocator.getBimService();
    }

    /**
     * Nothing to set up; the other methods work without a prior init call.
     */
    @Override
    public void init(Context context) {
    }

    @Override
    public void openQrScanner() {
        // Final because the permission callbacks and the dialog listener capture it and run later;
        // they act on the activity that was on top when this method was called, even if another
        // has since come to the front.
        final Activity topActivity = AppContext.getActivityStack().getCurrentActivity();
        AndPermission.with(topActivity)
                .runtime()
                .permission(Manifest.permission.CAMERA)  //需要检测的运行时权限
                .onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Intent intent = new Intent(topActivity, QRCodeActivity.class);
                        topActivity.startActivity(intent);
                    }
                }).onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                // The explanation shown to the user is built by formatting the app name into a
                // fixed message.
                String forWhat = String.format("%sApp需要调用摄像头，请到系统设置中进行设置", "工程助手");
                // Shown only on denial: the positive button sends the user to the system settings
                // screen, and the negative button only closes the dialog.
                new AlertDialog.Builder(topActivity)
                        .setTitle("提示")
                        .setMessage(forWhat)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Settings.ACTION_SETTINGS);
                                topActivity.startActivity(i);
                            }
                        })
                        .setNegativeButton("知道了", null)
                        .show().setCanceledOnTouchOutside(true);
            }
        }).start();
    }

    @Override
    public void openCreateCollaboration() {
        // Opens the create screen in its new-collaboration mode with neither of the two optional
        // arguments supplied.
        CreateCooperationActivity.startFromProject(AppContext.getActivityStack().getCurrentActivity(), CreateCooperationActivity.enterTypeNew, null, null);

    }

    @Override
    public void createCollaborationFromDwg(AddDwgCoEvent.DwgToCoParam dwgToCoParam) {
        // Same entry point as createCollaborationFromPdf with the same parameter type; only the
        // starter method on CreateCooperationActivity differs.
        CreateCooperationActivity.startFromDwg(AppContext.getActivityStack().getCurrentActivity(), dwgToCoParam);
    }

    @Override
    public void createCollaborationFromPdf(AddDwgCoEvent.DwgToCoParam dwgToCoParam) {
        CreateCooperationActivity.startFromPdf(AppContext.getActivityStack().getCurrentActivity(), dwgToCoParam);
    }

    @Override
    public void openCollaborationDetailForResult(CollaborationEntity.BVCollaborationInfo collaborationInfo) {
        // No null check here, unlike openCollaborationDetail, so an empty activity stack makes the
        // Intent constructor and startActivityForResult fail.
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        Intent i = new Intent(activity, CollaborationDetailActivity.class);
        i.putExtra("CollaborationDetailActivity.BVCollaborationInfo", collaborationInfo);
        // Marks the detail screen as entered at project level, which openCollaborationDetail does
        // not set.
        i.putExtra("CollaborationDetailActivity.enterType", CollaborationFragment.LevelType.PROJECT_LEVEL);
        // Request code 1 means the result comes back to the top activity's onActivityResult with
        // that code.
        activity.startActivityForResult(i, 1);
    }

    @Override
    public Fragment newDynamicStateFragment() {
        return new MyDynamicStateFragment();
    }

    @Override
    public Fragment newAccountSetFragment() {
        return new AccountSetFragment();
    }

    /**
     * Each tab keeps a controller and the fragment its filter callback feeds; a null controller
     * means showFilter will build a fresh one.
     */
    private FilterController projFilter;  // 专题
    private BIMListFragment bimListFragment;

    private FilterController collaborationFilter;  //协作
    private CollaborationFragment collaborationFragment;

    private FilterController docFilter;  // 标签
    private ProjLabelFragment projLabelFragment;

    /**
     * The consumption tab has two inner pages, statistics and dynamics, and each gets its own
     * controller and panel type.
     */
    private FilterController consumptionStatFilter, consumptionDynamicFilter; // 消耗 统计  消耗 动态
    private ConsumptionDeptDataFragment consumptionDeptDataFragment;

    private FilterController patrolFilter; // 巡检记录
    private PatrolRecordFragment patrolRecordFragment;

    /**
     * Has no FilterController, so resetFilters and showFilter never touch this tab.
     */
    private CameraMonitorFragment cameraMonitorFragment; // 视频监控

    @Override
    public Fragment newCollaborationFragment() { // 协作tab
        // Dropping the old controller makes the next showFilter build a new panel in whatever
        // activity is on top at that time.
        collaborationFilter = null;
        collaborationFragment = CollaborationFragment.newInstance(null, null);
        // Only the collaboration paths (here and refreshCollaboration) also clear this FilterCache
        // flag.
        FilterCache.getInstance().initialized = false;
        return collaborationFragment;
    }

    @Override
    public Fragment newBimListFragment() { // 专题tab
        projFilter = null;
        bimListFragment = BIMListFragment.newInstance();
        return bimListFragment;
    }

    @Override
    public Fragment newProjLabelFragment() {  // 标签tab
        docFilter = null;
        // The fragment is created with fixed literal arguments; only the instance is stored for
        // later refresh and filter callbacks.
        projLabelFragment = ProjLabelFragment.newInstanceFromMainPage(true, false, 3568, false, "",
                null, null, false, "");
        return projLabelFragment;
    }

    @Override
    public Fragment newConsumptionDeptFragment() { // 消耗 tab
        consumptionStatFilter = null;
        consumptionDynamicFilter = null;
        // The fragment is bound to the branch id read at creation time.
        consumptionDeptDataFragment = ConsumptionDeptDataFragment.newInstance(BranchCache.getInstance().getConfig().id);
        return consumptionDeptDataFragment;
    }

    @Override
    public Fragment newPatrolRecordFragment() {
        patrolFilter = null;
        patrolRecordFragment = PatrolRecordFragment.newInstance(BranchCache.getInstance().getConfig().id);
        return patrolRecordFragment;
    }

    @Override
    public Fragment newCameraMonitorFragment() {
        // No filter controller exists for this tab, so nothing is reset before creating it.
        cameraMonitorFragment = CameraMonitorFragment.newInstance(2, null, "");
        return cameraMonitorFragment;
    }

    @Override
    public void refreshBimList() { // 刷新专题
        // Reloads using the branch id current now; bimListFragment must already exist, as there is
        // no null check.
        bimListFragment.reloadForDept(BranchCache.getInstance().getConfig().id);
        // Clears every tab's controller, not only this tab's, so all filter panels are rebuilt
        // with the current branch id on their next showFilter.
        resetFilters();
    }

    @Override
    public void refreshCollaboration() { // 刷新协作
        // Requires newCollaborationFragment to have run; the fragment's own filter state and the
        // controllers are both cleared so the panel and list start unfiltered together.
        collaborationFragment.resetFilter();
        resetFilters();
        FilterCache.getInstance().initialized = false;
    }

    @Override
    public void refreshProjLabel() { //刷新标签
        // The only refresh with a null guard on its fragment; the filters are reset whether or not
        // the fragment exists.
        if (projLabelFragment != null) projLabelFragment.clearFilter();
        resetFilters();
    }

    @Override
    public void refreshConsumption() { //刷新消耗
        consumptionDeptDataFragment.refreshPages();
        resetFilters();
    }

    @Override
    public void refreshPatrolRecord() {
        patrolRecordFragment.resetFilter();
        resetFilters();
    }
    @Override
    public void refreshCameraMonitor() {
        // Does not call resetFilters, since the camera tab has no controller and the other tabs'
        // filters stay as they are.
        if (cameraMonitorFragment != null) {
            cameraMonitorFragment.clearAndRefresh();
        }
    }

    @Override
    public void openConsumptionType() { //选择消耗类型
        // Starts the type chooser for the current branch with no preselection argument.
        ChooseConsumptionTypeActivity.start(AppContext.getActivityStack().getCurrentActivity(), null, BranchCache.getInstance().getConfig().id);
    }

    @Override
    public void syncMylubanService() {
        IMylubanService mylubanService = ServiceLocator.getMylubanService();
        // Sends the user to login through the other module; this is a silent no-op if that service
        // is not registered.
        if (mylubanService != null) mylubanService.gotoLoginActivity();
    }

    @Override
    public void openUploadDoc(Attachments.AttachmentItem args) { // 上传文档
        UpLoadDocActivity.start(AppContext.getActivityStack().getCurrentActivity(), args);
    }

    @Override
    public void openDrawingProject(ProjInfo projInfo) {
        IDrawingService drawingService = ServiceLocator.getDrawingService();
        if (drawingService != null) {
            // Drawing calls here and below forward to the drawing module and do nothing when it is
            // absent.
            drawingService.openDwgFileList(projInfo);
        }
    }


    @Override
    public void openDwgFile(DwgFile coFile,boolean localOnly) {
        IDrawingService drawingService = ServiceLocator.getDrawingService();
        if (drawingService != null) {
            drawingService.openDwgFile(coFile,localOnly);
        }
    }

    @Override
    public BVBaseFragment newDrawingFragment(ProjInfo projInfo, String deptId, List<Common.DynamicGroupParam> groupParams) {
        IDrawingService drawingService = ServiceLocator.getDrawingService();
        if (drawingService == null) {
            // Falls back to an empty BVBaseFragment so callers always get a non-null fragment to
            // place, even without the drawing module.
            return new BVBaseFragment();
        }
        return drawingService.createAllDwgFileFragment(projInfo, deptId, groupParams);
    }

    @Override
    public void setDrawingGroups(List<Common.DynamicGroupParam> paramList, String s) {
        IDrawingService drawingService = ServiceLocator.getDrawingService();
        if (drawingService != null) {
            drawingService.setAllDwgSearchFilter(paramList,s);
        }
    }


    @Override
    public ParamJob createEnterpriseMarksJob() {
        // Job factories only construct the job; the caller decides when and how it runs.
        return new GetEnterpriseMarksJob(null);
    }

    @Override
    public ParamJob createLocationJob(LocationEvent.LocationParam locArgs) {
        return new LocationJob(locArgs);
    }

    @Override
    public ParamJob createCoDetailShareJob(String coid) {
        return new GetCoDetailShareJob(coid);
    }

    @Override
    public ParamJob createNotifiCoInfoJob(String coid) {
        return new GetNotifiCoInfoJob(coid);
    }

    @Override
    public void openCollaborationDetail(CollaborationEntity.BVCollaborationInfo collaborationInfo) {
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        // With no activity on the stack this silently does nothing.
        if (activity != null) {
            Intent i = new Intent(activity, CollaborationDetailActivity.class);
            i.putExtra("CollaborationDetailActivity.BVCollaborationInfo", collaborationInfo);
            activity.startActivity(i);
        }
    }

    @Override
    public void openOfflineTask(boolean autoUpload) {
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        if (activity != null) {
            Intent i = new Intent(activity, OfflineTaskActivity.class);
            // The flag is passed through as an extra for OfflineTaskActivity to read under this
            // exact key.
            i.putExtra("OfflineTaskActivity.offlineInspection.autoUpload", autoUpload);
            activity.startActivity(i);
        }
    }

    @Override
    public void openPatrolRecord(CreateCollaborationEvent.ProjInfo projInfo, Long recordId) {
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        if (activity != null) {
            // Skipped without error when no activity is on the stack.
            PatrolRecordActivity.start(activity, projInfo, recordId);
        }
    }

    @Override
    public void openSgdGraph(ProjInfo projInfo) {
        // The top activity must be a MyLubanBaseActivity, otherwise the cast throws
        // ClassCastException.
        SGDGraphActivity.launch((MyLubanBaseActivity) AppContext.getActivityStack().getCurrentActivity(), projInfo);
    }

    @Override
    public void openCameraMonitorSearch() { //打开搜索视频监控的页面
        final Activity topActivity = AppContext.getActivityStack().getCurrentActivity();
        Intent intent = new Intent(topActivity, BVSearchActivity.class);
        // Tells BVSearchActivity to run the department monitor search.
        intent.putExtra("TopBar.searchType", SearchEnums.SearchType.SEARCH_DEPT_MONITOR);
        ProjInfo projInfo = new ProjInfo();
        // The ProjInfo passed to the search page carries only this fixed ppid; all its other
        // fields keep their defaults.
        projInfo.ppid = 130245;
        intent.putExtra("BVSearchActivity.CameraMonitorFragment.projInfo", projInfo);
        topActivity.startActivity(intent);
    }

    @Override
    public void openChooseContacts(ContactEntity.ChooseContactsArg contactsArg, String title) {
        ChooseContactsActivity.start(AppContext.getActivityStack().getCurrentActivity(), contactsArg, title);
    }

    @Override
    public void openDocument(GetProjDocEvent.DocInfo docInfo) {
        // DocOpenHelper needs an LbBaseActivity, so the top activity must be one or the cast
        // throws.
        DocOpenHelper.openDocument((LbBaseActivity) AppContext.getActivityStack().getCurrentActivity(), docInfo);
    }

    @Override
    public void openSelectProject(int entranceType, int mode, String deptId) { //展开选择专题页面
        SelectProjectActivity.start(AppContext.getActivityStack().getCurrentActivity(), entranceType, mode, deptId);
    }

    @Override
    public ParamJob createProjectJob(String searchKey) {

        // Builds a one-result search: the key reaches the job only through the groups that
        // BvPhoneTool builds from it, as param.searchKey is not assigned, and modifyTimeCount is
        // set to 0.
        ProjectEvent.ProjectSearchBVMParam param = new ProjectEvent.ProjectSearchBVMParam();
        param.groups = BvPhoneTool.buildDynamicGroupParams(searchKey);
        param.count = 1;
        param.modifyTimeCount = 0;
        return new GetProjectJob(param);
    }
    @Override
    public void openChooseCompType(List<CompTypeBean> comList) { //选择构件类型
        final Activity topActivity = AppContext.getActivityStack().getCurrentActivity();
        Intent intent = new Intent(topActivity, ChooseCompTypeActivity.class);
        // List is not itself Serializable, so the cast picks the Serializable putExtra overload;
        // it holds only for list implementations that are serializable, such as ArrayList. The key
        // uses the CollaborationDetailActivity prefix, so ChooseCompTypeActivity must read that
        // same key.
        intent.putExtra("CollaborationDetailActivity.comType", (Serializable) comList);
        topActivity.startActivity(intent);
    }

    @Override
    public void openProjNavigation(LibBimCommonEvent.ProjectBVMInfo projectBVMInfo) {
        final Activity topActivity = AppContext.getActivityStack().getCurrentActivity();
        Intent intent = new Intent(topActivity, ProjNavigationActivity.class);
        // Extra keys here must match what ProjNavigationActivity reads, including the model key
        // with a double dot, which is spelled the same way in all three navigation methods.
        intent.putExtra("com.luban.ProjNavigationActivity.projname", projectBVMInfo.projName);
        intent.putExtra("com.luban.ProjNavigationActivity.id", projectBVMInfo.ppid);
        intent.putExtra("com.luban.ProjNavigationActivity.type", projectBVMInfo.projType);
        intent.putExtra("com.luban.ProjNavigationActivity.subtype", projectBVMInfo.subType);
        // The picture and model extras are optional: they are added only when their info object is
        // present, and the receiver must cope with their absence.
        if (projectBVMInfo.picFileInfo != null) {
            intent.putExtra("com.luban.ProjNavigationActivity.originalimage", projectBVMInfo.picFileInfo.bigPicFileInfo);
        }
        // The title combines the project name with a suffix chosen from projModle by AppHelper.
        intent.putExtra("com.luban.ProjNavigationActivity.title", AppHelper.appendProjectSuffix(projectBVMInfo.projName, projectBVMInfo.projModle));
        if (projectBVMInfo.modelInfo != null) {
            intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", projectBVMInfo.modelInfo.fileUUID);
        }
        intent.putExtra("hey_deptid", projectBVMInfo.deptId);
        intent.putExtra("proj_deptname", projectBVMInfo.deptName);
        intent.putExtra("proj_ducid", projectBVMInfo.productId);
        topActivity.startActivity(intent);
    }

    @Override
    public void openProjNavigationFromCo(GetProjectInfoByPpidEvent.ProjectCoInfo projectCoInfo) {
        final Activity topActivity = AppContext.getActivityStack().getCurrentActivity();

        Intent intent = new Intent(topActivity, ProjNavigationActivity.class);
        // ppid is cast so the extra is stored as a long; Intent extras are typed, so the receiver
        // must read it as a long.
        intent.putExtra("com.luban.ProjNavigationActivity.id", (long) projectCoInfo.ppid);
        intent.putExtra("com.luban.ProjNavigationActivity.projname", projectCoInfo.projName);
        intent.putExtra("hey_deptid", projectCoInfo.deptId);
        intent.putExtra("proj_deptname", projectCoInfo.deptName);
        intent.putExtra("com.luban.ProjNavigationActivity.type", projectCoInfo.projType);
        intent.putExtra("com.luban.ProjNavigationActivity.subtype", projectCoInfo.subType);
        intent.putExtra("com.luban.ProjNavigationActivity.title", AppHelper.appendProjectSuffix(projectCoInfo.projName, projectCoInfo.projModle));
        intent.putExtra("proj_ducid", projectCoInfo.productId);
        // Unlike openProjNavigation there is no null check, so projectCoInfo.modelInfo must be
        // non-null; no picture extra is sent on this path.
        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", projectCoInfo.modelInfo.fileUUID);
        topActivity.startActivity(intent);
    }

    @Override
    public void openSgdGraphFromCo(GetProjectInfoByPpidEvent.ProjectCoInfo projectCoInfo, String modelFloor,
                                   ArrayList<GraphDefine.NValue> coValues) {
        // Cast because SGDGraphActivity.startGraph takes a MyLubanBaseActivity; any other top
        // activity makes it throw.
        final MyLubanBaseActivity topActivity = (MyLubanBaseActivity) AppContext.getActivityStack().getCurrentActivity();
        Intent intent = new Intent(topActivity, SGDGraphActivity.class);
        intent.putExtra("com.luban.ProjNavigationActivity.projname", projectCoInfo.projName);
        intent.putExtra("com.luban.ProjNavigationActivity.id", (long) projectCoInfo.ppid);
        intent.putExtra("com.luban.ProjNavigationActivity.type", projectCoInfo.projType);
        intent.putExtra("com.luban.ProjNavigationActivity.subtype", projectCoInfo.subType);
        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", projectCoInfo.modelInfo.fileUUID);
        intent.putExtra("model_floor", modelFloor);
        // The component values travel as the ArrayList itself, so GraphDefine.NValue must be
        // storable as an extra for this to work.
        intent.putExtra("CollaborationDetailActivity.comList", coValues);
        intent.putExtra("proj_ducid", projectCoInfo.productId);
        // Flags that the graph was opened from a collaboration detail, which openSgdGraph does not
        // set.
        intent.putExtra("is_codetail_enter", true);
        // The prepared intent is handed to startGraph together with the ppid instead of being
        // started directly here.
        SGDGraphActivity.startGraph(topActivity, projectCoInfo.ppid, intent);

    }

    /**
     * Null Integers are passed through unchanged.
     */
    @Override
    public ParamJob createProjectSearchJob(String searchKey, List<Common.DynamicGroupParam> params,
                                    String beginUpdateTime, Integer count, Integer modifyTimeCount) {
        // Every argument is copied as given, unlike createProjectJob, which fixes count and
        // modifyTimeCount and builds the groups itself.
        ProjectEvent.ProjectSearchBVMParam param = new ProjectEvent.ProjectSearchBVMParam();
        param.searchKey = searchKey;
        param.groups = params;
        param.beginUpdateTime = beginUpdateTime;
        param.count = count;
        param.modifyTimeCount = modifyTimeCount;
        return new GetProjectJob(param);
    }

    @Override
    public void clearCaches() {
        // The four MemCache collections are emptied in place rather than the singleton being
        // freed, so holders of that instance see empty collections.
        MemCache.getInstance().items.clear();
        MemCache.getInstance().records.clear();
        MemCache.getInstance().groups.clear();
        MemCache.getInstance().entries.clear();
        ProjectCache.free();
        CollaborationCache.free();
        DocCache.free();

        // Resets the enterprise recorded in DynamicStateManager as part of clearing user state.
        DynamicStateManager.getInstance().setCurrentEnterprise(-1);

        // Uploads are cancelled on the live manager before it and the upload cache are freed, so
        // no transfer is still running when they are discarded.
        DocUploadMgr.getInstance().cancelAllUpload(false);
        DocUploadMgr.free();
        UploadCache.free();

        ProjDbCache.free();
        // The label database cache is cleared through its instance, while the other caches use
        // their static free().
        DocLabelDbCache.getInstance().clear();
        ConsumptionCache.free();
    }

    @Override
    public void requestCompanyNews(int enterpriseId) {  // 刷新动态信息
        // Wraps the enterprise id with a fixed second argument and lets DynamicStateManager fetch
        // the news.
        DynamicStateManager.getInstance().requestCompanyNews(new GetDynamicStateEvent.CompanyNewsArg(enterpriseId, 2));
    }

    @Override
    public boolean handleLabelBack(Fragment fragmentInPage) {
        // Returns false when it consumed the back press and true when the caller should handle it;
        // a null or other fragment type always yields true.
        if (fragmentInPage != null && fragmentInPage instanceof ProjLabelFragment) {
            ProjLabelFragment projLabelFragment = (ProjLabelFragment) fragmentInPage;
            if (projLabelFragment.getAdapter() != null) {
                DropdownPopup projPopup = projLabelFragment.getAdapter().getDocHeader();
                // An open document-header popup is closed first and consumes the press, so the
                // folder history is only walked when no popup is showing.
                if (projPopup != null && projPopup.isShowing()) {
                    projPopup.dismiss();
                    return false;
                }
            }
            // A visible fragment with folder history steps back one level; at the root, or when
            // hidden, the press goes to the caller.
            if (projLabelFragment.isVisible() && !projLabelFragment.getHistoryStacks().isEmpty()) {
                projLabelFragment.backToParent(false);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean handleSelectDocBack(Fragment fragmentInPage) {
        if (fragmentInPage != null && fragmentInPage instanceof ProjSelectDocFragment) {
            ProjSelectDocFragment projSelectDocFragment = (ProjSelectDocFragment) fragmentInPage;
            // The guard checks the document adapter but the popup comes from getProjectPopup, so
            // the popup is only considered while that adapter exists.
            if (projSelectDocFragment.getDocAdapter() != null) {
                DropdownPopup projPopup = projSelectDocFragment.getProjectPopup();
                if (projPopup != null && projPopup.isShowing()) {
                    projPopup.dismiss();
                    return false;
                }
            }
            // Same rule as handleLabelBack: step back through folder history first, and return
            // true only when there is nothing left to undo.
            if (projSelectDocFragment.isVisible() && !projSelectDocFragment.getFolderHistory().isEmpty()) {
                projSelectDocFragment.goBack(false);
                return false;
            }

        }
        return true;
    }

    @Override
    public void refreshAccountSet(Fragment fragmentInPage) {
        // instanceof is false for null and for any other fragment, so those calls are no-ops.
        if (fragmentInPage instanceof AccountSetFragment)
            ((AccountSetFragment) fragmentInPage).refreshUserInfo();
    }

    @Override
    public void refreshPreviewPdf(Activity activity) {
        if (activity instanceof PreviewPDFActivity)
            ((PreviewPDFActivity) activity).refresh();
    }

    @Override
    public void refreshCollaborationDetail(Activity activity) {
        // Re-runs the detail screen's check-in with false; the call only happens when the given
        // activity is a CollaborationDetailActivity.
        if (activity instanceof CollaborationDetailActivity)
            ((CollaborationDetailActivity) activity).checkIn(false);
    }

    @Override
    public boolean isEditingActivityOpen() {
        // Delegates to ActivityStackChecker, which decides what counts as an editing screen.
        return ActivityStackChecker.isEditingActivityOpen();
    }

    @Override
    public Fragment newDrawingFragment(ProjInfo projInfo, Common.FilterParam param) {
        IDrawingService drawingService = ServiceLocator.getDrawingService();
        if (drawingService == null) {
            // This overload falls back to a plain Fragment instead of a BVBaseFragment when the
            // drawing module is absent.
            return new Fragment();
        }
        return drawingService.createPdfDrawingFragment(projInfo, param);
    }

    @Override
    public void applyDrawingFilter(Common.FilterParam param) {

        IDrawingService drawingService = ServiceLocator.getDrawingService();
        if (drawingService != null) {
            // Applies the filter to the PDF drawing fragment, unlike setDrawingGroups, which sets
            // the all-drawings search filter.
            drawingService.setPdfDrawingFilter(param);
        }
    }

    @Override
    public void openChooseDoc(int requestCode, int mode, List<AddAttachBaseAdapter.BvDocInfo> preSelectList, List<String> candidate, String deptId) {
        // Passes every selection argument straight through; requestCode lets the top activity
        // match the result it receives back.
        ChooseDocActivity.start(AppContext.getActivityStack().getCurrentActivity(), requestCode, mode, preSelectList, candidate, deptId);
    }

    /**
     * Drops all six controllers but keeps the fragments, so each tab's next showFilter rebuilds
     * its panel and request param, while isFilterChecked reports false until then.
     */
    private void resetFilters() {

        projFilter = null;
        collaborationFilter = null;
        docFilter = null;
        consumptionStatFilter = null;
        consumptionDynamicFilter = null;
        patrolFilter = null;
    }

    @Override
    public boolean isFilterChecked(ModuleType moduleType) {
        // Defaults to false: an unbuilt controller, the camera tab or any module type not listed
        // below all report no active filter.
        boolean isChecked = false;
        if (moduleType == ModuleType.PROJ) {
            isChecked = projFilter != null && projFilter.isFilterChecked();

        } else if (moduleType == ModuleType.CO) {
            isChecked = collaborationFilter != null && collaborationFilter.isFilterChecked();

        } else if (moduleType == ModuleType.CONSUMPTION) {

            // page 1 is the statistics page, page 2 the dynamics page
            if (consumptionDeptDataFragment != null) {
                // The selected tab decides which of the two controllers is asked; a tab value
                // other than 1 or 2 leaves the result false.
                if (consumptionDeptDataFragment.getSelectedTab() == 1) {
                    isChecked = consumptionStatFilter != null && consumptionStatFilter.isFilterChecked();
                } else if (consumptionDeptDataFragment.getSelectedTab() == 2) {
                    isChecked = consumptionDynamicFilter != null && consumptionDynamicFilter.isFilterChecked();
                }
            } else {
                isChecked = false;
            }

        } else if (moduleType == ModuleType.DOC) {
            isChecked = docFilter != null && docFilter.isFilterChecked();

        } else if (moduleType == ModuleType.PATROL) {
            isChecked = patrolFilter != null && patrolFilter.isFilterChecked();
        }
        return isChecked;
    }

    @Override
    public ParamJob createProjectInfoByPpidJob(Integer ppid) {
        return new GetProjectInfoByPpidJob(ppid);
    }

    @Override
    public void showFilter(ModuleType moduleType, final FilterCallback callback) {
        // Filter panels are built inside the activity on top now and stay tied to it until the
        // controller is reset.
        final Activity topActivity = AppContext.getActivityStack().getCurrentActivity();

        ViewGroup viewGroup = (ViewGroup) topActivity.findViewById(android.R.id.content);
        // Assumes the first child of the content view is a RelativeLayout, which the panels attach
        // to; any other root layout makes the cast throw.
        final RelativeLayout parentView = (RelativeLayout) viewGroup.getChildAt(0);
        switch (moduleType) {
            case PROJ: {
                // The controller is built only once, so the callback argument captured here keeps
                // being used on later calls until a reset, even if later calls pass a different
                // callback.
                if (null == projFilter) {
                    projFilter = new FilterController(moduleType);

                    final FilterPanel panel = new FilterPanel(topActivity, parentView, moduleType);
                    projFilter.setFilterView(panel);

                    FilterConditionEvent.BimFilterParam filterParam = new FilterConditionEvent.BimFilterParam();
                    // The branch id is captured into the request param at build time; a branch
                    // change reaches this filter only after the controller is reset.
                    filterParam.deptId = BranchCache.getInstance().getConfig().id;
                    projFilter.setRequestParam(filterParam);
                    GetBIMFilterConditionJob job = new GetBIMFilterConditionJob(filterParam);
                    projFilter.setSearchJob(job);

                    projFilter.setCallback(new FilterController.FilterListener() {

                        @Override
                        public void onFilter(Common.FilterParam param,boolean isReset) {
                            // The fragment field is read when the filter fires, so it reaches
                            // whichever BIMListFragment was last created by newBimListFragment.
                            bimListFragment.applyFilter(param, isReset);

                            if (callback != null)
                                callback.onResult(isReset);

                        }
                    });
                }
                // load() runs on every call, whether the controller was just built or reused.
                projFilter.load();

            }
            break;
            case CO: {
                if (null == collaborationFilter) {
                    collaborationFilter = new FilterController(moduleType);

                    final FilterPanel panel = new FilterPanel(topActivity, parentView, moduleType);
                    collaborationFilter.setFilterView(panel);

                    FilterConditionEvent.CollaborationFilterParam filterParam = new FilterConditionEvent.CollaborationFilterParam();
                    filterParam.deptId = BranchCache.getInstance().getConfig().id;
                    collaborationFilter.setRequestParam(filterParam);
                    GetCoFilterConditionJob job = new GetCoFilterConditionJob(filterParam);
                    collaborationFilter.setSearchJob(job);

                    collaborationFilter.setCallback(new FilterController.FilterListener() {
                        @Override
                        public void onFilter(Common.FilterParam param,boolean isReset) {

                            // The panel's switch state is inverted and passed as the third
                            // argument.
                            collaborationFragment.applyFilter(param, isReset,
                                    !panel.getSwitchStatus());

                            if (callback != null)
                                callback.onResult(isReset);

                        }
                    });

                }
                collaborationFilter.load();
                break;
            }
            case DOC:
                if (null == docFilter) {
                    docFilter = new FilterController(moduleType);

                    final FilterPanel popupView = new FilterPanel(topActivity, parentView, moduleType);
                    docFilter.setFilterView(popupView);

                    FilterConditionEvent.BaseFilterRequestParam filterParam = new FilterConditionEvent.BaseFilterRequestParam();
                    filterParam.deptId = BranchCache.getInstance().getConfig().id;
                    docFilter.setRequestParam(filterParam);

                    GetDocFilterConditionJob job = new GetDocFilterConditionJob(filterParam);
                    docFilter.setSearchJob(job);

                    docFilter.setCallback(new FilterController.FilterListener() {
                        @Override
                        public void onFilter(Common.FilterParam param, boolean isReset) {
                            // ProjLabelFragment takes the reset flag before the parameter, the
                            // reverse of the other tabs.
                            projLabelFragment.applyFilter(isReset, param);

                            if (callback != null)
                                callback.onResult(isReset);

                        }
                    });
                }
                docFilter.load();
                break;
            case CONSUMPTION:
                // consumptionDeptDataFragment must exist here, since it is dereferenced without a
                // check; with a tab other than 1 or 2 nothing is built, loaded or reported back.
                if (consumptionDeptDataFragment.getSelectedTab() == 1) {
                    if (null == consumptionStatFilter) {
                        // The controller and panel use the statistics module type rather than the
                        // CONSUMPTION type that was passed in.
                        consumptionStatFilter = new FilterController(ModuleType.CONSUMPTION_DEPT_STATISTIC);

                        final FilterPanel panel = new FilterPanel(topActivity, parentView, ModuleType.CONSUMPTION_DEPT_STATISTIC);
                        consumptionStatFilter.setFilterView(panel);

                        FilterConditionEvent.DeptConsumptionFilterParam filterParam = new FilterConditionEvent.DeptConsumptionFilterParam();
                        filterParam.deptId = BranchCache.getInstance().getConfig().id;
                        // The statistics and dynamics requests share the same project-type list
                        // and differ only in type, 1 here and 2 below.
                        filterParam.projTypes.add(1);
                        filterParam.projTypes.add(3);
                        filterParam.projTypes.add(4);
                        filterParam.type = 1;
                        consumptionStatFilter.setRequestParam(filterParam);

                        GetDeptConsumptionFilterConditionJob job = new GetDeptConsumptionFilterConditionJob(filterParam);
                        consumptionStatFilter.setSearchJob(job);

                        consumptionStatFilter.setCallback(new FilterController.FilterListener() {
                            @Override
                            public void onFilter(Common.FilterParam param, boolean isReset) {
                                // Only the parameter reaches the fragment; the reset flag is
                                // passed on only to the callback.
                                consumptionDeptDataFragment.filterStatistics(param);

                                if (callback != null)
                                    callback.onResult(isReset);

                            }
                        });
                    }
                    consumptionStatFilter.load();
                } else if (consumptionDeptDataFragment.getSelectedTab() == 2) {
                    if (null == consumptionDynamicFilter) {
                        consumptionDynamicFilter = new FilterController(ModuleType.CONSUMPTION_DEPT_DYNAMIC);

                        // The dynamics page uses a date panel that needs the support
                        // FragmentManager, so the top activity must be a FragmentActivity or the
                        // cast throws.
                        final DateFilterPanelView dynamicFilterView = new DateFilterPanelView(topActivity, parentView, ModuleType.CONSUMPTION_DEPT_DYNAMIC, ((FragmentActivity) topActivity).getSupportFragmentManager());
                        consumptionDynamicFilter.setFilterView(dynamicFilterView);

                        FilterConditionEvent.DeptConsumptionFilterParam filterParam = new FilterConditionEvent.DeptConsumptionFilterParam();
                        filterParam.deptId = BranchCache.getInstance().getConfig().id;
                        filterParam.projTypes.add(1);
                        filterParam.projTypes.add(3);
                        filterParam.projTypes.add(4);
                        filterParam.type = 2;
                        consumptionDynamicFilter.setRequestParam(filterParam);

                        GetDeptConsumptionFilterConditionJob job = new GetDeptConsumptionFilterConditionJob(filterParam);
                        consumptionDynamicFilter.setSearchJob(job);

                        consumptionDynamicFilter.setCallback(new FilterController.FilterListener() {

                            @Override
                            public void onFilter(Common.FilterParam param,boolean isReset) {
                                // Feeds the dynamics page, matching filterStatistics on the
                                // statistics page; isReset goes only to the callback.
                                consumptionDeptDataFragment.filterDynamics(param);

                                if (callback != null) callback.onResult(isReset);

                            }
                        });
                    }
                    consumptionDynamicFilter.load();
                }
                break;
            case PATROL:
                if (null == patrolFilter) {
                    patrolFilter = new FilterController(moduleType);

                    final FilterPanel panel = new FilterPanel(topActivity, parentView, moduleType);
                    patrolFilter.setFilterView(panel);

                    FilterConditionEvent.PatrolFilterParam filterParam = new FilterConditionEvent.PatrolFilterParam();
                    filterParam.deptId = BranchCache.getInstance().getConfig().id;
                    patrolFilter.setRequestParam(filterParam);
                    GetPatrolFilterConditionJob job = new GetPatrolFilterConditionJob(filterParam);
                    patrolFilter.setSearchJob(job);

                    patrolFilter.setCallback(new FilterController.FilterListener() {
                        @Override
                        public void onFilter(Common.FilterParam param,boolean isReset) {

                            // Patrol records get only the parameter; the reset flag reaches only
                            // the callback.
                            patrolRecordFragment.applyFilter(param);
                            if (callback != null) callback.onResult(isReset);

                        }
                    });

                }
                patrolFilter.load();
                break;
            // Any other module type, such as the camera tab, builds nothing and never invokes the
            // callback.
            default:
                break;
        }
    }
}
