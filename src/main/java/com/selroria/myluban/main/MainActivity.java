/*
 * Shows a set of module pages in a ViewPager with matching tabs, and sends the shared top bar's
 * buttons to whichever module page is current. bindView picks the starting module id, and initView
 * sets the top bar listeners. setupTabs then builds one fragment per recognised module through the
 * service locators. The moduleId field, kept current by onPageSelected, drives every button
 * handler, icon update and refresh switch. After a department change the other modules are queued
 * in otherModuleIds and refreshed only when their page is next shown. Module switches and filter
 * actions are reported to MainPageLogAspect through join point parts built once at class load.
 */
package com.selroria.myluban.main;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.libmodulebridge.module.base.FilterCallback;
import com.selroria.libmodulebridge.module.filter.ModuleFilterController;
import com.selroria.libmodulebridge.module.service.IBBSService;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.module.service.IDrawingService;
import com.selroria.libmodulebridge.module.service.ITaskService;
import com.selroria.myluban.R;
import com.selroria.myluban.useroplog.MainPageLogAspect;
import com.selroria.myluban.commonui.view.HomeTopbar;
import com.selroria.myluban.commonui.view.SelectDeptTopbar;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.module.ModuleEntity;
import com.selroria.mylubancommon.module.ModuleManager;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * <p>主页面，各模块以标签页切换</p>
 */
public class MainActivity extends MyLubanBaseActivity {

    /** 日志切面使用的连接点 */
    private static JoinPoint.StaticPart switchBimLogPart = null;
    private static JoinPoint.StaticPart switchCoLogPart = null;
    private static JoinPoint.StaticPart switchTaskLogPart = null;
    private static JoinPoint.StaticPart switchBbsLogPart = null;
    private static JoinPoint.StaticPart filterLogPart = null;

    /**
     * Top bar shared by all module pages. Its second and third button icons are swapped by
     * updateSecondBtn, updateFilterBtnUI and updateThirdBtnUI as the current module changes.
     */
    private SelectDeptTopbar topbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Parallel to moduleIds: the fragment and id at the same index belong to the same tab and
     * page, so one index from indexOf(moduleId) or from a page position selects both. Only modules
     * for which createFragment returned non-null are added.
     */
    private List<BVBaseFragment> fragments = new ArrayList<>();
    private List<String> moduleIds = new ArrayList<>();
    /**
     * Id of the module whose page is current. It is read by every top bar handler, icon update and
     * tryFinish. It is set in bindView before any tab exists, and after that only by
     * onPageSelected.
     */
    private String moduleId;

    static {
        // Runs once when the class loads, so the static join point parts are filled before any
        // instance can call a collect method.
        initJoinPoints();
    }

    /**
     * Builds one static join point part for each logging method. Each signature gives that
     * method's name, its declaring class, its parameter types and names, and a void return. The
     * five parts are reused on every later log call.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("MainActivity.java", MainActivity.class);
        switchBimLogPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectSwitchBimLog", "com.selroria.myluban.main.MainActivity", "", "", "", "void"), 595);
        switchCoLogPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectSwitchCoLog", "com.selroria.myluban.main.MainActivity", "", "", "", "void"), 598);
        switchTaskLogPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectSwitchTaskLog", "com.selroria.myluban.main.MainActivity", "", "", "", "void"), 601);
        switchBbsLogPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectSwitchBbsLog", "com.selroria.myluban.main.MainActivity", "", "", "", "void"), 604);
        // Unlike the four module-switch parts, this signature declares one java.lang.String
        // parameter named function, matching collectFilterLog.
        filterLogPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectFilterLog", "com.selroria.myluban.main.MainActivity", "java.lang.String", "function",
                        "", "void"), 607);
    }

    /**
     * Inflates the layout, settles the starting moduleId and looks up the three views. initView
     * and setupTabs read all of these, so they must run after this method.
     */
    @Override protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_main);

        // The starting module comes from the "module_id" intent extra. When that is null or empty,
        // the first main server module is used, so at least one main server module must exist or
        // get(0) throws. Example: no extra with main modules [A, B] starts on A.
        moduleId = getIntent().getStringExtra("module_id");
        if (TextUtils.isEmpty(moduleId)) {
            moduleId = ModuleManager.getInstance().getMainServerModules().get(0).moduleId;
        }
        topbar = (SelectDeptTopbar) getViewById(R.id.topbar);
        tabLayout = (TabLayout) getViewById(R.id.tl_module);
        viewPager = (ViewPager) getViewById(R.id.content_container);
    }

    /**
     * Sets the starting icons, attaches the top bar listeners and builds the tabs. Everything here
     * depends on moduleId and on the views found in bindView.
     */
    @Override protected void initView() {
        super.initView();
        // Both icon updates read moduleId, which bindView has already set, so they can run before
        // the tabs exist.
        updateSecondBtn();
        updateThirdBtnUI();
        // The first button and the hardware back key in onKeyDown both go through tryFinish, so
        // the document module can stop the activity from closing.
        topbar.setOnFirstBtnClickListener(new HomeTopbar.FirstBtnClickListener() {
            @Override public void onFirstBtnClick() {
                tryFinish();
            }
        });
        topbar.setOnTopbarListener(new SelectDeptTopbar.OnTopbarListener() {
            // On a department change, only the current module is refreshed at once through
            // releaseModule, after updateSecondBtn resets its second button. Every other module id
            // is queued in otherModuleIds, and onPageSelected refreshes it when its page is next
            // shown. Pages that are never revisited are never refreshed. Example: modules [A, B,
            // C] with B current refreshes B now and leaves otherModuleIds = [A, C].
            @Override public void onDeptChanged(CompInfo.CompItem selectedItem) {
                int index = moduleIds.indexOf(moduleId);
                BVBaseFragment fragment = fragments.get(index);
                if (fragment != null) {
                    updateSecondBtn();
                    releaseModule(moduleId);
                }
                // Cleared first so that a second department change rebuilds the pending set
                // instead of adding duplicate ids to it.
                otherModuleIds.clear();
                for (String s : moduleIds){
                    if (!moduleId.equals(s)){
                        otherModuleIds.add(s);
                    }
                }
            }

            // Opens the current module's filter panel. Each service is cast to
            // ModuleFilterController, so its implementation must also implement that interface.
            // The callback receives whether any filter is now set and swaps the second button
            // between the filtered and unfiltered icons. When the needed service is null, nothing
            // opens.
            @Override public void onThirdBtnClick() {
                switch (moduleId) {
                    case "6f3564588d9507c485a2e52a2f0f9e2c":
                        IDrawingService drawingService = ServiceLocator.getDrawingService();
                        if (drawingService != null) {
                            ModuleFilterController controller = (ModuleFilterController) drawingService;
                            controller.showFilter(ModuleType.DWG, new FilterCallback() {
                                @Override public void onResult(boolean hasFiltered) {
                                    topbar.setSecondBtnUI(hasFiltered ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
                                }
                            });
                        }
                        break;
                    case "70e545f963db2c42cd55dacaba2e9eea":
                        IBimService bimService = ServiceLocator.getBimService();
                        if (bimService != null) {
                            ModuleFilterController controller = (ModuleFilterController) bimService;
                            controller.showFilter(ModuleType.PATROL, new FilterCallback() {
                                @Override public void onResult(boolean hasFiltered) {
                                    topbar.setSecondBtnUI(hasFiltered ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
                                }
                            });
                        }
                        break;
                    case "42f70d88d04c7d0e18beefe7cd525daa":
                        IBimService bimService2 = ServiceLocator.getBimService();
                        if (bimService2 != null) {
                            ModuleFilterController controller = (ModuleFilterController) bimService2;
                            controller.showFilter(ModuleType.CONSUMPTION, new FilterCallback() {
                                @Override public void onResult(boolean hasFiltered) {
                                    topbar.setSecondBtnUI(hasFiltered ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
                                }
                            });
                        }
                        break;
                    case "d54f5bed47213caeff7271624e0b6282":
                        IBimService bimService3 = ServiceLocator.getBimService();
                        if (bimService3 != null) {
                            // This module has no filter panel; the button opens the camera monitor
                            // search instead, which matches the search icon updateSecondBtn gives
                            // it.
                            bimService3.openCameraMonitorSearch();
                        }
                        break;
                    case "74a5b57d666a292e461b8f04fcff3bfb":
                        IBimService bimService4 = ServiceLocator.getBimService();
                        if (bimService4 != null) {
                            final ModuleFilterController controller = (ModuleFilterController) bimService4;
                            controller.showFilter(ModuleType.DOC, new FilterCallback() {
                                @Override public void onResult(boolean hasFiltered) {
                                    topbar.setSecondBtnUI(hasFiltered ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
                                    // Only the DOC, TASK, CO, PROJ and BBS callbacks log
                                    // FILTER_SEARCH. The DWG, PATROL and CONSUMPTION callbacks
                                    // update the icon only.
                                    collectFilterLog(ProjectLogService.OperationType.FILTER_SEARCH.getLabel());
                                }
                            });
                        }
                        break;
                    case "556892bd6675d33ac15484229009d977":
                        ITaskService taskService = ServiceLocator.getTaskService();
                        if (taskService != null) {
                            ModuleFilterController controller = (ModuleFilterController) taskService;
                            controller.showFilter(ModuleType.TASK, new FilterCallback() {
                                @Override public void onResult(boolean hasFiltered) {
                                    topbar.setSecondBtnUI(hasFiltered ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
                                    collectFilterLog(ProjectLogService.OperationType.FILTER_SEARCH.getLabel());
                                }
                            });
                        }
                        break;
                    case "ebac1bed506058fb4df48ac1815d10f7":
                        IBimService coService = ServiceLocator.getBimService();
                        if (coService != null) {
                            ModuleFilterController controller = (ModuleFilterController) coService;
                            controller.showFilter(ModuleType.CO, new FilterCallback() {
                                @Override public void onResult(boolean hasFiltered) {
                                    topbar.setSecondBtnUI(hasFiltered ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
                                    collectFilterLog(ProjectLogService.OperationType.FILTER_SEARCH.getLabel());
                                }
                            });
                        }
                        break;
                    case "68a824cf1af4c03b2a2673b625ba5d1f":
                        IBimService projService = ServiceLocator.getBimService();
                        if (projService != null) {
                            ModuleFilterController controller = (ModuleFilterController) projService;
                            controller.showFilter(ModuleType.PROJ, new FilterCallback() {
                                @Override public void onResult(boolean hasFiltered) {
                                    topbar.setSecondBtnUI(hasFiltered ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
                                    collectFilterLog(ProjectLogService.OperationType.FILTER_SEARCH.getLabel());
                                }
                            });
                        }
                        break;
                    case "590e368aba8952c7eef59f4cd3ab5e37":
                        IBBSService bbsService = ServiceLocator.getBBSService();
                        if (bbsService != null) {
                            ModuleFilterController controller = (ModuleFilterController) bbsService;
                            controller.showFilter(ModuleType.BBS, new FilterCallback() {
                                @Override public void onResult(boolean hasFiltered) {
                                    topbar.setSecondBtnUI(hasFiltered ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
                                    collectFilterLog(ProjectLogService.OperationType.FILTER_SEARCH.getLabel());
                                }
                            });
                        }
                        break;
                }
                // Logged after the switch on every click, whatever the module and even when no
                // service was found to open a filter.
                collectFilterLog(ProjectLogService.OperationType.OPEN_FILTER.getLabel());
            }

            // Starts the current module's scan or create action. The six module ids handled here
            // are the same six that updateThirdBtnUI gives an icon; any other module does nothing.
            // Several cases first check a named feature permission and show the no-permission
            // dialog instead when it is missing.
            @Override public void onBackClick() {
                switch (moduleId) {
                    case "70e545f963db2c42cd55dacaba2e9eea":
                        IBimService patrolService = ServiceLocator.getBimService();
                        if (patrolService != null) {
                            patrolService.openQrScanner();
                        }
                        break;
                    case "42f70d88d04c7d0e18beefe7cd525daa":
                        // Without the named permission, only the dialog for that name is shown and
                        // the service is never called.
                        if (!FeaturePermission.getInstance().hasPermission("\u6dfb\u52a0\u6d88\u8017\u91cf")) {
                            FeaturePermission.getInstance().showNoPermissionDialog(MainActivity.this, "\u6dfb\u52a0\u6d88\u8017\u91cf");
                        } else {
                            IBimService service = ServiceLocator.getBimService();
                            if (service != null) {
                                service.openConsumptionType();
                            }
                        }
                        break;
                    case "74a5b57d666a292e461b8f04fcff3bfb":
                        if (!FeaturePermission.getInstance().hasPermission("\u4e0a\u4f20\u8d44\u6599")) {
                            FeaturePermission.getInstance().showNoPermissionDialog(MainActivity.this, "\u4e0a\u4f20\u8d44\u6599");
                        } else {
                            IBimService service = ServiceLocator.getBimService();
                            if (service != null) {
                                service.openUploadDoc(null);
                            }
                        }
                        break;
                    case "556892bd6675d33ac15484229009d977":
                        ITaskService taskService = ServiceLocator.getTaskService();
                        if (taskService != null) {
                            taskService.openCreateTask();
                        }
                        break;
                    case "ebac1bed506058fb4df48ac1815d10f7":
                        // Either of the two permissions is enough. Only when both are missing is
                        // the dialog shown, and it names the first permission.
                        if (!FeaturePermission.getInstance().hasPermission("\u65b0\u5efa\u534f\u4f5c")
                                && !FeaturePermission.getInstance().hasPermission("\u7ba1\u7406\u534f\u4f5c")) {
                            FeaturePermission.getInstance().showNoPermissionDialog(MainActivity.this, "\u65b0\u5efa\u534f\u4f5c");
                        } else {
                            IBimService service = ServiceLocator.getBimService();
                            if (service != null) {
                                service.openCreateCollaboration();
                            }
                        }
                        break;
                    case "590e368aba8952c7eef59f4cd3ab5e37":
                        IBBSService bbsService = ServiceLocator.getBBSService();
                        if (bbsService != null) {
                            bbsService.onCreateNew();
                        }
                        break;
                }
            }
        });

        setupTabs();
        // A start tab other than the first is already logged by onTabSelected.
        if (tabLayout.getSelectedTabPosition() <= 0) {
            logModuleSwitch(moduleId);
        }
    }

    /**
     * Resets the second button without asking the module for its filter state. The module served
     * by newCameraMonitorFragment gets the search icon; every other id gets the unfiltered icon.
     * updateFilterBtnUI is the variant that reads the real filter state.
     */
    private void updateSecondBtn() {
        if ("d54f5bed47213caeff7271624e0b6282".equals(moduleId)) {
            topbar.setSecondBtnUI(R.drawable.topbar_search_selector);
        } else {
            topbar.setSecondBtnUI(R.drawable.topbar_unfilter_selector2);
        }
    }

    /**
     * Builds one tab and one page per recognised main server module, selects the starting tab, and
     * sets the listeners that keep moduleId and the icons in step with the visible page.
     */
    private void setupTabs() {
        // Stays 0 when the starting moduleId matches no created fragment, so the first tab is
        // selected.
        int selectedIndex = 0;
        for (ModuleEntity.ModuleServer moduleServer : ModuleManager.getInstance().getMainServerModules()) {
            String moduleId = moduleServer.moduleId;
            // A null fragment means createFragment does not recognise the id. Such a module gets
            // no tab, no page and no moduleIds entry, which keeps the lists aligned.
            BVBaseFragment fragment = createFragment(moduleId);
            if (fragment != null) {
                fragments.add(fragment);
                moduleIds.add(moduleId);
                tabLayout.addTab(tabLayout.newTab().setText(moduleServer.moduleName));
                if (moduleId.equals(this.moduleId)) {
                    // This is the index among the tabs actually added, not among the server
                    // modules. Example: server modules [X, A, B], with X unrecognised and moduleId
                    // B, gives selectedIndex 1.
                    selectedIndex = moduleIds.size() - 1;
                }
            }
        }
        // onTabSelected and onPageSelected index moduleIds by position, so they rely on the
        // adapter showing the fragments in list order.
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), fragments));
        // A limit equal to the page count keeps every module's fragment in memory while another
        // page is shown, so switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(fragments.size());
        tabLayout.setupWithViewPager(viewPager);
        // Added before tab.select() below, so choosing a starting tab other than the first passes
        // through onTabSelected and is logged there.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                // The logged module is taken from the tab position, since on a swipe the tab is
                // selected before onPageSelected updates moduleId.
                viewPager.setCurrentItem(tab.getPosition(), false);
                logModuleSwitch(moduleIds.get(tab.getPosition()));
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // getTabAt returns null for an index out of range, for example when no module produced a
        // fragment and the bar has no tabs.
        TabLayout.Tab tab = tabLayout.getTabAt(selectedIndex);
        if (tab != null) {
            tab.select();
        }
        // Added after the starting tab is selected, so that first page change does not reach this
        // listener; moduleId already holds the starting module from bindView.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override public void onPageSelected(int position) {
                // From here on, moduleId follows the visible page, and both top bar icons are
                // recomputed for it.
                moduleId = moduleIds.get(position);
                updateFilterBtnUI();
                updateThirdBtnUI();
                // Refreshes a module queued by onDeptChanged the first time its page is shown
                // afterwards. The id is then removed, so later visits do not refresh it again.
                if (otherModuleIds.contains(moduleId)){
                    releaseModule(moduleId);
                    otherModuleIds.remove(moduleId);
                }
            }

            @Override public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Module ids still waiting for a refresh after the last department change. onDeptChanged fills
     * the list and onPageSelected drains it one id at a time.
     */
    private List<String> otherModuleIds = new ArrayList<>();

    /**
     * Maps a module id to its page fragment through the owning service. A missing service yields a
     * plain BVBaseFragment, so the tab still appears. An unrecognised id returns null, which
     * setupTabs uses to skip the module. Each factory result is cast to BVBaseFragment, so the
     * services must return that type.
     */
    private BVBaseFragment createFragment(String moduleId) {
        BVBaseFragment fragment = null;
        switch (moduleId) {
            case "70e545f963db2c42cd55dacaba2e9eea":
                IBimService patrolService = ServiceLocator.getBimService();
                fragment = patrolService == null ? new BVBaseFragment() : (BVBaseFragment) patrolService.newPatrolRecordFragment();
                break;
            case "42f70d88d04c7d0e18beefe7cd525daa":
                IBimService consumptionService = ServiceLocator.getBimService();
                fragment = consumptionService == null ? new BVBaseFragment() : (BVBaseFragment) consumptionService.newConsumptionDeptFragment();
                break;
            case "d54f5bed47213caeff7271624e0b6282":
                IBimService searchService = ServiceLocator.getBimService();
                fragment = searchService == null ? new BVBaseFragment() : (BVBaseFragment) searchService.newCameraMonitorFragment();
                break;
            case "74a5b57d666a292e461b8f04fcff3bfb":
                IBimService docService = ServiceLocator.getBimService();
                fragment = docService == null ? new BVBaseFragment() : (BVBaseFragment) docService.newProjLabelFragment();
                break;
            case "ebac1bed506058fb4df48ac1815d10f7":
                IBimService coService = ServiceLocator.getBimService();
                fragment = coService == null ? new BVBaseFragment() : (BVBaseFragment) coService.newCollaborationFragment();
                break;
            case "556892bd6675d33ac15484229009d977":
                ITaskService taskService = ServiceLocator.getTaskService();
                fragment = taskService == null ? new BVBaseFragment() : (BVBaseFragment) taskService.createListFragment();
                break;
            case "590e368aba8952c7eef59f4cd3ab5e37":
                IBBSService bbsService = ServiceLocator.getBBSService();
                fragment = bbsService == null ? new BVBaseFragment() : (BVBaseFragment) bbsService.createFragment();
                break;
            case "68a824cf1af4c03b2a2673b625ba5d1f":
                IBimService bimService = ServiceLocator.getBimService();
                fragment = bimService == null ? new BVBaseFragment() : (BVBaseFragment) bimService.newBimListFragment();
                break;
            case "6f3564588d9507c485a2e52a2f0f9e2c":
                IDrawingService drawingService = ServiceLocator.getDrawingService();
                fragment = drawingService == null ? new BVBaseFragment() : (BVBaseFragment) drawingService.createDeptDrawingFragment();
                break;
        }
        return fragment;
    }

    /**
     * Asks the owning service to reload this module's data through its refresh call, or
     * onProjectChanged for the BBS service. Unknown ids and missing services are ignored.
     */
    private void releaseModule(String moduleId){
        switch (moduleId) {
            case "68a824cf1af4c03b2a2673b625ba5d1f":
                IBimService bimService = ServiceLocator.getBimService();
                if (bimService!=null){
                    bimService.refreshBimList();
                }
                break;
            case "70e545f963db2c42cd55dacaba2e9eea":
                IBimService patrolService = ServiceLocator.getBimService();
                if (patrolService!=null){
                    patrolService.refreshPatrolRecord();
                }
                break;
            case "42f70d88d04c7d0e18beefe7cd525daa":
                IBimService consumptionService = ServiceLocator.getBimService();
                if (consumptionService!=null){
                    consumptionService.refreshConsumption();
                }
                break;
            case "d54f5bed47213caeff7271624e0b6282":
                IBimService searchService = ServiceLocator.getBimService();
                if (searchService!=null){
                    searchService.refreshCameraMonitor();
                }
                break;
            case "74a5b57d666a292e461b8f04fcff3bfb":
                IBimService docService = ServiceLocator.getBimService();
                if (docService!=null){
                    docService.refreshProjLabel();
                }
                break;
            case "ebac1bed506058fb4df48ac1815d10f7":
                IBimService coService = ServiceLocator.getBimService();
                if (coService!=null){
                    coService.refreshCollaboration();
                }
                break;
            case "556892bd6675d33ac15484229009d977":
                ITaskService taskService = ServiceLocator.getTaskService();
                if (taskService!=null){
                    taskService.refreshList();
                }
                break;
            case "590e368aba8952c7eef59f4cd3ab5e37":
                IBBSService bbsService = ServiceLocator.getBBSService();
                if (bbsService!=null){
                    bbsService.onProjectChanged();
                }
                break;
            case "6f3564588d9507c485a2e52a2f0f9e2c":
                IDrawingService drawingService = ServiceLocator.getDrawingService();
                if (drawingService!=null){
                    drawingService.refreshDeptDrawingList();
                }
                break;
        }
    }

    /**
     * Recomputes the second button from the module's real filter state after a page switch. The
     * module served by newCameraMonitorFragment always shows the search icon. For every other
     * module, isFilterChecked with that module's ModuleType picks the filtered or unfiltered icon.
     * A missing service or an unlisted id leaves hasFiltered false, so the unfiltered icon is
     * shown.
     */
    public void updateFilterBtnUI() {
        if ("d54f5bed47213caeff7271624e0b6282".equals(moduleId)) {
            topbar.setSecondBtnUI(R.drawable.topbar_search_selector);
        } else {
            boolean hasFiltered = false;
            switch (moduleId) {
                case "70e545f963db2c42cd55dacaba2e9eea":
                    IBimService patrolService = ServiceLocator.getBimService();
                    if (patrolService != null) {
                        ModuleFilterController controller = (ModuleFilterController) patrolService;
                        hasFiltered = controller.isFilterChecked(ModuleType.PATROL);
                    }
                    break;
                case "42f70d88d04c7d0e18beefe7cd525daa":
                    IBimService consumptionService = ServiceLocator.getBimService();
                    if (consumptionService != null) {
                        ModuleFilterController controller = (ModuleFilterController) consumptionService;
                        hasFiltered = controller.isFilterChecked(ModuleType.CONSUMPTION);
                    }
                    break;
                case "74a5b57d666a292e461b8f04fcff3bfb":
                    IBimService docService = ServiceLocator.getBimService();
                    if (docService != null) {
                        ModuleFilterController controller = (ModuleFilterController) docService;
                        hasFiltered = controller.isFilterChecked(ModuleType.DOC);
                    }
                    break;
                case "ebac1bed506058fb4df48ac1815d10f7":
                    IBimService coService = ServiceLocator.getBimService();
                    if (coService != null) {
                        ModuleFilterController controller = (ModuleFilterController) coService;
                        hasFiltered = controller.isFilterChecked(ModuleType.CO);
                    }
                    break;
                case "556892bd6675d33ac15484229009d977":
                    ITaskService taskService = ServiceLocator.getTaskService();
                    if (taskService != null) {
                        ModuleFilterController controller = (ModuleFilterController) taskService;
                        hasFiltered = controller.isFilterChecked(ModuleType.TASK);
                    }
                    break;
                case "590e368aba8952c7eef59f4cd3ab5e37":
                    IBBSService bbsService = ServiceLocator.getBBSService();
                    if (bbsService != null) {
                        ModuleFilterController controller = (ModuleFilterController) bbsService;
                        hasFiltered = controller.isFilterChecked(ModuleType.BBS);
                    }
                    break;
                case "68a824cf1af4c03b2a2673b625ba5d1f":
                    IBimService bimService = ServiceLocator.getBimService();
                    if (bimService != null) {
                        ModuleFilterController controller = (ModuleFilterController) bimService;
                        hasFiltered = controller.isFilterChecked(ModuleType.PROJ);
                    }
                    break;
                case "6f3564588d9507c485a2e52a2f0f9e2c":
                    IDrawingService drawingService = ServiceLocator.getDrawingService();
                    if (drawingService != null) {
                        ModuleFilterController controller = (ModuleFilterController) drawingService;
                        hasFiltered = controller.isFilterChecked(ModuleType.DWG);
                    }
                    break;
            }
            topbar.setSecondBtnUI(hasFiltered ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);

        }
    }

    /**
     * Picks the third button icon for each module. The module whose back click opens the QR
     * scanner gets the scan icon. The other five modules that onBackClick handles get the create
     * icon. Everything else, including unlisted ids, passes -1.
     */
    private void updateThirdBtnUI() {
        switch (moduleId) {
            case "68a824cf1af4c03b2a2673b625ba5d1f":
                topbar.setThirdBtnUI(-1);
                break;
            case "6f3564588d9507c485a2e52a2f0f9e2c":
                topbar.setThirdBtnUI(-1);
                break;
            case "70e545f963db2c42cd55dacaba2e9eea":
                topbar.setThirdBtnUI(R.drawable.topbar_scan_selector);
                break;
            case "42f70d88d04c7d0e18beefe7cd525daa":
                topbar.setThirdBtnUI(R.drawable.topbar_create_co_selector1);
                break;
            case "ebac1bed506058fb4df48ac1815d10f7":
                topbar.setThirdBtnUI(R.drawable.topbar_create_co_selector1);
                break;
            case "d54f5bed47213caeff7271624e0b6282":
                topbar.setThirdBtnUI(-1);
                break;
            case "74a5b57d666a292e461b8f04fcff3bfb":
                topbar.setThirdBtnUI(R.drawable.topbar_create_co_selector1);
                break;
            case "556892bd6675d33ac15484229009d977":
                topbar.setThirdBtnUI(R.drawable.topbar_create_co_selector1);
                break;
            case "590e368aba8952c7eef59f4cd3ab5e37":
                topbar.setThirdBtnUI(R.drawable.topbar_create_co_selector1);
                break;
            default:
                topbar.setThirdBtnUI(-1);
                break;
        }
    }

    /**
     * The back key is always consumed, even when tryFinish keeps the activity open, so the default
     * back handling never runs. All other keys go to the default handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            tryFinish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only the module whose filter uses ModuleType.DOC is asked first. handleLabelBack receives
     * that module's fragment, and returning false keeps the activity open. For a missing service
     * or any other module, the activity finishes at once.
     */
    private void tryFinish() {
        if ("74a5b57d666a292e461b8f04fcff3bfb".equals(moduleId)) {
            BVBaseFragment fragment = fragments.get(moduleIds.indexOf(moduleId));
            IBimService docService = ServiceLocator.getBimService();
            if (docService != null) {
                if (!docService.handleLabelBack(fragment)) {
                    return;
                }
            }
        }
        finish();
    }

    /** 模块切换的日志收集 */
    private void logModuleSwitch(String moduleId) {
        // Only four modules are logged on a switch; switching to any other module records nothing.
        switch (moduleId) {
            case "68a824cf1af4c03b2a2673b625ba5d1f":
                collectSwitchBimLog();
                break;
            case "ebac1bed506058fb4df48ac1815d10f7":
                collectSwitchCoLog();
                break;
            case "556892bd6675d33ac15484229009d977":
                collectSwitchTaskLog();
                break;
            case "590e368aba8952c7eef59f4cd3ab5e37":
                collectSwitchBbsLog();
                break;
        }
    }

    /**
     * Each collect method turns its static part into a runtime join point, with this activity as
     * both this and target, and hands it to the MainPageLogAspect singleton.
     */
    private void collectSwitchBimLog() {
        JoinPoint joinPoint = Factory.makeJP(switchBimLogPart, this, this);
        MainPageLogAspect.getInstance().switchBimModule(joinPoint);
    }

    private void collectSwitchCoLog() {
        JoinPoint joinPoint = Factory.makeJP(switchCoLogPart, this, this);
        MainPageLogAspect.getInstance().switchCoModule(joinPoint);
    }

    private void collectSwitchTaskLog() {
        JoinPoint joinPoint = Factory.makeJP(switchTaskLogPart, this, this);
        MainPageLogAspect.getInstance().switchTaskModule(joinPoint);
    }

    private void collectSwitchBbsLog() {
        JoinPoint joinPoint = Factory.makeJP(switchBbsLogPart, this, this);
        MainPageLogAspect.getInstance().switchBbsModule(joinPoint);
    }

    /**
     * The function label goes both into the join point's arguments and directly to
     * logMainPageAction. Callers pass the OPEN_FILTER or FILTER_SEARCH operation label.
     */
    private void collectFilterLog(String function) {
        JoinPoint joinPoint = Factory.makeJP(filterLogPart, this, this, function);
        MainPageLogAspect.getInstance().logMainPageAction(joinPoint, function);
    }
}
