/*
 * Hosts two non-swipeable tabs, DWG and PDF, each backed by a BaseDeptDrawingListFragment
 * subclass, and routes refresh and filter requests to them. Tabs and the pager adapter are built
 * in initData rather than at view creation. The selected index is tracked by a tab listener, which
 * also asks the module service to update its filter button. refreshCurrentTab reloads the visible
 * page and marks the other one reload-pending, while applyFilter reaches only the visible page.
 * Pages are found through the adapter's position-keyed cache.
 */
package com.selroria.drawings.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selroria.drawings.R;
import com.selroria.libmodulebridge.module.service.IMylubanService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.CustomViewPager;

import java.util.HashMap;
import java.util.Map;

/**
 * 部门图纸列表
 */
public class DeptDrawingListFragment extends BVLazyLoadingFragment {

    private CustomViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * This array sets both the tab count and the titles; getItem needs a case for each index.
     */
    private static final String[] TAB_TITLES = new String[]{"DWG图纸", "PDF图纸"};

    private DeptDrawingPagerAdapter pagerAdapter;

    /**
     * Starts at 0 to match the first tab and changes only in onTabSelected.
     */
    private int selectedTab=0;

    public static DeptDrawingListFragment newInstance(String departmentId) {
        DeptDrawingListFragment fragment = new DeptDrawingListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DeptDrawingListFragment.deptId", departmentId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dept_dwglist, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        tabLayout = (TabLayout) view.findViewById(R.id.tl_dept_dwglist);
        viewPager = (CustomViewPager) view.findViewById(R.id.vp_dept_dwglist);
    }

    private void initTabs() {
        for (String tabTitle : TAB_TITLES) {
            tabLayout.addTab(tabLayout.newTab().setText(tabTitle));
        }
        // Once the adapter is set below, TabLayout takes its tabs from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
                IMylubanService mylubanService = ServiceLocator.getMylubanService();
                if(mylubanService!=null) {
                    mylubanService.updateFilterBtnUI();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // With swiping off, pages change only through tab taps, which keeps selectedTab in step
        // with the visible page.
        viewPager.setCanScroll(false); //禁止Viewpager左右滑动
        pagerAdapter = new DeptDrawingPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void initData() {
        // Tabs are created on lazy data loading, so pagerAdapter stays null until then;
        // applyFilter null-checks it and refreshCurrentTab checks isDataLoaded.
        initTabs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tabLayout.clearOnTabSelectedListeners();
    }

    public void refreshCurrentTab(){
        if(isDataLoaded) {//数据未加载不刷新
            pagerAdapter.refreshTabs(selectedTab);
        }
    }

    public int getSelectedTab(){
        return selectedTab;
    }

    public void applyFilter(Common.FilterParam filterParam, boolean filtered){
        if(pagerAdapter!=null){
            pagerAdapter.applyFilterToTab(selectedTab, filterParam, filtered);
        }
    }

    class DeptDrawingPagerAdapter extends FragmentPagerAdapter {

        /**
         * Keyed by position; instantiateItem also fills it because FragmentPagerAdapter reuses
         * fragments the FragmentManager already holds without calling getItem, so the cache tracks
         * the pages actually shown; the first entry per position is kept.
         */
        Map<Integer, Fragment> fragmentCache = new HashMap<>();

        DeptDrawingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 and 1 leave the fragment null, and getCount limits the pager to
            // those two.
            BaseDeptDrawingListFragment fragment =null;
            switch (position) {
                case 0:
                    fragment= DeptDwgDrawingListFragment.newDeptInstance();
                    break;
                case 1:
                    fragment= PdfDrawingListFragment.createAllInstance();
                    break;
            }
            if (!fragmentCache.containsKey(position)) {
                fragmentCache.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (!fragmentCache.containsKey(position)) {
                fragmentCache.put(position, fragment);
            }
            return fragment;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            if (TAB_TITLES != null && position < TAB_TITLES.length) {
                return TAB_TITLES[position];
            }
            return "";
        }

        @Override
        public int getCount() {
            return TAB_TITLES == null ? 0 : TAB_TITLES.length;
        }

        void refreshTabs(int selectedTab){
            // The selected page reloads at once, while the other page only gets reloadPending set
            // for its subclass to act on.
            Fragment fragment=fragmentCache.get(0);
            if (selectedTab==0){
                ((DeptDwgDrawingListFragment)fragment).resetAndRefresh();
            }else{
                ((DeptDwgDrawingListFragment)fragment).setReloadPending(true);
            }
            fragment=fragmentCache.get(1);
            if (selectedTab==1){
                ((PdfDrawingListFragment)fragment).resetAndRefresh();
            }else{
                ((PdfDrawingListFragment)fragment).setReloadPending(true);
            }
        }

        void applyFilterToTab(int selectedTab, Common.FilterParam filterParam, boolean filtered){
            Fragment fragment;
            // Only the selected page receives the filter; the other page keeps its previous
            // filter.
            switch (selectedTab){
                case 0:
                    fragment=fragmentCache.get(0);
                    if(fragment!=null) {
                        ((DeptDwgDrawingListFragment) fragment).setFilter(filterParam, filtered);
                    }
                    break;
                case 1:
                    fragment=fragmentCache.get(1);
                    if(fragment!=null) {
                        ((PdfDrawingListFragment) fragment).setFilter(filterParam, filtered);
                    }
                    break;
            }
        }
    }
}
