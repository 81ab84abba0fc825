/*
 * Shows a list of rectification problems with two filtering surfaces: a row of marker, priority
 * and time dropdowns in a popup, and a right-hand drawer holding a tree filter. bindView reads the
 * preset marker, priority and followed-only extras and attaches the list fragment. initView starts
 * GetProblemConditionJob, and its result, delivered on the main thread through the event bus,
 * builds the popup items, hands over the drawer's FilterLayout and refreshes the list. Filter
 * choices from either surface are pushed into the fragment, which owns the actual list data. The
 * static needsReload flag and ProblemDetailActivity's static callback let other screens ask this
 * one to refresh.
 */
package com.selroria.libboss.ui.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libboss.R;
import com.selroria.libboss.aspect.BossGroupLogger;
import com.selroria.libboss.cache.ProblemCache;
import com.selroria.libboss.events.ProblemEntity;
import com.selroria.libboss.job.GetProblemConditionJob;
import com.selroria.libboss.job.GetProjectTreeJob;
import com.selroria.libboss.log.BossLogService;
import com.selroria.libboss.ui.fragment.ProblemListFragment;
import com.selroria.libboss.ui.view.FilterLayout;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.FilterPopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ProblemListActivity extends MyLubanBaseActivity implements ProblemDetailActivity.ResultCallback {

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    /**
     * Kept locked closed until the filter conditions load; its lock mode is then switched by the
     * drawer listener and the touch listener.
     */
    private DrawerLayout drawerLayout;//抽屉布局

    private TopBar topBar;

    private TextView filterText;
    private RelativeLayout filterContainer;
    private FilterLayout filterView;
    private ProblemListFragment listFragment;

    private LinearLayout problemFilterLayout;

    private TextView markerText;
    private TextView priorityText;
    private TextView timeText;

    /**
     * True when the screen lists only followed items: it changes the title, is sent with the
     * conditions request and hides the time-sort row.
     */
    private boolean mineOnly = false;

    /**
     * 整改标识id
     */
    private int markerId;
    /**
     * 优先级id
     */
    private int levelId;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the open drawer first, then a showing popup, and only otherwise falls
        // through to the default handling that leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
                return true;
            } else if (filterPopup != null && filterPopup.isShowing()) {
                filterPopup.dismiss();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /** 是否需要刷新整改列表的标志位，onResume时复位 */
    public static boolean needsReload = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before refreshing, so one request causes one reload. This relies on
        // listFragment having been set in bindView.
        if (needsReload) {
            needsReload = false;
            listFragment.refreshList();
        }
    }

    public void applyKeyword(String keyword){
        listFragment.refreshProblemItem(keyword);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static callback that initView registered, so ProblemDetailActivity no longer
        // points at this destroyed instance.
        ProblemDetailActivity.resultCallback = null;
    }

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_boss_problem_list);
        // -1 in any of these extras means no preset, which later selects the "all" entry of that
        // dropdown.
        markerId = getIntent().getIntExtra("com.selroria.lbboss.constant.marker.id", -1);
        levelId = getIntent().getIntExtra("com.selroria.lbboss.constant.level.id", -1);
        mineOnly = getIntent().getBooleanExtra("com.selroria.lbboss.constant.is.mine", false);
        drawerLayout = (DrawerLayout) getViewById(R.id.activity_problem_list);
        topBar = (TopBar) getViewById(R.id.topbar_problem_list);
        problemFilterLayout = (LinearLayout) getViewById(R.id.rlyt_problem_filter);

        filterText = (TextView) getViewById(R.id.tv_filter);
        filterContainer = (RelativeLayout) getViewById(R.id.filter_container);

        markerText = (TextView) getViewById(R.id.tv_marker);
        priorityText = (TextView) getViewById(R.id.tv_priority);
        timeText = (TextView) getViewById(R.id.tv_time);

        // A fragment already in the container, such as one the fragment manager restored after
        // recreation, is reused instead of adding a second one.
        listFragment = (ProblemListFragment) getSupportFragmentManager().findFragmentById(R.id.content_container);
        if (listFragment == null) {
            // With no preset priority the fragment gets no id list. Otherwise it gets the list
            // ProblemCache builds from levelId.
            if (levelId == -1) {
                listFragment = ProblemListFragment.newInstance(null);
            } else {
                listFragment = ProblemListFragment.newInstance((ArrayList) ProblemCache.getInstance().wrapIdList(levelId));
            }
            getSupportFragmentManager().beginTransaction().add(R.id.content_container, listFragment).commit();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initView() {
        topBar.init(R.drawable.topbar_back_selector, -1, -1, mineOnly ? "我关注的整改" : "整改", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                // The top-bar back button closes an open dropdown popup first and finishes the
                // activity only when no popup is showing.
                if (filterPopup != null && filterPopup.isShowing()) {
                    filterPopup.dismiss();
                } else {
                    finish();
                }
            }
        });

        ProblemDetailActivity.setResultCallback(this);

        // Locked closed so the drawer can't be swiped open before the conditions result unlocks it
        // and supplies filterView.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // While open, the drawer is locked open so swipes can't close it. The touch
                // listener below unlocks it again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                if (Build.VERSION.SDK_INT >= 21) {
                    drawerLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);//隐藏状态栏
                }
                // The project tree is fetched only once per FilterLayout. It comes from the cache
                // if present, otherwise GetProjectTreeJob runs and the GetProjectTreeResult
                // handler installs it.
                if (!filterView.isTreeLoaded()) {
                    if (ProblemCache.getInstance().getNodeTree().isEmpty()) {
                        startJob(new GetProjectTreeJob(null));
                    } else {
                        filterView.setNodeTree(ProblemCache.getInstance().getNodeTree());
                    }
                }

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing restores normal swipe behaviour and lets FilterLayout react before the
                // status bar is shown again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                filterView.onClosed();
                if (Build.VERSION.SDK_INT >= 21) {
                    drawerLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        drawerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press left of a 300dp strip at the right edge unlocks the drawer so it
                        // can be closed. For example, on a 1080px-wide screen at density 3 the
                        // strip is 900px, so a press at x=100 (<180) unlocks it. Returning false
                        // leaves the event to the normal touch handling.
                        if (event.getRawX() < (Integer) DensityUtil.getScreenSize(ProblemListActivity.this).first - DensityUtil.dp2px(ProblemListActivity.this, 300)) {
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        }
                        break;
                }
                return false;
            }
        });

        // A preset priority from the intent counts as an active filter, so the label starts in the
        // filtered state.
        filterText.setText(levelId != -1 ? "已筛选" : "筛选");
        //漏斗筛选
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterPopup != null && filterPopup.isShowing()) {
                    filterPopup.dismiss();
                }

                drawerLayout.openDrawer(Gravity.END);
                collectAddLog(BossLogService.LogGroup.RECTIFICATION.getLabel(), BossLogService.LogFunction.FILTER.getLabel());
            }
        });
        // An empty group tree in the cache is taken as a first load and gets a busy indicator;
        // otherwise the job runs silently.
        if (ProblemCache.getInstance().getGroupTree().isEmpty()) {//加载顶部筛选条件
            loadFilterConditions(true);
        } else {
            loadFilterConditions(false);
        }
    }


    @Override
    public void onResult(boolean refreshProblemList, String selectedProblemId) {
        // selectedProblemId is not used; any request from the detail screen refreshes the whole
        // list.
        if (refreshProblemList) {
            listFragment.refreshList();
        }
    }

    /**
     * Packs the current mine and priority settings with filterContainer, which the job uses as the
     * parent for the FilterLayout it returns. isBusy only chooses whether a busy indicator is
     * shown.
     */
    private void loadFilterConditions(boolean isBusy) {
        ProblemEntity.GetProblemConditionParam param = new ProblemEntity.GetProblemConditionParam();
        param.context = this;
        param.mine = mineOnly;
        param.priority = levelId;
        param.parentLayout = filterContainer;

        if (isBusy) {
            startJobWithBusyIndicator(new GetProblemConditionJob(param), "请稍候...");
        } else {
            startJob(new GetProblemConditionJob(param));
        }
    }

    //filter popup相关定义
    private FilterPopupWindow filterPopup;

    /**
     * Tells the shared popup which dropdown it is showing, so onItemClick knows how to read
     * item.data and which label to update.
     */
    private int selectedFilterType = 0;//0 - 无，1 - 整改标识筛选，2 - 优先级筛选，3 - 时间排序
    private List<FilterPopupWindow.Item> markerItems = new ArrayList<>();
    private List<FilterPopupWindow.Item> priorityItems = new ArrayList<>();
    private List<FilterPopupWindow.Item> timeItems = new ArrayList<>();

    /**
     * Fills the three item lists from ProblemCache and sets each label to the preselected entry's
     * title. The marker and priority lists start with an "all" entry that is selected when the
     * matching id is -1. The time list has no such entry.
     */
    private void buildFilterItems() {
        String defaultTitle = "全部标识";
        markerItems.add(new FilterPopupWindow.Item(defaultTitle, markerId == -1));
        for (ProblemEntity.ProblemFilter filter : ProblemCache.getInstance().filters) {
            // When several filters match, the last match sets the label.
            if (filter.markerid == markerId) {
                defaultTitle = filter.markerName;
            }
            markerItems.add(new FilterPopupWindow.Item(filter.markerName, filter.markerid == markerId, filter));
        }
        markerText.setText(defaultTitle);

        defaultTitle = "全部优先级";
        priorityItems.add(new FilterPopupWindow.Item(defaultTitle, levelId == -1));
        for (ProblemEntity.DynamicItem item : ProblemCache.getInstance().getAreaItems()) {
            // Keys are strings and compared with the text of levelId. For example, levelId 2
            // selects the item whose key is "2", and -1 selects none, leaving "all" both selected
            // and shown.
            if (item.key.equals(String.valueOf(levelId))) {
                defaultTitle = item.name;
            }
            priorityItems.add(new FilterPopupWindow.Item(item.name, item.key.equals(String.valueOf(levelId)), item));
        }
        priorityText.setText(defaultTitle);

        defaultTitle = "按创建时间";
        for (ProblemEntity.DynamicItem item : ProblemCache.getInstance().getCreatorItems()) {
            // Every sort option whose name contains the creation-time text is marked selected, and
            // the last such name becomes the label.
            if (item.name.contains("创建")) {
                defaultTitle = item.name;
            }
            timeItems.add(new FilterPopupWindow.Item(item.name, item.name.contains("创建"), item));
        }
        timeText.setText(defaultTitle);
    }

    private void setupFilterPopup() {
        buildFilterItems();
        // The time-sort row is hidden in followed-only mode, although its items are still built
        // above.
        getViewById(R.id.rlyt_time).setVisibility(mineOnly ? View.GONE : View.VISIBLE);
        // One full-screen popup is shared by the three dropdowns; each click handler swaps in its
        // own item list.
        filterPopup = new FilterPopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        filterPopup.setOnItemListener(new FilterPopupWindow.OnItemListener() {
            @Override
            public void onItemClick(FilterPopupWindow.Item item, int itemIndex) {
                // The cast for item.data follows the tab. Marker items carry a ProblemFilter,
                // while priority and time items carry a DynamicItem. The leading "all" entries are
                // built without a data argument.
                if (selectedFilterType == 1) {//整改标识筛选
                    listFragment.applyFilter((ProblemEntity.ProblemFilter) item.data);
                    markerText.setText(item.title);
                } else if (selectedFilterType == 2) {//整改优先级筛选
                    listFragment.applyPriority((ProblemEntity.DynamicItem) item.data);
                    priorityText.setText(item.title);
                } else if (selectedFilterType == 3) {//时间排序选择
                    listFragment.applyOrder((ProblemEntity.DynamicItem) item.data);
                    timeText.setText(item.title);
                }
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onDismiss() {
                // Any dismissal, whether by item, by toggle or by the key and back handlers,
                // resets the tab and points every arrow down.
                selectedFilterType = 0;
                markerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_purple, 0);//默认向下
                priorityText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_purple, 0);
                timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_purple, 0);
            }
        });

        //整改标识选择
        markerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the open tab again closes the popup. Tapping another tab while it is
                // open swaps the items in place without showing it a second time.
                if (selectedFilterType == 1 && filterPopup.isShowing()) {
                    filterPopup.dismiss();
                } else {
                    selectedFilterType = 1;
                    filterPopup.setItems(markerItems);
                    if (!filterPopup.isShowing()) {
                        filterPopup.show(v);
                    }
                    markerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up_purple, 0);
                    priorityText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_purple, 0);
                    timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_purple, 0);
                }
            }
        });
        //优先级选择
        priorityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedFilterType == 2 && filterPopup.isShowing()) {
                    filterPopup.dismiss();
                } else {
                    selectedFilterType = 2;
                    filterPopup.setItems(priorityItems);
                    if (!filterPopup.isShowing()) {
                        filterPopup.show(v);
                    }
                    markerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_purple, 0);
                    priorityText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up_purple, 0);
                    timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_purple, 0);
                }
            }
        });
        //时间选择
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedFilterType == 3 && filterPopup.isShowing()) {
                    filterPopup.dismiss();
                } else {
                    selectedFilterType = 3;
                    filterPopup.setItems(timeItems);
                    if (!filterPopup.isShowing()) {
                        filterPopup.show(v);
                    }
                    markerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_purple, 0);
                    priorityText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_purple, 0);
                    timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up_purple, 0);
                }
            }
        });
    }


    public void onEventMainThread(ProblemEntity.GetProblemConditionResult result) {
        // Called for both busy and silent loads.
        dismissBusyIndicator();
        if (result.isSucc) {
            getViewById(R.id.llyt_error).setVisibility(View.GONE);
            // The drawer becomes usable only here, because filterView is first assigned below.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            problemFilterLayout.setVisibility(View.VISIBLE);
            // Runs on every successful result, including after a retry.
            setupFilterPopup();

            filterView = result.filterLayout;
            filterView.setOnConfirmListener(new FilterLayout.OnConfirmListener() {
                @Override
                public void onConfirm(ProblemEntity.ProblemQueryCondition condition, List<Integer> filterProblemIds, boolean filtered) {
                    // The drawer's confirmed condition goes straight to the fragment, and the
                    // label reflects the filtered flag the layout reports.
                    listFragment.applyQueryCondition(condition, filterProblemIds, filtered);
                    filterText.setText(filtered ? "已筛选" : "筛选");
                    if (drawerLayout.isDrawerOpen(Gravity.END)) {
                        drawerLayout.closeDrawer(Gravity.END);
                    }
                }
            });
            // The list is first loaded only after the conditions are ready.
            listFragment.refreshList();
        } else {
            // Results already handled by shared error code show nothing here. Otherwise the error
            // panel shows the message and its retry reruns the load with a busy indicator.
            if (!result.isExceptionHandled) {
                getViewById(R.id.llyt_error).setVisibility(View.VISIBLE);
                ((TextView) getViewById(R.id.error_view_text)).setText(result.errMsg);
                getViewById(R.id.error_view_retry_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadFilterConditions(true);
                    }
                });
            }
        }
    }

    //项目树获取成功后刷新筛选树
    public void onEventMainThread(ProblemEntity.GetProjectTreeResult getProjectTreeResult) {
        if (getProjectTreeResult.isSucc) {
            // filterView was assigned by the conditions result, which unlocks the drawer whose
            // opening starts this job. The new tree is read back from ProblemCache, not from the
            // event.
            filterView.setNodeTree(ProblemCache.getInstance().getNodeTree());
        }
    }


    /**
     * Static join-point description for collectAddLog, created once in the static initializer and
     * reused for every logging call.
     */
    private static JoinPoint.StaticPart collectAddLogJoinPoint;

    static {
        createJoinPoints();
    }

    private static void createJoinPoints() {
        Factory joinPointFactory = new Factory("ProblemListActivity.java", ProblemListActivity.class);
        String desc = "method-execution";
        collectAddLogJoinPoint = joinPointFactory.makeSJP(desc, joinPointFactory.makeMethodSig("2", "collectAddLog", "com.selroria.libboss.ui.activity.ProblemListActivity", "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 398);
    }


    /**
     * 埋点日志
     *
     * @param functionGroup 功能组
     * @param function      功能
     */
    private void collectAddLog(String functionGroup, String function) {
        // Builds a runtime join point with this activity as both this and target and the two
        // strings as arguments, then hands it with the same strings to BossGroupLogger.
        JoinPoint joinPoint = Factory.makeJP(collectAddLogJoinPoint, this, this, functionGroup, function);
        BossGroupLogger.getInstance().logEventC(joinPoint, functionGroup, function);
    }
}
