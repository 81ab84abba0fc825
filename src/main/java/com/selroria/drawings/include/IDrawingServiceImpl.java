/*
 * Implements the drawing module's service: it builds the drawing list fragments, launches drawing
 * and PDF viewers from the top activity of the app's activity stack, and hands collaboration and
 * project actions to the BIM service when one is registered. The dept fragment's selected tab
 * decides which filter controller isFilterChecked and showFilter use: tab 0 maps to the DWG
 * controller and tab 1 to the PDF one. Both controllers are built on the first showFilter for
 * their tab. They are set back to null whenever the dept fragment is recreated or refreshed, so
 * the next showFilter rebuilds them against the current branch id.
 */
package com.selroria.drawings.include;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selroria.drawings.job.GetDrawingConditionJob;
import com.selroria.drawings.jobparam.PdfDrawingEvent;
import com.selroria.drawings.state.DrawingStateCache;
import com.selroria.drawings.ui.activity.DwgFileListActivity;
import com.selroria.drawings.ui.activity.DwgOpenUploadActivity;
import com.selroria.drawings.ui.activity.PDFDrawingReadActivity;
import com.selroria.drawings.ui.fragment.AllDwgFileFragment;
import com.selroria.drawings.ui.fragment.DeptDrawingListFragment;
import com.selroria.drawings.ui.fragment.PdfDrawingListFragment;
import com.selroria.libmodulebridge.module.base.FilterCallback;
import com.selroria.libmodulebridge.module.base.ModuleInit;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.module.service.IDrawingService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.AddDwgCoEvent;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.helper.FilterController;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.ui.view.DateFilterPanelView;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.util.List;

/**
 * Drawing moudle service
 */
public class IDrawingServiceImpl implements ModuleInit, IDrawingService{

    /**
     * Set only by createDeptDrawingFragment; while it is null, the filter methods do nothing and
     * refreshDeptDrawingList does nothing.
     */
    private DeptDrawingListFragment deptListFragment;		//限制tab的图纸list
    private AllDwgFileFragment allFileFragment;
    private PdfDrawingListFragment pdfListFragment;
    /**
     * One filter controller per dept tab, built on first use; null means the next showFilter for
     * that tab creates a new one.
     */
    private FilterController dwgFilterTask;
    private FilterController pdfFilterTask;

    /**
     * Goes through the service locator rather than constructing an instance, so callers get
     * whatever implementation is registered there.
     */
    public static IDrawingService getInstance() {
        return ServiceLocator.getDrawingService();
    }

    @Override
    public void init(Context app) {

    }

    @Override
    public Fragment createDeptDrawingFragment() {
        // Controllers built for an earlier dept fragment are dropped so the next showFilter builds
        // new ones whose listeners point at this fragment.
        dwgFilterTask = null;
        pdfFilterTask = null;
        // The fragment is tied to the branch id read from the current branch config at creation
        // time.
        deptListFragment = DeptDrawingListFragment.newInstance(BranchCache.getInstance().getConfig().id);
        return deptListFragment;
    }

    @Override
    public void refreshDeptDrawingList() {
        // Clearing both controllers means the next showFilter builds a new controller, panel and
        // condition job rather than reusing the old ones.
        dwgFilterTask = null;
        pdfFilterTask = null;
        if (deptListFragment != null) {
            deptListFragment.refreshCurrentTab();
        }
    }

    @Override
    public boolean isFilterChecked(ModuleType moduleType) {
        // The selected tab decides the answer and moduleType is not read; a missing dept fragment
        // or a tab other than 0 or 1 gives false.
        if (deptListFragment != null) {
            int tab = deptListFragment.getSelectedTab();
            switch (tab) {
                case 0:
                    return (dwgFilterTask != null && dwgFilterTask.isFilterChecked());
                case 1:
                    return (pdfFilterTask != null && pdfFilterTask.isFilterChecked());
            }
        }
        return false;
    }

    @Override
    public void showFilter(ModuleType moduleType, final FilterCallback callback) {
        // The selected tab, not moduleType, picks the controller; with no dept fragment, or a tab
        // index other than 0 or 1, nothing is shown.
        if (deptListFragment != null) {
            int tab = deptListFragment.getSelectedTab();
            switch (tab) {
                case 0:
                    // The listener is attached only when the controller is created, so the
                    // callback passed to the first showFilter for this tab stays in use until the
                    // controllers are cleared; callbacks passed to later calls are not attached.
                    if (dwgFilterTask == null) {
                        dwgFilterTask = createFilterTask(ModuleType.DWG, 0);
                        dwgFilterTask.setCallback(new FilterController.FilterListener() {
                            @Override
                            public void onFilter(Common.FilterParam filter, boolean isClearFilter) {
                                // Reads the deptListFragment field when the filter fires, so the
                                // fragment current at that moment gets the filter; then the caller
                                // is told whether the filter was cleared.
                                deptListFragment.applyFilter(filter, isClearFilter);
                                if (callback != null) {
                                    callback.onResult(isClearFilter);
                                }
                            }
                        });
                    }
                    // Called on every showFilter, both for a new controller and for one kept from
                    // an earlier call.
                    dwgFilterTask.load();
                    break;
                case 1:
                    // The PDF tab follows the same pattern as the DWG tab but with its own
                    // controller and module type.
                    if (pdfFilterTask == null) {
                        pdfFilterTask = createFilterTask(ModuleType.PDF_DRAWING, 1);
                        pdfFilterTask.setCallback(new FilterController.FilterListener() {
                            @Override
                            public void onFilter(Common.FilterParam filter, boolean isClearFilter) {
                                deptListFragment.applyFilter(filter, isClearFilter);
                                if (callback != null) {
                                    callback.onResult(isClearFilter);
                                }
                            }
                        });
                    }
                    pdfFilterTask.load();
                    break;
            }
        }
    }

    /**
     * Builds a controller for one tab; the panel view, request parameter and condition job are set
     * only when the top activity is a FragmentActivity, otherwise the controller is returned with
     * none of them.
     */
    private FilterController createFilterTask(ModuleType moduleType, int tabIndex) {
        FilterController filterTask = new FilterController(moduleType);
        Activity topActivity = AppContext.getActivityStack().getCurrentActivity();
        if (topActivity instanceof FragmentActivity) {
            // Takes the first child of the activity's content view and casts it to RelativeLayout;
            // if that child is another kind of view the cast throws ClassCastException.
            RelativeLayout contentView = (RelativeLayout) ((ViewGroup) topActivity.findViewById(android.R.id.content)).getChildAt(0);
            FragmentManager fragmentManager = ((FragmentActivity) topActivity).getSupportFragmentManager();
            DateFilterPanelView dateFilterPanelView = new DateFilterPanelView(topActivity, contentView, moduleType, fragmentManager);
            filterTask.setFilterView(dateFilterPanelView);

            FilterConditionEvent.GetDrawingFilterConditionParam param = new FilterConditionEvent.GetDrawingFilterConditionParam();
            // The request is scoped to the current branch id, read at the time the controller is
            // built.
            param.deptId = BranchCache.getInstance().getConfig().id;
            // Tab 0 requests type 1 and tab 1 requests type 2; any other index leaves type unset.
            if (tabIndex == 0) {
                param.type = 1;
            } else if (tabIndex == 1) {
                param.type = 2;
            }
            filterTask.setRequestParam(param);

            // The same param object is held by the controller as its request parameter and by the
            // condition job.
            GetDrawingConditionJob conditionJob = new GetDrawingConditionJob(param);
            filterTask.setSearchJob(conditionJob);
        }
        return filterTask;
    }

    @Override
    public void openDwgFileList(ProjInfo projInfo) {
        // CLEAR_TOP finishes the activities above an existing list activity in the task and brings
        // that one to the front instead of stacking a second copy.
        Intent intent = new Intent(AppContext.getActivityStack().getCurrentActivity(), DwgFileListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("key_projinfo", projInfo);
        AppContext.getActivityStack().getCurrentActivity().startActivity(intent);
    }

    @Override
    public void openDwgFile(DwgFile file, boolean isClickName) {
        // A null file is ignored and no activity starts.
        if (file != null) {
            Intent intent = new Intent(AppContext.getActivityStack().getCurrentActivity(), DwgOpenUploadActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_dwgfile", file);
            // The click-name flag is passed through as the enable_edit extra.
            bundle.putBoolean("enable_edit", isClickName);
            intent.putExtras(bundle);
            AppContext.getActivityStack().getCurrentActivity().startActivity(intent);
        }
    }

    @Override
    public void openProcessDwg(String processId, String processName) {
        final Activity topActivity = AppContext.getActivityStack().getCurrentActivity();
        Intent intent = new Intent(topActivity, DwgOpenUploadActivity.class);
        // CLEAR_TOP closes the form above the open drawing, which (singleTop) takes it in onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The process id and name travel as plain intent extras rather than inside a bundle.
        intent.putExtra("processId", processId);
        intent.putExtra("processName", processName);
        intent.putExtra("processOnNewIntent", 1);
        topActivity.startActivity(intent);
    }

    @Override
    public void openDwgFromCollaboration(DwgFile file, String coid, double x, double y, double z, boolean isClickName) {
        // Builds the file name with a .dwg suffix: "plan" becomes "plan.dwg", "plan.dwg" stays as
        // it is, and a null name becomes the empty string; endsWith is case-sensitive, so
        // "plan.DWG" becomes "plan.DWG.dwg".
        if (file != null) {
            final String docName;
            if (file.docName != null) {
                if (file.docName.endsWith(".dwg")) {
                    docName = file.docName;
                } else {
                    docName = file.docName + ".dwg";
                }
            } else {
                docName = "";
            }
            String docFilePath = ProjDocUtils.getDocFilePath(file.uuid, docName);
            // Writes the local path built from uuid and name back into the caller's DwgFile before
            // it is put into the bundle.
            file.filePath = docFilePath;
            Intent intent = new Intent(AppContext.getActivityStack().getCurrentActivity(), DwgOpenUploadActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_dwgfile", file);
            bundle.putBoolean("enable_edit", isClickName);
            // Marks the launch as a collaboration back-check and adds the collaboration id and the
            // x, y, z point under the shared point keys.
            bundle.putBoolean("from_co_backcheck", true);
            bundle.putString("key_dwg_coid", coid);
            bundle.putDouble("key_dwg_point_x", x);
            bundle.putDouble("key_dwg_point_y", y);
            bundle.putDouble("key_dwg_point_z", z);
            intent.putExtras(bundle);
            AppContext.getActivityStack().getCurrentActivity().startActivity(intent);
        }
    }

    /**
     * Works like openDwgFromCollaboration, except that the back-check flag and id extras name a
     * process instead of a collaboration.
     */
    @Override
    public void openDwgFromProcess(DwgFile file, String processId, double x, double y, double z, boolean isClickName) {
        if (file != null) {
            final String docName;
            if (file.docName != null) {
                if (file.docName.endsWith(".dwg")) {
                    docName = file.docName;
                } else {
                    docName = file.docName + ".dwg";
                }
            } else {
                docName = "";
            }
            String docFilePath = ProjDocUtils.getDocFilePath(file.uuid, docName);
            file.filePath = docFilePath;
            Intent intent = new Intent(AppContext.getActivityStack().getCurrentActivity(), DwgOpenUploadActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_dwgfile", file);
            bundle.putBoolean("enable_edit", isClickName);
            // The process back-check flag and id use their own keys, while the point coordinates
            // share the keys used by the collaboration path.
            bundle.putBoolean("from_process_backcheck", true);
            bundle.putString("key_dwg_processId", processId);
            bundle.putDouble("key_dwg_point_x", x);
            bundle.putDouble("key_dwg_point_y", y);
            bundle.putDouble("key_dwg_point_z", z);
            intent.putExtras(bundle);
            AppContext.getActivityStack().getCurrentActivity().startActivity(intent);
        }
    }

    @Override
    public BVBaseFragment createAllDwgFileFragment(ProjInfo projInfo, String fileType, List<Common.DynamicGroupParam> groupParams) {
        // Kept so that setAllDwgSearchFilter can reach the live fragment.
        allFileFragment = AllDwgFileFragment.newInstance(projInfo, fileType, groupParams);
        return allFileFragment;
    }

    @Override
    public void setAllDwgSearchFilter(List<Common.DynamicGroupParam> groupParams, String searchKey) {
        // Calls made before the fragment exists are ignored.
        if (allFileFragment != null) {
            allFileFragment.setSearchFilter(groupParams, searchKey);
        }
    }

    @Override
    public void clearDrawingCache() {
        DrawingStateCache.getInstance().clear();
    }


    @Override
    public void addDwgCollaboration(AddDwgCoEvent.DwgToCoParam coParam) {
        // When no BIM service is registered the request is dropped with no error.
        IBimService bimService = ServiceLocator.getBimService();
        if (bimService != null) {
            bimService.createCollaborationFromDwg(coParam);
        }
    }

    @Override
    public void showCollaboration(CollaborationEntity.BVCollaborationInfo collaborationInfo) {
        // Same rule as addDwgCollaboration: without a BIM service nothing opens.
        IBimService bimService = ServiceLocator.getBimService();
        if (bimService != null) {
            bimService.openCollaborationDetailForResult(collaborationInfo);
        }
    }

    @Override
    public void openBimProject(ProjInfo projInfo){
        // Same rule: without a BIM service nothing opens.
        IBimService bimService = ServiceLocator.getBimService();
        if (bimService != null) {
            bimService.openSgdGraph(projInfo);
        }
    }

    @Override
    public Fragment createPdfDrawingFragment(ProjInfo projInfo, Common.FilterParam filter) {
        // Only the project's dept id and ppid are passed to the fragment.
        pdfListFragment = PdfDrawingListFragment.createProjectInstance(projInfo.deptId, projInfo.ppid);
        return pdfListFragment;
    }

    @Override
    public void setPdfDrawingFilter(Common.FilterParam filter) {
        if(pdfListFragment != null) {
            // Calls made before the fragment exists are ignored; otherwise the filter is set with
            // the second argument true.
            pdfListFragment.setFilter(filter, true);
        }
    }

    @Override
    public ParamJob createDrawingConditionJob(Integer ppid, Integer type) {
        // Unlike createFilterTask, this param carries a project id and a caller-chosen type rather
        // than a branch id.
        FilterConditionEvent.GetDrawingFilterConditionParam param = new FilterConditionEvent.GetDrawingFilterConditionParam();
        param.ppid = ppid;
        param.type = type;
        return new GetDrawingConditionJob(param);
    }

    @Override
    public void openPdfFromCollaboration(DwgFile file, int pageNum, String coid, double x, double y, double z, boolean isClickName) {
        final Activity topActivity = AppContext.getActivityStack().getCurrentActivity();
        // Nothing happens when there is no current activity.
        if (topActivity != null) {
            PdfDrawingEvent.PdfDrawingEntity pdfDrawingEntity = new PdfDrawingEvent.PdfDrawingEntity();
            pdfDrawingEntity.pdfKey = file.uuid;
            pdfDrawingEntity.pdfMd5 = file.md5;
            pdfDrawingEntity.pdfName = file.docName;
            // docId must be a decimal integer string; Integer.parseInt throws
            // NumberFormatException otherwise, null included.
            pdfDrawingEntity.pdfId = Integer.parseInt(file.docId);
            pdfDrawingEntity.ppid = file.ppid;

            PDFDrawingReadActivity.CoEntryParam coParam = new PDFDrawingReadActivity.CoEntryParam();
            coParam.coid = coid;
            coParam.pageNum = pageNum;
            // Starts the reader with the collaboration id and page number packed into the entry
            // param.
            PDFDrawingReadActivity.launch(topActivity, pdfDrawingEntity, false, coParam);
        }
    }

    @Override
    public void openPdfDrawing(GetProjDocEvent.DocInfo docInfo) {
        final Activity topActivity = AppContext.getActivityStack().getCurrentActivity();
        if (topActivity != null) {
            PdfDrawingEvent.PdfDrawingEntity pdfDrawingEntity = new PdfDrawingEvent.PdfDrawingEntity();
            pdfDrawingEntity.pdfKey = docInfo.fileuuid;
            // The project id is cast to int before it is stored.
            pdfDrawingEntity.ppid = (int) docInfo.ppid;
            pdfDrawingEntity.pdfMd5 = docInfo.fileMd5;
            pdfDrawingEntity.pdfName = docInfo.filename;
            // Same parsing rule as in openPdfFromCollaboration: a non-numeric docId throws
            // NumberFormatException.
            pdfDrawingEntity.pdfId = Integer.parseInt(docInfo.docId);
            pdfDrawingEntity.modifyUser = docInfo.modifyUser;
            pdfDrawingEntity.pdfSize = docInfo.filesize;
            // The status is set to FILE_EXIST here with no check of local storage.
            pdfDrawingEntity.status = DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST;
            PDFDrawingReadActivity.start(topActivity, pdfDrawingEntity, false);
        }
    }
}
