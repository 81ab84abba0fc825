/*
 * Shows a project's actual consumption on two ViewPager pages: a statistics page and a
 * dynamic-records page, each with a matching tab. The page listener keeps the tabs and the top
 * bar's right button in step with the visible page. Selecting the dynamic page also sends a log
 * entry through collectLog. The right button opens a filter panel, which is built lazily on first
 * use and then reused. Its callback stores the filtered state, passes the filter to the dynamic
 * fragment and swaps the button icon. A static flag set elsewhere can make the screen jump to the
 * dynamic page when it restarts.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.jobs.GetDeptConsumptionFilterConditionJob;
import com.selroria.bimview4phone.logaspectj.ConsumptionLogGroup;
import com.selroria.bimview4phone.ui.fragment.ConsumeDynamicFragment;
import com.selroria.bimview4phone.ui.fragment.ConsumeStatisticsFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.helper.FilterController;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.DateFilterPanelView;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class ConsumptionDataActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private ViewPager viewPager;
    private ConsumeStatisticsFragment statisticsFragment;
    private ConsumeDynamicFragment dynamicFragment;

    private FilterController filterManager;
    private boolean filtered;
    /**
     * Index of the selected page. It is updated only by onPageSelected and starts at 0.
     */
    private int currentPage;

    private TextView statisticsTab;
    private TextView dynamicTab;

    private CreateCollaborationEvent.ProjInfo projInfo;

    /**
     * Static, so it is shared by every instance and survives between them. It is cleared only
     * after it has been acted on.
     */
    public static boolean autoSwitchOnRestart = false;

    public static void start(Activity context, CreateCollaborationEvent.ProjInfo projInfo) {
        Intent intent = new Intent(context, ConsumptionDataActivity.class);
        intent.putExtra("ConsumptionDataActivity.projInfo", projInfo);
        context.startActivity(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The switch happens only while the statistics page is showing. If another page is
        // current, the flag stays set for a later restart.
        if (autoSwitchOnRestart && viewPager != null && currentPage == 0) {
            viewPager.setCurrentItem(1, false);
            autoSwitchOnRestart = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs after bindView has set viewPager, so the listener added in initView is removed
        // here.
        viewPager.clearOnPageChangeListeners();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_cunsumedata);
    }

    @Override
    protected void bindView() {
        topBar = (TopBar) getViewById(R.id.topbar_cunsumedata);
        viewPager = (ViewPager) getViewById(R.id.viewPager);

        statisticsTab = (TextView)getViewById(R.id.tv_dataStatistics);
        dynamicTab = (TextView)getViewById(R.id.tv_recordDynamic);

        projInfo = (CreateCollaborationEvent.ProjInfo)getIntent().getSerializableExtra("ConsumptionDataActivity.projInfo");
    }

    @Override
    protected void initView() {
        statisticsTab.setSelected(true);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateTabState(position);

                if (position == 1) {
                    // ppid is taken as an int and then widened to the long that collectLog
                    // expects.
                    collectLog(projInfo.ppid.intValue(), ProjectLogService.OperationType.ADD_DYNAMIC_CONSUMPTION.getLabel());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Both fragments are built once here. The adapter hands back these same instances rather
        // than creating new ones; after a restore the fields are repointed to the reattached ones.
        statisticsFragment = ConsumeStatisticsFragment.newWithProject(projInfo);
        dynamicFragment = ConsumeDynamicFragment.newInstanceForProject(projInfo);
        viewPager.setAdapter(new TabPagerAdapter( getSupportFragmentManager()));

        // The right button starts with no icon (-1), because the statistics page shown first has
        // no filter.
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "实际消耗量", R.drawable.topbar_bg1);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                showFilterDialog();
            }
        });

        statisticsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0);
            }
        });

        dynamicTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1);
            }
        });
    }

    private void updateTabState(int index) {
        if (index == 0) {
            statisticsTab.setSelected(true);
            dynamicTab.setSelected(false);
            // The filter button is hidden on the statistics page and shown only on the dynamic
            // page. Its icon reflects the last filter result.
            topBar.setThirdBtnUI(-1);
        }
        else if (index == 1) {
            statisticsTab.setSelected(false);
            dynamicTab.setSelected(true);

            topBar.setThirdBtnUI(filtered ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
        }
    }

    /**
     * 显示筛选条件dialog
     */
    private void showFilterDialog() {
        // Assumes the root view of the layout is a RelativeLayout; the filter panel is attached
        // inside it.
        RelativeLayout parent  = (RelativeLayout)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        // The controller, panel, request parameters and job are created only once; later taps
        // reuse them and only call load again.
        if (null == filterManager) {

            filterManager = new FilterController(ModuleType.CONSUMPTION_DEPT_DYNAMIC);
            DateFilterPanelView filterView = new DateFilterPanelView(this, parent, ModuleType.CONSUMPTION_DEPT_DYNAMIC, getSupportFragmentManager());
            filterManager.setFilterView(filterView);

            FilterConditionEvent.DeptConsumptionFilterParam filterConditionParam = new FilterConditionEvent.DeptConsumptionFilterParam();
            filterConditionParam.ppid = projInfo.ppid;
            filterConditionParam.projTypes = null;
            // The request is scoped to this project through ppid, with no project-type
            // restriction.
            filterConditionParam.type = 2;
            filterManager.setRequestParam(filterConditionParam);
            GetDeptConsumptionFilterConditionJob job = new GetDeptConsumptionFilterConditionJob(filterConditionParam);
            filterManager.setSearchJob(job);

            filterManager.setCallback(new FilterController.FilterListener() {
                @Override
                public void onFilter(Common.FilterParam filterParam, boolean isFiltered) {
                    // The flag is stored so that updateTabState can restore the correct icon when
                    // the user comes back to the dynamic page.
                    filtered = isFiltered;

                    dynamicFragment.applyFilter(filterParam);
                    topBar.setThirdBtnUI(isFiltered ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
                }
            });
        }
        filterManager.load();
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * The number of pages equals the length of this string array, so the array must have
         * exactly the two entries that getItem handles.
         */
        String[] tabTitles = getResources().getStringArray(R.array.ConsumptionDataActivity_Tab_Title);

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return null == tabTitles ? 0 : tabTitles.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore, the base class returns the fragment already held by the
            // FragmentManager. Repointing the fields here keeps the filter callback and other uses
            // targeting the attached instances.
            Object item = super.instantiateItem(container, position);
            if (position == 0 && item instanceof ConsumeStatisticsFragment) {
                statisticsFragment = (ConsumeStatisticsFragment) item;
            } else if (position == 1 && item instanceof ConsumeDynamicFragment) {
                dynamicFragment = (ConsumeDynamicFragment) item;
            }
            return item;
        }

        /**
         * Called only when the FragmentManager has no fragment for this position. Any position
         * other than 1 falls back to the statistics fragment.
         */
        @Override
        public Fragment getItem(int position) {
            BVLazyLoadingFragment fragment;
            switch (position) {
                case 0:
                    fragment = statisticsFragment;
                    break;

                case 1:
                    fragment = dynamicFragment;
                    break;

                default:
                    fragment = statisticsFragment;
                    break;
            }

            return fragment;
        }
    }

    /**
     * Describes collectLog as a method-execution join point. It is built once in the static
     * initializer and reused on every call.
     */
    private static final JoinPoint.StaticPart collectLogJoinPoint;
    static {
        final Factory joinPointFactory = new Factory("ConsumptionDataActivity.java", ConsumptionDataActivity.class);
        collectLogJoinPoint = joinPointFactory.makeSJP("method-execution",
                joinPointFactory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.ConsumptionDataActivity",
                        "long:java.lang.String", "ppid:function", "", "void"), 215);
    }

    private void collectLog(long ppid, String operType) {

        // Bundles this instance, the boxed ppid and the operation label into a join point. The
        // logger receives that join point together with the raw values.
        final JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this, Conversions.longObject(ppid), operType);
        ConsumptionLogGroup.getInstance().logConsumptionAction(joinPoint, ppid, operType);
    }
}
