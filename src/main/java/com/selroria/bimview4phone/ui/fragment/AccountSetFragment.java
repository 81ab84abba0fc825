/*
 * Runs the account page: it shows the signed-in user's names, role and portrait above a list of
 * five menu entries, checks for app updates and keeps the portrait in sync with the server. The
 * constructor registers listeners, creates the message handler and loads session and database
 * data, and onActivityCreated then builds the views and starts an update job whose event result
 * can trigger an upgrade prompt and a portrait download. Changing the portrait runs as a chain of
 * activity results: gallery or camera, then a crop, then an upload job whose result event calls
 * saveUserIcon. Download callbacks are passed through the handler before saveUserIcon or cleanup
 * runs, and downloadTaskId is the shared marker of a pending download.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.logaspectj.AccountLogGroup;
import com.selroria.bimview4phone.ui.activity.DownloadManageActivity;
import com.selroria.bimview4phone.ui.activity.OfflineTaskActivity;
import com.selroria.bimview4phone.ui.activity.SettingActivity;
import com.selroria.bimview4phone.ui.adapter.AccountSetAdapter;
import com.selroria.lbcommon.business.login.AccountSetEvent;
import com.selroria.lbcommon.business.update.CheckAppUpdateParam;
import com.selroria.lbcommon.business.upgrade.AppUpgradeService;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.download.LbDownloadMgrProxy;
import com.selroria.libmodulebridge.events.GetDynamicStateEvent;
import com.selroria.libmodulebridge.dynamicstate.DynamicStateManager;
import com.selroria.libmodulebridge.module.service.IMineService;
import com.selroria.libmodulebridge.router.ModuleNavigator;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.BitmapUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.UserAccount;
import com.selroria.mylubancommon.database.UserInfoDao;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.jobs.AccountSetUploadPhotoJob;
import com.selroria.mylubancommon.jobs.UpdateAccountUiJob;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 账户设置界面
 */
public class AccountSetFragment extends BVBaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        DynamicStateManager.CompanyNewsListener, FileDownloader.DownloadListener,
        Handler.Callback{

    /**
     * Base menu entry; onItemClick and findMenuIndex match entries on menuId, so the ids must stay
     * unique within the list.
     */
    public static class MenuItem {
        public int menuId = -1;
        public String title;
    }

    /**
     * Menu entry with an icon and optional badge text; refreshUnreadBadge writes the badge of the
     * offline-task entry and the adapter draws it.
     */
    public static class MenuItemWithBadge extends MenuItem {
        public int iconResId = -1;
        public String badgeText;
    }

    /**
     * Cached from SessionManager; realName is also the key used to find the user's database row
     * for the portrait file id.
     */
    private String realName;
    private String userRole;
    private String userName;
    /**
     * Server file id (MD5) of the portrait stored locally; compared with the server's MD5 to
     * decide whether a fresh download is needed.
     */
    private String userIconFileId;

    private ListView functionListView;
    private AccountSetAdapter functionAdapter;

    /**
     * Built once in initMenuItems and shared with the adapter, so badge changes are made on these
     * objects and then pushed with refresh.
     */
    private List<MenuItemWithBadge> menuItems;
    private AlertDialog portraitDialog;

    /**
     * Fixed file the camera writes to; read back when the camera result arrives and when rotation
     * is checked before cropping.
     */
    private String tempPhotoPath;

    /**
     * True when the image being cropped came from the camera, which is the only case where EXIF
     * rotation is read from tempPhotoPath.
     */
    private boolean cropFromCamera;


    /**
     * Set once an update check returns a result; forwarded to the settings screen so it can show
     * that an update exists.
     */
    private boolean hasUpdate;

    /**
     * The host activity cast to LbBaseActivity, needed for the busy indicator and the upgrade
     * service; it is null until initViews runs.
     */
    private LbBaseActivity hostActivity;

    /**
     * Moves download callbacks onto the looper of the thread that constructed the fragment before
     * any file or view work is done.
     */
    private Handler handler;

     /**
      * Id of the running portrait download; an empty string means none is pending, and
      * handleMessage ignores callbacks once it is empty.
      */
     private String downloadTaskId;

    /**
     * Final path of the portrait download; cleanupDownloadTemp derives the partial-file name from
     * it and then clears it.
     */
    private String portraitDownloadPath; // 头像下载的目标文件路径

    /**
     * Reads the user's names from the session, builds the menu, then looks up the portrait file id
     * in the user table by real name.
     */
    protected void initData() {
        try {
            realName = SessionManager.getInstance().getRealname();
            userRole = SessionManager.getInstance().getRoleName();
            userName = SessionManager.getInstance().getUsername();
            initMenuItems();

            // 获取用户头像FileId
            try {
                // Only the first row matching the real name is used; if none matches,
                // userIconFileId stays null and any server portrait counts as new.
                List<UserAccount> userAccounts = DaoManager.getInstance().getUserInfoDao().queryBuilder().where(UserInfoDao.Properties.RealName.eq(realName)).list();
                if (null != userAccounts && userAccounts.size() > 0)
                    userIconFileId = userAccounts.get(0).getUserIconFileID();
            } catch (Exception e) {
                Logger.error("AccountSetFragment", Logger.getStackTraceString(e));
            }
            // Set after the inner try so that a failed database lookup still leaves the camera
            // path in place for openCamera.
            tempPhotoPath = StorageHelper.getProjectPath() + "/tempPhote.jpg";
        } catch (Exception e) {
            Logger.error("garin", "initData failed!", e);
        }
    }

    /**
     * Builds the five entries in display order: follow, customer service, downloads, offline
     * tasks, settings, each with an id that onItemClick switches on.
     */
    protected void initMenuItems() {
        menuItems = new ArrayList<MenuItemWithBadge>();

        {
            // 我的关注
            MenuItemWithBadge item = new MenuItemWithBadge();
            item.menuId = 13;
            item.title = AppContext.getContext().getString(R.string.MINE_FOLLOW);
            item.iconResId = R.drawable.setting_mine_attention_ic;
            menuItems.add(item);
        }
        {
            // 客服
            MenuItemWithBadge item = new MenuItemWithBadge();
            item.menuId = 14;
            item.title = AppContext.getContext().getString(R.string.MINE_CUSTOMERSERVICE);
            item.iconResId = R.drawable.setting_mine_customerservice;
            menuItems.add(item);
        }
        {
            // 下载管理
            MenuItemWithBadge item = new MenuItemWithBadge();
            item.menuId = 3;
            item.title = AppContext.getContext().getString(R.string.DOWNLOAD_MANAGER);
            item.iconResId = R.drawable.setting_file_manager_ic;
            menuItems.add(item);
        }
        {
            // 离线任务
            MenuItemWithBadge item = new MenuItemWithBadge();
            item.menuId = 12;
            item.title = AppContext.getContext().getString(R.string.OFFLINE_TASK);
            item.iconResId = R.drawable.setting_offline_task_ic;
            menuItems.add(item);
        }
        {
            // 设置
            MenuItemWithBadge item = new MenuItemWithBadge();
            item.menuId = 11;
            item.title = AppContext.getContext().getString(R.string.SETTING);
            item.iconResId = R.drawable.setting_ic;
            menuItems.add(item);
        }
    }

    /**
     * Registers with the event bus so that the onEventMainThread methods receive the update-check
     * and upload results.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_set, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered before the views are built so that download callbacks for this fragment are
        // received; onDestroy removes the observer again.
        LbDownloadMgrProxy.getFileDownloadJobMgr().addObserver(this);

        try {
            initViews();
            requestUpdateInfo();
        } catch (Exception e) {
            Logger.error("garin", "exception occurs on onActivityCreated!", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);
        DynamicStateManager.getInstance().removeListener(this);
        // Cancels any portrait download still running so its callbacks do not touch the fragment
        // after it is destroyed.
        cancelPortraitDownload();
    }

    /**
     * Binds the portrait, menu list and name labels from the activity's view tree, so it needs the
     * fragment's layout to be attached already.
     */
    protected void initViews() {

        hostActivity = (LbBaseActivity )getActivity();

        final Activity activity = getActivity();

        ImageView portrait = activity.findViewById(R.id.account_set_head_image);
        portrait.setOnClickListener(this);
        // Shows the cached userpic.jpg if one exists; without it the image view keeps whatever its
        // layout sets.
        String path = getPortraitPath();
        if (null != path) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            portrait.setImageBitmap(bitmap);
        }

        functionListView = activity.findViewById(R.id.account_set_function_list);
        functionAdapter = new AccountSetAdapter(getActivity(), R.layout.listitem_account_set, menuItems);
        functionListView.setAdapter(functionAdapter);
        functionListView.setOnItemClickListener(this);

        LinearLayout rootLyt = activity.findViewById(R.id.account_set_parent);
        // Returning true consumes every touch on the root layout so touches do not fall through to
        // views lying underneath the fragment.
        rootLyt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 为沉浸式状态栏的高度设置留出高度
        final LinearLayout topLayout = activity.findViewById(R.id.llyt_mine_top);
        // Posted so the status-bar padding is applied once the layout is ready, leaving room for
        // the immersive status bar.
        topLayout.post(new Runnable() {
            @Override
            public void run() {
                int statusBarHeight = DensityUtil.getStatusBarHeight(activity);
                topLayout.setPadding(0, statusBarHeight, 0, 0);
            }
        });

        refreshUserInfo();
    }

    /**
     * Reloads the three names from the session and writes them to the labels; it can be called
     * from outside whenever the session changes.
     */
    public void refreshUserInfo() {

        // A null adapter means initViews has not run yet and the labels cannot be found, so the
        // call does nothing.
        if (null == functionAdapter) return;

        realName = SessionManager.getInstance().getRealname();
        userRole = SessionManager.getInstance().getRoleName();
        userName = SessionManager.getInstance().getUsername();

        TextView realNameTv = getActivity().findViewById(R.id.account_set_realname);
        TextView userRoleTv = getActivity().findViewById(R.id.account_set_user_role);
        TextView userNameTv = getActivity().findViewById(R.id.account_set_userName);

        // Falls back to the user name when no real name is set, so the headline label is never
        // left empty while a user name exists.
        realNameTv.setText(TextUtils.isEmpty(realName) ? userName : realName);
        userRoleTv.setText(userRole);
        userNameTv.setText(userName);
    }

    /**
     * Returns the cached portrait path only when the file exists, so callers treat null as "no
     * local portrait".
     */
    protected String getPortraitPath() {
        String path = StorageHelper.getProjectPath() + "/userpic.jpg";
        if (!FileUtil.fileExists(path)) {
            return null;
        }
        return path;
    }

    /**
     * Starts a background job that checks for an app update and fetches the portrait metadata,
     * using the session's user name and login password; its result arrives in onEventMainThread.
     */
    private void requestUpdateInfo() {
        AccountSetEvent.UpdateUIArg arg = new AccountSetEvent.UpdateUIArg();

        arg.checkAppUpdatArg = BvPhoneTool.createUpdateArg(SessionManager.getInstance().getUsername(),
                SessionManager.getInstance().getLoginParam().password);

        UpdateAccountUiJob job = new UpdateAccountUiJob(arg);
        startJob(job);
    }

    /**
     * Handles the update job result: a failed or null result is only logged, otherwise the upgrade
     * and the portrait are handled independently.
     */
    public void onEventMainThread(final AccountSetEvent.UpdateUIResult res) {

        if (null == res || !res.success) {
            // 更新错误
            Logger.warn("AccountSetFragment", "asyUpdateUI faild");
        } else {
            if (null != res.updateRes) {
                final CheckAppUpdateParam.CheckAppUpdateRes updateCheckRes = res.updateRes;
                hasUpdate = true;

                // The upgrade prompt is delayed one second on the main handler and uses
                // hostActivity, which initViews has set by then on the normal path.
                AppContext.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) { //企业版

                            int entpVersoinCode = AppPackageUtils.versionToInt(updateCheckRes.version);

                            // When an enterprise update at or below version code 40501 is older than
                            // an installed cloud build, the update is marked as a downgrade and
                            // the cloud package is offered for uninstall.
                            if (entpVersoinCode <= 40501) {
                                String versionName = AppPackageUtils.getAppVersionName(getActivity(), ProductType.CLOUD);

                                if (null != versionName) {
                                    int cloudVersionCode = AppPackageUtils.versionToInt(versionName);
                                    if (cloudVersionCode > entpVersoinCode) { //这种情况表明此时手机中同时存在有云版本和企业版
                                        updateCheckRes.degrade = true;
                                        updateCheckRes.uninstallApk = String.format("package:%s", "com.selroria.bimview4phone");
                                    }
                                }
                            }
                        }

                        // Hands the possibly adjusted result, with degrade and uninstallApk set,
                        // to the upgrade service together with the user data directory.
                        AppUpgradeService.doUpgrade(hostActivity, updateCheckRes, StorageHelper.getUserDataPath());
                    }
                }, 1000);
            }

            if (null != res.portraiDownloadInfo) {
                // Downloads only when the server gives an MD5 and either no local portrait exists
                // or the MD5 differs from the stored file id, e.g. server "ab12" with stored
                // "ab12" and userpic.jpg present means no download.
                if (null != res.portraiDownloadInfo.fileMD5 &&
                        (getPortraitPath() == null ||
                                !res.portraiDownloadInfo.fileMD5.equals(userIconFileId))) {

                    downloadPortrait(res.portraiDownloadInfo);
                }
            }
        }
    }

    @Override
    public void onCompanyNews(GetDynamicStateEvent.CompanyNewsRes res) {
        if (null != res.list && !res.list.isEmpty()) {
            int count = 0;
            for (GetDynamicStateEvent.CoEnterpriseInfo info : res.list) {
                if (info.enterpriseId == SessionManager.getInstance().getCurrentEnterpriseId()) {
                    continue;
                }
                count += (info.coCount + info.trendsCount);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUnreadBadge();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshUnreadBadge();
        }
    }

    /**
     * 下载用户头像
     */
    protected void downloadPortrait(FileMetaInfo fileMeta) {

        // Each download goes to a new random file name, so a partial download never overwrites the
        // current userpic.jpg.
        String fileFinalPath = StorageHelper.getProjectPath() + "/" + UUID.randomUUID().toString() + ".jpg";

        // When the server sends no UUID, the MD5 is used as the file key instead.
        if (null == fileMeta.fileUUID || fileMeta.fileUUID.isEmpty()) fileMeta.fileUUID = fileMeta.fileMD5;

        FileKeyInfo fileKey = new FileKeyInfo();
        fileKey.fileUUID = fileMeta.fileUUID;
        fileKey.fileType = fileMeta.fileType;

        FileInfo fileInfo = new FileInfo();
        fileInfo.fileMetaInfo = fileMeta;
        fileInfo.fileKeyInfo = fileKey;
        fileInfo.finalFileName = fileFinalPath;

        // Observer is added again here; whether a repeated add is harmless depends on the download
        // manager.
        LbDownloadMgrProxy.getFileDownloadJobMgr().addObserver(this);
        // The returned task id is what onSuccess and onFailed compare against to ignore downloads
        // started by others.
        downloadTaskId = LbDownloadMgrProxy.startDownloadJob(fileInfo);
        portraitDownloadPath = fileFinalPath;
        // If the job could not be started, any partial file for this path is removed right away.
        if (null == downloadTaskId || downloadTaskId.isEmpty()) {
            cleanupDownloadTemp("启动下载头像任务失败");
        }
    }

    /**
     * The only click handled is on the portrait, which opens the album/camera choice dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_set_head_image:
                showPortraitDialog();
                break;
        }
    }

    /**
     * Request codes form the portrait chain: 0 is the gallery pick, 1 the camera capture and 2 the
     * crop; any result other than OK ends the chain.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            // The gallery returns the chosen image URI in the intent data; it is cropped without
            // any rotation handling.
            case 0:
                if (null != data) {
                    final Uri imageUri = data.getData();
                    cropFromCamera = false;
                    cropImage(imageUri);
                }
                break;
            // The camera wrote to tempPhotoPath through EXTRA_OUTPUT and returns no data, so the
            // URI is rebuilt from that path.
            case 1:
                if (null == tempPhotoPath) {
                    Toast.makeText(getActivity(), "图片生成失败啦!", Toast.LENGTH_SHORT).show();
                    return;
                }

                File photo = new File(tempPhotoPath);
                Uri uri = null;
                // From API 24 plain file URIs cannot be shared with other apps, so a FileProvider
                // URI is used, with the authority picked by product type to match the one
                // openCamera used.
                if (Build.VERSION.SDK_INT >= 24) {
                    String authority = AppPackageUtils.getProductType() == ProductType.CLOUD ? "com.selroria.bimview4phone.FileProvider" : "com.selroria.bimview4phone.entp.FileProvider";
                    uri = FileProvider.getUriForFile(requireActivity(), authority, photo);
                } else {
                    uri = Uri.parse("file://" + tempPhotoPath);
                }
                cropFromCamera = true;
                cropImage(uri);
                break;
            // The crop result carries the cropped bitmap as an extra, read by handleCropResult.
            case 2:
                if (null != data) {
                    handleCropResult(data);
                }
                break;
        }
    }

    // 选择事件
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The switch is on the entry's menuId rather than its position, so the list order can
        // change without breaking navigation.
        AccountSetFragment.MenuItem item = (AccountSetFragment.MenuItem) adapterView.getItemAtPosition(i);
        switch (item.menuId) {
            case 13: {
                ModuleNavigator.openMineFollowActivity();
                break;
            }
            case 14: {
                IMineService service = ServiceLocator.getMineService();
                if (null != service) {
                    service.a();
                }
                break;
            }
            case 3: {
                Intent intent = new Intent(getActivity(), DownloadManageActivity.class);
                startActivity(intent);

                String action = ProjectLogService.OperationType.DOWNLOAD_MANAGER.getLabel();
                collectLog(action, -1);
                break;
            }
            // Passes hasUpdate to the settings screen inside a bundle stored under the extra key
            // "key_setting_extra".
            case 11: {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_has_update", hasUpdate);
                intent.putExtra("key_setting_extra", bundle);

                startActivity(intent);
                break;
            }
            case 12: {
                String action = ProjectLogService.OperationType.OFFLINE_TASK.getLabel();
                collectLog(action, -1);

                Intent intent = new Intent(getActivity(), OfflineTaskActivity.class);
                startActivity(intent);
                break;
            }
        }
    }


    // 裁剪后的回调
    private void handleCropResult(Intent data) {
        // Because the crop asked for return-data, the cropped image arrives as the "data" extra; a
        // missing bundle, a missing bitmap or a failed upload each show the same error toast.
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            if (null != photo) {
                try {
                    uploadPortrait(photo);
                } catch (Exception e) {
                    e.printStackTrace();
                    showError();
                }
            } else {
                showError();
            }
        } else {
            showError();
        }
    }

    private void showError() {
        Toast.makeText(hostActivity, "ERROR", Toast.LENGTH_LONG).show();
    }

    /**
     * 上传头像
     */
    private void uploadPortrait(Bitmap photo) {
        // Writes the bitmap to a uniquely named JPEG, which the upload job reads and which
        // saveUserIcon later renames to userpic.jpg on success.
        String filePath = StorageHelper.getProjectPath() + "/" + UUID.randomUUID().toString() + ".jpg";
        BitmapUtil.saveBitmap(photo, filePath, Bitmap.CompressFormat.JPEG);

        AccountSetEvent.UploadPhotoArg arg = new AccountSetEvent.UploadPhotoArg();
        arg.userName = SessionManager.getInstance().getUsername();
        arg.tempFilePath = filePath;
        AccountSetUploadPhotoJob job = new AccountSetUploadPhotoJob(arg);
        startJob(job);

        // The busy indicator stays up until the upload result event dismisses it.
        hostActivity.showBusyIndicator("正在保存头像", null);
    }


    /**
     * On success the uploaded temp file becomes the new portrait under the returned MD5; on
     * failure the temp file is deleted and a toast is shown.
     */
    public void onEventMainThread(AccountSetEvent.UploadPhotoRes res) {
        hostActivity.dismissBusyIndicator();

        if (res != null && res.success) {
            saveUserIcon(res.tempFilePath, res.fileMd5);
        } else {
            Logger.error("AccountSetFragment", "asyUploadPhoto faild");
            FileUtil.deleteFile(res.tempFilePath);
            Toast.makeText(hostActivity, "头像上传失败啦", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Makes the given file the current portrait: updates the database file id, replaces
     * userpic.jpg, then shows it; both an upload and a finished download end here.
     */
    protected void saveUserIcon(String filePath, String fileId) {
        // Stops any pending download first, so an older server portrait cannot replace the one
        // being saved now.
        cancelPortraitDownload();
        try {
            UserInfoDao userInfoDao = DaoManager.getInstance().getUserInfoDao();
            // Finds the user row by real name, the same key initData uses; if no row matches, the
            // files are still replaced.
            List<UserAccount> targetUsers = userInfoDao.queryBuilder().where(UserInfoDao.Properties.RealName.eq(realName)).list();
            UserAccount targetUser = (null == targetUsers || targetUsers.isEmpty()) ? null : targetUsers.get(0);

            if (null != targetUser) {
                targetUser.setUserIconFileID(fileId);
                userInfoDao.update(targetUser);
            }
        } catch (Exception e) {
            Logger.error("AccountSetFragment", Logger.getStackTraceString(e));
            // On a database error nothing on disk is changed, so the old portrait and the new temp
            // file both stay.
            return;
        }

        // The old portrait is deleted and the leftover camera capture removed before the new file
        // takes the fixed name userpic.jpg.
        String oldPhotoPath = getPortraitPath();
        if (oldPhotoPath != null && !oldPhotoPath.isEmpty()) {
            FileUtil.deleteFile(oldPhotoPath);
        }

        String tempPhotoPath = StorageHelper.getProjectPath() + "/tempPhote.jpg";
        if (FileUtil.fileExists(tempPhotoPath)) {
            FileUtil.deleteFile(tempPhotoPath);
        }

        String newPhotoPath = StorageHelper.getProjectPath() + "/userpic.jpg";
        FileUtil.renameFile(filePath, newPhotoPath);

        // Keeps the in-memory id in step with the database so the next server check compares
        // against the new MD5.
        userIconFileId = fileId;

        Bitmap bitmap = BitmapFactory.decodeFile(newPhotoPath);
        ImageView portrait = hostActivity.findViewById(R.id.account_set_head_image);
        portrait.setImageBitmap(bitmap);
    }

    /**
     * 从相册选择头像
     */
    private void openGalleryPicker() {
        // Result comes back to onActivityResult with request code 0.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 0);
    }

    /**
     * 拍照生成头像
     */
    private void openCamera() {
        // Needs tempPhotoPath, which initData sets; the capture is written there and read back
        // under request code 1.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = new File(tempPhotoPath);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= 24) {
            String authority = AppPackageUtils.getProductType() == ProductType.CLOUD ? "com.selroria.bimview4phone.FileProvider" : "com.selroria.bimview4phone.entp.FileProvider";
            uri = FileProvider.getUriForFile(requireActivity(), authority, photo);
            // The read grant plus a FileProvider URI lets the camera app reach the file on API 24
            // and above.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            uri = Uri.parse("file://" + tempPhotoPath);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        intent.putExtra("orientation", 0);
        startActivityForResult(intent, 1);
    }


    /**
     * 显示头像对话框
     */
    private void showPortraitDialog() {
        // The dialog is built once and reused; later calls only reshow it if it is hidden.
        if (null == portraitDialog) {
            portraitDialog = new AlertDialog.Builder(hostActivity)
                    .setTitle(R.string.select_portrait)
                    .setPositiveButton(R.string.sys_tips_take_album, new AlbumPickListener())
                    .setNegativeButton(R.string.sys_tips_take_photo, new CameraPermissionListener())
                    .setCancelable(true)
                    .show();

            portraitDialog.setCanceledOnTouchOutside(true);

        } else if (!portraitDialog.isShowing()) {
            portraitDialog.show();
        }

        // 记录上传头像事件
        String action = ProjectLogService.OperationType.SET_HEAD.getLabel();
        // Every opening of the dialog is logged as a set-head operation, whether or not a portrait
        // is then changed.
        collectLog(action, -1);
    }

    /**
     * 隐藏头像对话框
     */
    private void dismissPortraitDialog() {
        if (null != portraitDialog && portraitDialog.isShowing()) {
            portraitDialog.dismiss();
        }
    }
    
    /**
     * Opens the gallery and closes the choice dialog.
     */
    private class AlbumPickListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {
            openGalleryPicker();
            dismissPortraitDialog();
        }
    }
    
    /**
     * Asks for the camera permission at runtime before opening the camera; on denial it explains
     * the need and offers a button to the system settings.
     */
    private class CameraPermissionListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {
            AndPermission.with(requireActivity())
                    .runtime()
                    .permission(Manifest.permission.CAMERA)
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            openCamera();
                            dismissPortraitDialog();
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            String content = String.format("%sApp需要调用摄像头，请到系统设置中进行设置", "示例");
                            new AlertDialog.Builder(requireActivity()).setTitle("提示")
                                    .setMessage(content)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton("知道了", null)
                                    .show()
                                    .setCanceledOnTouchOutside(true);
                        }
                    })
                    .start();
        }
    }


    /**
     * 裁剪头像
     */
    private void cropImage(final Uri uri) {

        // 根据图片的Exif方向信息调整图片方向
        int degrees = cropFromCamera ? BitmapUtil.readRotationDegree(tempPhotoPath) : 0;

        // When the camera image carries an EXIF rotation, a rotated copy is made and cropped
        // instead, so the crop shows the photo upright.
        final Uri newUri;
        if (degrees > 0) {
            Pair<Integer, Integer> screenSize = DensityUtil.getScreenSize(hostActivity);
            // Decodes a copy scaled down towards the screen size, keeping memory small before the
            // rotation copies the bitmap.
            Bitmap sampledBitmap = BitmapUtil.decodeSampledBitmap(tempPhotoPath, screenSize.first, screenSize.second);
            Bitmap rotatedBitmap = BitmapUtil.rotateBitmap(sampledBitmap, degrees);
            sampledBitmap.recycle();
            // The rotated bitmap is stored in the media store so the crop activity can open it by
            // URI.
            newUri = Uri.parse(MediaStore.Images.Media.insertImage(hostActivity.getContentResolver(), rotatedBitmap, null, null));
        } else {
            newUri = uri;
        }

        // Asks the system crop activity for a square 1:1 crop scaled to 128 by 128 pixels.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(newUri, "image/*");//设置要裁剪的目标资源地址
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 128);
        intent.putExtra("outputY", 128);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        // return-data makes the crop send the bitmap back in the result intent rather than writing
        // a file; handleCropResult relies on this.
        intent.putExtra("return-data", true);
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivityForResult(intent, 2);
    }



    // 文件下载回调

    @Override
    public void onProgress(String taskId, int progress) {


    }

    /**
     * Ignores other tasks and posts the result as message 1, packing the task id and file info
     * into an Intent.
     */
    @Override
    public void onSuccess(String taskId, FileInfo fileInfo) {
        if (taskId.equals(downloadTaskId)) {
            Intent intent = new Intent();
            intent.putExtra("taskId", taskId);
            intent.putExtra("fileInfo", fileInfo);
            Message message = new Message();
            message.what = 1;
            message.obj = intent;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onFailed(String taskId, String errMsg) {
        // Ignores other tasks and posts the failure as message 0 with the error text.
        if (taskId.equals(downloadTaskId)) {
            Intent intent = new Intent();
            intent.putExtra("taskId", taskId);
            intent.putExtra("errMsg", errMsg);
            Message message = new Message();
            message.what = 0;
            message.obj = intent;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onCancel(String taskId) {

    }

    @Override
    public void onApplyDownloadSuccess(String s, FileMetaInfo fileMetaInfo) {

    }

    /**
     * Runs the download outcome on the handler's looper: 0 cleans up the partial file, 1 saves the
     * downloaded file as the portrait, and either case clears downloadTaskId; an empty id means
     * the download was cancelled or already handled, so the message is reported as not handled.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 0:
                if (!downloadTaskId.isEmpty()) {
                    Intent intent = (Intent) message.obj;

                    cleanupDownloadTemp(intent.getStringExtra("errMsg"));
                    downloadTaskId = "";
                } else {
                    return false;
                }
                break;
            case 1:
                if (!downloadTaskId.isEmpty()) {
                    Intent intent = (Intent) message.obj;

                    FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
                    // The downloaded file's MD5 becomes the stored file id, so the next check sees
                    // the portrait as current.
                    saveUserIcon(fileInfo.finalFileName, fileInfo.fileMetaInfo.fileMD5);
                    downloadTaskId = "";
                } else {
                    return false;
                }
                break;
        }

        return true;
    }


    /**
     * Cancels the tracked download through the manager and clears the id so that its late
     * callbacks are ignored.
     */
    protected void cancelPortraitDownload() {
        if (!downloadTaskId.isEmpty()) {
            LbDownloadMgrProxy.getFileDownloadJobMgr().cancel(new String[]{downloadTaskId});
            downloadTaskId = "";
        }
    }

    /**
     * Deletes the partial file of the portrait download, e.g. "/proj/x.jpg" gives
     * "/proj/x.jpg.tmp", then forgets the path so a second call does nothing.
     */
    protected void cleanupDownloadTemp(String errMsg) {
        if (null == portraitDownloadPath || portraitDownloadPath.isEmpty()) return;

        String tempFilePath = portraitDownloadPath + ".tmp";

        FileUtil.deleteFile(tempFilePath);

        portraitDownloadPath = null;
    }




    static {
        // Builds the join point descriptions when the class loads, before any instance can call
        // collectLog.
        initJoinPoints();
    }

    /**
     * Describes collectLog with no parameters; it is only assigned here.
     */
    private static org.aspectj.lang.JoinPoint.StaticPart collectLogJoinPoint;

    private static void initJoinPoints() {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("AccountSetFragment.java", AccountSetFragment.class);

        // operation log
        collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.fragment.AccountSetFragment", "", "", "", "void"), 817);
        collectLogWithArgsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.fragment.AccountSetFragment", "java.lang.String:long", "function:size", "", "void"), 820);
    }

    /**
     * Declared after the static block without an initializer, so the value set in initJoinPoints
     * is kept; adding "= null" here would reset it after the block runs.
     */
    private static org.aspectj.lang.JoinPoint.StaticPart collectLogWithArgsJoinPoint;

    /**
     * Wraps this call as a join point carrying the action and size, and hands it to the account
     * log group to record the operation.
     */
    private void collectLog(String action, long size) {
        org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(collectLogWithArgsJoinPoint, this, this, action, org.aspectj.runtime.internal.Conversions.longObject(size));
        AccountLogGroup.getInstance().logOperation(joinPoint, action, size);
    }

    /**
     * Shows the number of stored offline points on the offline-task entry, e.g. 0 gives no badge,
     * 7 gives "7" and 150 gives "99+"; runs on resume and whenever the fragment becomes visible
     * again.
     */
    protected void refreshUnreadBadge() {
        int unreadCount = AppHelper.loadOfflinePoints().size();
        String badgeText;
        if (unreadCount > 99) {
            badgeText = "99+";
        } else {
            badgeText = "" + unreadCount;
        }
        if (badgeText.equals("0"))
            badgeText = "";
        int menuIndex;
        // The offline-task entry is found by its id 12 rather than by its position in the list.
        menuIndex = findMenuIndex(menuItems, 12);
        MenuItemWithBadge item = menuItems.get(menuIndex);
        item.badgeText = badgeText;
        functionAdapter.refresh(menuItems);
    }

    /**
     * Linear search for the first entry with the id; returns -1 when none matches.
     */
    private int findMenuIndex(List<MenuItemWithBadge> menuItems, int menuId) {
        int index = -1;
        for (int i = 0; i < menuItems.size(); ++i) {
            if (menuItems.get(i).menuId == menuId) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * Registers for company news and builds the data the views need, so all of this happens before
     * any view exists.
     */
    public AccountSetFragment() {
        DynamicStateManager.getInstance().addListener(this);
        // The handler uses this fragment's handleMessage and the looper of the constructing
        // thread.
        handler = new Handler(this);

        // Starts as empty so the isEmpty checks in cancelPortraitDownload and handleMessage work
        // before any download starts.
        downloadTaskId = "";

        initData();
    }

}
