/*
 * Displays a local drawing file in a DrawingSurfaceView and lets the user toggle layers, switch
 * layouts, measure length or area, edit text markers and pin points that start collaborations or
 * approval processes. bindView reads the intent extras, wires the buttons and calls loadDrawing,
 * which loads on a worker thread. In edit mode it then starts jobs for the collaboration and
 * process lists; their results arrive in the two onEventMainThread handlers, which fill coInfoMap
 * and processInfoMap. The surface reports touches, picked points and measurements through callback
 * methods, several of which post to the UI thread and read the surface's mode to decide what to
 * do. That mode is the shared state: the hint banner, function bar and full-screen icon are shown
 * or hidden to match it, and canExit leaves a measure, marker or collaboration pin mode before
 * letting the activity close.
 */
package com.selroria.drawings.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selroria.drawings.R;
import com.selroria.drawings.common.DrawingCallback;
import com.selroria.drawings.common.DrawingDefine;
import com.selroria.drawings.common.DrawingDefine.DwgPoint;
import com.selroria.drawings.common.DrawingDefine.Layer;
import com.selroria.drawings.common.DrawingDefine.Layout;
import com.selroria.drawings.common.DrawingDefine.MakerText;
import com.selroria.drawings.common.DrawingDefine.MeasureInfo;
import com.selroria.drawings.common.DrawingDefine.Mode;
import com.selroria.drawings.include.IDrawingServiceImpl;
import com.selroria.drawings.job.GetDwgCoListJob;
import com.selroria.drawings.job.GetDwgProcessListJob;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.DwgCoInfo;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.DwgProcessInfo;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.GetDwgCoListResult;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.GetDwgProcessListResult;
import com.selroria.drawings.log.OperationLogger;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.drawings.ui.adapter.LayerLayoutAdapter;
import com.selroria.drawings.ui.view.DrawingSurfaceView;
import com.selroria.drawings.ui.view.DwgCoMarkerEditView;
import com.selroria.drawings.ui.view.DwgMarkerEditView;
import com.selroria.drawings.ui.view.DwgMeasureLayout;
import com.selroria.drawings.ui.view.DwgPopupMenu;
import com.selroria.drawings.ui.view.DwgPopupMenu.PopupMenuType;
import com.selroria.drawings.ui.view.MarkerTextDialog;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.libmodulebridge.module.service.ICoService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.commondata.MyLubanBugLog;
import com.selroria.mylubancommon.events.AddDwgCoEvent.DwgToCoParam;
import com.selroria.mylubancommon.events.CollaborationEntity.BVCollaborationInfo;
import com.selroria.mylubancommon.events.GetCooperationIdentifyEvent;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.helper.ProjectLogService.OperationType;
import com.selroria.mylubancommon.jobs.GetCooperationIdentifyJob;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.util.ToastHelper;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Implements both the drawing callback and the layer option listener, so one instance receives
 * surface events and popup menu choices; showPopupMenu passes this activity to the menu twice, as
 * context and as listener.
 */
public class DwgOpenActivity extends MyLubanBaseActivity implements DrawingCallback,
        LayerLayoutAdapter.LayerOptionListener {

    // 功能列表
    protected static final String[] FUNCTION_ITEMS = new String[] { "新建审批", "新建协作", "文字标注",
            "测量长度", "测量面积"
    };

    /**
     * Top bar whose first button closes the activity only through canExit; it is hidden in
     * full-screen mode.
     */
    protected TopBar topBar;
    /**
     * Renders the drawing and holds the current interaction mode; the handlers below read or set
     * that mode and must keep the hint banner and function bar in step with it.
     */
    protected DrawingSurfaceView surfaceView;
    /**
     * Bar holding the layer, layout and function buttons; it is hidden while a mode or full screen
     * is active and shown again when that ends.
     */
    protected LinearLayout functionLayout;
    private TextView layerButton;
    private TextView layoutButton;
    private TextView functionButton;
    /**
     * Shows the values pushed from onMeasureUpdated; its exit listener leaves measure mode without
     * calling reset, while canExit also resets it.
     */
    private DwgMeasureLayout measureLayout;
    /**
     * Banner with the step prompt of the current mode; exitHintText inside it is made visible only
     * for text marking.
     */
    protected RelativeLayout editHintLayout;
    private TextView editHintText;
    private TextView exitHintText;
    /**
     * The enter and exit full-screen icons are kept mutually exclusive by setFullScreen.
     */
    private ImageView enterFullScreenIcon;
    private ImageView exitFullScreenIcon;

    /**
     * Drawing taken from the key_dwgfile extra; loadDrawing and the log calls need it set, while
     * loadCoList, loadProcessList and reportMissFonts skip or substitute when it is null.
     */
    protected DwgFile dwgFile;
    /**
     * Loading dialog from loadDrawing; it is dismissed on load failure, after a read-only load, by
     * either list result handler, and in onDestroy, so in edit mode the first list result to
     * arrive closes it.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced by a new menu on every showPopupMenu call.
     */
    private DwgPopupMenu popupMenu;

    /**
     * Compared in onLayerChecked to tell the synthetic entry from real layers, so no real layer id
     * may equal it.
     */
    private long layerAllId = -564616L;//“全部”图层项的ID

    /**
     * Set in onPushpinTouched for both collaboration and process pins, and matched against coid
     * when a collaboration list result has isEdited set.
     */
    protected String selectedCoId;//当前正在操作的协作/审批ID

    /**
     * Floating editor for a text marker, created lazily in onMarkerTouched and nulled whenever it
     * is hidden, so null means no marker editor is showing.
     */
    protected DwgMarkerEditView markerEditView;
    // 图纸协作点
    protected Map<String, DwgCoInfo> coInfoMap = new LinkedHashMap<>();
    // 图纸审批点
    protected Map<String,DwgProcessInfo> processInfoMap = new LinkedHashMap<>();
    /**
     * Same lifecycle as markerEditView, but for the collaboration and process pins handled in
     * onPushpinTouched.
     */
    protected DwgCoMarkerEditView coMarkerEditView;

    // 图纸用于协作盖章的图纸点
    protected DwgPoint dwgPoint;
    // 是否有修改过批注
    protected boolean markerModified;
    // 是否有修改过图纸盖章点
    protected boolean pointModified;


    /**
     * Drawing coordinates from the extras, used by panAndZoom after the first list result when
     * entered from a collaboration or process; absent extras read as 0.0.
     */
    private double pointX, pointY, pointZ;
    /**
     * Collaboration id from the extras, handed to insertCoMarkerList together with the first
     * collaboration list.
     */
    private String coId;
    /**
     * When true, the first collaboration list result pans and zooms to pointX, pointY and pointZ.
     */
    protected boolean fromCoBackcheck;
    /**
     * Process id from the extras, handed to insertProcessMarkerList together with the first
     * process list.
     */
    private String processId;
    /**
     * When true, the first process list result pans and zooms to the same stored point.
     */
    protected boolean fromProcessBackcheck;

    /**
     * Stays true if the intent carries no extras and is otherwise computed in bindView; when false
     * the three editing function items are dropped and no collaboration or process lists are
     * requested.
     */
    private boolean editEnabled = true;//是否是可编辑模式

    /**
     * Reads the extras, inflates the layout, initialises the surface, wires every listener and
     * only then starts loading, because the listeners and the load callbacks use the views bound
     * here.
     */
    @Override
    protected void bindView() {
        super.bindView();
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            dwgFile = (DwgFile) extra.getSerializable("key_dwgfile");
            // Example: docId empty with enable_edit true gives false; a null dwgFile with
            // enable_edit true gives true; an absent enable_edit reads as false and gives false.
            editEnabled = (dwgFile == null || !TextUtils.isEmpty(dwgFile.docId)) && extra.getBoolean("enable_edit");
            fromCoBackcheck = extra.getBoolean("from_co_backcheck");//是否从协作编辑进入
            fromProcessBackcheck = extra.getBoolean("from_process_backcheck");//是否从工作流编辑进入
            pointX = extra.getDouble("key_dwg_point_x");
            pointY = extra.getDouble("key_dwg_point_y");
            pointZ = extra.getDouble("key_dwg_point_z");
            coId = extra.getString("key_dwg_coid");//点标记相关协作id
            processId = extra.getString("key_dwg_processId");//点标记相关审批id
        }

        setContentView(R.layout.activity_dwg_open);
        topBar = (TopBar) getViewById(R.id.topbar);
        // The title falls back to an empty string when no drawing was passed.
        topBar.init(R.drawable.topbar_back_selector, -1, -1, dwgFile != null ? dwgFile.docName : "",
                R.drawable.topbar_bg1);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                // The back arrow uses the same check as the system back key, so the first press
                // may only leave the active mode.
                if (canExit()) {
                    finish();
                }
            }
        });

        surfaceView = (DrawingSurfaceView) getViewById(R.id.surface_drawing);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The surface gets the root and project storage paths and the display's densityDpi before
        // anything is loaded into it.
        surfaceView.initDrawing(StorageHelper.getRootPath(), StorageHelper.getProjectFilePath(), dm.densityDpi);
        functionLayout = (LinearLayout) getViewById(R.id.lnly_funtion);
        layerButton = (TextView) getViewById(R.id.tv_layer);
        layoutButton = (TextView) getViewById(R.id.tv_layout);
        functionButton = (TextView) getViewById(R.id.tv_function);
        measureLayout = (DwgMeasureLayout) getViewById(R.id.dwg_measure_layout);
        editHintLayout = (RelativeLayout) getViewById(R.id.rlly_edit_hint);
        editHintText = (TextView) getViewById(R.id.tv_edit_hint);
        exitHintText = (TextView) getViewById(R.id.tv_exit_hint);
        enterFullScreenIcon = (ImageView) getViewById(R.id.iv_enter_full_screen);
        exitFullScreenIcon = (ImageView) getViewById(R.id.iv_exit_full_screen);

        measureLayout.setOnExitListener(new DwgMeasureLayout.OnExitListener() {

            @Override
            public void onExit() {
                // Leaves measure mode and restores the normal controls; unlike canExit this path
                // does not reset the measure panel.
                surfaceView.exitMeasureMode();
                editHintText.setText("");
                editHintLayout.setVisibility(View.GONE);
                enterFullScreenIcon.setVisibility(View.VISIBLE);
                functionLayout.setVisibility(View.VISIBLE);
            }
        });

        // 图层
        layerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopupMenu(v, DwgPopupMenu.PopupMenuType.LAYER);
                // Each layer or layout click also writes an operation log entry for the drawing's
                // ppid, which requires dwgFile to be set.
                collectLog(dwgFile.ppid, ProjectLogService.OperationType.LAYER_DRAWING.getLabel(), -1);
            }
        });

        // 布局
        layoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopupMenu(v, DwgPopupMenu.PopupMenuType.LAYOUT);
                collectLog(dwgFile.ppid, ProjectLogService.OperationType.LAYOUT_DRAWING.getLabel(), -1);
            }
        });

        // 功能
        functionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Functions are offered only while model space is active; in a layout the user
                // gets a toast and no menu.
                if (!surfaceView.isModelLayoutActive()) {
                    showToast("当前处于布局空间，功能不可用");
                    return;
                }
                showPopupMenu(v, DwgPopupMenu.PopupMenuType.FUNCTION);
            }
        });

        // 退出标记或测量
        exitHintText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This exit link is visible only in text marking mode; it drops to Mode.NONE and
                // recomputes the save state from the surface's modification flag.
                editHintLayout.setVisibility(View.GONE);
                surfaceView.setMode(Mode.NONE);
                enterFullScreenIcon.setVisibility(View.VISIBLE);
                functionLayout.setVisibility(View.VISIBLE);
                if (surfaceView.isModify()) {
                    refreshSaveState(true);
                }else {
                    refreshSaveState(false);
                }
            }
        });

        // 全屏
        enterFullScreenIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setFullScreen(true);
            }
        });

        // 退出全屏
        exitFullScreenIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setFullScreen(false);
            }
        });

        // Loading starts after every view and listener is in place.
        loadDrawing();
    }

    /**
     * Checks that the file exists, shows a non-cancelable indeterminate dialog, loads on a new
     * thread and returns to the UI thread with the result; a missing file only shows a toast and
     * leaves the activity open with nothing loaded.
     */
    private void loadDrawing() {
        if (!FileUtil.fileExists(dwgFile.filePath)) {
            ToastHelper.show(DwgOpenActivity.this, "文件不存在，图纸加载失败");
            return;
        }

        // No dialog is created while the activity is finishing, so progressDialog may stay null
        // and every later dismiss checks for that.
        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(this, "", "加载中", true, false);
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Both surface calls run on this worker thread, and waitUpdateCompleted is called
                // only after a successful load.
                final boolean loaded = surfaceView.load(dwgFile.filePath, DwgOpenActivity.this);
                if (loaded) {
                    surfaceView.waitUpdateCompleted();
                }

                // Everything that touches views or starts jobs is posted back to the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (loaded) {
                            surfaceView.onLoad();
                            reportMissFonts();
                            // In edit mode the dialog stays up until a list result handler
                            // dismisses it; read-only mode dismisses it here because no lists are
                            // requested.
                            if (editEnabled) {//编辑模式
                                loadCoList(false, true, false);
                                loadProcessList(false, true);
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            showToast("图纸加载失败");
                            // A failed load closes the activity after the toast.
                            finish();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 获取图纸上的协作列表
     */
    protected void loadCoList(boolean showBusyIndicator, boolean first, boolean isEdit) {
        // Requests the drawing's collaboration list; first and isEdit go into the param, and the
        // result handler branches on result.isFirst and result.isEdited. Nothing is requested when
        // dwgFile is null.
        if (dwgFile != null) {
            DwgRelevanceCoEvent.GetDwgCoListParam param = new DwgRelevanceCoEvent.GetDwgCoListParam();
            param.docId = dwgFile.docId;
            param.isFirst = first;
            param.isEdited = isEdit;
            param.type = 1;
            GetDwgCoListJob job = new GetDwgCoListJob(param);
            // showBusyIndicator chooses the overlay variant; the initial call from loadDrawing
            // passes false while the progress dialog is already up.
            if (showBusyIndicator) {
                startJobWithBusyIndicator(job, "更新中...");
            } else {
                startJob(job);
            }
        }
    }

    /**
     * Merges the returned collaborations into coInfoMap, inserts pins on the first result,
     * recolours the selected pin after an edit, then pans if requested and closes the progress
     * dialog.
     */
    public void onEventMainThread(GetDwgCoListResult result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            if (result.dwgRelevanceCo != null && result.dwgRelevanceCo.list != null && !result.dwgRelevanceCo.list.isEmpty()) {
                // Entries are keyed by coid, so a repeated coid overwrites the earlier entry; the
                // map is not cleared here, so entries from earlier results remain.
                for (DwgCoInfo info : result.dwgRelevanceCo.list) {
                    if (info != null) {
                        coInfoMap.put(info.coid, info);
                    }
                }

                if (result.isFirst) {
                    // The list is sorted in place by the natural order of DwgCoInfo before the
                    // pins are inserted, with coId from the extras passed along.
                    Collections.sort(result.dwgRelevanceCo.list);

                    surfaceView.insertCoMarkerList(result.dwgRelevanceCo.list, coId);
                }

                // Only the entry whose coid equals selectedCoId is handled, and the loop stops at
                // the first match even if no current pushpin exists.
                if (result.isEdited) {// 替换协作选中图标
                    for (DwgCoInfo info : result.dwgRelevanceCo.list) {
                        if (info != null && TextUtils.equals(info.coid, selectedCoId)) {
                            DrawingDefine.MakerPushpin makerPushpin = surfaceView.getCurMakerPushpinAttr();
                            if (makerPushpin != null) {
                                // The replacement pushpin copies unique and text from the current
                                // one, takes type 2 and white text, and is applied under the
                                // current pushpin's id.
                                DrawingDefine.MakerPushpin newMakerPushpin = new DrawingDefine.MakerPushpin();
                                newMakerPushpin.unique = makerPushpin.unique;
                                newMakerPushpin.text = makerPushpin.text;
                                newMakerPushpin.type = 2;
                                newMakerPushpin.textRgb = new int[] { 255, 255, 255 };
                                // The identify lookup is called directly and its result is used at
                                // once on this thread.
                                GetCooperationIdentifyEvent identifyResult = GetCooperationIdentifyJob.fetchCooperationIdentify(false);
                                if (identifyResult.isSucc && identifyResult.identifyMap != null &&
                                        !identifyResult.identifyMap.isEmpty()) {
                                    GetCooperationIdentifyEvent.PicMarker picMarker = identifyResult.identifyMap.get(info.markerId);
                                    // With a non-empty identify map the colour comes from the
                                    // entry for info.markerId, or from parseColor of an empty
                                    // string when that entry is missing; a failed or empty lookup
                                    // uses the fixed RGB 92, 88, 249.
                                    newMakerPushpin.makerRgb = DrawingUtils.parseColor(picMarker != null ? picMarker.color : "");
                                } else {
                                    newMakerPushpin.makerRgb = new int[] { 92, 88, 249 };
                                }
                                surfaceView.setMakerPushpin(makerPushpin.id, newMakerPushpin);
                            }

                            break;
                        }
                    }
                }
            }
        }

        // This runs even when the result failed, so entry from a collaboration still pans to the
        // point on the first result.
        if (result.isFirst && fromCoBackcheck) {//协作入口进入，坐标定位到点标记
            surfaceView.panAndZoom(pointX, pointY, pointZ);
        }

        // Both list handlers dismiss the dialog, and whichever result arrives first closes it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 获取图纸上的审批列表
     */
    protected void loadProcessList(boolean showBusyIndicator, boolean first) {
        // Requests the process list with drawingId set to the docId; unlike loadCoList there is no
        // edit flag, and nothing is sent when dwgFile is null.
        if (dwgFile != null) {
            DwgRelevanceCoEvent.GetDwgProcessListLocalParam param = new DwgRelevanceCoEvent.GetDwgProcessListLocalParam();
            param.drawingId = dwgFile.docId;
            param.drawingType = 1;
            param.isFirst = first;
            GetDwgProcessListJob job = new GetDwgProcessListJob(param);
            if (showBusyIndicator) {
                startJobWithBusyIndicator(job, "更新中...");
            } else {
                startJob(job);
            }
        }
    }

    /**
     * Mirrors the collaboration handler: entries keyed by formId go into processInfoMap, pins are
     * inserted only on the first result, and the pan runs on a first result whether or not it
     * succeeded.
     */
    public void onEventMainThread(GetDwgProcessListResult result) {
        dismissBusyIndicator();

        if (result.isSucc) {
            if (result.processInfoList != null && !result.processInfoList.isEmpty()) {
                for (DwgProcessInfo info : result.processInfoList) {
                    if (info != null) {
                        processInfoMap.put(info.formId, info);
                    }
                }

                if (result.isFirst) {
                    // processId from the extras is passed with the list.
                    surfaceView.insertProcessMarkerList(result.processInfoList, processId);
                }

            }
        }

        if (result.isFirst && fromProcessBackcheck) {//工作流入口进入，坐标定位到点标记
            surfaceView.panAndZoom(pointX, pointY, pointZ);
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Logs that the drawing was viewed, so dwgFile must be set by this point.
     */
    @Override
    protected void initView() {
        super.initView();
        collectLog(dwgFile.ppid, OperationType.LOOK_DRAWING.getLabel(), -1);
    }

    /**
     * Dismisses any loading dialog so it does not outlive the activity, then notifies the surface.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        surfaceView.onDestroy();
    }

    /**
     * A fresh menu is built on each call, and selections come back to this activity's listener
     * methods. The layer case changes the list it shows, the layout case passes the list on
     * without a check, and the function case depends on editEnabled.
     */
    private void showPopupMenu(View anchorView, PopupMenuType type) {
        popupMenu = new DwgPopupMenu(this, this);
        switch (type) {
            case LAYER:
                ArrayList<Layer> layers = surfaceView.getLayers();
                if (layers != null && !layers.isEmpty()) {
                    // A synthetic "All" entry with id layerAllId is put at index 0; its visible
                    // flag is true if any real layer is visible, e.g. layers hidden, shown, hidden
                    // give true.
                    Layer item = new Layer();
                    item.id = layerAllId;
                    item.color = -1;
                    item.name = "全部";
                    item.locked = false;
                    item.visible = false;

                    for (Layer layer : layers) {
                        if (layer.visible) {
                            item.visible = true;
                            break;
                        }
                    }
                    layers.add(0, item);

                    popupMenu.showLayers(anchorView, layers);
                } else {
                    // A null or empty layer list shows a toast instead of a menu.
                    ToastHelper.show(this, "图纸暂无图层");
                }
                break;
            case LAYOUT:
                ArrayList<Layout> layouts = surfaceView.getLayouts();
                popupMenu.showLayouts(anchorView, layouts);
                break;
            case FUNCTION:
                // In read-only mode this list holds only the two measure items.
                List<String> functions = buildFunctionList();
                popupMenu.showFunctions(anchorView, functions);
                break;

            default:
                break;
        }
    }

    /**
     * layer.visible is the state the user just chose. Any open marker or pin editor is closed
     * first.
     */
    @Override
    public void onLayerChecked(Layer layer, int position) {
        if (markerEditView != null) {
            markerEditView.hide();
            markerEditView = null;
        }
        if (coMarkerEditView != null) {
            coMarkerEditView.hide();
            coMarkerEditView = null;
        }
        if (layer.id == layerAllId) {//全部显示或隐藏图层
            ArrayList<Layer> layers = surfaceView.getLayers();
            if (layers != null && !layers.isEmpty()) {
                boolean updated = false;
                for (int i = 0; i < layers.size(); i++) {
                    Layer _layer = layers.get(i);
                    // Only layers whose state differs from the chosen one change, each with false
                    // as the last argument, and refresh runs once afterwards. Example: choosing
                    // hidden with A shown, B hidden, C shown sets A and C hidden and refreshes
                    // once; if all already match, nothing is redrawn.
                    if (_layer.id != layerAllId && _layer.visible == !layer.visible) {// 和点击事件的新状态相反时，设置为新状态
                        surfaceView.setLayerVisible(_layer.id, layer.visible, false);
                        updated = true;
                    }
                }

                if (updated) {
                    surfaceView.refresh();// 全部设置图层属性后再进行绘制
                }
            }
        } else {//显示或隐藏某一图层
            // A single layer passes true as the last argument, unlike the bulk path which
            // refreshes once at the end.
            surfaceView.setLayerVisible(layer.id, layer.visible, true);
        }
    }

    /**
     * Closes both editors, then activates the chosen layout by id; the function button consults
     * isModelLayoutActive afterwards.
     */
    @Override
    public void onLayoutSelected(Layout layout) {
        if (markerEditView != null) {
            markerEditView.hide();
            markerEditView = null;
        }
        if (coMarkerEditView != null) {
            coMarkerEditView.hide();
            coMarkerEditView = null;
        }
        surfaceView.setLayoutActive(layout.id);
    }

    /**
     * Makes a mutable copy so removal leaves FUNCTION_ITEMS intact; when editing is disabled index
     * 0 is removed three times, dropping new approval, new collaboration and text annotation and
     * leaving the two measure items.
     */
    private List<String> buildFunctionList() {
        List<String> functions = new ArrayList<>(Arrays.asList(FUNCTION_ITEMS));
        if (!editEnabled && functions.size() == FUNCTION_ITEMS.length) {//移除编辑相关的功能
            functions.remove(0);
            functions.remove(0);
            functions.remove(0);
        }
        return functions;
    }

    @Override
    public void onFunctionSelected(String function) {
        // Items are matched by text, not by position, so the shortened read-only list still
        // reaches the measure branches.
        if (function.equals(FUNCTION_ITEMS[0])) {//新建审批
            if (markerEditView != null) {
                markerEditView.hide();
                markerEditView = null;
            }
            // New approval has no permission check here; the exit link stays hidden, and the mode
            // ends in onPointPicked once a point is chosen.
            surfaceView.setMode(Mode.PROCESS_PUSHPIN_MARKER);
            editHintLayout.setVisibility(View.VISIBLE);
            exitHintText.setVisibility(View.GONE);
            enterFullScreenIcon.setVisibility(View.GONE);
            functionLayout.setVisibility(View.GONE);
            editHintText.setText("请选择一个点");
            collectLog(dwgFile.ppid, OperationType.LAUNCH_PROCESS.getLabel(), -1);
        } else if (function.equals(FUNCTION_ITEMS[1])) {//新建协作
            // Either permission name allows it; otherwise the no-permission dialog is shown and
            // the mode is left unchanged.
            if (FeaturePermission.getInstance().hasPermission("新建协作") || FeaturePermission.getInstance()
                    .hasPermission("管理协作")) {
                if (markerEditView != null) {
                    markerEditView.hide();
                    markerEditView = null;
                }
                surfaceView.setMode(Mode.CO_PUSHPIN_MARKER);
                editHintLayout.setVisibility(View.VISIBLE);
                exitHintText.setVisibility(View.GONE);
                enterFullScreenIcon.setVisibility(View.GONE);
                functionLayout.setVisibility(View.GONE);
                editHintText.setText("请选择一个点");
                collectLog(dwgFile.ppid, OperationType.LAUNCH_CO.getLabel(), -1);
            } else {
                FeaturePermission.getInstance().showNoPermissionDialog(this, "新建协作");
            }
        } else if (function.equals(FUNCTION_ITEMS[2])) {//文字标注
            FeaturePermission fp = FeaturePermission.getInstance();
            // checkPermission takes the activity, unlike hasPermission, and nothing happens here
            // when it returns false.
            boolean hasPermit = fp.checkPermission(this, "上传资料");
            if (hasPermit) {
                surfaceView.setMode(Mode.MARKER);
                editHintLayout.setVisibility(View.VISIBLE);
                exitHintText.setVisibility(View.VISIBLE);
                enterFullScreenIcon.setVisibility(View.GONE);
                functionLayout.setVisibility(View.GONE);
                editHintText.setText("请选择一个点");
                // Entering text marking marks the drawing as changed before any marker is placed.
                refreshSaveState(true);
                collectLog(dwgFile.ppid, OperationType.FUNCTION_DRAWING.getLabel(), 0);
            }
        } else if (function.equals(FUNCTION_ITEMS[3])) {//测量长度
            if (markerEditView != null) {
                markerEditView.hide();
                markerEditView = null;
            }
            if (coMarkerEditView != null) {
                coMarkerEditView.hide();
                coMarkerEditView = null;
            }
            // Both measure modes close the editors, set the first-point prompt and seed the panel
            // with a zero MeasureInfo whose first argument is 1 for length and 2 for area; the log
            // extra is 1 or 2 here and 0 for text marking.
            surfaceView.setMode(Mode.LENGTH);
            editHintLayout.setVisibility(View.VISIBLE);
            exitHintText.setVisibility(View.GONE);
            editHintText.setText("指定第一点");
            enterFullScreenIcon.setVisibility(View.GONE);
            measureLayout.setMeasureValue(new MeasureInfo(1, 0, 0, null));
            functionLayout.setVisibility(View.GONE);
            collectLog(dwgFile.ppid, OperationType.FUNCTION_DRAWING.getLabel(), 1);
        } else if (function.equals(FUNCTION_ITEMS[4])) {//测量面积
            if (markerEditView != null) {
                markerEditView.hide();
                markerEditView = null;
            }
            if (coMarkerEditView != null) {
                coMarkerEditView.hide();
                coMarkerEditView = null;
            }
            surfaceView.setMode(Mode.AREA);
            editHintLayout.setVisibility(View.VISIBLE);
            exitHintText.setVisibility(View.GONE);
            editHintText.setText("指定第一点");
            enterFullScreenIcon.setVisibility(View.GONE);
            measureLayout.setMeasureValue(new MeasureInfo(2, 0, 0, null));
            functionLayout.setVisibility(View.GONE);
            collectLog(dwgFile.ppid, OperationType.FUNCTION_DRAWING.getLabel(), 2);
        }
    }

    /**
     * A null update is ignored. Both values zero show the next-point prompt; otherwise mode 1
     * shows the first-point prompt, mode 2 the next-point prompt, and any other mode keeps the
     * previous text before the panel shows the new values.
     */
    @Override
    public void onMeasureUpdated(MeasureInfo measureInfo) {
        if (measureInfo != null) {
            editHintLayout.setVisibility(View.VISIBLE);
            enterFullScreenIcon.setVisibility(View.GONE);

            if (measureInfo.v1 == 0 && measureInfo.v2 == 0) {//测量开始或者一条测量线完成
                editHintText.setText("指定下一点");
            } else {
                if (measureInfo.mode == 1) {//设置第一点
                    editHintText.setText("指定第一点");
                } else if (measureInfo.mode == 2) {//设置下一点
                    editHintText.setText("指定下一点");
                }
            }
            measureLayout.setMeasureValue(measureInfo);
        }
    }

    /**
     * state true shows the editor at pos inside the root layout and false hides it; the work is
     * posted to the UI thread because it creates and places views.
     */
    @Override
    public void onMarkerTouched(final MakerText makerText, final boolean state, final Point pos) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The editor is created lazily and reused until hidden; every hide also nulls the
                // field.
                if (markerEditView == null) {
                    markerEditView = new DwgMarkerEditView(DwgOpenActivity.this);
                }

                if (state) {
                    RelativeLayout root = (RelativeLayout) findViewById(R.id.root);

                    markerEditView.show(makerText, root, pos, new DwgMarkerEditView.MarkerEditListener() {

                        @Override
                        public void onEdit(MakerText t) {
                            new MarkerTextDialog.MarkerTextDialogBuilder(DwgOpenActivity.this).setListener(new MarkerTextDialog.OnMarkerTextListener() {

                                @Override
                                public void onConfirm(MakerText text) {
                                    // A null text leaves everything as is; otherwise the marker is
                                    // replaced by id, the drawing is marked modified and the
                                    // editor closes.
                                    if (text != null) {
                                        markerModified = true;
                                        refreshSaveState(true);
                                        surfaceView.setMarkerText(text.id, text);
                                        markerEditView.hide();
                                        markerEditView = null;
                                    }
                                }

                                @Override
                                public void onCancel() {

                                    // Cancelling only leaves text marking mode; the editor stays
                                    // open.
                                    if (surfaceView.getMode() == Mode.MARKER) {
                                        surfaceView.setMode(Mode.NONE);
                                    }
                                }
                            }).showEditor(t);
                        }

                        @Override
                        public void onDelete(MakerText t) {
                            markerModified = true;
                            refreshSaveState(true);
                            // The marker is deleted by id with true as the second argument, and
                            // the drawing is marked modified.
                            surfaceView.delete(t.id, true);
                            markerEditView.hide();
                            markerEditView = null;
                        }
                    });
                } else {
                    markerEditView.hide();
                    markerEditView = null;
                }
            }
        });
    }

    /**
     * A non-null marker sets markerModified before the UI work is posted; the UI part leaves
     * marking mode, restores the function bar and recomputes the save state from isModify.
     */
    @Override
    public void onTextMarkerSelected(MakerText makerText) {
        if (makerText != null) {// 选中了
            markerModified = true;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (surfaceView.getMode() == Mode.MARKER) {
                    surfaceView.setMode(Mode.NONE);
                }
                editHintLayout.setVisibility(View.GONE);
                functionLayout.setVisibility(View.VISIBLE);
                if (surfaceView.isModify()) {
                    refreshSaveState(true);
                } else {
                    refreshSaveState(false);
                }
            }
        });
    }

    /**
     * Treats a reset as a marker change for the save state.
     */
    @Override
    public void onReset() {
        refreshSaveState(true);
        markerModified = true;
    }

    /**
     * Records that the stamp point moved; the point itself is not stored here.
     */
    @Override
    public void onPointMoved(DwgPoint dwgPoint) {
        refreshSaveState(true);
        pointModified = true;
    }

    /**
     * The mode is read to choose between collaboration and approval and only then reset to NONE;
     * resetting first would make neither branch run. Offset 0 keeps the picked coordinates.
     */
    @Override
    public void onPointPicked(final DwgPoint dwgPoint) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                editHintLayout.setVisibility(View.GONE);
                functionLayout.setVisibility(View.VISIBLE);
                if (surfaceView.getMode() == Mode.CO_PUSHPIN_MARKER) {
                    DwgOpenActivity.this.addCoFromPoint(dwgPoint, 0);
                } else if (surfaceView.getMode() == Mode.PROCESS_PUSHPIN_MARKER) {
                    DwgOpenActivity.this.addProcessFromPoint(dwgPoint, 0);
                }
                surfaceView.setMode(Mode.NONE);
            }
        });
    }

    /**
     * The id is looked up in coInfoMap first, then in processInfoMap, so an id in both is treated
     * as a collaboration and an unknown id shows nothing; state false hides and drops the pin
     * editor.
     */
    @Override
    public void onPushpinTouched(final String id, final boolean state, final Point pos) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (coMarkerEditView == null) {
                    coMarkerEditView = new DwgCoMarkerEditView(DwgOpenActivity.this);
                }

                if (state) {
                    if (coInfoMap.containsKey(id)) {
                        // selectedCoId is matched later by the edited-list handler to recolour
                        // this pin.
                        selectedCoId = id;//图纸协作标记点

                        // findCoInfo converts the stored entry, and a null result shows nothing.
                        final BVCollaborationInfo info = DwgOpenActivity.this.findCoInfo(id);
                        if (info != null) {
                            showToast(info.name);
                            RelativeLayout root = (RelativeLayout) findViewById(R.id.root);

                            coMarkerEditView.show(root, pos, new DwgCoMarkerEditView.CoMarkerEditListener() {

                                @Override
                                public void onEdit() {
                                    //进入协作详情
                                    IDrawingServiceImpl.getInstance().showCollaboration(info);
                                }

                                @Override
                                public void onDelete() {//删除变更盖章位置

                                    // After the permission check this creates a collaboration at
                                    // the current pushpin's point shifted by 4.5 in x and y; with
                                    // no current pushpin nothing happens.
                                    boolean permit = FeaturePermission.getInstance().hasPermission("新建协作") || FeaturePermission.getInstance()
                                            .hasPermission("管理协作");
                                    if (permit) {
                                        DrawingDefine.MakerPushpin dwgPushpin = surfaceView.getCurMakerPushpinAttr();
                                        if (dwgPushpin != null) {
                                            DwgOpenActivity.this.addCoFromPoint(dwgPushpin.dwgPoint, 4.5);
                                        }
                                    } else {
                                        FeaturePermission.getInstance()
                                                .showNoPermissionDialog(DwgOpenActivity.this, "新建协作");
                                    }
                                }
                            });
                        }
                    } else if(processInfoMap.containsKey(id)) {//图纸工作流标记点
                        selectedCoId = id;

                        final DwgProcessInfo info = DwgOpenActivity.this.processInfoMap.get(id);
                        if (info != null) {//点标记点进入详情
                            showToast(info.formName);
                            RelativeLayout root = (RelativeLayout) findViewById(R.id.root);

                            coMarkerEditView.show(root, pos, new DwgCoMarkerEditView.CoMarkerEditListener() {
                                @Override
                                public void onEdit() {
                                    // Opening the process goes through the located service and is
                                    // skipped when none is available.
                                    ICoService coService = ServiceLocator.getCoService();
                                    if (coService != null) {
                                        coService.openProcess(info.formId, info.formName);
                                    }
                                }

                                @Override
                                public void onDelete() {//删除变更盖章位置
                                    // Same 4.5 shift as for collaborations, without a permission
                                    // check, through addProcessFromPoint.
                                    DrawingDefine.MakerPushpin makerPushpin = surfaceView.getCurMakerPushpinAttr();
                                    if (makerPushpin != null) {
                                        DwgOpenActivity.this.addProcessFromPoint(makerPushpin.dwgPoint, 4.5);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Any release hides the editor and clears the field, so the next touch builds
                    // a new one.
                    coMarkerEditView.hide();
                    coMarkerEditView = null;
                }
            }
        });
    }

    /**
     * 从图纸坐标点添加审批
     */
    private void addProcessFromPoint(DwgPoint _dwgPoint, double offset) {
        // Stores the point in dwgPoint and shifts it in place, so the caller's object changes too.
        // Example: x 100, y 50, offset 4.5 give 104.5 and 54.5, with z untouched. A null point
        // does nothing.
        if (_dwgPoint != null) {
            dwgPoint = _dwgPoint;
            dwgPoint.x += offset;
            dwgPoint.y += offset;

            DwgToCoParam param = new DwgToCoParam();
            // Department id and name come from the branch cache config; the collaboration path
            // sets only the id.
            param.deptId = BranchCache.getInstance().getConfig().id;
            param.deptName = BranchCache.getInstance().getConfig().name;
            param.ppid = dwgFile.ppid;
            param.docId = dwgFile.docId;
            param.x = dwgPoint.x;
            param.y = dwgPoint.y;
            param.z = dwgPoint.z;

            //截屏保存并构建一个AttachmentItem
            String path = StorageHelper.getImageCachePath() + "/" + param.deptId
                    + "-" + param.ppid + "-" + param.docId
                    + "" +
                    "-" + System.currentTimeMillis() + ".png";
            // The screenshot is saved in the image cache as deptId-ppid-docId-millis.png, the
            // empty string adding nothing; only a successful screenshot attaches it as a single
            // item of type 1, otherwise photoInfos stays unset.
            boolean isSucc = surfaceView.screenshot(path);
            if (isSucc) {
                List<Attachments.AttachmentItem> attachmentItemList = new ArrayList<>();
                Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                item.filePath = path;
                item.url = path;
                item.type = 1;
                item.name = FileUtil.getFileName(path);
                item.size = FileUtil.getFileSize(path);
                attachmentItemList.add(item);

                param.photoInfos = attachmentItemList;
            }

            // The request is dropped when no co service is available.
            ICoService coService = ServiceLocator.getCoService();
            if (coService != null) {
                coService.addProcessFromDwg(param);
            }
        }
    }

    /**
     * 从图纸坐标点添加协作
     */
    private void addCoFromPoint(DwgPoint _dwgPoint, double offset) {
        // Same steps as addProcessFromPoint, including the in-place shift and screenshot, but
        // without deptName and sent to the drawing service's addDwgCollaboration.
        if (_dwgPoint != null) {
            dwgPoint = _dwgPoint;
            dwgPoint.x += offset;
            dwgPoint.y += offset;

            DwgToCoParam param = new DwgToCoParam();
            param.deptId = BranchCache.getInstance().getConfig().id;
            param.ppid = dwgFile.ppid;
            param.docId = dwgFile.docId;
            param.x = dwgPoint.x;
            param.y = dwgPoint.y;
            param.z = dwgPoint.z;

            //截屏保存并构建一个AttachmentItem
            String path = StorageHelper.getImageCachePath() + "/" + param.deptId
                    + "-" + param.ppid + "-" + param.docId
                    + "" +
                    "-" + System.currentTimeMillis() + ".png";
            boolean isSucc = surfaceView.screenshot(path);
            if (isSucc) {
                List<Attachments.AttachmentItem> attachmentItemList = new ArrayList<>();
                Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                item.filePath = path;
                item.url = path;
                item.type = 1;
                item.name = FileUtil.getFileName(path);
                item.size = FileUtil.getFileSize(path);
                attachmentItemList.add(item);

                param.photoInfos = attachmentItemList;
            }

            IDrawingServiceImpl.getInstance().addDwgCollaboration(param);
        }
    }

    /**
     * Copies the coInfoMap entry for id into a BVCollaborationInfo; returns null when the id is
     * missing or the entry's coid differs from the key, and turns a null isSign into 0.
     */
    private BVCollaborationInfo findCoInfo(String id) {
        BVCollaborationInfo info = null;
        if (coInfoMap != null && coInfoMap.get(id) != null) {
            DwgCoInfo dwgCoInfo = coInfoMap.get(id);
            if (dwgCoInfo != null && dwgCoInfo.coid != null && dwgCoInfo.coid.equals(id)) {
                info = new BVCollaborationInfo();
                info.coid = dwgCoInfo.coid;
                info.isRead = dwgCoInfo.isRead;
                info.markerId = dwgCoInfo.markerId;
                info.name = dwgCoInfo.name;
                info.status = dwgCoInfo.status;
                info.typeId = dwgCoInfo.typeId;
                info.updateTime = dwgCoInfo.updateTime;
                info.url = dwgCoInfo.url;
                info.isCollaborator = dwgCoInfo.isCollaborator;
                info.isSign = dwgCoInfo.isSign != null ? dwgCoInfo.isSign.intValue() : 0;
                info.thumbnailUuid = dwgCoInfo.thumbnailUuid;
            }
        }

        return info;
    }

    /**
     * System back defers to canExit just like the top bar's back arrow.
     */
    @Override
    public void onBackPressed() {
        if (canExit()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true only when no measure, marker or collaboration pin mode is active and the
     * surface reports no change. An active one of those modes is left and false returned, so one
     * press ends it; a modified drawing shows the confirm dialog and also returns false.
     */
    private boolean canExit() {
        boolean exit = false;

        if (surfaceView.getMode() == Mode.LENGTH || surfaceView.getMode() == Mode.AREA) {
            surfaceView.exitMeasureMode();
            editHintText.setText("");
            editHintLayout.setVisibility(View.GONE);
            enterFullScreenIcon.setVisibility(View.VISIBLE);
            // Back from measuring also clears the measure panel.
            measureLayout.reset();
            functionLayout.setVisibility(View.VISIBLE);
        } else if (surfaceView.getMode() == Mode.MARKER) {
            surfaceView.setMode(Mode.NONE);
            editHintLayout.setVisibility(View.GONE);
            enterFullScreenIcon.setVisibility(View.VISIBLE);
            functionLayout.setVisibility(View.VISIBLE);
            if (surfaceView.isModify()) {
                refreshSaveState(true);
            } else {
                refreshSaveState(false);
            }
        } else if (surfaceView.getMode() == Mode.CO_PUSHPIN_MARKER) {//进入盖章模式
            surfaceView.setMode(Mode.NONE);
            editHintLayout.setVisibility(View.GONE);
            enterFullScreenIcon.setVisibility(View.VISIBLE);
            functionLayout.setVisibility(View.VISIBLE);
            if (surfaceView.isModify()) {
                refreshSaveState(true);
            } else {
                refreshSaveState(false);
            }
        } else if (surfaceView.isModify()) {
            showExitConfirm();
        } else {
            exit = true;
        }

        return exit;
    }

    /**
     * Cancel dismisses with no action; confirm calls finish directly without going through canExit
     * again.
     */
    protected void showExitConfirm() {
        new AlertDialog.Builder(this).setTitle("提示").setMessage("本地图纸有修改，确定退出吗？")
                .setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).show();
    }

    /**
     * Empty in this class, so calls take effect only where a subclass overrides it; callers pass
     * true when the drawing has changes.
     */
    protected void refreshSaveState(boolean changed) {
    }

    /**
     * Full screen hides the top bar and function bar and swaps the icons; leaving it shows both
     * bars and the enter icon again.
     */
    private void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            exitFullScreenIcon.setVisibility(View.VISIBLE);
            enterFullScreenIcon.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
            functionLayout.setVisibility(View.GONE);
        } else {
            exitFullScreenIcon.setVisibility(View.GONE);
            enterFullScreenIcon.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            functionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 检查字体文件列表
     */
    private void reportMissFonts() {
        // Posts a missing-font report only when the surface lists at least one missing font; a
        // null surface or empty list sends nothing.
        if (surfaceView != null) {
            ArrayList<String> fontNameInFiles = surfaceView.getMissFontNameList();       //查找缺少的字体文体

            //判断是否有缺少字体并将其上报
            if (fontNameInFiles != null && !fontNameInFiles.isEmpty()) {
                // Each name gets its own trailing separator, e.g. A and B give "A;B;", and the
                // record with user name, enterprise id, doc id and name is sent as a caught
                // exception whose message is its Gson JSON.
                String missfontName = "";
                Iterator<String> iteratorFont = fontNameInFiles.iterator();
                while (iteratorFont.hasNext()) {
                    String fontName = iteratorFont.next();
                    missfontName += fontName + ";";
                }
                String mUserName = SessionManager.getInstance().getUsername();
                int mEnterpriseName = SessionManager.getInstance().getCurrentEnterpriseId();
                MyLubanBugLog.DwgMissFontBugRecord record = new MyLubanBugLog.DwgMissFontBugRecord(mUserName,
                        mEnterpriseName, dwgFile != null ? dwgFile.docId : "",
                        dwgFile != null ? dwgFile.docName : "", missfontName);
                String description = new Gson().toJson(record);
                CrashReport.postCatchedException(new MyLubanBugLog.DwgMissFontException(description));//上报

            }
        }
    }

    /**
     * Builds a join point for this call from the static part and the boxed arguments and hands it,
     * together with the raw arguments, to OperationLogger.
     */
    private void collectLog(int ppid, String funcName, int extra) {
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this, new Object[] { Conversions.intObject(ppid), funcName,
                Conversions.intObject(extra) });

        OperationLogger.getInstance().logPpidWithExtra(joinPoint, ppid, funcName, extra);
    }

    private static JoinPoint.StaticPart collectLogJoinPoint;

    static {
        // Runs once when the class loads, so collectLogJoinPoint is set before collectLog is first
        // called.
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("DwgOpenActivity.java", DwgOpenActivity.class);
        // The signature describes collectLog itself: parameters int, String and int named ppid,
        // function and extra, returning void.
        collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog",
                "com.selroria.drawings.ui.activity.DwgOpenActivity", "int:java.lang.String:int",
                "ppid:function:extra", "", "void"), 964);
    }


}
