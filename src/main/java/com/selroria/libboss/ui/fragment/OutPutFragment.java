/*
 * Hosts six time-period pages in a ViewPager: this month, season and year, then last month, season
 * and year. Each page is an OutputTypeFragment built with the same parent node id and node type,
 * both read from the launching intent. Search text typed into the top bar is pushed to every page,
 * and refreshFragments reloads every attached page. User page changes are logged through
 * BossGroupLogger. selectTab clears the pageInitialized flag so that programmatic tab jumps are
 * not logged. Time-type codes map to tab indexes the same way in selectTab, setUserVisibleHint and
 * initTabsAndFragments, so the three must change together.
 */
package com.selroria.libboss.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libboss.R;
import com.selroria.libboss.aspect.BossGroupLogger;
import com.selroria.libboss.log.BossLogService.LogFunction;
import com.selroria.libboss.log.BossLogService.LogGroup;
import com.selroria.libboss.ui.activity.ChildOutputActivity;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.fragment.LbBaseFragment;
import com.selroria.mylubancommon.ui.view.ClearEditText;
import com.selroria.mylubancommon.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class OutPutFragment extends LbBaseFragment {

    /**
     * Built once in the static initializer; collectAddLog passes it to every join point it
     * creates.
     */
    private static JoinPoint.StaticPart collectAddLogStaticPart;

    static {
        initJoinPoints();
    }

    // 初始化 collectAddLog 的切点静态信息
    private static void initJoinPoints() {
        // Describes collectAddLog's signature: name, declaring class, parameter types and names,
        // and void return. The logger then receives a join point shaped like an intercepted call
        // to that method.
        Factory factory = new Factory("OutPutFragment.java", OutPutFragment.class);
        collectAddLogStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectAddLog",
                        "com.selroria.libboss.ui.fragment.OutPutFragment",
                        "java.lang.String:java.lang.String", "functionGroup:function", "",
                        "void"), 385);
    }

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TopBar topBar;
    private LinearLayout searchLayout;
    private ClearEditText searchEdit;

    private List<String> tabTitles;
    private List<OutputTypeFragment> outputFragments;

    /**
     * Time-type codes, per the comments in selectTab: 2 this month, 4 this season, 6 this year, 1
     * last month, 3 last season, 5 last year.
     */
    private int timeType = 2;
    private int activityType;
    /**
     * "-1" stands for no parent node and -2 for no node type; initViews resets both from the
     * intent.
     */
    private String parNodeId = "-1";
    private int nodeType = -2;
    private String searchKeyword;

    //是否已将可见状态传给默认标签页
    public boolean hintApplied;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_output, container, false);
        initViews(view);
        setupViews();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle messageBundle = getActivity().getIntent().getBundleExtra("msg_info");
        // A notification bundle is acted on only when its enterprise id matches the session's id
        // (turned into a string by appending "") and its receiver name matches the last user's
        // name, ignoring case.
        if (messageBundle != null &&
                messageBundle.getString("enterprise_id").equals(
                        SessionManager.getInstance().getCurrentEnterpriseId() + "") &&
                messageBundle.getString("receiver_name").equalsIgnoreCase(
                        AppPrefs.getLastUserInfo().getUserName())) {
            handleNotificationIntent(messageBundle);
        }
    }

    public void handleNotificationIntent(Bundle messageBundle) {
        // Only push type 2 with a non-empty par_id and a node_id other than -1 opens a child
        // screen. The notificationEnter flag makes handleBackPressed on that screen finish
        // straight away.
        if (messageBundle.getInt("pushtype") == 2) {
            if (!TextUtils.isEmpty(messageBundle.getString("par_id")) &&
                    messageBundle.getInt("node_id") != -1) {
                Intent intent = new Intent(getActivity(), ChildOutputActivity.class);
                intent.putExtra("par_node_id", messageBundle.getString("par_id"));
                intent.putExtra("node_type_id", messageBundle.getInt("node_id"));
                intent.putExtra("node_name", messageBundle.getString("node_name"));
                intent.putExtra("activity_type", 2);
                intent.putExtra("com.selroria.libboss.notificationEnter", true);
                startActivity(intent);
            }
        }
    }

    private void initViews(View view) {
        // An empty or missing par_node_id falls back to "-1". The other extras default to node
        // type -2, time type 2 and activity type 1.
        parNodeId = getActivity().getIntent().getStringExtra("par_node_id");
        if (TextUtils.isEmpty(parNodeId)) {
            parNodeId = "-1";
        }
        nodeType = getActivity().getIntent().getIntExtra("node_type_id", -2);

        timeType = getActivity().getIntent().getIntExtra("time_type", 2);

        activityType = getActivity().getIntent().getIntExtra("activity_type", 1);

        tabLayout = view.findViewById(R.id.tablayout_content);
        topBar = view.findViewById(R.id.output_topbar);
        searchLayout = view.findViewById(R.id.llyt_search);
        searchEdit = view.findViewById(R.id.edt_search_name);
        viewPager = view.findViewById(R.id.output_type_container);
        // The lists start empty here and are filled by initTabsAndFragments during setupViews,
        // which onCreateView calls after this method.
        tabTitles = new ArrayList<>();
        outputFragments = new ArrayList<>();
    }

    private void setupViews() {
        String nodeName = getActivity().getIntent().getStringExtra("node_name");
        topBar.init(R.drawable.topbar_back_selector, -1,
                R.drawable.topbar_search_selector, nodeName,
                R.drawable.topbar_bg2);
        // Activity type 2 is what the ChildOutputActivity launches in this code pass. Those
        // screens get a second button that returns home.
        if (activityType == 2) {
            topBar.setSecondBtnUI(R.drawable.back_home_selector);
        }

        //返回主页
        topBar.setOnSecondBtnClickListener(this::finishChildActivities);

        // Shows the search bar, removes the search icon by passing -1, and opens the keyboard on
        // the search field.
        topBar.setOnThirdBtnClickListener(() -> {
            searchLayout.setVisibility(View.VISIBLE);
            topBar.setThirdBtnUI(-1);
            // 弹出键盘
            DensityUtil.showKeyboard(getActivity(), searchEdit);
        });

        // 添加搜索文字变更监听事件
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change, including clearing the field, is sent to every page. A page
                // whose adapter is not created yet ignores it because filterByKeyword checks for a
                // null adapter.
                searchKeyword = s.toString();
                for (OutputTypeFragment outputTypeFragment : outputFragments) {
                    outputTypeFragment.filterByKeyword(searchKeyword);
                }
            }
        });

        // Must run before the pager adapter is set, because getCount and getItem read
        // outputFragments.
        initTabsAndFragments();

        // The pages are managed by the activity's fragment manager, not this fragment's child
        // manager.
        viewPager.setAdapter(new FragmentPagerAdapter(getActivity().getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return outputFragments.get(position);
            }

            @Override
            public int getCount() {
                return outputFragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles.get(position);
            }
        });

        // With the limit equal to the page count (6), pages are kept once created instead of being
        // destroyed when they are far from the current one.
        viewPager.setOffscreenPageLimit(outputFragments.size());

        // setupWithViewPager rebuilds the tabs from getPageTitle, so tab index i always pairs with
        // tabTitles[i] and outputFragments[i].
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The cases follow initTabsAndFragments' order: index 0 logs this month, up to
                // index 5, which logs last year.
                if (pageInitialized) {
                    switch (position) {
                        case 0:
                            collectAddLog(LogGroup.OUTPUT.getLabel(),
                                    LogFunction.OUTPUT_CURRENT_MONTH.getLabel());
                            break;
                        case 1:
                            collectAddLog(LogGroup.OUTPUT.getLabel(),
                                    LogFunction.OUTPUT_CURRENT_SEASON.getLabel());
                            break;
                        case 2:
                            collectAddLog(LogGroup.OUTPUT.getLabel(),
                                    LogFunction.OUTPUT_CURRENT_YEAR.getLabel());
                            break;
                        case 3:
                            collectAddLog(LogGroup.OUTPUT.getLabel(),
                                    LogFunction.OUTPUT_LAST_MONTH.getLabel());
                            break;
                        case 4:
                            collectAddLog(LogGroup.OUTPUT.getLabel(),
                                    LogFunction.OUTPUT_LAST_SEASON.getLabel());
                            break;
                        case 5:
                            collectAddLog(LogGroup.OUTPUT.getLabel(),
                                    LogFunction.OUTPUT_LAST_YEAR.getLabel());
                            break;
                        default:
                            break;
                    }
                }

                // Set after every selection, so the selection caused by selectTab is skipped and
                // the next user change is logged.
                pageInitialized = true;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        selectTab(timeType);
    }

    //记录操作日志，交由切面处理
    private void collectAddLog(String functionGroup, String function) {
        JoinPoint joinPoint = Factory.makeJP(collectAddLogStaticPart, this, this,
                functionGroup, function);
        BossGroupLogger.getInstance().logEventB(joinPoint, functionGroup, function);
    }

    //程序选中标签页后的首次切换不记录日志
    private boolean pageInitialized = false;

    /**
     * Maps time-type codes to tab indexes: 2→0, 4→1, 6→2, 1→3, 3→4, 5→5; an unknown code selects
     * nothing. The flag is cleared so the resulting onPageSelected skips logging. If the current
     * item did not change, for example code 2 while already on page 0, no page-selected event
     * follows, so the flag is restored here.
     */
    public void selectTab(int timeType) {
        int previousItem = viewPager.getCurrentItem();
        pageInitialized = false;
        switch (timeType) {
            case 2: //本月
                tabLayout.getTabAt(0).select();
                break;
            case 1: //上月
                tabLayout.getTabAt(3).select();
                break;
            case 4: //本季
                tabLayout.getTabAt(1).select();
                break;
            case 3: //上季
                tabLayout.getTabAt(4).select();
                break;
            case 6: //本年
                tabLayout.getTabAt(2).select();
                break;
            case 5: //去年
                tabLayout.getTabAt(5).select();
                break;
            default:
                break;
        }
        if (viewPager.getCurrentItem() == previousItem) {
            pageInitialized = true;
        }
    }

    /**
     * Titles and fragments must keep the same index order. The time types per index, 2, 4, 6, 1,
     * 3, 5, are the ones selectTab and setUserVisibleHint rely on.
     */
    private void initTabsAndFragments() {
        tabTitles.add("本月");
        tabTitles.add("本季");
        tabTitles.add("本年");
        tabTitles.add("上月");
        tabTitles.add("上季");
        tabTitles.add("去年");

        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(0)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(1)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(2)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(3)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(4)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(5)));

        outputFragments.add(OutputTypeFragment.newInstance(2, parNodeId,
                nodeType));
        outputFragments.add(OutputTypeFragment.newInstance(4, parNodeId,
                nodeType));
        outputFragments.add(OutputTypeFragment.newInstance(6, parNodeId,
                nodeType));
        outputFragments.add(OutputTypeFragment.newInstance(1, parNodeId,
                nodeType));
        outputFragments.add(OutputTypeFragment.newInstance(3, parNodeId,
                nodeType));
        outputFragments.add(OutputTypeFragment.newInstance(5, parNodeId,
                nodeType));
    }

    /**
     * Walks the app's activity stack and finishes only ChildOutputActivity instances.
     */
    private void finishChildActivities() {
        List<Activity> activityStack = AppContext.getActivityStack().getActivities();
        for (Activity activity : activityStack) {
            if (activity instanceof ChildOutputActivity) {
                activity.finish();
            }
        }
    }

    /**
     * Uses topBar, so it must be called after onCreateView has run initViews.
     */
    public void initBackButton() {
        topBar.setFirstBtnUI(R.drawable.topbar_back_selector);
        topBar.setOnFirstBtnClickListener(OutPutFragment.this::handleBackPressed);
    }

    /**
     * Back handling has three cases. A screen opened from a notification finishes. An open search
     * bar is closed instead of leaving the screen. Otherwise the activity finishes.
     */
    public void handleBackPressed() {

        if (getActivity().getIntent().getBooleanExtra("com.selroria.libboss.notificationEnter",
                false)) {
            getActivity().finish();
        } else if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
            // Clearing the text fires afterTextChanged with "", which resets the filter on every
            // page.
            searchEdit.setText("");
            topBar.setThirdBtnUI(R.drawable.topbar_search_selector);

            // 隐藏键盘
            DensityUtil.hideSoftInput(getActivity(), searchEdit);
        } else {
            getActivity().finish();
        }
    }

    /**
     * Pages not yet attached are skipped and load their data when they are created.
     */
    public void refreshFragments() {
        if (!outputFragments.isEmpty()) {
            for (OutputTypeFragment fragment : outputFragments) {
                if (fragment.isAdded()) {
                    fragment.refreshData();
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !hintApplied) {
            switch (timeType) {
                case 2: //本月
                    outputFragments.get(0).setUserVisibleHint(true);
                    break;
                case 1: //上月
                    outputFragments.get(3).setUserVisibleHint(true);
                    break;
                case 4: //本季
                    outputFragments.get(1).setUserVisibleHint(true);
                    break;
                case 3: //上季
                    outputFragments.get(4).setUserVisibleHint(true);
                    break;
                case 6: //本年
                    outputFragments.get(2).setUserVisibleHint(true);
                    break;
                case 5: //去年
                    outputFragments.get(5).setUserVisibleHint(true);
                    break;
                default:
                    break;
            }
            hintApplied = true;
        }
    }
}
