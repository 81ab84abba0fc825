/*
 * Screen that lists one group of modules in two four-column grids, plus a list of recommended
 * modules. enterType, read from the launching intent, picks the group from ModuleManager: main
 * modules for 1, secondary modules for 2. It also decides what a tap does: open the module
 * directly, or post a BIMJumpEvent. Several handlers open EditModuleActivity for the same group,
 * and a RESULT_OK in onActivityResult rebuilds both grids. initView relies on topBar and
 * editModuleView found in bindView. Clicks are recorded through collectLog.
 */
package com.selroria.mylubancommon.module;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.database.Module;
import com.selroria.mylubancommon.events.BIMJumpEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.activity.WebActivity;
import com.selroria.myluban.useroplog.HomePageLogAspect;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class AllModuleActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private TextView editModuleView;
    private RecyclerView showModuleList; // 展示模块列表
    private RecyclerView moreModuleList; // 更多模块列表
    private RecyclerView recommendModuleList; // 推荐加入模块列表
    private ModuleAdapter showModuleAdapter;
    private ModuleAdapter moreModuleAdapter;
    private RecommendModuleAdapter recommendModuleAdapter;
    /**
     * Selects the module group and the tap behaviour. Only 1 and 2 are handled; any other value
     * gives empty grids, a hidden recommended list, and taps that only clear the sync flag.
     */
    private int enterType;

    /**
     * The extra key written here must match the one read in bindView. The activity is started with
     * startActivity, not for a result.
     */
    public static void start(Activity activity, int enterType) {
        Intent allModuleActivity = new Intent(activity, AllModuleActivity.class);
        allModuleActivity.putExtra("AllModuleActivity.enterType", enterType);
        activity.startActivity(allModuleActivity);
    }

    @Override
    protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_all_module);
        // A missing extra falls back to 1, the main-module group.
        enterType = getIntent().getIntExtra("AllModuleActivity.enterType", 1);
        topBar = (TopBar) getViewById(R.id.topbar_more_module);
        editModuleView = (TextView) getViewById(R.id.tv_module_edit);
        // Must follow setContentView, because initModuleLists looks up the RecyclerViews in that
        // layout.
        initModuleLists();
    }

    @Override
    protected void initView() {
        super.initView();
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "更多功能", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        editModuleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editor for the same group and logs the click as an EDIT action of the
                // MORE_MODULE function.
                EditModuleActivity.start(AllModuleActivity.this, enterType);
                collectLog(ProjectLogService.FunctionModule.MORE_MODULE.getLabel(), ProjectLogService.OperationType.EDIT.getLabel());
            }
        });
    }

    /**
     * 初始化各类模块列表
     */
    private void initModuleLists() {
        showModuleList = (RecyclerView) getViewById(R.id.rv_show_module);
        moreModuleList = (RecyclerView) getViewById(R.id.rv_more_module);

        List<Module> showModules = new ArrayList<>();
        List<Module> moreModules = new ArrayList<>();
        // Only unpinned modules with the visible flag are listed. Those flagged shown go to the
        // upper grid and the rest to the lower one. Any enterType other than 1 or 2 leaves both
        // grids empty.
        if (enterType == 1) {
            List<Module> modules = ModuleManager.getInstance().getMainModules();
            for (Module module : modules) {
                if (!module.getPinned() && module.getVisible()) {
                    if (module.getShown()) {
                        showModules.add(ModuleManager.getInstance().copyModule(module));
                    } else {
                        moreModules.add(ModuleManager.getInstance().copyModule(module));
                    }
                }
            }
        } else if (enterType == 2) {
            List<Module> modules = ModuleManager.getInstance().getSecondaryModules();
            for (Module module : modules) {
                if (!module.getPinned() && module.getVisible()) {
                    if (module.getShown()) {
                        showModules.add(ModuleManager.getInstance().copyModule(module));
                    } else {
                        moreModules.add(ModuleManager.getInstance().copyModule(module));
                    }
                }
            }
        }

        // 显示项目模块列表
        showModuleList.setLayoutManager(new GridLayoutManager(AllModuleActivity.this, 4));
        // Upper grid, holding the modules whose shown flag is set.
        showModuleAdapter = new ModuleAdapter(R.layout.module_recycle_item, showModules);
        showModuleList.setAdapter(showModuleAdapter);
        showModuleAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                Module module = (Module) adapter.c(position);
                // group 1 opens the module through ModuleManager, while group 2 posts a
                // BIMJumpEvent on the default EventBus for its subscribers. Any other value does
                // neither.
                if (enterType == 1) {
                    ModuleManager.getInstance().openModule(module);
                } else if (enterType == 2) {
                    EventBus.getDefault().post(new BIMJumpEvent(module));
                }
                // A set sync flag is cleared on the tapped Module, and only that position is
                // redrawn. Later taps on the same item skip this step.
                if (module.getSyncFlag()) {
                    module.setSyncFlag(false);
                    showModuleAdapter.notifyItemChanged(position);
                }
            }
        });
        showModuleAdapter.a(new com.chad.library.a.a.d.c() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                // Every position leads to the same place: the editor for the current group.
                EditModuleActivity.start(AllModuleActivity.this, enterType);
            }
        });

        // 显示其他模块列表
        moreModuleList.setLayoutManager(new GridLayoutManager(AllModuleActivity.this, 4));
        // Lower grid, holding the modules not flagged shown. Its handlers match the upper grid's
        // but redraw through moreModuleAdapter.
        moreModuleAdapter = new ModuleAdapter(R.layout.module_recycle_item, moreModules);
        moreModuleList.setAdapter(moreModuleAdapter);
        moreModuleAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                Module module = (Module) adapter.c(position);
                if (enterType == 1) {
                    ModuleManager.getInstance().openModule(module);
                } else if (enterType == 2) {
                    EventBus.getDefault().post(new BIMJumpEvent(module));
                }
                if (module.getSyncFlag()) {
                    module.setSyncFlag(false);
                    moreModuleAdapter.notifyItemChanged(position);
                }
            }
        });
        moreModuleAdapter.a(new com.chad.library.a.a.d.c() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                EditModuleActivity.start(AllModuleActivity.this, enterType);
            }
        });

        // 推荐模块列表
        recommendModuleList = (RecyclerView) getViewById(R.id.rv_recommend_module);
        // The recommended list is visible only for group 1. Its adapter is still built and filled
        // from getRecommendModules for other groups.
        recommendModuleList.setVisibility(enterType == 1 ? View.VISIBLE : View.GONE);
        recommendModuleList.setLayoutManager(new LinearLayoutManager(AllModuleActivity.this));
        recommendModuleAdapter = new RecommendModuleAdapter(R.layout.recommend_module_recycle_item, ModuleManager.getInstance().getRecommendModules());
        recommendModuleList.setAdapter(recommendModuleAdapter);
        recommendModuleAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                // Logged before any check, so a recommendation without a guide page is still
                // counted.
                collectLog(ProjectLogService.FunctionModule.MORE_MODULE.getLabel(),
                        ProjectLogService.OperationType.RECOMMEND_MODULE.getLabel());
                ModuleEntity.RecommendModule config = (ModuleEntity.RecommendModule) adapter.c(position);
                // An empty guidePage means nothing opens. Otherwise the page opens in WebActivity
                // with moduleName as its title.
                if (!TextUtils.isEmpty(config.guidePage)) {
                    WebActivity.start(AllModuleActivity.this, config.guidePage, config.moduleName);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancelled editor, keeps the current grids.
        if (resultCode == RESULT_OK) {
            // 展示项目模块列表
            List<Module> showModules = new ArrayList<>();
            List<Module> moreModules = new ArrayList<>();
            // Repeats the filter of initModuleLists; the two copies must stay in step or the grids
            // will differ after editing.
            if (enterType == 1) {
                List<Module> modules = ModuleManager.getInstance().getMainModules();
                for (Module module : modules) {
                    if (!module.getPinned() && module.getVisible()) {
                        if (module.getShown()) {
                            showModules.add(ModuleManager.getInstance().copyModule(module));
                        } else {
                            moreModules.add(ModuleManager.getInstance().copyModule(module));
                        }
                    }
                }
            } else if (enterType == 2) {
                List<Module> modules = ModuleManager.getInstance().getSecondaryModules();
                for (Module module : modules) {
                    if (!module.getPinned() && module.getVisible()) {
                        if (module.getShown()) {
                            showModules.add(ModuleManager.getInstance().copyModule(module));
                        } else {
                            moreModules.add(ModuleManager.getInstance().copyModule(module));
                        }
                    }
                }
            }
            // Reuses the adapters created in initModuleLists, so this path depends on that method
            // having run first.
            showModuleAdapter.a(showModules);
            moreModuleAdapter.a(moreModules);
        }
    }

    /**
     * Set by the static initializer before any instance exists. collectLog passes it to
     * Factory.makeJP for every click.
     */
    private static JoinPoint.StaticPart collectLogStaticPart = null;

    static {
        initStaticParts();
    }

    // AspectJ join point metadata for collectLog
    private static void initStaticParts() {
        // Describes collectLog's signature, a void method taking two String parameters named
        // functionGroup and function, for the join point handed to HomePageLogAspect.
        Factory factory = new Factory("AllModuleActivity.java", AllModuleActivity.class);
        collectLogStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog", "com.selroria.mylubancommon.module.AllModuleActivity",
                        "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 215);
    }

    private void collectLog(String functionGroup,String function) {
        // Builds a join point with this activity as both this and target and the two labels as
        // arguments. It then passes that join point and the same labels to logClickAction.
        JoinPoint joinPoint = Factory.makeJP(collectLogStaticPart, this, this, functionGroup,function);
        HomePageLogAspect.getInstance().logClickAction(joinPoint,functionGroup,function);
    }
}
