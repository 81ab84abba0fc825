/*
 * Hosts the approval screen: a top bar, a tab strip and a pager with one process list for each
 * entry in tabTitles. initView wires the top bar buttons for back, create and filter, and it
 * builds ProcessPagerAdapter, which keeps each list fragment in a cache keyed by position. The
 * activity reaches the fragments only through that cache. Filter results from the lazily built
 * FilterController go to every cached list, and reloads flagged in AppState's listsToRefresh go to
 * the visible list. currentPage is set on each page change and decides which list reloads at once.
 */
package com.selroria.libco.ui.activity;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libco.R;
import com.selroria.libco.include.ICoServiceImpl;
import com.selroria.libco.job.GetApprovalFilterConditionJob;
import com.selroria.libco.ui.fragment.BaseProcessListFragment;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.FilterController;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.DateFilterPanelView;

import java.util.HashMap;
import java.util.Map;

public class ProcessListActivity extends MyLubanBaseActivity {
    /**
     * The array length fixes the page count, the offscreen limit and the process types: positions
     * 0 to 3 become types 1 to 4 in getItem.
     */
    public final static String[] tabTitles = {"我发起", "待处理", "已处理", "抄送我的"};

    private TopBar topBar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Built on the first filter tap and reused for later taps, so one controller serves the whole
     * life of the activity.
     */
    private FilterController filterPanel;

    private ProcessPagerAdapter pagerAdapter;
    /**
     * Starts at 0, the page the pager shows first; ViewPager does not call onPageSelected for that
     * initial page.
     */
    private int currentPage;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_process);
    }

    @Override
    protected void bindView() {
        topBar = (TopBar) findViewById(R.id.topbar);
        tabLayout = (TabLayout) findViewById(R.id.tl_processlist);
        viewPager = (ViewPager) findViewById(R.id.vp_process);
    }

    /**
     * When the screen comes back from another activity, the visible tab reloads only if it was
     * flagged in listsToRefresh. The flag is cleared first, so the reload happens once.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (pagerAdapter != null) {
            if (AppState.getInstance().listsToRefresh.contains(currentPage)) {
                AppState.getInstance().listsToRefresh.remove(currentPage);
                pagerAdapter.refreshFragment(currentPage);
            }
        }
    }

    @Override
    protected void initView() {
        topBar.init(R.drawable.topbar_back_selector,
                R.drawable.topbar_create_co_selector1, R.drawable.topbar_unfilter_selector2,
                "审批",
                R.drawable.topbar_bg1);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        topBar.setOnSecondBtnClickListener(new TopBar.OnSecondBtnClickListener() {
            @Override
            public void onClick() {
                ICoServiceImpl.getInstance().createProcess();
            }
        });
        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                showFilterPanel();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Tracks the visible tab for filtering and restarts. A tab flagged in
            // listsToRefresh reloads when it is selected.
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                if (pagerAdapter != null && AppState.getInstance().listsToRefresh.contains(position)) {
                    AppState.getInstance().listsToRefresh.remove(position);
                    pagerAdapter.refreshFragment(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // With four titles the limit is 3, so every page stays attached once created and each
        // cached fragment keeps its view, which updateFragments and refreshFragment rely on.
        viewPager.setOffscreenPageLimit(tabTitles.length - 1);
        // The adapter must exist before setAdapter, and setupWithViewPager comes last so the tabs
        // take their labels from getPageTitle.
        pagerAdapter = new ProcessPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void showFilterPanel() {
        if (filterPanel == null) {
            filterPanel = createFilterPanel();
        }
        // The listener is set again on every tap, and it routes the chosen filter to applyFilter.
        filterPanel.setCallback(new FilterController.FilterListener() {
            @Override
            public void onFilter(Common.FilterParam param, boolean hasFilter) {
                applyFilter(param, hasFilter);
            }
        });
        filterPanel.load();
    }

    private void applyFilter(Common.FilterParam param, boolean hasFilter) {
        // The third button's icon shows whether a filter is active.
        topBar.setThirdBtnUI(hasFilter ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
        if (pagerAdapter != null) {
            // Every cached list stores the filter, but only the list at currentPage reloads now;
            // the others use it on their next request.
            pagerAdapter.updateFragments(currentPage, param, hasFilter);
        }
    }

    private FilterController createFilterPanel() {
        FilterController filterController = new FilterController(ModuleType.APPROVAL);
        // The panel is built on whatever activity is on top of the app's activity stack. If that
        // activity is not a FragmentActivity, the controller comes back with no view, request
        // parameter or search job.
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        if (activity instanceof FragmentActivity) {
            // the filter panel is attached to the root layout of the current screen
            ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
            // The first child of the content view must be a RelativeLayout, or this cast throws
            // ClassCastException.
            RelativeLayout root = (RelativeLayout) contentView.getChildAt(0);
            DateFilterPanelView filterPanelView = new DateFilterPanelView(activity, root, ModuleType.APPROVAL, ((FragmentActivity) activity).getSupportFragmentManager());
            filterController.setFilterView(filterPanelView);

            FilterConditionEvent.BaseFilterRequestParam requestParam = new FilterConditionEvent.BaseFilterRequestParam();
            // The enterprise id becomes a string by concatenation, so 42 becomes "42".
            requestParam.deptId = SessionManager.getInstance().currentEnterpriseId + "";
            filterController.setRequestParam(requestParam);

            // The same requestParam object goes to both the controller and the job, so both see
            // one deptId.
            GetApprovalFilterConditionJob job = new GetApprovalFilterConditionJob(requestParam);
            filterController.setSearchJob(job);
        }
        return filterController;
    }

    /**
     * Keeps one fragment per position so the activity can call refreshFragment and updateFragments
     * on it; the map only grows and is never cleared.
     */
    class ProcessPagerAdapter extends FragmentPagerAdapter {
        private Map<Integer, BaseProcessListFragment> fragmentCache = new HashMap<>();

        ProcessPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseProcessListFragment fragment = null;
            if (fragmentCache.containsKey(position)) {
                fragment = fragmentCache.get(position);
            } else {
                // Pager position 1 becomes process type 2, and the fragment uses that type to pick
                // its own results from the shared event bus.
                fragment = BaseProcessListFragment.newInstance(position + 1);
                fragmentCache.put(position, fragment);
            }
            return fragment;
        }

        /**
         * After a recreation the pager reuses its restored fragments without getItem, so the cache
         * takes the instance the pager actually shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            fragmentCache.put(position, (BaseProcessListFragment) item);
            return item;
        }

        @Override
        public int getCount() {
            // Returns 4 with the current titles.
            return tabTitles == null ? 0 : tabTitles.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // A position past the end gets an empty title instead of throwing.
            return tabTitles != null && position < tabTitles.length ? tabTitles[position] : "";
        }

        void updateFragments(int curPage, Common.FilterParam param, boolean hasFilter) {
            if (fragmentCache != null) {
                for (Map.Entry<Integer, BaseProcessListFragment> entry: fragmentCache.entrySet()) {
                    // The third argument is true only for the visible page; the Integer key
                    // unboxes for the comparison with curPage.
                    entry.getValue().applyFilter(param, hasFilter, entry.getKey() == curPage);
                }
            }
        }

        /**
         * Does nothing for a position whose fragment has not been created or restored yet.
         */
        void refreshFragment(int position) {
            if (fragmentCache.containsKey(position)) {
                fragmentCache.get(position).refreshList();
            }
        }
    }
}
