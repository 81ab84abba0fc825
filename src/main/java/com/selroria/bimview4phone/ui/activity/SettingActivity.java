/*
 * Builds and drives the settings screen, a list of rows covering cache size, the no-Wi-Fi download
 * size limit, GPS, do-not-disturb, feedback, user agreement, update check and logout. Row taps and
 * adapter callbacks start background jobs. Their results come back through the onEventMainThread
 * handlers, which write into the matching row's value and refresh the adapter. The cache size is
 * measured on an AsyncTask, and when free disk space is under 1 GB it prompts once to clear the
 * cache. Logout runs as a chain: push account removal and a support-channel job first, whose
 * result event then starts the actual logout job.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.logaspectj.AccountLogGroup;
import com.selroria.bimview4phone.events.UserConfigEvent;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.include.IBimServiceImpl;
import com.selroria.bimview4phone.jobs.ClearCacheJob;
import com.selroria.bimview4phone.jobs.GetUserConfigJob;
import com.selroria.bimview4phone.jobs.SetUserConfigJob;
import com.selroria.bimview4phone.ui.adapter.SettingAdapter;
import com.selroria.bimview4phone.ui.fragment.AccountSetFragment;
import com.selroria.lbcommon.business.login.AccountSetEvent;
import com.selroria.lbcommon.business.login.AccountSetLogoutJob;
import com.selroria.lbcommon.business.update.CheckAppUpdateJob;
import com.selroria.lbcommon.business.update.CheckAppUpdateParam;
import com.selroria.lbcommon.business.upgrade.AppUpgradeService;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DeviceUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.events.PushEntity;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.jobs.SetSupportChannelJob;
import com.selroria.mylubancommon.network.RestUtil;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.activity.SoftwareProtocolActivity;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.util.AppPrefs;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that owns the settings list; it also implements the adapter's no-disturb callback, so
 * the toggle inside a row reaches onNoDisturbToggled.
 */
public class SettingActivity extends MyLubanBaseActivity implements
        SettingAdapter.OnNoDisturbListener
{
    /**
     * Menu ids identify each row; click handling, listeners and result handlers locate a row by
     * its id through findItemPosition rather than by a fixed index.
     */
    private static final int MENUID_CLEAR_CACHE = 2;
    private static final int MENUID_GPS = 4;
    private static final int MENUID_SIZE_CONFIG = 5;

    private static final int MENUID_FEEBBACK = 6;
    private static final int MENUID_USER_AGREEMENT = 7;
    private static final int MENUID_CHECK_UPDATE = 8;

    private static final int MENUID_LOGOUT = 9;

    private static final int MENUID_NO_DISTURB = 10;

    /**
     * List row model: the base menu item plus a loosely typed value the adapter shows, whose type
     * depends on the row: a formatted size String on the cache row after updateCacheSize, the
     * Integer limit on the size row, the String "true" or "false" for do-not-disturb and a Boolean
     * on the update row.
     */
    public static final class SettingItem extends AccountSetFragment.MenuItem
    {
        public Object value;
    }

    private ListView listView;
    private TopBar topBar;

    private SettingAdapter adapter;
    /**
     * Backing list handed to the adapter; handlers mutate its items in place and then call
     * notifyDataSetChanged.
     */
    private List<SettingItem> items = new ArrayList<SettingItem>();
    /**
     * Reused parameter map for SetUserConfigJob; saveBlockStatus clears it before each save.
     */
    private Map<String, String> configParams;

    /**
     * Last known cache size in bytes; initItems sets it to -1 so that the first updateCacheSize(0)
     * still counts as a change.
     */
    private long cacheSize;
    /**
     * Do-not-disturb state as last reported by a successful config result; the toggle always asks
     * for its opposite.
     */
    private boolean blockStatus;
    /**
     * Stops a second CacheSizeTask from starting while one is still running; cleared in
     * onCacheSizeLoaded.
     */
    private boolean cacheLoading = false;

    /**
     * Returning true opts this activity into event delivery, which the onEventMainThread handlers
     * below rely on to receive job results.
     */
    @Override
    protected boolean shouldRegisterEventBus()
    {
        return true;
    }

    @Override
    protected void bindView()
    {
        super.bindView();
        setContentView(R.layout.fragment_setting);
        listView = (ListView) findViewById(R.id.lv_setting);
        topBar = (TopBar) findViewById(R.id.topbar);
        initTopBar();
    }

    private void initTopBar()
    {
        // The first top-bar button acts as back and simply closes the activity.
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener()
        {
            @Override
            public void onClick()
            {
                SettingActivity.this.finish();
            }
        });
        // The title "设置" means Settings; the first button uses the back-arrow selector.
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "设置",
                R.drawable.topbar_bg2);
    }

    private void initItems()
    {
        // Each build starts with a fresh map and a -1 cache size; see initCacheInfo for why -1
        // matters.
        configParams = new HashMap<String, String>();
        cacheSize = -1;
        SettingItem clearCache = new SettingItem();
        clearCache.menuId = MENUID_CLEAR_CACHE;
        clearCache.title = AppContext.getContext().getString(
                R.string.CLEAR_CACHE);
        clearCache.value = items.add(clearCache);

        // The size-limit row starts from the stored preference and later changes through the
        // adapter's download-limit callback, not through a click.
        SettingItem noWifiConfig = new SettingItem();
        noWifiConfig.menuId = MENUID_SIZE_CONFIG;
        noWifiConfig.title = AppContext.getContext()
                .getString(R.string.NOWIFY_FILE_DOWNLOAD_TIP_FILE_SIZE);
        noWifiConfig.value = AppPrefs.getNoWifiFileLimitSize();
        items.add(noWifiConfig);

        SettingItem gps = new SettingItem();
        gps.menuId = MENUID_GPS;
        gps.title = AppContext.getContext().getString(
                R.string.GPS_LOCATION);
        items.add(gps);

        // Starts as "false" and is overwritten once GetUserConfigJob reports the stored value.
        SettingItem noDisturb = new SettingItem();
        noDisturb.menuId = MENUID_NO_DISTURB;
        noDisturb.value = "false";
        noDisturb.title = AppContext.getContext().getString(
                R.string.NO_DISTURB);
        items.add(noDisturb);

        SettingItem feedback = new SettingItem();
        feedback.menuId = MENUID_FEEBBACK;
        feedback.title = AppContext.getContext()
                .getString(R.string.FEEDBACK);
        items.add(feedback);

        SettingItem userAgreement = new SettingItem();
        userAgreement.menuId = MENUID_USER_AGREEMENT;
        userAgreement.title = AppContext.getContext().getString(
                R.string.USER_AGREEMENT);
        items.add(userAgreement);

        SettingItem update = new SettingItem();
        update.menuId = MENUID_CHECK_UPDATE;
        update.title = AppContext.getContext().getString(
                R.string.CHECK_UPDATE);
        // Shows whether a newer version is already known to the session, before any check is run
        // on this screen.
        update.value = SessionManager.getInstance().hasNewVersion();
        items.add(update);

        SettingItem logout = new SettingItem();
        logout.menuId = MENUID_LOGOUT;
        logout.title = AppContext.getContext()
                .getString(R.string.LOGOUT);
        items.add(logout);

    }

    @Override
    protected void initView()
    {
        // Order matters: items must exist before the adapter wraps them, and the adapter and list
        // must be set before initCacheInfo and initSizeListener use them.
        initItems();
        initListView();
        initCacheInfo();
        initSizeListener();
        loadUserConfig();
    }

    private void initListView()
    {
        adapter = new SettingAdapter(this, items);
        adapter.setNoDisturbListener(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // Dispatch on the row's menu id; rows without a case here, such as the size limit
                // and do-not-disturb, react through adapter listeners instead.
                SettingItem si = (SettingItem) parent
                        .getItemAtPosition(position);
                switch (si.menuId)
                {
                case MENUID_CLEAR_CACHE:
                {
                    // A tap on the cache row asks for confirmation before clearing.
                    clearCache(true);
                    break;
                }
                case MENUID_FEEBBACK:
                    openFeedback();
                    break;
                case MENUID_USER_AGREEMENT:
                    openUserAgreement();
                    break;

                case MENUID_CHECK_UPDATE:
                    checkUpdate();
                    break;

                case MENUID_LOGOUT:
                    logout();
                    break;
                }
            }
        });
    }

    private void initCacheInfo()
    {
        // Because initItems set cacheSize to -1, passing 0 counts as a change: the cache row text
        // becomes empty and no disk tip is shown, since the size is not above 0. The real size
        // then arrives from the background task.
        updateCacheSize(0); // Reset first
        loadCacheSizeAsync();
    }

    private void initSizeListener()
    {
        // Fires when the user picks a limit inside a row. Only the size-config row reacts: it
        // saves the value to preferences and rewrites the visible second text directly instead of
        // calling notifyDataSetChanged.
        adapter.setDownloadLimitListener(new SettingAdapter.OnDownloadLimitListener()
        {
            @Override
            public void onDownloadLimitChanged(int position, int size)
            {
                SettingItem settingItem = items.get(position);
                if(settingItem.menuId == MENUID_SIZE_CONFIG)
                {
                    AppPrefs.setNoWifiFileLimitSize(size);
                    settingItem.value = size;
                    //找到TextView
                    int head = listView.getFirstVisiblePosition();
                    // Child views are indexed from the first visible row, so the list position is
                    // shifted by head; for example, position 1 with head 0 is child 1.
                    View view = listView.getChildAt(position-head);
                    TextView textView = (TextView)view.findViewById(R.id.account_set_list_second_text);
                    String limit;
                    // Labels: 0 shows "始终" (always), anything above 20 shows "永不" (never), and 1
                    // to 20 show as a threshold, so 5 becomes ">5M".
                    if(size == 0)
                    {
                        limit = "始终";
                    }
                    else if(size > 20)
                    {
                        limit = "永不";
                    }
                    else
                    {
                        limit = String.format(">%dM", size);
                    }
                    textView.setText(limit);
                }

            }
        });
    }

    /**
     * Sums the sizes of the image cache, project file and project docs directories by walking them
     * on disk; the screen normally calls it from CacheSizeTask.
     */
    public static long getCacheSize()
    {
        long imageCache = FileUtil
                .getDirectorySize(StorageHelper.getImageCachePath());
        long projectCache = FileUtil.getDirectorySize(StorageHelper
                .getProjectFilePath());
        long docsCache = FileUtil.getDirectorySize(StorageHelper
                .getProjectDocsPath());
        return imageCache + projectCache + docsCache;
    }

    /**
     * Deletes the contents of the same three directories that getCacheSize measures.
     */
    public static void clearCacheFiles()
    {
        FileUtil.deleteRecursively(StorageHelper.getImageCachePath(), false);
        FileUtil.deleteRecursively(StorageHelper.getProjectFilePath(), false);
        FileUtil.deleteRecursively(StorageHelper.getProjectDocsPath(), false);
    }


    /**
     * Does nothing when the size is unchanged. Otherwise it stores the size and shows it formatted
     * on the cache row, with empty text for 0 or less, and may then raise the low-disk prompt.
     */
    protected void updateCacheSize(long size)
    {
        if (cacheSize != size)
        {
            cacheSize = size;
            String text = (cacheSize > 0) ? FileUtil
                    .formatFileSize(cacheSize) : "";

            // 更新listview数据
            int position = findItemPosition(items, MENUID_CLEAR_CACHE);
            // listView.getAdapter() returns the same adapter that initListView set.
            SettingItem item = (SettingItem) listView.getAdapter().getItem(
                    position);
            item.value = text;
            adapter.notifyDataSetChanged();

            // The tip only fires when the preference allows it and there is cache to clear.
            boolean showSpaceTips = AppPrefs.isDiskSpaceTipEnabled()
                    && cacheSize > 0;
            if (showSpaceTips)
            {
                // Dividing bytes by 1024 three times gives GB. Truncating to int turns 0.8 GB into
                // 0, which is below the 1 GB minimum and triggers the prompt, while 1.5 GB becomes
                // 1 and does not.
                final float freeSpaceGB = DeviceUtil.getFreeDiskSpace() / 1024.f / 1024.f
                        / 1024.f;
                float minSpaceGB = 1;
                int iFreeSpaceGB = (int) (freeSpaceGB);
                if (iFreeSpaceGB < minSpaceGB)
                {
                    // The preference is switched off before the dialog is shown, so the prompt
                    // appears at most once until something turns it back on.
                    AppPrefs.setDiskSpaceTipEnabled(false);
                    // The dialog is posted on the main handler with a 200 ms delay; its message
                    // asks whether to clear the cache because free space is under 1G.
                    AppContext.getMainHandler().postDelayed(new java.lang.Runnable()
                    {
                        @Override
                        public void run()
                        {
                            new AlertDialog.Builder(SettingActivity.this)
                                    .setTitle(
                                            getResources().getString(
                                                    R.string.prompt_title))
                                    .setMessage(
                                            String.format(
                                                    "您的剩余磁盘空间不足%dG，是否清理缓存？",
                                                    1))
                                    .setPositiveButton(
                                            R.string.confirm,
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which)
                                                {
                                                    // Passes false because this dialog already served as
                                                    // the confirmation.
                                                    clearCache(false);
                                                }
                                            }).setNegativeButton("取消", null)
                                    .show().setCanceledOnTouchOutside(true);
                        }
                    }, 200);
                }
            }
        }
    }


    /**
     * Starts a size scan unless one is running. The flag is set on the main thread right after
     * execute and cleared in onPostExecute, which also runs on the main thread.
     */
    public void loadCacheSizeAsync()
    {
        if (!cacheLoading)
        {
            new CacheSizeTask().execute(new String[0]);
            cacheLoading = true;
        }
    }

    /**
     * When confirmFirst is true, the user confirms in a dialog first. When it is false, the job starts
     * at once, because the low-space prompt already asked.
     */
    protected void clearCache(boolean confirmFirst)
    {
        // Logs the operation with the current cache size, which is computed here on the calling
        // thread by walking the directories. The log is written even if the user then cancels.
        collectLog(ProjectLogService.OperationType.CLEAR_CACHE.getLabel(),
                SettingActivity.getCacheSize());
        if (confirmFirst)
        {
            new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.prompt_title))
                .setMessage("清除后需要重新下载相关数据")
                .setPositiveButton("清除", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startClearCacheJob();
                    }
                })
                .setNegativeButton("取消", null)
                .show()
                .setCanceledOnTouchOutside(true);
        }
        else
        {
            startClearCacheJob();
        }
    }
    protected void startClearCacheJob()
    {
        // ClearCacheJob performs the deletion; the busy indicator stays up until the ClearCacheRes
        // handler dismisses it.
        startJob(new ClearCacheJob());
        showBusyIndicator("正在清理缓存", null);
    }

    /**
     * Result of ClearCacheJob. On success the cache row is blanked and cacheSize is set to 0
     * directly, bypassing updateCacheSize, so no disk-space tip runs. On failure the job's error
     * message is shown.
     */
    public void onEventMainThread(AccountSetEvent.ClearCacheRes res)
    {
        dismissBusyIndicator();
        if (res.success)
        {
            cacheSize = 0;

            // 更新listview数据
            int position = findItemPosition(items, MENUID_CLEAR_CACHE);
            SettingItem item = (SettingItem) adapter.getItem(position);
            item.value = "";
            adapter.notifyDataSetChanged();
        }
        else
        {
            Toast.makeText(SettingActivity.this, res.errMsg, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void openFeedback()
    {
        // A size of -1 is logged for operations that have no size, as are update check and user
        // agreement.
        collectLog(ProjectLogService.OperationType.FEEDBACK.getLabel(), -1);
        Intent intent = new Intent(SettingActivity.this, FeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * First step of logout: it clears operation logs, removes the push account and starts
     * SetSupportChannelJob(false). The logout job itself starts only when that job's result event
     * arrives.
     */
    protected void logout()
    {
        // 注销清空日志
        ProjectLogService.getInstance().clearAllLog();

        // The push account name depends on the product type: "<enterpriseId>_<username>" for
        // enterprise builds and "cloud_<username>" otherwise, so user "u1" in a non-enterprise
        // build becomes "cloud_u1".
        String account = AppPackageUtils.getProductType() == ProductType.ENTERPRISE ?
                SessionManager.getInstance().getCurrentEnterpriseId() + "_" + SessionManager.getInstance().getUsername() :
                "cloud_" + SessionManager.getInstance().getUsername();
        //注销tpush账号
        XGPushManager.delAccount(this, account, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object o, int i) {
                Logger.log("push", "delAccount XGPush success, data :" +
                        o + " ,flag : " + i);
            }

            @Override
            public void onFail(Object o, int i, String s) {
                Logger.log("push", "delAccount XGPush fail, data :" +
                        o + " ,errCode : " + i + " ,msg : " + s);
            }
        });

        startJob(new SetSupportChannelJob(false));
        showBusyIndicator("正在注销账号", null);
    }

    /**
     * Final step of logout. It dismisses the busy indicator from logout in both cases. Success
     * hands off to syncMylubanService, and failure shows a toast only when the error was not
     * already handled.
     */
    public void onEventMainThread(AccountSetEvent.LogoutRes res)
    {
        dismissBusyIndicator();
        if (res.isSucc)
        {
            IBimServiceImpl.getInstance().syncMylubanService();
        }
        else if (!res.isExceptionHandled)
        {
            Toast.makeText(this, res.getErrMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the logout job whatever the support-channel result was, which links the first logout
     * step to the final one.
     */
    public void onEventMainThread(PushEntity.SetSupportChannelResult result)
    {
        startJob(new AccountSetLogoutJob(new AccountSetEvent.LogoutArg()));
    }

    /**
     * Builds the update argument from the session's username and login password, then runs the
     * check under a busy indicator.
     */
    protected void checkUpdate()
    {
        collectLog(ProjectLogService.OperationType.CHECK_UPDATE.getLabel(), -1);
        CheckAppUpdateParam.CheckAppUpdatArg arg = BvPhoneTool
                .createUpdateArg(SessionManager.getInstance().getUsername(),
                        SessionManager.getInstance().getLoginParam().password);
        startJobWithBusyIndicator(new CheckAppUpdateJob(arg), "正在检查版本更新");
    }

    /**
     * Non-null data means a newer version exists. The flag is stored in the session and on the
     * update row. Enterprise builds with degrade set go to handleEnterpriseUpdate, and every other
     * update uses doUpgrade with the user data path.
     */
    public void onEventMainThread(AccountSetEvent.CheckAppUpdateResV2 res)
    {
        dismissBusyIndicator();
        if (res.success)
        {
            boolean needUpdate = (res.data != null);

            // 更新listview数据
            int position = findItemPosition(items, MENUID_CHECK_UPDATE);
            SessionManager.getInstance().setHasNewVersion(needUpdate);
            SettingItem item = (SettingItem) adapter.getItem(position);
            item.value = Boolean.valueOf(needUpdate);
            adapter.notifyDataSetChanged();

            if (needUpdate)
            {
                if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE && res.data.degrade)
                {
                    RestUtil.handleEnterpriseUpdate(this, res.data);
                } else
                {
                    AppUpgradeService.doUpgrade(SettingActivity.this, res.data,
                            StorageHelper.getUserDataPath());
                }
            }
            else
            {
                // "当前已是最新版本" tells the user the app is already up to date.
                Toast.makeText(SettingActivity.this, "当前已是最新版本",
                        Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(SettingActivity.this, res.errMsg, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    protected void openUserAgreement()
    {
        collectLog(ProjectLogService.OperationType.USER_ARGEEMENT.getLabel(),
                -1);
        Intent intent = new Intent(SettingActivity.this,
                SoftwareProtocolActivity.class);
        startActivity(intent);
    }

    /**
     * Linear search by menu id that returns -1 when no item matches; callers here only ask for ids
     * that initItems adds.
     */
    private int findItemPosition(List<SettingItem> list, int menuId)
    {
        for (int i = 0; i < list.size(); ++i)
        {
            SettingItem p = list.get(i);
            if (p.menuId == menuId)
            {
                return i;
            }

        }
        return -1;
    }

    // 免扰模式开关
    @Override
    public void onNoDisturbToggled()
    {
        // Asks for the opposite of the last confirmed state; blockStatus itself changes only when
        // SetConfigRes reports success.
        saveBlockStatus(!blockStatus);
    }

    private void saveBlockStatus(boolean isBlocked)
    {
        configParams.clear();
        // The flag is sent as the string "true" or "false" under the key "blockStatus".
        configParams.put("blockStatus", isBlocked ? "true" : "false");
        startJob(new SetUserConfigJob(configParams));
    }

    // 获取免扰状态
    private void loadUserConfig()
    {
        // Reads the stored do-not-disturb state; the answer arrives as UserConfigRes.
        startJob(new GetUserConfigJob(null));
    }

    /**
     * Copies the returned "blockStatus" string onto the row and sets blockStatus true only when it
     * equals "true" exactly. On failure it shows a toast unless the error was already handled.
     */
    public void onEventMainThread(UserConfigEvent.UserConfigRes res)
    {
        if (res.isSucc)
        {
            int position = findItemPosition(items, MENUID_NO_DISTURB);
            SettingItem item = (SettingItem) adapter.getItem(position);
            item.value = res.configMap.get("blockStatus");
            adapter.notifyDataSetChanged();
            blockStatus = item.value.equals("true");
        }
        else
        {
            if (!res.isExceptionHandled)
            {
                showToast("获取相关信息失败");
            }
        }
    }

    /**
     * On success both the row and blockStatus follow res.isSendMs and a success toast appears; on
     * failure only a failure toast appears and nothing else changes.
     */
    public void onEventMainThread(UserConfigEvent.SetConfigRes res)
    {
        if (res.isSucc)
        {
            int position = findItemPosition(items, MENUID_NO_DISTURB);
            SettingItem item = (SettingItem) adapter.getItem(position);
            item.value = res.isSendMs ? "true" : "false";
            blockStatus = res.isSendMs;
            adapter.notifyDataSetChanged();
            showToast("设置成功");
        }
        else
        {
            showToast("设置失败");
        }
    }

    // Woven operation-log advice runs before this method's body
    private void collectLog(String funcID, long size)
    {
        // Builds a join point for this call, with this activity as both this and target and the
        // two arguments, the long boxed. It passes that join point with the raw values to
        // AccountLogGroup.logOperation.
        org.aspectj.lang.JoinPoint jp = org.aspectj.runtime.reflect.Factory.makeJP(
                SettingActivity.joinPoint, this, this, funcID,
                org.aspectj.runtime.internal.Conversions.longObject(size));
        AccountLogGroup.getInstance().logOperation(jp, funcID, size);
    }

    /**
     * Static description of collectLog that every join point built in collectLog shares; assigned
     * once in the static block below.
     */
    private static final org.aspectj.lang.JoinPoint.StaticPart joinPoint;

    static
    {
        // Describes a method-execution join point for collectLog(String, long) returning void in
        // this class, with parameter names function and size.
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory(
                "SettingActivity.java", com.selroria.bimview4phone.ui.activity.SettingActivity.class);
        joinPoint = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("2", "collectLog",
                        "com.selroria.bimview4phone.ui.activity.SettingActivity",
                        "java.lang.String:long", "function:size", "", "void"),
                479);
    }

    /**
     * Raw AsyncTask that measures the cache off the main thread and delivers the result back on
     * it.
     */
    protected class CacheSizeTask extends AsyncTask
    {
        /*
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Object doInBackground(Object... params)
        {
            // loadCacheSizeAsync passes an empty String array, which the cast turns back into
            // String[]; computeCacheSize ignores it.
            return computeCacheSize((String[]) params);
        }

        /*
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Object result)
        {
            // onPostExecute runs on the main thread, so updating the list and clearing
            // cacheLoading here happen on the same thread as loadCacheSizeAsync.
            onCacheSizeLoaded((Long) result);
        }

        protected Long computeCacheSize(String... params)
        {
            // Wraps getCacheSize; the boxed Long lets the raw task pass the result through as
            // Object.
            long oldSize = getCacheSize();
            return new Long(oldSize);
        }

        protected void onCacheSizeLoaded(Long result)
        {
            updateCacheSize(result);
            cacheLoading = false;
        }
    }

}
