/*
 * Contract of the BIM module, held by ServiceLocator under IBimService.class. getBimService
 * returns null when the implementation class is missing, so every caller must check for null. As a
 * ModuleFilterController, it also answers the main screen's filter panel calls. The open methods
 * start screens, the new...Fragment methods return pages for a host to show, and the refresh
 * methods reload those pages. The create...Job methods return a ParamJob rather than a result, so
 * running the job is left to the caller.
 */
package com.selroria.libmodulebridge.module.service;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.libmodulebridge.events.LocationEvent;
import com.selroria.libmodulebridge.module.filter.ModuleFilterController;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.mylubancommon.commondata.CompTypeBean;
import com.selroria.mylubancommon.commondata.ContactEntity;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.events.AddDwgCoEvent;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.events.LibBimCommonEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.util.ArrayList;
import java.util.List;

/**
 * The BIM module (bimview4phone): projects, collaboration, documents, consumption, patrol, camera
 * monitor, dynamics and account settings.
 */
public interface IBimService extends ModuleFilterController {
    /**
     * Each open method returns void, so anything a screen produces can only come back through
     * other channels such as events or activity results.
     */
    void openQrScanner();

    void openCreateCollaboration();

    /**
     * The DWG and PDF variants take the same DwgToCoParam, so one param type has to describe both
     * kinds of source drawing.
     */
    void createCollaborationFromDwg(AddDwgCoEvent.DwgToCoParam dwgToCoParam);

    void createCollaborationFromPdf(AddDwgCoEvent.DwgToCoParam dwgToCoParam);

    void openCollaborationDetailForResult(CollaborationEntity.BVCollaborationInfo collaborationInfo);

    /**
     * Each of these eight methods returns a plain Fragment, so the host learns nothing of the
     * concrete page type.
     */
    Fragment newDynamicStateFragment();

    Fragment newAccountSetFragment();

    Fragment newCollaborationFragment();

    Fragment newBimListFragment();

    Fragment newProjLabelFragment();

    Fragment newConsumptionDeptFragment();

    Fragment newPatrolRecordFragment();

    Fragment newCameraMonitorFragment();

    /**
     * Each refresh method pairs by name with a page factory above.
     */
    void refreshBimList();

    void refreshCollaboration();

    void refreshProjLabel();

    void refreshConsumption();

    void refreshPatrolRecord();

    void refreshCameraMonitor();

    void openConsumptionType();

    void syncMylubanService();

    void openUploadDoc(Attachments.AttachmentItem args);

    void openDrawingProject(ProjInfo projInfo);

    void openDwgFile(DwgFile coFile, boolean localOnly);

    /**
     * Takes a department id and group params and returns a BVBaseFragment. setDrawingGroups below
     * takes the same List of DynamicGroupParam.
     */
    BVBaseFragment newDrawingFragment(ProjInfo projInfo, String deptId, List<Common.DynamicGroupParam> groupParams);

    void setDrawingGroups(List<Common.DynamicGroupParam> paramList, String s);

    /**
     * The job factories take their inputs as plain arguments. Integer parameters, as in
     * createProjectSearchJob and createProjectInfoByPpidJob, are boxed, so their types allow null.
     */
    ParamJob createEnterpriseMarksJob();

    ParamJob createLocationJob(LocationEvent.LocationParam locArgs);

    ParamJob createCoDetailShareJob(String coid);

    ParamJob createNotifiCoInfoJob(String coid);

    void openCollaborationDetail(CollaborationEntity.BVCollaborationInfo collaborationInfo);

    void openOfflineTask(boolean autoUpload);

    void openPatrolRecord(CreateCollaborationEvent.ProjInfo projInfo, Long recordId);

    void openSgdGraph(ProjInfo projInfo);

    void openCameraMonitorSearch();

    void openChooseContacts(ContactEntity.ChooseContactsArg contactsArg, String title);

    void openDocument(GetProjDocEvent.DocInfo docInfo);

    void openSelectProject(int entranceType, int mode, String deptId);

    ParamJob createProjectJob(String searchKey);

    void openChooseCompType(List<CompTypeBean> comList);

    void openProjNavigation(LibBimCommonEvent.ProjectBVMInfo projectBVMInfo);

    void openProjNavigationFromCo(GetProjectInfoByPpidEvent.ProjectCoInfo projectCoInfo);

    void openSgdGraphFromCo(GetProjectInfoByPpidEvent.ProjectCoInfo projectCoInfo, String modelFloor,
                            ArrayList<GraphDefine.NValue> coValues);

    ParamJob createProjectSearchJob(String searchKey, List<Common.DynamicGroupParam> params,
                                    String beginUpdateTime, Integer count, Integer modifyTimeCount);

    void clearCaches();

    void requestCompanyNews(int enterpriseId);

    /**
     * Both handle...Back methods take the fragment currently in a page and return a boolean to the
     * caller.
     */
    boolean handleLabelBack(Fragment fragmentInPage);

    boolean handleSelectDocBack(Fragment fragmentInPage);

    /**
     * These refresh methods take the fragment or activity to update, unlike the argument-free
     * refresh methods above.
     */
    void refreshAccountSet(Fragment fragmentInPage);

    void refreshPreviewPdf(Activity activity);

    void refreshCollaborationDetail(Activity activity);

    boolean isEditingActivityOpen();

    /**
     * An overload keyed by a FilterParam rather than group params. applyDrawingFilter takes the
     * same FilterParam type.
     */
    Fragment newDrawingFragment(ProjInfo projInfo, Common.FilterParam param);

    void applyDrawingFilter(Common.FilterParam param);

    void openChooseDoc(int requestCode, int mode, List<AddAttachBaseAdapter.BvDocInfo> preSelectList, List<String> candidate, String deptId);

    ParamJob createProjectInfoByPpidJob(Integer ppid);
}
