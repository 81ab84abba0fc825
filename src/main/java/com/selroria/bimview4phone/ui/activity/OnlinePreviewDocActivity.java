/*
 * Previews a project document in a web view and lets the user queue a download of that document.
 * Callers go through start, which builds a PreviewUrlFetcher. The fetcher runs a
 * GetDocPreviewUrlJob on its own EventBus and shows a cancellable busy indicator. When the result
 * arrives, it either launches this activity with the preview URL and document fields as intent
 * extras or shows a retry dialog. The activity reads those extras in bindView, loads the URL in
 * initView, and stays registered as a download observer from onCreate until onDestroy.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.adapter.TimeFormatUtils;
import com.selroria.lbcommon.business.previewdoc.GetDocPreviewUrlEvent;
import com.selroria.lbcommon.business.previewdoc.GetDocPreviewUrlJob;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.cache.DocDownloadCache;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.IProjDocDownloadObserver;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.MylubanWebView;
import com.selroria.mylubancommon.util.ProjDocUtils;
import com.path.android.jobqueue.CancelResult;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

/**
 * 在线预览项目文档的Activity,并具有下载功能
 *
 */
public class OnlinePreviewDocActivity extends MyLubanBaseActivity implements  IProjDocDownloadObserver {

    private TopBar topBar;
    private MylubanWebView webView;

    /**
     * These are filled from intent extras in bindView. getStringExtra returns null for a missing
     * extra, so these fields can end up null despite their empty-string defaults.
     */
    private String docName = "";
    private String docUrl = "";
    private String docUuid = "";
    private String docId = "";
    private boolean docUserUp;
    private long docSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy. Each observer callback below is empty, so the
        // registration has no visible effect in this class.
        ProjDocDownloadMgr.Instance().addObserver(this);

        // docId is tested as it stands after super.onCreate. The "-1" key is added to the shared
        // cache's inited set before initDownloadRecord(-1) runs, so later instances skip the init.
        if (!TextUtils.isEmpty(docId)) {
            //查询下载记录,添加到缓存中.
            if (!DocDownloadCache.getInstance().getInitedRecordIds().contains("-1")) {
                DocDownloadCache.getInstance().getInitedRecordIds().add("-1");
                ProjDocDownloadMgr.Instance().initDownloadRecord(-1);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_online_preview_doc);
    }

    @Override
    protected void bindView() {
        // These extra keys must match the ones PreviewUrlFetcher puts in onEventMainThread, or the
        // fields stay null or default.
        docName = getIntent().getStringExtra("OnlinePreviewDocActivity.docName");
        docUrl = getIntent().getStringExtra("OnlinePreviewDocActivity.docUrl");
        docUuid = getIntent().getStringExtra("OnlinePreviewDocActivity.UUID");
        docId = getIntent().getStringExtra("OnlinePreviewDocActivity.docID");
        docUserUp = getIntent().getBooleanExtra("OnlinePreviewDocActivity.docUserUp", false);
        // A missing size gives 0, and a missing docUserUp gives false.
        docSize = getIntent().getLongExtra("OnlinePreviewDocActivity.size", 0);

        topBar = (TopBar) getViewById(R.id.topbar_preview_doc);
        webView = (MylubanWebView) getViewById(R.id.wv_preview_doc);
    }

    @Override
    protected void initView() {

        topBar.init(R.drawable.topbar_back_selector, -1, -1, docName, R.drawable.topbar_bg2);
        // The download button is only shown for documents with a non-empty docId. The third-button
        // listener below is attached either way.
        if (!TextUtils.isEmpty(docId)) {
            topBar.setThirdBtnUI(R.drawable.topbar_downloaded_selector);
        }

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                OnlinePreviewDocActivity.this.finish();
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                downloadDoc();
            }
        });

        webView.setWebViewClient(new MylubanWebView.MylubanWebViewClient());
        // Loads the preview URL received from the fetcher.
        webView.reloadPage(docUrl);
    }

    /**
     * 启动预览文档.
     *
     * @param context  启动本页面的Activity
     * @param docUuid   文档的UUID
     * @param docName  文档名称
     * @param docId    资料文档ID
     * @param docSize  文档大小
     */
    public static void start(LbBaseActivity context, String docUuid, String docName, String docId, long docSize){
        // Does not launch the activity directly. The preview URL is fetched first, and the
        // activity opens only if the request succeeds.
        new PreviewUrlFetcher(context, docUuid, docName, docId, docSize).fetchPreviewUrl();
    }

    /**
     * 下载文件
     */
    private void downloadDoc() {

        // If the file already exists locally, only a toast is shown. Otherwise a download is
        // started, and the background-saving toast appears only when startDownload returns
        // non-null and the status value is not 1.
        if (ProjDocUtils.getDocStatus(docId) == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
            showToast("已保存至文件管理");
        }
        else if (ProjDocDownloadMgr.Instance().startDownload(buildDownloadAttr()) != null)
            if (ProjDocUtils.getDocStatus(docId).value() != 1) {
                Toast.makeText(OnlinePreviewDocActivity.this, "文件正在后台保存中，请稍后...", Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * build下载属性
     *
     * @return ProjDocAttr
     */
    private DownloadRecord.ProjDocAttr buildDownloadAttr(){

        // Splits docName into base name and extension when FileUtil finds an extension. Otherwise
        // the whole name becomes FileName and FileExt is left unset.
        DownloadRecord.ProjDocAttr attr = new DownloadRecord.ProjDocAttr();
        attr.FileUUID = docUuid;

        if (FileUtil.getFileExtension(docName) != null) {
            attr.FileName = FileUtil.getFileNameWithoutExtension(docName);
            attr.FileExt = FileUtil.getFileExtension(docName);
        } else {
            attr.FileName = docName;
        }

        attr.DocID = docId;

        // weaveTime is stamped with the current formatted time only when docUserUp is true;
        // otherwise it stays at its default.
        if (docUserUp) {
            attr.weaveTime = "" + TimeFormatUtils.formatTime(System.currentTimeMillis());
        }
        attr.fileSize = docSize;
        return attr;
    }

    /**
     * Download events reach this activity but are ignored. These empty overrides exist only to
     * satisfy IProjDocDownloadObserver.
     */
    @Override
    public void OnStart(String id) {
    }

    @Override
    public void onProgress(String id, int progress) {
    }

    @Override
    public void OnStop(String id) {
    }

    @Override
    public void OnCancle(String id) {
    }

    @Override
    public void onFailed(String id, String errMsg) {
    }

    @Override
    public void onSuccess(String id) {
    }

    @Override
    public void onDownloadCountChanged(int count) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering releases the download manager's reference to this finishing activity.
        ProjDocDownloadMgr.Instance().removeObserver(this);

        if(webView != null) {
            // The web view is destroyed and the field cleared, which is why the null check guards
            // repeated calls.
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Holds the launching activity and the document fields across the asynchronous preview-URL
     * request, then turns the result into either an activity launch or a retry prompt.
     */
    public static class PreviewUrlFetcher{

        private LbBaseActivity activity;
        private String docPreviewUrl;
        private String docId;
        private String docUuid;
        private String docName;
        private boolean docUserUp;
        private long docSize;
        protected EventBus eventBus;
        /**
         * Tracks the retry dialogs currently shown. An entry is removed when the user retries or
         * the dialog is dismissed.
         */
        private Set<Dialog> dialogs;


        public PreviewUrlFetcher(LbBaseActivity context, String docUuid, String docName, String docId, long docSize) {
            this.activity = context;
            this.docUuid = docUuid;
            this.docName = docName;
            this.docId = docId;
            this.docSize = docSize;
            dialogs = new HashSet<>();

            // A private bus built per fetcher, so only the job created here posts to it and only
            // this fetcher receives its result.
            eventBus = EventBus.builder().build();
        }

        public void fetchPreviewUrl() {

            // Registration comes before the job is queued so the result event cannot be missed. It
            // is undone on the first result or when the busy indicator is cancelled, which lets
            // retry call this method again.
            eventBus.register(this);

            // # 1, 设置参数
            GetDocPreviewUrlEvent.GetDocPreviewUrlArg arg = new GetDocPreviewUrlEvent.GetDocPreviewUrlArg();
            GetDocPreviewUrlEvent.TrendsViewInfo docInfo = new GetDocPreviewUrlEvent.TrendsViewInfo();
            // The request carries the file name without its extension, plus the UUID.
            docInfo.fileName = FileUtil.getFileNameWithoutExtension(docName);
            docInfo.uuid = docUuid;
            arg.info = docInfo;

            GetDocPreviewUrlJob job = new GetDocPreviewUrlJob(arg);
            // The job's own tag is what cancelJobsInBackground is given when the busy indicator is
            // cancelled.
            final String requestId = job.getTag();
            // Points the job at the private bus so its result reaches onEventMainThread below.
            job.setEventBus(eventBus);
            AppContext.getJobManager().addJob(job);

            // # 2, 显示正在噢，并处理取消事件
            activity.showBusyIndicator("正在获取资料预览地址...", new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    eventBus.unregister(PreviewUrlFetcher.this);
                    AppContext.cancelJobsInBackground(AppContext.getJobManager(), requestId, new CancelResult.AsyncCancelCallback() {
                        @Override
                        public void onCancelled(CancelResult cancelResult) {
                            eventBus.unregister(PreviewUrlFetcher.this);
                        }
                    });
                }
            });
        }

        /**
         * By EventBus naming convention this runs on the main thread. The busy indicator is
         * dismissed and the fetcher unregistered before branching, so each fetch handles exactly
         * one result.
         */
        public void onEventMainThread(GetDocPreviewUrlEvent.GetDocPreviewUrlResult result) {

            activity.dismissBusyIndicator();
            eventBus.unregister(this);

            //成功
            if (result.isSucc) {
                docPreviewUrl = result.docPreviewUrl;
                Intent intent = new Intent(activity, OnlinePreviewDocActivity.class);
                intent.putExtra("OnlinePreviewDocActivity.docName", docName);
                intent.putExtra("OnlinePreviewDocActivity.UUID", docUuid);
                intent.putExtra("OnlinePreviewDocActivity.docUrl", docPreviewUrl);
                intent.putExtra("OnlinePreviewDocActivity.docUserUp", docUserUp);
                intent.putExtra("OnlinePreviewDocActivity.docID", docId);
                intent.putExtra("OnlinePreviewDocActivity.size", docSize);

                // Started from the launching activity, whose context was used to build the intent.
                activity.startActivity(intent);
            }
            // 失败. 如果异常已经被处理, 就无需在界面上报告了.
            else if (!result.isExceptionHandled) {

                // On failure, "重试" (retry) repeats the whole fetch, including a new busy indicator
                // and re-registration. "取消" (cancel) has no listener and only closes the dialog.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("提示").setMessage(result.errMsg)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                fetchPreviewUrl();
                                dialogs.remove(dialog);
                            }
                        })
                        .setNegativeButton("取消", null).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // The dialog is added after show. The dismiss listener checks membership first,
                // because a retry click may already have removed it.
                dialogs.add(dialog);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        AlertDialog alertDialog = (AlertDialog) dialog;
                        if (dialogs.contains(alertDialog)) {
                            dialogs.remove(alertDialog);
                        }
                    }
                });
            }
        }
    }
}
