/*
 * Displays a PDF page by page and, in edit mode, lets the user place text comments and signature
 * images, which are returned to the caller or submitted. A static launcher runs a preparation job
 * on a private event bus and starts the activity with that job's results as extras. After loading,
 * saved marks are drawn for page one and for each later page on its first visit. Marks sit in
 * SparseArrays keyed by page index, then view tag, split into user-added and server-loaded
 * families. Collaboration edits are bracketed by check-out and check-in jobs answered through
 * main-thread events.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.PopupWindowCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.CheckInEvent;
import com.selroria.bimview4phone.events.CheckOutEvent;
import com.selroria.bimview4phone.events.CollaborationOperationEvent;
import com.selroria.bimview4phone.jobs.CheckInJob;
import com.selroria.bimview4phone.jobs.CheckOutJob;
import com.selroria.bimview4phone.jobs.CollaborationOperationJob;
import com.selroria.bimview4phone.jobs.GetSignatureJob;
import com.selroria.bimview4phone.logaspectj.CollaborationLogGroup;
import com.selroria.bimview4phone.logaspectj.SignatureLog;
import com.selroria.bimview4phone.ui.adapter.TimeFormatUtils;
import com.selroria.bimview4phone.ui.view.AddSignatureDialog;
import com.selroria.bimview4phone.ui.view.EditToolbar;
import com.selroria.lbcommon.business.previewpdf.GetDocModifysEvent;
import com.selroria.lbcommon.business.previewpdf.GetSignatureEvent;
import com.selroria.lbcommon.business.previewpdf.InitPDFInfoEvent;
import com.selroria.lbcommon.business.previewpdf.InitPDFInfoJob;
import com.selroria.lbcommon.business.previewpdf.LbPDFPageAdapter;
import com.selroria.lbcommon.business.previewpdf.LbPDFPageView;
import com.selroria.lbcommon.ui.view.MarkerView;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.DeviceUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.cache.DocDownloadCache;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.mylubancommon.util.AppPrefs;
import com.selroria.mylubancommon.util.ProjDocUtils;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.IProjDocDownloadObserver;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * pdf预览页，分查看和编辑（插入文本意见、签名）两种模式
 */
public class PreviewPDFActivity extends MyLubanBaseActivity
    implements AddSignatureDialog.OnSignatureDialogListener, IProjDocDownloadObserver {
  /**
   * Set to this activity in bindView and used for dialogs, new views and dp or sp conversions
   * throughout.
   */
  private Context context;
  /**
   * These values are compared with the "enter_type_key" extra. bindView reads -1 when that extra
   * is absent, and -1 equals none of them.
   */
  public static int ENTER_TYPE_LOCAL = 1;//本地编辑
  public static int ENTER_TYPE_COLLABORATION = 2;//协作编辑
  public static int ENTER_TYPE_SIGN = 3;
  public static int ENTER_TYPE_REVIEW = 3;

  private TopBar topBar;
  private RelativeLayout rlyt;
  private MuPDFCore core;
  private MuPDFPageAdapter pageAdapter;
  private MuPDFReaderView readerView;
  private TextView pageIndicator;
  /**
   * Starts at 1 and is refreshed only in onScaleEnd. Every unzoomed size in this class is a view
   * size divided by it: a view 2160 px wide at scale 2 is treated as 1080 px.
   */
  private float scale = 1.0f;//当前的可视图与原始页的缩放比例
  /**
   * Stays 0 until the document finishes loading. Then it becomes the unzoomed width of the first
   * shown page view divided by the raw width of page 0, e.g. 1080 / 540 = 2. Font sizes and
   * signature sizes are multiplied or divided by it to move between page units and view pixels.
   */
  private float pdfScale;//初始原始大小与加载出来的pdf大小的缩放比例
  private int enterType;//进入编辑的类型
  private boolean editing;//是否可编辑
  private EditToolbar toolbar;//pdf编辑工具栏
  private DocInfoShort docInfo;//文档的基本信息
  private String coid;//协作ID
  private List<GetDocModifysEvent.CoDocModifyResult> docModifyResults;//获取pdf标注/签名信息
  private CreateCollaborationEvent.CoCreateDocInfo localEditInfo;//本地协作，需要传递过来的数据信息
  /**
   * Outer key is the 0-based page index, inner key is the TextView's tag. This family holds only
   * texts the user adds in this screen, and it is the one collectModifys reads.
   */
  private SparseArray<SparseArray<TextView>> collabTextViews;//当前可视图上面文字集合(非原始大小)
  private SparseArray<SparseArray<Rect>> textRects;//当前可视图上面文字的rect信息(非原始大小)
  private SparseArray<SparseArray<Float>> textFontScales;//当前可视图上面文字的字体大小，px(非原始大小)
  /**
   * Only ever increases. It is shared by both text families and by every page, so a loop from 0 to
   * textCount visits every tag that can exist, and a removed tag is never handed out again.
   */
  private int textCount = 0;//页面文字唯一标识
  private SparseArray<SparseArray<Integer>> textFontSizes; // 当前可视图上面文字的字体大小配置值(非原始大小)
  /**
   * Changed by the seek bar and when the dialog opens on an existing text. It is written back to
   * AppPrefs only when the text dialog is confirmed.
   */
  private int fontSizeSp = AppPrefs.getPdfFontSize(); //字体大小，为sp单位，初始化为配置项大小
  // 字体大小，为px单位
  private int fontSizePx;
  // 弹窗上尚未确认的字体大小，px单位
  private int pendingFontSizePx;
  /**
   * Updated only at the end of onMoveToChild, so during that handler it still names the page being
   * left.
   */
  private int currentPage = 0;//当前view的页数(可视图)

  /**
   * Filled only by addTextToPage for marks loaded from the server, keyed by the mark's own page,
   * which can differ from the page on screen. collectModifys does not read this family.
   */
  private SparseArray<SparseArray<TextView>> pageTextViews;//当前可视图上面文字集合(原始大小)
  private SparseArray<SparseArray<Rect>> pageTextRects;//当前可视图上面文字的rect信息(原始大小)
  private SparseArray<SparseArray<Float>> pageTextFontScales;//当前可视图上面文字的字体大小(原始大小)
  private SparseArray<SparseArray<ImageView>> signatureViews;//当前可视图上面签名集合(非原始大小)
  private SparseArray<SparseArray<ImageView>> pageSignatureViews;//当前可视图上面签名集合(原始大小)
  /**
   * Like textCount but for signatures: one counter shared by both signature families and all
   * pages, only increasing.
   */
  private int signatureCount = 0;//页面签名唯一标识
  private SparseArray<SparseArray<Rect>> signatureRects;//当前可视图上面签名的rect信息(非原始大小)
  private SparseArray<SparseArray<Rect>> pageSignatureRects;//当前可视图上面签名的rect信息(原始大小)
  private RelativeLayout signatureLayout;//签名布局
  private ImageView signatureImage;//签名View
  private GetSignatureEvent.SignInfo signInfo;//签名信息
  /**
   * Comes from the "key_is_sign" extra, -1 when absent. Only the value 0 together with a
   * collaboration entry turns the third top-bar button into an edit button.
   */
  private int isSign;
  private ImageView signatureHelpIcon;//签名帮助按钮
  private PopupWindow helpPopup;//窗口弹出视图
  private AddSignatureDialog addSignatureDialog;//添加签名弹出框
  private static final int FONT_SIZE_MIN = 12; //定义最小字体
  private static final int FONT_SIZE_MAX = 36; // 定义最大字体
  /**
   * Holds 0-based page indexes whose saved marks have already been turned into views. It stops a
   * page from being drawn twice, and collectModifys uses it to skip local entries that already
   * exist as views.
   */
  private List<Integer> renderedPages; // 记录修改已加载完成的页码

  //签名uuid对应的图片来源
  private Map<String, ImageLoaderHelper.ImageSource> uuidPaths = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.activity_preview_pdf);
  }

  /**
   * Reads every extra written by PreviewLauncher, creates the empty per-page maps and opens the
   * file at <project docs path>/<uuid>/<name>. The maps must exist before loadPdf, because its
   * load callback draws marks into them. docInfo has to be present, since its uuid and name build
   * the path.
   */
  @Override
  protected void bindView() {
    context = this;
    rlyt = (RelativeLayout) getViewById(R.id.rlyt_preview_pdf);
    topBar = (TopBar) getViewById(R.id.topbar_preview_pdf);

    // 初始化数据
    enterType = getIntent().getIntExtra("enter_type_key", -1);
    docInfo = (DocInfoShort) getIntent().getSerializableExtra("PreviewPDFActivity.docInfoShort");
    coid = getIntent().getStringExtra("key_coid_extra");
    docModifyResults = (List<GetDocModifysEvent.CoDocModifyResult>) getIntent().getSerializableExtra("key_pdf_info");
    uuidPaths = (Map<String, ImageLoaderHelper.ImageSource>) getIntent().getSerializableExtra("key_uuid_paths");
    signInfo = (GetSignatureEvent.SignInfo) getIntent().getSerializableExtra("key_sign_info");
    localEditInfo = (CreateCollaborationEvent.CoCreateDocInfo) getIntent()
        .getSerializableExtra("key_edit_info_local");
    // Absent extras fall back to -1, so isSign is 0 only when the launcher passed 0 explicitly.
    isSign = getIntent().getIntExtra("key_is_sign", -1);
    collabTextViews = new SparseArray<>();
    textRects = new SparseArray<>();
    textFontScales = new SparseArray<>();
    textFontSizes = new SparseArray<>();

    pageTextViews = new SparseArray<>();
    pageTextRects = new SparseArray<>();
    pageTextFontScales = new SparseArray<>();
    signatureViews = new SparseArray<>();
    signatureRects = new SparseArray<>();

    pageSignatureViews = new SparseArray<>();
    pageSignatureRects = new SparseArray<>();
    renderedPages = new ArrayList<>();
    // Both values start from the saved sp size converted to px, so confirming a new text without
    // touching the seek bar keeps the saved size.
    fontSizePx = DensityUtil.spToPx(context, AppPrefs.getPdfFontSize());
    pendingFontSizePx = DensityUtil.spToPx(context, AppPrefs.getPdfFontSize());

    loadPdf(StorageHelper.getProjectDocsPath() + File.separator + docInfo.uuid + File.separator + docInfo.name);
  }

  @Override
  protected void initView() {
    // For sourceType 2 only an edit button is shown, and only for an unsigned collaboration entry.
    // For 4 the third slot is always a download button. Otherwise an unsigned collaboration entry
    // gets download plus edit, and any other entry gets download in the third slot.
    if (docInfo.sourceType == 2) {
      topBar.init(R.drawable.topbar_back_selector, -1,
          ((isSign == 0) && enterType == ENTER_TYPE_COLLABORATION) ? R.drawable.topbar_edit_selector : -1,
          docInfo.name, R.drawable.topbar_bg2);
    } else if (docInfo.sourceType == 4) {
      topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.topbar_downloaded_selector,
          docInfo.name, R.drawable.topbar_bg2);
    } else {
      topBar.init(R.drawable.topbar_back_selector,
          ((isSign == 0) && enterType == ENTER_TYPE_COLLABORATION) ? R.drawable.topbar_downloaded_selector : -1,
          ((isSign == 0) && enterType == ENTER_TYPE_COLLABORATION) ? R.drawable.topbar_edit_selector : R.drawable.topbar_downloaded_selector,
          docInfo.name, R.drawable.topbar_bg2);
    }

    // The observer registered here is removed again in onDestroy.
    if (enterType == ENTER_TYPE_COLLABORATION) {
      ProjDocDownloadMgr.Instance().addObserver(this);

      // 使用-1作为项目ID初始化下载记录
      if (!DocDownloadCache.getInstance().getInitedRecordIds().contains("-1")) {
        // The id "-1" is recorded in the shared cache before the record is initialised, so later
        // screens that check the same cache skip this init. downloadDocument falls back to project
        // -1 when ppid is 0.
        DocDownloadCache.getInstance().getInitedRecordIds().add("-1");
        ProjDocDownloadMgr.Instance().initDownloadRecord(-1L);
      }
    }

    topBar.setOnSecondBtnClickListener(new TopBar.OnSecondBtnClickListener() {
      @Override
      public void onClick() {
        downloadDocument(docInfo);
      }
    });

    topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
      @Override
      public void onClick() {
        onBackRequested();
      }
    });

    topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
      @Override
      public void onClick() {

        // Downloads when the entry is signed or not unsigned in collaboration, or when the source
        // is type 4. Otherwise the first tap starts editing, and once enterEditing has run, a tap
        // submits with operation type 4.
        if (((isSign != 0) && enterType == ENTER_TYPE_COLLABORATION) || docInfo.sourceType == 4) {
          downloadDocument(docInfo);
        } else if (!editing) {
          startEdit();
        } else {
          submitCollaboration(enterType, 4);
        }
      }
    });

    //初始化编辑工具栏
    toolbar = new EditToolbar(context, enterType);
    // Inserting text opens the dialog with no target view and empty text, which makes
    // addTextAnnotation create a new text. Signing first fetches the user's signature image.
    toolbar.setOnToolbarClickListener(new EditToolbar.OnToolbarClickListener() {
      @Override
      public void onInsertTextClick(Button button) {
        showInsertTextDialog(null, "");
        collectAddLog(
            ProjectLogService.joinWithArrow(ProjectLogService.MainTab.COLLABORATION.getLabel(),
                ProjectLogService.FunctionModule.SIGNATURE.getLabel()),
            ProjectLogService.OperationType.SIGNATURE_COMMENT.getLabel());
      }

      @Override
      public void onSignClick(Button button) {
        processSignature();
      }
    });
  }

  /**
   * For a local entry editing starts at once. For other entries the check-out job runs and
   * enterEditing waits for its event. In both cases the shown page view is given the current zoom
   * right away.
   */
  private void startEdit() {
    enterEditMode(enterType);

    // 编辑模式下，同步当前缩放比例
    ((LbPDFPageView) readerView.getDisplayedView()).setScale(scale);
  }

  /**
   * Builds the list to submit from the user-added family only. Each text becomes a type 2 entry
   * and each signature a type 1 entry. Pages are 1-based, and positions come from each view's
   * remembered top-left corner converted by toPagePoint. Local entries on pages never shown are
   * appended as received.
   */
  private List<CreateCollaborationEvent.CoDocModifyInfo> collectModifys() {
    // 所有文本，签名，包括未展现到界面的
    LbPDFPageView pdfPageView = (LbPDFPageView) readerView.getDisplayedView();

    List<CreateCollaborationEvent.CoDocModifyInfo> modifyInfos = new ArrayList<>();

    // The page loop runs over every page, but only pages that have a map are read. The inner loop
    // tries every tag up to textCount, and removed tags simply return null.
    for (int i = 0; i < core.countPages(); i++) {
      if (collabTextViews.get(i) != null) {
        for (int j = 0; j < textCount; j++) {
          TextView textView = collabTextViews.get(i).get(j);
          Rect rect = textRects.get(i).get(j);
          // The value kept in textFontSizes is the sp setting that rememberTextFont stored, not a
          // pixel size, and it goes out as fontSize.
          Integer fontSizePx = textFontSizes.get(i).get(j);
          if (textView != null) {
            Layout layout = textView.getLayout();

            String str = "";

            // The text is rebuilt with a "\n" at each visual wrap point, so the receiver sees the
            // same line breaks. "abcdef" shown as "abc" / "def" becomes "abc\ndef". A line that
            // already contains "\n" gets no extra one, and the last line never gets one.
            String description = layout.getText().toString();
            int count = textView.getLineCount();
            for (int lineNumber = 0; lineNumber < count; lineNumber++) {
              int lineStart = layout.getLineStart(lineNumber);
              int lineEnd = layout.getLineEnd(lineNumber);
              String line = description.substring(lineStart, lineEnd);
              String tt = description.substring(lineStart, lineEnd);
              str += tt + ((!line.contains("\n") && lineNumber != count - 1) ? "\n" : "");
            }

            CreateCollaborationEvent.CoDocModifyInfo modifyInfo = new CreateCollaborationEvent.CoDocModifyInfo();
            modifyInfo.type = 2;
            modifyInfo.page = i + 1;
            modifyInfo.contents = str;
            modifyInfo.font = "";
            modifyInfo.fontSize = fontSizePx;
            // The remembered rect is in unzoomed view pixels, the same unit toPagePoint expects.
            modifyInfo.xAxis = (double) toPagePoint(rect.left, rect.top).x;
            modifyInfo.yAxis = (double) toPagePoint(rect.left, rect.top).y;
            modifyInfos.add(modifyInfo);
          }
        }
      }
    }

    for (int i = 0; i < core.countPages(); i++) {
      if (signatureViews.get(i) != null) {
        for (int j = 0; j < signatureCount; j++) {
          ImageView signatureImageView = signatureViews.get(i).get(j);
          Rect rect = signatureRects.get(i).get(j);
          if (signatureImageView != null) {
            CreateCollaborationEvent.CoDocModifyInfo modifyInfo = new CreateCollaborationEvent.CoDocModifyInfo();
            modifyInfo.type = 1;
            modifyInfo.page = i + 1;
            // Every signature entry carries the uuid in signInfo, not a per-view uuid, so signInfo
            // must be set before any signature exists. loadLocalModifys builds one when needed for
            // that reason.
            modifyInfo.signatureUuid = signInfo.signatureInfo.uuid;
            modifyInfo.xAxis = (double) toPagePoint(rect.left, rect.top).x;
            modifyInfo.yAxis = (double) toPagePoint(rect.left, rect.top).y;

            // 此处拿到的是当前pdf page view 放大后的签名长宽
            Pair<Integer, Integer> imgSize = pdfPageView.getNewBitmapSize();

            // When the page view reports no size, width and height are left unset on the entry.
            // Example: a reported 300 x 150 px at pdfScale 2 is sent as 150 x 75 page units.
            if (imgSize != null) {
              // 所以要除以pdf的缩放比例
              modifyInfo.width = (int) (imgSize.first / pdfScale);
              modifyInfo.height = (int) (imgSize.second / pdfScale);
            }

            modifyInfos.add(modifyInfo);
          }
        }
      }
    }

    // 添加已经编辑过的未展现部分
    if (localEditInfo != null && localEditInfo.modifys != null) {
      // A local entry for page 3 has index 2. If index 2 is in renderedPages, loadLocalModifys has
      // already made views for it and they were counted above, so the entry is skipped to avoid
      // sending it twice.
      for (CreateCollaborationEvent.CoDocModifyInfo modifyInfo : localEditInfo.modifys) {
        if (renderedPages.contains(modifyInfo.page - 1)) {
          continue;
        }

        modifyInfos.add(modifyInfo);
      }
    }

    return modifyInfos;
  }

  /**
   * 将原始坐标信息转换为屏幕坐标信息
   * PDF原始页面左上角为(0, 原始页面高度)，而屏幕坐标系是 (0,0) 为左上角
   * 这里需要做转换。
   *
   * @param pdfX pdf x
   * @param pdfY pdf y
   * @return Point
   */
  private Point toScreenPoint(double pdfX, double pdfY) {
    // Page sizes and zoom come from the page currently on screen.
    LbPDFPageView pdfPageView = (LbPDFPageView) readerView.getDisplayedView();
    int currentPage = readerView.getDisplayedViewIndex();

    PointF rawSize = core.getPageRawSize(currentPage);
    float pdfPageWidth = rawSize.x;
    float pdfPageHeight = rawSize.y;

    // 缩放前的页面尺寸
    int pageWidth = (int) (pdfPageView.getWidth() / scale);
    int pageHeight = (int) (pdfPageView.getHeight() / scale);

    // Maps page units to unzoomed view pixels and moves the point 5 dp up and left, with y
    // flipped. With a 540 x 720 raw page, a 1080 x 1440 unzoomed view and 5 dp = 15 px, pdf (100,
    // 620) gives x = 1080 * 100 / 540 - 15 = 185 and y = 1440 - 1440 * 620 / 720 - 15 = 185.
    double sx = pageWidth * pdfX / pdfPageWidth - DensityUtil.dp2px(this, 5);
    // pdf坐标系的y轴与屏幕坐标系方向相反
    double sy = pageHeight - pageHeight * pdfY / pdfPageHeight - DensityUtil.dp2px(this, 5);

    return new Point((int) sx, (int) sy);
  }

  /**
   * 将屏幕坐标系的点转换为pdf坐标系的点
   *
   * @param screenX 屏幕中的X
   * @param screenY 屏幕中的Y
   */
  private PointF toPagePoint(int screenX, int screenY) {
    // Like toScreenPoint, this reads the displayed page's raw size and view size.
    LbPDFPageView pdfPageView = (LbPDFPageView) readerView.getDisplayedView();
    int currentPage = readerView.getDisplayedViewIndex();
    PointF rawSize = core.getPageRawSize(currentPage);
    float pdfPageWidth = rawSize.x;
    float pdfPageHeight = rawSize.y;

    // 缩放前的页面尺寸
    int pageWidth = (int) (pdfPageView.getWidth() / scale);
    int pageHeight = (int) (pdfPageView.getHeight() / scale);

    // The exact inverse of toScreenPoint: the 5 dp is added back before scaling. With the same
    // sizes, screen (185, 185) gives x = 540 * 200 / 1080 = 100 and y = 720 - 720 * 200 / 1440 =
    // 620.
    double px = (pdfPageWidth * (DensityUtil.dp2px(this, 5) + screenX)) / pageWidth;
    double py = pdfPageHeight - (pdfPageHeight * (DensityUtil.dp2px(this, 5) + screenY)) / pageHeight;

    return new PointF((float) px, (float) py);
  }


  /***********************初始化*************************************/

  /**
   * 按进入类型加载第一页的标注/签名
   */
  private void initEnterMode() {
    // Runs from the load callback after pdfScale is set, because placing marks uses it. A local
    // entry shows its saved edits for page 0 and enters edit mode. A collaboration entry shows the
    // server's marks for page 0.
    if (enterType == ENTER_TYPE_LOCAL) {
      loadLocalModifys(0);

      if (!editing) {
        startEdit();
      }
    } else if (enterType == ENTER_TYPE_COLLABORATION) {
      loadDocModifyResults(0);
    }

    // Page 0 is marked as drawn for every entry type, so onMoveToChild never draws it a second
    // time.
    renderedPages.add(0);
  }


  /**
   * Also reached from the top bar's back button and the hardware back key.
   */
  public void onBackRequested() {
    // While editing, the saved local list is compared with the current list, and only a difference
    // asks for confirmation. Discarding a collaboration edit checks the document back in, and the
    // screen closes when CheckInEvent succeeds. A local edit closes without setting any result.
    // For other entry types nothing happens while editing.
    if (editing) {
      if (hasModifysChanged(localEditInfo == null ? null : localEditInfo.modifys, collectModifys())) {
        new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.prompt_title))
            .setMessage("要放弃刚刚的操作吗？").setPositiveButton("放弃", new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
            if (enterType == ENTER_TYPE_COLLABORATION) {
              if (editing) {
                startJobWithBusyIndicatorCheckIn(true);
              }
            } else if (enterType == ENTER_TYPE_LOCAL) {
              exitActivity();
            }
          }

        }).setNegativeButton("继续编辑", null).show();
      } else {
        if (enterType == ENTER_TYPE_COLLABORATION) {
          if (editing) {
            startJobWithBusyIndicatorCheckIn(true);
          }
        } else if (enterType == ENTER_TYPE_LOCAL) {
          exitActivity();
        }
      }
    } else {
      exitActivity();
    }
  }

  /**
   * Drops the edits without asking: an edited collaboration document is checked in again (and the
   * screen closes on success), anything else closes.
   */
  public void refresh() {
    if (editing && enterType == ENTER_TYPE_COLLABORATION) {
      startJobWithBusyIndicatorCheckIn(true);
    } else {
      exitActivity();
    }
  }

  /**
   * 关闭页面
   */
  private void exitActivity() {
    finish();
  }

  /**
   * 打开pdf文档
   *
   * @param filePath
   * @return
   */
  private MuPDFCore openDocument(String filePath) {
    // If opening throws, the trace is printed and core keeps its previous value, which is null on
    // the first call. loadPdf treats null as failure.
    try {
      core = new MuPDFCore(this, filePath);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return core;
  }

  private void setupReaderView() {
    // Nothing is built when opening failed. Otherwise the reader view gets hooks for page changes
    // and pinch zoom, a page adapter, and a place below the top bar.
    if (core != null) {
      readerView = new MuPDFReaderView(this) {
        @Override
        protected void onMoveToChild(int i) {
          // core is null after onDestroy, so late page changes are ignored.
          if (core == null)
            return;

          super.onMoveToChild(i);

          pageIndicator.setText((i + 1) + "/" + core.countPages());

          // On a page's first visit both server marks and local saved marks for it are drawn,
          // whatever the entry type. Each loader returns at once when it has no data.
          if (!renderedPages.contains(i)) {
            loadDocModifyResults(i);
            loadLocalModifys(i);
            renderedPages.add(i);
          }

          ((LbPDFPageView) readerView.getView(i)).setScale(getScale());

          // currentPage still names the page being left, so its marks in all four families are
          // hidden here before those of page i are shown.
          SparseArray<TextView> currentCollabTextViews = collabTextViews.get(currentPage);
          if (currentCollabTextViews != null) {
            for (int j = 0; j < textCount; j++) {
              TextView removedTextView = currentCollabTextViews.get(j);
              if (removedTextView != null) {
                removedTextView.setVisibility(View.INVISIBLE);
              }
            }
          }

          SparseArray<TextView> currentPageTextViews = pageTextViews.get(currentPage);
          if (currentPageTextViews != null) {
            for (int j = 0; j < textCount; j++) {
              TextView removedPageTextView = currentPageTextViews.get(j);
              if (removedPageTextView != null) {
                removedPageTextView.setVisibility(View.INVISIBLE);
              }
            }
          }

          // For the user-added family both the view map and the font map must exist before
          // anything is shown.
          SparseArray<TextView> movedCollabTextViews = collabTextViews.get(i);
          SparseArray<Float> movedTextFontScales = textFontScales.get(i);
          if (movedCollabTextViews != null && movedTextFontScales != null) {
            for (int j = 0; j < textCount; j++) {
              TextView movedCollabTextView = movedCollabTextViews.get(j);

              if (movedCollabTextView != null) {
                movedCollabTextView.setVisibility(View.VISIBLE);
              }
            }
          }

          SparseArray<TextView> movedPageTextViews = pageTextViews.get(i);
          if (movedPageTextViews != null) {
            for (int j = 0; j < textCount; j++) {
              TextView movedPageTextView = movedPageTextViews.get(j);
              if (movedPageTextView != null) {
                movedPageTextView.setVisibility(View.VISIBLE);
              }
            }
          }

          SparseArray<ImageView> removedSignatureViews = signatureViews.get(currentPage);
          if (removedSignatureViews != null) {
            for (int j = 0; j < signatureCount; j++) {
              ImageView removedSignatureView = removedSignatureViews.get(j);
              if (removedSignatureView != null) {
                removedSignatureView.setVisibility(View.INVISIBLE);
              }
            }
          }

          SparseArray<ImageView> removedPageSignatureViews = pageSignatureViews.get(currentPage);
          if (removedPageSignatureViews != null) {
            for (int j = 0; j < signatureCount; j++) {
              ImageView removedPageSignatureView = removedPageSignatureViews.get(j);
              if (removedPageSignatureView != null) {
                removedPageSignatureView.setVisibility(View.INVISIBLE);
              }
            }
          }

          SparseArray<ImageView> movedSignatureViews = signatureViews.get(i);
          if (movedSignatureViews != null) {
            for (int j = 0; j < signatureCount; j++) {
              ImageView movedSignatureView = movedSignatureViews.get(j);
              if (movedSignatureView != null) {
                movedSignatureView.setVisibility(View.VISIBLE);
              }
            }
          }

          SparseArray<ImageView> movedPageSignatureViews = pageSignatureViews.get(i);
          if (movedPageSignatureViews != null) {
            for (int j = 0; j < signatureCount; j++) {
              ImageView movedPageSignatureView = movedPageSignatureViews.get(j);
              if (movedPageSignatureView != null) {
                movedPageSignatureView.setVisibility(View.VISIBLE);
              }
            }
          }

          // Updated last so that the hide step above could still use the old page.
          currentPage = i;
        }

        @Override
        protected void onTapMainDocArea() {
        }

        @Override
        protected void onDocMotion() {
        }

        // While a pinch is in progress, every mark on the displayed page that has a remembered
        // rect is hidden. onScaleEnd shows and repositions them again.
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
          // This local variable shadows the field and takes the page from the displayed view, not
          // from the field.
          int currentPage = ((LbPDFPageView) readerView.getDisplayedView()).getPage();

          SparseArray<TextView> currentCollabTextViews = collabTextViews.get(currentPage);
          SparseArray<Rect> currentTextRects = textRects.get(currentPage);

          if (currentCollabTextViews != null && currentTextRects != null) {
            for (int i = 0; i < textCount; i++) {
              TextView textView = currentCollabTextViews.get(i);
              Rect rect = currentTextRects.get(i);

              if (textView != null && rect != null) {
                textView.setVisibility(View.INVISIBLE);
              }
            }
          }

          SparseArray<TextView> currentPageTextViews = pageTextViews.get(currentPage);
          SparseArray<Rect> currentPageTextRects = pageTextRects.get(currentPage);

          if (currentPageTextViews != null && currentPageTextRects != null) {
            for (int i = 0; i < textCount; i++) {
              TextView pageTextView = currentPageTextViews.get(i);
              Rect pageTextRect = currentPageTextRects.get(i);

              if (pageTextView != null && pageTextRect != null) {
                pageTextView.setVisibility(View.INVISIBLE);
              }
            }
          }

          SparseArray<ImageView> currentSignatureViews = signatureViews.get(currentPage);
          SparseArray<Rect> currentSignatureRects = signatureRects.get(currentPage);

          if (currentSignatureViews != null && currentSignatureRects != null) {
            for (int i = 0; i < signatureCount; i++) {
              ImageView signatureImageView = currentSignatureViews.get(i);
              Rect signatureRect = currentSignatureRects.get(i);

              if (signatureImageView != null && signatureRect != null) {
                signatureImageView.setVisibility(View.INVISIBLE);
              }
            }
          }

          SparseArray<ImageView> currentPageSignatureViews = pageSignatureViews.get(currentPage);
          SparseArray<Rect> currentPageSignatureRects = pageSignatureRects.get(currentPage);

          if (currentPageSignatureViews != null && currentPageSignatureRects != null) {
            for (int i = 0; i < signatureCount; i++) {
              ImageView pageSignatureImageView = currentPageSignatureViews.get(i);
              Rect pageSignatureRect = currentPageSignatureRects.get(i);

              if (pageSignatureImageView != null && pageSignatureRect != null) {
                pageSignatureImageView.setVisibility(View.INVISIBLE);
              }
            }
          }

          return super.onScale(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
          // The base class finishes the gesture first, so getScale returns the final zoom.
          super.onScaleEnd(detector);

          scale = getScale();
          ((LbPDFPageView) readerView.getDisplayedView()).setScale(scale);

          // (可视图)缩放后文本View重新布局
          for (int i = 0; i < core.countPages(); i++) {
            // For every page the views are resized and moved from their unzoomed rects. Only views
            // on currentPage are made visible.
            SparseArray<TextView> collabViews = collabTextViews.get(i);
            SparseArray<Rect> collaTextRects = textRects.get(i);
            SparseArray<Float> collaTextFontScales = textFontScales.get(i);

            if (collabViews != null && collaTextRects != null && collaTextFontScales != null) {
              for (int j = 0; j < textCount; j++) {
                final TextView textView = collabViews.get(j);
                final Rect textRect = collaTextRects.get(j);
                final Float fontScale = collaTextFontScales.get(j);

                if (textView != null && textRect != null && fontScale != null) {
                  textView.setVisibility(i == currentPage ? View.VISIBLE : View.INVISIBLE);

                  // The value passed is the stored px size times pdfScale times zoom, e.g. 48 * 2
                  // * 1.5 = 144.
                  textView.setTextSize(fontScale * pdfScale * scale);
                  textView.setPadding(
                      (int) (DensityUtil.dp2px(context, 5) * scale),
                      (int) (DensityUtil.dp2px(context, 5) * scale),
                      (int) (DensityUtil.dp2px(context, 5) * scale),
                      (int) (DensityUtil.dp2px(context, 5) * scale));

                  // Rect (100, 200, 300, 260) at zoom 1.5 is laid out at (150, 300, 457, 390). The
                  // right edge is widened by 5 unzoomed px before scaling.
                  textView.layout(
                      (int) (textRect.left * scale),
                      (int) (textRect.top * scale),
                      (int) ((textRect.right + 5) * scale),
                      (int) (textRect.bottom * scale));

                  // 延迟100ms后置顶并重新布局
                  AppContext.getMainHandler().postDelayed(new Runnable() {
                    // Runs 100 ms later on the main handler, raising the text and asking for a new
                    // layout. Only user-added texts and signatures get this step; loaded ones are
                    // laid out without it.
                    @Override
                    public void run() {
                      textView.bringToFront();
                      textView.requestLayout();
                    }
                  }, 100);
                }
              }
            }
          }

          // (原始)缩放后文本View重新布局
          for (int i = 0; i < core.countPages(); i++) {
            // The same resizing applied to the texts loaded from the server, using their own rect
            // and font maps.
            SparseArray<TextView> pageTextViewArray = pageTextViews.get(i);
            SparseArray<Rect> pageTextRectArray = pageTextRects.get(i);
            SparseArray<Float> pageTextFontScaleArray = pageTextFontScales.get(i);

            if (pageTextViewArray != null && pageTextRectArray != null && pageTextFontScaleArray != null) {
              for (int j = 0; j < textCount; j++) {
                final TextView textView = pageTextViewArray.get(j);
                final Rect textRect = pageTextRectArray.get(j);
                final Float fontScale = pageTextFontScaleArray.get(j);

                if (textView != null && textRect != null && fontScale != null) {
                  textView.setVisibility(i == currentPage ? View.VISIBLE : View.INVISIBLE);

                  textView.setTextSize(fontScale * pdfScale * scale);
                  textView.setPadding(
                      (int) (DensityUtil.dp2px(context, 5) * scale),
                      (int) (DensityUtil.dp2px(context, 5) * scale),
                      (int) (DensityUtil.dp2px(context, 5) * scale),
                      (int) (DensityUtil.dp2px(context, 5) * scale));

                  textView.layout(
                      (int) (textRect.left * scale),
                      (int) (textRect.top * scale),
                      (int) ((textRect.right + 5) * scale),
                      (int) (textRect.bottom * scale));
                }
              }
            }
          }

          // (可视图)缩放后签名View重新布局
          for (int i = 0; i < core.countPages(); i++) {
            // Signatures get padding and position only: no text size, and the right edge is not
            // widened.
            SparseArray<ImageView> pageSignatureViewArray = signatureViews.get(i);
            SparseArray<Rect> pageSignatureRectArray = signatureRects.get(i);

            if (pageSignatureViewArray != null && pageSignatureRectArray != null) {
              for (int j = 0; j < signatureCount; j++) {
                final ImageView signatureView = pageSignatureViewArray.get(j);
                final Rect signatureRect = pageSignatureRectArray.get(j);

                if (signatureView != null && signatureRect != null) {
                  // 当前页面才显示
                  signatureView.setVisibility(i == currentPage ? View.VISIBLE : View.INVISIBLE);

                  signatureView.setPadding(
                      (int) (DensityUtil.dp2px(context, 5) * scale),
                      (int) (DensityUtil.dp2px(context, 5) * scale),
                      (int) (DensityUtil.dp2px(context, 5) * scale),
                      (int) (DensityUtil.dp2px(context, 5) * scale));

                  signatureView.layout(
                      (int) (signatureRect.left * scale),
                      (int) (signatureRect.top * scale),
                      (int) (signatureRect.right * scale),
                      (int) (signatureRect.bottom * scale));

                  final ImageView finalSignatureView = signatureView;
                  AppContext.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      finalSignatureView.bringToFront();
                      finalSignatureView.requestLayout();
                    }
                  }, 100);
                }
              }
            }
          }

          // (原始)缩放后签名View重新布局
          for (int i = 0; i < core.countPages(); i++) {
            // The same signature layout applied to signatures loaded from the server.
            SparseArray<ImageView> pageSignatureViewArray = pageSignatureViews.get(i);
            SparseArray<Rect> pageSignatureRectArray = pageSignatureRects.get(i);

            if (pageSignatureViewArray != null && pageSignatureRectArray != null) {
              for (int j = 0; j < signatureCount; j++) {
                final ImageView signatureView = pageSignatureViewArray.get(j);
                final Rect signatureRect = pageSignatureRectArray.get(j);

                if (signatureView != null && signatureRect != null) {
                  // 当前页面才显示
                  signatureView.setVisibility(i == currentPage ? View.VISIBLE : View.INVISIBLE);

                  signatureView.setPadding(
                      (int) (DensityUtil.dp2px(context, 5) * scale),
                      (int) (DensityUtil.dp2px(context, 5) * scale),
                      (int) (DensityUtil.dp2px(context, 5) * scale),
                      (int) (DensityUtil.dp2px(context, 5) * scale));

                  signatureView.layout(
                      (int) (signatureRect.left * scale),
                      (int) (signatureRect.top * scale),
                      (int) (signatureRect.right * scale),
                      (int) (signatureRect.bottom * scale));
                }
              }
            }
          }
        }
      };

      // 初始化pdfPages
      pageAdapter = new LbPDFPageAdapter(this, core);
      readerView.setAdapter(pageAdapter);

      // -1 is MATCH_PARENT for both width and height.
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
      lp.addRule(RelativeLayout.BELOW, R.id.topbar_preview_pdf);
      readerView.setLayoutParams(lp);

      rlyt.addView(readerView);
    }
  }

  /**
   * 将服务器返回的指定页标注/签名添加到页面
   */
  private void loadDocModifyResults(int page) {
    // For each server mark on the given page, a layout listener is attached that records rects
    // into the loaded family under the mark's page. The stored page position becomes unzoomed
    // pixels via toScreenPoint, then zoomed pixels via scale, before the view is added. Type 1 is
    // a signature, type 2 a text, and any other type is skipped.
    if (docModifyResults != null) {
      for (final GetDocModifysEvent.CoDocModifyResult result : docModifyResults) {
        // 加载指定页码的数据
        if (result.page == (page + 1)) {
          // Server pages are 1-based, while views and maps are indexed from 0.
          LbPDFPageView pdfPageView = (LbPDFPageView) readerView.getView(result.page - 1);

          // Every matching result registers a listener, and each records under the same page
          // index.
          pdfPageView.setOnViewLayoutListener(new LbPDFPageView.OnViewLayoutListener() {
            @Override
            public void onMarkerViewPosChange(View markerView, String state, Rect screenRect, PointF pageCenterPoint) {

            }

            @Override
            public void onLayout(View v, int state_normal, Rect curScreenFrame) {
              if (v instanceof TextView) {
                rememberPageTextRect(state_normal, curScreenFrame, result.page - 1);
              } else if (v instanceof ImageView) {
                rememberPageSignatureRect(state_normal, curScreenFrame, result.page - 1);
              }
            }
          });

          // Example: screen point (185, 185) at zoom 2 is placed at (370, 370).
          Point screenPoint = toScreenPoint(result.xAxis, result.yAxis);

          switch (result.type) {
            case 1:
              // A missing width or height is sent as 0.
              addSignatureToPage(result.signatureUuid,
                  (int) (screenPoint.x * scale),
                  (int) (screenPoint.y * scale),
                  pdfPageView,
                  result.page - 1,
                  result.width == null ? 0 : result.width,
                  result.height == null ? 0 : result.height);
              break;
            case 2:
              // The server's font size is converted from sp to px, and addTextToPage multiplies it
              // by pdfScale.
              addTextToPage(result.contents,
                  (int) (screenPoint.x * scale),
                  (int) (screenPoint.y * scale),
                  pdfPageView,
                  result.page - 1,
                  DensityUtil.spToPx(context, result.fontSize));
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * 本地编辑返回页面后加载已经编辑过的内容
   *
   * @param page
   */
  private void loadLocalModifys(int page) {
    // Entries whose page differs from page + 1 are skipped, so each call draws a single page.
    if (localEditInfo == null || localEditInfo.modifys == null) {
      return;
    }

    for (final CreateCollaborationEvent.CoDocModifyInfo modifyInfo : localEditInfo.modifys) {
      // 加载指定页数据
      if (modifyInfo.page != page + 1) {
        continue;
      }

      LbPDFPageView pdfPageView = (LbPDFPageView) readerView.getView(modifyInfo.page - 1);
      // The converted point is passed on as it is, without the zoom factor used for server marks.
      Point screenPoint = toScreenPoint(modifyInfo.xAxis, modifyInfo.yAxis);
      int x = screenPoint.x;
      int y = screenPoint.y;

      switch (modifyInfo.type) {
        case 1:
          // Local signatures go into the user-added family, so they are submitted again with any
          // new edits.
          addSignature(modifyInfo.signatureUuid, x, y, pdfPageView);

          // collectModifys reads signInfo for every signature, so one is built from this entry's
          // uuid when none was passed in.
          if (signInfo == null) {
            signInfo = new GetSignatureEvent.SignInfo();
            signInfo.signatureInfo = new GetSignatureEvent.SignatureInfo();
            signInfo.signatureInfo.uuid = modifyInfo.signatureUuid;
          }

          break;
        case 2:
          // The saved fontSize is treated as sp: its px value sets the drawn size and the raw
          // value is kept for the dialog.
          addTextAnnotation(null, modifyInfo.contents, x, y, pdfPageView,
              DensityUtil.spToPx(context, modifyInfo.fontSize),
              modifyInfo.fontSize);

          break;
        default:
          break;
      }
    }
  }

  /**
   * 在指定坐标位置插入文本意见
   *
   * @param editTextView 后期需要修改的对象，如果为空则认为是新建的
   * @param text
   * @param x            新建时使用的坐标
   * @param y            新建时使用的坐标
   * @param pdfPageView
   * @param pdfFontScale 字体大小，单位px
   * @param fontSizeSp   字体大小，单位sp
   */
  private void addTextAnnotation(TextView editTextView, String text, int x, int y,
                                 LbPDFPageView pdfPageView, float pdfFontScale, int fontSizeSp) {
    // The page view is given its unzoomed size before any view is added.
    pdfPageView.setPDFSize((int) (pdfPageView.getWidth() / scale), (int) (pdfPageView.getHeight() / scale));

    // 监听文本View位置信息
    pdfPageView.setOnViewLayoutListener(new LbPDFPageView.OnViewLayoutListener() {
      @Override
      public void onLayout(View v, int state_normal, Rect curScreenFrame) {
        // Rects of both kinds are recorded against the page shown when the layout fires, in the
        // user-added family.
        if (v instanceof TextView) {
          rememberTextRect(state_normal, curScreenFrame);
        } else if (v instanceof ImageView) {
          rememberSignatureRect(state_normal, curScreenFrame);
        }
      }

      @Override
      public void onMarkerViewPosChange(View v, String state_normal, Rect curScreenFrame, PointF pagePoint) {
      }
    });

    // Tapping a text reopens the dialog with that text. A long press asks whether to delete the
    // text or signature.
    pdfPageView.setOnInsertTVClickListener(new LbPDFPageView.OnViewClickListener() {
      @Override
      public void onClick(MarkerView markerView) {
      }

      @Override
      public void onClick(TextView v) {
        showInsertTextDialog(v, v.getText().toString());
      }

      @Override
      public void onLongClick(View v) {
        if (v instanceof TextView) {
          new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.prompt_title))
              .setMessage("删除当前意见？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
              // Removing the view from collabTextViews is what keeps the text out of
              // collectModifys. Its rect and font entries are cleared with it.
              pdfPageView.removeTextView((TextView) v);
              forgetTextView((TextView) v);
              forgetTextRect((int) v.getTag());
              forgetTextFont((TextView) v);
            }

          }).setNegativeButton("取消", null).show();
        }

        if (v instanceof ImageView) {
          new AlertDialog.Builder(context)
              .setTitle(getResources().getString(R.string.prompt_title))
              .setMessage("删除当前签名？")
              .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  pdfPageView.removeImageView((ImageView) v);
                  forgetSignatureView((ImageView) v);
                  forgetSignatureRect((int) v.getTag());
                }
              })
              .setNegativeButton("取消", null)
              .show();
        }
      }
    });

    // With no target view a new text is created at (x, y). Empty text creates nothing.
    if (editTextView == null) {
      if (!text.isEmpty()) {
        // The new view's tag is the current textCount. A 48 px size at pdfScale 2 is drawn at 96.
        TextView finalTextView = pdfPageView.addTextView(text, x, y, textCount, scale, pdfFontScale * pdfScale);
        textCount++;

        // 保存引用
        rememberTextView(finalTextView);
        rememberTextFont(finalTextView, pdfFontScale, fontSizeSp);

        // 添加文字
        collectAddLog(
            ProjectLogService.joinWithArrow(ProjectLogService.MainTab.COLLABORATION.getLabel(),
                ProjectLogService.FunctionModule.SIGNATURE.getLabel()),
            ProjectLogService.OperationType.SIGNATURE_FONTSET.getLabel());
      }
    } else {
      // Editing does not change the old view. A new view with a new tag goes at the old view's
      // left and top, and the old view and its entries are removed. Because removal happens even
      // when the new text is empty, clearing the text deletes the comment.
      if (!text.isEmpty()) {
        TextView finalTextView = pdfPageView.addTextView(text, editTextView.getLeft(),
            editTextView.getTop(), textCount, scale, pdfFontScale * pdfScale);
        textCount++;

        // 保存引用
        rememberTextView(finalTextView);
        rememberTextFont(finalTextView, pdfFontScale, fontSizeSp);

        // 编辑文字确定
        collectAddLog(
            ProjectLogService.joinWithArrow(ProjectLogService.MainTab.COLLABORATION.getLabel(),
                ProjectLogService.FunctionModule.SIGNATURE.getLabel()),
            ProjectLogService.OperationType.SIGNATURE_FONTSET.getLabel());
      }

      // 移除被修改的原文本及其记录
      pdfPageView.removeTextView(editTextView);
      // The old view's entries are removed using its own tag, which differs from the new view's
      // tag.
      forgetTextView(editTextView);
      forgetTextRect((int) editTextView.getTag());
      forgetTextFont(editTextView);
    }
  }

  /**
   * 将标注文字缓存到某页面上
   *
   * @param text         文本内容
   * @param x            水平坐标
   * @param y            垂直坐标
   * @param pdfPageView  PDF页面view
   * @param pdfPage      标注所在的PDF页
   * @param fontSizePx   字体大小，单位px
   */
  private void addTextToPage(String text, int x, int y, LbPDFPageView pdfPageView, int pdfPage, int fontSizePx) {
    // Empty text or a missing page view adds nothing and leaves textCount unchanged.
    if (text.isEmpty() || pdfPageView == null) {
      return;
    }

    pdfPageView.setPDFSize((int) (pdfPageView.getWidth() / scale), (int) (pdfPageView.getHeight() / scale));

    // Uses the same counter as user texts, so tags never collide across the two families.
    final TextView textView = pdfPageView.addTextView2(text, x, y, textCount, scale, fontSizePx * pdfScale);
    textCount++;

    // 保存引用
    rememberPageTextView(textView, pdfPage);
    // The loaded family keeps only the px size, not the sp setting, because these texts are never
    // edited through the dialog.
    rememberPageTextFont(textView, fontSizePx, pdfPage);
  }

  /**
   * 记录当前页的标注TV，可视图
   *
   * @param addedTextView
   */
  private void rememberTextView(TextView addedTextView) {
    // The key is the page on screen at call time, so this must run while the text's page is
    // displayed.
    int currentPage = readerView.getDisplayedViewIndex();
    SparseArray<TextView> textViews;

    // Each remember method follows the same pattern: reuse the page's inner map or create one, put
    // the entry, store the map under the page.
    if (collabTextViews.get(currentPage) == null) {
      textViews = new SparseArray<TextView>();
    } else {
      textViews = collabTextViews.get(currentPage);
    }

    // The view's tag is the inner key. The loops elsewhere scan keys from 0 up to textCount.
    textViews.put((int) addedTextView.getTag(), addedTextView);
    collabTextViews.put(currentPage, textViews);
  }

  /**
   * 记录标注TV，原始页面
   *
   * @param addedTextView
   * @param insertPage    此标注所属的页次，注意，有可能跟当前currentPage不一样
   */
  private void rememberPageTextView(TextView addedTextView, int insertPage) {
    // Keyed by the mark's own page, so loaded marks can be recorded for a page that is not on
    // screen.
    SparseArray<TextView> textViews;

    if (pageTextViews.get(insertPage) == null) {
      textViews = new SparseArray<>();
    } else {
      textViews = pageTextViews.get(insertPage);
    }

    textViews.put((int) addedTextView.getTag(), addedTextView);
    pageTextViews.put(insertPage, textViews);
  }

  /**
   * 放弃指定的标注TV（当前页的）
   *
   * @param removedTextView
   */
  private void forgetTextView(TextView removedTextView) {
    // Only the displayed page is searched. If that page has no map, nothing changes.
    int currentPage = readerView.getDisplayedViewIndex();
    SparseArray<TextView> textViews = collabTextViews.get(currentPage);

    if (textViews != null) {
      textViews.remove((int) removedTextView.getTag());
      collabTextViews.put(currentPage, textViews);
    }
  }

  /**
   * 记录当前页标注TV在屏幕中的展示rect，可视图
   * 记录的key是tag
   *
   * @param tag  标注的tag标签
   * @param rect
   */
  private void rememberTextRect(int tag, Rect rect) {
    // A later layout of the same view overwrites the older rect, so the newest position is kept.
    int currentPage = readerView.getDisplayedViewIndex();
    SparseArray<Rect> textRectMaps;

    if (textRects.get(currentPage) == null) {
      textRectMaps = new SparseArray<>();
    } else {
      textRectMaps = textRects.get(currentPage);
    }

    textRectMaps.put(tag, rect);
    textRects.put(currentPage, textRectMaps);
  }

  /**
   * 记录标注TV在原始页面中的展示rect
   * 记录的key是tag
   *
   * @param tag  标注的tag标签
   * @param rect
   */
  private void rememberPageTextRect(int tag, Rect rect, int insertPage) {
    // Same as rememberTextRect, but keyed by the given page for the loaded family.
    SparseArray<Rect> textRectMaps;

    if (pageTextRects.get(insertPage) == null) {
      textRectMaps = new SparseArray<>();
    } else {
      textRectMaps = pageTextRects.get(insertPage);
    }

    textRectMaps.put(tag, rect);
    pageTextRects.put(insertPage, textRectMaps);
  }

  /**
   * 放弃指定标注的TV的展示位置，当前页的（可视图）
   *
   * @param tag
   */
  private void forgetTextRect(int tag) {
    // Only the displayed page's rects are touched.
    int currentPage = readerView.getDisplayedViewIndex();
    SparseArray<Rect> textRectMaps = textRects.get(currentPage);

    if (textRectMaps != null) {
      textRectMaps.remove(tag);
      textRects.put(currentPage, textRectMaps);
    }
  }

  /**
   * 记录当前页标注TV的字体大小，可视图
   *
   * @param addedTextView
   * @param pdfFontScale  字体大小，单位px
   * @param fontSizePx    字体大小配置值
   */
  private void rememberTextFont(TextView addedTextView, float pdfFontScale, int fontSizePx) {
    // The px size goes to textFontScales and the sp setting to textFontSizes, both under the same
    // tag. showInsertTextDialog reads both when an existing text is edited.
    int currentPage = readerView.getDisplayedViewIndex();
    SparseArray<Float> fontScales;

    if (textFontScales.get(currentPage) == null) {
      fontScales = new SparseArray<Float>();
    } else {
      fontScales = textFontScales.get(currentPage);
    }

    fontScales.put((int) addedTextView.getTag(), pdfFontScale);
    textFontScales.put(currentPage, fontScales);

    SparseArray<Integer> fontSizes;
    if (textFontSizes.get(currentPage) == null) {
      fontSizes = new SparseArray<>();
    } else {
      fontSizes = textFontSizes.get(currentPage);
    }
    // Despite the parameter name, the stored value is the sp setting that the seek bar shows.
    fontSizes.put((int) addedTextView.getTag(), fontSizePx);
    textFontSizes.put(currentPage, fontSizes);
  }

  /**
   * 记录标注TV的字体大小，原始页面
   *
   * @param addedTextView
   * @param pdfFontScale  字体大小，单位px
   * @param insertPage    此标注所属的页次
   */
  private void rememberPageTextFont(TextView addedTextView, float pdfFontScale, int insertPage) {
    // Only the px size is kept for loaded texts.
    SparseArray<Float> fontScales;

    if (pageTextFontScales.get(insertPage) == null) {
      fontScales = new SparseArray<Float>();
    } else {
      fontScales = pageTextFontScales.get(insertPage);
    }

    fontScales.put((int) addedTextView.getTag(), pdfFontScale);
    pageTextFontScales.put(insertPage, fontScales);
  }

  /**
   * 放弃指定TV的字体记录（当前页的，可视图）
   *
   * @param removedTextView
   */
  private void forgetTextFont(TextView removedTextView) {
    // Both maps are created together in rememberTextFont, so the sp map is cleared only when the
    // px map for the page exists.
    int currentPage = readerView.getDisplayedViewIndex();
    SparseArray<Float> fontScales = textFontScales.get(currentPage);

    if (fontScales != null) {
      fontScales.remove((int) removedTextView.getTag());
      textFontScales.put(currentPage, fontScales);
      SparseArray<Integer> fontSizePx = textFontSizes.get(currentPage);
      if (fontSizePx != null) {
        fontSizePx.remove((int) removedTextView.getTag());
        textFontSizes.put(currentPage, fontSizePx);
      }
    }
  }

  /**
   * 在屏幕指定坐标位置插入签名
   *
   * @param signUuid       签名uuid
   * @param x
   * @param y
   * @param pdfPageView
   */
  private void addSignature(String signUuid, int x, int y, LbPDFPageView pdfPageView) {
    // A missing or empty uuid adds nothing and leaves signatureCount unchanged.
    if (signUuid == null || signUuid.isEmpty()) {
      return;
    }

    // The page view is given its unzoomed size before the image is added, as for texts.
    pdfPageView.setPDFSize((int) (pdfPageView.getWidth() / scale), (int) (pdfPageView.getHeight() / scale));

    // 监听标注View的布局，记录位置
    pdfPageView.setOnViewLayoutListener(new LbPDFPageView.OnViewLayoutListener() {
      @Override
      public void onLayout(View v, int tag, Rect rect) {
        // 记录当前标注对应的Tag和Rect
        if (v instanceof TextView) {
          // Both kinds are recorded into the user-added family against the displayed page.
          rememberTextRect(tag, rect);
        } else if (v instanceof ImageView) {
          rememberSignatureRect(tag, rect);
        }
      }

      @Override
      public void onMarkerViewPosChange(View v, String tag, Rect rect, PointF point) {
      }
    });

    // The listener works like the one in addTextAnnotation, but deleting a text here clears only
    // its view and rect entries.
    pdfPageView.setOnInsertTVClickListener(new LbPDFPageView.OnViewClickListener() {
      @Override
      public void onClick(MarkerView markerView) {
      }

      @Override
      public void onClick(TextView v) {
        showInsertTextDialog(v, v.getText().toString());
      }

      @Override
      public void onLongClick(View v) {
        if (v instanceof TextView) {
          new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.prompt_title))
              .setMessage("删除当前意见？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
              pdfPageView.removeTextView((TextView) v);
              forgetTextView((TextView) v);
              forgetTextRect((int) v.getTag());
            }

          }).setNegativeButton("取消", null).show();
        }

        if (v instanceof ImageView) {
          new AlertDialog.Builder(context)
              .setTitle(getResources().getString(R.string.prompt_title))
              .setMessage("删除当前签名？")
              .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  pdfPageView.removeImageView((ImageView) v);
                  forgetSignatureView((ImageView) v);
                  forgetSignatureRect((int) v.getTag());
                }
              })
              .setNegativeButton("取消", null)
              .show();
        }
      }
    });

    //和addTextAnnotation类似，添加签名
    ImageView signatureImageView = pdfPageView.addImageView(signUuid, x, y, signatureCount, scale, uuidPaths.get(signUuid));

    // Incremented after the add, so the new view's tag is the value before the increment.
    signatureCount++;

    // 保存签名引用
    rememberSignatureView(signatureImageView);
  }

  /**
   * 将标注签名缓存到某页面上
   *
   * @param signUuid     签名uuid
   * @param x            水平坐标
   * @param y            垂直坐标
   * @param pdfPageView  PDF页面view
   * @param pdfPage      标注所在的PDF页页码
   * @param pdfWidth     签名的宽度
   * @param pdfHeight    签名的高度
   */
  private void addSignatureToPage(String signUuid, int x, int y, LbPDFPageView pdfPageView, int pdfPage, int pdfWidth, int pdfHeight) {
    if (signUuid == null || signUuid.isEmpty()) {
      return;
    }

    // The page view is given its unzoomed size before the loaded signature is added.
    pdfPageView.setPDFSize((int) (pdfPageView.getWidth() / scale), (int) (pdfPageView.getHeight() / scale));

    // Width and height are in page units and pdfScale goes with them. Both are 0 when the server
    // gave no size.
    final ImageView signatureView = pdfPageView.addImageView2(signUuid, x, y, signatureCount, scale, uuidPaths.get(signUuid), pdfWidth, pdfHeight, pdfScale);

    signatureCount++;

    // Stored under the mark's page, not the displayed one.
    rememberPageSignatureView(signatureView, pdfPage);
  }

  /**
   * 记录当前页的签名view，可视图
   *
   * @param addedSignatureView
   */
  private void rememberSignatureView(ImageView addedSignatureView) {
    // Keyed by the displayed page, like rememberTextView.
    int currentPage = readerView.getDisplayedViewIndex();
    SparseArray<ImageView> signatureViewArray;

    if (signatureViews.get(currentPage) == null) {
      signatureViewArray = new SparseArray<>();
    } else {
      signatureViewArray = signatureViews.get(currentPage);
    }

    signatureViewArray.put((int) addedSignatureView.getTag(), addedSignatureView);
    signatureViews.put(currentPage, signatureViewArray);
  }

  /**
   * 记录某页面的签名view，原始页面
   *
   * @param addedSignatureView 签名对应的View
   * @param insertPage         此标注所属的页次，注意，有可能跟当前currentPage不一样
   */
  private void rememberPageSignatureView(ImageView addedSignatureView, int insertPage) {
    // Keyed by the mark's own page, like rememberPageTextView.
    SparseArray<ImageView> signatureViewArray;

    if (pageSignatureViews.get(insertPage) == null) {
      signatureViewArray = new SparseArray<>();
    } else {
      signatureViewArray = pageSignatureViews.get(insertPage);
    }

    signatureViewArray.put((int) addedSignatureView.getTag(), addedSignatureView);
    pageSignatureViews.put(insertPage, signatureViewArray);
  }

  /**
   * 记录签名view在原始页面中的展示rect
   *
   * @param tag  tag标识
   * @param rect
   */
  private void rememberPageSignatureRect(int tag, Rect rect, int insertPage) {
    // Keyed by the given page for the loaded family.
    SparseArray<Rect> signatureRectArray;

    if (pageSignatureRects.get(insertPage) == null) {
      signatureRectArray = new SparseArray<>();
    } else {
      signatureRectArray = pageSignatureRects.get(insertPage);
    }

    signatureRectArray.put(tag, rect);
    pageSignatureRects.put(insertPage, signatureRectArray);
  }

  /**
   * 放弃指定的签名View（当前页的）
   *
   * @param removedSignatureView
   */
  private void forgetSignatureView(ImageView removedSignatureView) {
    // Removing the view here keeps the signature out of collectModifys.
    int currentPage = readerView.getDisplayedViewIndex();
    SparseArray<ImageView> signatureViewArray = signatureViews.get(currentPage);

    if (signatureViewArray != null) {
      signatureViewArray.remove((int) removedSignatureView.getTag());
      signatureViews.put(currentPage, signatureViewArray);
    }
  }

  /**
   * 记录当前页签名view在屏幕中的展示rect，可视图
   *
   * @param tag  tag标识
   * @param rect
   */
  private void rememberSignatureRect(int tag, Rect rect) {
    // A later layout overwrites the older rect under the same tag.
    int currentPage = readerView.getDisplayedViewIndex();
    SparseArray<Rect> signatureRectArray;

    if (signatureRects.get(currentPage) == null) {
      signatureRectArray = new SparseArray<>();
    } else {
      signatureRectArray = signatureRects.get(currentPage);
    }

    signatureRectArray.put(tag, rect);
    signatureRects.put(currentPage, signatureRectArray);
  }

  /**
   * 放弃指定的签名View在屏幕中的展示rect，可视图
   *
   * @param tag
   */
  private void forgetSignatureRect(int tag) {
    // Only the displayed page's rects are touched.
    int currentPage = readerView.getDisplayedViewIndex();
    SparseArray<Rect> signatureRectArray = signatureRects.get(currentPage);

    if (signatureRectArray != null) {
      signatureRectArray.remove(tag);
      signatureRects.put(currentPage, signatureRectArray);
    }
  }

  /**
   * 显示插入文本意见对话框
   */
  private void showInsertTextDialog(TextView updateView, String lastInputText) {
    // One dialog serves both new and edited texts. A null updateView means a new text.
    View view = getLayoutInflater().inflate(R.layout.edit_insert_text_view, null);
    final EditText editText = (EditText) view.findViewById(R.id.edt_insert_text);
    editText.setText(lastInputText);

    // When editing, the target text must have font entries on this page. It does, because
    // rememberTextFont keys by the displayed page.
    int currentPage = readerView.getDisplayedViewIndex(); // 获取当前页数

    // 输入框内字体大小
    editText.setTextSize(
        (updateView != null
            // 修改当前View
            ? textFontScales.get(currentPage).get((int) updateView.getTag())
            // 新建View
            : fontSizePx)
            * pdfScale * scale);

    // Captured now, so the confirmed text goes to the page shown when the dialog opened.
    final LbPDFPageView pdfPageView = (LbPDFPageView) readerView.getDisplayedView();
    final SeekBar fontSizeSeekBar = (SeekBar) view.findViewById(R.id.sb_font_size);
    final TextView fontSizeTextView = (TextView) view.findViewById(R.id.tv_font_size);
    AlertDialog dialog = new AlertDialog.Builder(context).setTitle("插入文本").setView(view)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // The pending px size becomes the default, and the sp setting is saved. The new text
            // then gets that saved sp value.
            fontSizePx = pendingFontSizePx;
            // 缓存当前字体大小，下次弹窗时直接使用
            AppPrefs.setPdfFontSize(fontSizeSp);

            // -1, -1 is passed as the position. For an edit the old view's position is used
            // instead.
            addTextAnnotation(updateView, editText.getText().toString(), -1, -1, pdfPageView, fontSizePx,
                AppPrefs.getPdfFontSize());
          }

        }).setNegativeButton("取消", null).create();

    dialog.setCanceledOnTouchOutside(false);
    dialog.show();

    // Shows the edited text's sp setting, or the saved setting for a new text.
    fontSizeTextView.setText(
        updateView != null ?
            String.valueOf(textFontSizes.get(currentPage).get((int) updateView.getTag())) :
            String.valueOf(AppPrefs.getPdfFontSize()));

    // The bar runs 0..24 and maps to 12..36 sp, with progress equal to sp minus 12. A size of 16
    // sp puts it at 4.
    fontSizeSeekBar.setMax(FONT_SIZE_MAX - FONT_SIZE_MIN);
    // 与最小值差值，为固定值
    fontSizeSeekBar.setProgress(updateView != null
        ? textFontSizes.get(currentPage).get((int) updateView.getTag()) - FONT_SIZE_MIN : AppPrefs.getPdfFontSize() - FONT_SIZE_MIN);

    // Loading the edited text's size here means that confirming without moving the bar keeps its
    // size.
    if (updateView != null) {
      fontSizeSp = textFontSizes.get(currentPage).get((int) updateView.getTag());
      pendingFontSizePx = DensityUtil.spToPx(context, fontSizeSp);
    }

    // Example: progress 8 gives 20 sp, which is converted to px for the preview and the later
    // confirm, and the label shows 20.
    fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // 与最小值差值，为固定值
        fontSizeSp = progress + FONT_SIZE_MIN;
        // 转化为px
        pendingFontSizePx = DensityUtil.spToPx(context, fontSizeSp);
        // 放大缩小弹窗中的字体
        editText.setTextSize(pendingFontSizePx * pdfScale * scale);
        // 放大缩小弹窗中字体大小数字
        fontSizeTextView.setText(String.valueOf(fontSizeSp));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    // 延迟弹出输入法
    AppContext.getMainHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // Runs 100 ms after the dialog is shown: opens the keyboard for the field and puts the
        // caret after the prefilled text.
        DensityUtil.showKeyboard(context, editText);
        editText.setSelection(editText.getText().length());
      }
    }, 100);

    // 对话框关闭时收起输入法
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Hides the keyboard whichever way the dialog was closed.
        DensityUtil.hideSoftInput(PreviewPDFActivity.this);
      }
    });
  }

  /**
   * 显示添加签名对话框
   * @param mode
   */
  private void showAddSignatureDialog(AddSignatureDialog.DialogMode mode) {
    // This activity is the listener, so onSignatureDialogReady wires up the dialog's views.
    addSignatureDialog = AddSignatureDialog.newInstance(mode);
    addSignatureDialog.setOnSignatureDialogListener(this);
    addSignatureDialog.show(getSupportFragmentManager(), "addSignatureDialog");
  }

  @Override
  public void onSignatureDialogReady(AddSignatureDialog.DialogMode mode) {

    // The dialog's views are kept in fields so that showSignatureImage can update them after
    // SignatureActivity returns.
    TextView confirmBtn = addSignatureDialog.getConfirmButton();
    signatureLayout = addSignatureDialog.getSignButton();
    signatureImage = addSignatureDialog.getSignatureImageView();
    signatureHelpIcon = addSignatureDialog.getHelpButton();

    // 跳转到签名界面
    signatureLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The drawn signature comes back through onActivityResult, which handles request code 1
        // with result 100.
        SignatureActivity.start(PreviewPDFActivity.this);
        collectAddLog(
            ProjectLogService.joinWithArrow(ProjectLogService.MainTab.COLLABORATION.getLabel(),
                ProjectLogService.FunctionModule.SIGNATURE.getLabel()),
            ProjectLogService.OperationType.SIGNATURE_ADD.getLabel());
      }
    });

    // Captured when the dialog is ready, so the signature goes to the page shown at that time.
    final LbPDFPageView pdfPageView = (LbPDFPageView) readerView.getDisplayedView();
    confirmBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // While the add-signature button is still visible no image has been chosen, so the
        // signature is refused. showSignatureImage hides that button once an image is shown.
        if (addSignatureDialog != null && addSignatureDialog.getDialog().isShowing()
            && signatureLayout.getVisibility() == View.VISIBLE) {
          Toast.makeText(PreviewPDFActivity.this, "请添加一个签名", Toast.LENGTH_SHORT).show();
        } else {
          // Added at -1, -1 with the uuid from signInfo.
          addSignature(signInfo.signatureInfo.uuid, -1, -1, pdfPageView);
          Toast.makeText(PreviewPDFActivity.this, "签名添加成功", Toast.LENGTH_SHORT).show();
          if (addSignatureDialog != null && addSignatureDialog.getDialog().isShowing()) {
            addSignatureDialog.dismiss();
          }

          collectAddLog(
              ProjectLogService.joinWithArrow(ProjectLogService.MainTab.COLLABORATION.getLabel(),
                  ProjectLogService.FunctionModule.SIGNATURE.getLabel()),
              ProjectLogService.OperationType.SIGNATURE_APPLY.getLabel());
        }
      }
    });

    // 点击签名帮助图标，显示PopupWindow
    signatureHelpIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        collectAddLog(
            ProjectLogService.joinWithArrow(ProjectLogService.MainTab.COLLABORATION.getLabel(),
                ProjectLogService.FunctionModule.SIGNATURE.getLabel()),
            ProjectLogService.OperationType.SIGNATURE_HELP.getLabel());
        showSignatureHelp(signatureHelpIcon);
        // The help popup closes itself after 5 seconds.
        AppContext.getMainHandler().postDelayed(new Runnable() {
          @Override
          public void run() {
            dismissSignatureHelp();
          }
        }, 5000);
      }
    });

    // SIGNATURE_IAMGE is the mode used after a signature was fetched, so the existing image is
    // shown at once.
    if(mode == AddSignatureDialog.DialogMode.SIGNATURE_IAMGE) {
      showSignatureImage(signInfo.signatureInfo.uuid);
    }
  }

  /**
   * 显示签名帮助
   *
   * @param anchorView
   */
  private void showSignatureHelp(ImageView anchorView) {
    // A new popup is built on every call and replaces the reference in helpPopup.
    helpPopup = new PopupWindow();
    View view = LayoutInflater.from(context).inflate(R.layout.popup_addsignature_help, null, false);
    helpPopup.setContentView(view);
    helpPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    helpPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    helpPopup.setOutsideTouchable(true);
    helpPopup.setFocusable(true);
    // A transparent background is set together with outside touch and focus.
    helpPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
    // The content is measured first, because its width is needed for the offset.
    helpPopup.getContentView().measure(measureSpecOf(helpPopup.getWidth()), measureSpecOf(helpPopup.getHeight()));
    int xOffset = -helpPopup.getContentView().getMeasuredWidth();
    // Offsets are the full content width to the left and the anchor's height minus 5 dp upward.
    // Content 300 px wide with a 60 px anchor and 5 dp = 15 gives (-300, -45).
    int yOffset = -anchorView.getHeight() + DensityUtil.dp2px(this, 5);
    PopupWindowCompat.showAsDropDown(helpPopup, anchorView, xOffset, yOffset, Gravity.START);
  }

  private void dismissSignatureHelp() {
    if(helpPopup != null && helpPopup.isShowing()) {
      helpPopup.dismiss();
    }
  }

  /**
   * WRAP_CONTENT becomes an UNSPECIFIED spec so the view reports its natural size. Any other
   * length is taken as an exact pixel size.
   */
  private static int measureSpecOf(int length) {
    return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(length),
        length == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
  }

  @Override
  protected void onStart() {
    // Alerts are started and stopped with the activity's visibility, and skipped when the document
    // failed to open.
    if (core != null) {
      core.startAlerts();
    }
    super.onStart();
  }

  @Override
  protected void onStop() {
    if (core != null) {
      core.stopAlerts();
    }
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // core is cleared after destruction so that reader callbacks checking it return early.
    if (core != null) {
      core.onDestroy();
    }

    core = null;
    ProjDocDownloadMgr.Instance().removeObserver(this);
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key goes to onBackRequested. Every key, back included, returns false and super is
    // not called.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        onBackRequested();
        break;
      default:
        break;
    }
    // The return value is false for every key code.
    return false;
  }

  /**
   * 加载pdf文件
   *
   * @param path
   */
  private void loadPdf(String path) {
    // setupReaderView is called before the null check because it does nothing when core is null.
    core = openDocument(path);
    setupReaderView();
    if (core == null) {
      Toast.makeText(context, "无法打开该PDF文件", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    core.setOnPDFLoadCompleteListener(new MuPDFCore.OnPDFLoadCompleteListener() {

      @Override
      public void onLoadComplete() {
        // The load callback's UI work is posted to the main handler.
        AppContext.getMainHandler().post(new Runnable() {
          @Override
          public void run() {
            // A password-protected file cannot be shown; confirming the dialog closes the screen.
            if (core.needsPassword()) {
              new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.prompt_title))
                  .setMessage("该PDF已加密，无法查看！")
                  .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      finish();
                    }
                  })
                  .show()
                  .setCanceledOnTouchOutside(false);
            } else {
              // pdfScale is taken from page 0 only: unzoomed view width divided by raw width, e.g.
              // 1080 / 540 = 2.
              PointF rawSize = core.getPageRawSize(0);
              float rawWidth = rawSize.x;
              float rawHeight = rawSize.y;

              LbPDFPageView pdfPageView = (LbPDFPageView) readerView.getDisplayedView();

              int pdfWidth = (int) (pdfPageView.getWidth() / scale);
              int pdfHeight = (int) (pdfPageView.getHeight() / scale);

              float scaleWidth = pdfWidth / rawWidth;
              float scaleHeight = pdfHeight / rawHeight;

              pdfScale = scaleWidth;

              // 页次指示符
              pageIndicator = new TextView(context);
              // -2 is WRAP_CONTENT. The indicator sits under the top bar and is centered
              // horizontally.
              RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
              lp.addRule(RelativeLayout.BELOW, R.id.topbar_preview_pdf);
              lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

              pageIndicator.setLayoutParams(lp);
              pageIndicator.setBackgroundColor(Color.TRANSPARENT);
              pageIndicator.setText("1/" + core.countPages());
              pageIndicator.setPadding(DensityUtil.dp2px(context, 6), DensityUtil.dp2px(context, 2),
                  DensityUtil.dp2px(context, 6), DensityUtil.dp2px(context, 2));
              pageIndicator.setTextColor(getResources().getColor(R.color.common_main_txt_color));
              pageIndicator.setTextSize(16);
              rlyt.addView(pageIndicator);

              // Called last, after pdfScale and the page indicator exist, because drawing marks
              // and page changes use them.
              initEnterMode();
            }
          }
        });
      }

    });
  }

  /**
   * 请求签名图片
   */
  private void processSignature() {
    // The fetch result comes back as GetSignatureEvent.
    startJobWithBusyIndicator(new GetSignatureJob(""), "正在获取签名图片");
  }

  public void onEventMainThread(GetSignatureEvent event) {
    dismissBusyIndicator();

    // On success the fetched signature becomes signInfo and its image is shown. On failure the
    // dialog opens in add mode so the user can draw one.
    if (event.isSucc) {
      signInfo = event.result;
      showAddSignatureDialog(AddSignatureDialog.DialogMode.SIGNATURE_IAMGE);
    } else {
      showAddSignatureDialog(AddSignatureDialog.DialogMode.ADD_SIGNATURE);
    }
  }

  /**
   * Only a local entry edits without a server round trip. Every other entry type checks the
   * document out first.
   */
  private void enterEditMode(int enterType) {
    if (enterType == ENTER_TYPE_LOCAL) {
      enterEditing();
    } else {
      startJobWithBusyIndicator(new CheckOutJob(coid), "正在签出");
    }
  }

  public void onEventMainThread(CheckOutEvent event) {
    dismissBusyIndicator();

    if (event.isSucc) {
      enterEditing();
    } else {
      String errMsg = event.errMsg;
      // Error 1005 shows the error or a default message, and confirming broadcasts the coid to the
      // collaboration list. Any other error is shown as a toast and editing does not start.
      if (event.errCode == 1005) {
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.prompt_title))
            .setMessage(errMsg == null || errMsg.isEmpty() ? "当前协作不存在或已删除" : errMsg).setPositiveButton("确定",
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction("CollaborationFragment.broadcast_action");
                intent.putExtra("CollaborationFragment.broadcast_coid", coid);
                sendBroadcast(intent);
              }
            }).setCancelable(false).show();
      } else {
        Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Used both for discarding edits and for leaving the screen.
   */
  private void startJobWithBusyIndicatorCheckIn(boolean hasCollabModify) {
    startJobWithBusyIndicator(new CheckInJob(coid, hasCollabModify), "正在签入...");
  }

  public void onEventMainThread(CheckInEvent event) {
    dismissBusyIndicator();

    // On success the screen closes. On failure a dialog shows the message and confirming closes
    // the screen too.
    if (event.isSucc) {
      exitActivity();
    } else {
      new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.prompt_title))
          .setMessage(event.errMsg).setPositiveButton("确定", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      }).setCancelable(false).show();
    }
  }

  /**
   * Returns an empty list when nothing is to be submitted. Otherwise it returns one entry for this
   * document's uuid with every collected mark.
   */
  private List<CollaborationOperationEvent.CoOperationDocInfo> buildOperationDocs() {
    List<CollaborationOperationEvent.CoOperationDocInfo> docs = new ArrayList<>();

    List<CreateCollaborationEvent.CoDocModifyInfo> docModifys = collectModifys();
    if (!docModifys.isEmpty()) {
      CollaborationOperationEvent.CoOperationDocInfo doc = new CollaborationOperationEvent.CoOperationDocInfo();
      doc.uuid = docInfo.uuid;
      doc.modifys = collectModifys();
      docs.add(doc);
    }

    return docs;
  }

  /**
   * Copies the document's metadata. modifys is set only when there are marks, and is left unset
   * otherwise.
   */
  private CreateCollaborationEvent.CoCreateDocInfo buildCreateDocInfo() {
    CreateCollaborationEvent.CoCreateDocInfo doc = new CreateCollaborationEvent.CoCreateDocInfo();

    if (docInfo != null) {
      doc.md5 = docInfo.md5;
      doc.name = docInfo.name;
      doc.needSign = docInfo.needSign;
      doc.size = docInfo.size;
      doc.sourceType = docInfo.sourceType;
      doc.uuid = docInfo.uuid;
    }

    List<CollaborationOperationEvent.CoOperationDocInfo> docs = buildOperationDocs();
    if (!docs.isEmpty()) {
      doc.modifys = docs.get(0).modifys;
    }

    return doc;
  }

  private void submitCollaboration(int enterType, int operationType) {
    if (enterType == ENTER_TYPE_LOCAL) {
      // A local edit returns the built document info under the same key the launcher uses for
      // DocInfoShort, with result code RESULT_CANCELED.
      Intent data = new Intent();
      data.putExtra("PreviewPDFActivity.docInfoShort", buildCreateDocInfo());
      setResult(RESULT_CANCELED, data);
      finish();
    } else if (enterType == ENTER_TYPE_COLLABORATION) {
      CollaborationOperationEvent.DoCollaborationParam param = new CollaborationOperationEvent.DoCollaborationParam();
      // The third top bar button passes operation type 4.
      param.operationType = operationType;
      param.coid = coid;
      // 有意见或签名时提交，否则直接签入
      param.docs = buildOperationDocs();
      // With marks present the user confirms before CollaborationOperationJob runs. With none the
      // document is checked in directly. In both cases the log is sent right away with the 0 to 3
      // change type, because buildOperationDocs never returns null.
      if (!param.docs.isEmpty()) {
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.prompt_title))
            .setMessage("提交后不能修改，是否继续？")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                startJobWithBusyIndicator(new CollaborationOperationJob(param), "正在提交...");
              }
            })
            .setNegativeButton("取消", null)
            .show()
            .setCanceledOnTouchOutside(true);
      } else {
        startJobWithBusyIndicator(new CheckInJob(coid, true), "正在签入...");
      }

      // 按提交的意见和签名类型记录日志
      if (param.docs != null)
        collectLog(modifyChangeType(param.docs));
    }
  }

  public void onEventMainThread(CollaborationOperationEvent.DoCollaborationResult result) {
    dismissBusyIndicator();

    if (result.isSucc) {
      // Result code 11 tells the caller the submission succeeded.
      this.setResult(11);
      exitActivity();
    } else {
      // A network type of -1 shows the error as a toast and keeps the screen open. Otherwise a
      // dialog is shown and confirming closes the screen.
      if (DeviceUtil.getNetworkType(this) == -1) {
        Toast.makeText(this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
      } else {
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.prompt_title))
            .setMessage(result.errMsg).setPositiveButton("确定", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        }).setCancelable(false).show();
      }
    }
  }

  private void enterEditing() {
    editing = true;
    // The flag is mirrored into the inherited isEdit field.
    isEdit = editing;

    // From now on the third top-bar button submits, through the editing branch of its listener.
    topBar.setThirdBtnUI(R.drawable.topbar_complete_selector);

    // The toolbar is shown at the bottom only once, even if this runs again.
    if (!toolbar.isShowing()) {
      toolbar.showAtLocation(readerView, Gravity.BOTTOM, 0, 0);
    }
  }

  /**
   * Passed between screens as a Serializable extra. sourceType values 2, 3 and 4 select different
   * buttons and download fields here.
   */
  public static class DocInfoShort implements java.io.Serializable {
    public String name; //名字
    public String uuid; //文档uuid
    public String md5; //md5
    public boolean needSign; //是否需要签名
    public int sourceType; //来源类型
    public long size; //doc大小
    public String docId; //文档ID
    public long ppid;//项目ID
  }


  /**
   * Runs InitPDFInfoJob on its own event bus, then starts the activity with the results as extras.
   * A requestCode of -1 means a plain startActivity.
   */
  public static class PreviewLauncher {
    private int requestCode = -1;
    private LbBaseActivity activity;
    private int enterType;
    private DocInfoShort docInfo;
    private String coid;
    private CreateCollaborationEvent.CoCreateDocInfo localEditInfo;
    private EventBus eventBus;
    private int isSign;

    public PreviewLauncher(int requestCode, LbBaseActivity activity, int enterType, DocInfoShort docInfo, String coid,
                           CreateCollaborationEvent.CoCreateDocInfo localEditInfo) {
      this.activity = activity;
      this.enterType = enterType;
      this.docInfo = docInfo;
      this.coid = coid;

      // A new bus instance per launcher, so the init result reaches only this launcher.
      this.eventBus = EventBus.builder().build();

      this.requestCode = requestCode;
      this.localEditInfo = localEditInfo;
    }

    /**
     * Leaves coid null, isSign 0 and requestCode -1.
     */
    public PreviewLauncher(LbBaseActivity activity, int enterType, DocInfoShort docInfo) {
      this.activity = activity;
      this.enterType = enterType;
      this.docInfo = docInfo;

      this.eventBus = EventBus.builder().build();
    }

    /**
     * requestCode stays -1, so the activity is started without expecting a result.
     */
    public PreviewLauncher(LbBaseActivity activity, int enterType, DocInfoShort docInfo, String coid, int isSign) {
      this.activity = activity;
      this.enterType = enterType;
      this.docInfo = docInfo;
      this.coid = coid;
      this.isSign = isSign;
      eventBus = EventBus.builder().build();
    }

    private void start(int enterType) {
      // Registration is undone in the result handler or when the busy indicator is cancelled.
      eventBus.register(this);

      InitPDFInfoEvent.Arg arg = new InitPDFInfoEvent.Arg();
      arg.coid = coid;
      arg.pdfName = docInfo.name;
      arg.pdfUuid = docInfo.uuid;
      arg.userProDocDir = StorageHelper.getProjectDocsPath();
      arg.limitArg = AppHelper.buildSizeLimitParam("资料文件", true);

      // Only a collaboration entry asks the job to fetch the server's marks.
      if (enterType == ENTER_TYPE_COLLABORATION) {
        arg.shouldGetModify = true;
      }

      InitPDFInfoJob job = new InitPDFInfoJob(arg);
      job.setEventBus(eventBus);
      AppContext.getJobManager().addJobInBackground(job);

      // Cancelling the busy indicator unregisters the launcher, so a late result is ignored.
      activity.showBusyIndicator("正在初始化数据", new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          eventBus.unregister(PreviewLauncher.this);
        }
      });
    }

    public void onEventMainThread(InitPDFInfoEvent event) {
      // Unregistered first, so each launcher handles exactly one result.
      eventBus.unregister(this);
      activity.dismissBusyIndicator();

      if (event.isSucc) {
        Intent intent = new Intent(activity, PreviewPDFActivity.class);
        intent.putExtra("enter_type_key", enterType);
        // The name from the job replaces the caller's name before it is passed on.
        docInfo.name = event.result.pdfName;
        intent.putExtra("PreviewPDFActivity.docInfoShort", docInfo);
        intent.putExtra("key_coid_extra", coid);

        // When the job returned no marks the extra is not set, and the activity reads null.
        if (event.result.coDocModifyResult != null)
          intent.putExtra("key_pdf_info", (Serializable) event.result.coDocModifyResult);

        intent.putExtra("key_sign_info", event.result.signInfo);
        intent.putExtra("key_edit_info_local", localEditInfo);
        intent.putExtra("is_co_dedail_enter", enterType == ENTER_TYPE_COLLABORATION);
        intent.putExtra("key_is_sign", isSign);
        intent.putExtra("key_uuid_paths", (Serializable)event.result.pathCache);
        // -1 means no result is expected.
        if (requestCode == -1)
          activity.startActivity(intent);
        else
          activity.startActivityForResult(intent, requestCode);
      } else {
        // Errors already handled elsewhere are not shown again. An empty message falls back to a
        // default text.
        if (!event.isExceptionHandled) {
          Toast.makeText(activity, TextUtils.isEmpty(event.errMsg) ? "网络错误" : event.errMsg, Toast.LENGTH_SHORT)
              .show();
        }
      }
    }

  }

  /**
   * Uses requestCode -1 and no local edit info.
   */
  public static void launch(LbBaseActivity activity, int enterType, DocInfoShort docInfo, String coid, int isSign) {
    new PreviewLauncher(activity, enterType, docInfo, coid, isSign).start(enterType);
  }

  /**
   * The caller receives the local edits in onActivityResult under this request code.
   */
  public static void launchForEdit(int requestCode, LbBaseActivity activity, int enterType, DocInfoShort docInfo,
                                   String coid, CreateCollaborationEvent.CoCreateDocInfo localEditInfo) {
    new PreviewLauncher(requestCode, activity, enterType, docInfo, coid, localEditInfo).start(enterType);
  }

  /**
   * Starts with no coid, and isSign is 0.
   */
  public static void launchSimple(LbBaseActivity activity, int enterType, DocInfoShort docInfo) {
    new PreviewLauncher(activity, enterType, docInfo).start(enterType);
  }

  @Override
  protected boolean shouldRegisterEventBus() {
    return true;
  }

  private void showSignatureImage(String signatureUuid) {
    // Does nothing until the signature dialog's views are bound. Hiding the add button is what
    // lets the confirm button accept the signature.
    if(signatureLayout != null && signatureImage != null && signatureHelpIcon != null) {
      signatureLayout.setVisibility(View.GONE);
      signatureImage.setVisibility(View.VISIBLE);
      signatureHelpIcon.setVisibility(View.VISIBLE);

      // The image is stretched to the view, cached in memory and on disk, and decoded as RGB_565.
      DisplayImageOptions imgOptions = new DisplayImageOptions.Builder()
          .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
          .cacheInMemory(true)
          .cacheOnDisk(true)
          .considerExifParams(true)
          .bitmapConfig(Bitmap.Config.RGB_565)
          .build();
      //签名图片
      ImageLoaderHelper.getInstance().displayImage(signatureUuid, signatureImage, imgOptions);
    }
  }

  /**
   * 0-无，1-仅意见，2-仅签名，3-签名和意见
   *
   * @param docs
   * @return
   */
  private int modifyChangeType(List<CollaborationOperationEvent.CoOperationDocInfo> docs) {
    // Example: for [text, signature, text] both flags are set after the second entry, and the
    // third iteration returns 3. An empty list returns 0.
    boolean typeSign = false;
    boolean typeText = false;

    for (CollaborationOperationEvent.CoOperationDocInfo doc : docs) {
      for (CreateCollaborationEvent.CoDocModifyInfo modifyInfo : doc.modifys) {
        // Returns as soon as both kinds have been seen; otherwise the flags are combined after the
        // loops.
        if (typeText && typeSign) {
          return 3;
        }

        if (modifyInfo.type == 1) {
          typeSign = true;
        }

        if (modifyInfo.type == 2) {
          typeText = true;
        }
      }
    }

    if (typeText && !typeSign) {
      return 1;
    } else if (!typeText && typeSign) {
      return 2;
    } else if (!typeText && !typeSign) {
      return 0;
    } else {
      return 3;
    }
  }

  /**
   * 比较文档里的意见对象是否有变化
   *
   * @param old
   * @param now
   * @return
   */
  private boolean hasModifysChanged(List<CreateCollaborationEvent.CoDocModifyInfo> old, List<CreateCollaborationEvent.CoDocModifyInfo> now) {
    // With no old list the result is whether anything exists now. Lists of different length are
    // always a change.
    if (old == null) {
      return !now.isEmpty();
    }

    if (old.size() != now.size()) {
      return true;
    }

    // Counts matching pairs using CoDocModifyInfo.equals, and reports no change only when the
    // count equals the list size. With two equal entries on each side the count is 4 against a
    // size of 2, so a change is reported.
    int i = 0;
    for (CreateCollaborationEvent.CoDocModifyInfo oldModify : now) {
      for (CreateCollaborationEvent.CoDocModifyInfo nowModify : old) {
        if (oldModify.equals(nowModify)) {
          i++;
        }
      }
    }
    if (i == old.size()) {
      return false;
    } else {
      return true;
    }
  }


  /**
   * Builds a download record from the document info and hands it to the shared download manager.
   */
  private void downloadDocument(PreviewPDFActivity.DocInfoShort docInfoShort) {
    DownloadRecord.ProjDocAttr proDocAttr = new DownloadRecord.ProjDocAttr();
    proDocAttr.FileUUID = docInfoShort.uuid;
    // Names with an extension are split into base name and extension. Others keep the full name
    // with no extension.
    if (FileUtil.getFileExtension(docInfoShort.name) != null) {
      proDocAttr.FileName = FileUtil.getFileNameWithoutExtension(docInfoShort.name);
      proDocAttr.FileExt = FileUtil.getFileExtension(docInfoShort.name);
    } else {
      proDocAttr.FileName = docInfoShort.name;
    }

    // Sources 3 and 4 use the uuid as the document id and stamp the current time. Any other source
    // uses docId.
    if (docInfoShort.sourceType == 3 || docInfoShort.sourceType == 4) {
      proDocAttr.weaveTime = "" + TimeFormatUtils.formatTime(System.currentTimeMillis());
      proDocAttr.DocID = docInfoShort.uuid;
    } else {
      proDocAttr.DocID = docInfoShort.docId;
    }

    // A ppid of 0 falls back to -1, the project whose download record initView sets up.
    if(docInfoShort.ppid != 0) {
      proDocAttr.ProjID = docInfoShort.ppid;
    } else {
      proDocAttr.ProjID = -1L;
    }

    // A non-null return from startDownload counts as started. The toast appears only when the
    // document's status value is other than 1.
    boolean downloadSuccess = ProjDocDownloadMgr.Instance().startDownload(proDocAttr) != null;

    if (downloadSuccess && ProjDocUtils.getDocStatus(proDocAttr.DocID).value() != 1) {
      Toast.makeText(this, "文件正在后台保存中，请稍后...", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The download callbacks are left empty; this activity reacts to none of them.
   */
  @Override
  public void OnStart(String s) {

  }

  @Override
  public void onProgress(String s, int i) {

  }

  @Override
  public void OnStop(String s) {

  }

  @Override
  public void OnCancle(String s) {

  }

  @Override
  public void onFailed(String s, String s1) {

  }

  @Override
  public void onSuccess(String s) {

  }

  @Override
  public void onDownloadCountChanged(int size) {

  }

  /**
   * Wraps the change type in a join point and passes it to the collaboration log group.
   */
  private void collectLog(int type) {
    JoinPoint joinPoint = Factory.makeJP(JP_COLLECT_LOG, this, this, Conversions.intObject(type));
        CollaborationLogGroup.getInstance().logApprove(joinPoint, type);
  }

  /**
   * Both descriptors are filled by the static initializer before any instance exists.
   */
  private static JoinPoint.StaticPart JP_COLLECT_LOG;
  private static JoinPoint.StaticPart JP_COLLECT_ADD_LOG;

  static {
    // Runs once when the class loads.
    initJoinPoints();
  }

  /**
   * Only request code 1 with result 100 and non-null data is handled. Everything else is passed to
   * super and ignored here.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if(data != null) {
      // The returned picture_uuid replaces any fetched signature, and its image is shown in the
      // open dialog.
      if (requestCode == 1 && resultCode == 100) {
        String signatureUuid = data.getStringExtra("picture_uuid");
        signInfo = new GetSignatureEvent.SignInfo();
        signInfo.signatureInfo = new GetSignatureEvent.SignatureInfo();
        signInfo.signatureInfo.uuid = signatureUuid;
        showSignatureImage(signInfo.signatureInfo.uuid);
      }
    }
  }
  /**
   * Fills the two static join point descriptors used by collectLog and collectAddLog, each
   * describing the execution of that private method with its parameter types and names.
   */
  private static void initJoinPoints() {
    Factory factory = new Factory("PreviewPDFActivity.java", PreviewPDFActivity.class);

    JP_COLLECT_LOG = factory.makeSJP("method-execution",
        factory.makeMethodSig("2", "collectLog",
            "com.selroria.bimview4phone.ui.activity.PreviewPDFActivity", "int", "type" , "", "void"), 1817);

    JP_COLLECT_ADD_LOG = factory.makeSJP("method-execution",
        factory.makeMethodSig("2", "collectAddLog",
            "com.selroria.bimview4phone.ui.activity.PreviewPDFActivity", "java.lang.String:java.lang.String",
            "functionGroup:function", "", "void"), 1833);
  }

  /**
   * Wraps both labels in a join point and passes them to the signature log singleton.
   */
  private void collectAddLog(String functionGroup, String function) {
    JoinPoint joinPoint = Factory.makeJP(JP_COLLECT_ADD_LOG, this, this, functionGroup, function);
    SignatureLog.getInstance().logSignature(joinPoint, functionGroup, function);
  }
}
