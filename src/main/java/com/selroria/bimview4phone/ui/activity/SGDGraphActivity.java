/*
 * Shows a building model one floor at a time on a graph surface. It downloads the model file first
 * when no local copy exists, then lets the user switch floors, enter construction regions, select
 * components and open their detail screens from animated bubble menus. The static launchers build
 * an Intent and hand it to GraphLauncher. When productId is 112, GraphLauncher first fetches floor
 * aliases over a private EventBus and only then starts the activity. bindView reads the extras and
 * creates the views that initView wires up, so it must run first. The first surface-init callback
 * calls onSurfaceReady, which loads or downloads the file; the GraphNotify callbacks
 * onLoadComplete and onSelectComplete then set viewMode, loadMode and operType, and applyViewMode
 * turns these into toolbar and button state.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.aop.LogAspect;
import com.selroria.bimview4phone.cache.CompDataCache;
import com.selroria.bimview4phone.common.DownloadReceiver;
import com.selroria.bimview4phone.events.CameraMonitorEntity;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.jobs.GetFloorClassAliasJob;
import com.selroria.bimview4phone.jobs.GetProjMonitorPointListJob;
import com.selroria.bimview4phone.ui.fragment.CompInfoFragment;
import com.selroria.bimview4phone.ui.graph.GraphSGDRegionSurfaceView;
import com.selroria.bimview4phone.ui.view.CompConsumptionBubble;
import com.selroria.bimview4phone.ui.view.CompDocBubble;
import com.selroria.bimview4phone.ui.view.CompInfoBubble;
import com.selroria.bimview4phone.ui.view.CompMaterialsBubble;
import com.selroria.bimview4phone.ui.view.CompProblemBubble;
import com.selroria.bimview4phone.ui.view.CompStateBubble;
import com.selroria.bimview4phone.ui.view.GraphShowControlView;
import com.selroria.bimview4phone.ui.view.LoadingDialog;
import com.selroria.bimview4phone.ui.view.PartConsumptionBubble;
import com.selroria.bimview4phone.ui.view.PartInfoBubble;
import com.selroria.bimview4phone.ui.view.PartStateBubble;
import com.selroria.lbcommon.network.download.LbDownloadMgrProxy;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.download.FileDownloader.DownloadListener;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.ui.activity.BaseActivity;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mobileui.widget.ListPopWin;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ModelCfg;
import com.selroria.mylubancommon.database.ModelCfgDao;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.graph.GraphNotify;
import com.selroria.mylubancommon.graph.GraphResourceHelper;
import com.selroria.mylubancommon.graph.GraphSurfaceView;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.BubbleMenuView;
import com.selroria.mylubancommon.ui.view.CircleBtn;
import com.selroria.mylubancommon.util.AppPrefs;
import com.selroria.mylubancommon.util.ToastHelper;
import com.path.android.jobqueue.CancelResult;

import de.greenrobot.event.EventBus;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the download observer for the model file through DownloadListener, and as the receiver
 * of the graph engine's load, selection, touch and marker callbacks through GraphNotify.
 */
public class SGDGraphActivity extends MyLubanBaseActivity implements DownloadListener, GraphNotify {

    /**
     * Starts as EMPTY_FLOOR_MODE. onLoadComplete, a tap that enters a region and handleBack move
     * it between SGD_REGION_MODE and COMP_OPERATE_MODE. Only COMP_OPERATE_MODE reacts to
     * selections and opens the display drawer.
     */
    private ViewMode viewMode = ViewMode.EMPTY_FLOOR_MODE;
    /**
     * Tells cancelLoading which phase to abort: DOWNLOAD_LBG_FILE cancels the download job, and
     * LOAD_LBG_FILE cancels the graph load. initData sets it to UNKNOW, and onLoadComplete sets it
     * to LOAD_COMPLETED.
     */
    private LoadState loadState;

    private String lbgPath;
    private String floorName;
    private String modelUuid;
    private String projName;
    private String subType;
    private String deptId;
    private String deptName;
    /**
     * Key returned by the download call. Every DownloadListener callback compares its key against
     * this one, so callbacks for other downloads are ignored. loadModelFile sets it to null, after
     * which late download callbacks no longer match.
     */
    private String downloadKey;
    /**
     * Stays -1 until bindView reads the id extra. It is then passed to logging, to the
     * monitor-point job, to the download receiver and to the detail intents.
     */
    private int ppid = -1;
    /**
     * 1 means point select and 0 means box select, as the toasts in the selection-mode button
     * listener show. applyViewMode resets it to 1 on every mode change.
     */
    private int operType = 1;
    private int projType;
    /**
     * Read with a default of 12 when the extra is missing. Many branches test it against 112,
     * which switches on alias floor names, the materials bubble, a fragment index of 5 for
     * consumption and a forced loadMode of 0.
     */
    private Integer productId;
    /**
     * Time stamps passed unchanged to collectGraphLog. The load pair is set in onLoadStart and
     * onLoadComplete, and the region pair around graph_EnterSGDRegionShowMode in the tap handler.
     */
    private long loadStartTime, loadEndTime, regionEnterStartTime, regionEnterEndTime;

    /**
     * Counts onSelecting callbacks since the last onSelectStart. In box mode the busy indicator
     * appears on exactly the second callback, so a selection that finishes after one callback
     * shows no indicator.
     */
    private long touchCount;
    /**
     * hasSgdRegion is copied from the last load result and gates the return to region view in
     * handleBack. downloadSucceeded is set once the download manager accepts the request.
     * monitorDetailOpened lets the selection event that follows a camera-marker tap be skipped.
     */
    private boolean hasSgdRegion, downloadSucceeded = false, selectCompMode, /*是否从项目导航进入 */fromProjNavigation, patrolEnter = false, fromCameraMonitor, monitorDetailOpened;
    /**
     * axisVisible holds the axis setting last chosen in the display control, and onLoadComplete
     * reapplies it after every reload. firstLoad keeps onSurfaceReady to the first surface-init
     * callback. monitorPointsLoaded marks monitorPoints as fetched, so later loads reuse them
     * instead of requesting again.
     */
    private boolean axisVisible = false, firstLoad = true, monitorPointsLoaded;
    /**
     * loadCount lets onLoadStart reshow the loading dialog only from the second load on, because
     * initData already showed it for the first. loadMode 1 allows region view after a load, while
     * 0 opens the floor straight into component operation.
     */
    private int loadCount = 0, enterType, loadMode;
    /**
     * Alias tree from the intent after pruneAliasNodes. Only its top-level nodes are searched by
     * aliasValueOf and aliasNameOf, and it stays empty when no alias extra was passed.
     */
    private List<ProLabelEvent.Node> floorAliasList;
    /**
     * Floor names read from the loaded file. They back the floor popup and are cleared and
     * refilled by each loadModelFile call.
     */
    private List<String> floorNames;
    /**
     * intentMonitorPoints come from the camera-monitor launch extras and take priority in
     * onLoadComplete. monitorPoints hold the result of the monitor-point job once fetched.
     */
    private List<CameraMonitorEntity.MonitorPointInfo> intentMonitorPoints, monitorPoints;

    /**
     * True while selection picks geometry parts instead of components. Box select is refused while
     * it is set, and a single selection shows only the info bubble.
     */
    private boolean partMode = false;

    /**
     * Registered in onStart and unregistered in onStop, so it is active only while the activity is
     * visible.
     */
    private BroadcastReceiver downloadReceiver;

    /**
     * While visible it consumes every touch, because its touch listener returns true. It is shown
     * while bubbles animate in and hidden when the last bubble reports that its show has
     * completed.
     */
    private View coverView;
    private CircleBtn dwgListButton, partModeButton;
    private CircleBtn compSelModeButton;
    private DrawerLayout drawerLayout;
    private GraphSGDRegionSurfaceView graphView;
    private ImageView floorArrow;
    /**
     * Built lazily by enterCompOperateMode and set back to null on a floor change, so the next
     * opening rebuilds it against the newly loaded floor.
     */
    private GraphShowControlView displayControl;
    private ListPopWin floorPopup;
    private LinearLayout floorChoiceLayout;
    /**
     * Created only when a model UUID exists. The download, load and cancel paths all call it, so
     * they rely on initData having created it.
     */
    private LoadingDialog loadingDialog;
    private TopBar topBar;
    private TextView floorLabel;

    private Handler messageHandler;
    private RelativeLayout contentContainer;
    /**
     * Shown together with the bubbles. A tap on it calls showBubbles, which hides it and plays
     * each bubble's dismiss animation.
     */
    private RelativeLayout coverLayout;

    /**
     * The component bubbles are shown for a single selection in point mode. The part bubbles
     * declared below are shown for any selection in box mode.
     */
    private CompProblemBubble compProblemBubble;//构件问题
    private CompStateBubble compStateBubble;//构件状态
    private CompDocBubble docBubble;//相关文档
    private CompInfoBubble compInfoBubble;//构件信息
    private CompConsumptionBubble consumptionBubble;//工程量
    private CompMaterialsBubble materialsBubble;//物资
    private PartInfoBubble partInfoBubble;
    private PartStateBubble partStateBubble;
    private PartConsumptionBubble partConsumptionBubble;

    /**
     * Copies the project fields into extras and sets key_enter_type to 1. initView then shows the
     * drawing-list button, which simply finishes this screen.
     */
    public static void launch(MyLubanBaseActivity activity, ProjInfo projInfo) {
        Intent intent = new Intent(activity, SGDGraphActivity.class);
        intent.putExtra("com.luban.ProjNavigationActivity.projname", projInfo.projName);
        intent.putExtra("com.luban.ProjNavigationActivity.id", projInfo.ppid);
        intent.putExtra("com.luban.ProjNavigationActivity.type", projInfo.projType);
        intent.putExtra("com.luban.ProjNavigationActivity.subtype", projInfo.subType);
        intent.putExtra("hey_deptid", projInfo.deptId);
        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", projInfo.modelUuid);
        intent.putExtra("proj_deptname", projInfo.deptName);
        intent.putExtra("proj_ducid", projInfo.productId);
        intent.putExtra("key_enter_type", 1);

        // The id goes in as an int here, and GraphLauncher later overwrites the extra with a long.
        startGraph(activity, projInfo.ppid.intValue(), intent);
    }

    /**
     * Adds the target floor and the monitor points. loadModelFile then opens that floor with
     * loadMode 1, and onLoadComplete draws the passed points as camera markers.
     */
    public static void launchFromCameraMonitor(MyLubanBaseActivity activity, ProjInfo projInfo, String floor, List<CameraMonitorEntity.MonitorPointInfo> monitorPointInfoList) {
        Intent intent = new Intent(activity, SGDGraphActivity.class);
        intent.putExtra("com.luban.ProjNavigationActivity.projname", projInfo.projName);
        intent.putExtra("com.luban.ProjNavigationActivity.id", projInfo.ppid);
        intent.putExtra("com.luban.ProjNavigationActivity.type", projInfo.projType);
        intent.putExtra("com.luban.ProjNavigationActivity.subtype", projInfo.subType);
        intent.putExtra("hey_deptid", projInfo.deptId);
        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", projInfo.modelUuid);
        intent.putExtra("proj_deptname", projInfo.deptName);
        intent.putExtra("proj_ducid", projInfo.productId);
        intent.putExtra("is_camera_monitor_enter", true);
        intent.putExtra("model_floor", floor);
        // The cast means the list passed in must itself be serializable, or putExtra fails.
        intent.putExtra("is_camera_monitor_pointinfolist", (Serializable) monitorPointInfoList);

        startGraph(activity, projInfo.ppid.intValue(), intent);
    }


    /**
     * Starts the graph activity once any data it needs is ready. Each launcher builds its own
     * EventBus, so only this launcher's job result reaches its handler.
     */
    private static class GraphLauncher {
        protected EventBus eventBus;
        private long projId;
        private MyLubanBaseActivity activity;
        private Intent intent;

        public GraphLauncher(MyLubanBaseActivity activity, long projId, Intent intent) {
            this.projId = projId;
            this.activity = activity;
            this.intent = intent;
            eventBus = EventBus.builder().build();
        }

        public void start() {
            // Only productId 112 needs aliases. A missing extra reads as 12 and takes the direct
            // path.
            if (intent.getIntExtra("proj_ducid", 12) != 112) {
                // Rewrites the id as a long because bindView reads it with getLongExtra and a
                // default of -1.
                intent.putExtra("com.luban.ProjNavigationActivity.id", projId);
                activity.startGraphActivity(intent);

            } else {
                // 先获取楼层别名，结果到达后再打开图形界面
                eventBus.register(this);

                GetFloorClassAliasJob getFloorClassAliasJob = new GetFloorClassAliasJob((int) projId);
                // The job tag is kept so that cancelling the busy dialog can cancel this
                // particular job.
                final String requestId = getFloorClassAliasJob.getTag();
                getFloorClassAliasJob.setEventBus(eventBus);
                AppContext.getJobManager().addJob(getFloorClassAliasJob);

                // Cancelling the busy dialog unsubscribes the launcher and cancels the job, so the
                // activity is never started for that request.
                activity.showBusyIndicator("正在获取相关信息", new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        eventBus.unregister(GraphLauncher.this);
                        AppContext.cancelJobsInBackground(AppContext.getJobManager(), requestId, new CancelResult.AsyncCancelCallback() {
                            @Override
                            public void onCancelled(CancelResult cancelResult) {
                                eventBus.unregister(GraphLauncher.this);
                            }
                        });
                    }
                });
            }
        }

        /**
         * EventBus calls this on the main thread because of its method name. It runs once, since
         * it unregisters right away. On failure the activity still starts, just without an
         * aliasList extra, so floors are shown by their plain names.
         */
        public void onEventMainThread(ProLabelEvent.LabelListRes labelListRes) {
            activity.dismissBusyIndicator();
            eventBus.unregister(this);
            if (labelListRes.isSucc) {
                intent.putExtra("aliasList", (Serializable) labelListRes.labelList);
            }
            intent.putExtra("com.luban.ProjNavigationActivity.id", projId);

            activity.startGraphActivity(intent);
        }
    }

    public static void startGraph(MyLubanBaseActivity activity, long projId, Intent intent) {
        // Every call makes a new launcher, so separate launches do not share subscriptions.
        GraphLauncher graphLauncher = new GraphLauncher(activity, projId, intent);
        graphLauncher.start();
    }


    /**
     * Called at the end of bindView, after modelUuid has been read. With a UUID it shows the
     * loading dialog and marks the download as complete when the file already exists. Without one
     * it shows a toast and finishes.
     */
    protected void initData() {
        loadState = LoadState.UNKNOW;
        // Download callbacks are turned into Messages for this handler. Handler(Callback) binds to
        // the looper of the calling thread, which here is the thread running bindView.
        messageHandler = new Handler(new DownloadMessageHandler());
        floorNames = new ArrayList<>();

        operType = 1;

        if (modelUuid != null && !modelUuid.isEmpty()) {
            showLoadingDialog();
            lbgPath = buildLbgPath(modelUuid);
            if (FileUtil.fileExists(lbgPath)) {
                loadingDialog.setDownloadProgress(100);
            }
        } else {
            finishWithMessage("当前工程没有三维模型");
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window pixel format is set to translucent before the base onCreate, which is what
        // creates the content.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Frees the graph engine, stops download callbacks and drops queued handler messages, so
        // no progress or success message reaches the dialog or graph after destruction.
        super.onDestroy();

        graphView.freeGraph();
        LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);
        messageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is always consumed here and routed through handleBack, which may step out of a
        // drawer or region instead of closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//重写返回键函数
            handleBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_sgdgraph);
    }

    @Override
    protected void bindView() {
        // Reads the extras and builds the views that initView later uses, so it must run before
        // initView.
        fromProjNavigation = getIntent().getBooleanExtra("is_proj_navigation_enter", false);

        floorAliasList = new ArrayList<>();
        // The alias extra is present only when GraphLauncher fetched it successfully. It is pruned
        // before the graph sees it, so entries whose alias equals their name are dropped.
        if (getIntent().getSerializableExtra("aliasList") != null) {
            floorAliasList.addAll(pruneAliasNodes((List<ProLabelEvent.Node>) getIntent().getSerializableExtra("aliasList")));
        }

        loadStartTime = TimeUtil.getCurrentTime();

        graphView = (GraphSGDRegionSurfaceView) getViewById(R.id.gf_surfaceView);
        // The graph gets the storage root and the alias nodes before any file is loaded, so alias
        // names are known on the first load.
        graphView.initGraph(this, StorageHelper.getRootPath(), BvPhoneTool.toAliasNodes(floorAliasList));

        GestureDetector gestureDetector = new GestureDetector(this, new GraphGestureListener());
        graphView.setGestureDetector(gestureDetector);

        contentContainer = (RelativeLayout) getViewById(R.id.content_container);
        coverLayout = (RelativeLayout) getViewById(R.id.ll_cover);

        topBar = (TopBar) getViewById(R.id.topbar_model);
        floorLabel = (TextView) getViewById(R.id.tv_floor_current);
        floorArrow = (ImageView) getViewById(R.id.iv_floor_choice);
        floorChoiceLayout = (LinearLayout) getViewById(R.id.ll_floor_choice);

        floorPopup = new ListPopWin(SGDGraphActivity.this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        compSelModeButton = (CircleBtn) getViewById(R.id.cbtn_comp_sel_mode);
        partModeButton = (CircleBtn) getViewById(R.id.cbtn_part_mode);
        drawerLayout = (DrawerLayout) getViewById(R.id.drawer_sgd_parent);
        coverView = getViewById(R.id.v_cover);
        dwgListButton = (CircleBtn) getViewById(R.id.iv_enter_dwglist);

        compInfoBubble = new CompInfoBubble(this, R.drawable.comp_info_bubble, getString(R.string.bubble_comp_info));
        compStateBubble = new CompStateBubble(this, R.drawable.comp_state_bubble, getString(R.string.bubble_comp_state));
        compProblemBubble = new CompProblemBubble(this, R.drawable.comp_problem_bubble, getString(R.string.bubble_comp_problem));
        docBubble = new CompDocBubble(this, R.drawable.comp_doc_bubble, getString(R.string.bubble_comp_doc));

        materialsBubble = new CompMaterialsBubble(this, R.drawable.comp_materials_bubble, getString(R.string.bubble_comp_materials));
        consumptionBubble = new CompConsumptionBubble(this, R.drawable.comp_consumption_bubble, getString(R.string.bubble_comp_consumption));

        partInfoBubble = new PartInfoBubble(this, R.drawable.comp_info_bubble, getString(R.string.bubble_comp_info));
        partStateBubble = new PartStateBubble(this, R.drawable.comp_state_bubble, getString(R.string.bubble_comp_state));
        partConsumptionBubble = new PartConsumptionBubble(this, R.drawable.comp_consumption_bubble, getString(R.string.bubble_comp_consumption));

        // Read as a long because GraphLauncher stores it that way. It becomes -1 if absent.
        ppid = (int) getIntent().getLongExtra("com.luban.ProjNavigationActivity.id", -1L);
        projName = getIntent().getStringExtra("com.luban.ProjNavigationActivity.projname");
        projType = getIntent().getIntExtra("com.luban.ProjNavigationActivity.type", 1);
        deptId = getIntent().getStringExtra("hey_deptid");
        deptName = getIntent().getStringExtra("proj_deptname");
        subType = getIntent().getStringExtra("com.luban.ProjNavigationActivity.subtype");
        productId = getIntent().getIntExtra("proj_ducid", 12);

        enterType = getIntent().getIntExtra("key_enter_type", -1);
        intentMonitorPoints = (List<CameraMonitorEntity.MonitorPointInfo>) getIntent().getSerializableExtra("is_camera_monitor_pointinfolist");

        // The UUID names the local .lbg file in buildLbgPath and serves as the database key for
        // the last opened floor.
        modelUuid = getIntent().getStringExtra("com.luban.ProjNavigationActivity..modelfileuuid");//模型 UUID 用来确定 本地lbg 名称
        selectCompMode = getIntent().getBooleanExtra("select_comp", false);

        patrolEnter = getIntent().getBooleanExtra("is_patrol_enter", false);

        // Default region-capable mode. loadModelFile may still override it from the intent extras
        // or the product.
        loadMode = 1;

        // Must come after modelUuid is read, because initData decides from it whether to show the
        // loading dialog or finish.
        initData();

        // After 150 ms the graph view is resized to fill its parent (-1 is MATCH_PARENT) and made
        // visible.
        AppContext.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                graphView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                graphView.setVisibility(View.VISIBLE);
            }
        }, 150);

        // For projType 9 a toast says that some components were turned off for faster loading and
        // can be turned on in the filter settings.
        if (projType == 9) {
            Toast.makeText(this, "为更好的加载体验，已关闭部分构件，可在过滤设置中开启", Toast.LENGTH_SHORT).show();
        }
        // Only productId 112 sets the consumption bubble's flag. Every other product clears it.
        if (productId == 112) {
            consumptionBubble.setCityLanning(true);
        } else {
            consumptionBubble.setCityLanning(false);
        }

    }

    @Override
    protected void initView() {
        // The top bar shows the back icon and the project name. Its second and third buttons are
        // set later by applyViewMode.
        topBar.init(R.drawable.topbar_back_selector, -1, -1, projName, R.drawable.topbar_bg1);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                handleBack();
            }
        });

        // In component-select mode this opens the display control. Otherwise togglePartMode flips
        // loadMode and reloads the floor.
        topBar.setOnSecondBtnClickListener(new TopBar.OnSecondBtnClickListener() {

            @Override
            public void onClick() {
                if (selectCompMode) {
                    enterCompOperateMode();
                } else {
                    togglePartMode();
                }
            }

        });

        // In component-select mode this hands the selection to the target screen. Otherwise region
        // view toggles loadMode, and any other view opens the display control, whose own check
        // ignores views other than component operation.
        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                if (selectCompMode) {//选构件模式
                    openSelectedCompAction();

                } else {
                    if (viewMode == ViewMode.SGD_REGION_MODE) {
                        togglePartMode();
                    } else {
                        enterCompOperateMode();
                    }
                }


            }
        });

        // The surface may report init more than once. Only the first report starts loading the
        // model, because firstLoad is cleared afterwards.
        graphView.setOnSurfaceViewInitCompletedListener(new GraphSGDRegionSurfaceView.OnSurfaceViewInitCompletedListener() {
            @Override
            public void onInitCompleted() {
                if (firstLoad) {
                    onSurfaceReady();

                }
                firstLoad = false;
            }
        });

        floorChoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (floorPopup != null && floorNames != null) {
                    floorPopup.show(floorChoiceLayout, floorNames);
                }
            }
        });

        // Choosing a different floor logs the change, waits for touch handling in the graph to
        // finish, reloads with the same loadMode and resets displayControl. Choosing the floor
        // already shown only closes the popup.
        floorPopup.setCallback(new ListPopWin.PopWinCallback() {
            @Override
            public void onItemSelected(View layout, int position) {
                collectLog(ppid, ProjectLogService.OperationType.CHANGE_FLOOR.getLabel());
                floorPopup.dismiss();

                if (!floorName.equals(floorNames.get(position))) {
                    graphView.graph_WaitTouchEventCompleted();

                    graphView.loadRegion(lbgPath, floorNames.get(position), (ArrayList) getIntent().getSerializableExtra("CollaborationDetailActivity.comList"), loadMode, 0);
                    floorName = floorNames.get(position);
                    updateFloorLabel();
                    displayControl = null;
                }
            }

            // Opening the popup clears the selection and removes the bubbles, so no bubble stays
            // over the model while floors change.
            @Override
            public void onShow() {
                floorArrow.setImageResource(R.drawable.arrow_up);

                graphView.clearSelGraph();
                hideBubbles();
            }

            @Override
            public void onDismiss() {
                floorArrow.setImageResource(R.drawable.arrow_down);
            }
        });


        // Toggles between point and box selection. For example, from operType 1, isCheck is false:
        // in part mode the switch is refused with a toast, otherwise operType becomes 0 and the
        // toast shows box mode. Going from 0 back to 1 is always allowed.
        compSelModeButton.findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCheck = operType != 1;
                if (partMode && !isCheck) {
                    Toast.makeText(SGDGraphActivity.this, "当前处于零件模式，不支持框选", Toast.LENGTH_SHORT).show();
                } else {
                    operType = isCheck ? 1 : 0;
                    collectLog(ppid, isCheck ? ProjectLogService.OperationType.SINGLE_CILCK.getLabel() : ProjectLogService.OperationType.MUTIL_CLICK.getLabel());

                    graphView.setOperType(operType);

                    compSelModeButton.findViewById(R.id.ibtn_self).setBackgroundResource(isCheck ? R.drawable.ibtn_area_operate : R.drawable.ibtn_single_operate);

                    coverView.setVisibility(View.GONE);
                    hideBubbles();
                    Toast.makeText(SGDGraphActivity.this, isCheck ? "点选模式" : "框选模式", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Swallowing every touch keeps the user from selecting again while the bubble menu is
        // animating in.
        coverView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Locked closed so that swiping cannot open the drawer. Only enterCompOperateMode opens
        // it, and closing it refreshes the display control.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (displayControl != null) {
                    displayControl.refresh();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Returns false so that every touch still reaches the drawer and its children. It only
        // adds the close-on-edge behaviour.
        drawerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // A press within 48 dp of the left screen edge closes the end-side drawer
                        // if it is open, which covers the strip the drawer leaves uncovered.
                        if (event.getRawX() < DensityUtil.dp2px(SGDGraphActivity.this, 48)) {
                            // 按下点落在左侧 48dp 内且侧边栏已打开时，关闭侧边栏
                            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                                drawerLayout.closeDrawer(Gravity.END);
                            }
                        }
                        break;
                    }
                }
                return false;
            }
        });
        // Only the plain launch sets enter type 1. That button finishes this activity to return to
        // the screen that opened it.
        if (enterType == 1) {//"图档"
            dwgListButton.setVisibility(View.VISIBLE);
            dwgListButton.findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        } else {
            dwgListButton.setVisibility(View.GONE);
        }

        // Each finished drag on the model is logged as a graph operation.
        graphView.setDragListener(new GraphSurfaceView.DragListener() {
            @Override
            public void onDragEnd() {
                collectLog(ppid, ProjectLogService.OperationType.OPERT_GRAPH.getLabel());
            }
        });

        // Only ACTION_DOWN is consumed. Other actions return false and pass through.
        coverLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showBubbles();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Flips loadMode and reloads, despite the name. The first use shows a dialog explaining the
     * switch between whole-floor and per-section loading, and the reload runs only when its button
     * is pressed. The preference is cleared right away, so the dialog appears once.
     */
    private void togglePartMode() {
        hideBubbles();
        if (AppPrefs.isFirstClickGraphLoadModeBtn()) {
            new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("切换加载整层三维模型，再次点击可切换至按施工段加载模型")
                    .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reloadWithLoadMode();
                        }
                    }).show().setCanceledOnTouchOutside(false);
            AppPrefs.setFirstClickGraphLoadModeBtn(false);
        } else {
            reloadWithLoadMode();
        }

    }

    /**
     * Swaps 1 and 0 and reloads the current floor with the collaboration component list from the
     * intent. Any other value is left as it is.
     */
    private void reloadWithLoadMode() {
        if (loadMode == 1) {
            loadMode = 0;
        } else if (loadMode == 0) {
            loadMode = 1;
        }
        graphView.loadRegion(lbgPath, floorName, (ArrayList) getIntent().getSerializableExtra("CollaborationDetailActivity.comList"), loadMode, 0);
    }

    /**
     * Acts only in component operation view. It builds the display control once per floor, opens
     * the drawer, clears the selection and bubbles, and logs function 4.
     */
    private void enterCompOperateMode() {
        if (viewMode == ViewMode.COMP_OPERATE_MODE) {
            if (displayControl == null) {
                displayControl = new GraphShowControlView(this, (RelativeLayout) findViewById(R.id.display_control_container), graphView, projType, false);
                displayControl.setListener(new GraphShowControlView.OnGraphVisibleListener() {
                    @Override
                    public void onGraphVisibleChanged(boolean isShow, boolean isAxisQuery) {
                        if (!isAxisQuery) {
                            if (selectCompMode) {
                                topBar.setSecondBtnUI(isShow ? R.drawable.topbar_show_filtered_selector_r : R.drawable.topbar_show_unfilter_selector_r);
                            } else {
                                topBar.setThirdBtnUI(isShow ? R.drawable.topbar_show_filtered_selector_r : R.drawable.topbar_show_unfilter_selector_r);
                            }
                        }

                        axisVisible = graphView.graph_IsAxisVisableEnable();

                        if (drawerLayout.isDrawerOpen(Gravity.END)) {
                            drawerLayout.closeDrawer(Gravity.END);
                        }

                    }
                });
            }

            drawerLayout.openDrawer(Gravity.END);
            graphView.clearSelGraph();
            hideBubbles();

            collectGraphLog(ppid, 4, -1, null, null, false, -1, -1, -1, -1, -1);

            // The checkbox listener is set again each time the drawer opens, replacing the
            // previous one, so each axis toggle logs function 5 once.
            displayControl.getAxisCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    collectGraphLog(ppid, 5, -1, null, null, false, -1, -1, -1, -1, -1);
                }
            });
        }
    }

    /**
     * Builds the floor label. When productId is not 112 and projType is 1, 2 or 3, the floor
     * suffix is appended. For example, floor "3" with projType 1 reads "当前选择：3层", while with
     * projType 4 it reads "当前选择：3".
     */
    private void updateFloorLabel() {
        floorLabel.setVisibility(View.VISIBLE);
        floorArrow.setVisibility(View.VISIBLE);
        if (productId == 112) {
            floorLabel.setText("当前选择：" + floorName);
        } else {
            floorLabel.setText("当前选择：" + floorName + (projType == 1 || projType == 2 || projType == 3 ? "层" : ""));
        }
    }


    /**
     * The dialog fills the whole window with its padding removed and starts at 0 % download.
     * Cancelling it runs cancelLoading, which ends the activity.
     */
    private void showLoadingDialog() {
        loadingDialog = new LoadingDialog(SGDGraphActivity.this);
        Window win = loadingDialog.getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp);
        loadingDialog.setDownloadProgress(0);
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelLoading();
            }
        });
        loadingDialog.show();
    }

    /**
     * Aborts whichever phase loadState names. In any other state it just finishes. The state
     * becomes CANCLE only after finishWithMessage has been called.
     */
    protected void cancelLoading() {
        switch (loadState) {

            case DOWNLOAD_LBG_FILE:
                LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);
                LbDownloadMgrProxy.getFileDownloadJobMgr().cancel(new String[]{downloadKey});
                break;
            case LOAD_LBG_FILE:
                graphView.graph_CancleLoad();
                break;

            default:
                break;
        }
        finishWithMessage((String) null);
        loadState = LoadState.CANCLE;
    }

    /**
     * Common exit path. It dismisses the dialog, shows a toast only for a non-empty message,
     * stores the current floor, waits for graph touch handling, then finishes.
     */
    protected void finishWithMessage(String message) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (message != null && !message.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

        saveLastFloor();

        graphView.graph_WaitTouchEventCompleted();
        finish();
    }

    /**
     * Back first closes an open drawer. In component view entered from a region, with loadMode 1,
     * it leaves the region and returns to region view with the floor picker. In every other case
     * it closes the screen.
     */
    private void handleBack() {
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else if (viewMode == ViewMode.COMP_OPERATE_MODE && hasSgdRegion && loadMode == 1) {

            graphView.graph_ExitSGDRegionShowMode();
            viewMode = ViewMode.SGD_REGION_MODE;
            applyViewMode(viewMode);
            hideBubbles();

            topBar.setTitle(projName);

            floorChoiceLayout.setVisibility(View.VISIBLE);

        } else {
            finishWithMessage((String) null);
        }
    }

    /**
     * Runs once, on the first surface init. An existing file is loaded directly, otherwise it is
     * downloaded and loadModelFile runs when the success message arrives.
     */
    protected void onSurfaceReady() {

        lbgPath = buildLbgPath(modelUuid);

        if (FileUtil.fileExists(lbgPath)) {
            loadingDialog.setDownloadProgress(100);
            loadModelFile(lbgPath);
        } else {
            downloadModel(modelUuid);
        }
    }

    /**
     * Upserts one row keyed by model UUID and the last-floor key. For productId 112 the name
     * mapped from the alias value is stored, and readLastFloor's caller maps it back. Database
     * errors are logged and not rethrown.
     */
    private void saveLastFloor() {
        if (modelUuid != null && !modelUuid.isEmpty()) {
            try {
                ModelCfgDao dao = DaoManager.getInstance().getModelCfgDao();
                ModelCfg config = new ModelCfg();
                config.setModelFileUuid(modelUuid);
                config.setKey("lastOpenFloorName");
                if (productId == 112) {
                    config.setValue(aliasNameOf(floorName));
                } else {
                    config.setValue(floorName);
                }
                dao.insertOrReplace(config);
            } catch (Exception e) {
                Logger.log("zt", Logger.getStackTraceString(e));
            }
        }
    }

    /**
     * Returns the stored floor, or "" when no row exists, the value is null or the query throws.
     * An empty result makes loadModelFile fall back to a default floor.
     */
    private String readLastFloor() {

        try {
            ModelCfgDao dao = DaoManager.getInstance().getModelCfgDao();
            ModelCfg config = (ModelCfg) dao.queryBuilder()
                    .where(ModelCfgDao.Properties.modelFileUuid.eq(modelUuid))
                    .where(ModelCfgDao.Properties.key.eq("lastOpenFloorName"))
                    .unique();

            if (config != null && config.getKey().equals("lastOpenFloorName")) {
                return config.getValue() == null ? "" : config.getValue();
            }
        } catch (Exception e) {
            Logger.log("zt", Logger.getStackTraceString(e));
        }
        return "";
    }


    /**
     * For example, UUID "abc" gives the project file directory, a separator, then "abc.lbg".
     */
    protected String buildLbgPath(String modelUuid) {
        String fileName = modelUuid + ".lbg";
        return StorageHelper.getProjectFilePath() + File.separator + fileName;
    }

    /**
     * Sets loadState before registering as observer so cancelLoading knows to cancel the download.
     * The returned key is what every callback is matched against.
     */
    protected void downloadModel(String modelUuid) {
        this.modelUuid = modelUuid;
        FileKeyInfo keyInfo = new FileKeyInfo();
        keyInfo.fileUUID = modelUuid;
        loadState = LoadState.DOWNLOAD_LBG_FILE;
        LbDownloadMgrProxy.getFileDownloadJobMgr().addObserver(this);
        downloadKey = BvPhoneTool.downloadFile(keyInfo, buildLbgPath(modelUuid), "模型文件", true);
    }

    /**
     * Reads the floor list, picks the starting floor and loadMode, then starts the region load.
     * Each rule below overrides the one before it: saved floor, then the model_floor extra, then
     * camera-monitor entry, then component-select mode or productId 112 forcing loadMode 0.
     */
    protected void loadModelFile(String lbgPath) {

        // Clearing the key makes any download callback that still arrives fail the key match.
        downloadKey = null;

        loadState = LoadState.LOAD_LBG_FILE;

        floorNames.clear();

        GraphDefine.GetFloorResult getFloorResult = graphView.graph_GetFoorNameList(lbgPath);
        if (getFloorResult != null && getFloorResult.success) {
            List<String> floors = getFloorResult.floorList;
            if (floors == null || floors.isEmpty()) {
                finishWithMessage("获取楼层信息为空！");
                return;
            } else {
                floorNames.addAll(floors);
            }

            String lastOpenFloorName = readLastFloor();

            // For productId 112 the saved alias name is turned back into a floor value, and an
            // empty saved value picks the first floor.
            if (productId == 112) {
                if (lastOpenFloorName.isEmpty()) {
                    floorName = floorNames.get(0);
                } else {
                    floorName = aliasValueOf(lastOpenFloorName);
                }
            } else {

                // For other products a saved floor missing from the file falls back to "1" if
                // present, else the first floor. For example, saved "5" with floors ["B1","1","2"]
                // gives "1".
                if (!floorNames.contains(lastOpenFloorName)) {
                    if (floorNames.contains("1")) {
                        lastOpenFloorName = "1";
                    } else {
                        lastOpenFloorName = floorNames.get(0);
                    }
                }

                floorName = lastOpenFloorName;
            }

            // An explicit floor opens directly in component view with loadMode 0. Only
            // detail-screen entries with productId 112 map it through the alias table first.
            if (getIntent().getStringExtra("model_floor") != null) {
                String temp = getIntent().getStringExtra("model_floor");

                if (getIntent().getBooleanExtra("is_codetail_enter", false)) {
                    if (productId == 112) {
                        temp = aliasValueOf(temp);
                    }
                }

                floorName = temp;
                loadMode = 0;
            }

            // This checks for the extra's presence, not its value. Camera-monitor entry therefore
            // re-reads model_floor, maps it for productId 112 and sets loadMode 1.
            if (getIntent().hasExtra("is_camera_monitor_enter")) {
                fromCameraMonitor = getIntent().getBooleanExtra("is_camera_monitor_enter", false);
                String temp = getIntent().getStringExtra("model_floor");
                floorName = productId == 112 ? aliasValueOf(temp) : temp;
                loadMode = 1;
            }

            // Runs last, so component-select mode or productId 112 always loads with loadMode 0,
            // even after a camera-monitor entry.
            if (selectCompMode) {
                loadMode = 0;
            } else if (productId == 112) {
                loadMode = 0;
            }

            // Loading runs through the graph, and its progress arrives through onLoadStart,
            // onLoadProgress and onLoadComplete.
            graphView.loadRegion(lbgPath, floorName, (ArrayList) getIntent().getSerializableExtra("CollaborationDetailActivity.comList"), loadMode, 0);

            updateFloorLabel();

        } else {
            // A failed floor read closes the screen with the engine's last error text.
            finishWithMessage(GraphResourceHelper.getErrorDesc(graphView.graph_GetBIMViewerLastError()));
            return;
        }

    }


    /**
     * Despite the name, this hides coverLayout and plays each bubble's dismiss animation with
     * staggered delays. Materials takes 40 ms only for productId 112, which pushes the doc bubble
     * from 40 to 80 ms.
     */
    private void showBubbles() {
        coverLayout.setVisibility(View.GONE);

        if (consumptionBubble != null) {
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    consumptionBubble.dismissBubbleAnimated(contentContainer, graphView.getHeight());
                }
            }, 0);
        }

        if (materialsBubble != null && productId == 112) {
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    materialsBubble.dismissBubbleAnimated(contentContainer, graphView.getHeight());
                }
            }, 40);
        }

        if (docBubble != null) {
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    docBubble.dismissBubbleAnimated(contentContainer, graphView.getHeight());
                }
            }, productId == 112 ? 80 : 40);

        }

        if (compProblemBubble != null) {
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    compProblemBubble.dismissBubbleAnimated(contentContainer, graphView.getHeight());
                }
            }, 100);
        }

        if (compStateBubble != null) {
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    compStateBubble.dismissBubbleAnimated(contentContainer, graphView.getHeight());
                }
            }, 140);
        }

        if (compInfoBubble != null) {
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    compInfoBubble.dismissBubbleAnimated(contentContainer, graphView.getHeight());
                }
            }, 180);
        }

        if (partConsumptionBubble != null) {
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    partConsumptionBubble.dismissBubbleAnimated(contentContainer, graphView.getHeight());
                }
            }, 0);
        }

        if (partStateBubble != null) {
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    partStateBubble.dismissBubbleAnimated(contentContainer, graphView.getHeight());
                }
            }, 40);
        }

        if (partInfoBubble != null) {
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    partInfoBubble.dismissBubbleAnimated(contentContainer, graphView.getHeight());
                }
            }, 80);
        }


    }

    /**
     * Removes every bubble at once, without animation, and hides coverLayout. Touches, floor
     * changes, selection starts and mode switches call it, so it must tolerate bubbles that are
     * not shown.
     */
    private void hideBubbles() {

        coverLayout.setVisibility(View.GONE);

        if (compInfoBubble != null) {
            compInfoBubble.removeBubble(contentContainer);
        }

        if (compStateBubble != null) {
            compStateBubble.removeBubble(contentContainer);
        }

        if (compProblemBubble != null) {
            compProblemBubble.removeBubble(contentContainer);
        }

        if (docBubble != null) {
            docBubble.removeBubble(contentContainer);
        }

        if (materialsBubble != null) {
            materialsBubble.removeBubble(contentContainer);
        }

        if (consumptionBubble != null) {
            consumptionBubble.removeBubble(contentContainer);
        }


        if (partInfoBubble != null) {
            partInfoBubble.removeBubble(contentContainer);
        }

        if (partStateBubble != null) {
            partStateBubble.removeBubble(contentContainer);
        }

        if (partConsumptionBubble != null) {
            partConsumptionBubble.removeBubble(contentContainer);
        }


    }

    /**
     * Sets the selection button and the second and third top-bar buttons for the given mode. It
     * always resets selection to point mode (operType 1), so box mode does not survive a mode
     * change.
     */
    private void applyViewMode(ViewMode viewMode) {
        switch (viewMode) {
            case EMPTY_FLOOR_MODE:
                compSelModeButton.setVisibility(View.GONE);
                BvPhoneTool.setCircleSelected(compSelModeButton, View.GONE);
                topBar.setSecondBtnUI(-1);
                topBar.setThirdBtnUI(-1);
                break;

            case SGD_REGION_MODE:
                compSelModeButton.setVisibility(View.GONE);
                BvPhoneTool.setCircleSelected(compSelModeButton, View.GONE);
                topBar.setSecondBtnUI(-1);
                topBar.setThirdBtnUI(R.drawable.topbar_sgd_selector2);
                break;

            case COMP_OPERATE_MODE:
                compSelModeButton.setVisibility(View.VISIBLE);
                if (selectCompMode) {
                    // In select mode the second button shows the filtered icon when the component
                    // tree has a hidden node at the type's depth or the axis is hidden, and the
                    // third button becomes the complete button.
                    topBar.setSecondBtnUI((graphView.treeHasInvisableNode(treeDepthForType()) || !graphView.graph_IsAxisVisableEnable()) ? R.drawable.topbar_show_filtered_selector_c : R.drawable.topbar_show_unfilter_selector_c);
                    topBar.setThirdBtnUI(R.drawable.topbar_complete_selector);
                } else {
                    // The region-toggle icon appears only when the floor has regions and productId
                    // is not 112.
                    topBar.setSecondBtnUI(hasSgdRegion && productId != 112 ? R.drawable.topbar_sgd_selector1 : -1);
                    topBar.setThirdBtnUI((graphView.treeHasInvisableNode(treeDepthForType()) || !graphView.graph_IsAxisVisableEnable()) ? R.drawable.topbar_show_filtered_selector_r : R.drawable.topbar_show_unfilter_selector_r);
                }
                break;

            default:
                break;
        }
        operType = 1;

        graphView.setOperType(operType);
    }

    // 按工程类型取构件树查询所用的层级
    private int treeDepthForType() {
        // For example, projType 5 gives 8 and projType 2 gives 6, while unlisted types such as 10
        // fall to the default of 5.
        switch (projType) {
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
                return 5;
            case 2:
                return 6;
            case 5:
                return 8;
            default:
                return 5;
        }
    }

    /**
     * The open methods all start CompInformationActivity for the current selection, each with its
     * own fragment index: info 0, state 1, problem 2, doc 3, materials 4, and consumption 5 for
     * productId 112 or 4 otherwise. An empty or null selection does nothing.
     */
    protected void openCompInfo() {
        List<GraphDefine.CompInfo> compInfos = graphView.getCurSelGraphCompInfo();
        if (compInfos != null && !compInfos.isEmpty()) {
            Intent intent = new Intent(this, CompInformationActivity.class);
            fillCompExtras(intent, compInfos);
            intent.putExtra("com.luban.select.fragment", 0);
            intent.putExtra("com.luban.singlecomp", compInfos.size() == 1);
            intent.putExtra("proj_ducid", productId);
            // Only the info screen is told about part mode.
            intent.putExtra("graph_part_mode", partMode);
            startActivity(intent);
        }
    }

    protected void openCompState() {
        List<GraphDefine.CompInfo> compInfos = graphView.getCurSelGraphCompInfo();
        if (compInfos != null && !compInfos.isEmpty()) {
            Intent intent = new Intent(this, CompInformationActivity.class);
            fillCompExtras(intent, compInfos);
            intent.putExtra("com.luban.select.fragment", 1);
            intent.putExtra("com.luban.singlecomp", compInfos.size() == 1);
            intent.putExtra("proj_ducid", productId);
            startActivity(intent);
        }
    }

    protected void openCompProblem() {
        List<GraphDefine.CompInfo> compInfos = graphView.getCurSelGraphCompInfo();
        // Problems need exactly one component. Selecting two or more opens nothing.
        if (compInfos != null && !compInfos.isEmpty() && compInfos.size() <= 1) {
            Intent intent = new Intent(this, CompInformationActivity.class);
            fillCompExtras(intent, compInfos);
            intent.putExtra("com.luban.select.fragment", 2);
            intent.putExtra("com.luban.singlecomp", true);
            intent.putExtra("proj_ducid", productId);
            startActivity(intent);
        }
    }

    protected void openCompDoc() {
        List<GraphDefine.CompInfo> compInfos = graphView.getCurSelGraphCompInfo();
        // Documents, like problems, open only for a single selected component.
        if (compInfos != null && !compInfos.isEmpty() && compInfos.size() <= 1) {
            Intent intent = new Intent(this, CompInformationActivity.class);
            fillCompExtras(intent, compInfos);
            intent.putExtra("com.luban.singlecomp", true);
            intent.putExtra("com.luban.select.fragment", 3);
            intent.putExtra("proj_ducid", productId);
            startActivity(intent);
        }

    }

    protected void openCompMaterials() {
        List<GraphDefine.CompInfo> compInfos = graphView.getCurSelGraphCompInfo();
        if (compInfos != null && !compInfos.isEmpty()) {
            Intent intent = new Intent(this, CompInformationActivity.class);
            fillCompExtras(intent, compInfos);
            intent.putExtra("com.luban.select.fragment", 4);
            intent.putExtra("com.luban.singlecomp", compInfos.size() == 1);
            intent.putExtra("proj_ducid", productId);
            startActivity(intent);
        }
    }

    protected void openCompConsumption() {
        List<GraphDefine.CompInfo> compInfos = graphView.getCurSelGraphCompInfo();
        if (compInfos != null && !compInfos.isEmpty()) {
            Intent intent = new Intent(this, CompInformationActivity.class);
            fillCompExtras(intent, compInfos);
            if (productId == 112) {
                intent.putExtra("com.luban.select.fragment", 5);
            } else {
                intent.putExtra("com.luban.select.fragment", 4);
            }

            intent.putExtra("com.luban.singlecomp", compInfos.size() == 1);
            intent.putExtra("proj_ducid", productId);
            startActivity(intent);
        }
    }

    /**
     * The full selection goes into the CompDataCache singleton as floor and handle pairs plus the
     * component list, and the intent carries only the first component and the project data.
     * Callers must pass a non-empty list because of the get(0).
     */
    private void fillCompExtras(Intent intent, List<GraphDefine.CompInfo> compInfos) {
        intent.putExtra("com.luban.ppid", ppid);
        intent.putExtra("com.luban.subtype", subType);

        ArrayList<Common.FloorHandle> handles = new ArrayList<>();
        for (GraphDefine.CompInfo info : compInfos) {
            Common.FloorHandle floorHandle = new Common.FloorHandle();
            floorHandle.handle = info.guid;
            floorHandle.floor = info.floor;
            handles.add(floorHandle);
        }
        CompDataCache.getInstance().setData(handles, new CompInfoFragment.CompInfoListHolder(compInfos));

        GraphDefine.CompInfo compInfo = compInfos.get(0);
        CreateCollaborationEvent.ProjInfo projInfo = new CreateCollaborationEvent.ProjInfo();
        projInfo.ppid = ppid;
        projInfo.projName = projName;
        projInfo.projType = String.valueOf(projType);
        projInfo.deptId = deptId;
        projInfo.deptName = deptName;
        projInfo.subType = subType;
        projInfo.modelUuid = modelUuid;

        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", modelUuid);

        intent.putExtra("compinfo", compInfo);
        intent.putExtra("projinfo", projInfo);
        // The current floor name is passed as is, without alias mapping.
        intent.putExtra("aliasName", floorName);
        intent.putExtra("com.luban.entertype", 1);
    }

    /**
     * Marks that the download request was accepted. The failure message later reads this flag to
     * decide whether to show the failure toast.
     */
    @Override
    public void onApplyDownloadSuccess(String key, FileMetaInfo fileMetaInfo) {
        if (key.equals(this.downloadKey)) {
            downloadSucceeded = true;
        }
    }

    /**
     * The listener's callbacks may come off the main thread, so progress is posted to
     * messageHandler as what 1, success as 2 and failure as 3.
     */
    @Override
    public void onProgress(String key, int progress) {
        if (key.equals(this.downloadKey)) {
            Message message = new Message();
            message.what = 1;
            message.arg1 = progress;
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onSuccess(String key, FileInfo fileInfo) {
        if (key.equals(this.downloadKey)) {
            // On success or failure the observer is removed first, so no further callbacks for
            // this download are handled.
            LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);
            Message message = new Message();
            message.what = 2;
            message.obj = fileInfo;
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onFailed(String key, String errorDesc) {
        if (key.equals(this.downloadKey)) {
            LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);
            Message message = new Message();
            message.what = 3;
            message.obj = errorDesc;
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onCancel(String key) {
    }

    /**
     * Runs the download results on the handler's looper. What 2 loads the downloaded file from its
     * final path, what 1 updates the progress bar, and what 3 always finishes the screen.
     */
    protected class DownloadMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    FileInfo fileInfo = (FileInfo) msg.obj;
                    loadingDialog.setDownloadProgress(100);
                    loadModelFile(fileInfo.finalFileName);
                    break;
                case 3:
                    String error = (String) msg.obj;
                    // The failure toast appears only when the request had been accepted and the
                    // error is not the user-cancelled non-Wi-Fi case. For example, accepted with
                    // error "timeout" shows the toast, while not accepted with the same error
                    // finishes silently.
                    if ((error == null || !error.equals("Non Wify Network User Cancled Download")) && downloadSucceeded) {
                        finishWithMessage("图形文件下载失败啦！");
                    } else {
                        finishWithMessage((String) null);
                    }
                    break;

                case 1:
                    loadingDialog.setDownloadProgress(msg.arg1);
                    break;
                default:
                    break;
            }

            return true;
        }

    }

    @Override
    public BaseActivity getHostActivity() {
        return this;
    }

    /**
     * The first load already shows the dialog from initData. Every later load, from a floor change
     * or a loadMode toggle, reopens it at 0 % load and makes it non-cancelable.
     */
    @Override
    public void onLoadStart() {

        loadStartTime = TimeUtil.getCurrentTime();

        if (loadCount > 0) {
            loadingDialog.setDownloadProgress(100);
            loadingDialog.setLoadProgress(0);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        loadCount++;
    }

    @Override
    public void onLoadProgress(int progress) {
        loadingDialog.setLoadProgress(progress);
    }

    /**
     * Decides the view after a load. An empty floor uses EMPTY_FLOOR_MODE. Otherwise region view
     * is used only when the floor has regions and loadMode is not 0. For example, regions present
     * with loadMode 0 give COMP_OPERATE_MODE.
     */
    @Override
    public void onLoadComplete(int areaCode, final GraphDefine.LoadResult loadResult) {
        loadState = LoadState.LOAD_COMPLETED;
        loadingDialog.setLoadProgress(100);
        loadingDialog.dismiss();

        loadEndTime = TimeUtil.getCurrentTime();


        if (loadResult != null) {

            if (loadResult.loadSuccess) {

                // Reapplies the axis setting last chosen in the display control, since a reload
                // would otherwise lose it.
                graphView.graph_EnableAxisVisable(axisVisible);

                if (loadResult.isEmptyProj) {
                    Toast.makeText(SGDGraphActivity.this, "当前楼层构件为空", Toast.LENGTH_SHORT).show();
                    applyViewMode(ViewMode.EMPTY_FLOOR_MODE);
                } else {
                    hasSgdRegion = loadResult.hasSGDRegion;
                    viewMode = loadResult.hasSGDRegion && loadMode != 0 ? ViewMode.SGD_REGION_MODE : ViewMode.COMP_OPERATE_MODE;
                    applyViewMode(viewMode);
                }

                topBar.setTitle(projName);
                floorChoiceLayout.setVisibility(View.VISIBLE);

                // Part mode is reset to components on every successful load.
                setupPartModeButton();

                // Camera markers are drawn only for entries from project navigation or camera
                // monitoring. Points passed in the intent take priority, then a cached fetch, then
                // a new request.
                if (fromProjNavigation || fromCameraMonitor) {
                    if (intentMonitorPoints != null && !intentMonitorPoints.isEmpty()) {
                        insertCameraMarkers(intentMonitorPoints);
                    } else {
                        if (monitorPointsLoaded) {
                            insertCameraMarkers(monitorPoints);
                        } else {
                            requestMonitorPoints();
                        }
                    }
                }

            } else {
                // A failed load closes the screen and is logged only if the view was component
                // operation. The early return skips the shared log call below.
                finishWithMessage(GraphResourceHelper.getErrorDesc(graphView.graph_GetBIMViewerLastError()));
                if (viewMode == ViewMode.COMP_OPERATE_MODE) {
                    collectGraphLog(ppid, 1, -1, floorName, null, false, viewMode.ordinal(), loadStartTime, loadEndTime, regionEnterStartTime, regionEnterEndTime);
                }
                return;
            }

        } else {

            finishWithMessage(GraphResourceHelper.getErrorDesc(graphView.graph_GetBIMViewerLastError()));
        }


        // Both a null result and a successful load reach this, and the success flag is logged as
        // false when the result is null.
        if (viewMode == ViewMode.COMP_OPERATE_MODE) {
            collectGraphLog(ppid, 1, -1, floorName, null, loadResult != null ? loadResult.loadSuccess : false, viewMode.ordinal(), loadStartTime, loadEndTime, regionEnterStartTime, regionEnterEndTime);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is created again on every start with the project id. onStop ignores
        // unregister failures.
        downloadReceiver = new DownloadReceiver(2, ppid);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.luban.download");

        registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each new selection resets the callback counter and removes old bubbles.
     */
    @Override
    public void onSelectStart() {
        touchCount = 0;
        hideBubbles();
    }

    @Override
    public void onSelecting(Point centerPoint, long selectLimit, boolean isAreaOper) {
        touchCount++;

        // In box mode the busy indicator appears once, on the second progress callback, and
        // onSelectComplete dismisses it.
        if (operType == 0) {
            if (touchCount == 2) {
                showBusyIndicator("正在处理...");

            }
        }
    }


    @Override
    public void onSelectOverflow() {
        Toast.makeText(this, "选择构件过多，请重新合理选择！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Patrol entry only shows the component name. The first completion after a camera-marker tap
     * is dropped and clears the flag. Only component operation view goes on to build bubbles.
     */
    @Override
    public void onSelectComplete(final Point center) {
        dismissBusyIndicator();

        if (patrolEnter) {
            showSelectedCompName();
            return;
        }

        if (monitorDetailOpened) {
            monitorDetailOpened = false;
            return;
        }

        switch (viewMode) {
            case COMP_OPERATE_MODE:
                // The center is copied so the delayed runnables work with a Point of their own.
                final Point center2 = new Point(center.x, center.y);
                if (selectCompMode) {
                    showSelectedCompName();
                } else {

                    if (operType == 1) {


                        // A single point-selected component blocks touches, shows its name and
                        // adds the bubbles 30 ms apart. The listeners set below are already in
                        // place before the posted runnables run.
                        if (graphView.getCurSelGraph().length == 1) {
                            coverView.setVisibility(View.VISIBLE);

                            showSelectedCompName();

                            coverLayout.setVisibility(View.VISIBLE);

                            AppContext.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    compInfoBubble.addBubble(contentContainer, center2, graphView.getWidth(), graphView.getHeight());
                                }
                            }, 0);

                            compInfoBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {
                                @Override
                                public void onCloseClick() {
                                    openCompInfo();
                                }

                                @Override
                                public void onShowComplete() {

                                }
                            });

                            // In part mode only the info bubble is added, so the cover is hidden
                            // right away instead of waiting for the last bubble.
                            if (partMode) {
                                coverView.setVisibility(View.GONE);
                                return;
                            }
                            AppContext.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    compStateBubble.addBubble(contentContainer, center2, graphView.getWidth(), graphView.getHeight());
                                }
                            }, 30);


                            AppContext.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    compProblemBubble.addBubble(contentContainer, center2, graphView.getWidth(), graphView.getHeight());
                                }
                            }, 60);


                            AppContext.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    docBubble.addBubble(contentContainer, center2, graphView.getWidth(), graphView.getHeight());
                                }
                            }, 90);
                            // For productId 112, materials comes at 120 ms and consumption at 150
                            // ms. Otherwise consumption comes at 120 ms, so it is last in both
                            // cases.
                            if (productId == 112) {
                                AppContext.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        materialsBubble.addBubble(contentContainer, center2, graphView.getWidth(), graphView.getHeight());
                                    }
                                }, 120);


                                AppContext.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        consumptionBubble.addBubble(contentContainer, center2, graphView.getWidth(), graphView.getHeight());
                                    }
                                }, 150);
                            } else {
                                AppContext.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        consumptionBubble.addBubble(contentContainer, center2, graphView.getWidth(), graphView.getHeight());
                                    }
                                }, 120);
                            }


                            compStateBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {
                                @Override
                                public void onCloseClick() {
                                    openCompState();
                                }

                                @Override
                                public void onShowComplete() {

                                }
                            });

                            compProblemBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {
                                @Override
                                public void onCloseClick() {
                                    openCompProblem();
                                }

                                @Override
                                public void onShowComplete() {

                                }
                            });

                            docBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {
                                @Override
                                public void onCloseClick() {
                                    openCompDoc();
                                }

                                @Override
                                public void onShowComplete() {


                                }
                            });

                            if (productId == 112) {
                                materialsBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {
                                    @Override
                                    public void onCloseClick() {
                                        openCompMaterials();
                                    }

                                    @Override
                                    public void onShowComplete() {


                                    }
                                });
                            }

                            consumptionBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {
                                @Override
                                public void onCloseClick() {
                                    openCompConsumption();
                                }

                                // The consumption bubble is the last one added, so its completed
                                // show is what lets touches through again.
                                @Override
                                public void onShowComplete() {
                                    coverView.setVisibility(View.GONE);
                                }
                            });


                        } else if (graphView.getCurSelGraph().length > 1) {
                            // Point mode does not show a menu for several components at once, so
                            // such a selection is cleared.
                            graphView.clearSelGraph();
                            coverView.setVisibility(View.GONE);


                        } else {
                            coverView.setVisibility(View.GONE);
                        }
                    } else if (operType == 0 && graphView.getCurSelGraph().length > 0) {

                        // Any box selection gets the three part bubbles at 0, 30 and 60 ms. The
                        // consumption bubble, added last, removes the cover once shown.
                        coverView.setVisibility(View.VISIBLE);

                        coverLayout.setVisibility(View.VISIBLE);

                        AppContext.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                partInfoBubble.addBubble(contentContainer, center2, graphView.getWidth(), graphView.getHeight());
                            }
                        }, 0);

                        AppContext.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                partStateBubble.addBubble(contentContainer, center2, graphView.getWidth(), graphView.getHeight());
                            }
                        }, 30);


                        AppContext.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                partConsumptionBubble.addBubble(contentContainer, center2, graphView.getWidth(), graphView.getHeight());
                            }
                        }, 60);

                        partInfoBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {
                            @Override
                            public void onCloseClick() {
                                openCompInfo();
                                // Part info and part state log function 3 with types 1 and 2. Part
                                // consumption logs nothing.
                                collectGraphLog(ppid, 3, 1, null, null, false, viewMode.ordinal(), loadStartTime, loadEndTime, regionEnterStartTime, regionEnterEndTime);
                            }

                            @Override
                            public void onShowComplete() {

                            }
                        });

                        partStateBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {
                            @Override
                            public void onCloseClick() {
                                openCompState();

                                collectGraphLog(ppid, 3, 2, null, null, false, viewMode.ordinal(), loadStartTime, loadEndTime, regionEnterStartTime, regionEnterEndTime);
                            }

                            @Override
                            public void onShowComplete() {

                            }
                        });

                        partConsumptionBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {
                            @Override
                            public void onCloseClick() {
                                openCompConsumption();
                            }

                            @Override
                            public void onShowComplete() {
                                coverView.setVisibility(View.GONE);
                            }
                        });


                    } else {
                        coverView.setVisibility(View.GONE);
                    }
                }


                break;

            default:
                break;
        }


    }

    @Override
    public void onLoadError(int areaErrorCode, int errorCode, String errorDesc) {

    }


    @Override
    public void onGraphTouch(MotionEvent event) {
        // Any new touch on the model removes open bubbles.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                hideBubbles();
                break;

            default:
                break;
        }
    }

    /**
     * Sends the selected components to the screen that asked for them, chosen by select_type
     * (default 1). Unless projType is 2, major is cleared first. Type 6 then sends bindings
     * through ARouter with spec taken from that cleared field, type 1 opens cooperation creation
     * and other types open document upload.
     */
    private void openSelectedCompAction() {
        int selectType = getIntent().getIntExtra("select_type", 1);

        List<GraphDefine.CompInfo> compInfos = graphView.getCurSelGraphCompInfo();

        if (compInfos != null && !compInfos.isEmpty()) {

            if (projType != 2) {
                for (GraphDefine.CompInfo info : compInfos) {
                    info.major = null;
                }
            }

            if (selectType == 6) {
                ArrayList<CollaborationEntity.CoBind> coBinds = new ArrayList<CollaborationEntity.CoBind>();

                for (GraphDefine.CompInfo compInfo : compInfos) {
                    CollaborationEntity.CoBind coBind = new CollaborationEntity.CoBind();
                    coBind.ppid = ppid;
                    coBind.projType = String.valueOf(projType);
                    coBind.floor = compInfo.floor;
                    coBind.compClass = compInfo.bigCatalog;
                    coBind.subClass = compInfo.smallCatalog;
                    coBind.spec = compInfo.major;
                    coBind.handle = compInfo.guid;
                    coBind.attrname = compInfo.compName;
                    coBinds.add(coBind);
                }

                ARouter.getInstance().build("/Process/AddEditProcessActivity").withInt("relateType", 2)
                        .withSerializable("coBinds", coBinds).withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation(this);

            } else {

                Intent to;
                if (selectType == 1) {
                    to = new Intent(this, CreateCooperationActivity.class);
                } else {
                    to = new Intent(this, UpLoadDocActivity.class);
                }
                to.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                to.putExtra("type_key_on_new_intent", 1);
                to.putExtra("type_key", 2);
                to.putExtra("comp", (Serializable) compInfos);

                CreateCollaborationEvent.ProjInfo projInfo = new CreateCollaborationEvent.ProjInfo();
                projInfo.ppid = ppid;
                projInfo.projType = String.valueOf(projType);
                projInfo.projName = projName;
                projInfo.deptId = deptId;
                projInfo.deptName = deptName;
                projInfo.subType = subType;
                projInfo.modelUuid = modelUuid;
                to.putExtra("proj", projInfo);
                startActivity(to);

            }


        } else {
            // With nothing selected, only a toast asks the user to pick components.
            Toast.makeText(this, "请选择需要关联的构件", Toast.LENGTH_SHORT).show();
        }
    }

    protected enum LoadState {
        UNKNOW, CANCLE, DOWNLOAD_LBG_FILE, LOAD_LBG_FILE, LOAD_COMPLETED,
    }

    /**
     * The ordinal values are logged as graphMode, so reordering these constants changes the logged
     * values.
     */
    protected enum ViewMode {
        EMPTY_FLOOR_MODE,
        SGD_REGION_MODE,
        COMP_OPERATE_MODE
    }


    protected class GraphGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Double tap sets camera view type 8 in component view and 0 in all other views.
            if (viewMode == ViewMode.COMP_OPERATE_MODE) {
                graphView.SetCameraViewType(8);
            } else {
                graphView.SetCameraViewType(0);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // In region view a tap hit-tests the regions, and an id of 0 means none was hit.
            // Entering a region switches to component view and builds the title. For example,
            // project "P", floor "2", projType 1 and region "A" give "P--2层A".
            if (viewMode == ViewMode.SGD_REGION_MODE) {
                long rgnId = graphView.graph_HitTestSGDRegion((int) event.getX(), (int) event.getY());
                if (rgnId != 0L) {
                    regionEnterStartTime = TimeUtil.getCurrentTime();
                    GraphDefine.EnterSGDRegionShowModeResult result = graphView.graph_EnterSGDRegionShowMode(rgnId);
                    if (result != null && result.success) {
                        regionEnterEndTime = TimeUtil.getCurrentTime();

                        floorChoiceLayout.setVisibility(View.GONE);
                        viewMode = ViewMode.COMP_OPERATE_MODE;
                        applyViewMode(viewMode);
                        topBar.setTitle(projName + "--" + floorName + (projType == 4 ? "" : "层") + result.sgdRegionName);
                        return true;
                    } else {
                        regionEnterEndTime = TimeUtil.getCurrentTime();
                    }
                }
            }
            // Unhandled taps, including a failed region entry, go to the default behaviour.
            return super.onSingleTapConfirmed(event);
        }
    }


    private void requestMonitorPoints() {
        // The result comes back through the EventBus handler below, which works because
        // shouldRegisterEventBus returns true.
        startJob(new GetProjMonitorPointListJob(ppid));

    }

    /**
     * Caches a successful result even when it is empty, so later loads do not request again.
     * Failures show a toast only when the job did not handle the error itself.
     */
    public void onEventMainThread(CameraMonitorEntity.GetProjMonitorPointListResult result) {

        if (result.isSucc) {
            monitorPointsLoaded = true;
            monitorPoints = result.monitorPointInfoList;

            if (monitorPoints != null && !monitorPoints.isEmpty()) {
                insertCameraMarkers(monitorPoints);
            }
        } else {
            if (!result.isExceptionHandled) {
                showToast("获取监控信息失败");
            }
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    /**
     * Draws markers only for monitor points whose floor equals the current floorName, with images
     * from the engine's resource directory. It returns early if the list or the filtered subset is
     * empty.
     */
    private void insertCameraMarkers(List<CameraMonitorEntity.MonitorPointInfo> monitorPoints) {
        if (monitorPoints == null || monitorPoints.isEmpty()) {
            return;
        }

        List<CameraMonitorEntity.MonitorPointInfo> temp = new ArrayList<>();
        for (int i = 0; i < monitorPoints.size(); i++) {
            CameraMonitorEntity.MonitorPointInfo monitorPointInfo = monitorPoints.get(i);
            if (monitorPointInfo != null && TextUtils.equals(monitorPointInfo.floor, floorName)) {
                temp.add(monitorPointInfo);
            }
        }

        if (temp.isEmpty()) {
            return;
        }

        String assetsPath = GraphResourceHelper.getResourceDir(getAssets());

        for (int i = 0; i < temp.size(); i++) {
            CameraMonitorEntity.MonitorPointInfo monitorPointInfo = temp.get(i);
            if (monitorPointInfo != null) {
                GraphDefine.CameraMakerAttr cameraMakerAttr = new GraphDefine.CameraMakerAttr();
                cameraMakerAttr.unique = monitorPointInfo.cameraKey;
                cameraMakerAttr.xAxis = monitorPointInfo.xaxis;
                cameraMakerAttr.yAxis = monitorPointInfo.yaxis;
                cameraMakerAttr.floor = monitorPointInfo.floor;
                cameraMakerAttr.floorLevelHeight = monitorPointInfo.level;
                cameraMakerAttr.text = monitorPointInfo.controlName;
                cameraMakerAttr.lev1CameraPicPath = assetsPath + File.separator + "monitoring_probe_lev1.png";
                cameraMakerAttr.lev2CameraPicPath = assetsPath + File.separator + "monitoring_probe_lev2.png";
                cameraMakerAttr.isHighlight = monitorPointInfo.isZoomReverseCheck;

                // The last argument is true only for the final marker of the filtered list.
                graphView.graph_InsertCameraMaker(cameraMakerAttr, monitorPointInfo.isZoomReverseCheck, i == temp.size() - 1);
            }
        }

    }

    /**
     * 递归移除没有子节点且别名与原名相同的节点
     */
    private List<ProLabelEvent.Node> pruneAliasNodes(List<ProLabelEvent.Node> nodes) {
        // Children are pruned first, so a node whose children were all removed can be removed in
        // the same pass. For example, a parent whose name equals its value with one child also
        // equal is removed after the child. The list is changed in place and returned.
        if (nodes != null && !nodes.isEmpty()) {
            for (Iterator<ProLabelEvent.Node> iterator = nodes.iterator(); iterator.hasNext(); ) {
                ProLabelEvent.Node node = iterator.next();
                if (node.children != null && !node.children.isEmpty()) {
                    pruneAliasNodes(node.children);
                }
                if ((node.children == null || node.children.isEmpty()) && node.value.equals(node.name)) {
                    iterator.remove();
                }
            }
        }
        return nodes;
    }

    // 按名称查找对应的别名值，找不到时原样返回
    private String aliasValueOf(String aliasName) {
        // Only top-level nodes are searched. For example, with a node name "A1" and value "3",
        // "A1" gives "3" and "B" gives "B".
        if (!floorAliasList.isEmpty()) {
            for (ProLabelEvent.Node node : floorAliasList) {
                if (node.name.equals(aliasName)) {
                    return node.value;
                }
            }
        }
        return aliasName;
    }

    // 按别名值查找对应的名称，找不到时原样返回
    private String aliasNameOf(String alias) {
        // Only productId 112 maps a value back to its name. Other products get the input back
        // unchanged.
        if (productId == 112 && !floorAliasList.isEmpty()) {
            for (ProLabelEvent.Node node : floorAliasList) {
                if (alias.equals(node.value)) {
                    return node.name;
                }
            }
        }
        return alias;
    }

    @Override
    public void onCameraMarkerClick(String cameraKey) {
        // Setting the flag makes the following onSelectComplete return early instead of opening
        // bubbles for the tap that hit the marker.
        monitorDetailOpened = true;

        ProjInfo projInfo = new ProjInfo();
        projInfo.ppid = ppid;
        projInfo.projName = projName;
        projInfo.projType = String.valueOf(projType);

        projInfo.projName = projName;
        projInfo.deptId = deptId;
        projInfo.deptName = deptName;
        projInfo.productId = productId;
        projInfo.subType = subType;

        CameraMonitorDetailActivity.start(this, cameraKey, "", null, projInfo);
    }


    private void showSelectedCompName() {
        List<GraphDefine.CompInfo> compInfos = graphView.getCurSelGraphCompInfo();
        // A name toast appears only for exactly one selected component.
        if (compInfos != null && compInfos.size() == 1) {
            ToastHelper.show(this, compInfos.get(0).compName);
        }
    }

    /**
     * Static join-point descriptions of the two logging methods, built once in the static
     * initializer. The logging methods pass them to Factory.makeJP.
     */
    private static JoinPoint.StaticPart collectGraphLogJoinPoint;
    private static JoinPoint.StaticPart collectLogJoinPoint;

    private static void initLogPoints() {
        Factory factory = new Factory("SGDGraphActivity.java", SGDGraphActivity.class);
        collectGraphLogJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectGraphLog", "com.selroria.bimview4phone.ui.activity.SGDGraphActivity", "int:int:int:java.lang.String:java.lang.String:boolean:int:long:long:long:long", "ppid:function:type:floor:buildName:isSucc:graphMode:startTime:finishTime:startLoadTime:endLoadTime", "", "void"),
                1795);
        collectLogJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.SGDGraphActivity", "int:java.lang.String", "ppid:function", "", "void"),
                1798);
    }

    static {
        initLogPoints();
    }

    /**
     * Packs the arguments into a JoinPoint and calls LogAspect directly. Callers pass function 1
     * after loads, 3 from part bubbles, 4 when the display drawer opens and 5 on an axis toggle.
     */
    private void collectGraphLog(int ppid, int function, int type, String floor, String buildName, boolean isSucc, int graphMode, long startTime, long finishTime, long startLoadTime, long endLoadTime) {
        JoinPoint joinPoint = Factory.makeJP(collectGraphLogJoinPoint, (Object) this, (Object) this, new Object[]{Integer.valueOf(ppid), Integer.valueOf(function), Integer.valueOf(type), floor, buildName, Boolean.valueOf(isSucc), Integer.valueOf(graphMode), Long.valueOf(startTime),
                Long.valueOf(finishTime), Long.valueOf(startLoadTime), Long.valueOf(endLoadTime)});
        LogAspect.aspectOf().onCollectGraphLog(joinPoint, ppid, function, type, floor, buildName, isSucc, graphMode, startTime, finishTime, startLoadTime, endLoadTime);
    }

    /**
     * Same pattern for simple operation logs: the project id and an operation label from
     * ProjectLogService.
     */
    private void collectLog(int ppid, String function) {
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, (Object) this, (Object) this, Integer.valueOf(ppid), (Object) function);
        LogAspect.aspectOf().onCollectLog(joinPoint, ppid, function);
    }

    /**
     * Shows the part-mode button only for projType 4 or 5. On every load it resets to component
     * selection in the graph.
     */
    protected void setupPartModeButton() {
        boolean isVisible = projType == 4 || projType == 5;
        partModeButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isVisible) {
            partMode = false;
            graphView.clearSelGraph();
            graphView.graph_EnableGeoGraphSelMode(partMode);
            partModeButton.findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePartModeSelection();
                }
            });
        }
    }

    /**
     * Entering part mode while box select is active forces point select, because box select is
     * refused in part mode. The selection is cleared and the bubbles removed on every toggle.
     */
    protected void togglePartModeSelection() {
        partMode = !partMode;
        graphView.clearSelGraph();
        graphView.graph_EnableGeoGraphSelMode(partMode);
        if (partMode && operType == 0) {
            graphView.setOperType(1);
            operType = 1;
            compSelModeButton.findViewById(R.id.ibtn_self).setBackgroundResource(R.drawable.ibtn_area_operate);
            coverView.setVisibility(View.GONE);
        }
        partModeButton.findViewById(R.id.ibtn_self).setBackgroundResource(partMode ? R.drawable.ic_graph_part_mode : R.drawable.ic_graph_comp_mode);
        Toast.makeText(this, partMode ? "零件模式" : "构件模式", Toast.LENGTH_SHORT).show();
        hideBubbles();
    }
}
