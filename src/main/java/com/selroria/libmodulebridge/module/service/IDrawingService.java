/*
 * Contract of the drawings module, held by ServiceLocator and obtained through getDrawingService,
 * which returns null if the module is missing. As a ModuleFilterController, it also takes the main
 * screen's filter calls. Pages come from the create...Fragment methods, and each page kind has a
 * matching setter that changes that page's filter.
 */
package com.selroria.libmodulebridge.module.service;

import android.support.v4.app.Fragment;

import com.selroria.libmodulebridge.module.filter.ModuleFilterController;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.events.AddDwgCoEvent;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;

import java.util.List;

/**
 * The drawings module: DWG and PDF drawings of a department or project.
 */
public interface IDrawingService extends ModuleFilterController {
    Fragment createDeptDrawingFragment();

    void refreshDeptDrawingList();

    void openDwgFileList(ProjInfo projInfo);

    void openDwgFile(DwgFile file, boolean isClickName);

    void openProcessDwg(String processId, String processName);

    /**
     * Both the collaboration and the process variants carry x, y and z doubles alongside the file.
     */
    void openDwgFromCollaboration(DwgFile file, String coid, double x, double y, double z, boolean isClickName);

    void openDwgFromProcess(DwgFile file, String processId, double x, double y, double z, boolean isClickName);

    /**
     * Takes the same List of DynamicGroupParam that setAllDwgSearchFilter takes with a search key.
     */
    BVBaseFragment createAllDwgFileFragment(ProjInfo projInfo, String fileType, List<Common.DynamicGroupParam> groupParams);

    void setAllDwgSearchFilter(List<Common.DynamicGroupParam> groupParams, String searchKey);

    void clearDrawingCache();

    void addDwgCollaboration(AddDwgCoEvent.DwgToCoParam coParam);

    void showCollaboration(CollaborationEntity.BVCollaborationInfo collaborationInfo);

    void openBimProject(ProjInfo projInfo);

    /**
     * Takes the same Common.FilterParam type that setPdfDrawingFilter takes.
     */
    Fragment createPdfDrawingFragment(ProjInfo projInfo, Common.FilterParam filter);

    void setPdfDrawingFilter(Common.FilterParam filter);

    ParamJob createDrawingConditionJob(Integer ppid, Integer type);

    /**
     * The PDF variant adds an int pageNum to the collaboration id and the x, y and z doubles.
     */
    void openPdfFromCollaboration(DwgFile file, int pageNum, String coid, double x, double y, double z, boolean isClickName);

    void openPdfDrawing(GetProjDocEvent.DocInfo docInfo);
}
