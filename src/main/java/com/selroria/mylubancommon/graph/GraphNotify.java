/*
 * Callbacks that a graph view reports to its host: loading from start through progress to
 * completion or error, selection from start to overflow or completion, raw touches and camera
 * marker taps.
 */
package com.selroria.mylubancommon.graph;

import android.graphics.Point;
import android.view.MotionEvent;

import com.selroria.lubanmobile.ui.activity.BaseActivity;

/**
 * Receives a graph view's load progress, selection and touch callbacks, on the view's handler
 * thread.
 */
public interface GraphNotify {
    BaseActivity getHostActivity();

    void onLoadStart();

    void onLoadProgress(int progress);

    void onLoadComplete(int areaCode, GraphDefine.LoadResult loadResult);

    void onSelectStart();

    void onSelecting(Point centerPoint, long selectLimit, boolean isAreaOper);

    void onSelectOverflow();

    void onSelectComplete(Point center);

    /**
     * Carries two codes, one for the area and one for the error, plus a description.
     */
    void onLoadError(int areaErrorCode, int errorCode, String errorDesc);

    void onGraphTouch(MotionEvent event);

    void onCameraMarkerClick(String cameraKey);
}
