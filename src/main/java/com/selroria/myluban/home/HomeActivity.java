/*
 * Hosts the main screen, where a bottom navigation bar switches among four tab fragments that are
 * created lazily, cached in fragmentMap and hidden or shown inside one container rather than
 * replaced, so each tab keeps its state. onCreate starts background work in a fixed order: push
 * service restart, enterprise marks job, offline-task prompt, location setup, patch check, log
 * submission and push account binding. bindView builds the tabs, and initView wires tab clicks and
 * routes any web parameter or push payload carried by the launching intent. Results come back as
 * event-bus onEventMainThread calls or DynamicStateManager listener callbacks, which open
 * collaboration details, show the department popup, apply patches or toggle the two red dots.
 * Every cross-module call is skipped when its ServiceLocator service is null.
 */
package com.selroria.myluban.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.c_2;
import com.baidu.location.g_2;
import com.baidu.location.i;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.libmodulebridge.widget.RecommendDeptPopup;
import com.selroria.libmodulebridge.dynamicstate.DynamicStateManager;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.libmodulebridge.events.GetCoDetailShareEvent;
import com.selroria.libmodulebridge.events.GetDynamicStateEvent;
import com.selroria.libmodulebridge.events.LocationEvent;
import com.selroria.libmodulebridge.events.NotifiCoInfoEvent;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.module.service.IBossService;
import com.selroria.libmodulebridge.module.service.ICoService;
import com.selroria.libmodulebridge.module.service.IFriendService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.myluban.R;
import com.selroria.myluban.common.SearchExtra;
import com.selroria.myluban.commonui.view.HomeBottomNavBar;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.PushEntity;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.helper.HighLightGuide;
import com.selroria.mylubancommon.jobs.SetSupportChannelJob;
import com.selroria.mylubancommon.module.ModuleManager;
import com.selroria.mylubancommon.network.PushNotification.PushConfigFile;
import com.selroria.mylubancommon.network.PushNotification.PushService;
import com.selroria.mylubancommon.network.PushNotification.keeplive.LiveTimeUtil;
import com.selroria.mylubancommon.tinker.PatchDownloadJob;
import com.selroria.mylubancommon.tinker.PatchEntity;
import com.selroria.mylubancommon.tinker.TinkerManager;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.util.AppPrefs;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 首页
 */
public class HomeActivity extends MyLubanBaseActivity implements DynamicStateManager.TrendsCountListener, DynamicStateManager.CompanyNewsListener, HomeFragment.OnEnterpriseChangedListener {

    /**
     * 底部导航栏
     */
    private HomeBottomNavBar bottomNavBar;

    /**
     * 点红点·动态
     */
    private View redPointDynamic;

    /**
     * 点红点·设置
     */
    private View redPointSetting;

    /**
     * 已创建的fragment
     */
    private Map<FragmentType, Fragment> fragmentMap = new HashMap<>();
    /**
     * Tab whose fragment is visible now; switchFragment hides this one before showing the target,
     * so it must name a fragment already in the container or added in the same transaction. It
     * starts as FRAGMENT_HOME to match the first switchFragment call in bindView.
     */
    private FragmentType currentFragmentType = FragmentType.FRAGMENT_HOME;

    /**
     * 定位
     */
    private g_2 locationClient;
    /**
     * One callback instance, registered with locationClient in initLocation and used for every
     * location result.
     */
    private c_2 locationCallback = new LocationCallback();
    /**
     * Reads three region names from each result, calls locationClient.c() and then asks the BIM
     * service, when registered, for a location job built from the cached names.
     */
    class LocationCallback implements c_2 {
        @Override
        public void a(BDLocation bdLocation) {

            String provinceName = bdLocation.j();
            String cityName = bdLocation.k();
            String areaName = bdLocation.l();

            // Called on every result before the upload, the same call onDestroy makes.
            locationClient.c();

            // 缓存上传数据
            locationParam.provinceName = provinceName;
            locationParam.cityName = cityName;
            locationParam.countyName = areaName;

            // Without the BIM service the names stay cached in locationParam but no job is
            // started; this same object is later handed to RecommendDeptPopup in
            // showDynamicGroupPopup.
            IBimService service = ServiceLocator.getBimService();
            if (service != null) {
                ParamJob locJob = service.createLocationJob(locationParam);
                startJob(locJob);
            }
        }

    }

    /**
     * Created once in initLocation, overwritten field by field by LocationCallback and shared with
     * the department popup.
     */
    private LocationEvent.LocationParam locationParam;

    /**
     * Department popup for a dynamic group; a new one is built on each successful LocationResult
     * event.
     */
    private RecommendDeptPopup sharePopup;

    /**
     * Overlay made visible when sharePopup opens and made invisible 500 ms after it dismisses.
     */
    private View coverView;

    /**
     * 设置修改企业回调
     */
    @Override
    public void onEnterpriseChanged() {
        // Reloads offline points so the setting-tab dot matches the newly chosen enterprise.
        updateSettingRedDot();
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        // Returning true opts this screen into event-bus registration, which the onEventMainThread
        // handlers below depend on.
        return true;
    }

    @Override
    protected boolean isEnableDbClickBack2Exit() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy; the listener receives trend counts and company
        // news that drive the two red dots.
        DynamicStateManager.getInstance().addListener(HomeActivity.this);
        DynamicStateManager.getInstance().setCurrentEnterprise(SessionManager.getInstance().getCurrentEnterpriseId());
        // The reply arrives through onCompanyNews, which only re-reads offline points for the
        // setting dot.
        DynamicStateManager.getInstance().requestCompanyNews(new GetDynamicStateEvent.CompanyNewsArg());

        // 重启推送服务
        restartPushService();

        // Runs the BIM enterprise-marks job only if the BIM service is registered.
        startInitJob();

        // 提交离线任务
        showOfflineTaskDialog();

        // 初始化定位SDK
        initLocation();

        // 检测补丁更新
        checkPatchUpdate();

        // liveTime提交日志
        LiveTimeUtil.submitLogs(this);

        // 绑定推送账号
        bindPushAccount();
    }

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_bvmain);
        // All four views are looked up before switchFragment runs, because switchFragment calls
        // bottomNavBar.setFragmentType and needs the bar to exist.
        bottomNavBar = (HomeBottomNavBar) getViewById(R.id.view_home_nav_bar);
        redPointDynamic = getViewById(R.id.red_point_dynamic);
        redPointSetting = getViewById(R.id.red_point_setting);
        coverView = getViewById(R.id.v_cover_main);

        // 先加载默认Fragment
        switchFragment(FragmentType.FRAGMENT_HOME);

        // 初始化SettingFragment
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_container, getOrCreateFragment(FragmentType.FRAGMENT_SETTING))
                .hide(getOrCreateFragment(FragmentType.FRAGMENT_SETTING))
                .commit();
    }

    /**
     * Binds the push account as "<enterpriseId>_<username>" in the enterprise product and
     * "cloud_<username>" otherwise; enterprise 12 with user u1 gives "12_u1". Success and failure
     * are only logged, and SetSupportChannelJob(true) starts at once without waiting for the bind
     * result.
     */
    private void bindPushAccount() {
        XGPushManager.bindAccount(this, AppPackageUtils.getProductType() == ProductType.ENTERPRISE ? SessionManager.getInstance().getCurrentEnterpriseId() + "_" + SessionManager
                .getInstance().getUsername() : "cloud_" + SessionManager.getInstance().getUsername(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object o, int i) {
                Logger.log("push", "bindAccount XGPush success, data :" + o + " ,flag : " + i);
            }

            @Override
            public void onFail(Object o, int i, String s) {
                Logger.log("push", "bindAccount XGPush fail, data :" + o + " ,errCode : " + i + " ,msg : " +  s);
            }
        });
        startJob(new SetSupportChannelJob(true));
    }


    @Override
    protected void initView() {
        bottomNavBar.setFragmentType(currentFragmentType);
        bottomNavBar.setOnTabClickListener(new HomeBottomNavBar.TabClickListener() {
            @Override
            public void onTabClick(int id) {
                switch (id) {
                    case R.id.tab_home:
                        switchFragment(FragmentType.FRAGMENT_HOME);
                        break;
                    case R.id.tab_dynamic:
                        // reservedHook runs only when the dynamic tab is entered from another tab,
                        // not when it is tapped again while shown.
                        if (currentFragmentType != FragmentType.FRAGMENT_DYNAMIC) {
                            reservedHook();
                        }
                        switchFragment(FragmentType.FRAGMENT_DYNAMIC);
                        break;
                    case R.id.tab_friend:
                        switchFragment(FragmentType.FRAGMENT_FRIEND);
                        break;
                    case R.id.tab_setting:
                        HighLightGuide.getInstance().showGuideOnce("is_first_enter_setting", 50000, R.layout.newfunction_gravity_account_set);
                        switchFragment(FragmentType.FRAGMENT_SETTING);
                        // The setting fragment already sits in the map from bindView, so this
                        // lookup returns the cached instance and the account set is refreshed on
                        // every tap of the tab.
                        Fragment settingFragment = getOrCreateFragment(FragmentType.FRAGMENT_SETTING);
                        IBimService service = ServiceLocator.getBimService();
                        if (service != null) {
                            service.refreshAccountSet(settingFragment);
                        }
                        break;
                }
            }
        });

        // onNewIntent runs the same two handlers for intents delivered to an existing instance.
        handleWebParam(getIntent());
        handlePushMessage(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads offline points on every resume so the setting dot reflects points changed while
        // another screen was in front.
        updateSettingRedDot();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationClient.c();
        // DynamicStateManager is a singleton, so unregistering keeps it from calling back into
        // this destroyed activity.
        DynamicStateManager.getInstance().removeListener(this);
        bottomNavBar.releaseEventBus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleWebParam(intent);
        handlePushMessage(intent);
        // The "key_fragment_type" extra lets a caller pick a tab; a missing extra, or the tab
        // already shown, leaves the current fragment untouched.
        FragmentType type = (FragmentType) intent.getSerializableExtra("key_fragment_type");
        if (type != null && type != currentFragmentType) {
            switchFragment(type);
        }
    }

    /**
     * Returns the cached fragment for a tab or creates and stores one: home from HomeFragment,
     * dynamic and setting from the BIM service, friend from the friend service, and a plain empty
     * Fragment when that service is not registered. Once a non-null fragment is stored, later
     * calls reuse it for the life of the activity.
     */
    private Fragment getOrCreateFragment(FragmentType type) {
        Fragment fragment = fragmentMap.get(type);
        if (fragment == null) {
            switch (type) {
                case FRAGMENT_HOME:
                    fragment = HomeFragment.newInstance();
                    break;
                case FRAGMENT_DYNAMIC:
                    IBimService service = ServiceLocator.getBimService();
                    if (service != null) {
                        fragment = service.newDynamicStateFragment();
                    } else {
                        fragment = new Fragment();
                    }
                    break;
                case FRAGMENT_FRIEND:
                    IFriendService serviceFriend = ServiceLocator.getFriendService();
                    if (serviceFriend != null) {
                        fragment = serviceFriend.createFriendFragment();
                    } else {
                        fragment = new Fragment();
                    }
                    break;
                case FRAGMENT_SETTING:
                    IBimService serviceSetting = ServiceLocator.getBimService();
                    if (serviceSetting != null) {
                        fragment = serviceSetting.newAccountSetFragment();
                    } else {
                        fragment = new Fragment();
                    }
                    break;
            }

            fragmentMap.put(type, fragment);
        }
        return fragment;
    }

    /**
     * Hides the current tab and shows the target in one transaction, so fragments are kept instead
     * of recreated. Switching to the tab already shown hides and shows the same fragment, which
     * leaves it visible.
     */
    private void switchFragment(FragmentType type) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // This check must come before getOrCreateFragment, which puts the entry into the map; a
        // fragment already in the map, such as the setting one added hidden in bindView, is only
        // shown here.
        if (fragmentMap.get(type) == null) {
            transaction.add(R.id.content_container, getOrCreateFragment(type));
        }
        transaction.hide(getOrCreateFragment(currentFragmentType))
                .show(getOrCreateFragment(type))
                .commit();
        // Updated after the commit so the next switch hides the fragment shown now.
        currentFragmentType = type;
        bottomNavBar.setFragmentType(currentFragmentType);
    }


    /**
     * 设置支持通道结果
     */
    public void onEventMainThread(PushEntity.SetSupportChannelResult res) {
    }

    /**
     * 由消息推送触发刷新
     */
    public void onEventMainThread(NotifiCoInfoEvent.NotifiCoInfoRes res) {
        // Copies the pushed collaboration fields into a BVCollaborationInfo and asks the BIM
        // service to open its detail; a failed result only shows a long toast.
        if (res.isSucc) {
            CollaborationEntity.BVCollaborationInfo info = new CollaborationEntity.BVCollaborationInfo();
            info.coid = res.coid;
            info.isCollaborator = res.coInfo.isCollaborator;
            info.url = res.coInfo.url;
            info.isSign = res.coInfo.isSign;
            info.status = res.coInfo.status;
            info.name = res.coInfo.name;
            sendCollaborationInfo(info);
        } else {
            Toast.makeText(HomeActivity.this, "获取推送消息失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When the BIM service is not registered the info is dropped with no message.
     */
    private void sendCollaborationInfo(CollaborationEntity.BVCollaborationInfo info) {
        IBimService service = ServiceLocator.getBimService();
        if (service != null) {
            service.openCollaborationDetail(info);
        }
    }

    /**
     * 协作分享详情结果
     */
    public void onEventMainThread(GetCoDetailShareEvent event) {
        // Same field mapping as the push refresh handler, but taken from a share-detail result; a
        // failure shows the event's errMsg in a short toast.
        if (event.isSucc) {
            GetCoDetailShareEvent.CoShareDetails result = event.result;

            CollaborationEntity.BVCollaborationInfo info = new CollaborationEntity.BVCollaborationInfo();
            info.coid = result.coid;
            info.isCollaborator = result.isCollaborator;
            info.url = result.url;
            info.isSign = result.isSign;
            info.status = result.status;
            info.name = result.name;
            sendCollaborationInfo(info);
        } else {
            Toast.makeText(HomeActivity.this, event.errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 动态数量变化
     */
    @Override
    public void onTrendsCountChanged(int count) {

        // Any positive count shows the dynamic-tab dot; zero or a negative count hides it.
        if (count > 0) {
            redPointDynamic.setVisibility(View.VISIBLE);
        } else {
            redPointDynamic.setVisibility(View.GONE);
        }
    }

    /**
     * 企业动态
     */
    @Override
    public void onCompanyNews(GetDynamicStateEvent.CompanyNewsRes res) {
        // The news payload is ignored; only the offline point count decides the setting dot.
        updateSettingRedDot();
    }

    /**
     * Stops the push service when the "last_user" extra names a different user than the saved one,
     * or the saved realtime address differs from the current one. It then saves both addresses and
     * starts the service. An empty last user or an empty saved address counts as no change, so a
     * first launch with no saved address only starts the service.
     */
    private void restartPushService() {
        // 用户或推送地址变化时先停止推送服务
        String userName = AppPrefs.getLastUserInfo().getUserName();
        String lastTimeUser = getIntent().getStringExtra("last_user");
        String pushServerAddr = ServerAddrMgr.Instance().get("msgPushRealtime");

        String currentSaveServerAddr = PushConfigFile.getPushAddr(this);

        // A null saved user name or null current realtime address returns before anything is
        // saved, stopped or started.
        if (userName == null || pushServerAddr == null) {
            return;
        }

        if ((!TextUtils.isEmpty(lastTimeUser) && !lastTimeUser.equals(userName)) || (!TextUtils.isEmpty(currentSaveServerAddr) && !pushServerAddr.equals
                (currentSaveServerAddr))) {
            PushService.stop(AppContext.getContext());
        }

        // Saved after the comparison above, so the next launch compares against this address;
        // "msgPush" is stored as the offline message pull address.
        PushConfigFile.setPushAddr(this, ServerAddrMgr.Instance().get("msgPushRealtime"));
        PushConfigFile.setPullOfflineMessageAddr(this, ServerAddrMgr.Instance().get("msgPush"));
        PushService.start(AppContext.getContext(), false);
    }

    /**
     * 展示离线任务提交对话框
     */
    private void showOfflineTaskDialog() {

        AppHelper.markUploadingPointsFailed();
        if (AppHelper.loadOfflinePoints().size() > 0)  // 所有上传点
        {
            // Confirm asks the BIM service to open the offline task screen; cancel or a touch
            // outside only closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您有离线任务需提交，是否提交？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IBimService service = ServiceLocator.getBimService();
                            if (service != null) {
                                service.openOfflineTask(true);
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show()
                    .setCanceledOnTouchOutside(true);
        }

        // The dot is updated whether or not the dialog was shown.
        updateSettingRedDot();
    }

    private void updateSettingRedDot() {
        // Any stored offline point shows the setting-tab dot; none hides it.
        if (AppHelper.loadOfflinePoints().size() > 0) {
            redPointSetting.setVisibility(View.VISIBLE);
        } else {
            redPointSetting.setVisibility(View.GONE);
        }
    }

    private void handleWebParam(Intent intent) {
        // Starts the notify-info job only when the extra's extraId matches the current enterprise;
        // a missing extra or another enterprise is ignored.
        SearchExtra extra = (SearchExtra) intent.getSerializableExtra("key_web_param");
        if (extra != null) {
            if (extra.extraId == SessionManager.getInstance().getCurrentEnterpriseId()) {
                startBimJob(extra.extraValue);
            }
        }
    }

    /**
     * Dispatches on the bundle's "pushtype": 1 fetches a collaboration share detail, 2 opens a
     * child output, 3 a problem detail, 4 a patrol record and 5 a process; any other type,
     * including a missing key read as 0, does nothing.
     */
    private void handlePushMessage(Intent intent) {
        Bundle pushBundle = intent.getBundleExtra("msg_info");

        if (pushBundle != null) {
            int pushType = pushBundle.getInt("pushtype");
            switch (pushType) {
                case 1:
                    if (pushBundle.getString("co_id") != null) {
                        startBimFetchJob(pushBundle.getString("co_id"));
                    }
                    break;
                case 2:
                    // Only an explicit node_id of -1 skips the call, since Bundle.getInt yields 0
                    // when the key is missing.
                    if (!TextUtils.isEmpty(pushBundle.getString("par_id")) && pushBundle.getInt("node_id") != -1) {
                        IBossService bossService = ServiceLocator.getBossService();
                        if (bossService != null) {
                            bossService.openChildOutput(pushBundle.getString("par_id"), pushBundle.getInt("node_id"), pushBundle.getString("node_name"));
                        }
                    }
                    break;
                case 3:
                    if (pushBundle.getString("co_id") != null) {
                        String coId = pushBundle.getString("co_id");
                        int makerId = pushBundle.getInt("maker_id");
                        IBossService bossService = ServiceLocator.getBossService();
                        if (bossService != null) {
                            bossService.openProblemDetailById(coId, makerId);
                        }
                    }
                    break;
                case 4:
                    //跳转到bim 模块
                    Long taskTime = pushBundle.getLong("task_time");
                    // No field is checked here: getLong and getInt yield 0 for missing keys, so
                    // this case reaches openPatrolRecord whenever the BIM service exists.
                    CreateCollaborationEvent.ProjInfo projInfo = new CreateCollaborationEvent.ProjInfo();
                    projInfo.deptId = pushBundle.getString("dept_id");
                    projInfo.deptName = pushBundle.getString("dept_name");
                    projInfo.ppid = pushBundle.getInt("ppid");

                    IBimService bimService = ServiceLocator.getBimService();
                    if (bimService != null) {
                        bimService.openPatrolRecord(projInfo, taskTime);
                    }
                    break;

                case 5:
                // Both processId and processName must be non-empty before the Co service is asked
                // to open the process.
                if (!TextUtils.isEmpty(pushBundle.getString("processId")) &&
                        !TextUtils.isEmpty(pushBundle.getString("processName"))) {
                    ICoService coService = ServiceLocator.getCoService();
                    if (coService != null) {
                        coService.openProcess(pushBundle.getString("processId"), pushBundle.getString("processName"));
                    }

                }

                    break;

                default:

            }
        }
    }

    /**
     * Starts the BIM notify-info job for a collaboration id; web parameters whose enterprise
     * matches come through here.
     */
    public void startBimJob(String coId) {
        IBimService service = ServiceLocator.getBimService();
        if (service != null) {
            startJob(service.createNotifiCoInfoJob(coId));
        }
    }

    /**
     * Used by push type 1 to fetch the share detail of a collaboration id.
     */
    private void startBimFetchJob(String coId) {
        IBimService service = ServiceLocator.getBimService();
        if (service != null) {
            startJob(service.createCoDetailShareJob(coId));
        }
    }

    private void startInitJob() {
        IBimService service = ServiceLocator.getBimService();
        if (service != null) {
            startJob(service.createEnterpriseMarksJob());
        }
    }

    /**
     * Registers the callback, calls b() only when the GPS preference is on, then creates
     * locationParam and applies the option set to the client.
     */
    private void initLocation() {
        locationClient = new g_2(getApplicationContext());
        locationClient.b(locationCallback);
        // This preference alone decides whether b() is called here; with it off the client is
        // still configured but that call is never made in this class.
        if (AppPrefs.isGpsButtonEnabled()) {
            locationClient.b();
        }

        // Created once; LocationCallback overwrites its three name fields on each result.
        locationParam = new LocationEvent.LocationParam();
        i option = new i();
        option.a(i.a_2.Hight_Accuracy);
        option.a("bd09ll");//百度地图坐标
        option.a(true);
        option.b(true);
        option.c(true);
        option.d(false);
        locationClient.a(option);
    }

    /**
     * Builds a new popup on each call and shows it centred over rlyt_main with the cover visible.
     * Tapping an item dismisses it and, when main-server modules exist, stores the chosen group
     * entry as the branch config and navigates to /Main/MainActivity through ARouter; with no
     * modules a toast reports lost authorization.
     */
    private void showDynamicGroupPopup(final Common.DynamicGroup dynamicGroup) {

        sharePopup = new RecommendDeptPopup(this, locationParam, dynamicGroup);
        sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppContext.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        coverView.setVisibility(View.INVISIBLE);
                    }
                }, 500);
            }
        });
        if (sharePopup != null && !sharePopup.isShowing()) {
            sharePopup.showAtLocation((View) findViewById(R.id.rlyt_main), Gravity.CENTER, 0, 0);
            coverView.setVisibility(View.VISIBLE);
        }
        sharePopup.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                sharePopup.dismiss();
                // 模块为空说明授权丢失
                if (ModuleManager.getInstance().getMainServerModules().isEmpty()) {
                    Toast.makeText(HomeActivity.this, "模块授权丢失，请联系管理员", Toast.LENGTH_SHORT).show();
                } else {
                    CompInfo.CompItem comp = new CompInfo.CompItem();
                    // pos indexes dynamicGroup.list directly, so the popup's rows must keep the
                    // same order as that list.
                    comp.id = dynamicGroup.list.get(pos).key;
                    comp.name = dynamicGroup.list.get(pos).name;
                    BranchCache.getInstance().setConfig(comp);

                    com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/Main/MainActivity").navigation();
                }
            }

        });
        sharePopup.setCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharePopup.dismiss();
            }
        });
    }

    /**
     * 返回定位数据
     */
    public void onEventMainThread(LocationEvent.LocationResult res) {
        // A failed result shows nothing.
        if (res.isSucc) {
            showDynamicGroupPopup(res.dynamicGroup);
        }
    }

    /**
     * Requests a patch for fixed product id 28 and app version 5.10.0, sending the installed patch
     * sub-version from getSubVersionNumber; the handler below consumes DownloadPatchResult events.
     */
    private void checkPatchUpdate() {

        PatchEntity.CheckPatchUpdateArg arg = new PatchEntity.CheckPatchUpdateArg();
        arg.username = SessionManager.getInstance().getUsername();
        arg.platform = "android";
        arg.productId = 28;
        // Must match the version literal in getSubVersionNumber, which checks saved patch versions
        // against it.
        arg.version = "5.10.0";
        arg.subProductVersion = getSubVersionNumber();

        startJob(new PatchDownloadJob(arg));
    }

    public void onEventMainThread(PatchEntity.DownloadPatchResult result) {
        // Applies a patch only when the result succeeded and its file exists on disk; the patch
        // version is recorded first, then the file path goes to the Tinker call.
        if (result.isSucc && !TextUtils.isEmpty(result.filePath) && new File(result.filePath).exists()) {
            //记录补丁版本
            TinkerManager.setPatchVersion(result.installPatchVer);
            com.tencent.tinker.lib.e.b.a(getApplicationContext(), result.filePath);
        }
    }

    private int getSubVersionNumber() {
        int subVersion = 0;
        String patchVersionStr = AppPrefs.getPatchVersion();
        if (!TextUtils.isEmpty(patchVersionStr)
                && patchVersionStr.contains(".")) {
            String[] patchVerArr = patchVersionStr.split("\\.");
            if (patchVerArr != null && patchVerArr.length == 4) {
                String[] appVerArr = "5.10.0".split("\\.");
                if (appVerArr[0].equals(patchVerArr[0])
                        && appVerArr[1].equals(patchVerArr[1])
                        && appVerArr[2].equals(patchVerArr[2])) {
                    subVersion = Integer.parseInt(patchVerArr[3]);
                } else {
                    //当前app版本号与补丁版本号对不上，重置
                    AppPrefs.setPatchVersion("");
                }
            }
        }
        return subVersion;
    }

    /**
     * Keys fragmentMap and can be sent as the serializable "key_fragment_type" extra to choose a
     * tab.
     */
    public enum FragmentType {
        FRAGMENT_HOME, FRAGMENT_DYNAMIC, FRAGMENT_FRIEND, FRAGMENT_SETTING
    }

    private void reservedHook() {
        // 保留
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bottomNavBar.handleActivityResult(requestCode, resultCode, data);
    }
}
