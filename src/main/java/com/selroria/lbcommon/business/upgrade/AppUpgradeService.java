/*
 * Shows an update dialog for a CheckAppUpdateRes and carries out the chosen action. In the upgrade
 * flow, pressing the button downloads the APK through LbDownloadMgrProxy. The service registers
 * itself as observer, and Handler messages carry download progress, success or failure back to
 * update the dialog. On success it launches the package installer. In the degrade flow it opens
 * the first download URL in a browser, starts uninstalling a package and exits the app. dialog,
 * download_task_id and handler are shared between the click handlers, download callbacks and
 * handleMessage.
 */
package com.selroria.lbcommon.business.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.lbcommon.R;
import com.selroria.lbcommon.business.update.CheckAppUpdateParam;
import com.selroria.lbcommon.manager.NavigationRouter;
import com.selroria.lbcommon.network.download.LbDownloadMgrProxy;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/*
 *  软件更新
 */
public class AppUpgradeService implements android.os.Handler.Callback, FileDownloader.DownloadListener {

    private static final String LOG_TAG = "AppUpgradeService";

    /**
     * MIME type that makes the ACTION_VIEW intent open the package installer.
     */
    private static final String INSTALL_APK_DATATYPE = "application/vnd.android.package-archive";

    /**
     * Created by upgrade or degrade and later dismissed by the click, failure and success paths;
     * cancelDownload sets it to null.
     */
    private AlertDialog dialog;
    private Activity parentActivity;
    private CheckAppUpdateParam.CheckAppUpdateRes upgradeinfo;
    /**
     * Built as folder + "/" + MD5 + ".apk", e.g. folder "/x" and MD5 "ab" give "/x/ab.apk"; it
     * stays null when there is no download info.
     */
    private String apk_file_path;

    /**
     * Values of Message.what passed from the download callbacks to handleMessage.
     */
    private static final int DOWNLOAD_FAILD = 0;
    private static final int DOWNLOAD_UPDATE_PROGRESS = 1;
    private static final int DOWNLOAD_SUCCESS = 2;

    /**
     * Built with this as callback on the constructing thread, so handleMessage runs on that
     * thread's looper.
     */
    private Handler handler;

    /**
     * Id of the running download, or "" when there is none; callbacks ignore any job whose id
     * differs.
     */
    private String download_task_id;

    /**
     * Hidden progress area that the upgrade button reveals.
     */
    private LinearLayout progressBlock;

    /**
     * Entry point: builds a service for one update result and shows the matching dialog at once.
     */
    public static void doUpgrade(Activity parent, CheckAppUpdateParam.CheckAppUpdateRes data, String fileFolder) {

        new AppUpgradeService(parent, data, fileFolder).doWork();

    }

    /**
     * data must be non-null; versionDownloadInfo may be null, and then no APK path is set.
     */
    protected AppUpgradeService(Activity parent, CheckAppUpdateParam.CheckAppUpdateRes data, String fileFolder) {
        this.parentActivity = parent;
        this.upgradeinfo = data;
        if (upgradeinfo.versionDownloadInfo != null) {
            apk_file_path = fileFolder + "/" + upgradeinfo.versionDownloadInfo.fileMD5 + ".apk";
        }

        handler = new Handler(this);

        download_task_id = "";
    }

    /**
     * degrade chooses between the uninstall/reinstall flow and the normal download flow.
     */
    protected void doWork() {
        if (this.upgradeinfo.degrade) {
            this.degrade();
        } else {
            this.upgrade();
        }
    }

    /**
     * The dialog is built only when the activity is still usable; otherwise nothing is shown.
     */
    protected void upgrade() {
        if (AppContext.isActivityValid(parentActivity)) {
            dialog = new AlertDialog.Builder(parentActivity, R.style.UpdateAppDialog).create();
            dialog.show();
            // The custom layout is set after show(), replacing the content the AlertDialog window
            // has installed by then.
            dialog.getWindow().setContentView(R.layout.dialog_upgrade_app);

            ImageView iv_app_title = (ImageView) dialog.getWindow().findViewById(R.id.iv_app_title);
            if (!upgradeinfo.forced) {
                iv_app_title.setImageResource(R.drawable.app_update_upgrade_title);
            } else {
                // The forced title gets 35dp of top padding and a different image.
                iv_app_title.setPadding(0, DensityUtil.dp2px(parentActivity, 35f), 0, 0);
                iv_app_title.setImageResource(R.drawable.app_update_force_upgrade_title);
                // A forced update cannot be closed or cancelled.
                dialog.getWindow().findViewById(R.id.iv_app_close).setVisibility(View.INVISIBLE);
                dialog.setCancelable(false);
            }

            ((TextView) dialog.getWindow().findViewById(R.id.tv_app_version)).setText("V " + upgradeinfo.version);
            ((TextView) dialog.getWindow().findViewById(R.id.upgrade_remarks)).setText(upgradeinfo.description);

            progressBlock = (LinearLayout) dialog.getWindow().findViewById(R.id.upgrade_progress_block);

            final TextView upgradeTv = (TextView) dialog.getWindow().findViewById(R.id.tv_app_upgrade);
            final ImageView closeIv = (ImageView) dialog.getWindow().findViewById(R.id.iv_app_close);
            // After a tap, close is hidden and the dialog cannot be cancelled, so the download
            // runs to completion, failure or dismissal; the button is disabled so a second tap
            // cannot start another job.
            upgradeTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressBlock.setVisibility(View.VISIBLE);
                    closeIv.setVisibility(View.INVISIBLE);
                    startDownload();
                    dialog.setCancelable(false);
                    upgradeTv.setEnabled(false);
                    upgradeTv.setText("更新中···");
                }
            });

            // Dismissing without downloading is possible only for optional updates, because the
            // forced branch hides this button.
            closeIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        }
    }


    /**
     * Reuses the upgrade layout with a "reinstall" button; the forced flag is ignored here, so
     * close always stays active.
     */
    protected void degrade() {

        if (AppContext.isActivityValid(parentActivity)) {
            dialog = new AlertDialog.Builder(parentActivity, R.style.UpdateAppDialog).create();
            dialog.show();
            dialog.getWindow().setContentView(R.layout.dialog_upgrade_app);

            ((TextView) dialog.getWindow().findViewById(R.id.tv_app_version)).setText("V " + upgradeinfo.version);
            ((TextView) dialog.getWindow().findViewById(R.id.upgrade_remarks)).setText(upgradeinfo.description);

            TextView reinstall = (TextView) dialog.getWindow().findViewById(R.id.tv_app_upgrade);
            reinstall.setText("重新安装");
            // In order: open the download URL in a browser, start uninstalling, then exit this
            // app.
            reinstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownloadDegrade();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DELETE);
                    // With no package given, the current app is uninstalled, e.g. "package:" plus
                    // this app's package name.
                    if (upgradeinfo.uninstallApk == null) {
                        upgradeinfo.uninstallApk = String.format("package:%s", AppContext.getContext().getPackageName());
                    }
                    intent.setData(Uri.parse(upgradeinfo.uninstallApk));
                    // NEW_TASK keeps the uninstall screen independent of this app's task, which
                    // exitApp then closes.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    parentActivity.startActivity(intent);

                    AppContext.getInstance().exitApp();
                }
            });

            ImageView close = (ImageView) dialog.getWindow().findViewById(R.id.iv_app_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

    }

    /**
     * Maps package name to activity class for every activity that can handle the intent; when one
     * package has several, the last one wins.
     */
    private HashMap<String, String> getInterestedActivitiesByIntent(Intent intentToQuery) {
        final PackageManager packageMan = parentActivity.getPackageManager();
        final List<ResolveInfo> resInfoList = packageMan.queryIntentActivities(intentToQuery, 0);
        final HashMap<String, String> result = new HashMap<String, String>();
        if (resInfoList != null) {
            for (int i = 0; i < resInfoList.size(); i++) {
                final ResolveInfo rInfo = resInfoList.get(i);
                result.put(rInfo.activityInfo.packageName, rInfo.activityInfo.name);
            }
        }
        return result;
    }

    /**
     * Fixed map from browser package names to their activity class names.
     */
    private HashMap<String, String> getAllBrowser() {
        final HashMap<String, String> result = new HashMap<String, String>();
        result.put("com.uc.browser", "com.uc.browser.ActivityUpdate");
        result.put("com.opera.mini.android", "com.opera.mini.android.Browser");
        result.put("com.tencent.mtt", "com.tencent.mtt.MainActivity");
        result.put("com.qihoo.browser", "com.qihoo.browser.BrowserActivity");
        result.put("com.baidu.browser.apps", "com.baidu.browser.framework.BdBrowserActivity");
        return result;
    }

    /**
     * Opens the APK URL in a browser rather than the in-app downloader. It applies the same checks
     * as startDownload, requiring a URL and an MD5, although only the URL is used.
     */
    protected void startDownloadDegrade() {

        if (upgradeinfo.versionDownloadInfo != null
                && upgradeinfo.versionDownloadInfo.downloadUrls != null
                && !upgradeinfo.versionDownloadInfo.downloadUrls.isEmpty()
                && upgradeinfo.versionDownloadInfo.fileMD5 != null
                && !upgradeinfo.versionDownloadInfo.fileMD5.isEmpty()) {

            Intent intentView = new Intent();

            intentView.setAction(Intent.ACTION_VIEW);
            // Only the first of the download URLs is used.
            intentView.setData(Uri.parse(upgradeinfo.versionDownloadInfo.downloadUrls.get(0)));

            /**
             * 查询可以使用该意图的activity，若存在则指定给该意图
             */
            final HashMap<String, String> pkgCnMap = getInterestedActivitiesByIntent(intentView);
            // 原生浏览器
            if (pkgCnMap.containsKey("com.android.browser")) {
                intentView.setClassName("com.android.browser", pkgCnMap.get("com.android.browser"));
            }
            // 三星浏览器
            else if (android.os.Build.BRAND.equals("samsung") || pkgCnMap.containsKey("com.sec.android.app.sbrowser")) {
                intentView.setPackage("com.sec.android.app.sbrowser");
            }
            parentActivity.startActivity(intentView);
        } else {
            // Missing download info is shown as an "invalid parameter" toast.
            handleDownloadFailed("无效参数");
        }

    }

    /**
     * Starts the in-app APK download, fed with the metadata from the update result and saved to
     * apk_file_path.
     */
    protected void startDownload() {

        if (upgradeinfo.versionDownloadInfo != null
                && upgradeinfo.versionDownloadInfo.downloadUrls != null
                && !upgradeinfo.versionDownloadInfo.downloadUrls.isEmpty()
                && upgradeinfo.versionDownloadInfo.fileMD5 != null
                && !upgradeinfo.versionDownloadInfo.fileMD5.isEmpty()) {

            FileMetaInfo file = upgradeinfo.versionDownloadInfo;
            FileKeyInfo fileKey = new FileKeyInfo();
            fileKey.fileUUID = file.fileUUID;
            fileKey.fileType = file.fileType;

            FileInfo fileInfo = new FileInfo();
            fileInfo.fileMetaInfo =  file;
            fileInfo.fileKeyInfo = fileKey;
            fileInfo.finalFileName = apk_file_path;

            // The observer is registered before the job starts so that no early callback is
            // missed.
            LbDownloadMgrProxy.getFileDownloadJobMgr().addObserver(this);
            download_task_id = LbDownloadMgrProxy.startDownloadJob(fileInfo);

            // A null or empty id means the job never started, so the observer is removed again and
            // failure is reported.
            if (download_task_id == null || download_task_id.isEmpty()) {
                LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);
                handleDownloadFailed("开始下载任务失败");
            }
        } else {
            handleDownloadFailed("无效参数");
        }
    }


    /**
     * Unregisters, cancels the current job, clears the id and dismisses the dialog; handler is
     * dropped at the end.
     */
    protected void cancelDownload() {
        LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);
        LbDownloadMgrProxy.getFileDownloadJobMgr().cancel(new String[]{download_task_id});
        download_task_id = "";
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;

        handler = null;
    }

    /**
     * Expects dialog to exist, as it does once upgrade or degrade has built it.
     */
    protected void handleDownloadFailed(String errMsg) {
        dialog.dismiss();
        Toast.makeText(parentActivity, errMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * progress is a percentage, 0–100. Bytes are fileSize * progress / 100 computed in long, e.g.
     * 20,000,000 at 45 gives 9,000,000; multiplying first keeps precision.
     */
    protected void updateProgress(int progress) {
        // A null dialog means cancelDownload ran, so the update is skipped.
        if (dialog != null) {
            ((ProgressBar) dialog.getWindow().findViewById(R.id.upgrade_progress)).setProgress(progress);

            long totalFileSize = upgradeinfo.versionDownloadInfo.fileSize;
            long curFileSize = totalFileSize * progress / 100;

            ((TextView) dialog.getWindow().findViewById(R.id.upgrade_file_size))
                    .setText(String.format("%s/%s", FileUtil.formatFileSize(curFileSize), FileUtil.formatFileSize(totalFileSize)));
        }

    }

    /************************************************* 下载代理 start ************************************************/


    @Override
    public void onApplyDownloadSuccess(String s, FileMetaInfo fileMetaInfo) {

    }

    /**
     * Forwards the percentage through handler so the view updates run on the handler's thread.
     */
    @Override
    public void onProgress(String jobId, int progress) {
        if (jobId.equals(download_task_id)) {
            Message msg = new Message();
            msg.what = DOWNLOAD_UPDATE_PROGRESS;
            msg.arg1 = progress;
            handler.sendMessage(msg);
        }
    }

    /**
     * Only the job started by this service triggers an install.
     */
    @Override
    public void onSuccess(String jobId, FileInfo fileInfo) {
        if (jobId.equals(download_task_id)) {
            Message msg = new Message();
            msg.what = DOWNLOAD_SUCCESS;
            handler.sendMessage(msg);
        }
    }

    /**
     * errorReason travels in msg.obj, but handleMessage shows a fixed message instead.
     */
    @Override
    public void onFailed(String jobId, String errorReason) {
        if (jobId.equals(download_task_id)) {
            Message msg = new Message();
            msg.what = DOWNLOAD_FAILD;
            msg.obj = errorReason;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCancel(String s) {

    }

    /************************************************* 下载代理 end ************************************************/


    @Override
    public boolean handleMessage(Message msg) {

        // Every case handled here runs on the handler's looper thread, not on the downloader's
        // calling thread.
        switch (msg.what) {
            // Unregistering and clearing the id first means any late callbacks for this job are
            // ignored.
            case DOWNLOAD_FAILD:
                LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);
                download_task_id = "";
                handleDownloadFailed("下载失败啦");
                break;

            // The bar is shown at 100% before the dialog closes and the installer opens the saved
            // file.
            case DOWNLOAD_SUCCESS:
                LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);
                download_task_id = "";

                updateProgress(100);
                dialog.dismiss();
                installAPK(apk_file_path);
                break;

            case DOWNLOAD_UPDATE_PROGRESS:
                updateProgress(msg.arg1);
                break;
        }

        // Returning true marks every message as consumed, known or not.
        return true;
    }


    /*安装apk文件*/
    protected void installAPK(String path) {
        // path is the file the download job saved, apk_file_path.
        File file = new File(path);
        // Makes the file readable by other apps such as the package installer, which needs that on
        // the plain file Uri path.
        chmod("644", file.toString());
        Intent intent_install_apk = new Intent();
        intent_install_apk.setAction(Intent.ACTION_VIEW);
        intent_install_apk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(parentActivity, NavigationRouter.getInstance().fileProviderAuthority, file);
            intent_install_apk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent_install_apk.setDataAndType(apkUri, INSTALL_APK_DATATYPE);
        } else
            intent_install_apk.setDataAndType(Uri.fromFile(file), INSTALL_APK_DATATYPE);


        parentActivity.startActivity(intent_install_apk);
    }

    /**
     * Runs the shell chmod without waiting for it; any exception while launching it is logged and
     * swallowed.
     */
    protected void chmod(String permission, String path) {
        try {
            String command = "chmod " + permission + " " + path;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (Exception e) {
            Logger.log(LOG_TAG, Logger.getStackTraceString(e));
        }
    }

}
