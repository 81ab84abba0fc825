/*
 * Hosts two tab pages for the department held in BranchCache: consumption statistics and entry
 * dynamics, with pager swiping turned off. initData creates both child fragments, and the owner's
 * refresh and filter calls are forwarded to them. Each tab change updates the 1-based selectedTab
 * read through getSelectedTab and asks the module service, if present, to update its filter
 * button.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selroria.bimview4phone.R;
import com.selroria.libmodulebridge.module.service.IMylubanService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.CustomViewPager;

/**
 * 部门的消耗流水
 */
public class ConsumptionDeptDataFragment extends BVLazyLoadingFragment {

  private static final String KEY_DEPT_ID = ConsumptionDeptDataFragment.class.getSimpleName() + ".deptId";
  /**
   * Labels in page order: index 0 is statistics and index 1 is dynamics, and getPageTitle reads
   * them by pager position.
   */
  private static final String[] tabTitles = new String[] {"数据统计", "录入动态"};

  private TabLayout tabLayout;
  private CustomViewPager viewPager;

  private ConsumeStatisticsFragment statisticsFragment;
  private ConsumeDynamicFragment dynamicFragment;

  // 1-based index of the selected tab
  private int selectedTab = 1;

  public static ConsumptionDeptDataFragment newInstance(String deptId) {
    ConsumptionDeptDataFragment fragment = new ConsumptionDeptDataFragment();
    Bundle argument = new Bundle();
    argument.putString(KEY_DEPT_ID, deptId);
    fragment.setArguments(argument);
    return fragment;
  }

  /**
   * Runs only after this fragment's first load, because the page fragments are created in
   * initData.
   */
  public void refreshPages() {
    if(isDataLoaded){
      statisticsFragment.reloadData();
      dynamicFragment.resetAndRefresh();
    }
  }

  /**
   * Precondition: initData must already have created the page; the same holds for filterDynamics.
   */
  public void filterStatistics(Common.FilterParam filterParam) {
    statisticsFragment.applyFilter(filterParam);
  }

  public void filterDynamics(Common.FilterParam filterParam) {
    dynamicFragment.applyFilter(filterParam);
  }

  public int getSelectedTab() {
    return selectedTab;
  }

  @Override public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_consumption_dept_data, null);
    tabLayout = (TabLayout) rootView.findViewById(R.id.tl_consumption_dept_data);
    viewPager = (CustomViewPager) rootView.findViewById(R.id.vp_consumption_dept_data);
    return rootView;
  }

  @Override public void initData() {
    viewPager.setCanScroll(false);

    for (String title : tabTitles) {
      tabLayout.addTab(tabLayout.newTab().setText(title));
    }

    // Both pages take their department from BranchCache.
    statisticsFragment = ConsumeStatisticsFragment.newWithDept(BranchCache.getInstance().getConfig());
    dynamicFragment = ConsumeDynamicFragment.newInstanceForDept(BranchCache.getInstance().getConfig());

    // The pages are added to this fragment's child fragment manager.
    viewPager.setAdapter(new FragmentPagerAdapter(
        getChildFragmentManager()) {
      @Override
      public Fragment getItem(int position) {
        // Position 0 returns the statistics page and any other position the dynamics page,
        // matching tabTitles.
        return position == 0 ? statisticsFragment : dynamicFragment;
      }

      @Override public int getCount() {
        return 2;
      }

      @Nullable @Override public CharSequence getPageTitle(int position) {
        return tabTitles[position];
      }
    });

    // With two pages, a limit of 1 keeps both alive, so the hidden page still exists when refresh
    // or filter calls reach it.
    viewPager.setOffscreenPageLimit(1);

    // setupWithViewPager fills the tabs from the adapter's page titles, replacing the tabs added
    // above.
    tabLayout.setupWithViewPager(viewPager);
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override public void onTabSelected(TabLayout.Tab tab) {
        // Stored 1-based, so the first tab, at position 0, is recorded as 1.
        selectedTab = tab.getPosition() + 1;

        IMylubanService service = ServiceLocator.getMylubanService();
        if (service != null) {
          service.updateFilterBtnUI();
        }
      }

      @Override public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override public void onTabReselected(TabLayout.Tab tab) {

      }
    });
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Removes the listener that initData added to the tab layout.
    tabLayout.clearOnTabSelectedListeners();
  }
}
