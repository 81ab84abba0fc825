/*
 * Shows a downloaded PDF drawing in a MuPDF reader and overlays numbered collaboration markers on
 * the displayed page. The static launch/start helpers resolve the local file and send an
 * ACTION_VIEW intent. onCreate opens a MuPDFCore from that intent and builds the reader view, and
 * the core's load-complete callback runs the first fetchCoInfos. The fetch result fills
 * coInfosByPage and draws markers through drawPageMarkers and refreshPageMarkers. In edit mode a
 * tap hands off to the collaboration service to create one, and dragged markers collect in
 * pendingPositions until saveCoPositions sends them. toViewPoint and toPagePoint convert between
 * PDF coordinates, whose y axis points up, and unscaled view coordinates, which zoomScale turns
 * into on-screen positions.
 */
package com.selroria.drawings.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageView;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.OutlineActivityData;
import com.artifex.mupdfdemo.PageView;
import com.artifex.mupdfdemo.SearchTaskResult;
import com.selroria.drawings.R;
import com.selroria.drawings.common.DwgFileHolder.DwgFileEntry;
import com.selroria.drawings.job.EditDwgCoPosLocationJob;
import com.selroria.drawings.job.GetPdfDrawingCoListJob;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent;
import com.selroria.drawings.jobparam.PdfDrawingEvent;
import com.selroria.drawings.jobparam.PdfDrawingEvent.PdfDrawingCoInfo;
import com.selroria.drawings.log.OperationLogger;
import com.selroria.drawings.ui.adapter.CheckOptionAdapter;
import com.selroria.drawings.ui.view.CheckOptionPopup;
import com.selroria.drawings.ui.view.PdfDrawingCoMarkerEditView;
import com.selroria.lbcommon.business.previewpdf.LbPDFPageAdapter;
import com.selroria.lbcommon.business.previewpdf.LbPDFPageView;
import com.selroria.lbcommon.ui.view.MarkerView;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.sync.WaitNotifyLock;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.events.AddDwgCoEvent;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.GetCooperationIdentifyEvent;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.jobs.GetCooperationIdentifyJob;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class PDFDrawingReadActivity extends MyLubanBaseActivity {
    /**
     * Static join-point description, built once by the static initializer; collectOpenPDFLog
     * attaches it to every open-PDF log entry it creates.
     */
    private static JoinPoint.StaticPart openPdfLogJoinPoint;
    /**
     * Names offered in the FUNCTION popup; onFunctionSelected compares the chosen name with
     * element 0 to enter collaboration edit mode.
     */
    protected static String[] functionNames = new String[]{"新建协作"};
    /**
     * Last touch position inside the displayed page view, recorded only in edit mode; -1 on either
     * axis means no usable point, and onActivityResult resets both to -1 after every returned
     * result.
     */
    private float touchX = -1;
    private float touchY = -1;
    /**
     * Reader scale captured at the end of each pinch; view sizes are divided by it to get unscaled
     * sizes, and stored positions are multiplied by it before markers are drawn.
     */
    private float zoomScale = 1.0F;
    /**
     * Page views created by the adapter, keyed by zero-based page index; refreshCurrentPage uses
     * this map to redraw a page after a layer change.
     */
    private Map<Integer, MuPDFPageView> pageViews = new HashMap<>();
    /**
     * Number of known collaborations; a marker added after a create result is labelled markerCount
     * + 1, so with 4 markers the new one reads "5".
     */
    private int markerCount = 0;
    /**
     * 1 for a plain open, 2 when opened from a collaboration; only 2 preselects that
     * collaboration's marker and jumps to its page.
     */
    private int enterType = 1;
    private CoEntryParam fromCoParam;
    private RelativeLayout container;
    private TopBar topBar;
    private LinearLayout functionLayout;
    private TextView layerButton;
    private TextView functionButton;
    private ImageView enterFullScreenButton;
    private ImageView exitFullScreenButton;
    /**
     * One-based page number, then coid, mapped to collaboration info; setCoInfos rebuilds it from
     * every fetch result.
     */
    private ArrayMap<Integer, ArrayMap<String, PdfDrawingCoInfo>> coInfosByPage;
    /**
     * Coid to PDF-space position for markers dragged since the last successful save;
     * saveCoPositions sends these and the save result clears them.
     */
    private ArrayMap<String, PointF> pendingPositions;
    /**
     * One-based page number, then coid, mapped to unscaled view positions; once a page has an
     * entry here, refreshPageMarkers redraws from it instead of from the server coordinates.
     */
    private ArrayMap<Integer, ArrayMap<String, PointF>> positionsByPage;
    private RelativeLayout editHintLayout;
    private TextView editHintText;
    private TextView exitHintText;
    private boolean editMode;
    private MuPDFReaderView readerView;
    private PdfDrawingEvent.PdfDrawingEntity drawingEntity;
    private TextView pageNameText;
    private int pageCount;
    private CheckOptionPopup popupMenu;
    private List<DwgFileEntry> layers;
    /**
     * True until loadLayers has built the layer list with its "全部" entry; after that loadLayers
     * returns the cached list.
     */
    private boolean layersDirty = true;
    /**
     * Ratio of unscaled view width to the first page's PDF width, set once the document finishes
     * loading.
     */
    private float fitScale;
    private MuPDFCore core;
    /**
     * Marker most recently clicked; the delete path removes it and updateEditedMarkers recolours
     * it.
     */
    private MarkerView selectedMarker;
    private PdfDrawingCoMarkerEditView markerEditView;
    /**
     * Set when a marker drag ends and cleared by a successful save; while set, the complete button
     * shows and leaving asks whether to save.
     */
    private boolean hasUnsavedChanges;

    /**
     * Zero-based index of the page the reader last moved to; add one where a page number is
     * needed.
     */
    private int currentPage;

    static {
        // Builds the logging join point once, before any static launch call can log.
        initJoinPoints();
    }

    /**
     * Describes collectOpenPDFLog as a static method with one String parameter and no return
     * value; the resulting static part is reused for every log entry.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("PDFDrawingReadActivity.java", PDFDrawingReadActivity.class);
        openPdfLogJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "collectOpenPDFLog", "com.selroria.drawings.ui.activity.PDFDrawingReadActivity",
                        "java.lang.String", "function", "", "void"), 1414);
    }

    /**
     * 从协作打开图纸，定位到协作所在页
     */
    public static void launch(final Activity activity, final PdfDrawingEvent.PdfDrawingEntity pdfInfo, final boolean isUpdateLastOpenTime, CoEntryParam fromCO) {

        // The collaboration entry travels as a Serializable extra and is read back in initView for
        // page restoration and marker preselection.
        Intent intent = new Intent(activity, PDFDrawingReadActivity.class);
        intent.putExtra("PDFDrawingReadActivity.fromcoparam", fromCO);
        // enterType 2 marks an entry from a collaboration, which selects its marker and opens its
        // page. start uses 1 for a plain open.
        intent.putExtra("PDFDrawingReadActivity.enterType", 2);
        launch(activity, intent, pdfInfo, isUpdateLastOpenTime);
    }

    /**
     * Plain open: enterType 1 and no collaboration extra, so no page jump or marker preselection
     * happens.
     */
    public static void start(final Activity activity, final PdfDrawingEvent.PdfDrawingEntity pdfInfo, final boolean isUpdateLastOpenTime) {

        Intent intent = new Intent(activity, PDFDrawingReadActivity.class);
        intent.putExtra("PDFDrawingReadActivity.enterType", 1);
        launch(activity, intent, pdfInfo, isUpdateLastOpenTime);
    }

    /**
     * Resolves the drawing's local file, wraps it as a file URI in an ACTION_VIEW intent and
     * starts the reader; onCreate opens exactly that URI. A null intent starts nothing and logs
     * nothing.
     */
    public static void launch(final Activity activity, final Intent intent, final PdfDrawingEvent.PdfDrawingEntity pdfInfo, final boolean isUpdateLastOpenTime) {
        //startActivity
        if (intent != null) {
            // The open is logged before the file path is checked, so it is recorded even if the
            // document later fails to open.
            collectOpenPDFLog(ProjectLogService.OperationType.OPEN_PDF_DRAWING.getLabel());
            String filePath = ProjDocUtils.getDocFilePath(pdfInfo.pdfKey, pdfInfo.pdfName);
            // 文件不存在时按下载记录中的文件名重新拼接路径
            if (!FileUtil.fileExists(filePath)) {
                ProjDocDownloadDao docDownloadDao = DaoManager.getInstance().getProjDocDownloadDao();
                ProjDocDownload docDown = docDownloadDao.load(pdfInfo.pdfId + "");
                String docName = docDown.getFileName();
                String fileExt = docDown.getFileExt();
                // The extension is appended when the name has none or does not contain "." plus
                // the recorded extension; for name "plan" and extension "pdf" this gives
                // "plan.pdf", while "plan.pdf" stays as it is.
                if (FileUtil.getFileExtension(docName) == null || !docName.contains("." + docDown.getFileExt())) {
                    docName = docName + "." + fileExt;
                }
                filePath = ProjDocUtils.getDocFilePath(pdfInfo.pdfKey, docName);
            }
            Uri fileUri = Uri.fromFile(new File(filePath));
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(fileUri);
            intent.putExtra("PDFDrawingReadActivity.dwgInfo", pdfInfo);
            intent.putExtra("PDFDrawingReadActivity.isUpdateLastOpenTime", isUpdateLastOpenTime);
            activity.startActivity(intent);
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setEditMode(false);
        if (resultCode == 101) {
            handleCoCreateResult(data);
        } else if (resultCode == 102) {
            handleCoEditResult(data);
        }
        touchX = -1;
        touchY = -1;
    }

    /**
     * 编辑协作结果
     */
    private void handleCoEditResult(Intent data) {
        if (data != null) {
            final boolean isRefresh = data.getBooleanExtra("coIsRefresh", false);
            final boolean isDeleted = data.getBooleanExtra("coIsDeleted", false);
            final boolean isEdited = data.getBooleanExtra("coIsEdit", false);
            if (isRefresh || isEdited) {
                fetchCoInfos(true, false, isEdited);
            }
            if (isDeleted) {
                LbPDFPageView view = (LbPDFPageView) readerView.getDisplayedView();
                view.removeMarkerView(selectedMarker);
                if (markerEditView != null) {
                    markerEditView.hide();
                    markerEditView = null;
                    fetchCoInfos(false, false, false);
                }
            }
        }
    }

    /**
     * 新建协作结果
     */
    private void handleCoCreateResult(Intent data) {
        if (data != null) {
            final String coid = data.getStringExtra("coId");
            final String markerId = data.getStringExtra("coMarkerId");
            // Marker Color
            String markerColor = "#3C3CFE";
            // The marker colour comes from the identify map, looked up by markerId parsed as an
            // integer; the default colour is used when the lookup fails or returns nothing.
            GetCooperationIdentifyEvent identifyEvent = GetCooperationIdentifyJob.fetchCooperationIdentify(false);
            if (identifyEvent.isSucc && identifyEvent.identifyMap != null && !identifyEvent.identifyMap.isEmpty()) {
                markerColor = identifyEvent.identifyMap.get(Integer.parseInt(markerId)).color;
            }

            float markerX = touchX;
            float markerY = touchY;

            storePosition(currentPage + 1, coid, new PointF(markerX / zoomScale, markerY / zoomScale));
            addMarker(currentPage + 1, coid, "" + (markerCount + 1), markerX, markerY, markerColor, false);
            markerCount++;
            // The refetch passes isFirst false, so it refreshes coInfosByPage and its labels
            // without redrawing the page.
            fetchCoInfos(true, false, false);
        }
    }

    /**
     * Regroups the sorted list by page. Each item's label is its one-based index in the whole
     * list, so numbering runs across pages, for example page 1 holding "1","2" and page 2 holding
     * "3". A null or empty list leaves the map empty.
     */
    private void setCoInfos(List<PdfDrawingCoInfo> coInfos) {
        coInfosByPage.clear();
        if (coInfos != null && !coInfos.isEmpty()) {
            for (int i = 0; i < coInfos.size(); i++) {
                PdfDrawingCoInfo coInfo = coInfos.get(i);

                coInfo.text = "" + (i + 1);
                if (coInfosByPage.containsKey(coInfo.pageNum)) {
                    coInfosByPage.get(coInfo.pageNum).put(coInfo.coid, coInfo);
                } else {
                    ArrayMap<String, PdfDrawingCoInfo> itemMap = new ArrayMap<>();
                    itemMap.put(coInfo.coid, coInfo);
                    coInfosByPage.put(coInfo.pageNum, itemMap);
                }
            }
        }
    }

    /**
     * 刷新当前页的所有标注
     */
    private void refreshPageMarkers() {
        int pageNumber = readerView.getDisplayedViewIndex() + 1;
        LbPDFPageView view = (LbPDFPageView) readerView.getDisplayedView();
        if (view == null)
            return;

        view.removeAllMarkerView();

        //当前page被编辑过，获取值
        if (positionsByPage.containsKey(pageNumber)) {
            //render marker
            view.setOnPageListener(new PageView.OnPageListener() {
                @Override
                public void onAddPatchImage() {
                    //local load complete
                    refreshPageMarkers();
                }
            });

            ArrayMap<String, PointF> positionSets = positionsByPage.get(pageNumber);

            if (positionSets != null) {
                ArrayMap<String, PdfDrawingCoInfo> coMap = coInfosByPage.get(pageNumber);

                // When positions are stored for the page but no infos are, the page ends up with
                // no markers, because they were removed above.
                if (coMap == null) {
                    return;
                }

                for (int i = 0; i < positionSets.size(); i++) {
                    PdfDrawingCoInfo coInfo = coMap.get(positionSets.keyAt(i));
                    if (coInfo != null && coInfo.pageNum == pageNumber) {
                        PointF position = positionSets.valueAt(i);
                        addMarker(pageNumber, coInfo.coid, coInfo.text, position.x * zoomScale, position.y * zoomScale, coInfo.markerColor, false);
                    }
                }
            }
        } else if (coInfosByPage.containsKey(pageNumber)) {
            drawPageMarkers();
        }
    }

    /**
     * draw当前page的marker放到PDFPageView上
     */
    private void drawPageMarkers() {
        int pageNumber = readerView.getDisplayedViewIndex();
        int displayPageNumber = pageNumber + 1;
        final LbPDFPageView pageView = (LbPDFPageView) readerView.getView(pageNumber);
        if (pageView == null)
            return;

        pageView.removeAllMarkerView();

        pageView.setOnPageListener(new PageView.OnPageListener() {
            @Override
            public void onAddPatchImage() {
                //local load complete
                refreshPageMarkers();
            }
        });

        if (coInfosByPage.containsKey(displayPageNumber)) {
            ArrayMap<String, PdfDrawingCoInfo> coMap = coInfosByPage.get(displayPageNumber);

            if (coMap == null)
                return;

            for (int i = 0; i < coMap.size(); i++) {

                PdfDrawingCoInfo coInfo = coMap.valueAt(i);
                PointF point = toViewPoint(coInfo.pageNum, coInfo.xaxis, coInfo.yaxis);
                // A marker starts checked only for a collaboration entry whose coid and one-based
                // page both match this collaboration.
                boolean isSelected = (enterType == 2) && (fromCoParam != null)
                        && (TextUtils.equals(coInfo.coid, fromCoParam.coid)) && (coInfo.pageNum == fromCoParam.pageNum);
                storePosition(coInfo.pageNum, coInfo.coid, point);
                addMarker(coInfo.pageNum, coInfo.coid, coInfo.text, point.x * zoomScale, point.y * zoomScale, coInfo.markerColor, isSelected);
            }
        }

    }

    /**
     * Places one marker on the one-based pageNumber, with x and y in scaled view pixels. The page
     * view's layout, release and click listeners are set on each call, and each captures this
     * pageNumber.
     */
    private void addMarker(final int pageNumber, final String markerId, String content,
                           float x, float y, final String markerColor, boolean isCheck) {
        final LbPDFPageView pageView = (LbPDFPageView) readerView.getView(pageNumber - 1);
        if (pageView == null)
            return;

        pageView.setOnViewLayoutListener(new LbPDFPageView.OnViewLayoutListener() {
            @Override
            public void onLayout(View changedView, int position, Rect markerPos) {
            }

            @Override
            public void onMarkerViewPosChange(View markerView, String markerId, Rect markerPos, PointF offset) {
                if (markerView instanceof MarkerView) {
                    // Position changes during a drag are stored as they arrive, so a redraw
                    // mid-drag keeps the marker where it is.
                    storePosition(pageNumber, markerId, offset);
                }
            }
        });

        pageView.setViewReleasedListener(new LbPDFPageView.OnViewReleasedListener() {
            @Override
            public void onReleased(View v, String markerId, PointF offset) {
                if (v instanceof MarkerView) {
                    // On release the offset is converted to PDF coordinates and queued by coid; a
                    // later drag of the same marker overwrites its queued entry.
                    pendingPositions.put(markerId, toPagePoint(pageNumber, offset.x, offset.y));
                    //状态栏提示设置
                    if (!hasUnsavedChanges) {
                        hasUnsavedChanges = true;
                        setCompleteButtonVisible(true);
                    }
                    // Passing nulls only closes any open marker editor.
                    showMarkerEditor(null, null, null);
                }
            }
        });

        // The page view receives its unscaled size, the same basis that toViewPoint and
        // toPagePoint use.
        pageView.setPDFSize((int) (pageView.getWidth() / zoomScale), (int) (pageView.getHeight() / zoomScale));

        MarkerView.MarkerAttr markerItem = new MarkerView.MarkerAttr(content, "#ffffff", 12, DensityUtil.spToPx(this, 12.0F),
                isCheck, "#22C817",
                markerColor);
        markerItem.id = markerId;

        pageView.addMarkerView(markerItem, 28, 35, true, (int) x, (int) y);

        pageView.setOnInsertTVClickListener(new LbPDFPageView.OnViewClickListener() {

            @Override
            public void onClick(TextView v) {
            }

            @Override
            public void onLongClick(View v) {
            }

            // The editor popup is placed with its left edge 64 dp left of the marker's centre and
            // 70 dp above its top. With left 100, width 40 and a 2x density, x = 100 + 20 - 128 =
            // -8. The anchor is the marker's bottom centre, (120, bottom).
            @Override
            public void onClick(MarkerView markerView) {
                selectedMarker = markerView;

                //显示popup
                int vPopHalfWidth = DensityUtil.dp2px(PDFDrawingReadActivity.this, 64.0F);
                int vPopOffset = DensityUtil.dp2px(PDFDrawingReadActivity.this, 70.0F);
                int x = (int) (markerView.getLeft() + markerView.getMeasuredWidth() / 2f - vPopHalfWidth);
                int y = markerView.getTop() - vPopOffset;
                Point position = new Point(x, y);

                int markerX = (int) (markerView.getLeft() + markerView.getMeasuredWidth() / 2f);
                int markerY = markerView.getBottom();
                Point markerPosition = new Point(markerX, markerY);

                showMarkerEditor(position, markerPosition, markerView);
            }
        });
    }

    /**
     * Shows the complete button while moves are unsaved, and otherwise sets it to -1, the same
     * value initView gives the unused buttons.
     */
    private void setCompleteButtonVisible(boolean show) {
        if (show) {
            //显示完成按钮
            topBar.setThirdBtnUI(R.drawable.topbar_complete_selector);
        } else {
            topBar.setThirdBtnUI(-1);
        }
    }

    /**
     * @param pop          anchor原点坐标
     * @param anchorPoint  标注底部中心点
     * @param selectMarker 关联的Marker
     */
    private void showMarkerEditor(final Point pop, final Point anchorPoint, MarkerView selectMarker) {

        if (markerEditView != null) {
            markerEditView.hide();
            markerEditView = null;
        }

        if (selectMarker == null || selectMarker.isMoved()) {
            return;
        }

        markerEditView = new PdfDrawingCoMarkerEditView(this);

        final PdfDrawingCoInfo coInfo = findCoInfo(selectMarker);

        if (coInfo != null) {
            // Shows the collaboration's name as a toast, but only when the marker's id matches a
            // loaded collaboration.
            showToast(coInfo.name);
        }

        final LbPDFPageView view = (LbPDFPageView) readerView.getDisplayedView();

        markerEditView.show(view, pop, anchorPoint, new PdfDrawingCoMarkerEditView.PdfCoMarkerEditListener() {
            @Override
            public void onEdit() {
                // Copies the collaboration fields into the service's info type and opens the
                // detail page; its result returns through onActivityResult with code 102.
                IBimService bimService = ServiceLocator.getBimService();
                if (bimService != null && coInfo != null) {
                    CollaborationEntity.BVCollaborationInfo collaborationData = new CollaborationEntity.BVCollaborationInfo();
                    collaborationData.coid = coInfo.coid;
                    collaborationData.isRead = coInfo.isRead;
                    collaborationData.markerId = coInfo.markerId;
                    collaborationData.name = coInfo.name;
                    collaborationData.status = coInfo.status;
                    collaborationData.typeId = coInfo.typeId;
                    collaborationData.updateTime = coInfo.updateTime;
                    collaborationData.url = coInfo.url;
                    collaborationData.isCollaborator = coInfo.isCollaborator;
                    collaborationData.isSign = coInfo.isSign;
                    collaborationData.thumbnailUuid = coInfo.thumbnailUuid;
                    bimService.openCollaborationDetailForResult(collaborationData);
                }
            }

            @Override
            public void onDelete() {
                // Either of the two permissions is enough; without both, the no-permission dialog
                // shows and nothing is created.
                if (!FeaturePermission.getInstance().hasPermission("新建协作")
                        && !FeaturePermission.getInstance().hasPermission("管理协作")) {
                    FeaturePermission.getInstance().showNoPermissionDialog((Context) PDFDrawingReadActivity.this, "新建协作");
                    return;
                }

                // Picks a random point near the marker's bottom centre as the touch point and
                // starts creating a collaboration there, with the same result flow as a tap in
                // edit mode.
                if (anchorPoint != null) {
                    PointF oPoint = new PointF(anchorPoint.x, anchorPoint.y);
                    oPoint = nearbyPoint(oPoint);
                    touchX = oPoint.x;
                    touchY = oPoint.y;
                    addDrawingCollaboration();
                }
            }
        });
    }

    /**
     * Returns a point at a random angle on a circle of radius 14 dp around the given view point.
     * Screen y grows downward, so the upper quadrants subtract the sine part. With a 2x density
     * (28 px) and 30 degrees, the result is about (x + 24.2, y - 14).
     */
    private PointF nearbyPoint(PointF point) {
        PointF resultPoint = new PointF();

        float x = point.x;
        float y = point.y;
        double degree = Math.random() * 360;
        float offsetX = 0;
        float offsetY = 0;
        float radius = 0;
        float radiusY = 0;

        if (degree >= 0 && degree < 90) {
            //x,y正偏移区域
            radius = (float) (Math.cos(degree * Math.PI / 180.0f) * DensityUtil.dp2px(this, 14.0F));
            offsetX = x + radius;
            radiusY = (float) (Math.sin(degree * Math.PI / 180.0f) * DensityUtil.dp2px(this, 14.0F));
            offsetY = y - radiusY;
        } else if (degree >= 90 && degree < 180) {
            //x负值y正值区域
            radius = (float) (Math.cos((180.0f - degree) * Math.PI / 180.0f) * DensityUtil.dp2px(this, 14.0F));
            offsetX = x - radius;
            radiusY = (float) (Math.sin((180.0f - degree) * Math.PI / 180.0f) * DensityUtil.dp2px(this, 14.0F));
            offsetY = y - radiusY;
        } else if (degree >= 180 && degree < 270) {
            //x,y负值区域
            radius = (float) (Math.cos((degree - 180.0f) * Math.PI / 180.0f) * DensityUtil.dp2px(this, 14.0F));
            offsetX = x - radius;
            radiusY = (float) (Math.sin((degree - 180.0f) * Math.PI / 180.0f) * DensityUtil.dp2px(this, 14.0F));
            offsetY = y + radiusY;
        } else if (degree >= 270 && degree <= 360) {
            //x正值y负值区域
            radius = (float) (Math.cos((360.0f - degree) * Math.PI / 180.0f) * DensityUtil.dp2px(this, 14.0F));
            offsetX = x + radius;
            radiusY = (float) (Math.sin((360.0f - degree) * Math.PI / 180.0f) * DensityUtil.dp2px(this, 14.0F));
            offsetY = y + radiusY;
        }

        View view = readerView.getDisplayedView();
        int outWidth = view.getMeasuredWidth();
        int outHeight = view.getMeasuredHeight();

        // A point within 14 dp of the left or right edge of the displayed page is mirrored to the
        // other side of the centre on x.
        if (offsetX < DensityUtil.dp2px(this, 14.0F)) {
            offsetX = x + radius;
        } else if (offsetX > outWidth - DensityUtil.dp2px(this, 14.0F)) {
            offsetX = x - radius;
        }

        // A point less than 35 dp from the top moves down by the y offset, and a point below the
        // page height moves up by it.
        if (offsetY < DensityUtil.dp2px(this, 35.0F)) {
            offsetY += radiusY;
        } else if (offsetY > outHeight) {
            offsetY -= radiusY;
        }

        resultPoint.x = offsetX;
        resultPoint.y = offsetY;

        return resultPoint;
    }

    /**
     * Searches every page for the marker's id and returns the first match; returns null for a null
     * marker or an id that matches no collaboration.
     */
    private PdfDrawingCoInfo findCoInfo(MarkerView marker) {
        PdfDrawingCoInfo coInfo = null;
        if (marker != null) {
            for (int i = 0; i < coInfosByPage.size(); i++) {
                ArrayMap<String, PdfDrawingCoInfo> itemMap = coInfosByPage.valueAt(i);
                if (itemMap.containsKey(marker.getMarkerViewId())) {
                    return itemMap.get(marker.getMarkerViewId());
                }
            }
        }
        return coInfo;
    }

    /**
     * Creates the page's map on first use; a second position for the same coid on that page
     * replaces the first.
     */
    private void storePosition(int pageNumber, String coId, PointF pagePositon) {
        if (positionsByPage.containsKey(pageNumber)) {
            positionsByPage.get(pageNumber).put(coId, pagePositon);
        } else {
            ArrayMap<String, PointF> positions = new ArrayMap<>();
            positions.put(coId, pagePositon);
            positionsByPage.put(pageNumber, positions);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_pdfdrawing_read);
    }

    @Override
    protected void bindView() {
        container = (RelativeLayout) findViewById(R.id.rlyt_container);
        topBar = (TopBar) findViewById(R.id.topbar);
        functionLayout = (LinearLayout) findViewById(R.id.lnly_funtion);
        layerButton = (TextView) findViewById(R.id.tv_layer);
        functionButton = (TextView) findViewById(R.id.tv_function);
        enterFullScreenButton = (ImageView) findViewById(R.id.iv_enter_full_screen);
        exitFullScreenButton = (ImageView) findViewById(R.id.iv_exit_full_screen);
        editHintLayout = (RelativeLayout) findViewById(R.id.rlly_edit_hint);
        editHintText = (TextView) findViewById(R.id.tv_edit_hint);
        exitHintText = (TextView) findViewById(R.id.tv_exit_hint);
        pageNameText = (TextView) findViewById(R.id.tv_pageName);
    }

    @Override
    protected void initView() {
        topBar.init(R.drawable.topbar_back_selector, -1,
                -1, "", R.drawable.topbar_bg2);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                if (confirmExit()) {
                    finish();
                }
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                saveCoPositions(false);
            }
        });

        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, CheckOptionPopup.CheckOptionMode.LAYER);
            }
        });

        functionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, CheckOptionPopup.CheckOptionMode.FUNCTION);
            }
        });

        enterFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullScreen(true);
            }
        });

        exitFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullScreen(false);
            }
        });

        coInfosByPage = new ArrayMap<>();
        pendingPositions = new ArrayMap<>();
        positionsByPage = new ArrayMap<>();

        Intent intent = getIntent();
        if (intent != null) {
            enterType = intent.getIntExtra("PDFDrawingReadActivity.enterType", 1);
            drawingEntity = (PdfDrawingEvent.PdfDrawingEntity) intent.getSerializableExtra("PDFDrawingReadActivity.dwgInfo");
            fromCoParam = (CoEntryParam) intent.getSerializableExtra("PDFDrawingReadActivity.fromcoparam");
            // An intent without this flag counts as true, so the open time and download record are
            // updated by default.
            boolean updateLastOpenTime = intent.getBooleanExtra("PDFDrawingReadActivity.isUpdateLastOpenTime", true);
            if (drawingEntity != null && drawingEntity.pdfId != null && updateLastOpenTime) {
                ProjDocDownloadMgr.Instance().updateLastOpenTime(new Date().getTime(), "" + drawingEntity.pdfId);
                updateDownloadRecord(drawingEntity);
            }

            if (drawingEntity != null) {
                topBar.setTitle(drawingEntity.pdfName);
            }
        }
    }

    /**
     * 转存PDFDrawingEntity到下载表中
     */
    private void updateDownloadRecord(PdfDrawingEvent.PdfDrawingEntity drawingInfo) {
        if (drawingInfo != null && drawingInfo.pdfId != null) {
            ProjDocDownloadDao downloadDao = DaoManager.getInstance().getProjDocDownloadDao();
            String pdfId = drawingInfo.pdfId + "";
            ProjDocDownload projDocDownload = downloadDao.queryBuilder()
                    .where(ProjDocDownloadDao.Properties.docId.eq(pdfId)).unique();

            if (projDocDownload != null) {
                // A download row is rewritten only when it lacks a file size, update person or update time.
                // Complete rows are left unchanged.
                if (projDocDownload.getFileSize() == null
                        || projDocDownload.getUpdatePerson() == null
                        || projDocDownload.getUpdateTime() == null) {
                    projDocDownload.setFileSize(drawingInfo.pdfSize);
                    projDocDownload.setUpdatePerson(drawingInfo.modifyUser);
                    projDocDownload.setUpdateTime(DateUtils.formatTimeMillis(drawingInfo.modifyTime, true));
                    downloadDao.insertOrReplace(projDocDownload);
                }
            }
        }
    }

    /**
     * 保存当前页面截图
     *
     * @param imagePath 缓存图片路径（包括图片名称和扩展名）
     */
    private boolean saveScreenshot(final String imagePath) {
        final WaitNotifyLock lock = new WaitNotifyLock();
        final AtomicBoolean suceed = new AtomicBoolean(false);
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                File screenShot = new File(imagePath);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(screenShot);
                    readerView.setDrawingCacheEnabled(true);

                    readerView.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, out);
                    suceed.set(true);
                } catch (Exception e) {
                    suceed.set(false);
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            suceed.set(false);
                            e.printStackTrace();
                        }
                    }
                    lock.signal();
                }
            }
        });
        t.start();
        lock.await();
        return suceed.get();
    }

    /**
     * Full screen hides the top bar and function bar and shows only the exit button; leaving it
     * restores both bars and swaps the two buttons back.
     */
    private void setFullScreen(boolean on) {
        if (on) {
            exitFullScreenButton.setVisibility(View.VISIBLE);
            enterFullScreenButton.setVisibility(View.INVISIBLE);
            topBar.setVisibility(View.INVISIBLE);
            functionLayout.setVisibility(View.INVISIBLE);
        } else {
            exitFullScreenButton.setVisibility(View.GONE);
            enterFullScreenButton.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            functionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when the screen can close now. In edit mode, the first back press just
     * leaves edit mode. With unsaved moves, the save dialog decides instead, so this returns
     * false.
     */
    private boolean confirmExit() {
        boolean isExit = false;
        if (editMode) {
            setEditMode(false);
        } else {
            if (hasUnsavedChanges) {
                showSaveDialog();
            } else {
                isExit = true;
            }
        }
        return isExit;
    }

    /**
     * Cancel closes the screen and discards the queued moves. Save sends them with the exit flag,
     * and the screen then closes only when the save result reports success.
     */
    protected void showSaveDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("PDF图纸协作点位置已修改，是否保存？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveCoPositions(true);
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        if (confirmExit()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (core != null) {
            core.onDestroy();
        }
        core = null;
        super.onDestroy();
    }

    /**
     * Last path segment of the opened file, set by openFromPath or restored from saved state; it
     * is saved again only once a reader view exists.
     */
    private String fileName;

    /**
     * A single builder creates both the read-error alert and the cannot-open alert.
     */
    private AlertDialog.Builder dialogBuilder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogBuilder = new AlertDialog.Builder(this);

        if (core == null) {
            core = (MuPDFCore) getLastNonConfigurationInstance();

            if (savedInstanceState != null && savedInstanceState.containsKey("FileName")) {
                fileName = savedInstanceState.getString("FileName");
            }
        }

        if (core == null) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uri = intent.getData();
                byte buffer[] = null;
                System.out.println("URI to open is: " + uri);
                String contentErrorMessage = null;

                // Content URIs are read fully into memory, 16 KB at a time, and opened from bytes;
                // file URIs are opened by path.
                if (uri.toString().startsWith("content://")) {
                    InputStream is = null;
                    try {
                        is = getContentResolver().openInputStream(uri);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        byte[] bytes = new byte[16384];
                        int bytesRead = 0;
                        while ((bytesRead = is.read(bytes, 0, bytes.length)) != -1) {
                            os.write(bytes, 0, bytesRead);
                        }
                        os.flush();
                        buffer = os.toByteArray();
                    } catch (OutOfMemoryError e) {
                        System.out.println("Out of memory during buffer reading");
                        contentErrorMessage = e.toString();
                    } catch (Exception e) {
                        System.out.println("Exception reading from stream: " + e);

                        // Handle view requests from the Transformer Prime's file manager
                        Cursor cursor = null;
                        try {
                            // If reading the stream fails, the _data column of the content row can
                            // give a path; when it does, the URI is replaced and opened as a path
                            // below.
                            cursor = getContentResolver().query(uri, new String[]{"_data"}, null, null, null);

                            if (cursor.moveToFirst()) {
                                String str = cursor.getString(0);
                                if (str == null) {
                                    contentErrorMessage = "Couldn't parse data in intent";
                                } else {
                                    uri = Uri.parse(str);
                                }
                            }
                        } catch (Exception e2) {
                            System.out.println("Exception in Transformer Prime file manager code: " + e2);
                            contentErrorMessage = e2.toString();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // An error from reading the content shows a dialog with the reason and returns
                // before any reader view is built.
                if (contentErrorMessage != null) {
                    //加载文件出错对话框
                    Resources res = getResources();
                    AlertDialog alert = dialogBuilder.create();
                    alert.setTitle(String.format(res.getString(com.artifex.mupdfdemo.R.string.cannot_open_document_Reason), contentErrorMessage));
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(com.artifex.mupdfdemo.R.string.dismiss),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                    });
                    alert.show();
                    return;
                }

                if (buffer != null) {
                    // The intent's MIME type is passed as the magic hint for the in-memory
                    // document.
                    core = openFromBytes(buffer, intent.getType());
                } else {
                    // The percent-encoded path is decoded; when there is no encoded path, the
                    // whole URI string is used as the path.
                    String uriPathDecodedString = Uri.decode(uri.getEncodedPath());
                    if (uriPathDecodedString == null) {
                        uriPathDecodedString = uri.toString();
                    }
                    core = openFromPath(uriPathDecodedString);
                }
                // Resets the shared search result to null for the newly opened document.
                SearchTaskResult.set(null);
            }
            // A document with zero pages is treated the same as a failed open.
            if (core != null && core.countPages() == 0) {
                core = null;
            }
        }

        if (core == null) {
            AlertDialog alert = dialogBuilder.create();
            alert.setTitle(com.artifex.mupdfdemo.R.string.cannot_open_document);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(com.artifex.mupdfdemo.R.string.dismiss),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            alert.show();
            return;
        } else {
            createReaderView(savedInstanceState);
            core.setOnPDFLoadCompleteListener(new MuPDFCore.OnPDFLoadCompleteListener() {
                @Override
                public void onLoadComplete() {
                    // The work is posted to the main handler so that it runs on the main thread,
                    // whichever thread reports the load.
                    AppContext.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // An encrypted PDF gets a dialog that can only be dismissed with its
                            // button, which closes the screen.
                            if (core.needsPassword()) {
                                new android.app.AlertDialog.Builder(PDFDrawingReadActivity.this)
                                        .setTitle(getResources().getString(R.string.prompt_title))
                                        .setMessage("该PDF已加密，无法查看！")
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        finish();
                                                    }
                                                }).show().setCanceledOnTouchOutside(false);
                            } else {
                                PointF firstSize = core.getPageRawSize(0);
                                float pdfWidth = firstSize.x;
                                float pdfHeight = firstSize.y;
                                LbPDFPageView view = (LbPDFPageView) readerView.getDisplayedView();
                                int viewWidth = (int) (view.getWidth() / zoomScale);
                                int viewHeight = (int) (view.getHeight() / zoomScale);
                                float fitHeightScale = viewHeight / pdfHeight;

                                // For example, an unscaled view 1080 wide and a first page 842
                                // points wide give fitScale ≈ 1.283.
                                fitScale = (float) viewWidth / pdfWidth;

                                setupPageTouchListener();

                                pageCount = core.countPages();
                                // The page counter appears only for documents with more than one
                                // page.
                                if (pageCount > 1) {
                                    pageNameText.setText((currentPage + 1) + "/" + pageCount);
                                    pageNameText.setVisibility(View.VISIBLE);
                                } else {
                                    pageNameText.setVisibility(View.GONE);
                                }
                                //只在展开初始化协作点
                                fetchCoInfos(true, true, false);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 保存图纸协作点位置
     */
    private void saveCoPositions(boolean isExit) {
        if (pendingPositions != null && !pendingPositions.isEmpty()) {
            List<DwgRelevanceCoEvent.CoLocationInfo> locationInfos = new ArrayList<>();
            for (int i = 0; i < pendingPositions.size(); i++) {
                String coId = pendingPositions.keyAt(i);
                PointF point = pendingPositions.valueAt(i);
                DwgRelevanceCoEvent.CoLocationInfo locationInfo = new DwgRelevanceCoEvent.CoLocationInfo();
                locationInfo.coid = coId;
                locationInfo.xaxis = point.x;
                locationInfo.yaxis = point.y;
                locationInfos.add(locationInfo);
            }

            DwgRelevanceCoEvent.EditDwgCoPosLocaParam locaJobParam = new DwgRelevanceCoEvent.EditDwgCoPosLocaParam();
            locaJobParam.coLocationInfos = locationInfos;
            locaJobParam.isExitPage = isExit;

            startJobWithBusyIndicator(new EditDwgCoPosLocationJob(locaJobParam), "正在保存...");
        }
    }

    /**
     * On failure the queued moves are kept, so a later save sends them again. A failure already
     * handled by the job shows no toast.
     */
    public void onEventMainThread(DwgRelevanceCoEvent.EditDwgCoPosLocaResult rslt) {
        dismissBusyIndicator();
        if (rslt.isSucc) {
            pendingPositions.clear();
            hasUnsavedChanges = false;
            setCompleteButtonVisible(false);
            showToast("保存协作点位置成功");
            if (rslt.isExitPage) {
                finish();
            }
        } else if (!rslt.isExceptionHandled) {
            showToast("保存协作点位置失败");
        }
    }

    /**
     * 获取图纸相关的协作信息
     */
    protected void fetchCoInfos(boolean isShowBusy, boolean isFirst, boolean isEdited) {
        if (drawingEntity != null) {
            PdfDrawingEvent.GetPdfDrawingCoListParam param = new PdfDrawingEvent.GetPdfDrawingCoListParam();
            PdfDrawingEvent.GetPdfDrawingCoListArg arg = new PdfDrawingEvent.GetPdfDrawingCoListArg();
            arg.drawingId = drawingEntity.pdfKey;
            arg.drawingType = 2;
            param.arg = arg;
            param.isFirst = isFirst;
            param.isEdited = isEdited;
            GetPdfDrawingCoListJob job = new GetPdfDrawingCoListJob(param);
            if (isShowBusy) {
                startJobWithBusyIndicator(job, "更新中...");
            } else {
                startJob(job);
            }
        }
    }

    /**
     * Sorts the list before grouping, so each label is the collaboration's position in that order.
     * Only the first load resets markerCount and draws markers, and an edit recolours the selected
     * marker.
     */
    public void onEventMainThread(PdfDrawingEvent.GetPdfDrawingCoListResult rslt) {
        dismissBusyIndicator();
        if (rslt.isSucc) {
            if (rslt.pdfDrawingCoInfos != null && !rslt.pdfDrawingCoInfos.isEmpty()) {
                List<PdfDrawingCoInfo> coInfos = rslt.pdfDrawingCoInfos;
                Collections.sort(coInfos);
                setCoInfos(coInfos);
                if (rslt.isFirst) {
                    markerCount = coInfos.size();
                    drawPageMarkers();
                }
                if (rslt.isEdited) {
                    updateEditedMarkers(coInfos);
                }
            } else {
                // A null or empty result still goes through setCoInfos so the map empties, and on
                // the first load drawPageMarkers clears the page's markers.
                setCoInfos(rslt.pdfDrawingCoInfos);
                markerCount = 0;
                if (rslt.isFirst) {
                    drawPageMarkers();
                }
            }
        }
    }

    /**
     * Applies a refetched marker colour to the selected marker when its coid is in the new list.
     */
    private void updateEditedMarkers(List<PdfDrawingCoInfo> coInfos) {
        if (selectedMarker != null && coInfos != null && !coInfos.isEmpty()) {
            for (int i = 0; i < coInfos.size(); i++) {
                PdfDrawingCoInfo currentInfo = coInfos.get(i);
                if (TextUtils.equals(currentInfo.coid, selectedMarker.getMarkerViewId())) {
                    //更新颜色
                    selectedMarker.setUncheckedColor(currentInfo.markerColor);
                    selectedMarker.invalidate();
                }
            }
        }
    }

    /**
     * 恢复图纸选择页面
     */
    private void restoreSelectedPage() {
        if ((enterType == 2) && (fromCoParam != null)) {
            readerView.setDisplayedViewIndex(fromCoParam.pageNum - 1);
        }
    }

    /**
     * Opens the document from memory using the MIME hint, stores it in the core field and also
     * returns it; returns null when MuPDF throws.
     */
    private MuPDFCore openFromBytes(byte buffer[], String magic) {
        System.out.println("Trying to open byte buffer");
        try {
            core = new MuPDFCore(this, buffer, magic);
            // New file: drop the old outline data
            OutlineActivityData.set(null);
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
        return core;
    }

    /**
     * Records the file name, for example "plan.pdf" from "/a/b/plan.pdf", then opens the path.
     * Exceptions and out-of-memory errors both yield null.
     */
    private MuPDFCore openFromPath(String path) {
        int lastSlashPos = path.lastIndexOf('/');
        fileName = new String(lastSlashPos == -1
                ? path
                : path.substring(lastSlashPos + 1));
        try {
            core = new MuPDFCore(this, path);

            // New file: drop the old outline data
            OutlineActivityData.set(null);
        } catch (Exception e) {
            System.out.println(e);
            return null;
        } catch (OutOfMemoryError e) {
            //  out of memory is not an Exception, so we catch it separately.
            System.out.println(e);
            return null;
        }
        return core;
    }

    /**
     * Builds the reader view with page-change and pinch hooks, an adapter that records page views,
     * and a tap handler for edit mode. It then jumps to the collaboration's page and adds the
     * reader to the layout.
     */
    public void createReaderView(Bundle savedInstanceState) {
        if (core != null) {
            readerView = new MuPDFReaderView(this) {

                @Override
                protected void onMoveToChild(int i) {
                    if (core == null)
                        return;
                    // The page is recorded before the base class handles the move, so code running
                    // during that move already sees the new page.
                    currentPage = i;
                    super.onMoveToChild(i);
                    if (pageCount > 1) {
                        pageNameText.setText(i + 1 + "/" + pageCount);
                        pageNameText.setVisibility(View.VISIBLE);
                    } else {
                        pageNameText.setVisibility(View.GONE);
                    }
                    // The new page receives the current scale and its markers, and the page touch
                    // listener is attached to it.
                    LbPDFPageView pageView = (LbPDFPageView) readerView.getView(i);
                    if (pageView != null) {
                        pageView.setScale(zoomScale);
                        refreshPageMarkers();
                        setupPageTouchListener();
                    }
                }

                @Override
                protected void onChildSetup(int i, View v) {
                    super.onChildSetup(i, v);
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // While pinching, the editor closes and markers are hidden, so markers are not
                    // left at stale positions.
                    showMarkerEditor(null, null, null);
                    LbPDFPageView view = (LbPDFPageView) readerView.getDisplayedView();
                    if (view != null) {
                        view.showHideAllMarkerView(false);
                    }
                    return super.onScale(detector);
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    super.onScaleEnd(detector);
                    // The final scale is stored before markers are redrawn, so stored unscaled
                    // positions are multiplied by the new value.
                    zoomScale = getScale();

                    LbPDFPageView view = (LbPDFPageView) readerView.getDisplayedView();
                    if (view != null) {
                        view.setScale(zoomScale);
                        view.showHideAllMarkerView(true);
                    }

                    refreshPageMarkers();
                }

            };
            readerView.setAdapter(new LbPDFPageAdapter(this, core) {

                @Override
                public View getView(int i, View convertView, ViewGroup viewGroup) {
                    View view = super.getView(i, convertView, viewGroup);
                    if (view instanceof MuPDFPageView) {

                        MuPDFPageView pageView = (MuPDFPageView) view;

                        // The recorded page view replaces any earlier one for the same index.
                        pageViews.put(i, pageView);
                    }
                    return view;
                }
            });

            readerView.setOnTouchListener(new View.OnTouchListener() {
                private float downX;
                private float downY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (editMode) {
                                downX = event.getX();
                                downY = event.getY();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            float curX = event.getX();
                            float curY = event.getY();
                            // A tap is a press and release less than 5 px apart on both axes, for
                            // example down (100, 200) and up (103, 198). A tap in edit mode
                            // creates a collaboration only when the page view recorded a touch
                            // point.
                            if (editMode && Math.abs(downX - curX) < 5 && Math.abs(downY - curY) < 5) {
                                if (touchX != -1 && touchY != -1) {
                                    addDrawingCollaboration();
                                } else {
                                    showToast("请点击图纸范围内发起协作");
                                }
                            }

                            // Every release, whether a tap or not, unchecks all markers and closes
                            // the editor.
                            clearMarkerSelection();
                            showMarkerEditor(null, null, null);
                            break;
                    }
                    // Returning false leaves the event to the reader, so scrolling and pinching
                    // keep working.
                    return false;
                }
            });

            restoreSelectedPage();
            readerView.setBackgroundColor(Color.parseColor("#666666"));
            container.addView(readerView);
        }
    }

    /**
     * Attaches a listener to the displayed page view that records touch coordinates in page-view
     * pixels, only in edit mode. The empty click listener makes the view clickable, so it keeps
     * receiving the gesture after the press.
     */
    private void setupPageTouchListener() {
        LbPDFPageView view = (LbPDFPageView) readerView.getDisplayedView();

        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (editMode) {
                                touchX = event.getX();
                                touchY = event.getY();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (editMode) {
                                touchX = event.getX();
                                touchY = event.getY();
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

        }
    }

    /**
     * Unchecks every marker on the displayed page.
     */
    private void clearMarkerSelection() {
        LbPDFPageView view = (LbPDFPageView) readerView.getDisplayedView();
        if (view != null) {
            view.setAllMarkerUnchecked();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (fileName != null && readerView != null) {
            outState.putString("FileName", fileName);
        }
    }

    /**
     * Builds a fresh popup each time. Layer mode lists layers that can be toggled, and function
     * mode lists functionNames. An empty list shows a toast instead of a popup.
     */
    private void showPopupMenu(View viewAnchor, CheckOptionPopup.CheckOptionMode what) {
        popupMenu = new CheckOptionPopup(this, new CheckOptionAdapter.CheckOptionListener() {
            @Override
            public void onItemChecked(DwgFileEntry item, int position) {
                //图层显示/隐藏
                toggleLayerVisibility(item);
            }

            @Override
            public void onFunctionSelected(String functionName) {
                if (TextUtils.equals(functionName, functionNames[0])) {
                    enterCoEditMode();
                }
            }
        });

        switch (what) {
            case LAYER:
                final List<DwgFileEntry> items = loadLayers();
                if (items == null || items.isEmpty()) {
                    showToast("图纸暂无图层");
                    return;
                }
                popupMenu.showLayers(viewAnchor, items);
                break;
            case FUNCTION:
                final List<String> functions = loadFunctionNames();
                if (functions == null || functions.isEmpty()) {
                    showToast("暂无功能");
                    return;
                }
                popupMenu.showFunctions(viewAnchor, functions);
                break;
        }
    }

    /**
     * 进入协作编辑模式
     */
    private void enterCoEditMode() {
        if (!FeaturePermission.getInstance().hasPermission("新建协作")
                && !FeaturePermission.getInstance().hasPermission("管理协作")) {
            FeaturePermission.getInstance().showNoPermissionDialog((Context) PDFDrawingReadActivity.this, "新建协作");
        } else {
            setEditMode(true);
        }
    }

    /**
     * 设置编辑模式
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            functionLayout.setVisibility(View.INVISIBLE);
            editHintLayout.setVisibility(View.VISIBLE);
            enterFullScreenButton.setVisibility(View.INVISIBLE);
            editHintText.setText("请选择一个点");
            exitHintText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEditMode(false);
                }
            });
        } else {
            functionLayout.setVisibility(View.VISIBLE);
            enterFullScreenButton.setVisibility(View.VISIBLE);
            editHintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 新建图纸协作
     */
    private void addDrawingCollaboration() {
        IBimService bimService = ServiceLocator.getBimService();
        if (bimService != null) {
            AddDwgCoEvent.DwgToCoParam param = new AddDwgCoEvent.DwgToCoParam();
            param.deptId = BranchCache.getInstance().getConfig().id;
            param.ppid = drawingEntity.ppid;
            param.pdfKey = drawingEntity.pdfKey;
            param.pdfId = drawingEntity.pdfId;
            param.pageNum = currentPage + 1;
            int currentViewPageNum = readerView.getDisplayedViewIndex() + 1;
            PointF point = toPagePoint(currentViewPageNum, touchX / zoomScale, touchY / zoomScale);
            param.x = point.x;
            param.y = point.y;

            // The file name combines the pdfKey and the current millisecond, so each screenshot
            // gets a new file.
            String imagePath = StorageHelper.getImageCachePath() + File.separator + drawingEntity.pdfKey + "-" + System.currentTimeMillis() + ".png";
            // A screenshot is attached as a photo only when it was written; creation goes ahead
            // either way and its result returns as code 101.
            if (saveScreenshot(imagePath)) {
                List<Attachments.AttachmentItem> attachmentItems = new ArrayList<>();
                Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                item.filePath = imagePath;
                item.url = imagePath;
                item.type = 1;
                item.name = FileUtil.getFileName(imagePath);
                item.size = FileUtil.getFileSize(imagePath);
                attachmentItems.add(item);

                param.photoInfos = attachmentItems;
            }

            bimService.createCollaborationFromPdf(param);
        }
    }

    /**
     * 显示/隐藏图层
     */
    private void toggleLayerVisibility(DwgFileEntry item) {
        if (core != null) {
            // -564616 is the id loadLayers gives the "全部" entry. Toggling it copies its check
            // state onto every entry and every layer.
            if (item.id == -564616) {
                for (int i = 0; i < layers.size(); i++) {
                    DwgFileEntry file = layers.get(i);
                    if (file != null) {
                        file.checked = item.checked;
                    }
                }
                // checked == 1 means visible, both for the "全部" entry and for single layers.
                core.setAllLayerVisible(item.checked == 1);
            } else {
                // The list holds "全部" at index 0, so layer id 2 sits at index 3.
                DwgFileEntry file = layers.get(item.id + 1);
                if (file != null) {
                    file.checked = item.checked;
                }
                core.setLayerVisible(item.id, item.checked == 1);
            }
            core.clearPageCache();
            refreshCurrentPage();
        }
    }

    /**
     * Redraws the page view recorded for currentPage, if there is one, so that layer changes
     * appear.
     */
    private void refreshCurrentPage() {
        if (pageViews.containsKey(currentPage)) {
            MuPDFPageView pageView = pageViews.get(currentPage);
            if (pageView != null) {
                pageView.updateEntirety();
            }
        }
    }

    /**
     * Builds the layer list once: "全部" comes first, then every layer, each visible. A document
     * with no layers, or no open core, returns an empty list and leaves the list to be built on a
     * later call.
     */
    private List<DwgFileEntry> loadLayers() {
        List<DwgFileEntry> files = new ArrayList<>();
        if (!layersDirty) {
            return layers;
        } else {
            if (layers == null) {
                layers = new ArrayList<>();
            } else {
                layers.clear();
            }
            if (core != null) {
                int count = core.getLayerCount();
                if (count != 0) {
                    for (int i = 0; i < count; i++) {
                        DwgFileEntry fileHolder = new DwgFileEntry();
                        fileHolder.id = i;
                        fileHolder.text = core.getLayerName(i);
                        fileHolder.checked = 1;
                        files.add(fileHolder);
                    }
                } else {
                    return files;
                }

                if (layersDirty) {
                    layersDirty = false;
                    layers.addAll(files);
                    DwgFileEntry entry = new DwgFileEntry();
                    entry.id = -564616;
                    entry.text = "全部";
                    // "全部" starts unchecked and becomes checked if any layer is visible. Every
                    // layer starts with checked 1, so in practice it starts checked.
                    entry.checked = 0;
                    for (DwgFileEntry file : files) {
                        if (file.checked == 1) {
                            entry.checked = 1;
                            break;
                        }
                    }
                    layers.add(0, entry);
                }

                return layers;
            } else {
                return files;
            }
        }
    }

    /**
     * Returns a new list copied from functionNames, so changes to it do not affect the array.
     */
    private List<String> loadFunctionNames() {
        List<String> functions = new ArrayList<>();
        Collections.addAll(functions, functionNames);
        return functions;
    }

    /**
     * 图纸坐标系坐标转换为可视View坐标（以可视Rect作为单位）
     *
     * @param pageNum    页码
     * @param viewPointX 图纸坐标x
     * @param viewPointY 图纸坐标y
     * @return 转换后的坐标
     */
    private PointF toViewPoint(int pageNum, double viewPointX, double viewPointY) {
        LbPDFPageView view = (LbPDFPageView) readerView.getDisplayedView();
        PointF rawPageSize = core.getPageRawSize(pageNum - 1);
        float pdfWidth = rawPageSize.x;
        float pdfHeight = rawPageSize.y;

        int viewWidth = (int) (view.getWidth() / zoomScale);
        int viewHeight = (int) (view.getHeight() / zoomScale);

        float x = (float) (((double) (viewWidth)) * viewPointX / pdfWidth);
        float y = (float) (((double) (viewHeight)) - ((double) (viewHeight)) * viewPointY / pdfHeight);
        return new PointF(x, y);
    }

    /**
     * 可视Rect作为单位，转换为图纸坐标系坐标
     *
     * @param pageNum      页码
     * @param screenPointX 可视View点x坐标
     * @param screenPointY 可视View点y坐标
     * @return 转换后的坐标
     */
    private PointF toPagePoint(int pageNum, float screenPointX, float screenPointY) {
        LbPDFPageView view = (LbPDFPageView) readerView.getDisplayedView();
        PointF rawPageSize = core.getPageRawSize(pageNum - 1);
        float pdfWidth = rawPageSize.x;
        float pdfHeight = rawPageSize.y;

        int viewWidth = (int) (view.getWidth() / zoomScale);
        int viewHeight = (int) (view.getHeight() / zoomScale);

        float pointX = (float) (double) (pdfWidth * screenPointX / viewWidth);
        float pointY = (float) ((double) pdfHeight - pdfHeight * screenPointY / viewHeight);
        return new PointF(pointX, pointY);
    }

    /**
     * Creates a join point for this call with the operation label as its single argument and
     * passes both to OperationLogger.
     */
    private static void collectOpenPDFLog(String function) {
        JoinPoint joinPoint = Factory.makeJP(openPdfLogJoinPoint, null, null, function);
        OperationLogger.getInstance().logFunction(joinPoint, function);
    }

    /**
     * Collaboration to focus when opened through launch. pageNum is one-based, and Serializable
     * lets it travel as an intent extra.
     */
    public static class CoEntryParam implements Serializable {
        public String coid;
        public int pageNum;
    }

}
