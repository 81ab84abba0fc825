/*
 * Hosts a native graph engine on an Android SurfaceView. A handle from graph_create is held in
 * graph_ptr and passed first to every native call, and most public methods are thin wrappers over
 * the graph_ natives. The surface callbacks bind the engine to the Surface when it is created and
 * unbind it when it is destroyed. Touch input goes first to an optional GestureDetector; anything
 * it does not consume is split into down, move, up and cancel calls on the engine. The protected
 * JNI methods post numbered Messages to a Handler, and MessageCallback turns each code into a
 * GraphNotify call on that Handler's thread.
 */
package com.selroria.mylubancommon.graph;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selroria.lubanmobile.util.Logger;
import com.selroria.lubanmobile.util.MemoryUtil;

import java.util.ArrayList;
import java.util.List;

public class GraphSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    protected static final String LOG_TAG = "GraphSurfaceView";

    /**
     * Marks a released handle. freeGraph and releaseGraph set graph_ptr to this value, so a second
     * release is skipped.
     */
    protected static final long NULL = 0;

    /**
     * Receives every callback. It is null until setInitData runs, and both onTouchEvent and
     * MessageCallback call it without a null check.
     */
    protected GraphNotify notify;

    protected GestureDetector mGestureDetector = null;
    /**
     * Consecutive ACTION_DOWNs less than 800 ms apart raise tapcount. For example, downs at 1000,
     * 1500 and 2500 ms give a count of 1, then 2 (a 500 ms gap), then back to 1 (a 1000 ms gap).
     */
    protected long last_tap_timestamp = 0;
    protected int tapcount = 1;

    protected long ramBeforeLoadHsf = 0;
    protected boolean isModelFileLoadFinished; //模型是否加载完毕。
    protected boolean isLoadingGraph;

    /**
     * Pointer count of the most recent ACTION_MOVE. It keeps that value until the next move or
     * ACTION_UP, which reads it to decide on onDragEnd and then clears it.
     */
    private int pointNum;

    static {
        // Runs once when the class is initialized, so it finishes before the graph_create call in
        // any instance's field initializer.
        GraphResourceHelper.init();
    }

    /**
     * Both notify and notify.getHostActivity() must be non-null, since both are dereferenced here.
     * Call this before touches or engine messages arrive, because they go through notify.
     */
    public void setInitData(GraphNotify notify, String workDir) {
        this.notify = notify;
        GraphResourceHelper.setRootPath(workDir);
        AssetManager am = notify.getHostActivity().getAssets();
        GraphDefine.GraphInitArg arg = new GraphDefine.GraphInitArg();
        arg.fontDir = GraphResourceHelper.getFontDir(am);
        arg.pSkyBoxPictures = GraphResourceHelper.getSkyBoxInfo(am);
        // Only the axis flag, font directory and skybox are set; the other init fields reach the
        // engine as null.
        arg.showAxis = true;

        graph_set_initArg(graph_ptr, arg);

    }

    private DragListener listener;

    /**
     * This initializer runs on every construction, before the constructor body, so each view owns
     * its own native handle from the start, even if it is never bound.
     */
    protected long graph_ptr = graph_create();
    protected boolean graphInitOk;

    /**
     * Does the same as releaseGraph. The NULL check makes repeated calls harmless.
     */
    public void freeGraph() {
        if (graph_ptr != NULL) {
            graph_release(graph_ptr);
            graph_ptr = NULL;
        }
    }

    public boolean isModelFileLoadFinished() {
        return isModelFileLoadFinished;
    }

    public void setGestureDetector(GestureDetector detector) {
        mGestureDetector = detector;
    }

    /**
     * Returns null when the engine has no CompInfo for the key.
     */
    public String graphKeyToGUID(long key) {
        String guid = null;
        GraphDefine.CompInfo compInfo = graph_GetCompInfo(graph_ptr, key);
        if (compInfo != null) {
            guid = compInfo.guid;
        }
        return guid;
    }


    /**
     * The Handler is created without a Looper argument, so it binds to the Looper of the thread
     * that builds the view, and every message is delivered there. mCurrentPoint is allocated here
     * because both onTouchEvent and MessageCallback use it.
     */
    public GraphSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        handler = new Handler(new MessageCallback());
        mCurrentPoint = new Point();
    }

    /**
     * On a failed bind the failure is only logged and nothing is drawn. On success, one
     * graph_update_view paints the first frame.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.info("garin", "surfaceCreated,available ram:" + MemoryUtil.getAvailableRam());
        if (!graph_bind(graph_ptr, getContext(), getHolder().getSurface())) {
            Logger.error(LOG_TAG, "graph_bind faild");
        } else {
            graph_update_view(graph_ptr);
        }
    }

    /**
     * Size and format changes are not forwarded to the engine.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Only unbinds, with flag 0. The handle is kept, so a later surfaceCreated can bind it again.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info("garin", "surfaceDestroyed,available ram:" + MemoryUtil.getAvailableRam());
        if (graph_ptr != NULL) {
            graph_unbind(graph_ptr, 0);
        }

    }

    protected Handler handler;
    /**
     * Holds the last touch position from the non-gesture path. MessageCallback reads it when a
     * message is handled, not when it was posted, so onSelecting and onSelectComplete get the most
     * recent touch at delivery time.
     */
    protected Point mCurrentPoint;

    /**
     * When the GestureDetector consumes an event, the engine never sees it and onGraphTouch is not
     * called.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean bHandle = false;
        if (mGestureDetector != null) {
            if (mGestureDetector.onTouchEvent(event)) {
                bHandle = true;
            }
        }

        if (!bHandle) {
            mCurrentPoint.x = (int) event.getX();
            mCurrentPoint.y = (int) event.getY();

            bHandle = true;

            long currentTimestamp = 0;
            // Stays 1 for down, up and pointer down/up, so those send exactly one pointer. Only
            // ACTION_MOVE replaces it with the full pointer count.
            int _count = 1;
            int i = 0;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    currentTimestamp = System.currentTimeMillis();
                    if (currentTimestamp - last_tap_timestamp < 800) {
                        tapcount++;
                    } else {
                        tapcount = 1;
                    }

                    last_tap_timestamp = currentTimestamp;

                    int[] point_x = new int[_count];
                    int[] point_y = new int[_count];
                    long[] id = new long[_count];
                    point_x[0] = (int) event.getX();
                    point_y[0] = (int) event.getY();
                    id[0] = event.getPointerId(0);
                    // The trailing 1 is passed as the native type argument, the same value used
                    // for a secondary pointer going down.
                    graph_touchDown(graph_ptr, _count, point_x, point_y, id, 1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    _count = event.getPointerCount();
                    pointNum = event.getPointerCount();
                    int[] point_xx = new int[_count];
                    int[] point_yy = new int[_count];
                    long[] idd = new long[_count];
                    for (i = 0; i < _count; i++) {
                        point_xx[i] = (int) event.getX(i);
                        point_yy[i] = (int) event.getY(i);
                        idd[i] = event.getPointerId(i);
                    }
                    graph_touchMove(graph_ptr, _count, point_xx, point_yy, idd);

                    break;
                // Sends only the last lifted pointer. onDragEnd then fires if the final move had
                // exactly two pointers. In a two-finger pan, each move sets pointNum to 2 and the
                // first lift arrives as ACTION_POINTER_UP, which leaves pointNum unchanged. If no
                // move follows, this branch sees 2 and fires. If the remaining finger moves first,
                // pointNum becomes 1 and no onDragEnd is fired.
                case MotionEvent.ACTION_UP:
                    int[] point_x5 = new int[_count];
                    int[] point_y5 = new int[_count];
                    long[] id5 = new long[_count];
                    point_x5[0] = (int) event.getX();
                    point_y5[0] = (int) event.getY();
                    id5[0] = event.getPointerId(0);
                    graph_touchUp(graph_ptr, _count, point_x5, point_y5, id5);
                    if (pointNum == 2 && listener != null) {
                        listener.onDragEnd();
                    }
                    pointNum = 0;

                    break;
                // getActionIndex picks the pointer that just went down, which need not be index 0.
                case MotionEvent.ACTION_POINTER_DOWN:
                    i = event.getActionIndex();
                    int[] point_x1 = new int[_count];
                    int[] point_y1 = new int[_count];
                    long[] id1 = new long[_count];
                    point_x1[0] = (int) event.getX(i);
                    point_y1[0] = (int) event.getY(i);
                    id1[0] = event.getPointerId(i);
                    graph_touchDown(graph_ptr, _count, point_x1, point_y1, id1, 1);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    i = event.getActionIndex();
                    int[] point_x2 = new int[_count];
                    int[] point_y2 = new int[_count];
                    long[] id2 = new long[_count];
                    point_x2[0] = (int) event.getX(i);
                    point_y2[0] = (int) event.getY(i);
                    id2[0] = event.getPointerId(i);
                    graph_touchUp(graph_ptr, _count, point_x2, point_y2, id2);
                    break;
                // Only tells the engine to drop its touch state; pointNum is not reset here.
                case MotionEvent.ACTION_CANCEL:
                    graph_touchesCancel(graph_ptr);
                    break;

                // Other actions fall back to SurfaceView's own handling, and its result becomes
                // the return value.
                default:
                    bHandle = super.onTouchEvent(event);
                    break;
            }

            // Runs after the engine call for every event the detector did not consume, including
            // the default case.
            notify.onGraphTouch(event);
        }

        return bHandle;
    }

    protected void releaseGraph() {
        if (graph_ptr != NULL) {
            graph_release(graph_ptr);
            graph_ptr = NULL;
        }
    }

    /**
     * Each JNI method below only posts a Message, so the work happens later on the Handler's
     * thread. The codes are 1 progress, 2 selection change, 3 event, 4 selection end, 5 selection
     * start, 6 too many selected, 7 log, 8 marker click.
     */
    protected void JNINoticePercent(int percent) {
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = percent;
        handler.sendMessage(msg);
    }

    /**
     * A selection pass posts 5, then one 2 per changed key, then 4. A single Handler queue keeps
     * onSelectStart, onSelecting and onSelectComplete in that posting order.
     */
    protected void JNIGraphSelectedChangedBegin() {
        Message msg = new Message();
        msg.what = 5;
        handler.sendMessage(msg);
    }

    protected void JNIGraphSelectedChanged(long graphKey, boolean sel) {
        Message msg = new Message();
        msg.what = 2;
        GraphDefine.GraphSelectedChangedArg arg = new GraphDefine.GraphSelectedChangedArg();
        arg.graphKey = graphKey;
        arg.sel = sel;
        msg.obj = arg;
        handler.sendMessage(msg);
    }

    protected void JNIGraphSelectedTooMany() {
        Message msg = new Message();
        msg.what = 6;
        handler.sendMessage(msg);
    }

    protected void JNIGraphSelectedChangedEnd() {
        Message msg = new Message();
        msg.what = 4;
        handler.sendMessage(msg);
    }


    /**
     * Every event, whatever its eventType, is delivered through onLoadError with the type, subtype
     * and text.
     */
    protected void JNIGraphEvent(int eventType, int eventSubType, String arg) {
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = eventType;
        msg.arg2 = eventSubType;
        msg.obj = arg;
        handler.sendMessage(msg);
    }

    /**
     * Log type 0 goes to Logger.log and type 1 to Logger.error. Any other type is dropped.
     */
    protected void JNIGraphOutputLog(int nLogType, String strLog) {
        Message msg = new Message();
        msg.what = 7;
        msg.arg1 = nLogType;
        msg.obj = strLog;
        handler.sendMessage(msg);
    }

    protected void JNIGraphOnClickMaker(String attr) {
        Message msg = new Message();
        msg.what = 8;
        msg.obj = attr;
        handler.sendMessage(msg);
    }

    protected class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    notify.onLoadProgress(msg.arg1);
                    break;
                case 2:
                    GraphDefine.GraphSelectedChangedArg arg = (GraphDefine.GraphSelectedChangedArg) msg.obj;
                    notify.onSelecting(mCurrentPoint, arg.graphKey, arg.sel);
                    break;
                case 3:
                    notify.onLoadError(msg.arg1, msg.arg2, (String) msg.obj);
                    break;
                case 4:
                    notify.onSelectComplete(mCurrentPoint);
                    break;
                case 5:
                    notify.onSelectStart();
                    break;
                case 6:
                    notify.onSelectOverflow();
                    break;
                case 7:
                    if (msg.arg1 == 0) {
                        Logger.log("SmartGraph", (String) msg.obj);
                    } else if (msg.arg1 == 1) {
                        Logger.error("SmartGraph", (String) msg.obj);
                    }
                    break;
                case 8:
                    notify.onCameraMarkerClick((String) msg.obj);
                    break;
            }
            return true;
        }
    }

    public GraphDefine.TreeItemRes WT_GetTreeItem(int parentType, long comKey, boolean visalbe)
    {
        return graph_WT_GetTreeItems(graph_ptr, parentType, comKey, visalbe);
    }

    /**
     * This overload works on one node key, and includeSelf is passed on to the native call. The
     * overload taking an int type applies visibility by type instead.
     */
    public void SetTreeNodeGraphVisable(long comKey, boolean visalbe, boolean includeSelf)
    {
        graph_SetTreeNodeGraphVisalbe(graph_ptr, comKey, visalbe, includeSelf);

    }

    public void UpdateGraphView() {
        graph_update_view(graph_ptr);
    }

    public void SetCameraViewType(int nType) {
        graph_SetCameraViewType(graph_ptr, nType);
    }

    public void SetTreeNodeGraphVisable(int nType, boolean bIsVisable) {
        graph_SetTreeNodeGraphVisalbe2(graph_ptr, nType, bIsVisable);
    }

    public GraphDefine.CompInfo getCompInfo(long comKey) {
        return graph_GetCompInfo(graph_ptr, comKey);
    }

    public boolean treeHasInvisableNode(int nType) {
        return graph_TreeHasInvisableNode(graph_ptr, nType);
    }


    public void setOperType(int operType) {
        graph_SetOperType(graph_ptr, operType);
    }

    public int getOperType() {
        return graph_GetOperType(graph_ptr);
    }

    public long[] getCurSelGraph() {
        return graph_GetCurSelGraph(graph_ptr);
    }

    public List<GraphDefine.CompInfo> getCurSelGraphCompInfo()
    {
        return grpah_GetCurSelGraphCompInfo(graph_ptr);
    }

    public void clearSelGraph() {
        graph_ClearSelGraph(graph_ptr);
    }



    /**
     * These wrappers reuse the native method names. Java tells them apart by the leading long
     * handle parameter, and each one passes graph_ptr as that handle.
     */
    public void graph_CancleLoad() {
        graph_CancleLoad(graph_ptr);
    }

    /**
     * The array and its length go through unchanged; the native call receives size separately from
     * graphs.length.
     */
    public void graph_UnSelGraph(final long[] graphs, int size) {
        graph_UnSelGraph(graph_ptr, graphs, size);
    }

    public long graph_HitTest(int x, int y) {return  graph_HitTest(graph_ptr, x, y); }

    public GraphDefine.GetFloorResult graph_GetFoorNameList(String filePath) {return graph_GetFoorNameList(graph_ptr, filePath);}

    /**
     * Passes this view to the native load as its notify argument, alongside the load settings.
     */
    public GraphDefine.LoadResult graph_LoadLbgV2(GraphDefine.LoadInfoV2 arg) { return  graph_LoadLbgV2(graph_ptr, arg, this); }


    public GraphDefine.EnterSGDRegionShowModeResult graph_EnterSGDRegionShowMode(long nNode) { return graph_EnterSGDRegionShowMode(graph_ptr, nNode); }

    public  void graph_ExitSGDRegionShowMode() { graph_ExitSGDRegionShowMode(graph_ptr); }

    public long graph_HitTestSGDRegion(int x, int y) {return graph_HitTestSGDRegion(graph_ptr, x, y); }

    public void graph_WaitTouchEventCompleted() {graph_WaitTouchEventCompleted(graph_ptr);}

    public void graph_SetNodeModelTransparency(int nValue) {graph_SetNodeModelTransparency(graph_ptr, nValue);}

    public void graph_EnableAxisVisable(boolean bEnable) {graph_EnableAxisVisable(graph_ptr, bEnable);}

    public boolean graph_IsAxisVisableEnable() {return graph_IsAxisVisableEnable(graph_ptr); }

    public int graph_GetBIMViewerLastError() {return graph_GetBIMViewerLastError(graph_ptr); }

    public void graph_EnableGeoGraphSelMode(boolean bEnable) {graph_EnableGeoGraphSelMode(graph_ptr, bEnable); }

    public boolean graph_InsertCameraMaker(GraphDefine.CameraMakerAttr attr, boolean bIsSelecte, boolean bIsSave){ return graph_InsertCameraMaker(graph_ptr, attr, bIsSelecte, bIsSave); }

    /**
     * A null listener is allowed; onTouchEvent then skips onDragEnd.
     */
    public void setDragListener(DragListener listener) {
        this.listener = listener;
    }

    static public interface DragListener {
        void onDragEnd();
    }

    /**
     * All natives are static and state-free on the Java side. Apart from graph_create, each takes
     * the engine handle as its first argument.
     */
    protected static native long graph_create();
    protected static native void graph_set_initArg(long ptr, Object arg);
    protected static native boolean graph_bind(long ptr, Object context, Object surface);
    protected static native void graph_unbind(long ptr, int nFlag);
    protected static native void graph_release(long ptr);
    protected static native void graph_update_view(long ptr);
    protected static native void graph_touchDown(long ptr, int count,  int[] x, int[] y, long[] id, int type);
    protected static native void graph_touchMove(long ptr, int count,  int[] x, int[] y, long[] id);
    protected static native void graph_touchUp(long ptr, int count,  int[] x, int[] y, long[] id);
    protected static native void graph_touchesCancel(long ptr);
    protected static native void graph_CancleLoad(long ptr);
    protected static native GraphDefine.GetFloorResult graph_GetFoorNameList(long ptr, String lbfFilePath);
    protected static native GraphDefine.LoadResult graph_LoadLbgV2(long ptr, Object arg, Object notify);
    protected static native void graph_SetCameraViewType(long ptr, int nType);
    protected static native GraphDefine.TreeItemRes graph_WT_GetTreeItems(long ptr, int nType, long nNode, boolean bIsVisble);
    protected static native void graph_SetTreeNodeGraphVisalbe(long ptr, long nNode, boolean bIsVisable, boolean isObserver);
    protected static native void graph_SetTreeNodeGraphVisalbe2(long ptr, int nType, boolean bIsVisable);
    protected static native GraphDefine.CompInfo graph_GetCompInfo(long ptr, long nNode);
    protected static native boolean graph_TreeHasInvisableNode(long ptr, int nType);
    protected static native void graph_SetOperType(long ptr, int nOperType);
    protected static native int graph_GetOperType(long ptr);
    protected static native long[] graph_GetCurSelGraph(long ptr);
    protected static native void graph_ClearSelGraph(long ptr);

    protected static native void graph_UnSelGraph(long ptr, final long[] graphs, int size);
    protected static native long graph_HitTest(long ptr, int x, int y);
    protected static native void graph_SetCamera(long ptr, long val);
    protected static native long graph_GetCamera(long ptr);
    protected static native GraphDefine.EnterSGDRegionShowModeResult graph_EnterSGDRegionShowMode(long ptr, long nNode);
    protected static native void graph_ExitSGDRegionShowMode(long ptr);
    protected static native long graph_HitTestSGDRegion(long ptr, int x, int y);
    protected static native void graph_WaitTouchEventCompleted(long ptr);
    protected static native void graph_SetNodeModelTransparency(long ptr, int nValue);
    protected static native void graph_EnableAxisVisable(long ptr, boolean bEnable);
    protected static native boolean graph_IsAxisVisableEnable(long ptr);
    protected static native int graph_GetBIMViewerLastError(long ptr);
    protected static native void graph_EnableGeoGraphSelMode(long ptr, boolean bEnable);
    protected static native ArrayList<GraphDefine.CompInfo> grpah_GetCurSelGraphCompInfo(long ptr);
    protected static native boolean graph_InsertCameraMaker(long ptr, Object attr, boolean bIsSelect, boolean bIsSave);


}
