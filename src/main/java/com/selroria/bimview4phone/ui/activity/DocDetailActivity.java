/*
 * Shows one project document's details and drives its download and opening. bindView reads the
 * document and department level from the intent. initView then picks a path from the local state:
 * open a file that is already present, restore a paused, running or failed download panel, wait
 * for a tap on files of 5 MB or more, or start downloading smaller files at once. Documents with a
 * docId download through ProjDocDownloadMgr, and ones without go through BvPhoneTool.downloadFile,
 * keyed by tempFilePath. DownloadStateListener is attached while the screen is visible and
 * switches the UI to an open-file state on success. openFile chooses the viewer by extension.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.helper.DocOpenHelper;
import com.selroria.bimview4phone.include.IBimServiceImpl;
import com.selroria.bimview4phone.logaspectj.LogManager;
import com.selroria.lbcommon.fileicon.FileIcons;
import com.selroria.lbcommon.network.download.LbDownloadMgrProxy;
import com.selroria.lbcommon.ui.previewphoto.PhotoItem;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCache;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.download.DownloadManager;
import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.activity.PreviewPhotoActivity;
import com.selroria.mylubancommon.util.FileTypeUtils;
import com.selroria.mylubancommon.util.ProjDocUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.util.ArrayList;

public class DocDetailActivity extends MyLubanBaseActivity
{
    private TopBar topBar;
    private ImageView docIcon;
    private TextView docName;
    private TextView hintInfo, hintOnline;
    private LinearLayout downloadLayout;
    private TextView downloadButton, cancelButton, downloadInfo, fileSizeText, downloadSize;
    private ProgressBar downloadProgress;
    /**
     * Read from the intent in bindView; most methods dereference it without a check, and only
     * isDocDownloaded and openFile test it for null.
     */
    private GetProjDocEvent.DocInfo docInfo;
    private String deptLevel;
    private DownloadStateListener downloadListener;
    /**
     * Set only by the docId-less branch of downloadDoc; both cancel paths pass it to
     * DownloadManager.cancel and do nothing while it is empty.
     */
    private String tempFilePath;

    /**
     * The extra keys used here must match the ones bindView reads back; docInfo travels as a
     * Serializable extra.
     */
    public static void start(LbBaseActivity contextActivity, GetProjDocEvent.DocInfo docInfo, String deptLevel)
    {
        Intent intent = new Intent(contextActivity, DocDetailActivity.class);
        intent.putExtra("DocDetailActivity.docInfo", docInfo);
        intent.putExtra("DocDetailActivity.deptLevel", deptLevel);
        contextActivity.startActivity(intent);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_doc_detail);
    }

    // 获取界面上各个控件对象
    @Override
    protected void bindView()
    {
        docInfo = (GetProjDocEvent.DocInfo) getIntent().getSerializableExtra("DocDetailActivity.docInfo");
        deptLevel = getIntent().getStringExtra("DocDetailActivity.deptLevel");
        topBar = getViewById(R.id.topbar_preview_doc);
        docIcon = getViewById(R.id.iv_doc_icon);
        docName = getViewById(R.id.tv_doc_name);
        hintInfo = getViewById(R.id.tv_hint_info);
        hintOnline = getViewById(R.id.tv_hint_online);
        downloadProgress = getViewById(R.id.pb_download);
        cancelButton = getViewById(R.id.tv_cancel);
        downloadLayout = getViewById(R.id.llyt_download);
        downloadInfo = getViewById(R.id.tv_download_info);
        downloadSize = getViewById(R.id.tv_download_size);
        fileSizeText = getViewById(R.id.tv_file_size);
        downloadButton = getViewById(R.id.tv_download);
    }

    @Override
    public void onBackPressed()
    {
        // An active download is stopped before leaving; cancelDownload stops the task rather than
        // deleting it, unlike CancelDownloadListener.
        cancelDownload();
        super.onBackPressed();
    }

    // 初始化控件
    @Override
    protected void initView()
    {
        topBar.init(R.drawable.topbar_back_selector, -1, -1, docInfo.filename, R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener()
        {
            @Override
            public void onClick()
            {
                cancelDownload();
                finish();
            }
        });

        docIcon.setImageResource(FileIcons.getIconResId(docInfo.extension));
        docName.setText(docInfo.filename);
        // Only previewable documents get a working online-preview link; for the rest the link is
        // hidden and the hint says online preview is unsupported.
        if (docInfo.isPreview)
        {
            hintInfo.setText(getResources().getString(R.string.bigfile_advance));
            hintOnline.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    OnlinePreviewDocActivity.start(DocDetailActivity.this, docInfo.fileuuid, docInfo.filename, null, -1L);
                    collectAddLog(ProjectLogService.OperationType.CLICK_ONLINE_PREVIEW.getLabel());
                }
            });
        }
        else
        {
            hintOnline.setVisibility(View.GONE);
            hintInfo.setText(getResources().getString(R.string.nonsupport_onlinepreview));
        }

        cancelButton.setOnClickListener(new CancelDownloadListener());
        String size = FileUtil.formatFileSize(docInfo.filesize);
        fileSizeText.setText(size);
        // A file already on the device is opened straight away, and the button stays as a way to
        // reopen it later.
        if (isDocDownloaded(docInfo))
        {
            downloadButton.setText("打开文件");
            downloadButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openFile();
                }
            });
            openFile();
        }
        else
        {
            downloadSize.setText("0kb");
            // The size check decides between waiting for the user and downloading at once. For
            // example, 6,291,456 bytes is 6.0 MB, so the saved download status is consulted, while
            // a 3 MB file skips this and starts downloading immediately.
            if (isLargeFile(docInfo.filesize))
            {
                DownloadRecord.PROJ_DOC_STATUS status = getDocStatus();
                // A paused download shows its saved progress, and the cancel button becomes a
                // resume button; tapping it puts the normal cancel listener back before
                // restarting, so a second tap cancels rather than resumes again.
                if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP)
                {
                    showDownloadingState();
                    cancelButton.setText("继续");
                    cancelButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            cancelButton.setText("取消");
                            cancelButton.setOnClickListener(new CancelDownloadListener());
                            downloadDoc(docInfo.docId);
                        }
                    });
                }
                else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING)
                {
                    showDownloadingState();
                }
                else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD)
                {
                    // A failed download keeps its panel visible, and the cancel button is turned
                    // into a retry that restarts the same download.
                    showDownloadingState();
                    cancelButton.setText("重试");
                    cancelButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            downloadDoc(docInfo.docId);
                        }
                    });
                }
                else
                {
                    // With no download record, only the download button is shown, labelled with
                    // the formatted size.
                    downloadLayout.setVisibility(View.GONE);
                    downloadButton.setText("下载（" + size + "）");
                }
            }
            else
            {
                downloadButton.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                downloadDoc(docInfo.docId);
            }

            // This listener is set in every not-yet-downloaded branch, including the small-file
            // one where the button is hidden until a cancel shows it again.
            downloadButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // On mobile data the user must confirm the traffic cost first; on other
                    // networks the download starts without asking.
                    if (BvPhoneTool.isMobileNetworkActive(DocDetailActivity.this))
                    {
                        showDownloadConfirm();
                    }
                    else
                    {
                        downloadOnline();
                    }
                }
            });
        }
    }

    /**
     * Documents with a docId count as downloaded only when their download record reports
     * FILE_EXIST. Documents without one count as downloaded when a file exists at getLocalPath. A
     * null docInfo gives false.
     */
    private boolean isDocDownloaded(GetProjDocEvent.DocInfo docInfo)
    {
        boolean isDownloaded = false;

        if (docInfo == null)
        {
            return false;
        }

        if (!TextUtils.isEmpty(docInfo.docId))
        {
            if (ProjDocUtils.getDocStatus(docInfo.docId) == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST)
            {
                isDownloaded = true;
            }
        }
        else
        {
            String localPath = getLocalPath(docInfo.fileuuid);
            isDownloaded = FileUtil.fileExists(localPath);
        }

        return isDownloaded;
    }

    private void showDownloadConfirm()
    {
        // The dialog cannot be dismissed by tapping outside it. The positive button starts
        // downloadOnline, and the negative one only closes the dialog.
        new AlertDialog.Builder(this).setMessage("下载该" + docInfo.extension + "需"
                + FileUtil.formatFileSize(docInfo.filesize) + "流量，是否继续？")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                }).setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                downloadOnline();
            }
        }).setCancelable(false).show();
    }

    /**
     * For docId documents, only a download whose status is FILE_DOWNLOAD_ING is stopped, looked up
     * by docId to get its taskId. Documents without a docId are cancelled by tempFilePath, which
     * stays empty until downloadDoc has run.
     */
    private void cancelDownload()
    {
        if (TextUtils.isEmpty(docInfo.docId))
        {
            if (!TextUtils.isEmpty(tempFilePath))
            {
                DownloadManager.getInstance().cancel(new String[]{tempFilePath});
            }
        }
        else
        {
            if (getDocStatus() == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING)
            {
                DownloadRecord.ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docInfo.docId);
                if (downloadItem != null)
                {
                    ProjDocDownloadMgr.Instance().stopDownload(downloadItem.taskId);
                }
            }
        }
    }

    private DownloadRecord.PROJ_DOC_STATUS getDocStatus()
    {
        DownloadRecord.PROJ_DOC_STATUS status;
        // DWG documents are looked up with getDocStatusChecked, which also receives the fileuuid;
        // other types are looked up by docId alone.
        if (BvPhoneTool.isDwg(docInfo.extension))
        {
            status = ProjDocUtils.getDocStatusChecked(1, docInfo.docId, docInfo.fileuuid);
        }
        else
        {
            status = ProjDocUtils.getDocStatus(docInfo.docId);
        }

        return status;
    }

    /**
     * Rebuilds the progress panel from the stored download record, so reopening the screen shows
     * how far an earlier download got; with no record, progress is 0.
     */
    private void showDownloadingState()
    {
        downloadButton.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);

        String size = FileUtil.formatFileSize(docInfo.filesize);
        fileSizeText.setText(size);

        int progress = 0;

        DownloadRecord.ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docInfo.docId);
        if (downloadItem != null)
        {
            progress = downloadItem.progress;
        }

        // The byte count is estimated from the percentage: a 20,000,000-byte file at 35% shows
        // 7,000,000 bytes.
        long downloadSizeValue = (docInfo.filesize * progress) / 100;
        downloadSize.setText(FileUtil.formatFileSize(downloadSizeValue));
        downloadProgress.setProgress(progress);
    }

    private void downloadOnline()
    {
        downloadDoc(docInfo.docId);
        collectAddLog(ProjectLogService.OperationType.DOWNLOAD_ONLINE_PREVIEW.getLabel());
    }

    private boolean isLargeFile(long size)
    {
        // The size in bytes is converted to megabytes: 5,242,880 bytes is exactly 5.0 and counts
        // as large, one byte less does not.
        double fileSize = size / 1024.0 / 1024;
        return fileSize >= 5;
    }

    private void downloadDoc(String docId)
    {
        // An empty docId means the document has no download-manager record, so the file is fetched
        // directly by UUID into getLocalPath and the returned key is kept in tempFilePath.
        if (TextUtils.isEmpty(docId))
        {
            FileKeyInfo fileKeyInfo = new FileKeyInfo();
            fileKeyInfo.fileUUID = docInfo.fileuuid;
            tempFilePath = BvPhoneTool.downloadFile(fileKeyInfo, getLocalPath(docInfo.fileuuid), "资料文件", false);
        }
        else
        {
            ProjDocDownloadMgr.Instance().startDownload(buildDownloadAttr());
        }
    }

    /**
     * 获取文件下载后的本地路径
     */
    protected String getLocalPath(String fileUUID)
    {
        String filePath = null;

        // Returns null when the filename is empty, and isDocDownloaded and the docId-less download
        // then receive that null.
        if (TextUtils.isEmpty(docInfo.filename))
        {
            return filePath;
        }

        // For fileUUID "abc" and filename "plan.pdf", this gives "abc.pdf" under
        // StorageHelper.getProjectFilePath(). If the filename has no extension, docInfo.extension
        // is appended as it stands. The download, the existence check and openFile all use this
        // path, so they stay in agreement.
        String fileExt = FileUtil.getFileExtension(docInfo.filename);
        String fileName = fileUUID + (!TextUtils.isEmpty(fileExt) ? "." + fileExt :
                (TextUtils.isEmpty(docInfo.extension) ? "" : docInfo.extension));

        filePath = StorageHelper.getProjectFilePath() + File.separator + fileName;

        return filePath;
    }

    /**
     * Copies the document's metadata into the attribute object that
     * ProjDocDownloadMgr.startDownload takes.
     */
    private DownloadRecord.ProjDocAttr buildDownloadAttr()
    {
        DownloadRecord.ProjDocAttr attr = new DownloadRecord.ProjDocAttr();
        attr.DocID = docInfo.docId;
        // A docType of -1 leaves the attribute's default type in place.
        if (docInfo.docType != -1)
        {
            attr.DocType = docInfo.docType;
        }
        attr.FileExt = docInfo.extension;
        // The extension is stripped from the name because FileExt carries it separately.
        if (FileUtil.getFileExtension(docInfo.filename) != null)
        {
            attr.FileName = FileUtil.getFileNameWithoutExtension(docInfo.filename);
        }
        else
        {
            attr.FileName = docInfo.filename;
        }
        attr.enterpriseId = docInfo.enterpriseId;
        attr.fileSize = docInfo.filesize;
        attr.weaveTime = docInfo.weaveTime;
        attr.FileUUID = docInfo.fileuuid;
        // A missing relation type is sent as -1.
        attr.RelateInfo = docInfo.relType != null ? docInfo.relType : -1;
        attr.ProjID = docInfo.ppid;
        attr.UpdatePerson = docInfo.modifyUser;
        attr.UpdateTime = docInfo.modifyTime;
        attr.fileType = docInfo.fileType;
        attr.docTagList = docInfo.tags;

        attr.onlyNotWifyCheckFileSize = false;
        attr.setThumbnailUuid(docInfo.thumbnailUuid);

        // The department is sent only when the caller passed a non-empty level.
        if (!TextUtils.isEmpty(deptLevel))
        {
            attr.deptId = deptLevel;
        }

        return attr;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The same listener instance is reused, so the object removed in onStop is the one added
        // here.
        if (downloadListener == null)
        {
            downloadListener = new DownloadStateListener();
        }
        LbDownloadMgrProxy.getFileDownloadJobMgr().addObserver(downloadListener);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (downloadListener != null)
        {
            LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(downloadListener);
        }
    }

    /**
     * Download callbacks are posted to the UI thread with runOnUiThread before they touch any
     * views.
     */
    class DownloadStateListener implements FileDownloader.DownloadListener
    {
        @Override
        public void onApplyDownloadSuccess(String downloadUUID, FileMetaInfo fileMetaInfo)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    downloadLayout.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onProgress(String fileKey, final int iPos)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Uses the same percentage-to-bytes estimate as showDownloadingState.
                    long downloadSizeValue = (docInfo.filesize * iPos) / 100;
                    downloadSize.setText(FileUtil.formatFileSize(downloadSizeValue));
                    downloadProgress.setProgress(iPos);
                }
            });
        }

        @Override
        public void onSuccess(String fileKey, FileInfo fileInfo)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The callback carries no check that it belongs to this document, so the
                    // file's presence is checked again, and the event is ignored while the file is
                    // still missing.
                    if (!isDocDownloaded(docInfo))
                    {
                        return;
                    }
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setText("打开文件");
                    downloadButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            openFile();
                        }
                    });
                    downloadLayout.setVisibility(View.GONE);
                    downloadInfo.setText("下载完成");
                    openFile();
                }
            });
        }

        @Override
        public void onFailed(String fileKey, String errMsg)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // On failure the cancel button becomes a retry button; the panel stays
                    // visible.
                    cancelButton.setText("重试");
                    cancelButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            downloadDoc(docInfo.docId);
                        }
                    });
                }
            });
        }

        @Override
        public void onCancel(String fileKey)
        {
        }
    }

    /**
     * Unlike cancelDownload, this deletes the task and resets the panel to the download button. It
     * also sets AppState.needRefreshDownloadList.
     */
    class CancelDownloadListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (TextUtils.isEmpty(docInfo.docId))
            {
                if (!TextUtils.isEmpty(tempFilePath))
                {
                    DownloadManager.getInstance().cancel(new String[]{tempFilePath});
                }
            }
            else
            {
                DownloadRecord.ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docInfo.docId);
                if (downloadItem != null)
                {
                    ProjDocDownloadMgr.Instance().deleteDownload(downloadItem.taskId);
                }
            }

            downloadProgress.setProgress(0);
            downloadButton.setVisibility(View.VISIBLE);
            downloadLayout.setVisibility(View.GONE);
            AppState.getInstance().needRefreshDownloadList = true;
        }
    }

    /**
     * The file path depends on the download route. Files without a docId use getLocalPath, and
     * others use ProjDocUtils.getDocFilePath with the name stripped of its extension plus "." and
     * docInfo.extension. Checks run in order: image, DWG, PDF, text, then any other app.
     */
    private void openFile()
    {
        if (docInfo == null)
        {
            return;
        }

        final String filePath;
        if (TextUtils.isEmpty(docInfo.docId))
        {
            filePath = getLocalPath(docInfo.fileuuid);
        }
        else
        {
            filePath = ProjDocUtils.getDocFilePath(docInfo.fileuuid, FileUtil.getFileNameWithoutExtension(docInfo.filename) + "." + docInfo.extension);
        }

        if (FileTypeUtils.isImage(docInfo.extension))
        {
            // Images are previewed by fileuuid rather than local path; the single photo is placed
            // in PreviewPhotoCache before the preview starts at position 0.
            Intent intent = new Intent(this, PreviewPhotoActivity.class);
            ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();
            PhotoItem photoItem = new PhotoItem();
            photoItem.url = docInfo.fileuuid;
            photoItem.thumbnailUrl = docInfo.thumbnailUuid;
            photoItem.size = docInfo.filesize;
            photoItem.title = docInfo.filename;
            photoItem.mediaType = 1;
            photoItems.add(photoItem);
            PreviewPhotoCache.getInstance().setPreviewPhotos(photoItems);
            intent.putExtra("photo_position", 0);
            startActivity(intent);
        }
        else if (BvPhoneTool.isDwg(docInfo.extension))
        {
            DwgFile file = new DwgFile();
            file.filePath = filePath;
            file.docId = docInfo.docId;
            file.docName = docInfo.filename;
            // ppid is narrowed to int for DwgFile.
            file.ppid = (int) docInfo.ppid;
            file.uuid = docInfo.fileuuid;
            IBimServiceImpl.getInstance().openDwgFile(file, true);
        }
        else if (DocOpenHelper.isPdf(docInfo.extension))
        {
            PreviewPDFActivity.DocInfoShort docinfo = new PreviewPDFActivity.DocInfoShort();
            docinfo.name = docInfo.filename;
            docinfo.uuid = docInfo.fileuuid;
            docinfo.md5 = docInfo.fileMd5;
            docinfo.docId = docInfo.docId;
            docinfo.size = docInfo.filesize;
            docinfo.ppid = docInfo.ppid;
            docinfo.sourceType = 2;
            PreviewPDFActivity.launchSimple(DocDetailActivity.this,
                    PreviewPDFActivity.ENTER_TYPE_REVIEW, docinfo);
        }
        else if (DocOpenHelper.isTxt(docInfo.extension))
        {
            NativePreviewDocActivity.start(this, filePath, docInfo.filename);
        }
        else
        {
            // Other types turn the button into an open-with-another-app action. A failed open
            // shows a toast, and the log entry is written on every tap whether the open succeeded
            // or not.
            downloadButton.setVisibility(View.VISIBLE);
            downloadLayout.setVisibility(View.GONE);
            downloadButton.setText("用其它应用打开");
            downloadButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!ProjDocUtils.openFile(filePath, DocDetailActivity.this))
                    {
                        Toast.makeText(DocDetailActivity.this, "打开失败", Toast.LENGTH_SHORT).show();
                    }
                    collectAddLog(ProjectLogService.OperationType.OTHERAPP_OPEN_ONLINE_PREVIEW.getLabel());
                }
            });
        }
    }

    // 操作日志由切面收集
    private void collectAddLog(String function)
    {
        // Builds a join point from the static part set up in the static block, with this activity
        // as both this and target and function as the argument, then hands it to LogManager's
        // addLog.
        JoinPoint joinPoint = Factory.makeJP(collectAddLogPart, this, this, function);
        LogManager.aspectOf().addLog(joinPoint, function);
    }

    private static JoinPoint.StaticPart collectAddLogPart;

    static
    {
        initJoinPoints();
    }

    /**
     * Runs once at class load, before any collectAddLog call. The strings describe collectAddLog's
     * signature and must be changed together with it.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("DocDetailActivity.java", DocDetailActivity.class);
        collectAddLogPart = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectAddLog", "com.selroria.bimview4phone.ui.activity.DocDetailActivity", "java.lang.String", "function", "", "void"), 524);
    }
}
