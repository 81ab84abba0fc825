/*
 * Shows a project's drawings in a two-page pager: page 0 holds the DWG drawing list and page 1
 * holds the PDF drawing list. Each page has a tab label, and the screen also has a top bar filter
 * button and a button that opens the project's model. bindView finds the views, then initView
 * reads the project and the starting page from the launch intent, builds both fragments and wires
 * the listeners. The enum ordinal, the pageTypes index and the pager position all line up as 0 for
 * DWG and 1 for PDF. Each page lazily gets its own FilterController, whose callback stores that
 * page's filtered flag, redraws the top bar icon and hands the filter to the page's fragment
 * through the adapter.
 */
package com.selroria.drawings.ui.activity;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.drawings.R;
import com.selroria.drawings.include.IDrawingServiceImpl;
import com.selroria.drawings.job.GetDrawingConditionJob;
import com.selroria.drawings.log.OperationLogger;
import com.selroria.drawings.ui.fragment.BaseDeptDrawingListFragment;
import com.selroria.drawings.ui.fragment.DeptDwgDrawingListFragment;
import com.selroria.drawings.ui.fragment.PdfDrawingListFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.helper.FilterController;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.CircleBtn;
import com.selroria.mylubancommon.ui.view.DateFilterPanelView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DwgFileListActivity extends MyLubanBaseActivity {

    private ViewPager viewPager;
    private TextView recentlyTab, allTab;
    private DrawingPagerAdapter pagerAdapter;
    private CircleBtn filterButton;
    /**
     * Starts as the page passed in the intent, if any, and afterwards holds the last page given to
     * selectPage; it stays null until one of those sets it.
     */
    private DrawingPageType currentPage;
    private ProjInfo projInfo;
    /**
     * Each controller is created on the first filter tap for its page and then reused, so a page
     * keeps its own filter state between openings.
     */
    private FilterController dwgFilterDialog, pdfFilterDialog;
    /**
     * Set from each controller's callback and read by updateFilterIcon to choose between the
     * filtered and unfiltered top bar icon.
     */
    private boolean dwgFiltered, pdfFiltered;
    private TopBar topBar;

    /**
     * Serializable so a value can be passed as the "key_index_page" intent extra; its ordinal is
     * used as the pager index, so the constant order must match createFragments.
     */
    public enum DrawingPageType implements Serializable {
        TYPE_DWG_DRAWING,
        TYPE_PDF_DRAWING
    }

    /**
     * Indexed by pager position in onPageSelected, so position 1 maps to TYPE_PDF_DRAWING; the
     * order must match the enum and the fragment list.
     */
    private static final DrawingPageType[] pageTypes = {DrawingPageType.TYPE_DWG_DRAWING, DrawingPageType.TYPE_PDF_DRAWING};

    /**
     * setContentView must run before the findViewById calls and initTopBar, because they look up
     * views in that layout.
     */
    @Override
    protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_dwg_file_list);

        initTopBar();

        viewPager = (ViewPager) findViewById(R.id.vp_container);

        recentlyTab = (TextView) findViewById(R.id.tv_recently);
        allTab = (TextView) findViewById(R.id.tv_all);
        filterButton = (CircleBtn) findViewById(R.id.iv_open_model);
    }

    /**
     * Relies on the views found in bindView, so bindView must have run first.
     */
    @Override
    protected void initView() {
        super.initView();

        /**
         * 获得项目参数
         */
        projInfo = (ProjInfo) getIntent().getSerializableExtra("key_projinfo");
        if (null != getIntent().getSerializableExtra("key_index_page")) {
            currentPage = (DrawingPageType) getIntent().getSerializableExtra("key_index_page");
        }
        //1.构造adapter stateful fragmentPager
        pagerAdapter = new DrawingPagerAdapter(getSupportFragmentManager(), createFragments());
        //2.初始化viewpager
        viewPager.setAdapter(pagerAdapter);
        // Without projInfo, createFragments returns an empty list, so the pager has no pages and
        // neither tab is marked selected.
        if(null != projInfo) {
            if (null == currentPage) {
                selectPage(DrawingPageType.TYPE_DWG_DRAWING);
            } else {
                // For example, an intent carrying TYPE_PDF_DRAWING has ordinal 1, so the pager
                // opens on the PDF page and selectPage marks the "all" tab.
                viewPager.setCurrentItem(currentPage.ordinal());
                selectPage(currentPage);
            }
        }
        //3.page change listener 仅仅用到了page selected的回调
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Swipes and the tab clicks below both arrive here, so the tabs, the filter icon
                // and the log stay in step with the shown page.
                selectPage(pageTypes[i]);
                // 更新筛选按钮
                updateFilterIcon(i);
                /**
                 *  埋点 - 切换界面
                 */
                collectLog(projInfo.ppid, i == 0 ? ProjectLogService.OperationType.RECENTLY_OPEN_DRAWING.getLabel(): ProjectLogService.OperationType.ALL_DRAWING.getLabel());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        //4.最近打开点击
        recentlyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting the tab here updates the tab state at once, even when page 0 is
                // already shown and no page change event follows.
                viewPager.setCurrentItem(0);
                selectPage(DrawingPageType.TYPE_DWG_DRAWING);
            }
        });
        //5.全部图纸点击
        allTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1);
                selectPage(DrawingPageType.TYPE_PDF_DRAWING);
            }
        });
        //6.static model 切换点击
        filterButton.findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * 转入模块
                 */
                IDrawingServiceImpl.getInstance().openBimProject(projInfo);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the anonymous page listener, which holds a reference to this activity, from the
        // pager.
        viewPager.clearOnPageChangeListeners();
    }

    private void initTopBar() {
        topBar = (TopBar) findViewById(R.id.topbar);
        // The top bar starts with the unfiltered icon; updateFilterIcon swaps it later.
        topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.topbar_unfilter_selector2, "施工图纸列表", R.drawable.topbar_bg1);
        //返回
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        //筛选按钮
        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener(){
            @Override
            public void onClick() {
                showFilterDialog();
            }
        });
    }

    /**
     * Position 0 reads dwgFiltered and position 1 reads pdfFiltered; any other position shows the
     * unfiltered icon.
     */
    private void updateFilterIcon(int position) {
        boolean filtered = false;
        if (position == 0) {
            filtered = dwgFiltered;
        } else if (position == 1) {
            filtered = pdfFiltered;
        }
        topBar.setThirdBtnUI(filtered ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
    }

    /**
     * Chooses the controller by the page currently shown, creating it on first use, and calls load
     * on every tap; a position other than 0 or 1 does nothing.
     */
    private void showFilterDialog() {
        int currentItem = viewPager.getCurrentItem();
        if (currentItem == 0) {
            if (dwgFilterDialog == null) {
                dwgFilterDialog = createFilterDialog(ModuleType.DWG, currentItem);
                dwgFilterDialog.setCallback(new FilterController.FilterListener() {
                    @Override
                    public void onFilter(Common.FilterParam filterParam, boolean filtered) {
                        // The flag must be stored before updateFilterIcon runs, because that
                        // method reads the field to pick the icon.
                        dwgFiltered = filtered;
                        updateFilterIcon(0);
                        if (pagerAdapter != null) {
                            // Page 0 is passed explicitly, so a DWG filter reaches the DWG
                            // fragment even if the user has since swiped to the other page.
                            pagerAdapter.applyFilter(0, filterParam, filtered);
                        }
                    }
                });
            }
            dwgFilterDialog.load();
        } else if (currentItem == 1) {
            if (pdfFilterDialog == null) {
                pdfFilterDialog = createFilterDialog(ModuleType.PDF_DRAWING, currentItem);
                pdfFilterDialog.setCallback(new FilterController.FilterListener() {
                    @Override
                    public void onFilter(Common.FilterParam filterParam, boolean filtered) {
                        pdfFiltered = filtered;
                        updateFilterIcon(1);
                        if (pagerAdapter != null) {
                            pagerAdapter.applyFilter(1, filterParam, filtered);
                        }
                    }
                });
            }
            pdfFilterDialog.load();
        }
    }

    /**
     * Returns an empty list when projInfo is missing. Otherwise, the DWG fragment is built from
     * ppid at index 0 and the PDF fragment from deptId and ppid at index 1, matching the enum
     * order.
     */
    private List<Fragment> createFragments() {
        List<Fragment> list = new ArrayList<>();
        if (null == this.projInfo) {
            return list;
        }
        DeptDwgDrawingListFragment fg1 = DeptDwgDrawingListFragment.newProjectInstance(this.projInfo.ppid);
        list.add(fg1);
        PdfDrawingListFragment fg2 = PdfDrawingListFragment.createProjectInstance(this.projInfo.deptId, this.projInfo.ppid);
        list.add(fg2);
        return list;
    }

    /**
     * Exactly one tab ends up selected, because the two comparisons test the same page value
     * against different constants.
     */
    private void selectPage(DrawingPageType pageType) {
        this.currentPage = pageType;
        recentlyTab.setSelected(this.currentPage == DrawingPageType.TYPE_DWG_DRAWING);
        allTab.setSelected(this.currentPage == DrawingPageType.TYPE_PDF_DRAWING);
    }

    /**
     * Builds the panel on the activity taken from AppContext's activity stack, using the first
     * child of its content view, which must be a RelativeLayout. If that activity is not a
     * FragmentActivity, the controller is returned with no view, request or job set. The request
     * type is 1 for pager 0 and 2 for pager 1; any other pager value leaves the type unset.
     */
    private FilterController createFilterDialog(ModuleType moduleType, int pager) {
        FilterController filterDialog = new FilterController(moduleType);
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        if (activity instanceof FragmentActivity) {
            ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
            RelativeLayout root = (RelativeLayout) parent.getChildAt(0);
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();

            DateFilterPanelView filterView = new DateFilterPanelView(activity, root, moduleType, fm);
            filterDialog.setFilterView(filterView);

            FilterConditionEvent.GetDrawingFilterConditionParam filterParam = new FilterConditionEvent.GetDrawingFilterConditionParam();
            filterParam.ppid = projInfo.ppid;
            if (pager == 0) {
                filterParam.type = 1;
            } else if (pager == 1) {
                filterParam.type =2;
            }
            filterDialog.setRequestParam(filterParam);
            filterDialog.setSearchJob(new GetDrawingConditionJob(filterParam));
        }

        return filterDialog;
    }

    /**
     * getCount is the list size, so the empty list from createFragments gives a pager with no
     * pages.
     */
    static class DrawingPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        public DrawingPagerAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            this.fragments = list;
        }

        @Override
        public Fragment getItem(int i) {
            // instantiateItem replaces list entries with the instances actually attached, so
            // applyFilter reaches the fragment being shown.
            return fragments.get(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * The page must be a valid index into the list. Fragments that are not
         * BaseDeptDrawingListFragment subclasses ignore the filter.
         */
        public void applyFilter(int page, Common.FilterParam param, boolean filtered) {
            if (fragments != null) {
                Fragment fragment = fragments.get(page);
                if (fragment != null && fragment instanceof BaseDeptDrawingListFragment) {
                    BaseDeptDrawingListFragment f = (BaseDeptDrawingListFragment) fragment;
                    f.setFilter(param, filtered);
                }
            }
        }
    }



   /**--------------------------------- 下面是埋点的相关设置 ---------------------------------**/

    static {
        // Runs once when the class loads, so the static join point exists before any collectLog
        // call.
        initJoinPoints();
    }

    /**
     * 初始化JoinPoints
     */
    private static org.aspectj.lang.JoinPoint.StaticPart collectLogJoinPoint;
    /**
     * Builds one static join point that describes the signature of collectLog.
     */
    private static void initJoinPoints() {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("DwgFileListActivity.java", DwgFileListActivity.class);
        collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.drawings.ui.activity.DwgFileListActivity", "long:java.lang.String", "ppid:function", "", "void"), 296);
    }

    /**
     * Wraps each call in a join point holding this object, the boxed ppid and the function label,
     * then passes it together with the raw values to OperationLogger.
     */
    private void collectLog(long ppid, String function) {
        org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(collectLogJoinPoint, this, this, org.aspectj.runtime.internal.Conversions.longObject(ppid), function);
        OperationLogger.getInstance().logPpid(joinPoint, ppid, function);
    }

}
