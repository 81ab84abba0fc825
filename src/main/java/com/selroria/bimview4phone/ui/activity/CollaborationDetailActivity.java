/*
 * Shows one collaboration record in a web view and turns the page's actions into native screens.
 * The record arrives as a serialized info object in the launching intent. The page signals actions
 * by loading URLs that carry a "param=" JSON payload: shouldOverrideUrlLoading parses it into
 * WebActionParams and handleWebAction dispatches it, first fetching location info through a job
 * when the action needs it. The top bar's third button opens the options menu in detail mode and
 * saves in edit mode; edit mode starts with a check-out job and ends with a check-in or a save,
 * and their results come back as main-thread events. Bound drawings are downloaded through the
 * shared download manager, with this activity as a temporary observer, and the result set on
 * finishing tells the caller whether to refresh, remove or update its entry.
 */
package com.selroria.bimview4phone.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.config.TroubleConfig;
import com.selroria.bimview4phone.events.CheckInEvent;
import com.selroria.bimview4phone.events.CheckOutEvent;
import com.selroria.bimview4phone.events.CollaborationOperationEvent;
import com.selroria.bimview4phone.events.DeleteCoEvent;
import com.selroria.bimview4phone.events.GetCooperationTypeEvent;
import com.selroria.bimview4phone.events.GetLocationInfoEvent;
import com.selroria.bimview4phone.helper.DocOpenHelper;
import com.selroria.bimview4phone.jobs.CheckInJob;
import com.selroria.bimview4phone.jobs.CheckOutJob;
import com.selroria.bimview4phone.jobs.CollaborationOperationJob;
import com.selroria.bimview4phone.jobs.DeleteCoJob;
import com.selroria.bimview4phone.jobs.GetLocationInfoJob;
import com.selroria.bimview4phone.logaspectj.CollaborationLogGroup;
import com.selroria.bimview4phone.network.share.CoDetailShare;
import com.selroria.lbcommon.ui.previewphoto.PhotoItem;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCache;
import com.selroria.lbcommon.ui.view.LubanWebView;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.dynamicstate.DynamicStateManager;
import com.selroria.libmodulebridge.module.service.IDrawingService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.common.AppStrings;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.DeviceUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mobileui.widget.BusyIndicator;
import com.selroria.mylubancommon.commondata.CompTypeBean;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.IProjDocDownloadObserver;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.activity.PreviewPhotoActivity;
import com.selroria.mylubancommon.ui.view.MylubanWebView;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.mylubancommon.util.FileTypeUtils;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协作详情页面
 */
public class CollaborationDetailActivity extends MyLubanBaseActivity implements IProjDocDownloadObserver {

    /**
     * 原生详情传入的协作信息
     */
    public static final String BV_COLLABORATION_INFO = "CollaborationDetailActivity.BVCollaborationInfo";
    /**
     * 构件类型列表
     */
    public static final String CO_COMP_TYPES = "CollaborationDetailActivity.comType";
    /**
     * 批量构件handle列表
     */
    public static final String CO_COMP_LIST = "CollaborationDetailActivity.comList";
    /**
     * Extra key under which the bind result's productId is passed when the graph screen is opened
     * from this page.
     */
    public static final String PROJ_DUCID = "proj_ducid";
    /**
     * 楼层
     */
    public static final String MODEL_FLOOR = "model_floor";
    /**
     * 进入graph的标记
     */
    public static final String IS_CO_DETAIL_ENTER = "is_codetail_enter";
    /**
     * 回传问题整改状态
     */
    public static final String PROBLEM_RECTIFY_STATUS = "CollaborationDetailActivity.problemRectifyStatus";
    /**
     * 为1时需要刷新协作列表
     */
    public static final String RELOAD_CO_DETAIL_OR_REFRESH_CO_LIST = "CollaborationDetailActivity.reloadCoDetailOrRefreshCoList";


    /**
     * Static descriptions of the two collectLog overloads. They are built once in the static
     * initializer and reused for every join point that collectLog hands to the log group.
     */
    private static JoinPoint.StaticPart collectTypeLogPart; // CollaborationDetailActivity.java:1273
    private static JoinPoint.StaticPart collectFunctionLogPart; // CollaborationDetailActivity.java:1276

    /**
     * DETAIL_MODE shows the read-only page with the options menu. EDIT_MODE is entered only when
     * an edit page finishes loading; it switches the third button to save and the back key to
     * check-in.
     */
    private enum ViewMode {
        DETAIL_MODE, EDIT_MODE
    }

    /**
     * Set from the loaded URL in onPageFinished and reset to DETAIL_MODE by check-in results, save
     * results and the save-error dialog. handleBack and the third button both branch on it.
     */
    private ViewMode mode = ViewMode.DETAIL_MODE;

    private TopBar topBar;
    private MylubanWebView webView;

    /**
     * Detail page address from the launch info. Every reload after an operation, save or check-in
     * goes back to this address, never to the edit page.
     */
    private String url;
    private String coId;
    /**
     * Copied from the launch info. signState is compared against 0 and 1 when menu options are
     * picked, and it becomes 1 after any successful pass, reject or end operation.
     */
    private boolean isCollaborator;
    private boolean isCreator;
    private int signState;
    /**
     * Starts as the launch status and is replaced by a rectify status returned from the add-update
     * screen. It is what openWithRectifyStatus receives, while isStatusClosed reads
     * collaborationInfo.status instead.
     */
    private String status;

    /**
     * Time at which bindView ran. handleBack uses it to delay closing when back comes within 1500
     * ms of opening.
     */
    private long openTime;

    private CollaborationEntity.BVCollaborationInfo collaborationInfo;
    /**
     * Last action parsed from a page URL. It is kept so the CoBindResult event can replay it once
     * bindResult has been fetched.
     */
    private WebActionParams pendingAction;
    /**
     * Cached location info for this record, fetched lazily by loadLocationInfo. It is cleared
     * every time the detail page finishes loading, so the first action after a reload fetches it
     * again.
     */
    private GetLocationInfoEvent.CoBindResult bindResult;
    /**
     * Attachment found for the latest optType 2 action, or null when its uuid matched nothing.
     */
    private GetLocationInfoEvent.CoFileDocInfo fileDocInfo;

    /**
     * 最新打开详情的协作是否需要被刷新
     */
    private boolean isRefresh = false;
    /**
     * 该协作是否已被删除
     */
    private boolean isDeleted = false;
    /**
     * 该协作是否有编辑过
     */
    private boolean isEdited = false;

    /**
     * Title reported by the page through optType 8. It is applied to the top bar only after a
     * successful save.
     */
    private String pageTitle;

    /**
     * Shown while the edit page is being saved and dismissed only by the optType 9 save result.
     * Its cancel listener does nothing.
     */
    private BusyIndicator loadingDialog;

    /**
     * Operation codes that submitOperation sends to the server; the menu in this class sends Pass,
     * Reject and Done.
     */
    public enum CoAction {
        Launch(1),          // 发起
        View(2),            // 查看
        Add(3),             // 添加
        Sign(4),            // 签收
        Signature(5),       // 签名
        Pass(6),            // 通过
        Reject(7),          // 拒绝
        Done(8),            // 结束
        ;

        private int code;

        CoAction(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Created and initialized in onCreate, used by shareCo and released in onDestroy.
     */
    private com.selroria.bimview4phone.network.share.CoDetailShare share;

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and routed to handleBack, so leaving edit mode goes
        // through check-in instead of closing the activity. Other keys keep the default handling.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down the web view and the share helper, then unregisters the download observer,
        // which openDwg and openDwgPage may have left registered while a download was still
        // running.
        webView.destroy();
        share.releaseShare();
        ProjDocDownloadMgr.Instance().removeObserver(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Lollipop on, the window paints the status bar in the top bar colour.
        // FLAG_TRANSLUCENT_STATUS has to be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, or
        // setStatusBarColor has no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.common_top_color));
        }

        this.share = new com.selroria.bimview4phone.network.share.CoDetailShare();
        this.share.init(this);
    }

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_collaboration_detail);

        openTime = System.currentTimeMillis();

        // The launch intent must carry the info under BV_COLLABORATION_INFO. The next line already
        // dereferences it, so a missing extra fails here.
        collaborationInfo = (CollaborationEntity.BVCollaborationInfo) getIntent().getSerializableExtra(BV_COLLABORATION_INFO);
        coId = collaborationInfo.coid;
        isCollaborator = collaborationInfo.isCollaborator;
        isCreator = collaborationInfo.isCreator;
        signState = collaborationInfo.isSign;
        url = collaborationInfo.url;

        topBar = (TopBar) getViewById(R.id.topbar_collaboration_detail);
        webView = (MylubanWebView) getViewById(R.id.wv_collaboration_detail);

        status = collaborationInfo.status;

        loadingDialog = new BusyIndicator(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView() {
        // Only the back button is set up here. onPageFinished fills the third button once it knows
        // which page has loaded.
        topBar.init(R.drawable.topbar_back_selector, -1, -1, collaborationInfo.name, R.drawable.topbar_bg2);
        topBar.refresh();
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                handleBack();
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                // In detail mode the button opens the options list. In edit mode it saves the
                // page.
                switch (mode) {
                    case DETAIL_MODE:
                        // The labels come from the array chosen by getOptionsArrayRes and are
                        // matched by their text. An entry whose text is not one of these cases
                        // does nothing when tapped.
                        new AlertDialog.Builder(CollaborationDetailActivity.this).setItems(
                                getOptionsArrayRes(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (getOptionLabels()[which]) {
                                            case "编辑":
                                                isEdit = true;
                                                // Editing starts by checking the record out. The
                                                // page switches to edit only when the CheckOutEvent
                                                // reports success.
                                                checkOut();

                                                break;
                                            case "通过":
                                                // isRefresh is set as soon as the option is chosen,
                                                // even if the confirm dialog is then cancelled, so
                                                // the caller is still told to refresh.
                                                isRefresh = true;
                                                showConfirmDialog("提交后不能再修改，确认通过？", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Pass sends code 6. The log entry is written right
                                                        // after the job starts, whatever the job's result
                                                        // turns out to be.
                                                        submitOperation(CoAction.Pass.getCode());
                                                        collectLog(2);
                                                    }
                                                });
                                                break;
                                            case "拒绝":
                                                isRefresh = true;
                                                showConfirmDialog("提交后不能再修改，确认拒绝？", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        submitOperation(CoAction.Reject.getCode());
                                                        collectLog(3);
                                                    }
                                                });
                                                break;
                                            case "结束":
                                                isRefresh = true;
                                                showConfirmDialog("结束后不能再修改，是否继续？", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        submitOperation(CoAction.Done.getCode());
                                                        collectLog(4);
                                                    }
                                                });
                                                break;
                                            case "分享":
                                                shareCo();

                                                collectLog(5);
                                                break;
                                            case "添加更新":
                                                // Adding an update needs either the add-update or
                                                // the manage permission. An open, unsigned record of
                                                // the rectify type goes to the rectify variant with
                                                // the current status. Any other record opens
                                                // AddUpdateActivity under request code 11, and
                                                // onActivityResult handles its result.
                                                if (!FeaturePermission.getInstance().hasPermission("添加更新") && !FeaturePermission.getInstance().hasPermission("管理协作")) {
                                                    FeaturePermission.getInstance().showNoPermissionDialog((Context) CollaborationDetailActivity.this, "添加更新");
                                                } else if (isRectifyType(collaborationInfo.typeId) && !isStatusClosed() && signState != 1) {
                                                    AddUpdateActivity.openWithRectifyStatus(CollaborationDetailActivity.this, coId, status);
                                                } else {
                                                    Intent intent = new Intent(CollaborationDetailActivity.this, AddUpdateActivity.class);
                                                    intent.putExtra("CollaborationFragment.coid", coId);
                                                    startActivityForResult(intent, 11);
                                                }

                                                break;
                                            case "删除":
                                                // Collaborators and creators may always delete;
                                                // anyone else needs the delete-others permission.
                                                if (!(isCollaborator || isCreator) && !FeaturePermission.getInstance().hasPermission("删除他人协作")) {
                                                    FeaturePermission.getInstance().showNoPermissionDialog((Context) CollaborationDetailActivity.this, "删除他人协作");
                                                } else {
                                                    confirmDelete();
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }).show().setCanceledOnTouchOutside(true);
                        break;
                    case EDIT_MODE:
                        isEdit = false;
                        // Asks the page to commit its title and then save. The busy dialog shown
                        // next stays up until the optType 9 branch of handleWebAction dismisses
                        // it.
                        webView.callJs("coEditTitle()");
                        webView.callJs("coEditSave('1')");

                        loadingDialog.show("正在提交...", new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });

                        DensityUtil.hideSoftInput(CollaborationDetailActivity.this);

                        collectLog(ProjectLogService.OperationType.EDIT_CO.getLabel());
                        break;
                    default:
                        break;
                }
            }
        });


        webView.setWebViewClient(new MylubanWebView.MylubanWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL that carries a parseable action is consumed here instead of being
                // loaded. Other URLs keep the decision of the base client.
                boolean shouldOverrideUrlLoading = super.shouldOverrideUrlLoading(view, url);

                String selectUrl = null;
                try {
                    // The URL is percent-decoded before parsing so that an encoded JSON payload
                    // can be read. utf-8 is a charset every Java platform must support, so the
                    // catch is not expected to run.
                    selectUrl = URLDecoder.decode(url, "utf-8");
                    pendingAction = parseActionUrl(selectUrl);
                    if (pendingAction != null) {
                        // Actions 8, 9 and 10 (title, save result and error) don't need location
                        // info. Any other action with no cached bindResult triggers
                        // loadLocationInfo, and the CoBindResult event later replays
                        // pendingAction. With a cached result the action runs at once.
                        if (bindResult == null && pendingAction.optType != 8 && pendingAction.optType != 9 && pendingAction.optType != 10) {
                            loadLocationInfo();
                        } else {
                            handleWebAction(pendingAction);
                        }

                        shouldOverrideUrlLoading = true;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return shouldOverrideUrlLoading;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The third button is set to -1 while a page loads. onPageFinished restores it
                // only after a successful load, so no menu or save can start against a page that
                // is still loading.
                topBar.setThirdBtnUI(-1);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only successful loads change the mode. The detail page clears bindResult so
                // location data is fetched again after any change; the edit page keeps it. A URL
                // that contains neither marker leaves the mode and the button as they were.
                if (view instanceof LubanWebView && !(((LubanWebView) view).isLoadError())) {

                    if (url.contains("coopdetail")) {
                        topBar.setThirdBtnUI(R.drawable.topbar_more_selector);
                        mode = ViewMode.DETAIL_MODE;
                        bindResult = null;
                    } else if (url.contains("editdetail")) {
                        topBar.setThirdBtnUI(R.drawable.topbar_complete_selector);
                        mode = ViewMode.EDIT_MODE;
                    }
                }
            }
        });

        webView.reloadPage(url);
    }

    /**
     * Only the add-update request (11) that returns result 11 is handled. The detail page is
     * reloaded whether or not data came back.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11
                && resultCode == 11) {
            if (data != null) {
                // A returned rectify status replaces status, which the next rectify launch from
                // the menu then receives.
                String resultStatus = data.getStringExtra(PROBLEM_RECTIFY_STATUS);
                if (resultStatus != null) {
                    status = resultStatus;

                }

                // Reload type 1 means an update was added, so the list is marked for refresh. Any
                // other value only leads to the page reload below.
                int reloadType = data.getIntExtra(RELOAD_CO_DETAIL_OR_REFRESH_CO_LIST, 0);
                if (reloadType == 1) {
                    //用户在添加跟新页发起添加跟新操作 会返回重新加载
                    markListRefresh();
                }
            }
            if (url != null) {
                webView.reloadPage(url);
            }
        }
    }

    /**
     * In detail mode the activity closes with its result flags. When back comes within 1500 ms of
     * bindView, closing is posted 800 ms later: back at 600 ms closes at about 1400 ms. In edit
     * mode it checks the record in and reloads the detail page without calling the page's save,
     * and the activity stays open.
     */
    private void handleBack() {
        switch (mode) {
            case DETAIL_MODE:
                if (System.currentTimeMillis() - openTime < 1500) {
                    AppContext.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishWithResult();
                        }
                    }, 800);
                } else {
                    finishWithResult();
                }

                break;
            case EDIT_MODE:
                isEdit = false;
                checkIn(true);

                break;
            default:
                break;
        }
    }

    /**
     * Result code 102 carries three flags: coIsRefresh once pass, reject or end has been chosen,
     * coIsDeleted after a successful delete, and coIsEdit after a successful save. Each place in
     * this class that closes the activity goes through here.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("coIsRefresh", isRefresh);
        data.putExtra("coIsDeleted", isDeleted);
        data.putExtra("coIsEdit", isEdited);

        setResult(102, data);
        finish();
    }

    /**
     * Signals a refresh through the shared AppState flag instead of the activity result. It is set
     * after a successful operation, a successful save, or an add-update that returns reload flag
     * 1.
     */
    private void markListRefresh() {
        AppState.getInstance().needRefresh = true;
    }

    /**
     * Looks the type id up in the cached types from TroubleConfig and returns true only when the
     * matching type's name is the rectify name. With no cached list or no match it returns false;
     * the first entry with that id wins.
     */
    private boolean isRectifyType(String coTypeId) {
        boolean isRectifyType = false;

        List<GetCooperationTypeEvent.CoTypeVo> coTypeList = TroubleConfig.getInstance().coTypes;
        GetCooperationTypeEvent.CoTypeVo coTypeVo = null;
        if (coTypeList != null) {
            for (GetCooperationTypeEvent.CoTypeVo coType : coTypeList) {
                if (coType.typeId.equals(coTypeId)) {
                    coTypeVo = coType;
                    break;
                }
            }
        }

        if (coTypeVo != null) {
            switch (coTypeVo.name) {
                case "问题整改":
                    isRectifyType = true;
                    break;
                default:
                    break;
            }
        }

        return isRectifyType;
    }

    /**
     * A record counts as closed when it is ended, passed or rejected, or when there is no info at
     * all. The status is read from the launch info, so a status returned by the add-update screen
     * does not change this answer.
     */
    private boolean isStatusClosed() {
        return collaborationInfo == null
                || collaborationInfo.status.equals("已结束")
                || collaborationInfo.status.equals("已通过")
                || collaborationInfo.status.equals("已拒绝");
    }

    /**
     * Picks the option array the menu shows. Closed or already signed records get
     * co_optType_irresponsible_unSign. Otherwise the manage permission gets responsible_sign;
     * collaborators get responsible_sign when signState is 0 and responsible_unSign otherwise;
     * anyone else gets irresponsible_sign or irresponsible_unSign by the same test. Example: an
     * open record with signState 0, seen by a non-collaborator without the manage permission, gets
     * irresponsible_sign.
     */
    private int getOptionsArrayRes() {
        int optionsId = R.array.co_optType_responsible_sign;
        if (isStatusClosed() || signState == 1) {
            optionsId = R.array.co_optType_irresponsible_unSign;
        } else if (FeaturePermission.getInstance().hasPermission("管理协作")) {
            optionsId = R.array.co_optType_responsible_sign;
        } else if (isCollaborator) {
            if (signState == 0) optionsId = R.array.co_optType_responsible_sign;
            else optionsId = R.array.co_optType_responsible_unSign;
        } else {
            if (signState == 0) optionsId = R.array.co_optType_irresponsible_sign;
            else optionsId = R.array.co_optType_irresponsible_unSign;
        }
        return optionsId;
    }

    /**
     * Built from the same resource choice as the dialog items, so the index of the tapped item
     * maps to the label at that index.
     */
    private String[] getOptionLabels() {
        return getResources().getStringArray(getOptionsArrayRes());
    }

    /**
     * Fields decoded from one action URL. Fields missing from the JSON keep Java defaults: null, 0
     * or false.
     */
    class WebActionParams {
        public int optType;
        public String coId;
        public String fileUuid;
        public boolean isPreview;
        public int index;
        public String title;
        public boolean isSuccess;
        public String message;
        public boolean isException;
    }

    /**
     * Takes the text after the first "param=" and before any later occurrence, and parses it as
     * JSON. No "param=" gives null without parsing. optType is required: if it is missing, or the
     * JSON is malformed, the error is logged and null is returned. Example:
     * "...?param={"optType":6,"fileUUID":"u1"}" yields optType 6 and fileUuid u1, with index 0 and
     * isPreview false.
     */
    private WebActionParams parseActionUrl(String url) {
        WebActionParams params = null;

        String field = "param=";
        String param = "";
        if (url.contains(field)) {
            param = url.split(field)[1];
        }

        if (!param.isEmpty()) {
            try {
                params = new WebActionParams();
                JSONObject json = new JSONObject(param);
                params.optType = json.getInt("optType");
                // isNull is also true for absent keys, so each optional field is read only when
                // the key is present and its value is not null.
                if (!json.isNull("coid")) params.coId = json.getString("coid");
                if (!json.isNull("fileUUID")) params.fileUuid = json.getString("fileUUID");
                if (!json.isNull("isPreview")) params.isPreview = json.getBoolean("isPreview");
                if (!json.isNull("index")) params.index = json.getInt("index");
                if (!json.isNull("title")) params.title = json.getString("title");
                if (!json.isNull("isSuccess")) params.isSuccess = json.getBoolean("isSuccess");
                if (!json.isNull("message")) params.message = json.getString("message");
                if (!json.isNull("isException"))
                    params.isException = json.getBoolean("isException");
            } catch (JSONException e) {
                params = null;
                Logger.error(TAG, e);
            }
        }

        return params;
    }

    /**
     * Dispatches on optType. A null params, for example after a parse failure, does nothing, and
     * unknown types are ignored. Cases 1, 2, 6 and 7 read the cached bindResult, which the URL
     * handler or the location event loads before they run.
     */
    private void handleWebAction(WebActionParams params) {
        if (params != null)
            switch (params.optType) {
                case 1:
                    // Opens the record's model or drawing location according to its bind info,
                    // then logs the model check.
                    handleBindResult(bindResult);

                    collectLog(ProjectLogService.OperationType.CHECK_MODEL.getLabel());
                    break;
                case 2:
                    // Opens an attached file by uuid. A pdf (the extension must be exactly
                    // lowercase "pdf") goes to the PDF preview, an image to a one-item photo
                    // preview, anything else to DocOpenHelper. No matching file, or no extension,
                    // does nothing.
                    fileDocInfo = findFileDoc(params.fileUuid);
                    if (fileDocInfo != null) {
                        String extension = FileUtil.getFileExtension(fileDocInfo.name);
                        if (extension != null) {
                            if (extension.equals("pdf")) {
                                openPdf(fileDocInfo);
                            } else if (FileTypeUtils.isImage(extension)) {
                                Intent intent = new Intent(this, PreviewPhotoActivity.class);
                                ArrayList<PhotoItem> photos = new ArrayList<>();
                                PhotoItem p = new PhotoItem();
                                // In the one-item preview the uuid serves as both thumbnail and
                                // full image, with the file URL kept in extra.
                                p.thumbnailUrl = fileDocInfo.uuid;
                                p.url = fileDocInfo.uuid;
                                p.extra = fileDocInfo.fileUrl;
                                p.size = fileDocInfo.size;
                                p.title = collaborationInfo.name;
                                p.mediaType = 1;
                                photos.add(p);
                                // The photo list goes through the shared PreviewPhotoCache rather
                                // than the intent; only the start position travels as an extra.
                                PreviewPhotoCache.getInstance().setPreviewPhotos(photos);
                                intent.putExtra("photo_position", 0);
                                startActivity(intent);
                            } else {
                                GetProjDocEvent.DocInfo docInfo = new GetProjDocEvent.DocInfo();
                                docInfo.docId = fileDocInfo.docid;
                                docInfo.fileMd5 = fileDocInfo.md5;
                                docInfo.fileuuid = params.fileUuid;
                                docInfo.filename = fileDocInfo.name;
                                docInfo.filesize = fileDocInfo.size;
                                docInfo.ppid = fileDocInfo.ppid;
                                docInfo.isPreview = params.isPreview;
                                docInfo.extension = TextUtils.isEmpty(fileDocInfo.name) ? "" : FileUtil.getFileExtension(fileDocInfo.name);
                                DocOpenHelper.openDocument(this, docInfo);
                            }
                        }
                    }
                    break;
                case 6:
                    // Previews the record's pictures starting at the tapped one. Its position
                    // comes from indexOfPicture, which walks the same bindResult.pictures list
                    // that buildPictureList turns into photos, so the indexes line up.
                    if (bindResult != null && bindResult.pictures != null && !bindResult.pictures.isEmpty()) {
                        Intent intent = new Intent(this, PreviewPhotoActivity.class);
                        ArrayList<PhotoItem> photos = buildPictureList();
                        if (photos != null && !photos.isEmpty()) {
                            PreviewPhotoCache.getInstance().setPreviewPhotos(photos);
                            intent.putExtra("photo_position", indexOfPicture(params.fileUuid));
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, "图片不存在", Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
                case 7:
                    if (bindResult != null && bindResult.comments != null) {
                        // The page sends the comment's position in bindResult.comments; index is 0
                        // when the page leaves it out. Images open in a preview of that comment's
                        // images only. Other files open only when found by their exact uuid;
                        // otherwise a not-found toast is shown.
                        GetLocationInfoEvent.CoCommentInfo comment = bindResult.comments.get(params.index);
                        if (comment != null && comment.docs != null && !comment.docs.isEmpty()) {
                            ArrayList<PhotoItem> photos = buildCommentDocList(comment.docs);

                            int position = indexOfDoc(params.fileUuid, photos);
                            GetLocationInfoEvent.CoCommentDocInfo doc = findCommentDoc(comment.docs, params.fileUuid);
                            if (doc != null) {
                                if (FileTypeUtils.isImage(doc.suffix)) {
                                    Intent intent = new Intent(this, PreviewPhotoActivity.class);
                                    PreviewPhotoCache.getInstance().setPreviewPhotos(photos);
                                    intent.putExtra("photo_position", position);
                                    startActivity(intent);
                                } else if (doc.uuid != null && doc.uuid.equals(params.fileUuid)) {
                                    GetProjDocEvent.DocInfo docInfo = new GetProjDocEvent.DocInfo();
                                    docInfo.docId = doc.docId;
                                    docInfo.fileMd5 = doc.md5;
                                    docInfo.fileuuid = doc.uuid;
                                    docInfo.filename = doc.name;
                                    docInfo.filesize = doc.size;
                                    docInfo.isPreview = params.isPreview;
                                    docInfo.extension = TextUtils.isEmpty(doc.name) ? "" : FileUtil.getFileExtension(doc.name);
                                    DocOpenHelper.openDocument(this, docInfo);
                                } else {
                                    Toast.makeText(this, "资料不存在", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(this, "资料不存在", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    break;
                case 8:
                    // Only stores the title; it reaches the top bar when a later optType 9 reports
                    // a successful save.
                    pageTitle = params.title;

                    break;
                case 9:
                    // Save result of the edit page. Failures show a dialog, except the two
                    // empty-field validation messages, which leave the user in edit mode with no
                    // dialog. A failure whose message is exactly "undefined" takes the success
                    // branch. With a null message the dialog shows the no-network tip when the
                    // network type is -1, and the default error text otherwise.
                    loadingDialog.dismiss();
                    if (!params.isSuccess && (params.message == null || !params.message.equals("undefined"))) {
                        if (!TextUtils.isEmpty(params.message) && (params.message.contains("协作主题不能为空") || params.message.contains("隐患内容、隐患说明不能为空"))) {
                            // 这两类校验提示不弹框
                        } else {
                            new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.prompt_title))
                                    .setMessage(params.message != null ? params.message : DeviceUtil.getNetworkType(this) == -1 ? AppStrings.NO_NETWORK_TIP : AppStrings.defaultErrorMsg)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Once acknowledged, the page is reloaded at the
                                            // detail address and the mode goes back to detail,
                                            // leaving the unsaved edit page.
                                            CollaborationDetailActivity.this.webView.setEnsure(true);

                                            if (url != null) {
                                                webView.reloadPage(url);
                                            }

                                            mode = ViewMode.DETAIL_MODE;
                                        }
                                    }).setCancelable(true).show();
                        }
                    } else {
                        // A successful save flags coIsEdit, reloads the detail page, shows the
                        // title reported by optType 8 and marks the list for refresh.
                        isEdited = true;

                        if (url != null) {
                            webView.reloadPage(url);
                        }

                        topBar.setTitle(pageTitle);

                        markListRefresh();

                        mode = ViewMode.DETAIL_MODE;
                    }

                    break;
                case 10:
                    // Exceptions reported by the page go to showErrorDialog, which broadcasts the
                    // record id and then closes this activity. A message that arrives without
                    // isException is ignored.
                    if (params.isException) {
                        showErrorDialog(params.message);
                    }
                    break;
                case 11:
                    // The first view of dynamics is logged only once per activity instance.
                    if (dynaLookPending) {
                        dynaLookPending = false;
                        collectLog(ProjectLogService.OperationType.LOOK_DYNA.getLabel());
                    }

                    break;
            }
    }

    /**
     * Passes the attachment's fields to the PDF preview, together with this record's id and the
     * current signState.
     */
    private void openPdf(GetLocationInfoEvent.CoFileDocInfo fileDocInfo) {
        PreviewPDFActivity.DocInfoShort docInfo = new PreviewPDFActivity.DocInfoShort();
        docInfo.name = fileDocInfo.name;
        docInfo.uuid = fileDocInfo.uuid;
        docInfo.needSign = fileDocInfo.needSign;
        docInfo.md5 = fileDocInfo.md5;
        docInfo.docId = fileDocInfo.docid;
        docInfo.sourceType = fileDocInfo.sourceType;
        PreviewPDFActivity.launch(CollaborationDetailActivity.this,
                PreviewPDFActivity.ENTER_TYPE_COLLABORATION,
                docInfo, coId, signState);
    }

    /**
     * Linear match on uuid in bindResult.docs. Returns null when nothing is cached or no uuid
     * matches.
     */
    private GetLocationInfoEvent.CoFileDocInfo findFileDoc(String fileUuid) {
        if (bindResult != null && bindResult.docs != null && !bindResult.docs.isEmpty()) {
            for (GetLocationInfoEvent.CoFileDocInfo doc : bindResult.docs) {
                if (doc.uuid.equals(fileUuid)) {
                    return doc;
                }
            }
        }

        return null;
    }

    /**
     * 生成资料图纸图片列表
     */
    private ArrayList<PhotoItem> buildPictureList() {
        // Returns null when there are no pictures. An unnamed picture gets the record name, a
        // timestamp, a counter i and a sequence r: i runs 1, 4, 7 while r runs 1, 2, 3, so the
        // third picture, if unnamed, is titled name + timestamp + "7(3)". Both counters also
        // advance for named pictures.
        ArrayList<PhotoItem> photos = null;
        if (bindResult != null && bindResult.pictures != null && !bindResult.pictures.isEmpty()) {
            photos = new ArrayList<>();
            int r = 1;
            int i = 1;
            for (GetLocationInfoEvent.CoPictureInfo picture : bindResult.pictures) {
                PhotoItem p = new PhotoItem();
                p.thumbnailUrl = picture.thumbnailUuid;
                p.url = picture.uuid;
                p.extra = picture.fileUrl;
                p.size = picture.size;
                if (TextUtils.isEmpty(picture.name)) {
                    p.title = collaborationInfo.name + formatTimestampName(i + "") + "(" + r + ")";
                } else {
                    p.title = picture.name;
                }
                i += 3;
                r++;
                p.mediaType = 1;
                photos.add(p);
            }
        }
        return photos;
    }

    /**
     * Counts the pictures before the target. With a real fileUuid it stops at the first picture
     * whose uuid equals it. When fileUuid is empty or "null", pictures that have a uuid are
     * skipped and the first one without a uuid is the target. Example: uuids a, b, c with fileUuid
     * b give 1. Without any match the count equals the number of pictures.
     */
    private int indexOfPicture(String fileUuid) {
        int count = 0;
        if (bindResult != null && bindResult.pictures != null && !bindResult.pictures.isEmpty()) {
            for (GetLocationInfoEvent.CoPictureInfo p : bindResult.pictures) {
                if ((!TextUtils.isEmpty(fileUuid) && !fileUuid.toLowerCase().equals("null")
                        || !TextUtils.isEmpty(p.uuid))) {
                    if (TextUtils.isEmpty(p.uuid) || !p.uuid.equals(fileUuid)) {
                        count++;
                        continue;
                    }
                }
                break;
            }
        }
        return count;
    }

    /**
     * 生成点评图片列表
     *
     * @param docs 点评相关的图片
     */
    private ArrayList<PhotoItem> buildCommentDocList(List<GetLocationInfoEvent.CoCommentDocInfo> docs) {
        // Only image docs are added, so positions in this list count images, not all docs. A title
        // comes from the local copy's file name when the doc is available locally, otherwise a
        // generated name built as in buildPictureList; getLocalDocName may still return null.
        ArrayList<PhotoItem> photos = new ArrayList<>();
        int r = 1;
        int i = 1;
        for (GetLocationInfoEvent.CoCommentDocInfo doc : docs) {
            if (FileTypeUtils.isImage(doc.suffix)) {
                PhotoItem p = new PhotoItem();
                p.thumbnailUrl = doc.thumbnailUuid;
                p.url = doc.uuid;
                if (ProjDocUtils.isDocAvailable(doc.uuid)) {
                    p.title = getLocalDocName(doc.uuid);
                } else {
                    p.title = collaborationInfo.name + formatTimestampName(i + "") + "(" + r + ")";
                }
                p.extra = doc.fileUrl;
                // A null size becomes 0.
                p.size = doc.size == null ? 0L : doc.size.longValue();
                i += 3;
                r++;
                p.mediaType = 1;
                photos.add(p);
            }
        }
        return photos;
    }

    /**
     * Applies the rule of indexOfPicture to the built photo list. It stops at the first url equal
     * to fileUuid, or at the first empty url when fileUuid is empty or "null". Example: photos u1,
     * u2 with fileUuid u2 give 1. If nothing matches, the result is the number of photos.
     */
    private int indexOfDoc(String fileUuid, ArrayList<PhotoItem> photos) {
        int index = 0;
        for (PhotoItem p : photos) {
            String puid = p.url;
            if (!(!TextUtils.isEmpty(fileUuid) && !fileUuid.toLowerCase().equals("null")) && TextUtils.isEmpty(puid)) {
                break;
            } else if (!TextUtils.isEmpty(puid) && puid.equals(fileUuid)) {
                break;
            } else {
                index++;
            }

        }

        return index;
    }

    /**
     * Searches all docs, not only images. It matches a doc with an equal uuid, or, when docuuid is
     * empty or "null", the first doc whose uuid is empty.
     */
    private GetLocationInfoEvent.CoCommentDocInfo findCommentDoc(List<GetLocationInfoEvent.CoCommentDocInfo> docs, String docuuid) {
        if (docs != null && !docs.isEmpty()) {
            for (GetLocationInfoEvent.CoCommentDocInfo doc : docs) {
                if ((TextUtils.isEmpty(docuuid) || docuuid.toLowerCase().equals("null"))
                        && TextUtils.isEmpty(doc.uuid)
                        || (!TextUtils.isEmpty(doc.uuid) && doc.uuid.equals(docuuid))) {
                    return doc;
                }
            }
        }

        return null;
    }

    /**
     * The listener runs only on confirm; cancel just closes the dialog.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.prompt_title)).setMessage(title)
                .setPositiveButton("确定", listener)
                .setNegativeButton("取消", null).show();
    }

    /**
     * Fetches this record's location info in a job with a busy indicator. The answer comes back as
     * a CoBindResult event.
     */
    public void loadLocationInfo() {
        GetLocationInfoEvent.CoBindQuery query = new GetLocationInfoEvent.CoBindQuery(collaborationInfo.coid, false);
        startJobWithBusyIndicator(new GetLocationInfoJob(query), R.string.searching);
    }

    /**
     * On success the result is cached and the pending action is replayed. A failure the job has
     * not already handled closes the activity: code 1005 through the error dialog with its
     * broadcast, any other code with a toast and an immediate finish.
     */
    public void onEventMainThread(GetLocationInfoEvent.CoBindResult coResult) {
        dismissBusyIndicator();

        if (coResult.isSucc) {
            bindResult = coResult;
            handleWebAction(pendingAction);
        } else if (!coResult.isExceptionHandled) {
            if (coResult.errCode == 1005) {
                showErrorDialog(coResult.errMsg);
            } else {
                Toast.makeText(this, coResult.getErrMsg(), Toast.LENGTH_LONG).show();
                finishWithResult();
            }
        }
    }

    /**
     * Sends pass, reject or end for this record as a job with a busy indicator. The outcome
     * arrives as a DoCollaborationResult event.
     */
    private void submitOperation(int operationType) {
        CollaborationOperationEvent.DoCollaborationParam param = new CollaborationOperationEvent.DoCollaborationParam();
        param.operationType = operationType;
        param.coid = coId;

        startJobWithBusyIndicator(new CollaborationOperationJob(param), "正在提交...");
    }

    /**
     * Success marks the list for refresh and treats the record as signed: signState 1 switches the
     * menu to the irresponsible_unSign set. The page is then reloaded. Code 1005 shows the closing
     * error dialog; other unhandled failures only show a toast.
     */
    public void onEventMainThread(CollaborationOperationEvent.DoCollaborationResult coResult) {
        dismissBusyIndicator();

        if (coResult.isSucc) {
            markListRefresh();
            this.signState = 1;
            Toast.makeText(this, "操作成功", Toast.LENGTH_LONG).show();
            if (url != null) webView.reloadPage(url);
        } else if (!coResult.isExceptionHandled) {
            if (coResult.errCode == 1005) {
                showErrorDialog(coResult.errMsg);
            } else {
                Toast.makeText(this, coResult.errMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    // 根据协作定位的不同对需要进行相应的处理
    private void handleBindResult(GetLocationInfoEvent.CoBindResult bindResult) {
        // A non-empty message in the result is shown instead of opening anything, and a missing or
        // empty bind list does nothing. Otherwise only the first binding's type picks the target:
        // 0 has no model, 1 opens project navigation, 2 opens the graph, 3 lets the user choose a
        // component type, 4 opens a drawing, 5 opens a drawing page, and any other type is not
        // supported on mobile.
        if (bindResult != null) {
            if (bindResult.message != null && !bindResult.message.isEmpty()) {
                showToast(bindResult.message);
            } else {
                if (bindResult.coBind != null && !bindResult.coBind.isEmpty()) {
                    GetLocationInfoEvent.CoBindInfo coBind = bindResult.coBind.get(0);
                    GetLocationInfoEvent.ProjectCoInfo projectCoInfo = bindResult.coInfo;
                    switch (coBind.bindType) {
                        case 0:
                            Toast.makeText(this, "当前协同没有关联模型", Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            // 打开项目导航页
                            openProjectNavigation(projectCoInfo);
                            break;
                        case 2: {
                            // The graph receives the first binding's floor, every binding's handle
                            // as an NValue list and the product id. Bindings spread over several
                            // floors fall back to project navigation.
                            if (allSameFloor(bindResult.coBind)) {
                                Intent intent = new Intent(this, SGDGraphActivity.class);
                                intent.putExtra("com.luban.ProjNavigationActivity.projname", bindResult.coInfo.projName);
                                intent.putExtra("com.luban.ProjNavigationActivity.id", (long) bindResult.coInfo.ppid.intValue());
                                intent.putExtra("com.luban.ProjNavigationActivity.type", bindResult.coInfo.projType);
                                intent.putExtra("com.luban.ProjNavigationActivity.subtype", bindResult.coInfo.subType);
                                intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", bindResult.coInfo.modelInfo.fileUUID);
                                intent.putExtra(MODEL_FLOOR, bindResult.coBind.get(0).floor);
                                intent.putExtra(CO_COMP_LIST, buildNValues(bindResult.coBind));
                                intent.putExtra(PROJ_DUCID, bindResult.productId);
                                intent.putExtra(IS_CO_DETAIL_ENTER, true);
                                SGDGraphActivity.startGraph(this, bindResult.coInfo.ppid.intValue(), intent);
                            } else {
                                openProjectNavigation(projectCoInfo);
                            }
                        }
                        break;
                        case 3: {
                            Intent intent = new Intent(this, ChooseCompTypeActivity.class);
                            // The component types go to the chooser as one flat list of
                            // CompTypeBean nodes that are linked by parent ids.
                            intent.putExtra(CO_COMP_TYPES, (Serializable) buildCompTypes(bindResult.coBind));
                            startActivity(intent);
                        }
                        break;
                        case 4: // 打开图纸
                            openDwg(bindResult);
                            break;
                        case 5:
                            openDwgPage(bindResult);
                            break;
                        default:
                            Toast.makeText(this, "此协作手机端暂不支持反查", Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Opens the bound drawing at the stored coordinates when the file is already local. Otherwise,
     * depending on the status, it starts a download, waits for one in progress, or restarts a
     * failed or stopped one, and onSuccess then opens the drawing. Any other status registers the
     * observer without showing progress.
     */
    private void openDwg(GetLocationInfoEvent.CoBindResult result) {
        if (result != null) {
            DwgFile docInfo = result.docInfo;
            // docInfo must be present. Its id and uuid decide whether the drawing is local,
            // downloadable, downloading, failed or stopped.
            DownloadRecord.PROJ_DOC_STATUS state = ProjDocUtils.getDocStatusChecked(1, docInfo.docId, docInfo.uuid);
            /** 文件存在 打开 */
            if (state == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
                IDrawingService drawingService = ServiceLocator.getDrawingService();
                if (drawingService != null) {
                    drawingService.openDwgFromCollaboration(docInfo, coId, result.xaxis, result.yaxis, result.zaxis, true);
                }
            } else {
                // The observer is registered before any download starts so no callback is missed.
                // It is removed on success, failure and cancel, and in onDestroy, since a stop only
                // closes the dialog.
                ProjDocDownloadMgr.Instance().addObserver(this);
                /** 文件可下载  下载后 打开*/
                if (state == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD) {
                    DownloadRecord.ProjDocAttr docAttr = buildDocAttr(result);
                    String taskId = ProjDocDownloadMgr.Instance().startDownload(docAttr);
                    if (taskId != null && !taskId.isEmpty()) {
                        // The progress dialog can't be cancelled and is shown only when the
                        // manager returns a task id. OnStop, onFailed and onSuccess close it.
                        downloadDialog = ProgressDialog.show(this, "", "下载中", true, false);
                    }
                    /** 下载中的文件 继续下载 */
                } else if (state == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
                    downloadDialog = ProgressDialog.show(this, "", "下载中", true, false);
                    /** 下载失败的文件  重新下载 */
                } else if (state == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD
                        || state == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
                    // A restart looks up the existing download record by doc id and reuses its
                    // task id.
                    DownloadRecord.ProjDocDownloadItem downloadRecord =
                            ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docInfo.docId);
                    ProjDocDownloadMgr.Instance().restartDownload(downloadRecord.taskId);
                    downloadDialog = ProgressDialog.show(this, "", "下载中", true, false);
                }
            }
        }
    }

    /**
     * Fills the download description for a drawing: file type 1, doc type 4 and extension dwg, the
     * department from coInfo, and the id, uuid and project from docInfo. The name loses its
     * extension when it has one, so "plan.dwg" becomes "plan". A null docInfo leaves those fields
     * unset.
     */
    public DownloadRecord.ProjDocAttr buildDocAttr(GetLocationInfoEvent.CoBindResult bindResult) {
        DownloadRecord.ProjDocAttr docAttr = new DownloadRecord.ProjDocAttr();
        docAttr.fileType = 1;
        docAttr.DocType = 4L;
        docAttr.FileExt = "dwg";
        if (bindResult.coInfo != null) {
            docAttr.deptId = bindResult.coInfo.deptId;
        }
        if (bindResult.docInfo != null) {
            DwgFile docInfo = bindResult.docInfo;
            docAttr.DocID = docInfo.docId;
            if (FileUtil.getFileExtension(docInfo.docName) != null) {
                docAttr.FileName = FileUtil.getFileNameWithoutExtension(docInfo.docName);
            } else {
                docAttr.FileName = docInfo.docName;
            }

            docAttr.FileUUID = docInfo.uuid;
            docAttr.ProjID = (long) docInfo.ppid;
        }

        return docAttr;
    }

    /**
     * Follows openDwg for a page of a drawing document. The result's page number goes to
     * openPdfFromCollaboration, and the download description comes from AppHelper.buildProjDocAttr
     * instead of buildDocAttr.
     */
    private void openDwgPage(GetLocationInfoEvent.CoBindResult result) {
        if (result != null) {
            DwgFile docInfo = result.docInfo;
            DownloadRecord.PROJ_DOC_STATUS state = ProjDocUtils.getDocStatusChecked(1, docInfo.docId, docInfo.uuid);
            /** 文件存在 打开 */
            if (state == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
                IDrawingService drawingService = ServiceLocator.getDrawingService();
                if (drawingService != null) {
                    drawingService.openPdfFromCollaboration(docInfo, result.pageNum.intValue(), coId, result.xaxis, result.yaxis, result.zaxis, true);
                }
            } else {
                ProjDocDownloadMgr.Instance().addObserver(this);
                /** 文件可下载  下载后 打开*/
                if (state == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD) {
                    DownloadRecord.ProjDocAttr docAttr = AppHelper.buildProjDocAttr(docInfo);
                    String taskId = ProjDocDownloadMgr.Instance().startDownload(docAttr);
                    if (taskId != null && !taskId.isEmpty()) {
                        downloadDialog = ProgressDialog.show(this, "", "下载中", true, false);
                    }
                    /** 下载中的文件 继续下载 */
                } else if (state == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
                    downloadDialog = ProgressDialog.show(this, "", "下载中", true, false);
                    /** 下载失败的文件  重新下载 */
                } else if (state == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD
                        || state == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
                    DownloadRecord.ProjDocDownloadItem downloadRecord =
                            ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docInfo.docId);
                    ProjDocDownloadMgr.Instance().restartDownload(downloadRecord.taskId);
                    downloadDialog = ProgressDialog.show(this, "", "下载中", true, false);
                }
            }
        }
    }

    /**
     * Progress dialog of the current drawing download, replaced each time a download starts,
     * continues or restarts.
     */
    private ProgressDialog downloadDialog;

    @Override
    public void OnStart(String taskId) {

    }

    @Override
    public void onProgress(String taskId, int progress) {

    }

    @Override
    public void OnStop(String taskId) {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
    }

    @Override
    public void OnCancle(String taskId) {
        // Cancel only unregisters this activity.
        ProjDocDownloadMgr.Instance().removeObserver(this);
    }

    @Override
    public void onFailed(String taskId, String info) {
        ProjDocDownloadMgr.Instance().removeObserver(this);
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(String taskId) {
        ProjDocDownloadMgr.Instance().removeObserver(this);
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
        if (bindResult != null) {
            GetLocationInfoEvent.CoBindInfo coBind = bindResult.coBind.get(0);
            if (coBind.bindType.intValue() == 4) {
                IDrawingService drawingService = ServiceLocator.getDrawingService();
                if (drawingService != null) {
                    drawingService.openDwgFromCollaboration(bindResult.docInfo, coId, bindResult.xaxis, bindResult.yaxis, bindResult.zaxis, true);
                }
            } else if (coBind.bindType.intValue() == 5) {
                IDrawingService drawingService = ServiceLocator.getDrawingService();
                if (drawingService != null) {
                    drawingService.openPdfFromCollaboration(bindResult.docInfo, bindResult.pageNum.intValue(), coId, bindResult.xaxis, bindResult.yaxis, bindResult.zaxis, true);
                }
            }

        }
    }

    @Override
    public void onDownloadCountChanged(int i) {

    }

    /**
     * Compares each floor with the first entry's floor, so the list must not be empty;
     * handleBindResult checks that before calling.
     */
    private boolean allSameFloor(List<GetLocationInfoEvent.CoBindInfo> infoList) {
        String floor = infoList.get(0).floor;
        for (GetLocationInfoEvent.CoBindInfo info : infoList) {
            if (!info.floor.equals(floor)) return false;
        }
        return true;
    }

    /**
     * Wraps each bound handle in a graph NValue of type 6, keeping the order of the bindings.
     */
    private ArrayList<GraphDefine.NValue> buildNValues(List<GetLocationInfoEvent.CoBindInfo> coBindInfoList) {
        ArrayList<GraphDefine.NValue> nValues = new ArrayList<>();

        for (GetLocationInfoEvent.CoBindInfo coBind : coBindInfoList) {
            GraphDefine.NValue nv = new GraphDefine.NValue();
            nv.rawVal = coBind.handle;
            nv.type = 6;
            nValues.add(nv);
        }

        return nValues;
    }

    /**
     * Builds the navigation extras from the project info. picFileInfo and modelInfo must be
     * present, since their fields are read directly.
     */
    private void openProjectNavigation(GetLocationInfoEvent.ProjectCoInfo coInfo) {
        Intent intent = new Intent(this, ProjNavigationActivity.class);
        intent.putExtra("com.luban.ProjNavigationActivity.projname", coInfo.projName);
        intent.putExtra("com.luban.ProjNavigationActivity.id", (long) coInfo.ppid.intValue());
        intent.putExtra("hey_deptid", coInfo.deptId);
        intent.putExtra("com.luban.ProjNavigationActivity.type", coInfo.projType);
        intent.putExtra("com.luban.ProjNavigationActivity.subtype", coInfo.subType);
        intent.putExtra("com.luban.ProjNavigationActivity.originalimage", coInfo.picFileInfo.bigPicFileInfo);
        intent.putExtra("com.luban.ProjNavigationActivity.title", AppHelper.appendProjectSuffix(coInfo.projName, coInfo.projModle));
        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", coInfo.modelInfo.fileUUID);
        startActivity(intent);
    }

    /**
     * Flattens the bindings into a tree of CompTypeBean nodes with ids counted from 1 and parent
     * ids. With a spec the levels are floor, spec, compClass, subClass; without one they are
     * floor, compClass, subClass. A node is added only when its value differs from the previous
     * binding's value at that level, and a change resets the level below. Example: F1, S, C with
     * subclasses X then Y gives 1 F1 (parent 0), 2 S (1), 3 C (2), 4 X (3), 5 Y (3).
     */
    public List<CompTypeBean> buildCompTypes(List<GetLocationInfoEvent.CoBindInfo> coBindInfoList) {
        List<CompTypeBean> compTypeList = new ArrayList<>();

        long id = 1;
        String floor = "";
        String spec = "";
        String compClass = "";
        String subClass = "";

        for (int i = 0; i < coBindInfoList.size(); ++i) {
            GetLocationInfoEvent.CoBindInfo coBindInfo = coBindInfoList.get(i);
            if (coBindInfo.spec != null) {
                // A new floor adds a root node with parent 0 and clears spec, so the spec node is
                // added again under that floor even when its name repeats.
                if (!coBindInfo.floor.equals(floor)) {
                    compTypeList.add(new CompTypeBean(id++, 0L, coBindInfo.floor, 4));
                    floor = coBindInfo.floor;
                    spec = "";
                }
                if (!coBindInfo.spec.equals(spec)) {
                    compTypeList.add(new CompTypeBean(id++, findCompTypeId(compTypeList, floor), coBindInfo.spec, 4));
                    spec = coBindInfo.spec;
                    compClass = "";
                }
                if (!coBindInfo.compClass.equals(compClass)) {
                    compTypeList.add(new CompTypeBean(id++, findCompTypeId(compTypeList, spec), coBindInfo.compClass, 4));
                    compClass = coBindInfo.compClass;
                    subClass = "";
                }
                if (!coBindInfo.subClass.equals(subClass)) {
                    compTypeList.add(new CompTypeBean(id++, findCompTypeId(compTypeList, compClass), coBindInfo.subClass, 4));
                    subClass = coBindInfo.subClass;
                }
            } else {
                if (!coBindInfo.floor.equals(floor)) {
                    compTypeList.add(new CompTypeBean(id++, 0L, coBindInfo.floor, 4));
                    floor = coBindInfo.floor;
                    compClass = "";
                }
                // Without a spec, compClass and subClass may be null and are then skipped, so a
                // branch may end at the floor.
                if (coBindInfo.compClass != null && !coBindInfo.compClass.equals(compClass)) {
                    compTypeList.add(new CompTypeBean(id++, findCompTypeId(compTypeList, floor), coBindInfo.compClass, 4));
                    compClass = coBindInfo.compClass;
                    subClass = "";
                }
                if (coBindInfo.subClass != null && !coBindInfo.subClass.equals(subClass)) {
                    compTypeList.add(new CompTypeBean(id++, findCompTypeId(compTypeList, compClass), coBindInfo.subClass, 4));
                    subClass = coBindInfo.subClass;
                }
            }
        }

        return compTypeList;
    }

    /**
     * Scans from the end so that the most recent node with that name becomes the parent. Returns 0
     * when no node matches.
     */
    private long findCompTypeId(List<CompTypeBean> list, String typeName) {
        for (int i = list.size() - 1; i > -1; --i) {
            if (list.get(i).name.equals(typeName)) return list.get(i).id;
        }
        return 0L;
    }

    /**
     * A successful check-out lets CheckOutEvent switch the page to edit; the edit page's load then
     * sets EDIT_MODE.
     */
    private void checkOut() {
        startJobWithBusyIndicator(new CheckOutJob(coId), "正在签出...");
    }

    /**
     * isReloadUrl decides whether a successful check-in reloads the detail page.
     */
    public void checkIn(boolean isReloadUrl) {
        startJobWithBusyIndicator(new CheckInJob(coId, isReloadUrl), "正在签入...");
    }

    /**
     * On success the current page, still the detail page here, is prepared for this activity and
     * the page's own edit function is called. Code 1005 shows the closing error dialog; other
     * unhandled failures show a toast and stay in detail mode.
     */
    public void onEventMainThread(CheckOutEvent checkOutEvent) {
        dismissBusyIndicator();

        if (checkOutEvent.isSucc) {
            webView.preparePage(this, webView.getUrl());
            webView.callJs("bvcoEditDetail()");//将协作详情变为编辑状态
        } else if (!checkOutEvent.isExceptionHandled) {
            if (checkOutEvent.errCode == 1005) {
                showErrorDialog(checkOutEvent.errMsg);
            } else {
                Toast.makeText(this, checkOutEvent.errMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The mode returns to detail whatever the outcome. A failure shows a dialog that can't be
     * cancelled, on whichever activity is on top of the stack, and reloads the detail page when it
     * is acknowledged.
     */
    public void onEventMainThread(final CheckInEvent checkInEvent) {
        dismissBusyIndicator();

        mode = ViewMode.DETAIL_MODE;

        if (checkInEvent.isSucc) {
            if (url != null && checkInEvent.isReloadUrl) {
                webView.reloadPage(url);
            }
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(AppContext.getActivityStack().getCurrentActivity())
                    .setTitle(getResources().getString(R.string.prompt_title))
                    .setMessage(checkInEvent.errMsg)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (url != null) {
                                webView.reloadPage(url);
                            }
                        }
                    }).setCancelable(false).show();
        }
    }


    /**
     * Hands the record id and the web view to the share helper; the dismiss callback does nothing.
     */
    private void shareCo() {
        share.share(coId, webView, new CoDetailShare.OnSharePopWinDismissListener() {

            @Override
            public void onSharePopWinDismiss() {
            }
        });
    }

    /**
     * Current local time as fourteen digits in the pattern yyyyMMddhhmmss, followed by spend; a
     * spend of "4" gives fifteen characters.
     */
    public String formatTimestampName(String spend) {
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
        return dateFormat.format(now) + spend;
    }

    /**
     * A null or empty message falls back to the record-missing text. The dialog can't be dismissed
     * without confirming, and confirming broadcasts the record id to the list and then closes with
     * the current result flags.
     */
    private void showErrorDialog(String msg) {
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.prompt_title))
                .setMessage(msg != null && !msg.isEmpty() ? msg : "当前协作不存在或已删除")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction("CollaborationFragment.broadcast_action");
                        intent.putExtra("CollaborationFragment.broadcast_coid", coId);
                        sendBroadcast(intent);

                        finishWithResult();
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * 图片已在本地时返回其名称，否则返回null。
     */
    private String getLocalDocName(String docuuid) {
        // The query expects at most one download record per uuid. Its file name is returned only
        // when the file is found on disk.
        String docName = null;
        ProjDocDownload projDocDownload = (ProjDocDownload) DaoManager.getInstance()
                .getProjDocDownloadDao()
                .queryBuilder()
                .where(ProjDocDownloadDao.Properties.fileUuid.eq(docuuid))
                .unique();
        if (projDocDownload != null) {
            // The local copy is expected at <project docs>/<uuid>/<fileName>.<fileExt>. A record
            // whose file is missing yields null.
            String filePath = StorageHelper.getProjectDocsPath() + "/" + docuuid
                    + "/" + projDocDownload.getFileName() + "." + projDocDownload.getFileExt();
            if (FileUtil.fileExists(filePath)) {
                docName = projDocDownload.getFileName();
            }
        }
        return docName;
    }

    /**
     * Deletion runs as a plain job without a busy indicator, and its result comes back as a
     * DeleteCoEvent.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.prompt_title))
                .setMessage("是否确定要删除该协作?")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startJob(new DeleteCoJob(coId));
                        collectLog(ProjectLogService.OperationType.DELETE_CO.getLabel());
                    }
                })
                .show()
                .setCanceledOnTouchOutside(true);
    }

    /**
     * Success removes the record from the dynamic state, broadcasts its id, flags coIsDeleted and
     * closes. Failure shows the message; code 1005 also removes and broadcasts the record, using
     * the event's id, but the activity stays open.
     */
    public void onEventMainThread(DeleteCoEvent event) {
        if (event.isSucc) {
            Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
            // removeCo uses the id from the event, while the broadcast below uses this activity's
            // coId.
            DynamicStateManager.getInstance().removeCo(event.coid);
            broadcastCoRemoved(coId);

            isDeleted = true;

            finishWithResult();
        } else {
            Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
            if (event.errCode == 1005) {
                DynamicStateManager.getInstance().removeCo(event.coid);
                broadcastCoRemoved(event.coid);
            }
        }
    }

    /**
     * Uses the same action and extra key as showErrorDialog, so a receiver sees both broadcasts
     * the same way.
     */
    private void broadcastCoRemoved(String coId) {
        Intent intent = new Intent();
        intent.setAction("CollaborationFragment.broadcast_action");
        intent.putExtra("CollaborationFragment.broadcast_coid", coId);
        sendBroadcast(intent);
    }

    /**
     * 查看动态的日志是否尚未记录
     */
    private boolean dynaLookPending = true;

    /**
     * 记录协作操作类型日志
     */
    private void collectLog(int type) {
        // Wraps the call in a join point on the int static part, with this as both this and target
        // and the boxed type as argument, and passes it to logCoLocation together with the type.
        JoinPoint joinPoint = Factory.makeJP(collectTypeLogPart, this, this, Conversions.intObject(type));
        CollaborationLogGroup.getInstance().logCoLocation(joinPoint, type);
    }

    /**
     * 记录协作功能日志
     */
    private void collectLog(String function) {
        // String variant for feature labels; the join point and the label go to logCoAction.
        JoinPoint joinPoint = Factory.makeJP(collectFunctionLogPart, this, this, function);
        CollaborationLogGroup.getInstance().logCoAction(joinPoint, function);
    }

    static {
        // Both static parts have to exist before any collectLog call, so they are built when the
        // class loads.
        initLogJoinPoints();
    }

    private static void initLogJoinPoints() {
        // Each static part records one collectLog overload's name, declaring class, parameter type
        // and name, and return type.
        Factory factory = new Factory("CollaborationDetailActivity.java", CollaborationDetailActivity.class);
        collectTypeLogPart = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.CollaborationDetailActivity", "int", "type", "", "void"), 1273);
        collectFunctionLogPart = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.CollaborationDetailActivity", "java.lang.String", "function", "", "void"), 1276);
    }
}
