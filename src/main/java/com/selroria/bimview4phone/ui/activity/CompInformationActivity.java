/*
 * Shows one or more building components in a tabbed pager. The set and order of pages depend on
 * how the screen was entered: by name search, by picking in the graph, or by scanning a code.
 * bindView reads intent extras and the shared CompDataCache and inflates a single- or
 * multi-component layout. initView then uses those views, builds the fragments through
 * setupFragments, attaches them to the pager, and wires tab clicks, page changes and the filter
 * drawer. Attribute-filter settings are fetched with GetAttrRemoteJob and saved with
 * SaveAttrRemoteJob, and their results return through the onEventMainThread handlers. currentTab
 * is shared by tab clicks, the page listener, back handling and the filter checks.
 */
package com.selroria.bimview4phone.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.CompDataCache;
import com.selroria.bimview4phone.events.GetMultiCompConsumptionEvent;
import com.selroria.bimview4phone.logaspectj.AttrLogGroup;
import com.selroria.bimview4phone.ui.fragment.CollaborationFragment;
import com.selroria.bimview4phone.ui.fragment.CompConsumptionFragment;
import com.selroria.bimview4phone.ui.fragment.CompInfoFragment;
import com.selroria.bimview4phone.ui.fragment.CompStateFragment;
import com.selroria.bimview4phone.ui.fragment.MaterialsFragment;
import com.selroria.bimview4phone.ui.fragment.ProjDocFragment;
import com.selroria.bimview4phone.ui.qrcode.QrCodeInfo;
import com.selroria.bimview4phone.ui.view.FilterControlView;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.CompInfoEvent;
import com.selroria.mylubancommon.events.DynamicGroupEvent;
import com.selroria.mylubancommon.events.SearchDocByHandleEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.jobs.GetAttrRemoteJob;
import com.selroria.mylubancommon.jobs.SaveAttrRemoteJob;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * 构件查询主页面。
 */
public class CompInformationActivity extends MyLubanBaseActivity implements View.OnClickListener {

    /**
     * Built once in the static initializer and reused by every collectLog call to describe that
     * method's execution.
     */
    private static JoinPoint.StaticPart collectLogJoinPoint;

    private TopBar topBar;
    private TextView propertyTab;
    private TextView stateTab;
    private TextView problemTab;
    private TextView docTab;
    private TextView materialsTab;
    private TextView consumptionTab;
    private CustomViewPager viewPager;

    /**
     * singleComp picks the layout and the page set, graphPartMode limits single mode to the
     * attribute page, and multiFloor only hides the consumption tab.
     */
    private boolean singleComp = false;
    private boolean graphPartMode = false;
    /**
     * The entry type decides which branch of setupFragments builds the attribute and consumption
     * fragments, and whether getPpid and getProjTypeName read from qrCodeInfo (type 2).
     */
    private int enterType = -1; // -1表示“无效的type”。0：表示构件名查询，1：表示图形选择，2：表示扫描二维码
    private boolean multiFloor = false;
    private String subType;

    /**
     * Starts from the intent extra, or -1 when it is absent. After that it is changed only by
     * onClick and onPageSelected. It is an index into pages, so its meaning depends on the mode,
     * as described at updateTabSelection.
     */
    private int currentTab;                      // 当前是哪个tab
    /**
     * Filled in setupFragments and read by the pager adapter. The insertion order is what gives
     * each tab its index.
     */
    private List<Fragment> pages = new ArrayList<>();
    private FragmentPagerAdapter pagerAdapter;   // Fragment适配器
    private CompStateFragment compStateFragment; // 构件状态的Fragment
    private CompInfoFragment compInfoFragment;   // 构件属性的Fragment
    private CompConsumptionFragment consumptionFragment;
    private CollaborationFragment collaborationFragment; // 创建协作
    private ProjDocFragment projDocFragment;
    private MaterialsFragment materialsFragment;

    private CreateCollaborationEvent.ProjInfo projInfo;
    private GraphDefine.CompInfo compInfo;
    /**
     * Comes from the intent with a default of 12, and is replaced by the code's value on QR entry.
     * When it equals 112, the single-component materials page is added and the consumption index
     * moves from 4 to 5.
     */
    private Integer projDucId;
    /**
     * Holds the last successfully fetched filter settings and stays null until a fetch succeeds.
     * When the user confirms a filter, its noSelectIds and showBlank fields are overwritten
     * locally.
     */
    private CompInfoEvent.RevitUserAttrRemote revitUserAttr;
    private QrCodeInfo qrCodeInfo;
    private CompInfoFragment.CompInfoListHolder selectedComps;
    /**
     * Floor and handle of the component on show. It is passed to the document and materials
     * fragments and to the document search screen.
     */
    private SearchDocByHandleEvent.HandleInfo handleInfo;

    private Common.CompnameResultParam compnameParam;
    private ArrayList<Common.FloorHandle> floorHandles;
    private GetMultiCompConsumptionEvent.SearchCompRequestArg consumptionArg;

    /**
     * firstLoad stays true until the first GetAttrRemoteResult arrives, and while it is true a
     * fetch neither shows a busy indicator nor opens the drawer. queried becomes true once any
     * fetch has started, so later page changes do not fetch again.
     */
    private boolean firstLoad = true;
    private boolean queried = false;
    private FilterControlView filterView;
    private DrawerLayout drawerLayout;
    /**
     * Kept in a field so the retry button of the save-failure dialog resends the same settings.
     */
    private CompInfoEvent.SaveAttrRemoteArg saveAttrArg;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("CompInformationActivity.java", CompInformationActivity.class);
        // The signature describes collectLog with its three int parameters. collectLog pairs this
        // static part with its actual arguments on each call.
        collectLogJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.CompInformationActivity",
                        "int:int:int", "ppid:position:enterType", "", "void"), 860);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        // The attribute fetch and save results arrive through the onEventMainThread handlers
        // below, which rely on the event-bus registration requested here.
        return true;
    }

    @Override
    protected boolean shouldHideKeyboard() {
        // The soft keyboard is instead hidden explicitly in onPageSelected whenever the page
        // changes.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status-bar colouring needs API 21. On older versions the window keeps its default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //>=5.0 关闭半透明状态栏，由窗口绘制系统栏背景
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            window.setStatusBarColor(getResources().getColor(R.color.common_top_color));
        }
    }

    @Override
    protected void bindView() {
        // A missing extra leaves -1, which matches no case in updateTabSelection, so no tab starts
        // highlighted.
        currentTab  = getIntent().getIntExtra("com.luban.select.fragment", -1);
        singleComp  = getIntent().getBooleanExtra("com.luban.singlecomp", false);
        graphPartMode = getIntent().getBooleanExtra("graph_part_mode", false);
        multiFloor  = getIntent().getBooleanExtra("CompInformationActivity.isMultiFloor", false);
        subType     = getIntent().getStringExtra("com.luban.subtype");
        compnameParam = (Common.CompnameResultParam) getIntent().getSerializableExtra("com.luban.state.param");
        // The floor handles and the selected components come from the shared cache, not from the
        // intent. Both reads happen before setData(null, null) is called on that same cache.
        floorHandles  = (ArrayList<Common.FloorHandle>) CompDataCache.getInstance().getFloorHandles();
        qrCodeInfo    = (QrCodeInfo) getIntent().getSerializableExtra("com.luban.brcode");
        selectedComps = CompDataCache.getInstance().getSelectedComps();
        projInfo    = (CreateCollaborationEvent.ProjInfo) getIntent().getSerializableExtra("projinfo");
        compInfo    = (GraphDefine.CompInfo) getIntent().getSerializableExtra("compinfo");
        CompDataCache.getInstance().setData(null, null);
        enterType = getIntent().getIntExtra("com.luban.entertype", -1);
        // getIntExtra returns int, autoboxed into the Integer field. The comparisons with 112
        // elsewhere unbox it again.
        projDucId = getIntent().getIntExtra("proj_ducid", 12);


        // Only the single layout contains the problem, document and materials tabs and the drawer.
        // In multi mode those fields stay null, which is why updateTabSelection, handleBack and
        // initView check them before use.
        if (singleComp) {
            setContentView(R.layout.activity_comp_information);

            problemTab = (TextView) getViewById(R.id.tv_comp_problem);
            problemTab.setOnClickListener(this);

            docTab = (TextView) getViewById(R.id.tv_comp_doc);
            docTab.setOnClickListener(this);

            materialsTab = (TextView) getViewById(R.id.tv_materials);
            materialsTab.setOnClickListener(this);

            drawerLayout  = (DrawerLayout) getViewById(R.id.drawer_comp_info_parent);

            // 在零件模式下，不显示顶部区域
            if (graphPartMode) {
                // In part mode the subtype header is removed from the layout entirely.
                findViewById(R.id.top_subType_header).setVisibility(View.GONE);
            }

        } else {
            setContentView(R.layout.activity_comp_information_multi);
        }
        // consumptionArg is used only by the name-search branch of setupFragments.
        consumptionArg = (GetMultiCompConsumptionEvent.SearchCompRequestArg) getIntent().getSerializableExtra("com.luban.consumption.param");

        topBar      = (TopBar) getViewById(R.id.topbar_comp_information);
        propertyTab = (TextView) getViewById(R.id.tv_comp_property);
        stateTab    = (TextView) getViewById(R.id.tv_comp_state);
        consumptionTab = (TextView) getViewById(R.id.tv_comp_consumption);


        viewPager = (CustomViewPager) getViewById(R.id.vp_content);

        // Only the tab is hidden here. The multi-mode page list built in setupFragments does not
        // look at multiFloor.
        if (multiFloor) {
            consumptionTab.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initView() {
        // The third button's starting icon comes from getTopBarIcon, which uses the currentTab
        // read from the intent.
        topBar.init(R.drawable.topbar_back_selector, -1, getTopBarIcon(), graphPartMode ? "零件信息":"构件信息", R.drawable.topbar_bg1);
        topBar.refresh();
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                handleBack();
            }
        });
        // The third button acts only in single mode. On tab 0 it opens the drawer with the cached
        // settings, or fetches them first. On tab 3 it opens the document search.
        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                if (singleComp) {
                    if(currentTab == 0) {
                        if(revitUserAttr != null) {
                            showFilterDrawer(revitUserAttr);
                        }
                        else {
                            // The drawer is not opened here. GetAttrRemoteResult opens it on
                            // success, but only once firstLoad has already been cleared by an
                            // earlier result.
                            loadAttrRemote();
                        }
                    }
                    else if(currentTab ==3){
                        //此处注意：是 进入文档页面搜索
                        Intent intent = new Intent(CompInformationActivity.this, BVSearchActivity.class);
                        // The search screen receives the same project, component, handle and
                        // entry-type data that this screen holds.
                        intent.putExtra("TopBar.searchType", SearchEnums.SearchType.SEARCH_DOC);
                        intent.putExtra("ProjDocActivity.search_doc_arg", new DynamicGroupEvent.ProjDocConditionParam(projInfo.ppid, null));
                        intent.putExtra("com.luban.singlecomp", true);
                        intent.putExtra("CompInformationActivity.handleInfo", handleInfo);
                        intent.putExtra("compinfo", compInfo);
                        intent.putExtra("projinfo", projInfo);
                        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", projInfo.modelUuid);
                        intent.putExtra("com.luban.entertype", enterType);
                        intent.putExtra("is_label_search", true);

                        startActivity(intent);
                    }
                }
            }
        });

        propertyTab.setOnClickListener(this);
        stateTab.setOnClickListener(this);
        consumptionTab.setOnClickListener(this);


        // setupFragments must run before the adapter is created, because the adapter serves the
        // pages list. If setupFragments returns early because projInfo is null, the pager has no
        // pages.
        setupFragments();

        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }
        };

        viewPager.setAdapter(pagerAdapter);

        // A limit equal to the page count keeps every fragment alive, so switching tabs never
        // recreates a page.
        viewPager.setOffscreenPageLimit(pages.size());
        // The listener is added only after this call, so onPageSelected does not run for the
        // starting page. The tab highlight is therefore set directly here, and tab 0 gets a manual
        // fetch at the end of initView.
        viewPager.setCurrentItem(currentTab);
        updateTabSelection(currentTab);//此处获取 并且 更颜色

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
                updateTabSelection(currentTab);//此处获取 并且 更颜色

                DensityUtil.hideSoftInput(CompInformationActivity.this);
                // The filtered icon is shown when the saved settings hide blank values or have
                // deselected ids. isFilterable is true only on tab 0 of a single component whose
                // project type name matches.
                if(isFilterable()) {
                    if(revitUserAttr != null && (!revitUserAttr.showBlank || (revitUserAttr.noSelectIds != null && !revitUserAttr.noSelectIds.isEmpty()) )) {
                        topBar.setThirdBtnUI(R.drawable.topbar_show_filtered_selector_r);
                    }
                    else {
                        topBar.setThirdBtnUI(R.drawable.topbar_show_unfilter_selector_r);
                    }
                }
                else {
                    //此处注意：是当【文档】页面的时候 才显示searchBtn【即 单个构件下的搜索按钮】
                    if(singleComp && position==3) {
                        topBar.setThirdBtnUI(R.drawable.topbar_search_selector);
                    }
                    else{
                        topBar.setThirdBtnUI(-1);
                    }
                }
                // loadAttrRemote does nothing unless the new page is filterable. So queried stays
                // false, and later page changes retry, until the user lands on a filterable
                // attribute page.
                if(!queried) {
                    loadAttrRemote();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });


        if(drawerLayout != null) {
            // Locked closed, so a swipe cannot open the drawer. Only openDrawer in
            // showFilterDrawer opens it.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    // filterView is set by then, because the drawer opens only through
                    // showFilterDrawer, which creates the view first.
                    filterView.onClosed();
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
                            // 点击抽屉左侧区域时关闭抽屉
                            if (event.getRawX() < DensityUtil.dp2px(CompInformationActivity.this, 48.0F)
                                    && drawerLayout.isDrawerOpen(Gravity.END)) {
                                drawerLayout.closeDrawer(Gravity.END);
                            }
                            break;

                        default:
                            break;
                    }
                    return false;
                }
            });

        }


        // 1.加载属性后才有筛选按钮，但是属性页面是默认的初始化界面，此处需要再手动加载再次。
        if(currentTab == 0) {
            // This fetch stands in for the onPageSelected call that the starting page never gets.
            loadAttrRemote();
        }
    }

    /**
     * Index meaning depends on the mode. Single component: 0 attributes, 1 state, 2 problems, 3
     * documents, 4 materials when projDucId is 112 and consumption otherwise, 5 consumption.
     * Multi: 0 attributes, 1 state, 2 consumption. This must stay in step with the page order in
     * setupFragments and with onClick.
     */
    private void updateTabSelection(int index) {
        switch (index) {
            case 0:
                propertyTab.setSelected(true);
                stateTab.setSelected(false);
                if (problemTab != null) {
                    problemTab.setSelected(false);
                }
                if (docTab != null) {
                    docTab.setSelected(false);
                }
                if (materialsTab != null){
                    materialsTab.setSelected(false);
                }
                consumptionTab.setSelected(false);

                break;
            case 1:
                propertyTab.setSelected(false);
                stateTab.setSelected(true);
                if (problemTab != null) {
                    problemTab.setSelected(false);
                }
                if (docTab != null) {
                    docTab.setSelected(false);
                }
                if (materialsTab != null){
                    materialsTab.setSelected(false);
                }
                consumptionTab.setSelected(false);
                break;
            // Index 2 is the problem (collaboration) page in single mode but the consumption page
            // in multi mode, because setupFragments adds different pages at that position.
            case 2:
                propertyTab.setSelected(false);
                stateTab.setSelected(false);

                if (singleComp) {
                    if (problemTab != null) {
                        problemTab.setSelected(true);
                    }
                    if (materialsTab != null){
                        materialsTab.setSelected(false);
                    }
                    consumptionTab.setSelected(false);
                } else {
                    if (problemTab != null) {
                        problemTab.setSelected(false);
                    }
                    consumptionTab.setSelected(true);
                }
                if (docTab != null) {
                    docTab.setSelected(false);
                }

                break;

            case 3:
                propertyTab.setSelected(false);
                stateTab.setSelected(false);
                if (problemTab != null) {
                    problemTab.setSelected(false);
                }
                if (docTab != null) {
                    docTab.setSelected(true);
                }
                if (materialsTab != null) {
                    materialsTab.setSelected(false);
                }
                consumptionTab.setSelected(false);
                break;

            case 4:
                propertyTab.setSelected(false);
                stateTab.setSelected(false);
                if (problemTab != null) {
                    problemTab.setSelected(false);
                }
                if (docTab != null) {
                    docTab.setSelected(false);
                }
                // Index 4 holds the materials page only when projDucId is 112. Otherwise
                // consumption sits at 4, matching the page order built in setupFragments.
                if (projDucId == 112 ) {
                    if (materialsTab != null){
                        materialsTab.setSelected(true);
                    }

                    if (consumptionTab != null){
                        consumptionTab.setSelected(false);
                    }
                }else {
                    if (materialsTab != null) {
                        materialsTab.setSelected(false);
                    }

                    if (consumptionTab != null) {
                        consumptionTab.setSelected(true);
                    }
                }
                break;
            case 5:
                propertyTab.setSelected(false);
                stateTab.setSelected(false);
                if (problemTab != null) {
                    problemTab.setSelected(false);
                }
                if (docTab != null) {
                    docTab.setSelected(false);
                }
                if (materialsTab != null){
                    materialsTab.setSelected(false);
                }

                if (consumptionTab != null){
                    consumptionTab.setSelected(true);
                }

                break;
            default:
                break;
        }
    }

    /**
     * 按进入方式创建各页面的Fragment
     */
    private void setupFragments() {
        // Logs the starting tab before any page exists. On QR entry getPpid parses
        // qrCodeInfo.ppid, so a non-numeric value throws here.
        collectLog(getPpid(), currentTab, enterType);

        pages.clear();
        // A fresh HandleInfo is created on each call. If no component is known for the entry type,
        // its floor and handle stay unset.
        handleInfo = new SearchDocByHandleEvent.HandleInfo();

        // 二维码进入：构件信息从二维码解析
        if (enterType == 2)
        {
            // Entry by QR code requires qrCodeInfo and projInfo to be non-null. Its numeric fields
            // are parsed with Integer.parseInt, which throws on non-numeric text. projDucId from
            // the intent is replaced here by the value from the code.
            projDucId = Integer.parseInt(qrCodeInfo.projDucId);
            compInfoFragment = CompInfoFragment.newInstance(2, qrCodeInfo);
            handleInfo.floor = qrCodeInfo.floor;
            handleInfo.handle = qrCodeInfo.handle;
            compInfo = new GraphDefine.CompInfo();

            // The scanned project type replaces projInfo.projType with its toCategory result as
            // text. For example, code type "4" gives category 2 and the text "2".
            projInfo.projType = "" + toCategory(Integer.parseInt(qrCodeInfo.projType));

            compInfo.compName =  qrCodeInfo.compName;

            // The catalog is split only when it has exactly two parts. "A/B" sets the big catalog
            // A and the small catalog B, while "A/B/C" leaves both unset.
            if(qrCodeInfo.catalog != null && qrCodeInfo.catalog.contains("/"))
            {
                String[] items = qrCodeInfo.catalog.split("/");
                if(items.length == 2)
                {
                    compInfo.bigCatalog = items[0];
                    compInfo.smallCatalog = items[1];
                }
            }

            compInfo.floor = qrCodeInfo.floor;
            compInfo.guid = qrCodeInfo.handle;
            compInfo.major = qrCodeInfo.major;

            // 用量
            GetMultiCompConsumptionEvent.ModelCompRequestArg modelArg = new GetMultiCompConsumptionEvent.ModelCompRequestArg();
            modelArg.ppId = projInfo.ppid;
            modelArg.projType = projInfo.subType;
            List<GetMultiCompConsumptionEvent.ModelCompParam> params = new ArrayList<>();
            GetMultiCompConsumptionEvent.ModelCompParam param = new GetMultiCompConsumptionEvent.ModelCompParam();
            param.floor    = compInfo.floor;
            param.subClass = compInfo.smallCatalog; // subClass与compInfo保持一致
            param.handle   = compInfo.guid;
            params.add(param);
            modelArg.handles = params;
            consumptionFragment = CompConsumptionFragment.newModelInstance(modelArg);

        } else if (enterType == 1) {

            // Returning here leaves pages empty, so the pager shows nothing.
            if(projInfo == null)
            {
                return;
            }
            // 属性
            compInfoFragment  = CompInfoFragment.newInstance(1, projInfo.ppid, subType, selectedComps, graphPartMode);

            // The first selected component stands for the screen. Its major is cleared unless the
            // project type text is "2".
            if(selectedComps != null && selectedComps.compInfos != null && selectedComps.compInfos.size() > 0) {
                // 展示的属性和compInfo保持一致
                compInfo = selectedComps.compInfos.get(0);
                handleInfo.floor = compInfo.floor;
                handleInfo.handle = compInfo.guid;

                if (!projInfo.projType.equals(String.valueOf(2))) {
                    compInfo.major = null;
                }
            }

            // 零件用量
            GetMultiCompConsumptionEvent.ModelCompRequestArg modelArg = new GetMultiCompConsumptionEvent.ModelCompRequestArg();
            modelArg.ppId = projInfo.ppid;
            modelArg.projType = projInfo.subType;
            // Each selected component becomes one consumption entry. When there is no selection
            // list, consumptionFragment is not assigned in this branch.
            if (selectedComps != null && selectedComps.compInfos != null) {
                List<GetMultiCompConsumptionEvent.ModelCompParam> params = new ArrayList<>();
                for (GraphDefine.CompInfo info : selectedComps.compInfos) {
                    GetMultiCompConsumptionEvent.ModelCompParam param = new GetMultiCompConsumptionEvent.ModelCompParam();
                    param.floor = info.floor;
                    param.subClass = info.smallCatalog;
                    param.handle = info.guid;
                    params.add(param);
                }
                modelArg.handles = params;
                consumptionFragment = CompConsumptionFragment.newModelInstance(modelArg);
            }
        } else if (enterType == 0) {

            if(projInfo == null)
            {
                return;
            }

            // 属性
            compInfoFragment  = CompInfoFragment.newInstance(0, subType, compnameParam, projInfo.ppid);

            if (compInfo != null) {
                handleInfo.floor = compInfo.floor;
                handleInfo.handle = compInfo.guid;

                if (!projInfo.projType.equals(String.valueOf(2))) {
                    compInfo.major = null;
                }
            }

            if (compnameParam.floorCompnames != null &&
                    compnameParam.floorCompnames.size()==1 &&
                    compnameParam.floorCompnames.get(0).compNames != null &&
                    !compnameParam.floorCompnames.get(0).compNames.isEmpty()) {
            }

            // Consumption for name search uses the request argument taken from the intent in
            // bindView.
            consumptionFragment = CompConsumptionFragment.newSearchInstance(consumptionArg);
        }


        // No page is created without projInfo. The QR branch has already read projInfo.ppid above,
        // so it needs projInfo as well.
        if (projInfo != null) {
            // 状态
            compStateFragment = CompStateFragment.newInstance(projInfo.ppid, compnameParam, floorHandles, qrCodeInfo, enterType);

            // 创建协作
            collaborationFragment = CollaborationFragment.newInstance(projInfo, compInfo);


            projDocFragment = ProjDocFragment.newFragmentForHandle(null, false, "", projInfo.ppid,
                    handleInfo, 1, null, -1, null, false);
            projDocFragment.setEpidAndDeptId(-100, projInfo.deptId);

            // The materials fragment is built in every mode, but it is added to pages only in
            // single non-part mode with projDucId 112.
            materialsFragment = MaterialsFragment.newInstance(projInfo.ppid, handleInfo.floor, handleInfo.handle);

            // Part mode shows only the attribute page. The materials page goes in before
            // consumption only for projDucId 112, which shifts consumption from index 4 to 5.
            if (singleComp) {
                pages.add(compInfoFragment);
                // 零件模式下，只有属性
                if (!graphPartMode) {
                    pages.add(compStateFragment);
                    pages.add(collaborationFragment);
                    pages.add(projDocFragment);
                    if(projDucId == 112 ){
                        materialsTab.setVisibility(View.VISIBLE);
                        pages.add(materialsFragment);
                    }else{
                        materialsTab.setVisibility(View.GONE);
                    }

                    pages.add(consumptionFragment);
                }
            } else {
                // Multi mode always has these three pages, so the consumption page is index 2.
                pages.add(compInfoFragment);
                pages.add(compStateFragment);
                pages.add(consumptionFragment);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Maps each tab view to its page index. For example, consumption goes to 5 for a single
        // component with projDucId 112, to 4 otherwise, and to 2 in multi mode. When the index
        // changes, setCurrentItem without animation triggers onPageSelected, which updates the
        // highlight and the top-bar icon.
        int id = v.getId();
        if (id == R.id.tv_comp_property) {
            currentTab = 0;
            viewPager.setCurrentItem(currentTab, false);
        } else if (id == R.id.tv_comp_state) {
            currentTab = 1;
            viewPager.setCurrentItem(currentTab, false);
        } else if (id == R.id.tv_comp_problem) {
            currentTab = 2;
            viewPager.setCurrentItem(currentTab, false);
        } else if (id == R.id.tv_comp_doc) {
            currentTab = 3;
            viewPager.setCurrentItem(currentTab, false);
        } else if (id == R.id.tv_comp_consumption) {
            if(singleComp) {
                if (projDucId == 112) {
                    currentTab = 5;
                }else {
                    currentTab = 4;
                }
            } else {
                currentTab = 2;
            }
            viewPager.setCurrentItem(currentTab, false);
        } else if (id == R.id.tv_materials) {
            currentTab = 4;
            viewPager.setCurrentItem(currentTab, false);
        }

        // Every tab click is logged, including a click on the tab that is already showing.
        collectLog(getPpid(), currentTab, enterType);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //文档执行删除、重命名操作后，在构件信息中刷新文档
        if (intent.getBooleanExtra("is_refresh", false)) {
            projDocFragment.refreshDocs();
        }

        //修改状态后，接受stateFragment刷新
        if (intent.getBooleanExtra("state_error", false)) {
            // Either extra is handled by the same compStateFragment call. The state_error check
            // comes first, so the update extra is ignored when both are set.
            if (compStateFragment != null) {
                compStateFragment.handleIntentUpdate(intent);
            }
        } else if (intent.getBooleanExtra("update", false)) {
            if (compStateFragment != null) {
                compStateFragment.handleIntentUpdate(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pager listener, whose callbacks touch the top bar and start fetches.
        viewPager.clearOnPageChangeListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key is always consumed here. Whether the screen actually closes is decided
        // entirely by handleBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //返回键 监听
            result = true;

            handleBack();

        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private void handleBack() {
        // Back is handled in priority order: first cancel a document multi-select, then on the
        // attribute page close the drawer or let the fragment commit or exit, and otherwise
        // finish.
        if(projDocFragment != null && projDocFragment.getAdapter() != null && projDocFragment.getAdapter().getSelectHelper() != null && projDocFragment.getAdapter().getSelectHelper().isSelecting()) {
            projDocFragment.getAdapter().getSelectHelper().cancelSelecting();
        }
        // 在属性页面：先关闭筛选抽屉，否则交由属性页面处理返回
        else if (currentTab == 0 && compInfoFragment != null) {
            if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
                return;
            }
            compInfoFragment.commitOrExit();
        } else {
            finish();
        }
    }

    /**
     * Groups the numeric project types. 0–2 give 1, 3–6 give 2, 7 gives 3, 8 gives 4, 9 gives 5,
     * and any other value gives -1, so 5 maps to 2.
     */
    private int toCategory(int projType){
        int category = -1;
        switch (projType) {
            case 0:
            case 1:
            case 2:
                category = 1;
                break;

            case 3:
            case 4:
            case 5:
            case 6:
                category = 2;
                break;

            case 7:
                category = 3;
                break;

            case 8:
                category = 4;
                break;

            case 9:
                category = 5;
                break;
        }
        return category;
    }

    // *****************************【 属性筛选 】*****************************//
    private void loadAttrRemote()
    {
        // The first fetch runs silently, and later ones show a busy indicator. queried is set as
        // soon as the job starts, whatever its outcome.
        if(isFilterable()) {
            CompInfoEvent.GetAttrRemoteArg arg = new CompInfoEvent.GetAttrRemoteArg();
            arg.ppid = getPpid();
            arg.projtype = getProjTypeName().toLowerCase();
            if(firstLoad) {
              startJob(new GetAttrRemoteJob(arg));
            }
            else {
                startJobWithBusyIndicator(new GetAttrRemoteJob(arg), "正在查询...");
            }
            queried = true;
        }
    }

    private void saveAttrRemote()
    {
        // Sends whatever saveAttrArg holds, so it depends on onFilterConfirm having set it first.
        startJobWithBusyIndicator(new SaveAttrRemoteJob(saveAttrArg), "正在保存...");
    }

    private int getPpid(){
        // On QR entry the project id is parsed from the code's text, and a non-numeric value
        // throws NumberFormatException. Otherwise it reads projInfo.ppid.
        return (enterType==2) ?  Integer.parseInt(qrCodeInfo.ppid) : projInfo.ppid;
    }

    private String getProjTypeName() {
        // On QR entry, type 8 and type 9 map to the two names that isFilterable looks for, and any
        // other type gives an empty name. Other entries use subType as it was read from the
        // intent.
        return (enterType==2)?
                ((Integer.parseInt(qrCodeInfo.projType)==8)?"Revit":(
                        (Integer.parseInt(qrCodeInfo.projType)==9)?"Tekla":"") )
                :this.subType;
    }
    private boolean isFilterable() {
        // All three conditions must hold: a single component, a type name containing either
        // filterable name regardless of case, and the attribute tab showing.
        return singleComp &&
                (getProjTypeName().toLowerCase().contains("revit") || getProjTypeName().toLowerCase().contains("tekla"))
                && currentTab == 0;
    }

    private int getTopBarIcon() {
        // Used only for the starting icon. onPageSelected recomputes the icon on every later page
        // change.
        if(isFilterable()) {
            return R.drawable.topbar_show_unfilter_selector_r;
        }
        else if(currentTab == 3){
            return R.drawable.topbar_search_selector;
        }
        else {
            return -1;
        }
    }

    private void showFilterDrawer(CompInfoEvent.RevitUserAttrRemote remoteAttr) {
        // The filter view is built once, with the settings passed on the first call. Later calls
        // reuse it and do not hand it the newer remoteAttr.
        if(filterView == null) {
            filterView = new FilterControlView(this, (RelativeLayout) findViewById(R.id.display_control_container), remoteAttr);
            filterView.setOnFilterListener(new FilterControlView.Listener() {
                @Override
                public void onFilterConfirm(boolean unFilterSwitch, List<String> selectedAttrList, boolean withoutAttr, boolean revert) {
                    // A revert only closes the drawer. Otherwise the save job starts, the local
                    // settings and the icon are updated right away without waiting for the save
                    // result, and then the drawer closes.
                    if(!revert)
                    {
                        saveAttrArg = new CompInfoEvent.SaveAttrRemoteArg();
                        CompInfoEvent.RevitUserAttrSettingParam param = new CompInfoEvent.RevitUserAttrSettingParam();
                        param.showBlank = withoutAttr;
                        param.ppid = getPpid();
                        param.ids = selectedAttrList;
                        param.projtype = getProjTypeName().toLowerCase();
                        saveAttrArg.param = param;

                        saveAttrRemote();

                        revitUserAttr.noSelectIds = selectedAttrList;
                        revitUserAttr.showBlank = withoutAttr;
                        topBar.setThirdBtnUI(!unFilterSwitch? R.drawable.topbar_show_unfilter_selector_r : R.drawable.topbar_show_filtered_selector_r);
                    }
                    if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
                        drawerLayout.closeDrawer(Gravity.END);
                    }
                }
            });
        }

        if(drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    public void onEventMainThread(CompInfoEvent.GetAttrRemoteResult result) {

        // The indicator is dismissed even after the silent first fetch, which never showed one.
        dismissBusyIndicator();
        // 非首次加载：由筛选按钮触发，成功后打开筛选页面
        if(!firstLoad) {
            if(result.isSucc) {
                revitUserAttr = result.attrRemote;

                topBar.setThirdBtnUI((revitUserAttr != null && (!revitUserAttr.showBlank || (revitUserAttr.noSelectIds != null && !revitUserAttr.noSelectIds.isEmpty())) )?
                                     R.drawable.topbar_show_filtered_selector_r : R.drawable.topbar_show_unfilter_selector_r);
                showFilterDrawer(result.attrRemote);
            }
            else {
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage(result.errMsg)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadAttrRemote();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show().setCanceledOnTouchOutside(true);
            }
        }
        else {
            if(result.isSucc) {
                revitUserAttr = result.attrRemote;

                topBar.setThirdBtnUI((revitUserAttr != null && (!revitUserAttr.showBlank || (revitUserAttr.noSelectIds != null && !revitUserAttr.noSelectIds.isEmpty())) )?
                        R.drawable.topbar_show_filtered_selector_r : R.drawable.topbar_show_unfilter_selector_r);
            }
        }

        // Cleared after every result, success or failure, so the next fetch shows the busy
        // indicator and can open the drawer.
        firstLoad = false;
    }

    public void onEventMainThread(CompInfoEvent.SaveAttrRemoteResult result) {

        dismissBusyIndicator();
        if(result.isSucc) {
            // After a successful save, the attribute list is refreshed so it reflects the new
            // filter.
            compInfoFragment.autoRefreshList();
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage(result.errMsg)
                    .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveAttrRemote();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show().setCanceledOnTouchOutside(true);
        }
    }

    // 通过切面记录页面查看日志
    private void collectLog(int ppid, int position, int enterType) {
        // Boxes the three arguments into a join point built from the static part prepared in
        // initJoinPoints. That join point and the raw values are then handed to AttrLogGroup to
        // record the page view.
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this,
                new Object[]{Conversions.intObject(ppid), Conversions.intObject(position), Conversions.intObject(enterType)});
        AttrLogGroup.getInstance().logLookOperation(joinPoint, ppid, position, enterType);
    }

}
