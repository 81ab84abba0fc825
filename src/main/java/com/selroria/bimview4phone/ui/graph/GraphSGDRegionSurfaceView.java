/*
 * Shows one floor region of a project in a graph view, using GraphSurfaceView's graph_* calls on
 * graph_ptr. initGraph must come first: it stores notify and passes fonts, background, axis
 * display and alias nodes to graph_set_initArg. loadRegion saves the project path, floor name,
 * value list, load mode and list type in fields. LoadRegionTask reads those fields on a background
 * thread, builds a LoadInfoV2 for graph_LoadLbgV2 and sends the result to notify on the main
 * thread. surfaceCreated, separately, binds the graph to the drawing surface and tells the init
 * listener.
 */
package com.selroria.bimview4phone.ui.graph;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.selroria.lubanmobile.util.Logger;
import com.selroria.lubanmobile.util.MemoryUtil;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.graph.GraphNotify;
import com.selroria.mylubancommon.graph.GraphResourceHelper;
import com.selroria.mylubancommon.graph.GraphSurfaceView;

import java.util.ArrayList;

public class GraphSGDRegionSurfaceView extends GraphSurfaceView {

  protected String projFilePath;
  protected String singleFloorName;
  protected int loadMode;
  protected int listType;
  /**
   * Starts as an empty list, but loadRegion replaces it with the caller's list as given, which
   * then becomes LoadInfoV2.list.
   */
  protected ArrayList<GraphDefine.NValue> nValues = new ArrayList<>();

  // -------------------------------init logic-----------------------------//
  protected OnSurfaceViewInitCompletedListener initCompletedListener;

  public GraphSGDRegionSurfaceView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public void setOnSurfaceViewInitCompletedListener(OnSurfaceViewInitCompletedListener listener) {
    initCompletedListener = listener;
  }

  /**
   * 初始化图框
   *
   * @param pAliasNodes 图框初始化用的别名节点
   * @param fontDir 图框渲染需要的文件地址
   */
  public void initGraph(GraphNotify notify, String fontDir, ArrayList<GraphDefine.AliasNode> pAliasNodes) {
      this.notify = notify;
      GraphResourceHelper.setRootPath(fontDir);
      final AssetManager assets = notify.getHostActivity().getAssets();
      GraphDefine.GraphInitArg arg = new GraphDefine.GraphInitArg();
      arg.fontDir = GraphResourceHelper.getFontDir(assets);
      arg.bgPicture = GraphResourceHelper.getBgPicture(assets);
      arg.showAxis = true;
      // The alias nodes travel in the same GraphInitArg as the fonts and background, so they reach
      // the graph in one graph_set_initArg call.
      arg.pAliasNodes = pAliasNodes;
      graph_set_initArg(graph_ptr, arg);
  }

  public void loadRegion(String projFilePath, String singleFloorName, ArrayList<GraphDefine.NValue> nValues, int loadMode,
      int listType) {
    this.projFilePath = projFilePath;
    this.singleFloorName = singleFloorName;
    // These fields are read only when the background task runs, not here, so they must stay
    // unchanged until that load has begun.
    this.nValues = nValues;
    this.listType = listType;
    this.loadMode = loadMode;
    // Stays false until onLoadFinished sets it back.
    isModelFileLoadFinished = false;
    notify.onLoadStart();
    new LoadRegionTask().execute();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Logger.info("bexley", "surfaceCreated,available ram:" + MemoryUtil.getAvailableRam());
    assert notify != null;
    // The init listener below is called even when binding fails; a failed bind only logs an error
    // and skips graph_update_view.
    if (!graph_bind(graph_ptr, getContext(), getHolder().getSurface())) {
      Logger.error("GraphSurfaceView", "graph_bind faild");
    } else {
      graph_update_view(graph_ptr);
    }
    if (initCompletedListener != null) {
      initCompletedListener.onInitCompleted();
    }
  }

  protected class LoadRegionTask extends AsyncTask<Object, Integer, GraphDefine.LoadResult> {

    @Override protected GraphDefine.LoadResult doInBackground(Object... params) {
      return loadInBackground(params);
    }

    @Override protected void onPostExecute(GraphDefine.LoadResult loadResult) {
      onLoadFinished(loadResult);
    }

    protected GraphDefine.LoadResult loadInBackground(Object... params) {
      ramBeforeLoadHsf = MemoryUtil.getAvailableRam();
      Logger.info("bexley",
          "begin to load hsf file in background!device ram:" + MemoryUtil.getTotalRam() + ",available ram:" + MemoryUtil
              .getAvailableRam());
      // A fresh LoadInfoV2 is built from the fields for every load, with hasSGDRegion and
      // isEmptyProj always false.
      GraphDefine.LoadInfoV2 loadInfo = new GraphDefine.LoadInfoV2();
      loadInfo.projFilePath = projFilePath;
      loadInfo.singleFloorName = singleFloorName;
      loadInfo.loadMode = loadMode;
      loadInfo.hasSGDRegion = false;
      loadInfo.isEmptyProj = false;
      loadInfo.list = nValues;
      loadInfo.listType = listType;
      return graph_LoadLbgV2(loadInfo);
    }

    protected void onLoadFinished(GraphDefine.LoadResult result) {
      // The flags change before notify.onLoadComplete, so the listener sees a finished load.
      isModelFileLoadFinished = true;
      isLoadingGraph = false;

      notify.onLoadComplete(-2, result);
    }
  }

  public interface OnSurfaceViewInitCompletedListener {

    void onInitCompleted();
  }
}
