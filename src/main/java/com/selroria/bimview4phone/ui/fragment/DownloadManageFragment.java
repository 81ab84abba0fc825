/*
 * Shows the user's project-document downloads as two sections, in progress and finished, filtered
 * by a case-insensitive keyword, with an edit mode for selecting and deleting entries. onCreate
 * registers the fragment as a download-manager observer and as a local broadcast receiver, and
 * onDestroy removes both. The list is rebuilt from ProjDocDownloadMgr on resume, on a keyword
 * change, on the update broadcast and when a download succeeds. Per-task observer callbacks patch
 * a single row instead. A project-info job starts from showProjectInfo, and its result event later
 * fills the popup that call opened. The adapter exists only after onCreateView runs setupList, so
 * refreshList and the callbacks depend on that having happened.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.e_2;
import com.chad.library.adapter.base.entity.SectionEntity;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.jobs.GetProjectInfoByPpidJob;
import com.selroria.bimview4phone.ui.adapter.DownloadAdapter;
import com.selroria.bimview4phone.helper.DocOpenHelper;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.IProjDocDownloadObserver;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.DropdownPopup;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadManageFragment extends FileManageBaseFragment implements DownloadAdapter.OnButtonClickListener, IProjDocDownloadObserver {
    /**
     * Read from the "arg2" argument; when true, setupList switches into edit mode as soon as the
     * list is built.
     */
    private boolean selectMode;
    private DownloadAdapter adapter;
    /**
     * Matched case-insensitively against file names in buildSection; null or empty shows every
     * record.
     */
    private String searchKeyword;
    private LocalBroadcastManager broadcastManager;
    private DwgUpdateReceiver receiver;
    /**
     * Created in showProjectInfo and filled in asynchronously by onEventMainThread, which is why
     * that handler checks it for null.
     */
    private DropdownPopup projNavView;

    /**
     * The "arg1" and "arg2" keys must match the ones onCreate reads back.
     */
    public static DownloadManageFragment newInstance(String searchKeyword, boolean selectMode) {
        Bundle args = new Bundle();
        args.putString("arg1",searchKeyword);
        args.putBoolean("arg2",selectMode);

        DownloadManageFragment fragment = new DownloadManageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reloads the manager's records before filtering so the search runs on current data; it calls
     * refreshList, so the view must already be created.
     */
    public void setSearchKeyword(String keyword) {
        this.searchKeyword = keyword;
        ProjDocDownloadMgr.Instance().initDownloadRecordEnterprise(-100);
        refreshList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with removeObserver in onDestroy so download callbacks stop reaching this
        // fragment once it is gone.
        ProjDocDownloadMgr.Instance().addObserver(this);

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        receiver = new DwgUpdateReceiver();
        // The action string must match the one DwgUpdateReceiver checks.
        broadcastManager.registerReceiver(receiver,new IntentFilter("dwg_file_update_notify"));

        Bundle bundle = getArguments();
        if (bundle != null) {
            searchKeyword = bundle.getString("arg1");
            selectMode = bundle.getBoolean("arg2");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the records and rebuilds the list so changes made while the fragment was hidden
        // show up on return.
        ProjDocDownloadMgr.Instance().initDownloadRecordEnterprise(-100);
        refreshList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProjDocDownloadMgr.Instance().removeObserver(this);
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_doc_manage, container,false);
        bindViews(root);
        setupList();
        return root;
    }

    /**
     * Assigns the inherited view fields, then calls bindActionButtons only after every field is
     * set.
     */
    private void bindViews(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.rv_download);
        bottomBar = (LinearLayout) root.findViewById(R.id.include);
        leftButton = (TextView) root.findViewById(R.id.all_cancle_tv);
        rightButton = (TextView) root.findViewById(R.id.all_select_tv);
        deleteButton = (RelativeLayout) root.findViewById(R.id.delete_select);
        errorView = (LinearLayout) root.findViewById(R.id.view_empty);

        bindActionButtons();
    }

    /**
     * The only place the adapter is created; refreshList, updateItemStatus and the edit-mode
     * overrides all use it afterward.
     */
    protected void setupList() {
        ProjDocDownloadMgr.Instance().initDownloadRecordEnterprise(-100);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new DownloadAdapter(R.layout.download_doc_list_item, R.layout.listitem_download_group, buildItems(), this,getActivity(),searchKeyword);
        recyclerView.setAdapter(adapter);

        // Passes the number of sections that hold a DownloadItemHolder, so the two header rows are
        // not counted.
        notifyItemChecked(countDownloadItems());

        // Runs after the adapter exists because enterEditMode calls adapter.setEditMode.
        if (selectMode) {
            enterEditMode();
        }
    }

    // 0: downloading, 1: downloaded
    private List<DownloadSection> buildItems() {
        // The in-progress section always comes before the finished one; a section with no matching
        // records adds nothing.
        List<DownloadSection> result = buildSection(0);
        result.addAll(buildSection(1));
        return result;
    }

    /**
     * Filters the manager's list for one type, then emits a header followed by one section per
     * record. Example: with keyword "PLAN", a file "floorPlan.dwg" matches, and three matches
     * produce the header "正在下载(3)" plus three item sections, four in all. No matches return an
     * empty list, so no header is shown.
     */
    private List<DownloadSection> buildSection(int type) {
        List<DownloadRecord.ProjDocDownloadItem> typeList = ProjDocDownloadMgr.Instance().getFileDownloadList(type);
        List<DownloadRecord.ProjDocDownloadItem> dataList = new ArrayList<>();
        if (!TextUtils.isEmpty(searchKeyword)) {
            for (DownloadRecord.ProjDocDownloadItem item : typeList) {
                if (item.FileName.toLowerCase().contains(searchKeyword.toLowerCase())) {
                    dataList.add(item);
                }
            }
        } else {
            dataList.addAll(typeList);
        }

        List<DownloadSection> result = new ArrayList<>();
        if (dataList == null || dataList.isEmpty()) {
            return result;
        }

        String header = "";
        if (type == 0) {
            header = String.format("正在下载(%s)", dataList.size());
        } else if (type == 1) {
            header = String.format("下载完成(%s)", dataList.size());
        }

        result.add(new DownloadSection(true, header));

        for (DownloadRecord.ProjDocDownloadItem item : dataList) {
            result.add(new DownloadSection(new DownloadItemHolder(item)));
        }
        return result;
    }

    /**
     * Rebuilds both sections from the manager's current lists, recounts the item rows, and toggles
     * the empty view.
     */
    private void refreshList() {
        adapter.a(buildItems());
        notifyItemChecked(countDownloadItems());

        if (adapter.g().isEmpty()) {
            showErrorView(true, "你的下载列表为空哦~", R.drawable.hint_content_empty);
            // Leaves edit mode when nothing is listed, so the selection bar is not left showing
            // over an empty list.
            exitEditMode();
        } else {
            showErrorView(false, "", -1);
        }
    }

    /**
     * Scans the sections, skipping those whose t is null. It looks up the manager's current record
     * by DocID and acts only on the first one whose taskId equals taskID. The status is copied
     * through its value, and progress comes from the manager's record, not from the progress
     * argument. It then redraws that one position and stops.
     */
    private void updateItemStatus(String taskID, DownloadRecord.PROJ_DOC_STATUS fileStatus, int progress) {
        List<DownloadSection> items = adapter.g();
        for (int i = 0; i < items.size(); i ++) {
            DownloadSection section = items.get(i);
            if (section.t == null) {
                continue;
            }

            DownloadRecord.ProjDocDownloadItem record = section.t.item;
            DownloadRecord.ProjDocDownloadItem item = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(record.DocID);

            if (item == null || !item.taskId.equals(taskID)) {
                continue;
            }

            // Offset from the first visible row; example: index 5 with first visible 7 gives -2,
            // so the row is skipped and left unchanged.
            int pos = i - ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            if (pos < 0) {
                continue;
            }

            record.fileStatus = DownloadRecord.PROJ_DOC_STATUS.valueOf(fileStatus.value());
            record.progress = item.progress;
            adapter.b(i, section);

            return ;
        }
    }

    /**
     * Collects selected records in list order, in-progress entries first.
     */
    public List<DownloadRecord.ProjDocDownloadItem> getSelectedItems() {
        List<DownloadRecord.ProjDocDownloadItem> result = new ArrayList<>();

        List<DownloadSection> items = adapter.g();
        for (DownloadSection section : items) {
            if (section.t == null) {
                continue;
            }

            if(section.t.selected) {
                result.add(section.t.item);
            }
        }

        return result;
    }

    /**
     * Example: a header with 2 items plus a header with 3 items counts 5.
     */
    private int countDownloadItems() {
        List<String> filePaths = new ArrayList<>();

        int count = 0;
        List<DownloadSection> items = adapter.g();
        for (DownloadSection section : items) {
            if (section.t != null) {
                count ++;
            }
        }
        return count;
    }

    /**
     * Tries the stored path first, then its alternate spelling: if the path contains "." plus the
     * extension, it is passed through getFileNameWithoutExtension; otherwise that suffix is
     * appended.
     */
    private void openFile(DownloadRecord.ProjDocDownloadItem item) {
        String filePath = ProjDocUtils.getDocFilePath(item.FileUUID, item.FileName);

        if (!FileUtil.fileExists(filePath)) {
            if (filePath.contains("." + item.FileExt)) {
                filePath = FileUtil.getFileNameWithoutExtension(filePath);
            } else {
                filePath += "." + item.FileExt;
            }
        }

        // When neither spelling exists, it shows a toast and deletes the stored download row with
        // this file UUID. Unlike onItemButtonClick, it does not call refreshList here.
        if (!FileUtil.fileExists(filePath)) {
            Toast.makeText(getActivity(), "文件不存在！", Toast.LENGTH_SHORT).show();
            ProjDocDownload downloadInfo = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder()
                    .where(ProjDocDownloadDao.Properties.fileUuid.eq(item.FileUUID))
                    .unique();
            if (downloadInfo != null) {
                DaoManager.getInstance().getProjDocDownloadDao().delete(downloadInfo);
            }
        } else {
            GetProjDocEvent.DocInfo info = buildDocInfo(item, filePath);
            // The cast requires the hosting activity to be an LbBaseActivity.
            DocOpenHelper.openDocumentWithFallback((LbBaseActivity) getActivity(), info, item.deptId);
        }
    }

    /**
     * A null item yields an empty DocInfo. Otherwise ppid defaults to 0 and fileType to 1 when
     * null. The filename gets the extension only if missing: "plan" with "dwg" becomes "plan.dwg",
     * while "plan.dwg" stays as is.
     */
    private GetProjDocEvent.DocInfo buildDocInfo(DownloadRecord.ProjDocDownloadItem item, String filePath) {
        GetProjDocEvent.DocInfo info = new GetProjDocEvent.DocInfo();

        if (item != null) {
            info.docId = item.DocID;
            info.ppid = item.ProjID == null ? 0 : item.ProjID;
            info.filename = !item.FileName.contains("." + item.FileExt) ? (item.FileName + "." + item.FileExt) : item.FileName;
            info.enterpriseId = item.enterpriseId;
            info.fileuuid = item.FileUUID;
            info.extension = item.FileExt;
            info.filesize = item.fileSize;
            info.fileType = item.fileType == null ? 1 : item.fileType;
            info.docType = (int)item.DocType;
            info.thumbnailUuid = item.thumbnailUuid;
            info.weaveTime = item.weaveTime;
            info.tags = item.docTagList;
            info.modifyUser = item.UpdatePerson;
        }

        return info;
    }

    @Override
    protected void enterEditMode() {
        super.enterEditMode();
        adapter.setEditMode(true);
    }

    @Override
    public void exitEditMode() {
        adapter.setEditMode(false);
        super.exitEditMode();
    }

    @Override
    public void onSelectAllToggled(boolean isSelect) {
        List<DownloadSection> items = adapter.g();
        if (items != null && !items.isEmpty()) {
            for (DownloadSection section : items) {
                if (section.t != null) {
                    section.t.selected = isSelect;
                }
            }

            adapter.a(items);
        }

        super.onSelectAllToggled(isSelect);
    }

    public boolean isSelectionEnabled() {
        return false;
    }

    @Override
    public void showProjectInfo(AddAttachBaseAdapter.BvDocInfo docInfo) {
        startJob(new GetProjectInfoByPpidJob(((int)docInfo.ppid)));

        DensityUtil.hideSoftInput(getActivity());
        projNavView = new DropdownPopup(getActivity(), (RelativeLayout) this.getActivity().findViewById(R.id.pro_navigation), docInfo);
        if (docInfo.fileType.intValue() != 1) {
            projNavView.setShowTags(false);
            projNavView.setShowWeaveTime(false);
            projNavView.setShowRelType(false);
        }
        projNavView.show();
    }

    @Override
    public void onItemButtonClick(DownloadRecord.ProjDocDownloadItem item, e_2 holder) {
        String filedocguid = item.DocID;
        String fileuuid = item.FileUUID;
        String extension = item.FileExt;
        DownloadRecord.PROJ_DOC_STATUS fileStatus = item.fileStatus;
        String filename = item.FileName;

        // The extension is appended only when none is found, e.g. "plan" with "dwg" becomes
        // "plan.dwg".
        if (FileUtil.getFileExtension(filename) != null) {
            filename = item.FileName;
        } else {
            filename += "." + extension;
        }

        if (fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {  //下载ing
            DownloadRecord.ProjDocDownloadItem fileItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(filedocguid);
            ProjDocDownloadMgr.Instance().stopDownload(fileItem.taskId);
        } else if ((fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD|| (fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP))) {    //重新下载
            DownloadRecord.ProjDocDownloadItem fileItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(filedocguid);
            ProjDocDownloadMgr.Instance().restartDownload(fileItem.taskId);
        } else if (fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {  //执行打开操作
            //查看附件
            String filePath = ProjDocUtils.getDocFilePath(fileuuid, filename);
            boolean exist = ProjDocUtils.openFile(filePath, getActivity());
            // The second try uses the other spelling: the bare name when the extension was
            // appended above, otherwise the name with the extension appended.
            if (!exist) {
                // After both attempts fail, the stale download row is deleted and the list
                // rebuilt, so the entry disappears.
                exist = ProjDocUtils.openFile(ProjDocUtils.getDocFilePath(fileuuid, filename.equals(item.FileName) ? filename + "." + extension : item.FileName), getActivity());
            }

            if (!exist) {
                Toast.makeText(getActivity(), "文件不存在！", Toast.LENGTH_SHORT).show();
                ProjDocDownload downloadInfo = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder()
                        .where(ProjDocDownloadDao.Properties.fileUuid.eq(fileuuid))
                        .unique();
                if (downloadInfo != null) {
                    DaoManager.getInstance().getProjDocDownloadDao().delete(downloadInfo);
                }
                refreshList();
            }
        }
    }

    @Override
    public void onItemDelete(DownloadRecord.ProjDocDownloadItem item, e_2 holder) {
        DownloadRecord.ProjDocDownloadItem downloadInfo = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(item.DocID);
        if (downloadInfo != null) {
            ProjDocDownloadMgr.Instance().deleteDownload(downloadInfo.taskId);
            refreshList();
        }
    }

    @Override
    public void OnStart(String taskID) {
        updateItemStatus(taskID, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING, -2);
    }

    @Override
    public void onProgress(String taskID, int progress) {
        updateItemStatus(taskID, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING, progress);
    }

    @Override
    public void OnStop(String taskID) {
        updateItemStatus(taskID, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP, -1);
    }

    @Override
    public void OnCancle(String taskID) {

    }

    @Override
    public void onFailed(String taskID, String errMsg) {
        if(errMsg != null && errMsg.compareTo("Non Wify Network User Cancled Download") == 0) {
            ProjDocDownloadMgr.Instance().deleteDownload(taskID);
            updateItemStatus(taskID, DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD, -1);
        } else {
            updateItemStatus(taskID, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD, -1);
        }
    }

    @Override
    public void onSuccess(String taskID) {
        refreshList();
    }

    @Override
    public void onDownloadCountChanged(int count) {

    }

    @Override
    public void onDeleteClick() {
        super.onDeleteClick();

        List<DownloadRecord.ProjDocDownloadItem> items = getSelectedItems();
        if (items == null || items.isEmpty()) {
            return;
        }

        for (DownloadRecord.ProjDocDownloadItem item : items) {
            if (item != null) {
                ProjDocDownloadMgr.Instance().deleteDownload(item.taskId);

                String fileFullPath = StorageHelper.getProjectDocsPath() + "/" + item.FileUUID;
                FileUtil.deleteRecursively(fileFullPath, true);
            }
        }

        refreshList();
    }

    @Override
    protected int getSelectedCount() {
        List<DownloadRecord.ProjDocDownloadItem> items = getSelectedItems();
        return items.size();
    }

    @Override
    protected boolean isAllSelected() {
        if (!editMode) {
            return false;
        }

        List<DownloadSection> items = adapter.g();
        for (DownloadSection section : items) {
            if (section.t == null) {
                continue;
            }

            if(!section.t.selected) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void onItemClick(int position) {
        DownloadSection section = adapter.g().get(position);

        if (editMode) {
            section.t.selected = !section.t.selected;
            adapter.b(position, section);
        } else {
            DownloadRecord.ProjDocDownloadItem item = section.t.item;
            if (item.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
                openFile(item);
            }
        }

        super.onItemClick(position);
    }

    /**
     * On success, suffixes the project name by projModle: 1 gives ".SG" and 2 gives ".YS", e.g.
     * "Tower" becomes "Tower.SG". Other values leave it unchanged. Failures already handled
     * elsewhere show nothing; code 1005 falls back to a fixed message when errMsg is null or
     * empty.
     */
    public void onEventMainThread(GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult event) {
        if (event.isSucc) {
            String projName = event.projectCoInfo.projName;
            if (event.projectCoInfo.projModle == 1) {
                projName += ".SG";
            } else if (event.projectCoInfo.projModle == 2) {
                projName += ".YS";
            }
            if (projNavView != null) {
                projNavView.getProjNameTv().setText(projName);
            }
        } else {
            if (!event.isExceptionHandled) {
                if (event.errCode == 1005) {
                    String errMsg = event.errMsg == null || event.errMsg.isEmpty() ? "无当前工程权限或工程不存在！\n详情请咨询企业管理员" : event.errMsg;
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), event.errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reloads the manager's records before rebuilding, so the list reflects the update announced
     * by the broadcast.
     */
    class DwgUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("dwg_file_update_notify")) {
                ProjDocDownloadMgr.Instance().initDownloadRecordEnterprise(-100);
                refreshList();
            }
        }
    }

    /**
     * Built either as a header carrying its text or around one DownloadItemHolder, matching the
     * two constructors used in buildSection.
     */
    public static class DownloadSection extends SectionEntity<DownloadItemHolder> {
        public DownloadSection(boolean isHeader, String header) {
            super(isHeader, header);
        }

        public DownloadSection(DownloadItemHolder item) {
            super(item);
        }
    }

    /**
     * Pairs a record with its selection flag, which starts false and is changed only by
     * onItemClick and onSelectAllToggled.
     */
    public static class DownloadItemHolder {
        public DownloadRecord.ProjDocDownloadItem item;
        public boolean selected;

        public DownloadItemHolder(DownloadRecord.ProjDocDownloadItem item) {
            this.item = item;
        }
    }
}
