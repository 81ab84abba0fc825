/*
 * Shows the details of one problem, identified by a coid. The static launch helpers pack the coid,
 * marker id, entry type, an optional photo uuid and some flags into the intent. bindView and then
 * initView read these back, build the views and start a GetProblemDetailJob. The job's result
 * arrives in onEventMainThread, which fills the issue adapter and the photo pager; on failure it
 * picks a toast, dialog, finish or retry hint from the error code and enterType. Follow toggling
 * runs a FollowProblemJob behind a busy indicator, and its result updates the icon and AppState
 * flags and can close the page.
 */
package com.selroria.libboss.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.ui.previewphoto.PhotoItem;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCache;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libboss.R;
import com.selroria.libboss.aspect.BossGroupLogger;
import com.selroria.libboss.log.BossLogService;
import com.selroria.libboss.events.FollowProblemEvent;
import com.selroria.libboss.events.GetProblemDetailParam;
import com.selroria.libboss.events.ProblemMultiInfo;
import com.selroria.libboss.events.ProblemPosInfo;
import com.selroria.libboss.job.FollowProblemJob;
import com.selroria.libboss.job.GetProblemDetailJob;
import com.selroria.libboss.ui.adapter.IssueDetailAdapter;
import com.selroria.libboss.ui.adapter.IssuePhotoAdapter;
import com.selroria.libboss.ui.view.PictureViewPager;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.events.LibBossCommonEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.activity.PreviewPhotoActivity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc : 详情页
 */

public class ProblemDetailActivity extends MyLubanBaseActivity implements IssuePhotoAdapter.PhotoClickListener {
    /**
     * Section names used by buildMultiInfos, in order: index 0 goes to the first entry, and index
     * 3 goes to the location entry, which is only added when a location exists.
     */
    public static final String[] multiInfoNames = {"", "相关人", "问题动态", "问题位置"};
    /**
     * Starts as an empty object so the follow click handler and buildMultiInfos have something to
     * read before the detail job answers. It is replaced by the loaded result.
     */
    private GetProblemDetailParam.ProblemDetail problemDetail = new GetProblemDetailParam.ProblemDetail();
    /**
     * Marker id from the launch intent, defaulting to -1. A loaded detail with a different
     * markerId marks the problem list for reload.
     */
    private int markerId;
    private String coid;
    /**
     * These two lists are shared between initPhotoPager and the detail handler and passed to
     * IssuePhotoAdapter. photoInfos is rebuilt on every successful load, while photoViews is
     * cleared only on a retry.
     */
    private List<ImageView> photoViews = new ArrayList<>();
    private List<PhotoItem> photoInfos = new ArrayList<>();
    private LayoutInflater inflater;
    private IssuePhotoAdapter photoAdapter;
    private PictureViewPager photoPager;
    private TopBar topBar;
    private ImageView followButton;
    private RecyclerView recyclerView;
    private IssueDetailAdapter issueAdapter;
    private MaterialRefreshLayout refreshLayout;
    /**
     * Read from the launch extras. When true, initView postpones the enter transition, so
     * something must later start it again.
     */
    private boolean shouldAnimate;
    private String photoUuid;
    private RelativeLayout photoContainer;
    private TextView pageNumView;
    /**
     * Entry type from the intent, defaulting to -1. The error branches compare it against 1, 2, 3
     * and 4, and the markerId check compares it against 1 and 4.
     */
    private int enterType;
    /**
     * Only launchEnter sets mineEnter, and only launchReform sets mineReform. A successful follow
     * change uses them to decide which AppState refresh flags to raise.
     */
    private boolean mineEnter;
    private boolean mineReform;
    /**
     * Set in bindView and compared with endTime in onDestroy to give the time, in milliseconds,
     * the page was alive.
     */
    private long startTime;
    private long endTime;
    /**
     * Static, so a single callback is shared by all instances until setResultCallback replaces it.
     * It is invoked with needFresh true and the coid whenever the page closes after a failed load
     * or a jump-style follow change.
     */
    public static ResultCallback resultCallback;

    public ProblemDetailActivity() {
    }

    /**
     * Receives whether the caller should refresh and which problem (coid) the page was showing.
     */
    public interface ResultCallback {
        void onResult(boolean needFresh, String coid);
    }

    /**
     * Plain holder for what a caller passes to launch, launchEnter or launchReform. A null or
     * empty uuid means no initial photo and no shared-element transition.
     */
    public static class LaunchParams {
        public int enterType;
        public String coid;
        public int markerId;
        public String uuid;

        public LaunchParams() {
        }

        public LaunchParams(int enterType, String coid, int markerId, String uuid) {
            this.enterType = enterType;
            this.coid = coid;
            this.markerId = markerId;
            this.uuid = uuid;
        }
    }

    /**
     * Replaces the static callback for all later instances. Passing null stops the notifications.
     */
    public static void setResultCallback(ResultCallback resultCallback) {
        ProblemDetailActivity.resultCallback = resultCallback;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The duration passed on is endTime minus the startTime recorded in bindView; for example,
        // 1000 and 4500 give 3500 ms.
        endTime = System.currentTimeMillis();
        recordDuration(endTime - startTime);

    }

    @Override
    protected void bindView() {
        super.bindView();
        // Window features must be requested before setContentView, otherwise Android throws, so
        // these two calls have to stay above it.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        this.inflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_issue_detail);
        this.refreshLayout = (MaterialRefreshLayout) this.getViewById(R.id.mrly_refresh);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.rv_content);
        this.photoPager = (PictureViewPager) this.getViewById(R.id.vp_photo);
        this.followButton = (ImageView) this.getViewById(R.id.iv_follow);
        this.photoContainer = (RelativeLayout) this.getViewById(R.id.lnly_viewpager);
        this.pageNumView = (TextView) this.getViewById(R.id.tv_page_num);
        startTime = System.currentTimeMillis();
    }


    @Override
    protected void initView() {
        super.initView();
        this.readIntentExtras();
        // The transition is postponed only when animation was requested. It is resumed by
        // startPostponedEnterTransition in initPhotoPager when there is no photo uuid, or in the
        // failure branch of the detail handler.
        if (shouldAnimate) {
            ActivityCompat.postponeEnterTransition(this);
        }
        this.initContent();
        this.initPhotoPager();
        initTopBar();
    }

    private void initTopBar() {
        this.topBar = (TopBar) this.findViewById(R.id.topbar);
        this.topBar.init(R.drawable.topbar_back_selector, -1, -1, "", R.drawable.topbar_bg2);
        this.topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                // The top bar's first button behaves exactly like the system back key.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reaching an existing instance carries an error text under this key. The
        // dialog offers two choices: the positive button requests unfollow with jump set, so a
        // successful change closes the page, while the negative button closes it at once.
        String err = intent.getStringExtra("com.selroria.lbboss.constant.problem.error");
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(err)
                .setPositiveButton("移出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing true as the current state makes toggleFollow request the
                        // opposite state (false). Passing true for jump makes the result handler
                        // finish the page.
                        toggleFollow(true, true);
                    }
                })
                .setNegativeButton("暂不移出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    public static void launch(LaunchParams params, Activity from) {
        // Shorthand for launchReform with no shared view, no animation and reform false. The
        // animated branch is therefore never taken through this path.
        launchReform(params, from, null, false, false);
    }

    public static void launchEnter(LaunchParams params, Activity from, View trans, boolean anim) {
        Intent intent = new Intent(from, ProblemDetailActivity.class);
        Bundle extra = new Bundle();
        extra.putInt("com.selroria.lbboss.constant.marker.id", params.markerId);
        extra.putString("com.selroria.lbboss.constant.problem.coid", params.coid);
        extra.putInt("com.selroria.lbboss.constant.problem.entertype", params.enterType);
        extra.putBoolean("com.selroria.lbboss.constant.problem.anim", anim);
        // This marker, unlike launchReform's mineReform flag, is always true here. On a successful
        // follow change it makes the result handler set AppState.autoRefresh.
        extra.putBoolean("com.selroria.lbboss.constant.problem.mineEnter", true);
        boolean hasPhoto = false;
        if (!TextUtils.isEmpty(params.uuid)) {
            // The uuid goes straight onto the intent rather than into the bundle. readIntentExtras
            // still finds it, because getExtras returns both merged together.
            intent.putExtra("com.selroria.lbboss.constant.problem.uuid", params.uuid);
            hasPhoto = true;
        }
        intent.putExtras(extra);
        // A scene transition needs both animation and a photo; for example, anim true with an
        // empty uuid falls back to a plain start. The shared view is matched under the name
        // "shareTransition".
        if (anim && hasPhoto) {
            ActivityOptionsCompat intentOption = ActivityOptionsCompat.makeSceneTransitionAnimation(from, trans, "shareTransition");
            from.startActivity(intent, intentOption.toBundle());
        } else {
            from.startActivity(intent);
        }
    }

    public static void launchReform(LaunchParams params, Activity from, View trans, boolean anim, boolean reform) {
        Intent intent = new Intent(from, ProblemDetailActivity.class);
        Bundle extra = new Bundle();
        extra.putInt("com.selroria.lbboss.constant.marker.id", params.markerId);
        extra.putString("com.selroria.lbboss.constant.problem.coid", params.coid);
        extra.putInt("com.selroria.lbboss.constant.problem.entertype", params.enterType);
        extra.putBoolean("com.selroria.lbboss.constant.problem.anim", anim);
        // Stored as given, and read back into mineReform. A successful follow change then sets
        // both mineReformChanged and autoRefresh in AppState.
        extra.putBoolean("com.selroria.lbboss.constant.problem.mineReform", reform);
        boolean hasPhoto = false;
        if (!TextUtils.isEmpty(params.uuid)) {
            intent.putExtra("com.selroria.lbboss.constant.problem.uuid", params.uuid);
            hasPhoto = true;
        }
        intent.putExtras(extra);
        if (anim && hasPhoto) {
            ActivityOptionsCompat intentOption = ActivityOptionsCompat.makeSceneTransitionAnimation(from, trans, "shareTransition");
            from.startActivity(intent, intentOption.toBundle());
        } else {
            from.startActivity(intent);
        }
    }

    @Override
    public void openPreview(int position, List<PhotoItem> pics) {
        Intent intent = new Intent(this, PreviewPhotoActivity.class);
        // The photo list travels through the PreviewPhotoCache singleton rather than the intent.
        // Only the start position goes in as an extra, so the cache must be filled before the
        // preview starts.
        PreviewPhotoCache.getInstance().setPreviewPhotos(pics);
        intent.putExtra("photo_position", position);
        this.startActivity(intent);
    }

    private void readIntentExtras() {
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // enterType and markerId default to -1 when absent, and the boolean flags default to
        // false.
        this.enterType = intent.getIntExtra("com.selroria.lbboss.constant.problem.entertype", -1);
        this.markerId = extras.getInt("com.selroria.lbboss.constant.marker.id", -1);
        this.coid = extras.getString("com.selroria.lbboss.constant.problem.coid");
        this.photoUuid = extras.getString("com.selroria.lbboss.constant.problem.uuid");
        this.shouldAnimate = extras.getBoolean("com.selroria.lbboss.constant.problem.anim");
        mineEnter = extras.getBoolean("com.selroria.lbboss.constant.problem.mineEnter");
        mineReform = extras.getBoolean("com.selroria.lbboss.constant.problem.mineReform");
    }

    /**
     * 初始化页面UI
     */
    private void initContent() {
        View header = new View(this);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(this, 160)));
        // Pulling to refresh does not reload anything. It ends the refresh animation and, on API
        // level 21 or higher only, leaves the page as if back were pressed.
        this.refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(final MaterialRefreshLayout materialRefreshLayout) {
                refreshLayout.finishRefresh();
                if (Build.VERSION.SDK_INT >= 21) {
                    onBackPressed();
                }
            }
        });
        loadDetail(this.coid, false);
        // Vertical scrolling is disabled for this layout manager, so the list does not scroll
        // itself.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
// 设置布局管理器
        this.recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with an empty item list and the initial placeholder detail. The
        // success handler later supplies the section list and the loaded detail through
        // updateData.
        this.issueAdapter = new IssueDetailAdapter(new ArrayList(), this, this.problemDetail);
        this.recyclerView.setAdapter(this.issueAdapter);
        this.issueAdapter.setListener(new IssueDetailAdapter.IssueDetailCallback() {
            @Override
            public void onPositionExpand(boolean expand, int markerId) {

            }

            @Override
            public void onContactCall(String phone) {
                callPhone(phone);
            }

            @Override
            public void onOperateClick() {
                ProblemTrendsActivity.start(ProblemDetailActivity.this, coid, enterType);
            }

            @Override
            public void onAttachmentClick(int i, GetProblemDetailParam.FileInfo fileInfo) {
                if (null == fileInfo || TextUtils.isEmpty(fileInfo.uuid)) {
                    Toast.makeText(ProblemDetailActivity.this, "文件不存在", Toast.LENGTH_SHORT).show();
                } else {
                    GetProjDocEvent.DocInfo docInfo = new GetProjDocEvent.DocInfo();
                    docInfo.fileuuid = fileInfo.uuid;
                    docInfo.filename = fileInfo.name;
                    // Drops one leading dot from the suffix, so ".pdf" becomes "pdf" and "pdf"
                    // stays "pdf". A null suffix leaves the extension null.
                    docInfo.extension = null == fileInfo.suffix ? null : (fileInfo.suffix.startsWith(".") ? fileInfo.suffix.substring(1) : fileInfo.suffix);
                    docInfo.filesize = fileInfo.fileSize;
                    docInfo.isPreview = true;
                    IBimService bimService = ServiceLocator.getBimService();
                    // When no BIM service is registered, the click does nothing and shows no
                    // message.
                    if (bimService != null) {
                        bimService.openDocument(docInfo);
                    }
                }
            }
        });
        this.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (problemDetail != null) {
                    // The current follow state is passed in, and toggleFollow negates it to form
                    // the request; for example, a followed problem sends false.
                    toggleFollow(problemDetail.follow, false);
                }
            }
        });

        photoPager.setOnPicturePageChangeListener(new PictureViewPager.PicturePageChangeListener() {
            @Override
            public void onPageScrolled2(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected2(int position) {
                // The pager reports a 0-based position, while the label is 1-based; for example,
                // position 2 shows "3/N".
                updatePageNum(position + 1);
            }

            @Override
            public void onPageScrollStateChanged2(int state) {
            }
        });
    }

    private void loadDetail(String coid, boolean retry) {
        // The retry flag goes into the job argument. The handler below rebuilds the photo views
        // from scratch when result.retry is set, as it is from the network-error hint.
        GetProblemDetailParam.Arg param = new GetProblemDetailParam.Arg(coid, retry);
        startJob(new GetProblemDetailJob(param));
    }

    /**
     * Handles the detail job's result. On success it shows the follow button and page counter,
     * rebuilds the adapter sections and photo pager, and checks whether the marker moved. On
     * failure it hides the photos, resumes any postponed transition and reacts according to
     * errCode and enterType.
     */
    public void onEventMainThread(GetProblemDetailParam result) {
        if (result.isSucc) {
            this.followButton.setVisibility(View.VISIBLE);
            this.pageNumView.setVisibility(View.VISIBLE);
            this.problemDetail = result.result;
            this.updateFollowIcon(result.result.follow);
            // buildMultiInfos runs after problemDetail has been replaced, so the location section
            // reflects the freshly loaded data.
            this.issueAdapter.updateData(buildMultiInfos(), problemDetail);
            // An empty or null picture list leaves the photo container as initPhotoPager set it
            // and skips the page counter update.
            if (result.result.pictureList != null && !result.result.pictureList.isEmpty()) {
                photoPager.setPicUUIDs(problemDetail.pictureList);
                photoContainer.setVisibility(View.VISIBLE);
                // photoInfos always mirrors the new picture list. Views are only recreated when
                // there is no adapter yet or this is a retry, so existing views are kept
                // otherwise.
                photoInfos.clear();
                if (result.retry) {
                    photoViews.clear();
                }
                for (int i = 0; i < result.result.pictureList.size(); i++) {
                    PhotoItem photoInfo = new PhotoItem();
                    photoInfo.mediaType = 1;
                    photoInfo.url = result.result.pictureList.get(i);
                    photoInfos.add(photoInfo);
                    // One view is inflated per picture; for example, three pictures with no
                    // adapter give three views, and the counter then shows "1/3".
                    if (photoAdapter == null || result.retry) {
                        ImageView photoView = (ImageView) inflater.inflate(R.layout.view_detail_photo, null);
                        photoViews.add(photoView);
                    }
                }
                // A new adapter is built and attached when none exists or on a retry. Otherwise
                // the existing adapter, such as the one made in initPhotoPager for the launch
                // photo, only receives the new photo list.
                if (photoAdapter == null || result.retry) {
                    photoAdapter = new IssuePhotoAdapter(photoViews, photoInfos, ProblemDetailActivity.this);
                    photoAdapter.setPhotoClickListener(ProblemDetailActivity.this);
                    photoPager.setOffscreenPageLimit(2);
                    photoPager.setCurrentItem(0);
                    photoPager.setAdapter(photoAdapter);
                } else {
                    photoAdapter.setPhotos(photoInfos);
                }
                updatePageNum(1);
            }
            // If the loaded marker differs from the one the page was launched with, and the entry
            // type is 1 or 4, the static needsReload flag on ProblemListActivity is raised.
            if (result.result.markerId != markerId) {
                if (enterType == 1) {
                    ProblemListActivity.needsReload = true;
                } else if (enterType == 4) {
                    ProblemListActivity.needsReload = true;
                }
            }
        } else {
            if (photoContainer != null)
                photoContainer.setVisibility(View.GONE);
            // Resumes the enter transition if it was postponed, so a failed load does not leave
            // the page stuck waiting for the photo.
            ActivityCompat.startPostponedEnterTransition(ProblemDetailActivity.this);
            // When the failure is already marked as handled, nothing beyond hiding the photos and
            // resuming the transition happens here.
            if (!result.isExceptionHandled) {
                // For error 1017, enterType 1 toasts, closes the page and notifies resultCallback;
                // types 2 and 4 show the two-choice dialog; type 3 toasts and closes. Any other
                // type does nothing.
                if (result.errCode == 1017) {
                    if (enterType == 1) {
                        Toast.makeText(this, result.errMsg, Toast.LENGTH_SHORT).show();
                        finish();
                        if (resultCallback != null) {
                            resultCallback.onResult(true, coid);
                        }
                    } else if (enterType == 2 ||
                            enterType == 4) {
                        // This dialog offers the same two choices as the one in onNewIntent:
                        // request unfollow and close, or just close.
                        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                .setTitle("提示")
                                .setMessage(result.errMsg)
                                .setPositiveButton("移出", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        toggleFollow(true, true);
                                    }
                                })
                                .setNegativeButton("暂不移出", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();
                    } else if (enterType == 3) {
                        Toast.makeText(this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else if (result.errCode == 1005) {
                    // For error 1005, when the list returned by issueAdapter.g() is empty,
                    // issueAdapter.a is given the empty-data drawable, the message and no
                    // callback, and the refresh layout is stretched to fill the parent. Otherwise
                    // only a toast appears.
                    if (issueAdapter.g().isEmpty()) {
                        issueAdapter.a(this,
                                R.drawable.hint_data_empty,
                                result.getErrMsg(), null);
                        this.refreshLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        Toast.makeText(ProblemDetailActivity.this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (issueAdapter.g().isEmpty()) {
                        issueAdapter.a(this,
                                R.drawable.hint_net_error,
                                result.getErrMsg(),
                                new c_2.b() {
                                    @Override
                                    public void a() {
                                        // For other errors, the callback handed to issueAdapter.a
                                        // reloads the same coid with retry set, which makes the
                                        // success path rebuild the photo views.
                                        loadDetail(coid, true);
                                    }
                                });
                        this.refreshLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        Toast.makeText(ProblemDetailActivity.this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    private void toggleFollow(boolean isFollow, boolean jump) {
        // The third argument is the negation of isFollow, so the job is asked for the opposite of
        // the given state. jump tells the result handler whether to close the page afterwards.
        FollowProblemEvent.Arg arg = new FollowProblemEvent.Arg(jump, coid, !isFollow, markerId);
        // The busy indicator shown here is dismissed as the first step of the follow result
        // handler, for success and failure alike.
        startJobWithBusyIndicator(new FollowProblemJob(arg), "正在请求网络");
    }

    public void onEventMainThread(LibBossCommonEvent.FollowProblemResult result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            // Both flags can raise autoRefresh. Only a launch through launchReform with reform set
            // also raises mineReformChanged.
            if (mineEnter) {
                AppState.getInstance().autoRefresh = true;
            }
            if (mineReform) {
                AppState.getInstance().mineReformChanged = true;
                AppState.getInstance().autoRefresh = true;
            }
            // Stores the state reported by the result rather than flipping the local value, so the
            // icon and the next toggle follow what the job returned.
            problemDetail.follow = result.isFollow;
            updateFollowIcon(result.isFollow);
            // When jump is set, as it is from the two-choice dialogs, a successful change closes
            // the page and tells resultCallback to refresh.
            if (result.jump) {
                finish();
                if (resultCallback != null) {
                    resultCallback.onResult(true, coid);
                }
            }
        } else {
            // Error 1017 is handled exactly as in the detail handler. Any other unhandled error
            // only shows its message.
            if (!result.isExceptionHandled) {
                if (result.errCode == 1017) {
                    if (enterType == 1) {
                        Toast.makeText(this, result.errMsg, Toast.LENGTH_SHORT).show();
                        finish();
                        if (resultCallback != null) {
                            resultCallback.onResult(true, coid);
                        }
                    } else if (enterType == 2 ||
                            enterType == 4) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                .setTitle("提示")
                                .setMessage(result.errMsg)
                                .setPositiveButton("移出", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        toggleFollow(true, true);
                                    }
                                })
                                .setNegativeButton("暂不移出", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();
                    } else if (enterType == 3) {
                        Toast.makeText(this, result.errMsg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Toast.makeText(this, result.errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private List<ProblemMultiInfo> buildMultiInfos() {
        List<ProblemMultiInfo> infos = new ArrayList<>();
        // Guards against indexing past the name array. With the current four names this check
        // passes and all sections are built.
        if (multiInfoNames.length < 4) {
            return infos;
        }
        // The first three sections are always present, with type codes 1, 7 and 4. A location
        // section with code 5 is added only for a non-empty location.
        infos.add(new ProblemMultiInfo(1, multiInfoNames[0]));
        infos.add(new ProblemMultiInfo(7, multiInfoNames[1]));
        infos.add(new ProblemMultiInfo(4, multiInfoNames[2]));
        if (this.problemDetail.location != null && !this.problemDetail.location.isEmpty()) {
            ProblemMultiInfo multiInfo = new ProblemMultiInfo(5, multiInfoNames[3]);
            multiInfo.addSubItem(new ProblemPosInfo());
            multiInfo.setExpanded(true);
            infos.add(multiInfo);
            // The location header is added expanded, and its sub-items, here the single
            // ProblemPosInfo, are added to the flat list directly after it. For example, with a
            // location there are 5 items instead of 3.
            infos.addAll(multiInfo.getSubItems());
        }
        return infos;
    }

    private void callPhone(final String phone) {
        AlertDialog phoneDialog = new AlertDialog.Builder(this)
                .setMessage(String.format("是否拨打%s?", phone))
                .setPositiveButton("拨打", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still has to place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        phoneDialog.setCanceledOnTouchOutside(true);
        phoneDialog.show();
        // The dialing log is written as soon as the dialog is shown, whether or not the user then
        // taps the dial button.
        collectAddLog(BossLogService.LogGroup.RECTIFICATION.getLabel(),
                BossLogService.LogFunction.RELATED_PERSON_DIALING.getLabel());
    }

    private void updateFollowIcon(boolean isFollow) {
        if (this.followButton != null) {
            // The follow button image shows the given state: followed or not yet followed.
            this.followButton.setImageResource(isFollow ? R.drawable.btn_has_followed : R.drawable.btn_to_follow);
        }
    }

    private void updatePageNum(int pageIndex) {
        if (pageNumView != null) {
            // Before the detail loads, pictureList is null and the label keeps its previous text.
            // After loading, the label shows index/total; for example, 2 of 4 pictures gives
            // "2/4".
            if (problemDetail != null && problemDetail.pictureList != null) {
                int total = problemDetail.pictureList.size();
                pageNumView.setText(String.format("%s/%s", pageIndex, total));
            }
        }
    }

    private void initPhotoPager() {
        // The default height is 360dp. The maximum is the screen height minus the status bar, 44dp
        // and 125dp; for example, 1920px, a 60px status bar and 3x density give 1920-60-132-375 =
        // 1353px.
        photoPager.setDefaultHeight(DensityUtil.dp2px(this, 360));
        photoPager.setMaxHeight(DensityUtil.getScreenSize(this).second - DensityUtil.getStatusBarHeight(this) - DensityUtil.dp2px(this, 44) - DensityUtil.dp2px(this, 125));
        photoPager.initWithActivity(this);
        // With no launch photo, the photo area is hidden and any postponed enter transition starts
        // at once, since there is no image to wait for.
        if (this.photoUuid == null || this.photoUuid.isEmpty()) {
            photoContainer.setVisibility(View.GONE);
            ActivityCompat.startPostponedEnterTransition(this);
            return;
        }
        photoContainer.setVisibility(View.VISIBLE);
        // Builds a one-photo adapter from the launch uuid so an image is shown before the detail
        // loads. The detail handler later refills photoInfos and reuses this adapter unless it is
        // a retry.
        ImageView photoView = (ImageView) inflater.inflate(R.layout.view_detail_photo, null);
        photoViews.add(photoView);
        PhotoItem photoInfo = new PhotoItem();
        photoInfo.url = this.photoUuid;
        photoInfo.mediaType = 1;
        photoInfos.add(photoInfo);
        photoAdapter = new IssuePhotoAdapter(photoViews, photoInfos, ProblemDetailActivity.this);
        photoAdapter.setPhotoClickListener(ProblemDetailActivity.this);
        photoPager.setOffscreenPageLimit(2);
        photoPager.setCurrentItem(0);
        photoPager.setAdapter(photoAdapter);
    }


    private void recordDuration(long duration) {
    }

    private void collectAddLog(String functionGroup, String function) {
        // hands the call over to the logging aspect
        JoinPoint point = Factory.makeJP(joinPoint, this, this, functionGroup, function);
        // Both the join point and the two label strings go to BossGroupLogger, which receives them
        // together.
        BossGroupLogger.getInstance().logEventD(point, functionGroup, function);
    }


    /**
     * Static initializers run in textual order, so this null assignment happens before the static
     * block below and does not overwrite the value set by initJoinPoints.
     */
    private static JoinPoint.StaticPart joinPoint = null;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        // The Factory is keyed by source file name and class, and is used only to describe
        // collectAddLog.
        Factory factory = new Factory("ProblemDetailActivity.java", com.selroria.libboss.ui.activity.ProblemDetailActivity.class);
        // Describes collectAddLog as a private method (modifier bit 2) taking two Strings named
        // functionGroup and function and returning void. collectAddLog then builds each runtime
        // join point from this.
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectAddLog", "com.selroria.libboss.ui.activity.ProblemDetailActivity", "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 675);
    }
}
