/*
 * Loads a building model region into a graph surface view, lets the user pick components or parts,
 * and sends each selection either to a detail page or into consumption-quantity entry. Callers go
 * through launch(), which may first fetch a floor alias list before the caller's
 * startGraphActivity receives the intent. bindView reads StartupParam and the intent extras,
 * initView wires the top bar, drawer and selection buttons, and the first surface-init callback
 * runs loadInitialGraph, which loads a local model file or asks the base class to download it.
 * loadState2 records how far loading has got, so that cancelLoading knows what to stop.
 * GraphNotify callbacks then drive the progress dialog, toolbar refresh, monitor-point markers and
 * the staggered bubble menus, while in relation mode the third top-bar button starts a server job
 * whose event-bus result leads to the add or edit consumption screen.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.CompDataCache;
import com.selroria.bimview4phone.common.DownloadReceiver;
import com.selroria.bimview4phone.events.CameraMonitorEntity;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.jobs.GetConsumptionQuantityJob;
import com.selroria.bimview4phone.jobs.GetFloorClassAliasJob;
import com.selroria.bimview4phone.jobs.GetProjMonitorPointListJob;
import com.selroria.bimview4phone.jobs.GetRevitQdKeyJob;
import com.selroria.bimview4phone.jobs.GetTjQdDimJob;
import com.selroria.bimview4phone.logaspectj.LogCollector;
import com.selroria.bimview4phone.ui.fragment.CompInfoFragment;
import com.selroria.bimview4phone.ui.graph.GraphSGDRegionSurfaceView;
import com.selroria.bimview4phone.ui.view.CompConsumptionBubble;
import com.selroria.bimview4phone.ui.view.CompDocBubble;
import com.selroria.bimview4phone.ui.view.CompInfoBubble;
import com.selroria.bimview4phone.ui.view.CompMaterialsBubble;
import com.selroria.bimview4phone.ui.view.CompProblemBubble;
import com.selroria.bimview4phone.ui.view.CompStateBubble;
import com.selroria.bimview4phone.ui.view.GraphShowControlView;
import com.selroria.bimview4phone.ui.view.PartConsumptionBubble;
import com.selroria.bimview4phone.ui.view.PartInfoBubble;
import com.selroria.bimview4phone.ui.view.PartStateBubble;
import com.selroria.lbcommon.network.download.LbDownloadMgrProxy;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.ui.activity.BaseActivity;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.graph.GraphNotify;
import com.selroria.mylubancommon.graph.GraphResourceHelper;
import com.selroria.mylubancommon.graph.GraphSurfaceView;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.BubbleMenuView;
import com.selroria.mylubancommon.ui.view.CircleBtn;
import com.selroria.mylubancommon.util.ToastHelper;
import com.path.android.jobqueue.CancelResult;
import com.path.android.jobqueue.TagConstraint;

import de.greenrobot.event.EventBus;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 构件定位Activity
 */
public class CompLocationActivity extends GraphBaseActivity implements GraphNotify {

	/**
	 * Stages of getting the model onto the screen. cancelLoading switches on the current stage,
	 * and only REQ_DOWNLOAD_URL, DOWNLOAD_LBG_FILE and LOAD_LBG_FILE have cancellation work
	 * attached; the other stages just finish the activity.
	 */
	protected enum LoadState {
		/**
		 * 未知
		 */
		UNKNOW,
		/**
		 * 已取消
		 */
		CANCLE,
		/**
		 * 已得到文件key，正在请求url
		 */
		REQ_DOWNLOAD_URL,
		/**
		 * 正在下载lbg文件
		 */
		DOWNLOAD_LBG_FILE,
		/**
		 * 正在加载lbg文件
		 */
		LOAD_LBG_FILE,
		/**
		 * 加载lbg完成
		 */
		LOAD_COMPLETED
	}

	/**
	 * Set to DOWNLOAD_LBG_FILE in loadGraph, to LOAD_LBG_FILE in loadGraphFile, to LOAD_COMPLETED
	 * in onLoadComplete and to CANCLE at the end of cancelLoading.
	 */
	private LoadState loadState2 = LoadState.UNKNOW;

	/**
	 * True from bindView until the first onLoadComplete. The open-time log is therefore collected
	 * for the first load only; reloads caused by the floor-mode button log through collectLog2
	 * instead.
	 */
	private boolean collectPending;

	/**
	 * Answers the base class's event-bus registration query with true; the onEventMainThread
	 * handlers below receive job results only while the activity is registered.
	 */
	@Override
	protected boolean shouldRegisterEventBus() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_comp_location);
	}

	//当前楼层显示模式
	private int floorMode = 1;


	/**
	 * The single graph view used for loading, selection and markers; createSurfaceView hands this
	 * same instance to the base class.
	 */
	private GraphSGDRegionSurfaceView surfaceView;
	private TopBar topBar;
	/**
	 * Alias tree taken from the "aliasList" extra after pruneAliasNodes; it is converted and
	 * passed to initGraph once, in bindView.
	 */
	private List<ProLabelEvent.Node> aliasNodes;

	//载入模型模式
	private int loadMode;

	//构件选择模式：1 点选，0 框选
	private int operType = 1;
	/**
	 * Filled once by loadInitialGraph and then passed unchanged to every loadRegion call,
	 * including reloads from the floor-mode button. It is never cleared, so it relies on
	 * loadInitialGraph running only once.
	 */
	private ArrayList<GraphDefine.NValue> filterValues = new ArrayList<>();

	/**
	 * Number of onSelecting calls since the last onSelectStart; onSelecting compares it against 2.
	 */
	private long touchCount;
	/**
	 * Lets the surface's init-completed callback run loadInitialGraph only the first time. A later
	 * re-init therefore neither reloads the model nor appends the filters a second time.
	 */
	private boolean firstSurfaceInit = true;
	//是否显示轴网
	private boolean axisVisible = false;

	//关联工程起动参数。
	private StartupParam startupParam;

	/**
	 * Component bubbles. The info bubble appears on every single pick; the state, problem, doc,
	 * materials and consumption bubbles appear only outside part mode.
	 */
	private CompInfoBubble infoBubble;
	/**
	 * Part bubbles (info, state, consumption) appear only after a box selection (operType 0) that
	 * caught at least one component.
	 */
	private PartInfoBubble partInfoBubble;
	private CompStateBubble stateBubble;
	private PartStateBubble partStateBubble;
	private CompProblemBubble problemBubble;
	private CompDocBubble docBubble;
	private CompMaterialsBubble materialsBubble;
	private CompConsumptionBubble consumptionBubble;
	private PartConsumptionBubble partConsumptionBubble;
	/**
	 * Parent layout that every bubble is added to and removed from; its size comes from the
	 * surface view's width and height.
	 */
	private RelativeLayout contentContainer;
	/**
	 * Made visible while bubbles are shown. An ACTION_DOWN on it runs showBubbles, which animates
	 * the bubbles away.
	 */
	private RelativeLayout coverLayout;

	/**
	 * Built lazily by openDisplayDrawer. The floor-mode button sets it back to null so that the
	 * next drawer opening builds a panel for the reloaded model.
	 */
	private GraphShowControlView displayControl;

	/**
	 * Locked closed for swipes in initView, so only the third top-bar button (outside relation
	 * mode) opens it.
	 */
	private DrawerLayout drawerLayout;

	/**
	 * Visible only when initPartMode finds projType 4 or 5 and the activity is not in relation
	 * mode.
	 */
	private CircleBtn partModeBtn;
	/**
	 * When true, the surface runs in geo-graph selection mode, box selection is refused, and a
	 * single pick shows only the info bubble.
	 */
	private boolean partMode = false;
	private CircleBtn compSelModeBtn;

	/**
	 * Created and registered in onStart, unregistered in onStop.
	 */
	private BroadcastReceiver downloadReceiver;

	/**
	 * From the "isRelation" extra. When true, picks show only a name toast, the second button is
	 * hidden, and the third button submits the selection to the consumption flow.
	 */
	private boolean isRelation;

	/**
	 * From the "is_consumption_enter" extra. Like relation mode, it suppresses bubbles and hides
	 * the floor-mode button.
	 */
	private boolean isConsumptionEnter;

	/**
	 * Swallows every touch while visible (its touch listener returns true). It blocks the screen
	 * while bubbles animate in and is hidden when the last bubble reports onShowComplete.
	 */
	private View coverView;

	/**
	 * Chooses AddConsumptionActivity when true (the default) and ConsumptionEditActivity when
	 * false in openConsumptionAdd.
	 */
	private boolean addOrEdit;
	private String consumptionId;
	/**
	 * Becomes true after the first successful monitor-point response, even an empty one. Later
	 * loads then reuse monitorPoints instead of requesting them again.
	 */
	private boolean monitorPointsLoaded;
	private List<CameraMonitorEntity.MonitorPointInfo> monitorPoints;
	/**
	 * The calculation item used for consumption entry. It is set from a single GetQdDimResult
	 * item, from the dialog choice, or from the first Revit key; it is read for projType "1" and
	 * passed on to the consumption screen.
	 */
	private ConsumptionEntity.QdDim selectedQdDim;
	/**
	 * Read from the "proj_ducid" extra and defaults to 12. The value 112 switches on the materials
	 * bubble, the longer bubble stagger and consumption fragment index 5.
	 */
	private int projDucId;

	@Override
	protected void bindView() {
		super.bindView();
		// Arms the one-time open log that onLoadComplete collects.
		collectPending = true;
		aliasNodes = new ArrayList<>();
		// Equal-valued leaf aliases are pruned before the tree is handed to the graph.
		if (getIntent().getSerializableExtra("aliasList") != null) {
			aliasNodes.addAll(
					pruneAliasNodes((List<ProLabelEvent.Node>) getIntent().getSerializableExtra("aliasList")));
		}
		// Paired with finishOpenTime in onLoadComplete to report how long the first load took.
		startOpenTime = TimeUtil.getCurrentTime();

		// The launching intent must carry this extra; the code below and later lifecycle methods
		// dereference startupParam without a null check.
		startupParam = (StartupParam)getIntent().getSerializableExtra("startup_param");

		// Axis lines start visible for a fresh model and hidden for a cached one. onLoadComplete
		// applies this flag after every load.
		axisVisible = !startupParam.fromCache;
		isRelation = getIntent().getBooleanExtra("isRelation", false);
		consumptionId = getIntent().getStringExtra("consumptionId");
		isConsumptionEnter = getIntent().getBooleanExtra("is_consumption_enter", false);
		addOrEdit = getIntent().getBooleanExtra("addOrEdit",true);
		// Defaults to 12 when the extra is absent, so only an explicit 112 enables the extra
		// bubble behaviour.
		projDucId = getIntent().getIntExtra("proj_ducid",12);
		topBar = (TopBar)findViewById(R.id.comp_location_bar);
		coverView = findViewById(R.id.location_cover);

		surfaceView = (GraphSGDRegionSurfaceView)findViewById(R.id.gf_surfaceView);
		// The graph is initialised before any load; the surface's init-completed callback set in
		// initView later starts the actual load.
		surfaceView.initGraph(this, StorageHelper.getRootPath(), BvPhoneTool.toAliasNodes(aliasNodes));

		contentContainer = (RelativeLayout)getViewById(R.id.content_container);
		coverLayout = (RelativeLayout)getViewById(R.id.ll_cover);
		compSelModeBtn = (CircleBtn)getViewById(R.id.cbtn_comp_sel_mode);
		partModeBtn = (CircleBtn)getViewById(R.id.cbtn_part_mode);
		infoBubble = new CompInfoBubble(this, R.drawable.comp_info_bubble, getString(R.string.bubble_comp_info));
		stateBubble = new CompStateBubble(this, R.drawable.comp_state_bubble, getString(R.string.bubble_comp_state));
		problemBubble = new CompProblemBubble(this, R.drawable.comp_problem_bubble, getString(R.string.bubble_comp_problem));
		docBubble = new CompDocBubble(this, R.drawable.comp_doc_bubble, getString(R.string.bubble_comp_doc));
		materialsBubble = new CompMaterialsBubble(this, R.drawable.comp_materials_bubble, getString(R.string.bubble_comp_materials));
		consumptionBubble = new CompConsumptionBubble(this, R.drawable.comp_consumption_bubble,  getString(R.string.bubble_comp_consumption));

		partInfoBubble = new PartInfoBubble(this, R.drawable.comp_info_bubble, getString(R.string.bubble_comp_info));
		partStateBubble = new PartStateBubble(this, R.drawable.comp_state_bubble, getString(R.string.bubble_comp_state));
		partConsumptionBubble = new PartConsumptionBubble(this, R.drawable.comp_consumption_bubble, getString(R.string.bubble_comp_consumption));
		drawerLayout = (DrawerLayout)getViewById(R.id.drawer_comp_location_parent);

		// After a 100 ms delay on the main handler, the surface is stretched to fill its parent
		// and made visible.
		AppContext.getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				CompLocationActivity.this.surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				surfaceView.setVisibility(View.VISIBLE);
			}
		}, 100);

		// Integer.parseInt throws NumberFormatException if projType is not numeric. For projType 9
		// the user is told that some components start hidden and can be enabled in the filter
		// settings.
		if (Integer.parseInt(startupParam.projInfo.projType) == 9) {
            Toast.makeText(this,"为更好的加载体验，已关闭部分构件，可在过滤设置中开启",Toast.LENGTH_SHORT).show();
        }

		// The consumption bubble's flag is true only when projDucId is 112.
		consumptionBubble.setCityLanning(projDucId == 112);
	}

	@Override
	protected void initView() {
		super.initView();
		// Records the path early when the model is already on disk, so the floor-mode button can
		// reload from localFilePath. loadGraph repeats the same check before loading.
		String localFile = getLocalFilePath(startupParam.modelFileUuid);
		if (FileUtil.fileExists(localFile)) {
			progressDialog.setMax(100);
			localFilePath = localFile;
		}
		// Loading waits for the surface to finish initialising; firstSurfaceInit limits this to
		// the first completion.
		surfaceView.setOnSurfaceViewInitCompletedListener(new GraphSGDRegionSurfaceView.OnSurfaceViewInitCompletedListener() {
			@Override
			public void onInitCompleted() {
				if (firstSurfaceInit) {
					loadInitialGraph();
				}
				firstSurfaceInit = false;
			}
		});

		// The title reads "projName--aliasName", or is empty when startupParam is null.
		topBar.init(R.drawable.topbar_back_selector, -1, -1, (startupParam != null ? String.format("%s--%s", startupParam.projInfo.projName, startupParam.aliasName) : ""), R.drawable.topbar_bg1);
		// The back button first closes an open display drawer and only finishes the activity
		// (showErrorAndFinish with no message) when the drawer is shut.
		topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
			@Override
			public void onClick() {
				if(drawerLayout.isDrawerOpen(Gravity.END)){
					drawerLayout.closeDrawer(Gravity.END);
				}else {
					showErrorAndFinish(null);
				}
			}
		});
		// Toggles between single-floor mode (floorMode 1, loadMode 1) and the other mode
		// (floorMode 0, loadMode 2), then reloads the same local file. For example, pressing it
		// from floorMode 1 reloads with floorMode 0 and loadMode 2. updateTopBarUI hides this
		// button for cached, consumption-entry and relation launches.
		topBar.setOnSecondBtnClickListener(new TopBar.OnSecondBtnClickListener() {
			@Override
			public void onClick() {
				hideBubbles();
				if (floorMode == 1) {
					floorMode = 0;
					loadMode = 2;
					loadGraphFile(localFilePath);
				} else {
					floorMode = 1;
					loadMode = 1;
					loadGraphFile(localFilePath);
				}
                // Logs the switch through the aspect join point built in initAspectPoints.
                collectLog2(startupParam.compParam.ppid);
				// Dropped so the next openDisplayDrawer builds a panel for the reloaded graph.
				displayControl = null;
			}
		});

		// In relation mode the path depends on projType. "3" sends all selected components
		// straight to the quantity job. "4" asks for Revit list keys of the first component but
		// carries every selected component as ref models. Any other type asks for TjQd dimensions
		// of the first component only, and GetQdDimResult later builds the ref models. Outside
		// relation mode the button opens the display drawer.
		topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
			@Override
			public void onClick() {

				if (isRelation) {
					List<GraphDefine.CompInfo> selectedComps = surfaceView.getCurSelGraphCompInfo();
					// Nothing is submitted without at least one selected component; the user gets
					// a toast instead.
					if (selectedComps != null && !selectedComps.isEmpty()) {
						//projType=3，关联全部选中构件
					if (startupParam.projInfo.projType.equals("3")) {
						List<ConsumptionEntity.ConsumptionRefModel> refModelList = new ArrayList<>();
						for (GraphDefine.CompInfo compInfo : surfaceView.getCurSelGraphCompInfo()) {
							ConsumptionEntity.ConsumptionRefModel refModel =
									new ConsumptionEntity.ConsumptionRefModel();
							refModel.floor = compInfo.floor;
							refModel.compclass = compInfo.bigCatalog;
							refModel.subclass = compInfo.smallCatalog;
							refModel.handle = compInfo.guid;
							refModelList.add(refModel);
						}
						startConsumptionQuantityJob(refModelList);
					} else if (startupParam.projInfo.projType.equals("4")) {
						ConsumptionEntity.GetRevitQdKeyParam revitQdKeyParam = new ConsumptionEntity.GetRevitQdKeyParam();
						ConsumptionEntity.GetRevitQdKeyArg arg = new ConsumptionEntity.GetRevitQdKeyArg();
						arg.ppId = startupParam.projInfo.ppid;
						arg.floor = selectedComps.get(0).floor;
						arg.handle = selectedComps.get(0).guid;
						arg.name = selectedComps.get(0).compName;
						ArrayList<ConsumptionEntity.ConsumptionRefModel> refModelList = new ArrayList<>();
						for (GraphDefine.CompInfo compInfo : surfaceView.getCurSelGraphCompInfo()) {
							ConsumptionEntity.ConsumptionRefModel refModel =
									new ConsumptionEntity.ConsumptionRefModel();
							refModel.floor = compInfo.floor;
							refModel.compclass = compInfo.bigCatalog;
							refModel.subclass = compInfo.smallCatalog;
							refModel.handle = compInfo.guid;
							refModelList.add(refModel);
						}
						revitQdKeyParam.arg = arg;
						revitQdKeyParam.consumptionRefModelList = refModelList;
						startRevitQdKeyJob(revitQdKeyParam);
					} else {
						ConsumptionEntity.GetTjQdDimArg arg = new ConsumptionEntity.GetTjQdDimArg();
						arg.ppId = startupParam.projInfo.ppid;
						arg.floor = selectedComps.get(0).floor;
						arg.compClass = selectedComps.get(0).bigCatalog;
						arg.subCompClass = selectedComps.get(0).smallCatalog;
						arg.attrName = selectedComps.get(0).compName;
						startJobWithBusyIndicator(new GetTjQdDimJob(arg), "请稍候...");
					}
					} else {
						Toast.makeText(CompLocationActivity.this,"请至少选择一个构件", Toast.LENGTH_SHORT).show();
					}

				} else {
					openDisplayDrawer();
				}
			}
		});
		// Flips between point select (1) and box select (0). In part mode only a switch back to
		// point select is accepted. The button shows ibtn_area_operate while in point mode and
		// ibtn_single_operate while in box mode, and each accepted switch hides the cover and the
		// bubbles.
		compSelModeBtn.findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int newOperType = operType == 1 ? 0 : 1;
				if (partMode) {
					if (newOperType == 0){
						Toast.makeText(CompLocationActivity.this,"当前处于零件模式，不支持框选", Toast.LENGTH_SHORT).show();
					} else {
						operType = newOperType == 0 ? 0 : 1;
						surfaceView.setOperType(operType);
						compSelModeBtn.findViewById(R.id.ibtn_self
						).setBackgroundResource(newOperType != 0 ? R.drawable.ibtn_area_operate : R.drawable.ibtn_single_operate);
						coverView.setVisibility(View.GONE);
						hideBubbles();
						Toast.makeText(CompLocationActivity.this,newOperType != 0 ?  "点选模式" : "框选模式", Toast.LENGTH_SHORT).show();
					}
				} else {
					operType = newOperType == 0 ? 0 : 1;
					surfaceView.setOperType(operType);
					compSelModeBtn.findViewById(R.id.ibtn_self
					).setBackgroundResource(newOperType != 0 ? R.drawable.ibtn_area_operate : R.drawable.ibtn_single_operate);
					coverView.setVisibility(View.GONE);
					hideBubbles();
					Toast.makeText(CompLocationActivity.this,newOperType != 0 ?  "点选模式" : "框选模式", Toast.LENGTH_SHORT).show();
				}

			}
		});

		// The cover consumes every touch, so the graph cannot be touched while bubbles are
		// appearing.
		coverView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// With the lock set, the user cannot swipe the drawer open; openDisplayDrawer opens it in
		// code.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {

			}

			// The display panel is refreshed each time the drawer closes. displayControl is built
			// the first time the drawer is opened.
			@Override
			public void onDrawerClosed(View drawerView) {
				displayControl.refresh();
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}
		});
		// An ACTION_DOWN within 48 dp of the screen's left edge closes an open end drawer. The
		// listener returns false, so the touch still reaches the drawer.
		drawerLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if(event.getRawX() < DensityUtil.dp2px(CompLocationActivity.this,48) && drawerLayout.isDrawerOpen(Gravity.END)){
							drawerLayout.closeDrawer(Gravity.END);
						}
						break;
				}
				return false;
			}
		});
		// Only ACTION_DOWN is consumed and dismisses the bubbles with animation; other actions
		// fall through.
		coverLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showBubbles();
					flag = true;
				}
				return flag;
			}
		});
	}

	@Override
	protected void cancelLoading() {
		// What to stop depends on the stage: queued jobs tagged with fileKey while a download URL
		// is requested, the download itself, or the graph's own loading.
		switch (loadState2) {
			case REQ_DOWNLOAD_URL:
				AppContext.getJobManager().cancelJobsInBackground(null, TagConstraint.ALL, fileKey);
				break;
			case DOWNLOAD_LBG_FILE:
				// The observer is removed before the download is cancelled, so the cancelled
				// download does not report back to this activity.
				LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);
				LbDownloadMgrProxy.getFileDownloadJobMgr().cancel(new String[]{fileKey});
				break;
			case LOAD_LBG_FILE:
				surfaceView.graph_CancleLoad();
				break;
		}
		// Every stage, including UNKNOW and LOAD_COMPLETED, ends by finishing the activity and
		// marking the state CANCLE.
		showErrorAndFinish(null);
		loadState2 = LoadState.CANCLE;
	}

	protected void loadInitialGraph() {
		// A cached launch loads with floorMode 0 and loadMode 0 and no filters. A fresh launch
		// uses loadMode 1 and builds filterValues first.
		if (startupParam.fromCache) {
			floorMode = 0;
			loadMode = 0;
			loadGraph();
		} else {
			loadMode = 1;
			// rawFilters take precedence: when the list is non-empty, each string becomes a type 6
			// filter and compSubclasses is not read.
			if (startupParam.rawFilters == null || startupParam.rawFilters.isEmpty()) {
				// The filter type depends on which fields are set. For example, class "A",
				// subclass "B" and no name gives rawVal "A#$B" with type 3, and adding name "C"
				// gives "A#$B#$C" with type 4. Entries with only compClass and compname set, or
				// with neither compClass nor subcompclass, match no branch and add no filter.
				for (Common.CompnameSubcompclass csc : startupParam.compSubclasses) {
					if (csc.compClass != null && csc.subcompclass == null  && csc.compname == null){
						GraphDefine.NValue item = new GraphDefine.NValue();
						item.rawVal = csc.compClass;
						item.type = 2;
						filterValues.add(item);
					} else if (csc.compClass != null && csc.subcompclass != null && csc.compname == null) {
						GraphDefine.NValue item = new GraphDefine.NValue();
						item.rawVal = csc.compClass + "#$" + csc.subcompclass;
						item.type = 3;
						filterValues.add(item);
					} else if (csc.compClass != null && csc.subcompclass != null) {
						GraphDefine.NValue item = new GraphDefine.NValue();
						item.rawVal = csc.compClass + "#$" + csc.subcompclass + "#$" + csc.compname;
						item.type = 4;
						filterValues.add(item);
					} else if (csc.compClass ==null && csc.subcompclass != null && csc.compname != null) {
						GraphDefine.NValue item = new GraphDefine.NValue();
						item.rawVal = csc.subcompclass + "#$" + csc.compname;
						item.type = 5;
						filterValues.add(item);
					}


				}
			} else {
				for (String fv : startupParam.rawFilters) {
					GraphDefine.NValue item = new GraphDefine.NValue();
					item.rawVal = fv;
					item.type = 6;
					filterValues.add(item);
				}
			}
			loadGraph();
		}
	}

	/**
	 * 加载模型图形数据
	 */
	private void loadGraph() {
		// The progress dialog is shown before either path. On the download path it stays up until
		// the load callbacks take over.
		progressDialog.show();
		String localFile = getLocalFilePath(startupParam.modelFileUuid);
		if (FileUtil.fileExists(localFile)) {
			progressDialog.setMax(100);
			localFilePath = localFile;
			loadGraphFile(localFilePath);
		} else {
			// The stage is set before the download starts, so a cancel during the download stops
			// it through the file download manager.
			loadState2 = LoadState.DOWNLOAD_LBG_FILE;
			downloadFile(startupParam.modelFileUuid);
		}
	}

	private void updateTopBarUI() {
		// Only floorMode 0 and 1 set the second button's icon; any other value leaves it
		// unchanged.
		switch (floorMode) {
			case 0:
				compSelModeBtn.setVisibility(View.VISIBLE);
				topBar.setSecondBtnUI(R.drawable.topbar_part_load_selector_c);
				break;
			case 1:
				compSelModeBtn.setVisibility(View.VISIBLE);
				topBar.setSecondBtnUI(R.drawable.topbar_single_floor_selector_c);
				break;
		}

		// The filter icon shows the "filtered" state when the model tree has a hidden node for
		// this project's graph type or the axis display is switched off.
		topBar.setThirdBtnUI((surfaceView.treeHasInvisableNode(getProjGraphType()) == true
				|| surfaceView.graph_IsAxisVisableEnable() == false) ?
				R.drawable.topbar_show_filtered_selector_r : R.drawable.topbar_show_unfilter_selector_r);


		// Every load resets the surface to point select.
		operType = 1;
		surfaceView.setOperType(operType);

		// Passing -1 hides the floor-mode button for cached and consumption-entry launches.
		if (startupParam.fromCache || isConsumptionEnter) {
			topBar.setSecondBtnUI(-1);
		}

		// Relation mode turns the third button into a complete button. For projType 4 it also
		// hides the selection-mode button, which keeps selection at point select.
		if (isRelation) {
			topBar.setSecondBtnUI(-1);
			topBar.setThirdBtnUI(R.drawable.topbar_complete_selector);

			if (startupParam != null && startupParam.projInfo != null && startupParam.projInfo.projType.equals(String.valueOf(4))) {
				compSelModeBtn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 *
	 * @return 图形类型
	 */
	private int getProjGraphType() {
		// Maps projType to a graph type: "2" gives 6, "5" gives 8, and any other numeric value
		// gives 5 (for example "3" gives 5). A non-numeric projType throws.
		int result = 5;
		switch (Integer.parseInt(startupParam.projInfo.projType)) {
			case 2:
				result = 6;
				break;
			case 5:
				result = 8;
				break;
		}
		return  result;
	}

	/**
	 * 打开图形显示控制面板
	 */
	private void openDisplayDrawer() {
		// The panel is built only once per model load and reused on later openings.
		if (displayControl == null) {
			displayControl = new GraphShowControlView(this, (RelativeLayout) findViewById(R.id.display_control_container),
					surfaceView,Integer.parseInt(startupParam.projInfo.projType),false);
			displayControl.setListener(new GraphShowControlView.OnGraphVisibleListener() {
				@Override
				public void onGraphVisibleChanged(boolean isVisible, boolean isAxisVisible) {
					// The filter icon is updated only when the callback's isAxisVisible is false,
					// and then it follows isVisible.
					if (isAxisVisible == false) {
						topBar.setThirdBtnUI(isVisible
								? R.drawable.topbar_show_filtered_selector_r : R.drawable.topbar_show_unfilter_selector_r);
					}
					// Copying the surface's axis state keeps a later reload showing the same axis
					// setting, because onLoadComplete re-applies axisVisible.
					axisVisible = surfaceView.graph_IsAxisVisableEnable();
					if (drawerLayout.isDrawerOpen(Gravity.END)) {
						drawerLayout.closeDrawer(Gravity.END);
					}
				}
			});
		}
		drawerLayout.openDrawer(Gravity.END);
		// The selection and bubbles are cleared whenever the drawer opens.
		surfaceView.clearSelGraph();
		hideBubbles();
	}


	@Override
	protected GraphSurfaceView createSurfaceView() {
		return surfaceView;
	}

	@Override
	protected void loadGraphFile(String filepath) {
		// A file is being loaded now, so no download key is outstanding.
		fileKey = null;
		loadState2 = LoadState.LOAD_LBG_FILE;
		// When startupParam.ducId is 112 the region is loaded by aliasName; otherwise it is loaded
		// by floor name.
		String floor = startupParam.ducId == 112 ? startupParam.aliasName : startupParam.floor;
		surfaceView.loadRegion(filepath, floor,
				filterValues, floorMode, loadMode);
	}

	@Override
	protected void handleDoubleTap(MotionEvent e) {
		// A double tap resets the camera to view type 0.
		surfaceView.SetCameraViewType(0);
	}

	@Override
	protected void handleSingleTap(MotionEvent e) {

	}

	@Override
	public void onStart() {
		super.onStart();
		// A fresh receiver is built on every start with the project's ppid and listens for the
		// download broadcast action.
		downloadReceiver = new DownloadReceiver(1, startupParam.compParam.ppid);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.luban.download");
		registerReceiver(downloadReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The exception is caught and printed, so a receiver that is not registered does not crash
		// onStop.
		try {
			unregisterReceiver(downloadReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public BaseActivity getHostActivity() {
		return this;
	}

	@Override
	public void onLoadStart() {
		// Progress starts at 0 of 100, and the dialog cannot be cancelled while the graph loads.
		progressDialog.setMax(100);
		progressDialog.setLoadProgress(0);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void onLoadProgress(int percent) {
		progressDialog.setLoadProgress(percent);
	}

	@Override
	public void onLoadComplete(int nResult, GraphDefine.LoadResult loadResult) {
		// After the dialog is closed, the order matters: the axis state is applied first, then
		// updateTopBarUI reads the tree and axis state for the filter icon, then part mode is
		// reset.
		loadState2 = LoadState.LOAD_COMPLETED;
		progressDialog.setLoadProgress(100);
		progressDialog.dismiss();
		surfaceView.graph_EnableAxisVisable(axisVisible);
		updateTopBarUI();
		initPartMode();

		// Markers are added only when the graph returned a load result. The first time they are
		// requested; after a successful response the cached list is reused.
		if (loadResult != null) {
			if (monitorPointsLoaded) {
				addMonitorPoints(monitorPoints);
			} else {
				requestMonitorPoints();
			}
		}

		// A result of -1 turns the graph's last error code into a message and finishes the
		// activity.
		if (nResult == -1) {
			int code = surfaceView.graph_GetBIMViewerLastError();
			String emsg = GraphResourceHelper.getErrorDesc(code);
			showErrorAndFinish(emsg);
		}
		finishOpenTime = TimeUtil.getCurrentTime();

        // Only the first completed load reports the open duration.
        if (collectPending) {
            collectLog(startupParam.compParam.ppid, finishOpenTime, startOpenTime);
        }
		collectPending = false;
	}

	@Override
	public void onSelectStart() {
		// A new selection resets the onSelecting counter and removes any bubbles left from the
		// previous pick.
		touchCount = 0;
		hideBubbles();
	}

	@Override
	public void onSelecting(Point _2dpt, long modelId, boolean isCamera) {
		++touchCount;
		// In box-select mode the busy indicator appears on the second pointer-down after a reset.
		// It is dismissed when onSelectComplete arrives. touchCount goes back to 0 in onSelectStart.
		if (operType == 0 && touchCount == 2) {
			// The test is equality, so the indicator is requested once per selection however often
			// onSelecting fires. onSelectComplete dismisses it.
			showBusyIndicator("正在处理...");
		}
	}

	@Override
	public void onSelectOverflow() {
		// Uses the same limit of 10000 components as isSelectionValid.
		showCenterToast(String.format("选中的图形构件不能超过%d", 10000));
	}

	/**
	 * Timestamps for the open log: start in bindView, finish at each onLoadComplete.
	 */
	private long startOpenTime;
	private long finishOpenTime;

	@Override
	public void onSelectComplete(Point _2dpt) {
		// The point is copied because the delayed runnables read it later; changes to the passed
		// Point cannot move the bubbles.
		final Point realPoint = new Point(_2dpt.x, _2dpt.y);
		dismissBusyIndicator();
		// Bubbles are shown only in normal viewing. Relation and consumption-entry launches get
		// just the name toast for a point pick.
		if (!isRelation && !isConsumptionEnter) {
			if (operType == 1) {
				// Exactly one selected component: show the cover and the name toast, then post the
				// bubbles 30 ms apart (info 0, state 30, problem 60, doc 90). When projDucId is
				// 112, materials and consumption follow at 120 and 150; otherwise consumption
				// comes at 120.
				if (surfaceView.getCurSelGraph().length == 1) {
					coverView.setVisibility(View.VISIBLE);
					hideBubbles();
					showCompNameToast();
					coverLayout.setVisibility(View.VISIBLE);

					AppContext.getMainHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							infoBubble.addBubble(contentContainer, realPoint, surfaceView.getWidth(), surfaceView.getHeight());
						}
					}, 0);
					// In part mode only the info bubble is posted, and the cover is dropped at
					// once because no later bubble would hide it.
					if (partMode) {
						coverView.setVisibility(View.GONE);
					} else {
						AppContext.getMainHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								stateBubble.addBubble(contentContainer, realPoint, surfaceView.getWidth(), surfaceView.getHeight());
							}
						}, 30);
						AppContext.getMainHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								problemBubble.addBubble(contentContainer, realPoint, surfaceView.getWidth(), surfaceView.getHeight());
							}
						}, 60);
						AppContext.getMainHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								docBubble.addBubble(contentContainer, realPoint, surfaceView.getWidth(), surfaceView.getHeight());
							}
						}, 90);
						if (projDucId == 112) {
							AppContext.getMainHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									materialsBubble.addBubble(contentContainer, realPoint, surfaceView.getWidth(), surfaceView.getHeight());
								}
							}, 120);
							AppContext.getMainHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									consumptionBubble.addBubble(contentContainer, realPoint, surfaceView.getWidth(), surfaceView.getHeight());
								}
							}, 150);
						} else {
							AppContext.getMainHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									consumptionBubble.addBubble(contentContainer, realPoint, surfaceView.getWidth(), surfaceView.getHeight());
								}
							}, 120);
						}

						// These listeners are set synchronously before any of the posted addBubble
						// runnables run, even the 0 ms one. Each bubble's onCloseClick opens the
						// matching page.
						infoBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {

							@Override
							public void onCloseClick() {
								openCompInfoPage();
							}

							@Override
							public void onShowComplete() {
								if (partMode) {
									coverView.setVisibility(View.GONE);
								}
							}
						});
						stateBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {

							@Override
							public void onCloseClick() {
								openCompStatePage();
							}

							@Override
							public void onShowComplete() {

							}
						});
						problemBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {

							@Override
							public void onCloseClick() {
								openCompProblemPage();
							}

							@Override
							public void onShowComplete() {

							}
						});
						docBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {

							@Override
							public void onCloseClick() {
								openCompDocPage();
							}

							@Override
							public void onShowComplete() {

							}
						});
						if (projDucId == 112) {
							materialsBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {

								@Override
								public void onCloseClick() {
									openCompMaterialsPage();
								}

								@Override
								public void onShowComplete() {

								}
							});
						}
						// Consumption is the last bubble to appear, so its onShowComplete hides
						// the cover. If the selection was cleared while the bubbles animated, it
						// also removes them.
						consumptionBubble.setOnBubbleOperateListener((new BubbleMenuView.BubbleOperateListener() {

							@Override
							public void onCloseClick() {
								openCompConsumptionPage();
							}

							@Override
							public void onShowComplete() {
								if (surfaceView.getCurSelGraph().length == 0) {
									hideBubbles();
								}
								coverView.setVisibility(View.GONE);
							}
						}));
					}
				} else if (surfaceView.getCurSelGraph().length > 1) {
					surfaceView.clearSelGraph();
					hideBubbles();
					coverView.setVisibility(View.GONE);
				} else {
					coverView.setVisibility(View.GONE);
				}
			} else if (operType == 0) {
				// A box selection with any hits posts the part bubbles at 0, 30 and 60 ms. Part
				// consumption is the last, so its onShowComplete releases the cover.
				if (surfaceView.getCurSelGraph().length > 0) {
					coverView.setVisibility(View.VISIBLE);
					coverLayout.setVisibility(View.VISIBLE);
					AppContext.getMainHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							partInfoBubble.addBubble(contentContainer, realPoint, surfaceView.getWidth(), surfaceView.getHeight());
						}
					}, 0);

					AppContext.getMainHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							partStateBubble.addBubble(contentContainer, realPoint, surfaceView.getWidth(), surfaceView.getHeight());
						}
					}, 30);
					AppContext.getMainHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							partConsumptionBubble.addBubble(contentContainer, realPoint, surfaceView.getWidth(), surfaceView.getHeight());
						}
					}, 60);

					partInfoBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {

						@Override
						public void onCloseClick() {
							openCompInfoPage();
						}

						@Override
						public void onShowComplete() {
						}
					});
					partStateBubble.setOnBubbleOperateListener(new BubbleMenuView.BubbleOperateListener() {

						@Override
						public void onCloseClick() {
							openCompStatePage();
						}

						@Override
						public void onShowComplete() {

						}
					});
					partConsumptionBubble.setOnBubbleOperateListener((new BubbleMenuView.BubbleOperateListener() {

						@Override
						public void onCloseClick() {
							openCompConsumptionPage();
						}

						@Override
						public void onShowComplete() {
							coverView.setVisibility(View.GONE);
						}
					}));

				} else {
					coverView.setVisibility(View.GONE);
				}
			} else {
				coverView.setVisibility(View.GONE);
			}
		} else {
			if (operType == 1) {
				showCompNameToast();
			}
		}

	}

	@Override
	public void onLoadError(int i, int i2, String s) {

	}

	@Override
	public void onGraphTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Any new finger-down on the graph removes open bubbles at once.
				hideBubbles();
				break;
		}
	}

	/**
	 * 判断图形选中返回信息是否有效
	 * @param selectedComps 选中的构件
	 * @return 是否有效
	 */
	protected boolean isSelectionValid(List<GraphDefine.CompInfo> selectedComps) {
		// Null or empty gives a "selection empty" toast and false. More than 10000 gives the limit
		// toast and false; for example, 10000 passes and 10001 fails.
		boolean result = false;
		if (selectedComps != null && !selectedComps.isEmpty()) {
			if (selectedComps.size() > 10000) {
				showCenterToast(String.format("选中的图形构件不能超过%d", 10000));
			} else {
				result = true;
			}
		} else {
			showCenterToast(getString(R.string.sel_graph_is_empty));
		}
		return result;
	}

	private void requestMonitorPoints() {
		if (startupParam != null || startupParam.projInfo != null) {
			// The result arrives on the main thread through the GetProjMonitorPointListResult
			// handler below.
			startJob(new GetProjMonitorPointListJob(startupParam.projInfo.ppid));
		}
	}

	public void onEventMainThread(CameraMonitorEntity.GetProjMonitorPointListResult event) {
		// A successful response is cached even when empty, so later loads never request it again.
		// A failure is reported only if no other handler already dealt with it.
		if (event.isSucc) {
			monitorPointsLoaded = true;
			monitorPoints = event.monitorPointInfoList;
			if (monitorPoints != null && !monitorPoints.isEmpty()) {
				addMonitorPoints(monitorPoints);
			}
		} else if (!event.isExceptionHandled) {
			showToast("获取监控信息失败");
		}
	}

	private void addMonitorPoints(List<CameraMonitorEntity.MonitorPointInfo> monitorPoints) {
		if (monitorPoints == null || monitorPoints.isEmpty()) return;
		List<CameraMonitorEntity.MonitorPointInfo> targetMonitorPoints = new ArrayList<>();
		for (int i = 0; i < monitorPoints.size(); ++i) {
			CameraMonitorEntity.MonitorPointInfo monitorPointInfo = monitorPoints.get(i);
			// Only monitor points whose floor equals the launch floor are kept; TextUtils.equals
			// also treats two null floors as equal.
			if (monitorPointInfo != null && startupParam != null && TextUtils.equals(monitorPointInfo.floor, startupParam.floor)) {
				targetMonitorPoints.add(monitorPointInfo);
			}
		}
		if (targetMonitorPoints.isEmpty()) return;
		// Both marker icons are loaded from the graph resource directory and its bundled probe
		// images.
		String resDir = GraphResourceHelper.getResourceDir(getAssets());
		for (int i = 0; i < targetMonitorPoints.size(); ++i) {
			CameraMonitorEntity.MonitorPointInfo monitorPointInfo = targetMonitorPoints.get(i);
			if (monitorPointInfo == null) continue;
			GraphDefine.CameraMakerAttr cameraMarker = new GraphDefine.CameraMakerAttr();
			cameraMarker.unique = monitorPointInfo.cameraKey;
			cameraMarker.xAxis = monitorPointInfo.xaxis;
			cameraMarker.yAxis = monitorPointInfo.yaxis;
			cameraMarker.floor = monitorPointInfo.floor;
			cameraMarker.floorLevelHeight = monitorPointInfo.level;
			cameraMarker.text = monitorPointInfo.controlName;
			cameraMarker.lev1CameraPicPath = resDir + File.separator + "monitoring_probe_lev1.png";
			cameraMarker.lev2CameraPicPath = resDir + File.separator + "monitoring_probe_lev2.png";
			cameraMarker.isHighlight = monitorPointInfo.isZoomReverseCheck;
			// The last argument is true only for the final marker inserted.
			surfaceView.graph_InsertCameraMaker(cameraMarker, monitorPointInfo.isZoomReverseCheck, i == targetMonitorPoints.size() - 1);
		}
	}

	/**
	 * Animates all bubbles out in roughly the reverse of their entry order. For projDucId 12 the
	 * timing is consumption 0, doc 40, problem 100, state 140, info 180. For 112, materials takes
	 * 40 and doc moves to 80. Part bubbles leave at 0, 40 and 80. The overlay is hidden first, so
	 * it stops catching touches.
	 */
	private void showBubbles() {
		coverLayout.setVisibility(View.GONE);
		if (consumptionBubble != null) {
			AppContext.getMainHandler().postDelayed(new Runnable() {
				public void run() {
					consumptionBubble.dismissBubbleAnimated(contentContainer, surfaceView.getHeight());
				}
			}, 0);
		}
		if (materialsBubble != null && projDucId == 112) {
			AppContext.getMainHandler().postDelayed(new Runnable() {
				public void run() {
					materialsBubble.dismissBubbleAnimated(contentContainer, surfaceView.getHeight());
				}
			}, 40);
		}
		if (docBubble != null) {
			AppContext.getMainHandler().postDelayed(new Runnable() {
				public void run() {
					docBubble.dismissBubbleAnimated(contentContainer, surfaceView.getHeight());
				}
			}, projDucId == 112 ? 80 : 40);
		}
		if (problemBubble != null) {
			AppContext.getMainHandler().postDelayed(new Runnable() {
				public void run() {
					problemBubble.dismissBubbleAnimated(contentContainer, surfaceView.getHeight());
				}
			}, 100);
		}
		if (stateBubble != null) {
			AppContext.getMainHandler().postDelayed(new Runnable() {
				public void run() {
					stateBubble.dismissBubbleAnimated(contentContainer, surfaceView.getHeight());
				}
			}, 140);
		}
		if (infoBubble != null) {
			AppContext.getMainHandler().postDelayed(new Runnable() {
				public void run() {
					infoBubble.dismissBubbleAnimated(contentContainer, surfaceView.getHeight());
				}
			}, 180);
		}
		if (partConsumptionBubble != null) {
			AppContext.getMainHandler().postDelayed(new Runnable() {
				public void run() {
					partConsumptionBubble.dismissBubbleAnimated(contentContainer, surfaceView.getHeight());
				}
			}, 0);
		}
		if (partStateBubble != null) {
			AppContext.getMainHandler().postDelayed(new Runnable() {
				public void run() {
					partStateBubble.dismissBubbleAnimated(contentContainer, surfaceView.getHeight());
				}
			}, 40);
		}
		if (partInfoBubble != null) {
			AppContext.getMainHandler().postDelayed(new Runnable() {
				public void run() {
					partInfoBubble.dismissBubbleAnimated(contentContainer, surfaceView.getHeight());
				}
			}, 80);
		}
	}

	/**
	 * Unlike showBubbles, this removes every bubble at once without animation and also hides the
	 * overlay.
	 */
	private void hideBubbles() {
		coverLayout.setVisibility(View.GONE);
		if (materialsBubble != null) {
			materialsBubble.removeBubble(contentContainer);
		}
		if (consumptionBubble != null) {
			consumptionBubble.removeBubble(contentContainer);
		}
		if (docBubble != null) {
			docBubble.removeBubble(contentContainer);
		}
		if (problemBubble != null) {
			problemBubble.removeBubble(contentContainer);
		}
		if (stateBubble != null) {
			stateBubble.removeBubble(contentContainer);
		}
		if (infoBubble != null) {
			infoBubble.removeBubble(contentContainer);
		}
		if (partConsumptionBubble != null) {
			partConsumptionBubble.removeBubble(contentContainer);
		}
		if (partStateBubble != null) {
			partStateBubble.removeBubble(contentContainer);
		}
		if (partInfoBubble != null) {
			partInfoBubble.removeBubble(contentContainer);
		}
	}

	/**
	 * Opens fragment index 0 with the part-mode flag. It is the only page that passes
	 * graph_part_mode.
	 */
	protected void openCompInfoPage() {
		final List<GraphDefine.CompInfo> selectedComps = surfaceView.getCurSelGraphCompInfo();
		if (selectedComps != null && !selectedComps.isEmpty() && isSelectionValid(selectedComps)) {
			Intent compInfoIntent = new Intent(this, CompInformationActivity.class);
			putSelectionExtras(compInfoIntent, selectedComps);
			compInfoIntent.putExtra("com.luban.select.fragment", 0);
			compInfoIntent.putExtra("com.luban.singlecomp", selectedComps.size() == 1);
			compInfoIntent.putExtra("proj_ducid", startupParam.ducId);
			compInfoIntent.putExtra("graph_part_mode", partMode);
			startActivity(compInfoIntent);
		}
	}

	/**
	 * Same flow as the info page, but opens fragment index 1.
	 */
	protected void openCompStatePage() {
		final List<GraphDefine.CompInfo> selectedComps = surfaceView.getCurSelGraphCompInfo();
		if (selectedComps != null && !selectedComps.isEmpty() && isSelectionValid(selectedComps)) {
			Intent compInfoIntent = new Intent(this, CompInformationActivity.class);
			putSelectionExtras(compInfoIntent, selectedComps);
			compInfoIntent.putExtra("com.luban.select.fragment", 1);
			compInfoIntent.putExtra("com.luban.singlecomp", selectedComps.size() == 1);
			compInfoIntent.putExtra("proj_ducid", startupParam.ducId);
			startActivity(compInfoIntent);
		}
	}

	protected void openCompProblemPage() {
		final List<GraphDefine.CompInfo> selectedComps = surfaceView.getCurSelGraphCompInfo();
		// Problem and doc pages (indexes 2 and 3) handle one component only. A multi-component
		// selection returns silently after passing validation.
		if (isSelectionValid(selectedComps)) {
			if (selectedComps.size() > 1) {
				return;
			} else {
				Intent compPrblemInfoIntent = new Intent(this, CompInformationActivity.class);
				putSelectionExtras(compPrblemInfoIntent, selectedComps);
				compPrblemInfoIntent.putExtra("com.luban.singlecomp", true);
				compPrblemInfoIntent.putExtra("com.luban.select.fragment", 2);
				compPrblemInfoIntent.putExtra("proj_ducid", startupParam.ducId);
				startActivity(compPrblemInfoIntent);
			}
		}
	}

	protected void openCompDocPage() {
		final List<GraphDefine.CompInfo> selectedComps = surfaceView.getCurSelGraphCompInfo();
		if (isSelectionValid(selectedComps)) {
			if (selectedComps.size() > 1) {
				return;
			} else {
				Intent compDocIntent = new Intent(this, CompInformationActivity.class);
				putSelectionExtras(compDocIntent, selectedComps);
				compDocIntent.putExtra("com.luban.singlecomp", true);
				compDocIntent.putExtra("com.luban.select.fragment", 3);
				compDocIntent.putExtra("proj_ducid", startupParam.ducId);
				startActivity(compDocIntent);
			}
		}
	}

	/**
	 * The materials page (index 4) skips isSelectionValid, so no limit toast is shown. Its later
	 * proj_ducid put overrides the startupParam.ducId value that putSelectionExtras wrote, with
	 * projDucId.
	 */
	protected void openCompMaterialsPage() {
		final List<GraphDefine.CompInfo> selectedComps = surfaceView.getCurSelGraphCompInfo();
		if (selectedComps != null && !selectedComps.isEmpty()) {
			Intent compMaterialsIntent = new Intent(this, CompInformationActivity.class);
			putSelectionExtras(compMaterialsIntent, selectedComps);
			compMaterialsIntent.putExtra("com.luban.select.fragment", 4);
			compMaterialsIntent.putExtra("com.luban.singlecomp", selectedComps.size() == 1);
			compMaterialsIntent.putExtra("proj_ducid", projDucId);
			startActivity(compMaterialsIntent);
		}
	}

	protected void openCompConsumptionPage() {
		final List<GraphDefine.CompInfo> selectedComps = surfaceView.getCurSelGraphCompInfo();
		if (selectedComps != null && !selectedComps.isEmpty() && isSelectionValid(selectedComps)) {
			Intent compConsumePageIntent = new Intent(this, CompInformationActivity.class);
			putSelectionExtras(compConsumePageIntent, selectedComps);
			// The consumption fragment index is 5 when projDucId is 112 and 4 otherwise, matching
			// the extra materials page in the 112 layout.
			if (projDucId == 112) {
				compConsumePageIntent.putExtra("com.luban.select.fragment", 5);
			} else {
				compConsumePageIntent.putExtra("com.luban.select.fragment", 4);
			}
			compConsumePageIntent.putExtra("com.luban.singlecomp", selectedComps.size() == 1);
			compConsumePageIntent.putExtra("proj_ducid", startupParam.ducId);
			startActivity(compConsumePageIntent);
		}
	}

	/**
	 * Only the first CompInfo travels in the intent. The full list and its floor/handle pairs are
	 * handed over through the CompDataCache singleton. allComps must be non-empty, and every
	 * caller checks this first.
	 */
	private void putSelectionExtras(Intent compInfoIntent, List<GraphDefine.CompInfo> allComps) {
		compInfoIntent.putExtra("com.luban.ppid", startupParam.compParam.ppid);
		compInfoIntent.putExtra("com.luban.subtype", startupParam.subType);

		ArrayList<Common.FloorHandle> floorHandlesOfComp = new ArrayList<>();
		for (GraphDefine.CompInfo item : allComps) {
			Common.FloorHandle floorHandle = new Common.FloorHandle();
			floorHandle.handle = item.guid;
			floorHandle.floor = item.floor;
			floorHandlesOfComp.add(floorHandle);
		}
		CompDataCache.getInstance().setData(floorHandlesOfComp, new CompInfoFragment.CompInfoListHolder(allComps));

		compInfoIntent.putExtra("compinfo", allComps.get(0));
		compInfoIntent.putExtra("projinfo", startupParam.projInfo);
		compInfoIntent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", startupParam.modelFileUuid);
		compInfoIntent.putExtra("com.luban.entertype", 1);
		compInfoIntent.putExtra("proj_ducid", startupParam.ducId);
		compInfoIntent.putExtra("aliasName", startupParam.aliasName);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// When double-back-to-exit is off, back closes the drawer or cancels loading (which
		// finishes the activity), and the key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isEnableDbClickBack2Exit()) {
			if(drawerLayout.isDrawerOpen(Gravity.END)){
				drawerLayout.closeDrawer(Gravity.END);
			}else {
				cancelLoading();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 启动构件定位画面
	 */
	public static void launch(MyLubanBaseActivity activity, long ppid, Intent startupIntent) {
		// Returns at once; the fetcher starts the graph activity either directly or after the
		// alias request finishes.
		new AliasListFetcher(activity, ppid, startupIntent).start();
	}

	/**
	 * 去除label释义和使用值相同的别名text
	 */
	private List<ProLabelEvent.Node> pruneAliasNodes(List<ProLabelEvent.Node> nodes) {
		// Prunes in place, children first. A node is removed when it has no children left and its
		// value equals its name. For example, a parent whose only child has value "A" and name "A"
		// loses that child, and the parent is then removed too if its own value equals its name.
		if (nodes == null || nodes.isEmpty()) return nodes;
		Iterator<ProLabelEvent.Node> iterator = nodes.iterator();
		while (iterator.hasNext()) {
			ProLabelEvent.Node node = iterator.next();
			if (node.children != null && !node.children.isEmpty()) {
				pruneAliasNodes(node.children);
			}
			if ((node.children == null || node.children.isEmpty())
					&& node.value.equals(node.name)){
				iterator.remove();
			}
		}
		return nodes;
	}

	public void onEventMainThread(ConsumptionEntity.GetQdDimResult event) {
		// The busy indicator from the TjQd dimension request is dismissed whatever the outcome.
		dismissBusyIndicator();
		if (event.isSucc) {
			if (event.qdDimList == null || event.qdDimList.isEmpty()) {
				Toast.makeText(this, "所选构件无计算项目，不支持录入消耗量",
						Toast.LENGTH_SHORT).show();
			} else {
				// Ref models are rebuilt from the current selection, so every selected component
				// is included, not only the first one that was queried.
				List<ConsumptionEntity.ConsumptionRefModel> refModelList = new ArrayList<>();
				for (GraphDefine.CompInfo compInfo : surfaceView.getCurSelGraphCompInfo()) {
					ConsumptionEntity.ConsumptionRefModel refModel =
							new ConsumptionEntity.ConsumptionRefModel();
					refModel.floor = compInfo.floor;
					refModel.compclass = compInfo.bigCatalog;
					refModel.subclass = compInfo.smallCatalog;
					refModel.handle = compInfo.guid;
					refModelList.add(refModel);
				}
				// A single calculation item is used directly. Several items open a dialog to
				// choose one.
				if (event.qdDimList.size() == 1) {
					selectedQdDim = event.qdDimList.get(0);
					startConsumptionQuantityJob(refModelList);
				} else {
					showQdDimDialog(event.qdDimList, refModelList);
				}
			}
		} else if (!event.isExceptionHandled) {
			Toast.makeText(this, event.getErrMsg(), Toast.LENGTH_SHORT).show();
		}
	}

	private void showQdDimDialog(final ArrayList<ConsumptionEntity.QdDim> qdDimList,
	                             final List<ConsumptionEntity.ConsumptionRefModel> refModels) {
		View qdDimView = LayoutInflater.from(this).inflate(R.layout.list_qddim, null);
		ListView qdDimLv = (ListView)qdDimView.findViewById(R.id.lv_qddim);

		// The first item starts selected and becomes selectedQdDim, so confirming without a tap
		// uses it. The isSelected flags are changed on the list objects themselves.
		qdDimList.get(0).isSelected = true;
		selectedQdDim = qdDimList.get(0);
		final SimpleAdapter<ConsumptionEntity.QdDim> chooseQdDimAdapter = new SimpleAdapter<ConsumptionEntity.QdDim>(
				this, R.layout.listitem_qddim, qdDimList) {
			@Override
			protected void convert(AdapterHelper helper, ConsumptionEntity.QdDim qdDim) {
				helper.setText(R.id.tv_qddim_name, qdDim.formBak)
						.setVisible(R.id.iv_qddim_check, qdDim.isSelected);
			}
		};
		qdDimLv.setAdapter(chooseQdDimAdapter);
		// Lists longer than three items are capped at 168 dp height, with 12 dp side margins, so
		// the list scrolls inside the dialog.
		if (qdDimList.size() > 3) {
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(this, 168));
			rllp.setMargins(DensityUtil.dp2px(this, 12), 0, DensityUtil.dp2px(this, 12), 0);
			qdDimLv.setLayoutParams(rllp);
		}
		new AlertDialog.Builder(this)
				.setTitle("请选择计算项目")
				.setView(qdDimView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming reads whatever selectedQdDim the item clicks left behind.
						startConsumptionQuantityJob(refModels);
					}
				})
				.setNegativeButton("取消", null)
				.show();

		qdDimLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Single choice: all flags are cleared before the tapped item is marked and the
				// list is redrawn.
				for (ConsumptionEntity.QdDim qdDim : qdDimList) {
					qdDim.isSelected = false;
				}
				qdDimList.get(position).isSelected = true;
				chooseQdDimAdapter.notifyDataSetChanged();
				selectedQdDim = qdDimList.get(position);
			}
		});

	}

	private void openConsumptionAdd(List<ConsumptionEntity.ConsumptionRefModel> refModels) {
		Intent consumptionAdd;
		if (addOrEdit) {
			consumptionAdd = new Intent(CompLocationActivity.this, AddConsumptionActivity.class);
		} else {
			consumptionAdd = new Intent(CompLocationActivity.this, ConsumptionEditActivity.class);
		}
		// CLEAR_TOP is set on the add/edit intent.
		consumptionAdd.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		consumptionAdd.putExtra("AddConsumptionActivity.consumptionRefModel", (Serializable) refModels);
		consumptionAdd.putExtra("AddConsumptionActivity.relationType", 2);
		consumptionAdd.putExtra("ChooseCompTypeActivity.consumptionValue", consumptionId);
		consumptionAdd.putExtra("AddConsumptionActivity.qdDim", selectedQdDim);
		startActivity(consumptionAdd);
	}

	/**
	 * 调用接口获取消耗量
	 */
	private void startConsumptionQuantityJob(List<ConsumptionEntity.ConsumptionRefModel> refModels) {
		ConsumptionEntity.GetConsumptionQuantityArg arg = new ConsumptionEntity.GetConsumptionQuantityArg();
		arg.ppId = startupParam.projInfo.ppid;
		// One ref model gives relateType 3, and any other count gives 2; for example, five
		// selected components give 2.
		arg.relateType = refModels.size() == 1 ? 3 : 2;
		// Every caller passes an ArrayList, which this cast requires.
		arg.consumptionRefModelList = (ArrayList<ConsumptionEntity.ConsumptionRefModel>)refModels;
		// Only projType "1" sends the chosen calculation item, so selectedQdDim must already be
		// set on that path.
		if (startupParam.projInfo.projType.equals("1")) {
			arg.formBak = selectedQdDim.formBak;
			arg.projQdDimKey = selectedQdDim.projQdDimKey;
		}
		startJobWithBusyIndicator(new GetConsumptionQuantityJob(arg), "请稍候...");
	}

	public void onEventMainThread(ConsumptionEntity.GetConsumptionQuantityResult event) {
		dismissBusyIndicator();
		if (event.isSucc) {
			// A positive quantity opens the add/edit screen with the ref models echoed back in the
			// result. Zero or less gives a toast whose wording depends on whether projType is "3".
			if (event.number.doubleValue() > 0) {
				openConsumptionAdd(event.arg.consumptionRefModelList);
			} else {
				String toastString;
				if (startupParam.projInfo.projType.equals("3")) {
					toastString = "所选构件模型未做净重计算，请重新选择";
				} else {
					toastString = "所选构件模型工程量为0，请重新选择";
				}
				Toast.makeText(CompLocationActivity.this, toastString, Toast.LENGTH_SHORT).show();
			}
		} else if (!event.isExceptionHandled) {
			Toast.makeText(this, event.getErrMsg(), Toast.LENGTH_SHORT).show();
		}
	}

	public void startRevitQdKeyJob(ConsumptionEntity.GetRevitQdKeyParam param) {
		startJobWithBusyIndicator(new GetRevitQdKeyJob(param), "请稍候...");
	}

	public void onEventMainThread(ConsumptionEntity.GetRevitQdKeyResult event) {
		dismissBusyIndicator();
		if (event.isSucc) {
			if (event.revitQdKeys == null || event.revitQdKeys.isEmpty()) {
				Toast.makeText(CompLocationActivity.this, "所选构件模型未套用清单，请重新选择",
						Toast.LENGTH_SHORT).show();
			} else {
				// A fresh calculation item is built with only the first returned key.
				selectedQdDim = new ConsumptionEntity.QdDim();
				selectedQdDim.projQdDimKey = event.revitQdKeys.get(0);
				openConsumptionAdd(event.param.consumptionRefModelList);
			}
		} else if (!event.isExceptionHandled) {
			Toast.makeText(this, event.getErrMsg(), Toast.LENGTH_SHORT).show();
		}
	}

	private void showCompNameToast() {
		List<GraphDefine.CompInfo> selectedComps = surfaceView.getCurSelGraphCompInfo();
		// The name is shown only when exactly one component is selected.
		if (selectedComps != null && selectedComps.size() == 1) {
			ToastHelper.show(this, selectedComps.get(0).compName);
		}
	}


	static {
		// The join point descriptions are built once, when the class loads, before any instance
		// can call collectLog or collectLog2.
		initAspectPoints();
	}

	private static JoinPoint.StaticPart collectLogPoint;
	private static JoinPoint.StaticPart collectLog2Point;

	private static void initAspectPoints() {
		// Describes the two private logging methods by name, parameter types and names, so
		// LogCollector receives a full JoinPoint for each call.
		Factory factory = new Factory("CompLocationActivity.java", CompLocationActivity.class);
		collectLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.CompLocationActivity", "int:long:long", "ppid:finishOpenTime:startOpenTime", "", "void"), 1465);
		collectLog2Point = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog2", "com.selroria.bimview4phone.ui.activity.CompLocationActivity", "int", "ppid", "", "void"), 1469);
	}

	/**
	 * 模型加载完成时收集日志
	 */
	private void collectLog(int ppid, long finishOpenTime, long startOpenTime) {
		// The arguments are boxed into the join point, and the primitives are also passed directly
		// to LogCollector's open-log handler.
		JoinPoint joinPoint = Factory.makeJP(collectLogPoint, this, this, new Object[] { Conversions.intObject(ppid), Conversions.longObject(finishOpenTime), Conversions.longObject(startOpenTime) });
		LogCollector.aspectOf().collectOpenLog(joinPoint, ppid, finishOpenTime, startOpenTime);
	}

	/**
	 * 切换楼层模式后收集日志
	 */
	private void collectLog2(int ppid) {
		// Same pattern for the floor-mode switch, with ppid as the only argument.
		JoinPoint joinPoint = Factory.makeJP(collectLog2Point, this, this, Conversions.intObject(ppid));
		LogCollector.aspectOf().collectSwitchLog(joinPoint, ppid);
	}

	protected void initPartMode() {
		if (!isRelation) {

			// A projType that cannot be parsed stays 0, which hides the part-mode button.
			int projType = 0;
			try {
				projType = Integer.parseInt(startupParam.projInfo.projType);
			} catch (Exception e) {

			}
			// Only projType 4 or 5 offers part mode. Each load resets to component mode with the
			// selection cleared and geo-graph selection off.
			boolean partModeEdit = projType == 4 || projType == 5;
			partModeBtn.setVisibility(partModeEdit? View.VISIBLE : View.GONE);
			if (partModeEdit) {
				partMode = false;
				surfaceView.clearSelGraph();

				surfaceView.graph_EnableGeoGraphSelMode(partMode);
				partModeBtn.findViewById(R.id.ibtn_self
				).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						togglePartMode();
					}
				});
			}
		}

	}

	protected void togglePartMode() {
		// Each toggle clears the selection and switches the surface's geo-graph selection mode to
		// match.
		partMode = !partMode;
		surfaceView.clearSelGraph();
		surfaceView.graph_EnableGeoGraphSelMode(partMode);

		// Part mode does not support box select, so entering it while box select is active forces
		// point select and resets that button's icon.
		if (partMode == true && operType == 0) {
			surfaceView.setOperType(1);
			operType = 1;
			compSelModeBtn.findViewById(R.id.ibtn_self
			).setBackgroundResource(R.drawable.ibtn_area_operate);
			coverView.setVisibility(View.GONE);
		}

		partModeBtn.findViewById(R.id.ibtn_self
		).setBackgroundResource(!partMode ? R.drawable.ic_graph_comp_mode : R.drawable.ic_graph_part_mode);
		Toast.makeText(CompLocationActivity.this, !partMode ?  "构件模式": "零件模式", Toast.LENGTH_SHORT).show();

		hideBubbles();
	}

	@Override
	public void onCameraMarkerClick(String key) {
		if (startupParam != null) {
			// The key comes from the marker's unique value, which addMonitorPoints set to the
			// camera key.
			CameraMonitorDetailActivity.start(this, key, "", null, toProjInfo(startupParam.projInfo));
		}
	}

	private ProjInfo toProjInfo(CreateCollaborationEvent.ProjInfo projInfo) {
		// Copies eight project fields; a null source gives an empty ProjInfo.
		ProjInfo target = new ProjInfo();
		if (projInfo != null) {
			target.ppid = projInfo.ppid;
			target.deptId = projInfo.deptId;
			target.deptName = projInfo.deptName;
			target.productId = projInfo.productId;
			target.projType = projInfo.projType;
			target.subType = projInfo.subType;
			target.title = projInfo.title;
			target.projName = projInfo.projName;
		}
		return target;
	}

	/**
	 * 起动构件定位需要的参数
	 */
	public static class StartupParam implements Serializable {

		public int compCount;

		/**
		 * 关联工程基本信息
		 */
		public CreateCollaborationEvent.ProjInfo projInfo;

		/**
		 * 楼层名
		 */
		public String floor;

		/**
		 * 楼层名
		 */
		public String aliasName;

		/**
		 * Its ppid is used for the download receiver, the logs and every detail-page intent.
		 */
		public Common.CompnameParam compParam;

		/**
		 * subType for CompInfo
		 */
		public String subType;

		/**
		 * lbg 文件uuid
		 */
		public String modelFileUuid;

		/**
		 * lbg 文件ducID
		 */
		public Integer ducId;

		/**
		 * Selects the cached load path and also hides the axis lines and the floor-mode button.
		 */
		public  boolean fromCache;

		/**
		 * Source of the filters when rawFilters is null or empty.
		 */
		public List<Common.CompnameSubcompclass>  compSubclasses;

		/**
		 * When non-empty, each entry becomes a type 6 filter and compSubclasses is ignored.
		 */
		public List<String>  rawFilters;
	}

	private static class AliasListFetcher {
		private Intent resultIntent;
		private long ppid;
		private MyLubanBaseActivity activity;

		public  AliasListFetcher(MyLubanBaseActivity activity, long ppid, Intent resultIntent) {
			this.ppid = ppid;
			this.activity = activity;
			this.resultIntent = resultIntent;
			// Each fetcher builds its own event bus and hands it to the job, so the alias result
			// is posted only to this fetcher.
			this.eventBus = EventBus.builder().build();
		}

		public void start() {
			// Only a proj_ducid of 112 needs the alias list. Any other value, including the
			// default 12, starts the graph activity immediately.
			int ducID = resultIntent.getIntExtra("proj_ducid", 12);
			if (ducID != 112) {
				activity.startGraphActivity(resultIntent);
			} else {
				// The fetcher registers before the job is queued, so it is listening before the
				// job runs.
				this.eventBus.register(this);
				GetFloorClassAliasJob job = new GetFloorClassAliasJob((int)ppid);
				final String requestTag = job.getTag();
				job.setEventBus(eventBus);
				AppContext.getJobManager().addJob(job);
				// Cancelling the busy dialog unregisters the fetcher and cancels the job by its
				// tag, so the graph activity is not started.
				activity.showBusyIndicator("正在获取相关信息", new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						eventBus.unregister(AliasListFetcher.this);
						AppContext.cancelJobsInBackground(AppContext.getJobManager(), requestTag, new CancelResult.AsyncCancelCallback() {
							@Override
							public void onCancelled(CancelResult cancelResult) {
								eventBus.unregister(AliasListFetcher.this);
							}
						});
					}
				});
			}
		}

		protected  EventBus eventBus;

		public void onEventMainThread(ProLabelEvent.LabelListRes event) {
			// On any result the indicator is dismissed and the fetcher unregisters. The alias list
			// is attached only on success, and the graph activity starts in both cases.
			activity.dismissBusyIndicator();
			eventBus.unregister(this);
			if (event.isSucc) {
				resultIntent.putExtra("aliasList",(Serializable)event.labelList);
			}
			activity.startGraphActivity(resultIntent);
		}
	}

}
