/*
 * Hosts a graph view whose setup, surface binding and model loading go through GraphSurfaceView's
 * graph_* calls on graph_ptr. setInitData must run first, because it stores notify, which
 * surfaceCreated asserts and loadGraph calls. loadGraph stores a LoadInfoV2 that LoadModelTask
 * passes to graph_LoadLbgV2 on a background thread. The result then comes back to the main thread
 * and reaches notify.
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

public class GraphNodeSurfaceView extends GraphSurfaceView {

	/**
	 * Set by loadGraph and read later by LoadModelTask on its background thread, so it holds the
	 * request for the load in progress.
	 */
	protected GraphDefine.LoadInfoV2 loadInfo;
	// -------------------------------init logic-----------------------------//
	protected OnSurfaceViewInitCompletedListener initCompletedListener;

	public GraphNodeSurfaceView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public void setOnSurfaceViewInitCompletedListener(OnSurfaceViewInitCompletedListener listener) {
		initCompletedListener = listener;
	}

	/**
	 * 初始化图框
	 *
	 * @param fontDir 图框渲染需要的文件地址
	 */
	@Override
	public void setInitData(GraphNotify notify, String fontDir) {
		// Stored before graph_set_initArg, since surfaceCreated and the load callbacks both go
		// through notify.
		this.notify = notify;
		GraphResourceHelper.setRootPath(fontDir);
		// The font directory and background picture are resolved from the host activity's assets
		// after the root path is set to fontDir.
		final AssetManager assets = notify.getHostActivity().getAssets();
		GraphDefine.GraphInitArg arg = new GraphDefine.GraphInitArg();
		arg.fontDir = GraphResourceHelper.getFontDir(assets);
		arg.bgPicture = GraphResourceHelper.getBgPicture(assets);
		arg.showAxis = true;
		graph_set_initArg(graph_ptr, arg);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.info("bexley", "surfaceCreated,available ram:" + MemoryUtil.getAvailableRam());
		assert notify != null;
		// On a failed bind the view is not updated; only the error is logged.
		if (!graph_bind(graph_ptr, getContext(), getHolder().getSurface())) {
			Logger.error("GraphSurfaceView", "graph_bind faild");
		} else {
			graph_update_view(graph_ptr);
		}
		if (initCompletedListener != null) {
			initCompletedListener.onInitCompleted();
		}
	}

	public void loadGraph(GraphDefine.LoadInfoV2 loadInfo) {
		this.loadInfo = loadInfo;
		// Cleared here and set again only in onLoadFinished, so it reads false for the whole load.
		isModelFileLoadFinished = false;
		notify.onLoadStart();
		// doInBackground runs the load off the main thread, and onPostExecute brings the result
		// back to it.
		new LoadModelTask().execute();
	}

	protected class LoadModelTask extends AsyncTask<Object, Integer, GraphDefine.LoadResult> {

		@Override
		protected GraphDefine.LoadResult doInBackground(Object... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(GraphDefine.LoadResult loadResult) {
			onLoadFinished(loadResult);
		}

		protected GraphDefine.LoadResult loadInBackground(Object... params) {
			// Free memory is recorded in ramBeforeLoadHsf just before the load starts.
			ramBeforeLoadHsf = MemoryUtil.getAvailableRam();
			Logger.info("bexley", "begin to load hsf file in background!device ram:" + MemoryUtil.getTotalRam() +
					",available ram:" + MemoryUtil.getAvailableRam());
			return graph_LoadLbgV2(loadInfo);
		}

		protected void onLoadFinished(GraphDefine.LoadResult result) {
			isModelFileLoadFinished = true;
			isLoadingGraph = false;
			// Both flags change before the listener hears of completion, so a callback already
			// sees the load as finished.
			notify.onLoadComplete(-2, result);
		}
	}

	public interface OnSurfaceViewInitCompletedListener {

		void onInitCompleted();
	}
}
