/*
 * Shows one project's progress detail: a completion badge, a photo banner and four tabbed
 * fragments, all built from the serialized init argument that start() puts on the intent and
 * bindView reads back. initView relies on the views and initArg that bindView sets. A
 * pull-to-refresh sets all four refresh flags in AppState, starts a GetBannerUuidsJob for the
 * department and asks the selected tab's fragment to refresh. The job's result comes back through
 * onEventMainThread, which ends the refresh and rebuilds the banner. Pull-to-refresh is allowed
 * only while the app bar is fully expanded.
 */
package com.selroria.libboss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.alibaba.android.arouter.launcher.ARouter;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.ui.previewphoto.PhotoItem;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCache;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCommonActivity;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libboss.R;
import com.selroria.libboss.log.BossLogService;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.libboss.job.GetBannerUuidsJob;
import com.selroria.libboss.ui.fragment.ProgressMineFragment;
import com.selroria.libboss.ui.fragment.ProgressTimelineFragment;
import com.selroria.libboss.ui.fragment.ProgressTypeFragment;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.AppBarStateChangeListener;
import com.selroria.mylubancommon.util.DateUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目进度详情
 */
public class ProgressDetailActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private MaterialRefreshLayout refreshLayout;
    private AppBarLayout appBarLayout;
    private BGABanner bannerView;
    private TextView completionStatusView;
    private TextView completionTimeView;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Holds the four tab fragments in the same order as tabTitles; onRefresh casts by index, so
     * this order must match initTabs.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Read from the intent in bindView; when it is null the activity finishes and no views are
     * bound.
     */
    private ProgressEntity.ProgressDetailInitArg initArg;

    /**
     * Index-aligned with fragments: getPageTitle returns tabTitles[position], so both must keep
     * the same length.
     */
    private static final String[] tabTitles = new String[]{
            "按节点", "按工程", "时间轴", "我的上传"
    };

    /**
     * The extra key must match the one bindView reads, or initArg comes back null and the screen
     * closes at once.
     */
    public static void start(Activity activity, ProgressEntity.ProgressDetailInitArg initArg) {
        Intent intent = new Intent(activity, ProgressDetailActivity.class);
        intent.putExtra("ProgressDetailActivity.initArg", initArg);
        activity.startActivity(intent);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        // Opts in to event bus registration, which onEventMainThread needs to receive
        // GetBannerUuidsResult.
        return true;
    }

    @Override
    protected void bindView() {
        super.bindView();

        setContentView(R.layout.activity_progress_detail);

        initArg = (ProgressEntity.ProgressDetailInitArg) getIntent().getSerializableExtra("ProgressDetailActivity.initArg");

        // A missing argument shows a toast and finishes; the view fields stay unset in this
        // branch.
        if (initArg == null) {
            showToast("初始化参数异常");
            finish();
        } else {
            refreshLayout = (MaterialRefreshLayout) getViewById(R.id.mrl_progress_detail);
            appBarLayout = (AppBarLayout) getViewById(R.id.abl_progress_detail);
            bannerView = (BGABanner) getViewById(R.id.banner_progress);
            completionStatusView = (TextView) getViewById(R.id.tv_completion_status);
            completionTimeView = (TextView) getViewById(R.id.tv_completion_time);
        }
    }

    @Override
    protected void initView() {
        super.initView();

        initTopBar();

        updateCompletionStatus();

        initTabs();

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // Mark every progress tab for reload
                AppState.getInstance().needRefreshType2 = true;
                AppState.getInstance().needRefreshType1 = true;
                AppState.getInstance().needRefreshTimeline = true;
                AppState.getInstance().needRefreshMine = true;

                // The refresh spinner is stopped only when the banner result arrives in
                // onEventMainThread, not by the tab fragments.
                startJob(new GetBannerUuidsJob(initArg.deptId));

                // Only the selected tab is refreshed here; the other tabs just keep their flags
                // set. Positions 0 and 1 are both ProgressTypeFragment, created with types 2 and 1
                // in initTabs.
                switch (tabLayout.getSelectedTabPosition()){
                    case 0: {
                        ((ProgressTypeFragment)fragments.get(0)).refreshIfVisible();
                        break;
                    }
                    case 1: {
                        ((ProgressTypeFragment)fragments.get(1)).refreshIfVisible();
                        break;
                    }
                    case 2: {
                        ((ProgressTimelineFragment)fragments.get(2)).refreshIfVisible();
                        break;
                    }
                    case 3: {
                        ((ProgressMineFragment)fragments.get(3)).refreshIfVisible();
                        break;
                    }
                    default:{
                        break;
                    }
                }
            }
        });

        // The EXPANDED state enables pull-to-refresh; any other state, collapsed or part-way,
        // disables it.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener(){

            @Override
            public void onStateChanged(AppBarLayout appBarLayout, int offset, State state) {
                if (state == State.EXPANDED) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        });
    }

    private void initTopBar() {
        topBar = (TopBar) getViewById(R.id.topbar_progress_detail);
        // Back icon in the first slot, -1 for the second slot, upload icon in the third, and the
        // department name as the title.
        topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.topbar_upload_selector, initArg.deptName, R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                // Passes deptId, ppid and projName from initArg to the upload screen route.
                ARouter.getInstance().build("/Boss/UploadProgressPhotoActivity")
                        .withString("deptId", initArg.deptId).withLong("ppid", initArg.ppid).withString("projName", initArg.projName).navigation();
                collectLog(BossLogService.LogGroup.PROGRESS.getLabel(), BossLogService.LogFunction.PROGRESS_UPLOAD_PHOTO.getLabel());
            }
        });

        // Starts a refresh as soon as the screen opens.
        refreshLayout.autoRefresh();
    }

    private void updateCompletionStatus() {
        // Status 2 shows the completed label with an empty prefix; every other status shows a day
        // count measured from today.
        if (initArg.status == 2){
            completionStatusView.setText("");
            completionTimeView.setText("已竣工");
            ((GradientDrawable)completionTimeView.getBackground()).setColor(Color.parseColor("#42bf20"));

        }else {
            long endDate = DateUtils.startOfDay(initArg.endDate);
            long currDate = DateUtils.startOfToday();
            // Both dates are first cut to the start of the day, so the time of day does not change
            // the count.
            long days = DateUtils.daysBetween(currDate, endDate);

            // A positive result is labelled as delayed; zero or a negative result is labelled as
            // days remaining. For example, 3 shows delayed "3天", and -5 shows remaining "5天" after
            // Math.abs.
            if (days > 0 ){
                completionStatusView.setText("已延期：");
                completionTimeView.setText(Math.abs(days) + "天");
                ((GradientDrawable)completionTimeView.getBackground()).setColor(Color.parseColor("#e21a49"));
            }else {
                completionStatusView.setText("距离竣工还有：");
                completionTimeView.setText(Math.abs(days) + "天");
                ((GradientDrawable)completionTimeView.getBackground()).setColor(Color.parseColor("#47a9f4"));
            }
        }
    }

    private void showBanner(List<String> uuids) {

        // A null or empty list shows the default image and hides the banner, so no adapter or data
        // is set.
        if (uuids == null || uuids.isEmpty()) {
            getViewById(R.id.iv_default_progress_banner).setVisibility(View.VISIBLE);
            bannerView.setVisibility(View.GONE);
            return;
        }else {
            getViewById(R.id.iv_default_progress_banner).setVisibility(View.GONE);
            bannerView.setVisibility(View.VISIBLE);
        }

        final List<PhotoItem> photos = new ArrayList<>();

        for (String uuid : uuids) {

            PhotoItem photoItem = new PhotoItem();
            // Each uuid is used as both the URL and the title of the preview item, with mediaType
            // 1.
            photoItem.url = uuid;
            photoItem.title = uuid;
            photoItem.mediaType = 1;
            photos.add(photoItem);
        }

        bannerView.setAdapter(new BGABanner.Adapter<ImageView, String>() {
            @Override
            public void fillBannerItem(BGABanner banner, ImageView itemView, @Nullable String model, int position) {
                // An empty model shows the gray placeholder centred instead of starting a load.
                if (TextUtils.isEmpty(model)) {
                    itemView.setScaleType(ImageView.ScaleType.CENTER);
                    itemView.setImageResource(R.drawable.default_myluban_gray);
                } else {
                    // The scale type is CENTER while loading, on failure and on cancel, and
                    // becomes CENTER_CROP only on success, so the placeholder keeps its own size
                    // while a loaded bitmap fills the view.
                    ImageLoaderHelper.getInstance().displayImage(model, itemView,
                            ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_gray, R.drawable.default_myluban_gray),
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    if (view instanceof ImageView) {
                                        ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    if (view instanceof ImageView) {
                                        ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
                                    }
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (view instanceof ImageView) {
                                        ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    if (view instanceof ImageView) {
                                        ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
                                    }
                                }
                            });
                }
            }
        });

        // The uuids are the banner models, so each one reaches fillBannerItem as its model string.
        bannerView.setData(R.layout.item_banner_image, uuids, null);
        bannerView.setDelegate(new BGABanner.Delegate() {
            @Override
            public void onBannerItemClick(BGABanner banner, View bannerView, @Nullable Object model, int position) {
                Intent intent = new Intent(ProgressDetailActivity.this, PreviewPhotoCommonActivity.class);
                // The whole photo list goes into the shared cache before the preview opens; the
                // intent carries only the tapped position.
                PreviewPhotoCache.getInstance().setPreviewPhotos(photos);
                intent.putExtra("photo_position", position);
                startActivity(intent);
            }
        });

        // With a single photo, autoplay and swiping are both turned off.
        if (photos.size() == 1) {
            bannerView.setAutoPlayAble(false);
            bannerView.setAllowUserScrollable(false);
        }
    }

    /**
     * setupWithViewPager rebuilds the tabs from the adapter, so the tab text shown comes from
     * getPageTitle.
     */
    private void initTabs() {
        tabLayout = (TabLayout) getViewById(R.id.tabLayout_progress);

        for (String tabTitle : tabTitles){
            tabLayout.addTab(tabLayout.newTab().setText(tabTitle));
        }

        viewPager = (ViewPager) getViewById(R.id.vp_progress);
        // The type arguments 2 and 1 fix what positions 0 and 1 show; onRefresh depends on this
        // order.
        fragments.add(ProgressTypeFragment.newInstance(initArg.deptId, 2));
        fragments.add(ProgressTypeFragment.newInstance(initArg.deptId, 1));
        fragments.add(ProgressTimelineFragment.newInstance(initArg.deptId));
        fragments.add(ProgressMineFragment.newInstance(initArg.deptId));

        // A limit equal to the page count keeps all four pages attached instead of dropping the
        // ones off screen.
        viewPager.setOffscreenPageLimit(fragments.size());

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles[position];
            }
        });

        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Called by the event bus on the main thread; it ends the pull-to-refresh and then rebuilds
     * the banner, so a null or empty uuid list falls back to the default image.
     */
    public void onEventMainThread(ProgressEntity.GetBannerUuidsResult getBannerUuidsResult){
        refreshLayout.finishRefresh();

        showBanner(getBannerUuidsResult.uuids);
    }

    private void collectLog(String functionGroup, String function) {
        // Intentionally empty: the logging aspect records functionGroup and function when this runs
    }
}
