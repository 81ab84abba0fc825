/*
 * Lists drawing files in a pull-to-refresh list and drives each item's download, open and delete
 * actions. Subclasses supply the content view through createContentView, and onCreateView then
 * registers a local broadcast receiver and a download-manager observer; onDestroy removes both.
 * Adapter callbacks read the document's stored status and then start, stop, restart, delete or
 * open the file. Download-manager callbacks pass through refreshItemStatus, which updates the
 * matching row in place. A detail click starts a project-info job, and its result event fills the
 * project name in the dropdown popup shown by that click.
 */
package com.selroria.drawings.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selroria.drawings.R;
import com.selroria.drawings.jobparam.GetDwgFileListEvent.DwgInfo;
import com.selroria.drawings.log.OperationLogger;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.drawings.ui.adapter.DwgListAdapter;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord.PROJ_DOC_STATUS;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord.ProjDocDownloadItem;
import com.selroria.mylubancommon.network.projdoc.download.IProjDocDownloadObserver;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter.BvDocInfo;
import com.selroria.mylubancommon.ui.view.DropdownPopup;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public abstract class DwgFileBaseFragment extends BVBaseFragment implements DwgListAdapter.DwgItemCallback, IProjDocDownloadObserver {
    /**
     * Any local broadcast with this action makes DwgUpdateReceiver start a list refresh.
     */
    private static final String ACTION_DWG_FILE_UPDATE = "dwg_file_update_notify";
    // AspectJ join point woven around collectLog
    private static JoinPoint.StaticPart collectLogJoinPoint;
    protected PullToRefreshListView listView;
    protected DwgListAdapter adapter;
    protected View rootView;
    protected ProjInfo projInfo;
    protected LocalBroadcastManager broadcastManager;
    /**
     * Kept so that registerListeners can unregister an earlier receiver before registering a new
     * one, which stops a second onCreateView from leaving two receivers registered.
     */
    private DwgUpdateReceiver updateReceiver;

    /**
     * A new popup is built on each detail click, and onEventMainThread later writes the project
     * name into it.
     */
    private DropdownPopup projectInfoPopup;

    static {
        initJoinPoints();
    }

    /**
     * Builds the static join-point description once, when the class loads; collectLog combines it
     * with each call's arguments.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("DwgFileBaseFragment.java", DwgFileBaseFragment.class);
        collectLogJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog", "com.selroria.drawings.ui.fragment.DwgFileBaseFragment",
                        "int:java.lang.String", "ppid:function", "", "void"), 354);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built before listeners are registered, so listView is normally set before
        // any broadcast arrives; the receiver still checks it for null.
        rootView = createContentView(inflater);
        registerListeners();
        return rootView;
    }

    protected abstract View createContentView(LayoutInflater inflater);

    /**
     * Also registers this fragment with the download manager, so its observer callbacks feed
     * refreshItemStatus until onDestroy removes it.
     */
    protected void registerListeners() {
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        if (updateReceiver != null) {
            broadcastManager.unregisterReceiver(updateReceiver);
        }
        updateReceiver = new DwgUpdateReceiver();
        broadcastManager.registerReceiver(updateReceiver, new IntentFilter(ACTION_DWG_FILE_UPDATE));
        ProjDocDownloadMgr.Instance().addObserver(this);
    }

    @Override
    public void onDetailClick(DwgInfo dwgInfo) {
        IBimService bimService = ServiceLocator.getBimService();
        if (bimService != null) {
            // The job's result comes back as a GetProjectInfoByPpidResult handled by
            // onEventMainThread, which fills in the name of the popup created just below.
            startJob(bimService.createProjectInfoByPpidJob(projInfo.ppid));
            DensityUtil.hideSoftInput(getActivity());
            // The keyboard is hidden first; the popup is anchored to llyt_root in the host
            // activity, which must be a RelativeLayout.
            projectInfoPopup=new DropdownPopup(getActivity(),(RelativeLayout)getActivity().findViewById((R.id.llyt_root)),toBvDocInfo(dwgInfo));
            projectInfoPopup.setShowTags(false);
            projectInfoPopup.show();
            collectLog(projInfo.ppid, ProjectLogService.OperationType.DETAIL_DRAWING.getLabel());
        }
    }

    @Override
    public void onFileStatusClick(int projType, DwgInfo bvDocInfo, AdapterHelper helper) {
        String operationType = ProjectLogService.OperationType.DOWNLOAD_DRAWING.getLabel();
        collectLog(projInfo.ppid, operationType);

        String docId = bvDocInfo.docId;
        String fileUUID = bvDocInfo.fileUUID;
        String fileExtension = bvDocInfo.extension;
        PROJ_DOC_STATUS docStatus = ProjDocUtils.getDocStatusChecked(projType,
                docId, fileUUID);


        // A name is kept as is when FileUtil.getFileExtension returns non-null; otherwise the
        // item's extension is appended, so "plan" with extension "dwg" becomes "plan.dwg".
        final String fileName = FileUtil.getFileExtension(bvDocInfo.fileName) != null ? bvDocInfo.fileName : bvDocInfo.fileName + "." + fileExtension;
        // A downloadable file goes through onItemClick, which checks the status again and starts
        // the download.
        if (docStatus == PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD) {
            onItemClick(projType, bvDocInfo, helper);
        } else if (docStatus == PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
            // The manager record is found by docId and stopped by its taskId; it is dereferenced
            // without a check, so the manager must hold a record whenever the status says
            // downloading.
            ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
            ProjDocDownloadMgr.Instance().stopDownload(downloadItem.taskId);
        } else if (docStatus == PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD || docStatus == PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
            ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
            ProjDocDownloadMgr.Instance().restartDownload(downloadItem.taskId);
        } else if (docStatus == PROJ_DOC_STATUS.FILE_EXIST) {
            // Tries the plain name first and then the name with the extension appended once more,
            // for example "plan.dwg" and then "plan.dwg.dwg".
            boolean succeed = ProjDocUtils.openFile(ProjDocUtils.getDocFilePath(fileUUID, fileName), getActivity());
            if (!succeed) {
                succeed = ProjDocUtils.openFile(ProjDocUtils.getDocFilePath(fileUUID, fileName + "." + fileExtension), getActivity());
            }
            // When neither path opens, a toast is shown and any stored download record with this
            // fileUUID is deleted from the database.
            if (!succeed) {
                Toast.makeText(getActivity(), "文件不存在！", Toast.LENGTH_SHORT).show();
                ProjDocDownload downloadItem = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder().where(ProjDocDownloadDao.Properties.fileUuid.eq(fileUUID)).unique();
                if (downloadItem != null) {
                    DaoManager.getInstance().getProjDocDownloadDao().delete(downloadItem);
                }
            }
        }
    }

    @Override
    public void onCancelDownloadClick(DwgInfo docInfo, AdapterHelper helper) {
        helper.setVisible(R.id.cancle_down_btn,false);
        helper.setImageResource(R.id.file_status_ic,
                R.drawable.download_alldoc_selector);
        helper.setVisible(R.id.doew,false);
        ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docInfo.docId);
        if(downloadItem != null) {
            ProjDocDownloadMgr.Instance().deleteDownload(downloadItem.taskId);
        }
        listView.setRefreshing();
    }

    @Override
    public void onUpdateItemClick(DwgInfo docInfo, AdapterHelper helper) {

    }

    @Override
    public void onDeleteItemClick(final DwgInfo docInfo, AdapterHelper helper) {
        new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("服务器找不到对应文件，是否删除？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProjDocDownloadMgr.Instance().deleteExistFile(docInfo.docId);
                        onFileDeleted();
                    }
                })
                .show();
    }

    /**
     * Empty hook that subclasses can override; it runs after deleteExistFile in the delete dialog.
     */
    protected void onFileDeleted(){

    }


    @Override
    public void onItemClick(int projType, DwgInfo docInfo, AdapterHelper helper) {
        if (ProjDocUtils.getDocStatusChecked(projType, docInfo.docId, docInfo.fileUUID) == PROJ_DOC_STATUS.FILE_EXIST) {
            DrawingUtils.openDwg(getActivity(), docInfo);
        } else if (ProjDocUtils.getDocStatusChecked(projType, docInfo.docId, docInfo.fileUUID) == PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD) {
            ProjDocDownload projDocDownload = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder().where(ProjDocDownloadDao.Properties.docId.eq(docInfo.docId)).unique();
            // Carries the earlier record's lastOpenTime over only when it is set and positive, before the download attributes are built from docInfo.
            if (projDocDownload!=null && projDocDownload.getLastOpenTime()!=null && projDocDownload.getLastOpenTime() > 0){
                docInfo.lastOpenTime = projDocDownload.getLastOpenTime();
            }
            // When startDownload returns non-null, the row's cancel button becomes visible and
            // slides in from 46dp to the right of its place over 300ms.
            if (ProjDocDownloadMgr.Instance().startDownload(DrawingUtils.toDwgAttr(docInfo)) != null) {
                ImageView cancelBtn = helper.getView(R.id.cancle_down_btn);
                cancelBtn.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(cancelBtn, "translationX", new float[]{(float) DensityUtil.dp2px(getActivity(), 46.0f), 0.0f}).setDuration(300).start();
            }

        }
    }

    /**
     * Counts how many entries at the end of the list share the last entry's modifyTimeMills. For
     * times [5,7,7,7]: i=4 reads index 2 (7, count 2), i=3 reads index 1 (7, count 3), i=2 reads
     * index 0 (5, stop), so it returns 3. One element gives 1, and an empty list throws on
     * get(-1).
     */
    protected int countSameModifyTime(List<DwgInfo> srcList) {
        long lastModifyTime = srcList.get(srcList.size() - 1).modifyTimeMills;
        int count = 1;
        for (int i = srcList.size(); i > 0 && i - 2 >= 0 && srcList.get(i - 2).modifyTimeMills == lastModifyTime; i--) {
            count++;
        }
        return count;
    }

    /**
     * Runs on the main thread; on success it writes the project name into projectInfoPopup, on
     * failure it toasts unless the error was already handled.
     */
    public void onEventMainThread(GetProjectInfoByPpidResult event) {
        if (event.isSucc) {
            String projName=event.projectCoInfo.projName;
            // Model 1 appends ".SG" and model 2 appends ".YS"; any other model leaves the name
            // unchanged.
            if(event.projectCoInfo.projModle == 1) {
                projName += ".SG";
            }else if(event.projectCoInfo.projModle == 2){
                projName += ".YS";
            }
            // projectInfoPopup is created in onDetailClick, so a success event is expected only after the
            // detail popup has been shown.
            projectInfoPopup.getProjNameTv().setText(projName);
        } else if (!event.isExceptionHandled) {
            // For error code 1005, a null or empty errMsg is replaced with a default no-permission
            // message; every other code shows errMsg as it is.
            if(event.errCode == 1005){
                String errMsg = (event.errMsg==null||event.errMsg.isEmpty() ? "无当前工程权限或工程不存在！\n详情请咨询企业管理员" : event.errMsg);
                Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(), event.errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each download callback maps to one status: start and progress mean downloading, stop means
     * stopped, cancel means downloadable again, failure means failed, and success means the file
     * exists.
     */
    @Override
    public void OnStart(String docId) {
        refreshItemStatus(docId, PROJ_DOC_STATUS.FILE_DOWNLOAD_ING);
    }
    @Override
    public void onProgress(String taskId, int percent) {
        refreshItemStatus(taskId, PROJ_DOC_STATUS.FILE_DOWNLOAD_ING);
    }

    @Override
    public void OnStop(String docId) {
        refreshItemStatus(docId, PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP);
    }

    @Override
    public void OnCancle(String docId) {
        refreshItemStatus(docId, PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD);
    }

    /**
     * Changes to the download count are ignored here.
     */
    @Override
    public void onDownloadCountChanged(int hot) {
    }

    @Override
    public void onFailed(String docId, String reason) {
        refreshItemStatus(docId, PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD);
    }

    @Override
    public void onSuccess(String docId) {
        refreshItemStatus(docId, PROJ_DOC_STATUS.FILE_EXIST);
    }
    /**
     * Scans every adapter item, looks up the manager's record by the item's docId, and updates the
     * items whose record taskId equals the argument. The model's status and progress are set
     * first, so rows rebuilt later show them. Only a visible row is redrawn: the child index is i
     * + 1 - firstVisiblePosition, so with i=3 and first visible position 2 it reads child 2. Rows
     * that are off screen give null and are skipped.
     */
    protected void refreshItemStatus(String taskId, PROJ_DOC_STATUS status) {
        for (int i = 0; i < adapter.getData().size(); i++) {
            DwgInfo dwgInfo = adapter.getData().get(i);
            ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(dwgInfo.docId);
            if (downloadItem != null && downloadItem.taskId.equals(taskId)) {
                dwgInfo.status = status;
                dwgInfo.progress = downloadItem.progress;
                ListView lv = listView.getRefreshableView();
                View view = lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
                if (view != null) {
                    AdapterHelper helper = (AdapterHelper) view.getTag();
                    adapter.showDownloadStatus(helper, status, downloadItem.progress);
                }
            }
        }
    }


    /**
     * fileSize is unboxed with intValue, so a null size throws and a size beyond the int range
     * does not keep its value. Both times are formatted with DateUtils.formatTimeMillis.
     */
    public static BvDocInfo toBvDocInfo(DwgInfo dwgInfo) {
        BvDocInfo bvDocInfo = new BvDocInfo();

        bvDocInfo.extension = dwgInfo.extension;
        bvDocInfo.filename = dwgInfo.fileName;
        bvDocInfo.filesize = dwgInfo.fileSize.intValue();
        bvDocInfo.fileuuid = dwgInfo.fileUUID;
        bvDocInfo.modifyUser = dwgInfo.modifyUser;
        bvDocInfo.modifyTime = DateUtils.formatTimeMillis(dwgInfo.modifyTimeMills, true);

        bvDocInfo.docType = dwgInfo.docType;
        bvDocInfo.docId = dwgInfo.docId;
        bvDocInfo.ppid = dwgInfo.ppId;
        bvDocInfo.weaveTime = DateUtils.formatTimeMillis(dwgInfo.weaveTimeMills, true);
        bvDocInfo.fileType = dwgInfo.fileType;
        bvDocInfo.relType = dwgInfo.relType;
        return bvDocInfo;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes registerListeners and also clears RecentlyOpenDwgFragment's static
        // startedDownloads, which is shared across fragment instances.
        broadcastManager.unregisterReceiver(updateReceiver);
        ProjDocDownloadMgr.Instance().removeObserver(this);
        if (RecentlyOpenDwgFragment.startedDownloads != null) {
            RecentlyOpenDwgFragment.startedDownloads.clear();
        }
    }

    /**
     * Returns true by default; subclasses can override it to report that pull refresh is off.
     */
    protected boolean isPullRefreshEnabled() {
        return true;
    }

    /**
     * Boxes projId through Conversions, pairs it with the log text in a JoinPoint whose this and
     * target are this fragment, and hands the result to OperationLogger together with the raw
     * values.
     */
    private void collectLog(int projId, String logContent) {
        JoinPoint jp = Factory.makeJP(collectLogJoinPoint, this, this, Conversions.intObject(projId), logContent);
        OperationLogger.getInstance().logPpidInt(jp, projId, logContent);
    }

    class DwgUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared again even though the registered filter already admits only
            // this action.
            if (intent.getAction().equals(ACTION_DWG_FILE_UPDATE)) {
                if (listView != null) {
                    listView.setRefreshing();
                }
            }
        }
    }
}
