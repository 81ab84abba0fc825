/*
 * Shows one node's model. The node file info comes from the intent, and once the surface view
 * reports its init finished, the local .lbg file is loaded if present, otherwise downloaded first
 * through the base class. As GraphNotify, this activity gets the view's load callbacks, which move
 * the loading dialog to its load phase, show the transparency seek bar and end in success or an
 * error exit. The back button and back key close the right drawer if it is open and finish
 * otherwise. The third top bar button opens that drawer with a display control panel built on
 * first use.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Intent;
import android.graphics.Point;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.graph.GraphNodeSurfaceView;
import com.selroria.bimview4phone.ui.view.GraphShowControlView;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.ui.activity.BaseActivity;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.events.LibBimCommonEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.graph.GraphNotify;
import com.selroria.mylubancommon.graph.GraphResourceHelper;
import com.selroria.mylubancommon.graph.GraphSurfaceView;
import com.selroria.mylubancommon.path.StorageHelper;

import java.io.File;

/**
 * 节点模型解析activity.
 */
public class GraphNodeDetailActivity extends GraphBaseActivity implements GraphNotify {

  /** 节点id */
  private int ppid;

  /** 节点名 */
  private String nodeName;

  /** 模型节点文件信息 */
  private LibBimCommonEvent.FileInfo nodeFileInfo;

  /** 节点模型文件路径 */
  private String nodeFilePath;

  /**
   * Assigned in bindView and returned by createSurfaceView, so the base class's graph calls reach
   * this same view.
   */
  private GraphNodeSurfaceView nodeSurfaceView;

  private TopBar topBar;
  private DrawerLayout drawerLayout;
  private GraphShowControlView displayControlPanel;

  /**
   * Copied from nodeFileInfo in readIntentExtras; a null or empty value makes initView finish the
   * screen.
   */
  private String fileUUID;

  /** 首次加载模型数据 */
  private boolean firstLoad = true;

  /** 节点信息 */
  public static String NODE_INFO_KEY = "luban.nodeinfo";

  private SeekBar seekBar;

  /** {@inheritDoc} */
  @Override
  protected void setContentView() {
    setContentView(R.layout.activity_graph_node_detail);
  }

  /** {@inheritDoc} */
  @Override
  protected void bindView() {
    super.bindView();

    nodeSurfaceView = (GraphNodeSurfaceView) findViewById(R.id.node_surfaceView);
    nodeSurfaceView.setInitData(this, StorageHelper.getRootPath());

    topBar = (TopBar) getViewById(R.id.topbar_node);
    seekBar = (SeekBar) getViewById(R.id.seekBar);
    // With max 100, onStopTrackingTouch forwards a transparency value from 0 to 100.
    seekBar.setMax(100);
    drawerLayout = (DrawerLayout) getViewById(R.id.drawer_node_parent);

    // 150 ms after binding, the surface view is posted to fill its parent and become visible.
    AppContext.getMainHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        nodeSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT));

        nodeSurfaceView.setVisibility(View.VISIBLE);
      }
    }, 150);
  }

  /** {@inheritDoc} */
  @Override
  protected void initView() {
    super.initView();

    readIntentExtras();

    if (fileUUID == null || fileUUID.isEmpty()) {
      showErrorAndFinish("当前工程没有三维模型");
    } else {
      nodeFilePath = getLocalFilePath(fileUUID);
      // An existing file only sets the dialog's download bar to 100 here; the load itself waits
      // for onInitCompleted.
      if (FileUtil.fileExists(nodeFilePath)) {
        progressDialog.setDownloadProgress(100);
      }
    }

    //设置节点名称
    topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.topbar_show_unfilter_selector_r, nodeName,
        R.drawable.topbar_bg2);
    topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
      @Override
      public void onClick() {
        toggleDrawerOrExit();
      }
    });
    topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
      @Override
      public void onClick() {

        if (displayControlPanel == null) {
          // The panel is built on the first tap and reused afterwards; 7 and true are passed as
          // they stand.
          displayControlPanel = new GraphShowControlView(GraphNodeDetailActivity.this,
              (RelativeLayout) findViewById(R.id.display_control_container), nodeSurfaceView,
              7,
              true);
          displayControlPanel.setListener(new GraphShowControlView.OnGraphVisibleListener() {
            @Override
            public void onGraphVisibleChanged(boolean visible, boolean singleFloor) {

              // Changes limited to a single floor leave the filter icon as it is.
              if (!singleFloor) {
                topBar.setThirdBtnUI(visible ? R.drawable.topbar_show_filtered_selector_r : R.drawable.topbar_show_unfilter_selector_r);
              }
              //隐藏右侧边栏
              if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
              }
            }
          });
        }
        drawerLayout.openDrawer(GravityCompat.END);
      }
    });
    nodeSurfaceView.setOnSurfaceViewInitCompletedListener(new GraphNodeSurfaceView.OnSurfaceViewInitCompletedListener() {
      @Override
      public void onInitCompleted() {

        // Only the first init completion starts loading or downloading; firstLoad is false
        // afterwards, so later completions do nothing.
        if (firstLoad) {
          nodeFilePath = getLocalFilePath(fileUUID);
          if (FileUtil.fileExists(nodeFilePath)) {
            progressDialog.setDownloadProgress(100);
            loadGraphFile(nodeFilePath);
          } else {
            // The base class then calls loadGraphFile with the downloaded path once the download
            // succeeds.
            downloadFile(fileUUID);
          }
        }
        firstLoad = false;
      }
    });

    //设置模型透明度
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      // Holds the latest value while dragging, so transparency is applied once, when the touch is
      // released.
      int progress = 0;

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.progress = progress;
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

        nodeSurfaceView.graph_SetNodeModelTransparency(progress);
      }
    });

    //禁止右滑
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    // Closing the drawer refreshes the display control panel.
    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {

      }

      @Override
      public void onDrawerOpened(View drawerView) {

      }

      @Override
      public void onDrawerClosed(View drawerView) {

        displayControlPanel.refresh();
      }

      @Override
      public void onDrawerStateChanged(int newState) {

      }
    });
    drawerLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          // A touch within 48 dp of the screen's left edge closes an open right drawer; returning
          // false lets the touch go on to other handlers.
          case MotionEvent.ACTION_DOWN:
            //判断touch点距离屏幕左侧48dp, 自动关闭右侧侧滑菜单
            if (event.getRawX() < DensityUtil.dp2px(GraphNodeDetailActivity.this, 48)) {
              if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
              }
            }
            break;
          default:
            break;
        }
        return false;
      }
    });
  }


  /** {@inheritDoc} */
  @Override
  protected GraphSurfaceView createSurfaceView() {
    return nodeSurfaceView;
  }

  /** 读取intent参数 */
  private void readIntentExtras() {
    Intent intent = getIntent();

    if (intent != null) {
      // The ppid is read as a long and cast to int, with -1 when absent.
      ppid = (int) intent.getLongExtra("luban.ppid", -1);
      nodeName = intent.getStringExtra("luban.nodename");
      nodeFileInfo = (LibBimCommonEvent.FileInfo) intent.getSerializableExtra(NODE_INFO_KEY);

      // The node file info from NODE_INFO_KEY supplies the UUID used for the local path and the
      // download.
      fileUUID = nodeFileInfo.fileUUID;
    }
  }

  @Override
  protected void loadGraphFile(String filePath) {
    File nodeModelPath = new File(filePath);
    if (!nodeModelPath.exists()) {
      Toast.makeText(this, "节点模型文件不存在！", Toast.LENGTH_SHORT).show();
    }

    // Clearing fileKey makes later download callbacks fail the key check once loading starts.
    fileKey = null;
    loadState = LoadState.LOAD_LBG_FILE;

    GraphDefine.LoadInfoV2 loadInfo = new GraphDefine.LoadInfoV2();
    loadInfo.projFilePath = filePath;
    loadInfo.singleFloorName = "";
    // The load mode 2 and the empty single floor name are passed to LoadInfoV2 as they stand.
    loadInfo.loadMode = 2;

    //加载模型
    nodeSurfaceView.loadGraph(loadInfo);
  }

  /** 切换右侧侧滑菜单 */
  private void toggleDrawerOrExit() {
    if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
      drawerLayout.closeDrawer(GravityCompat.END);
    } else {
      showErrorAndFinish((String) null);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    boolean result = false;

    // The back key is always consumed and routed through toggleDrawerOrExit.
    if (keyCode == KeyEvent.KEYCODE_BACK) {

      toggleDrawerOrExit();

      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }

    return result;
  }

  @Override
  protected void handleDoubleTap(MotionEvent event) {

    // Only double taps act on the view; single taps are ignored.
    nodeSurfaceView.SetCameraViewType(8);
  }

  @Override
  protected void handleSingleTap(MotionEvent event) {

  }

  /** implements  GraphNotify ------------------------------------------------ */

  /** BaseActivity */
  @Override
  public BaseActivity getHostActivity() {
    return this;
  }

  @Override
  public void onLoadStart() {
    // The seek bar is hidden during loading, and the dialog becomes non-cancelable so
    // cancelLoading cannot run mid-load from it.
    seekBar.setVisibility(View.GONE);
    progressDialog.setDownloadProgress(100);
    progressDialog.setLoadProgress(0);
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override
  public void onSelectOverflow() {

  }

  @Override
  public void onLoadProgress(int progress) {
    progressDialog.setLoadProgress(progress);
  }

  @Override
  public void onSelectStart() {

  }

  /**
   * 模型加载完成
   *
   * @param loadResult  加载结果
   */
  @Override
  public void onLoadComplete(int mainVersion, GraphDefine.LoadResult loadResult) {

    nodeSurfaceView.graph_SetNodeModelTransparency(800);
    seekBar.setVisibility(View.VISIBLE);
    loadState = LoadState.LOAD_COMPLETED;
    progressDialog.setLoadProgress(100);
    progressDialog.dismiss();
    // A null or failed result exits with the description of the viewer's last error; a successful
    // but empty project only shows a toast and stays open.
    if (loadResult == null || !loadResult.loadSuccess) {
      showErrorAndFinish(GraphResourceHelper.getErrorDesc(nodeSurfaceView.graph_GetBIMViewerLastError()));
    } else {
      if (loadResult.isEmptyProj) {
        Toast.makeText(GraphNodeDetailActivity.this, "当前节点为空", Toast.LENGTH_SHORT).show();

      }
    }

  }

  @Override
  public void onCameraMarkerClick(String metaStr) {

  }

  @Override
  public void onSelecting(Point point, long unionId, boolean bDbClick) {

  }

  @Override
  public void onSelectComplete(Point point) {

  }

  @Override
  public void onGraphTouch(MotionEvent event) {

  }

  @Override
  public void onLoadError(int viewPointCamAniEnd, int teamComeFrom, String viewPointGUID) {

  }
}
