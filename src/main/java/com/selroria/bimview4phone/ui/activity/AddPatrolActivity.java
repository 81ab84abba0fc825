/*
 * Shows an editable list of patrol entries built from the AddPatrolEvent.Arg passed at launch,
 * then either uploads it through background jobs or stores it locally as an offline record. The
 * entry type read in readArguments picks the path: types 1, 4 and 5 allow location editing and
 * submit through AddPatrolJob, fetching department data with GetProjectInfoByPpidJob first when a
 * cooperation is launched; types 2 and 3 save locally through BvPhoneTool. Every type except 3
 * takes a single AMap location fix and then searches nearby POIs for an address. patrolArg is the
 * shared state: the location callbacks, the picker result and the submit path all write into it
 * before it reaches a job. Job results arrive on the onEventMainThread handlers, which set
 * AppState refresh flags and close the screen on success.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.RsMarkCache;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.bimview4phone.events.PatrolLocationEntity;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.jobs.AddPatrolJob;
import com.selroria.bimview4phone.jobs.GetProjectInfoByPpidJob;
import com.selroria.bimview4phone.logaspectj.PatrolLog;
import com.selroria.bimview4phone.ui.view.PatrolInfoListView;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.SavePatrolCoEvent;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.database.PatrolOfflinePoint;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.util.AppHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * 功能：根据传进来的任务信息，显示、添加和编辑巡检记录。
 */
public class AddPatrolActivity extends MyLubanBaseActivity {

    //可选择的巡检项名称
    private List<String> rsMarkNames;

    /**
     * Watched for layout changes so that a large height change can be read as the soft keyboard
     * opening or closing.
     */
    private LinearLayout rootLayout;

    private TopBar topBar;

    private PatrolInfoListView patrolInfoListView;

    private Button addGroupButton;

    private Button submitButton;

    /**
     * Bottom bar with the add and submit buttons; it is hidden while the keyboard is up.
     */
    private LinearLayout operateLayout;

    /**
     * Starts as an empty Arg so that it is non-null when the intent carries no extras;
     * readArguments replaces it, and location, picker and submit code later write into it.
     */
    private AddPatrolEvent.Arg patrolArg = new AddPatrolEvent.Arg();

    /**
     * Entry mode: 1, 4 and 5 are online entry with location editing and a GPS prompt; 2 creates an
     * offline task; 3 edits an offline record. With no extras it stays 0.
     */
    private int enterType;

    /**
     * Last result of the location picker; it is passed back in so the picker can open at the
     * earlier choice.
     */
    private PatrolLocationEntity.LocationInfo locationInfo;

    /**
     * Created once in startLocation; stopped in onStop and released in onDestroy.
     */
    private AMapLocationClient locationClient;

    /**
     * Title of the first POI from the nearby search.
     */
    private String locationName;

    /**
     * Limits the GPS prompt to once per activity instance, so coming back from settings with GPS
     * still off does not prompt again.
     */
    private boolean permissionRequested = false;

    /**
     * 开始AddPatrolActivity，添加巡检记录
     *
     * @param activity  调用这个方法的activity
     * @param arg       信息，内含巡检任务和添加巡检地点和编辑巡检时所需的参数
     * @param enterType 进入的类型，2离线任务，3离线巡检记录编辑
     */
    public static void start(Activity activity, AddPatrolEvent.Arg arg, int enterType) {
        // The extra keys used here must match the keys read in readArguments.
        Intent intent = new Intent(activity, AddPatrolActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("AddPatrolActivity.addPatrolArg", arg);
        bundle.putInt("AddPatrolActivity.enterType", enterType);
        intent.putExtras(bundle);

        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21; the translucent flag must be cleared and the
        // system-bar background flag set, or the colour does not show.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //清除半透明状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.common_top_color));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs on return from the settings screen; request code 301 sends that
        // return to onActivityResult, which restarts location.
        if ((enterType == 1 || enterType == 4 || enterType == 5) && !AppHelper.isGpsEnabled(this) && !permissionRequested) {
            permissionRequested = true;
            AppHelper.promptEnableGps(this, 301);
        }
    }

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_add_patrol);
        rootLayout = (LinearLayout) getViewById(R.id.root);
        topBar = (TopBar) getViewById(R.id.topbar);
        patrolInfoListView = (PatrolInfoListView) getViewById(R.id.patrol_info_lv);
        addGroupButton = (Button) getViewById(R.id.btn_add_group);
        submitButton = (Button) getViewById(R.id.btn_submit);
        operateLayout = (LinearLayout) getViewById(R.id.llyt_operate_patrol);
    }

    /**
     * Returns early and keeps the defaults (empty Arg, enterType 0) when there is no intent or no
     * extras.
     */
    private void readArguments() {
        Intent intent = getIntent();
        if (intent == null) return;

        Bundle bundle = intent.getExtras();
        if (bundle == null) return;

        patrolArg = (AddPatrolEvent.Arg) bundle.get("AddPatrolActivity.addPatrolArg");

        // The enterType extra must be present, because the value is unboxed straight to int.
        enterType = (int) bundle.get("AddPatrolActivity.enterType");

    }

    @Override
    protected void initView() {
        readArguments();

        // Edit mode (3) gets the edit title; every other mode gets the add title.
        topBar.init(R.drawable.topbar_back_selector, View.NO_ID, View.NO_ID, enterType == 3 ? "编辑巡检记录" : "添加巡检记录",
                R.drawable.topbar_bg2);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            topBar.fitStatusBar();
        }
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        // At start the add-group button is enabled only for a new offline task whose enterprise
        // has more than one cached mark; after that, the list view's availability callback
        // decides.
        setAddGroupEnabled(enterType == 2
                && RsMarkCache.getInstance().rsMarkMap.get(SessionManager.getInstance().getCurrentEnterpriseId()) != null
                && RsMarkCache.getInstance().rsMarkMap.get(SessionManager.getInstance().getCurrentEnterpriseId()).size() > 1);
        // This button text is what the submit handler checks to route to saveOfflinePatrol, so the
        // text and enterType must stay in step.
        if (enterType == 2 || enterType == 3) {
            submitButton.setText("保存离线任务");
        }

        patrolInfoListView.setPatrolInfoListViewListener(new PatrolInfoListView.PatrolInfoListViewListener() {
            @Override
            public void onAvailabilityChanged(boolean hasAvailable) {
                setAddGroupEnabled(hasAvailable);
            }

            @Override
            public void onLocationClick() {
                //地址编辑
                if (enterType == 1 || enterType == 4 || enterType == 5) {
                    // The picker's answer comes back under request code 201 and is applied in
                    // onActivityResult.
                    Intent intent = new Intent(AddPatrolActivity.this, PatrolSelectLocationActivity.class);
                    if (locationInfo != null) {
                        intent.putExtra("intent.locationInfo", locationInfo);
                    }
                    startActivityForResult(intent, 201);
                    collectAddLog(ProjectLogService.OperationType.LOCATION_DETAIL_PATROL.getLabel());
                }
            }
        });

        // New record: each mark the task offers becomes an empty entry with a fresh UUID, so three
        // offered marks give three entries and three names. If the task offers none, only the
        // first cached mark of the current enterprise is used, and all cached names are offered.
        if (enterType != 3) {
            List<PatrolEntity.PatrolInfo> patrolInfos = new ArrayList<>();
            rsMarkNames = new ArrayList<>();
            if (patrolArg.canAddRsMarks != null) {
                for (PatrolEntity.RsTaskBean bean : patrolArg.canAddRsMarks) {
                    rsMarkNames.add(bean.rsMarkName);
                }
            }

            if (patrolArg.canAddRsMarks != null) {
                for (PatrolEntity.RsTaskBean bean : patrolArg.canAddRsMarks) {
                    PatrolEntity.PatrolInfo patrolInfo = new PatrolEntity.PatrolInfo();
                    patrolInfo.id = UUID.randomUUID().toString();
                    patrolInfo.markId = bean.rsMarkId;
                    patrolInfo.mark = bean.rsMarkName;
                    patrolInfos.add(patrolInfo);
                }
            } else {
                rsMarkNames.addAll(getRsMarkNames());
                PatrolEntity.PatrolInfo patrolInfo = new PatrolEntity.PatrolInfo();
                patrolInfo.id = UUID.randomUUID().toString();
                patrolInfo.markId = RsMarkCache.getInstance().rsMarkMap.get(SessionManager.getInstance().getCurrentEnterpriseId()).get(0).rsMarkId;
                patrolInfo.mark = RsMarkCache.getInstance().rsMarkMap.get(SessionManager.getInstance().getCurrentEnterpriseId()).get(0).rsMarkName;
                patrolInfos.add(patrolInfo);
            }

            // Online modes show mode 1 with the POI name if already known, otherwise blank; a new
            // offline task shows mode 2 with the fixed failure text and true as the last argument.
            switch (enterType) {
                case 1: {
                    patrolInfoListView.setPatrolInfos(1,
                            patrolInfos, rsMarkNames, patrolArg.patrolName, patrolArg.patrolDes,
                            TextUtils.isEmpty(locationName) ? "" : locationName, false);
                    break;
                }
                case 4:{
                    patrolInfoListView.setPatrolInfos(1,
                            patrolInfos, rsMarkNames, patrolArg.patrolName, patrolArg.patrolDes,
                            TextUtils.isEmpty(locationName) ? "" : locationName, false);
                    break;
                }
                case 5:{
                    patrolInfoListView.setPatrolInfos(1,
                            patrolInfos, rsMarkNames, patrolArg.patrolName, patrolArg.patrolDes,
                            TextUtils.isEmpty(locationName) ? "" : locationName, false);
                    break;
                }
                case 2: {
                    patrolInfoListView.setPatrolInfos(2,
                            patrolInfos, rsMarkNames, "", "",
                            "获取地理位置信息失败", true);
                    break;
                }
            }
        } else {
            //编辑离线巡检记录
            rsMarkNames = new ArrayList<>();
            if (patrolArg.canAddRsMarks != null) {
                for (PatrolEntity.RsTaskBean bean : patrolArg.canAddRsMarks) {
                    rsMarkNames.add(bean.rsMarkName);
                }
            } else {
                rsMarkNames.addAll(getRsMarkNames());
            }

            List<PatrolEntity.PatrolInfo> patrolInfos = new ArrayList<>();
            for (PatrolEntity.RsLogDataLocal item : patrolArg.RsLogDataList) {
                PatrolEntity.PatrolInfo patrolInfo = new PatrolEntity.PatrolInfo();
                patrolInfo.id = UUID.randomUUID().toString();
                patrolInfo.markId = item.rsMarkId;
                patrolInfo.mark = item.rsMarkName;
                patrolInfo.remark = item.remark;
                patrolInfo.result = item.result;
                patrolInfo.photoInfos = item.photoInfos;
                patrolInfo.isUsable = patrolInfo.mark != null && rsMarkNames.contains(patrolInfo.mark);
                patrolInfos.add(patrolInfo);
            }

            // The last argument is true only when the stored patrol name is empty.
            patrolInfoListView.setPatrolInfos(2,
                    patrolInfos, rsMarkNames, patrolArg.patrolName, patrolArg.patrolDes,
                    TextUtils.isEmpty(patrolArg.address) ? "" : patrolArg.address, TextUtils.isEmpty(patrolArg.patrolName));
        }

        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                patrolInfoListView.showAddMarkDialog();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submit tap is logged before validation, so rejected taps are recorded too;
                // -1 is sent when no project info is present.
                mylubanCollectLog(patrolArg != null && patrolArg.projInfo != null ? patrolArg.projInfo.ppid : -1,
                        ProjectLogService.OperationType.BIM_ADD_PATROL.getLabel());
                if (!patrolInfoListView.validatePatrolInfos()) {
                    return;
                }

                // Routing depends on the button text set in initView, not on enterType directly.
                if (submitButton.getText().toString().equals("保存离线任务")) {
                    saveOfflinePatrol();
                } else {
                    // Online modes with an abnormal result first ask whether to start a
                    // cooperation; every other case submits without one.
                    if ((enterType == 1 || enterType == 4|| enterType == 5) && patrolInfoListView.hasAbnormalResult()) {
                        showSubmitChoiceDialog();
                    } else if(enterType == 1 || enterType == 4|| enterType == 5){
                        startSubmitJob(false);
                    } else {
                        startSubmitJob(false);
                    }
                }
            }
        });


        //键盘监听布局
        listenKeyboardLayout();

        // Location also runs for a new offline task (type 2), whose coordinates are written into
        // patrolArg on success.
        if (enterType != 3) {//非编辑时开始定位服务
            startLocation();
        }
    }

    /**
     * mutate() gives this button its own drawable state, so changing the alpha does not affect
     * other views that share the same background; 255 is fully opaque and 122 about half
     * transparent.
     */
    public void setAddGroupEnabled(boolean enabled) {
        addGroupButton.setEnabled(enabled);
        if (enabled) {
            addGroupButton.getBackground().mutate().setAlpha(255);
        } else {
            addGroupButton.getBackground().mutate().setAlpha(122);
        }
    }

    /**
     * Item index 0 submits without cooperation and index 1 with it, so the order of the
     * add_patrol_normal array must match these cases.
     */
    private void showSubmitChoiceDialog() {
        String[] str = getResources().getStringArray(R.array.add_patrol_normal);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("巡检异常，是否发起协作").setItems(str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {//不发起协作
                                startSubmitJob(false);
                                break;
                            }
                            case 1: {//发起协作
                                startSubmitJob(true);
                                break;
                            }
                        }
                    }
                }).show();
        alertDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 发送列表巡检异步任务
     */
    private void startSubmitJob(boolean isLaunchCo) {
        //准备提交的巡检记录参数
        patrolArg.isLaunchCo = isLaunchCo;
        patrolArg.clientCreateTime = getClientCreateTime();
        patrolArg.RsLogDataList = patrolInfoListView.getRsLogDataLocalList();
        if (isLaunchCo && patrolArg != null && patrolArg.projInfo!= null) {
            //补充projCoInfo数据
            startJobWithBusyIndicator(new GetProjectInfoByPpidJob(patrolArg.projInfo.ppid),
                    "正在提交", new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
        } else {
            startJobWithBusyIndicator(new AddPatrolJob(patrolArg),
                    "正在提交", new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
        }
    }

    public void onEventMainThread(GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult event) {
        // Both deptId and deptName must be non-empty before they are copied into projInfo and the
        // upload starts; otherwise the indicator is closed and the error shown, unless it was
        // already handled.
        if (event.isSucc && event.projectCoInfo != null && !TextUtils.isEmpty(event.projectCoInfo.deptId)
                && !TextUtils.isEmpty(event.projectCoInfo.deptName)) {
            patrolArg.projInfo.deptId = event.projectCoInfo.deptId;
            patrolArg.projInfo.deptName = event.projectCoInfo.deptName;
            startJob(new AddPatrolJob(patrolArg));
        } else {
            dismissBusyIndicator();
            if (!event.isExceptionHandled) {
                showToast(event.getErrMsg());
            }
        }
    }

    /**
     * The refresh flags for online modes are set before success is checked, so a failed upload
     * also marks the lists for refresh; mode 5 also sets refreshPending.
     */
    public void onEventMainThread(AddPatrolEvent event) {
        dismissBusyIndicator();
        if(enterType == 1|| enterType == 4) {
            AppState.getInstance().needRefreshPatrolList = true;
            AppState.getInstance().refreshPatrol = true;
        } else if(enterType == 5) {
            AppState.getInstance().needRefreshPatrolList = true;
            AppState.getInstance().refreshPatrol = true;
            AppState.getInstance().refreshPending = true;
        }
        if (event.isSucc) {
            if (event.isLaunchCo) {
                //发起协作
                Pair pair = patrolInfoListView.getAbnormalLogData();
                patrolArg.photoInfos = (List) pair.second;
                patrolArg.remark = (String) pair.first;
                launchCooperation(patrolArg.projInfo.ppid, event.result.nRsLogIds);
            } else {
                Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();
                // In edit mode with an offline task id, the local copy is removed after a
                // successful upload.
                if (enterType == 3 && !TextUtils.isEmpty(patrolArg.offlineTaskId)) {
                    BvPhoneTool.deletePatrolPoint(new PatrolOfflinePoint(patrolArg.offlineTaskId));
                }
            }
            // The screen closes on success in both branches; on failure it stays open with the
            // error shown.
            finish();
        } else {
            showToast(event.errMsg);
        }
    }

    /**
     * Validation runs again here even though the submit handler has already validated. Mode 2
     * stamps a new create time. Mode 3 deletes the old offline point and saves it again with the
     * record's original create time. An empty address becomes the fixed offline label in both
     * modes.
     */
    private void saveOfflinePatrol() {
        if (!patrolInfoListView.validatePatrolInfos()) {
            return;
        } else {
            if (enterType == 2) {
                PatrolEntity.RsLogParam rsLogParam = new PatrolEntity.RsLogParam();
                rsLogParam.proxyId = patrolArg.proxyId;
                rsLogParam.origin = 0;
                rsLogParam.clientCreateTime = getClientCreateTime();
                rsLogParam.address = TextUtils.isEmpty(patrolArg.address) ? "离线巡检" : patrolArg.address;
                rsLogParam.latitude = patrolArg.latitude;
                rsLogParam.longitude = patrolArg.longitude;

                // The result of saving the parameter record is passed with the current entries to
                // saveRsLogData.
                BvPhoneTool.saveRsLogData(BvPhoneTool.saveRsLogParam(rsLogParam),
                        patrolInfoListView.getRsLogDataLocalList());

                showToast("保存成功");
                finish();
            } else if (enterType == 3) {
                //编辑离线，相当于重建
                BvPhoneTool.deletePatrolPoint(new PatrolOfflinePoint(patrolArg.offlineTaskId));
                PatrolEntity.RsLogParam rsLogParam = new PatrolEntity.RsLogParam();
                rsLogParam.proxyId = patrolArg.proxyId;
                rsLogParam.origin = 0;
                rsLogParam.clientCreateTime = patrolArg.clientCreateTime;
                rsLogParam.address = TextUtils.isEmpty(patrolArg.address) ? "离线巡检" : patrolArg.address;
                rsLogParam.latitude = patrolArg.latitude;
                rsLogParam.longitude = patrolArg.longitude;

                BvPhoneTool.saveRsLogData(BvPhoneTool.saveRsLogParam(rsLogParam),
                        patrolInfoListView.getRsLogDataLocalList());

                Intent intentSync = new Intent(this, OfflineTaskActivity.class);

                // CLEAR_TOP with SINGLE_TOP brings an existing OfflineTaskActivity to the front
                // and removes the activities above it, instead of stacking a new copy.
                intentSync.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intentSync);
                showToast("保存成功");
                finish();
            }
        }
    }

    //跳到创建协作
    private void launchCooperation(int ppId, List<String> rsLogIds) {
        // The cooperation screen gets the project id and the server log ids of the new patrol,
        // plus patrolArg with the abnormal remark and photos.
        SavePatrolCoEvent.RsLogCoParam param = new SavePatrolCoEvent.RsLogCoParam();
        param.ppId = ppId;
        param.rsLogIds = rsLogIds;

        CreateCooperationActivity.startFromPatrol(this, CreateCooperationActivity.enterTypePatrol, patrolArg, param);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 201 is the location picker, 301 the GPS settings prompt; any other code is passed to the
        // list view.
        if (requestCode == 201) {
            if (data != null) {
                locationInfo = (PatrolLocationEntity.LocationInfo) data.getSerializableExtra("result.locationInfo");
                if (locationInfo != null) {
                    patrolInfoListView.setLocationName(locationInfo.locationName);
                    // The coordinates from the picker replace those from the automatic fix, so a
                    // manual choice wins.
                    patrolArg.address = mergeAddress(locationInfo.locationName, locationInfo.addressName);
                    patrolArg.latitude = locationInfo.latitude;
                    patrolArg.longitude = locationInfo.longitude;
                }
            }
        } else if (requestCode == 301) {
            if (enterType != 3 && locationClient != null) {
                // Only the existing client is restarted; if startLocation never ran, nothing
                // happens.
                locationClient.startLocation();
            }
        } else {
            patrolInfoListView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With no addressName the result is locationName as given; otherwise locationName is appended
     * unless it is empty or already inside addressName. For example, "Road 8" and "Park" give
     * "Road 8Park", while "Road 8 Park" and "Park" stay "Road 8 Park".
     */
    private String mergeAddress(String locationName, String addressName) {
        String address = "";
        if (TextUtils.isEmpty(addressName)) {
            address = locationName;
        } else {
            address = addressName;
            if (!TextUtils.isEmpty(locationName) && !addressName.contains(locationName)) {
                address += locationName;
            }
        }
        return address;
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    private void listenKeyboardLayout() {
        // 键盘弹出时隐藏底部操作栏，收起时再显示
        final int keyboardHeight = DensityUtil.getScreenSize(this).second / 4;
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Zero bottoms occur before the first real layout, so they are skipped to avoid
                // false toggles.
                if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyboardHeight)) {
                    //键盘弹出
                    operateLayout.setVisibility(View.GONE);
                    patrolInfoListView.requestLayout();
                } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyboardHeight)) {
                    //键盘关闭
                    operateLayout.setVisibility(View.VISIBLE);
                    patrolInfoListView.requestLayout();
                }
            }
        });
    }

    /**
     * Names come out in cache order for the current enterprise, matching the first-mark fallback
     * in initView.
     */
    private List<String> getRsMarkNames() {
        List<String> rsMarkNames = new ArrayList<>();
        List<PatrolEntity.RSMarkVoBase> rsMarks = RsMarkCache.getInstance().rsMarkMap.get(SessionManager.getInstance().getCurrentEnterpriseId());
        for (PatrolEntity.RSMarkVoBase base : rsMarks) {
            rsMarkNames.add(base.rsMarkName);
        }
        return rsMarkNames;
    }

    /**
     * The server time is moved forward by the local time that has passed since the two were
     * recorded. For example, local 1000, server 5000 and now 1600 give 600 + 5000 = 5600. A
     * negative elapsed time counts as 0, and if either stored value is 0 the device clock is used.
     */
    private long getClientCreateTime() {
        long time = 0L;
        if (SessionManager.getInstance().getLocalTimeMillis() != 0L && SessionManager.getInstance().getServerTime() != 0L) {
            // 本地经过的时间加上服务器时间
            long elapsed = Calendar.getInstance().getTimeInMillis() - SessionManager.getInstance().getLocalTimeMillis();
            time = (elapsed >= 0 ? elapsed : 0) + SessionManager.getInstance().getServerTime();
        } else {
            time = Calendar.getInstance().getTimeInMillis();
        }
        return time;
    }

    private void startLocation() {
        // The null check makes later calls do nothing while the first client exists.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getApplicationContext());
            AMapLocationListener listener = new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    if (null != aMapLocation) {
                        // Error code 0 is success: coordinates go into patrolArg and a POI search
                        // for a readable address starts; any other code shows the failure text in
                        // the list, a toast, and logs the failure.
                        if (aMapLocation.getErrorCode() == 0) {
                            if (enterType != 3) {//离线编辑没有搜索功能
                                patrolArg.latitude = aMapLocation.getLatitude();
                                patrolArg.longitude = aMapLocation.getLongitude();
                                searchNearbyPoi(aMapLocation);
                            }
                        } else {
                            String errText = "获取地理位置信息失败";
                            patrolInfoListView.setLocationName(errText);
                            showToast("定位失败，当前网络信号较差，请到空旷场地后重试");
                            collectAddLog(ProjectLogService.OperationType.LOCATION_FAIL_PATROL.getLabel());
                        }
                    }
                }
            };
            locationClient.setLocationListener(listener);
            final AMapLocationClientOption locationClientOption = new AMapLocationClientOption();
            // A single fix is requested, and setOnceLocationLatest asks for the most recent fix
            // rather than the first one available.
            locationClientOption.setOnceLocation(true);//只定位一次
            locationClientOption.setOnceLocationLatest(true);
            locationClient.setLocationOption(locationClientOption);
            locationClient.startLocation();
        }
    }

    /**
     * Asks for page 1 with up to 5 POIs within 3000 metres of the fix, using the category string
     * as given and an empty keyword; results arrive asynchronously.
     */
    private void searchNearbyPoi(Location location) {
        if (null == location) return;

        //搜索poi的query
        PoiSearch.Query query = new PoiSearch.Query("", "19", "");
        final int pageSize = 5;
        query.setPageSize(pageSize);
        final int pageNum = 1;
        query.setPageNum(pageNum);

        PoiSearch search = new PoiSearch(this, query);
        search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int i) {
                // Result code 1000 is treated as success; the address and name then go into
                // patrolArg, the field and the list view.
                if (i == 1000) {
                    PatrolLocationEntity.LocationInfo locationInfo = parsePoiResult(poiResult);

                    patrolArg.address = mergeAddress(locationInfo.locationName, locationInfo.addressName);
                    locationName = locationInfo.locationName;
                    patrolInfoListView.setLocationName(locationInfo.locationName);
                } else {
                    String errText = "获取地理位置信息失败";
                    patrolInfoListView.setLocationName(errText);
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {

            }
        });
        //搜索范围
        final int radius = 3000;
        search.setBound(new PoiSearch.SearchBound(new LatLonPoint(
                location.getLatitude(), location.getLongitude()), radius));
        search.searchPOIAsyn();

    }

    /**
     * Only the first POI is used. With no POIs the result has empty strings and no coordinates.
     */
    private PatrolLocationEntity.LocationInfo parsePoiResult(PoiResult poiResult) {
        PatrolLocationEntity.LocationInfo locationInfo = new PatrolLocationEntity.LocationInfo("", "");
        if (poiResult == null || null == poiResult.getPois() || poiResult.getPois().isEmpty()) {
            return locationInfo;
        }

        final PoiItem firstItem = poiResult.getPois().get(0);
        //poi的标题
        String title = firstItem.getTitle() == null ? "" : firstItem.getTitle();
        //poi所在省
        String provence = firstItem.getProvinceName() == null ? "" : firstItem.getProvinceName();
        //poi所在城市
        String city = firstItem.getCityName() == null ? "" : firstItem.getCityName();
        //poi所在区域
        String area = firstItem.getAdName() == null ? "" : firstItem.getAdName();
        //poi所在详细地址
        String subAddress = firstItem.getSnippet() == null ? "" : firstItem.getSnippet();
        //poi所在经纬度
        LatLonPoint point = firstItem.getLatLonPoint();

        locationInfo.locationName = title;
        // Repeated parts are skipped: the city is dropped when it equals the province, the area
        // when it equals the city, and the title replaces the snippet when the snippet equals the
        // area. For example, P, P, A, S gives "PAS".
        locationInfo.addressName = provence +
                (TextUtils.equals(provence, city) ? "" : city) +
                (TextUtils.equals(city, area) ? "" : area) +
                (TextUtils.equals(area, subAddress) ? title : subAddress);
        if (point != null) {
            locationInfo.latitude = point.getLatitude();
            locationInfo.longitude = point.getLongitude();
        }

        return locationInfo;
    }

    @Override
    protected void onStop() {
        // Stops location updates while the screen is not visible; the client itself is kept for a
        // restart from onActivityResult.
        super.onStop();
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the location client's resources.
        super.onDestroy();
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    @Override
    protected boolean shouldHideKeyboard() {
        return true;
    }

    /**
     * Static parts describing the two logging methods, built once in the static block and reused
     * on every call.
     */
    private static JoinPoint.StaticPart mylubanCollectLogPoint;//Joinpoint 方法
    private static JoinPoint.StaticPart collectAddLogPoint;//Joinpoint 方法

    /**
     * 使用AspectJ切面编程：初始化joinPoint 对象
     */
    static {
        initJoinPoints();
    }

    /**
     * 初始化需要监控的方法的JoinPoint
     */
    private static void initJoinPoints() {

        // Each signature lists modifiers ("2" is private in java.lang.reflect.Modifier), name,
        // declaring type, parameter types, parameter names, exceptions and return type.
        Factory factory = new Factory("AddPatrolActivity.java", AddPatrolActivity.class);

        mylubanCollectLogPoint = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "mylubanCollectLog", "com.selroria.bimview4phone.ui.activity.AddPatrolActivity", "long:java.lang.String", "ppid:function", "", "void"), 667);
        collectAddLogPoint = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("2", "collectAddLog", "com.selroria.bimview4phone.ui.activity.AddPatrolActivity", "java.lang.String", "function", "", "void"), 670);
    }
    private void collectAddLog(String function) {
        // The join point carries this activity as both this and target, and the function label as
        // its argument, for PatrolLog.
        JoinPoint joinPoint = Factory.makeJP(collectAddLogPoint, this, this, function);
        PatrolLog.getInstance().logPatrolFunction(joinPoint, function);
    }
    private void mylubanCollectLog(long ppid, String function) {
        // Join point arguments are objects, so ppid is boxed with Conversions.longObject before it
        // is passed with the label.
        JoinPoint joinPoint = Factory.makeJP(mylubanCollectLogPoint, this, this, Conversions.longObject(ppid), function);
        PatrolLog.getInstance().logPatrolCreate(joinPoint,ppid,function);

    }
}
