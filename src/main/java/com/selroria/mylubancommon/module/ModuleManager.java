/*
 * Keeps the module lists for the current enterprise both in memory and in the module table, and
 * opens a module when the user picks one. applyModuleResult turns a server result into Module
 * rows, collects recommendations and the visible server entries, then passes the same rows to
 * updateMainModules and updateSecondaryModules. Each update reads the stored rows of its type,
 * uses their order values to choose a first-time build or a merge, refills its in-memory list and
 * persists it through saveModules. saveModules writes through the DAO and then reloads that list
 * from the table, sorted by order. openModule clears a module's sync flag and then either routes
 * by module id or shows an upgrade prompt; the prompt's check job reports back through a private
 * EventBus to onEventMainThread. Every database query is scoped by SessionManager's
 * currentEnterpriseId at the time of the call.
 */
package com.selroria.mylubancommon.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.selroria.lbcommon.business.login.AccountSetEvent;
import com.selroria.lbcommon.business.update.CheckAppUpdateJob;
import com.selroria.lbcommon.business.update.CheckAppUpdateParam;
import com.selroria.lbcommon.business.upgrade.AppUpgradeService;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ModuleDao;
import com.selroria.mylubancommon.database.Module;
import com.selroria.mylubancommon.network.RestUtil;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.mylubancommon.util.AppPackageUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模块管理
 */
public class ModuleManager {
    /**
     * Created eagerly when the class is initialised, so initDefaultModuleIds and its product-type
     * check run once, at that moment, for the life of the process.
     */
    private static ModuleManager instance = new ModuleManager();

    /**
     * Ids treated as defaults: a new row whose id is in this list gets syncFlag false, and any
     * other new row gets syncFlag true. It is filled once in the constructor and never changed
     * afterwards.
     */
    private List<String> defaultModuleIds = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Only server entries whose moduleId is in this list can enter serverModules. The last two ids
     * are added only for the CLOUD product type, which matches the CLOUD-only branch in
     * openModule.
     */
    private List<String> visibleModuleIds = Collections.synchronizedList(new ArrayList<String>());
    private List<Module> mainModules = Collections.synchronizedList(new ArrayList<Module>());//主模块
    private List<Module> secondaryModules = Collections.synchronizedList(new ArrayList<Module>());//二级模块
    /**
     * Rebuilt on each applyModuleResult and holds at most one entry per parent moduleId.
     */
    private List<ModuleEntity.RecommendModule> recommendModules = Collections.synchronizedList(new ArrayList<ModuleEntity.RecommendModule>());
    /**
     * Raw server entries kept by applyModuleResult and read back by getMainServerModules, which
     * pairs them with mainModules.
     */
    private List<ModuleEntity.ModuleServer> serverModules = Collections.synchronizedList(new ArrayList<ModuleEntity.ModuleServer>());
    /**
     * A bus of its own rather than the default one, so only jobs given this bus through
     * setEventBus reach onEventMainThread.
     */
    private EventBus eventBus;

    private ModuleManager() {
        initDefaultModuleIds();
        eventBus = EventBus.builder().build();
        // Registering lets onEventMainThread receive the update job's results; with this EventBus,
        // the onEventMainThread name makes delivery happen on the main thread.
        eventBus.register(this);
    }

    public static ModuleManager getInstance() {
        return instance;
    }

    /**
     * Returns the live shared list, not a copy. saveModules and updateMainModules clear and refill
     * it in place, so anyone holding it sees every change.
     */
    public List<Module> getMainModules() {
        return mainModules;
    }

    /**
     * Same live-list behaviour as getMainModules; the list is refilled by saveModules and
     * updateSecondaryModules.
     */
    public List<Module> getSecondaryModules() {
        return secondaryModules;
    }

    public List<ModuleEntity.RecommendModule> getRecommendModules() {
        return recommendModules;
    }

    /**
     * Keeps mainModules order and matches ModuleServer.moduleId against Module moduleId. Main
     * modules with no server entry are skipped, and for a duplicated moduleId the last server
     * entry wins.
     */
    public List<ModuleEntity.ModuleServer> getMainServerModules() {
        List<ModuleEntity.ModuleServer> moduleServers = new ArrayList<>();
        Map<String, ModuleEntity.ModuleServer> serverMap = new HashMap<>();
        for (ModuleEntity.ModuleServer moduleServer : serverModules) {
            serverMap.put(moduleServer.moduleId, moduleServer);
        }
        // Example: mainModules A, B, C with server entries for C and A gives [A, C].
        for (Module module : mainModules) {
            if (serverMap.containsKey(module.getModuleId())) {
                moduleServers.add(serverMap.get(module.getModuleId()));
            }
        }
        return moduleServers;
    }

    /**
     * 初始化模块
     *
     * @param cleanStale 是否清理废数据
     */
    public void saveModules(List<Module> newModules, boolean cleanStale, int type) {
        // Null or empty input returns at once, so neither the table nor the in-memory lists
        // change; an empty server list cannot clear anything.
        if (newModules == null || newModules.isEmpty()) {
            return;
        }
        // Read once so the stale query, the writes and the reload below all use the same
        // enterprise.
        int enterpriseId = SessionManager.getInstance().currentEnterpriseId;
        try {
            ModuleDao dao = DaoManager.getInstance().getModuleDao();
            // The stored rows are read before any write, so they reflect the state before this
            // save.
            List<Module> oldModules = dao.queryBuilder()
                        .where(ModuleDao.Properties.type.eq(type), ModuleDao.Properties.enterpriseId.eq(enterpriseId))
                        .list();
            if (cleanStale) {
                for (Module module : newModules) {
                    // With cleanStale, each new module's enabled flag is overwritten with its own
                    // shown flag.
                    module.setEnabled(module.getShown());
                }
                // Rows are hidden only when more were stored than arrived. Example: stored ids A
                // to F and new ids A to D leave E and F in the map, and both are set shown false.
                if (oldModules.size() > newModules.size()) {
                    Map<String, Module> oldModuleMap = new HashMap<>();
                    for (Module module : oldModules) {
                        oldModuleMap.put(module.getModuleId(), module);
                    }
                    for (Module module : newModules) {
                        oldModuleMap.remove(module.getModuleId());
                    }
                    for (Map.Entry<String, Module> entry : oldModuleMap.entrySet()) {
                        entry.getValue().setShown(false);
                    }
                    // Only stored rows absent from the new list are updated here. Their shown flag
                    // is cleared and their other fields stay as stored.
                    dao.updateInTx(oldModuleMap.values());
                }
            }
            dao.insertOrReplaceInTx(newModules);
        } catch (Exception e) {
            Logger.log("zt", e.toString());
        }

        try {
             // This local list shadows the field. The reload takes every stored row of the type
             // for the enterprise, not just the rows saved above, sorted by order ascending.
             List<Module> mainModules = DaoManager.getInstance().getModuleDao().queryBuilder()
                        .where(ModuleDao.Properties.type.eq(type), ModuleDao.Properties.enterpriseId.eq(enterpriseId))
                        .orderAsc(ModuleDao.Properties.order).list();
            // Type 1 refills mainModules and type 2 refills secondaryModules; any other type is
            // only persisted. When the call comes through saveMainModules or saveSecondaryModules,
            // newModules is that very field, so it has already been written before it is cleared
            // here.
            if (type == 1) {
                this.mainModules.clear();
                this.mainModules.addAll(mainModules);
            } else if (type == 2) {
                this.secondaryModules.clear();
                this.secondaryModules.addAll(mainModules);
            }
        } catch (Exception e) {
            Logger.log("zt", e.toString());
        }
    }

    /**
     * moduleResult and its modules list must be non-null. recommendModules and serverModules are
     * cleared first, so afterwards they describe only this result.
     */
    public void applyModuleResult(ModuleEntity.ModuleResult moduleResult) {
        int enterpriseId = SessionManager.getInstance().currentEnterpriseId;
        List<Module> modules = new ArrayList<>();
        recommendModules.clear();
        serverModules.clear();
        List<String> recommendIds = new ArrayList<>();
        // Each entry with a parent becomes one Module keyed by moduleId, while recommendations are
        // collected per parentModule.
        for (ModuleEntity.ModuleServer serverModule : moduleResult.modules) {
            // Entries without a parentModule produce neither a recommendation nor a Module.
            if (serverModule.parentModule == null) {
                continue;
            }
            // A parent is recommended when it is flagged isRecommend but not authorised. Example:
            // two entries sharing an unauthorised, recommended parent P add P only once, because
            // recommendIds already holds P's id the second time.
            if (!serverModule.parentModule.isAuth && serverModule.parentModule.isRecommend
                    && !recommendIds.contains(serverModule.parentModule.moduleId)) {
                recommendModules.add(new ModuleEntity.RecommendModule(serverModule.parentModule.moduleId,
                        serverModule.parentModule.moduleName, serverModule.parentModule.iconUrl,
                        serverModule.parentModule.recommendUrl));
                recommendIds.add(serverModule.parentModule.moduleId);
            }
            // type is -1 and visible holds visible && isAuth. Order 1000 is the value
            // updateMainModules compares against.
            Module module = new Module(null, enterpriseId, serverModule.moduleId,
                    -1, serverModule.moduleName, serverModule.iconUrl,
                    false, false, serverModule.visible && serverModule.parentModule.isAuth, false,
                    1000, false);
            modules.add(module);

            // An entry is kept only when its id is in visibleModuleIds and it is both visible and
            // authorised.
            if (visibleModuleIds.contains(serverModule.moduleId) && serverModule.visible && serverModule.parentModule.isAuth) {
                serverModules.add(serverModule);
            }
        }
        // Both steps read the same list and build fresh Module objects from it, so the main pass
        // does not alter what the secondary pass sees.
        updateMainModules(modules);
        updateSecondaryModules(modules);
    }

    /**
     * Null yields an empty Module. Otherwise every field is copied except enterpriseId,
     * which is always taken from the current session.
     */
    public Module copyModule(Module old) {
        int enterpriseId = SessionManager.getInstance().currentEnterpriseId;
        if (old == null) {
            return new Module();
        } else {
            return new Module(old.getId(), enterpriseId,
                    old.getModuleId(), old.getType(), old.getModuleName(), old.getIconUrl(), old.getSyncFlag(), old.getShown(),
                    old.getVisible(), old.getPinned(), old.getOrder(), old.getEnabled());
        }
    }

    /**
     * module and its moduleId must be non-null, because the switch below dereferences the id.
     * Without a branch config, only a toast appears and the sync flag stays set.
     */
    public void openModule(Module module) {
        if (BranchCache.getInstance().getConfig() == null) {
            Toast.makeText(AppContext.getActivityStack().getCurrentActivity(), "没有项目部权限", Toast.LENGTH_SHORT).show();
            return;
        }
        int enterpriseId = SessionManager.getInstance().currentEnterpriseId;
        // The flag is cleared in the table and in memory before navigating, so it stays cleared
        // whatever the target screen does. A failed lookup is only logged.
        if (module.getSyncFlag()) {
            try {
                ModuleDao dao = DaoManager.getInstance().getModuleDao();
                Module oldModule = dao.queryBuilder()
                        .where(ModuleDao.Properties.type.eq(1),
                                ModuleDao.Properties.moduleId.eq(module.getModuleId()),
                                ModuleDao.Properties.enterpriseId.eq(enterpriseId))
                        .uniqueOrThrow();
                if (oldModule != null) {
                    oldModule.setSyncFlag(false);
                    dao.update(oldModule);
                }
            } catch (Exception e) {
                Logger.log("zt", e.toString());
            }

            // Clears only the first main module with this module id and type 1.
            for (Module mainModule : mainModules) {
                // Only the in-memory copy is changed here; the table row was handled above.
                if (mainModule.getModuleId().equals(module.getModuleId())
                        && mainModule.getType().intValue() == 1) {
                    mainModule.setSyncFlag(false);
                    break;
                }
            }
        }

        // Routing depends on the module id alone. Ids listed together share one route, two ids
        // open the main screen only for the CLOUD product, one id needs GPS, and any id not listed
        // gets the upgrade prompt.
        switch (module.getModuleId()) {
            case "68a824cf1af4c03b2a2673b625ba5d1f":
            case "ebac1bed506058fb4df48ac1815d10f7":
            case "d54f5bed47213caeff7271624e0b6282":
            case "74a5b57d666a292e461b8f04fcff3bfb":
            case "42f70d88d04c7d0e18beefe7cd525daa":
            case "70e545f963db2c42cd55dacaba2e9eea":
            case "6f3564588d9507c485a2e52a2f0f9e2c":
                ARouter.getInstance()
                        .build("/Main/MainActivity")
                        .withString("module_id", module.getModuleId())
                        .navigation();
                break;
            case "556892bd6675d33ac15484229009d977":
            case "590e368aba8952c7eef59f4cd3ab5e37":
                // These are the same two ids that initDefaultModuleIds adds to visibleModuleIds
                // only for CLOUD; other product types get the upgrade prompt.
                if (AppPackageUtils.getProductType() == ProductType.CLOUD) {
                    ARouter.getInstance()
                            .build("/Main/MainActivity")
                            .withString("module_id", module.getModuleId())
                            .navigation();
                } else {
                    showUpgradeDialog();
                }
                break;
            case "7fe00ac0c7084dfafb4075837ac3477e":
                ARouter.getInstance()
                        .build("/Boss/BossGeneralActivity")
                        .navigation();
                break;
            case "4b7ff404ccbf8252d37e01852b358b5c":
                ARouter.getInstance()
                        .build("/Boss/OutPutGeneralActivity")
                        .navigation();
                break;
            case "cb1b1f590c8cc1edb853f9dce5bc36eb":
                ARouter.getInstance()
                        .build("/Boss/RectificationGeneralActivity")
                        .navigation();
                break;
            case "f284abc8ac755f0e4c8474b10fd8f70e":
                ARouter.getInstance()
                        .build("/Boss/ProgressGeneralActivity")
                        .navigation();
                break;
            case "5af6262278a7ed67a016bde5af18b097":
                Activity activity = AppContext.getActivityStack().getCurrentActivity();
                // With GPS off, only promptEnableGps is called and the survey screen is not opened
                // here.
                if (AppHelper.isGpsEnabled(activity)) {
                    ARouter.getInstance()
                            .build("/Survey/SurveyPointActivity")
                            .navigation();
                } else {
                    AppHelper.promptEnableGps(activity, 1);
                }
                break;
            case "5d897bb4df4e52d3ef7d455e0ef26c1c":
                ARouter.getInstance()
                        .build("/Co/ProcessListActivity")
                        .navigation();
                break;
            default:
                showUpgradeDialog();
                break;
        }
    }

    private void showUpgradeDialog() {
        // Builds the prompt on whatever activity is on top of the stack. The negative button only
        // closes it, and touching outside does not dismiss it.
        new AlertDialog.Builder(AppContext.getActivityStack().getCurrentActivity()).setTitle("提示")
                .setMessage("当前版本过低，请升级客户端")
                .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The update check is built from the session's username and the stored
                        // login password.
                        CheckAppUpdateParam.CheckAppUpdatArg param = AppHelper.buildUpdateArg(
                                SessionManager.getInstance().getUsername(),
                                SessionManager.getInstance().getLoginParam().password);
                        ParamJob<AccountSetEvent.CheckAppUpdateResV2> job = new CheckAppUpdateJob(param);
                        // The bus must be set before the job is queued. Because it is this
                        // manager's private bus, the result comes back to onEventMainThread.
                        job.setEventBus(eventBus);
                        AppContext.getJobManager().addJobInBackground(job);

                        // The busy indicator is shown only when the top activity is an
                        // LbBaseActivity; onEventMainThread dismisses it under the same check.
                        if (AppContext.getActivityStack().getCurrentActivity() instanceof LbBaseActivity) {
                            ((LbBaseActivity) AppContext.getActivityStack().getCurrentActivity()).showBusyIndicator("正在检查版本更新");
                        }
                    }
                }).setNegativeButton("暂不升级", null).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Runs on the main thread for each result posted to the private bus by CheckAppUpdateJob. The
     * busy indicator is dismissed first, whatever the outcome.
     */
    public void onEventMainThread(AccountSetEvent.CheckAppUpdateResV2 event) {
        // Taken once and used for all the toasts and upgrade calls below.
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        if (activity instanceof LbBaseActivity) {
            ((LbBaseActivity) AppContext.getActivityStack().getCurrentActivity()).dismissBusyIndicator();
        }
        // On success the session is marked logged in. Non-null data means an update is offered: an
        // ENTERPRISE build with degrade set goes through handleEnterpriseUpdate, every other case
        // goes to doUpgrade with the user data path, and null data means no newer version. On
        // failure, errMsg is shown.
        if (event.success) {
            SessionManager.getInstance().setLoggedIn(true);
            if (event.data != null) {
                if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE && event.data.degrade) {
                    RestUtil.handleEnterpriseUpdate(activity, event.data);
                } else {
                    AppUpgradeService.doUpgrade(activity, event.data, StorageHelper.getUserDataPath());
                }
            } else {
                Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, event.errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * defaultModuleIds only decides syncFlag on new rows, while visibleModuleIds only filters
     * serverModules. The two lists hold different ids and act separately.
     */
    private void initDefaultModuleIds() {
        defaultModuleIds.add("68a824cf1af4c03b2a2673b625ba5d1f");
        defaultModuleIds.add("ebac1bed506058fb4df48ac1815d10f7");
        defaultModuleIds.add("74a5b57d666a292e461b8f04fcff3bfb");
        defaultModuleIds.add("556892bd6675d33ac15484229009d977");
        defaultModuleIds.add("42f70d88d04c7d0e18beefe7cd525daa");
        defaultModuleIds.add("70e545f963db2c42cd55dacaba2e9eea");
        defaultModuleIds.add("6f3564588d9507c485a2e52a2f0f9e2c");
        defaultModuleIds.add("590e368aba8952c7eef59f4cd3ab5e37");
        defaultModuleIds.add("d44c495abbd5a08bd9b2d3ef24f56d40");
        defaultModuleIds.add("8000f187a5d4f41f098c85c81d0d83d7");
        defaultModuleIds.add("7e6c8d00bb53871e96d70c6a84cc1968");
        defaultModuleIds.add("3bf3c0a8d631d93aee55e4e47e2b2109");

        visibleModuleIds.add("68a824cf1af4c03b2a2673b625ba5d1f");
        visibleModuleIds.add("ebac1bed506058fb4df48ac1815d10f7");
        visibleModuleIds.add("d54f5bed47213caeff7271624e0b6282");
        visibleModuleIds.add("74a5b57d666a292e461b8f04fcff3bfb");
        visibleModuleIds.add("42f70d88d04c7d0e18beefe7cd525daa");
        visibleModuleIds.add("70e545f963db2c42cd55dacaba2e9eea");
        visibleModuleIds.add("6f3564588d9507c485a2e52a2f0f9e2c");
        // The product type is read here only once, when the singleton is built.
        if (AppPackageUtils.getProductType() == ProductType.CLOUD) {
            visibleModuleIds.add("556892bd6675d33ac15484229009d977");
            visibleModuleIds.add("590e368aba8952c7eef59f4cd3ab5e37");
        }
    }

    private void saveMainModules(List<Module> modules) {
        // cleanStale false means no reset of enabled and no hiding of stored rows.
        saveModules(modules, false, 1);
    }

    private void saveSecondaryModules(List<Module> modules) {
        // Type 2 counterpart of saveMainModules, also with cleanStale false.
        saveModules(modules, false, 2);
    }

    /**
     * 首次直接把服务器返回的主模块填充到数据库中，再次进入时与服务器返回的做匹配，取并集同时更新数据库
     */
    private void updateMainModules(List<Module> moduleServers) {
        // Order 1000 is what the build paths store for main modules. If any local row has
        // another non-null order, the merge path is taken instead.
        int enterpriseId = SessionManager.getInstance().currentEnterpriseId;
        // Cleared before the build so the chosen path refills it from scratch. Unlike saveModules,
        // this query is not inside a try, so a DAO failure propagates out of applyModuleResult.
        mainModules.clear();
        List<Module> localMainModules = DaoManager.getInstance().getModuleDao().queryBuilder()
                .where(ModuleDao.Properties.type.eq(1),
                        ModuleDao.Properties.enterpriseId.eq(enterpriseId))
                .orderAsc(ModuleDao.Properties.order).list();

        if (localMainModules == null || localMainModules.isEmpty()) {
            buildMainModules(moduleServers, null);
        } else {
            boolean merged = false;
            // Example: stored orders 1000, 1000 and null keep the build path, while 1000 and 3
            // switch to the merge path.
            for (Module localMainModule : localMainModules) {
                if (localMainModule.getOrder() != null
                        && localMainModule.getOrder().intValue() != 1000) {
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                buildMainModules(moduleServers, localMainModules);
            } else {
                buildMainModulesAndNotifyRemoval(moduleServers, localMainModules);
            }
        }
    }

    /**
     * 首次加载初始化模块，直接使用服务器返回的初始化，并持久化，再次进入使用合并后的模块列表
     */
    private void buildMainModules(List<Module> moduleServers, List<Module> localModules) {
        int enterpriseId = SessionManager.getInstance().currentEnterpriseId;
        // count counts only unpinned modules whose visible is true, and it is checked before
        // incrementing. With 9 such modules in a row, the first 7 (count 0..6) get shown true
        // and the 8th and 9th get false. Pinned modules never advance count.
        if (localModules == null) {
            int count = 0;
            for (Module moduleServer : moduleServers) {
                // New rows get syncFlag true unless their id is a default.
                boolean syncFlag = !defaultModuleIds.contains(moduleServer.getModuleId());
                boolean visible = count < 7;
                // shown is count < 7 combined with the server's visible flag. order is copied from
                // the server row, which is 1000 when it comes from applyModuleResult, and enabled
                // starts false.
                Module module = new Module(null, enterpriseId, moduleServer.getModuleId(),
                        1,
                        moduleServer.getModuleName(), moduleServer.getIconUrl(),
                        syncFlag, visible && moduleServer.getVisible(),
                        moduleServer.getVisible(), moduleServer.getPinned(), moduleServer.getOrder(), false);
                mainModules.add(module);
                if (!moduleServer.getPinned() && moduleServer.getVisible()) {
                    count++;
                }
            }
        } else {
            int count = 0;
            Map<String, Module> localModuleMap = new HashMap<>();
            for (Module localModule : localModules) {
                localModuleMap.put(localModule.getModuleId(), localModule);
            }
            for (Module moduleServer : moduleServers) {
                // An existing row keeps its getId() and syncFlag, so a syncFlag cleared in
                // openModule persists. Everything else is taken from the server.
                if (localModuleMap.containsKey(moduleServer.getModuleId())) {
                    Module localModule = localModuleMap.get(moduleServer.getModuleId());
                    boolean visible = count < 7;
                    Module module = new Module(localModule.getId(), enterpriseId,
                            moduleServer.getModuleId(),
                            1,
                            moduleServer.getModuleName(), moduleServer.getIconUrl(),
                            localModule.getSyncFlag(), visible && moduleServer.getVisible(),
                            moduleServer.getVisible(), moduleServer.getPinned(), moduleServer.getOrder(), false);
                    mainModules.add(module);
                } else {
                    // Same default rule for syncFlag as in the first-time path.
                    boolean syncFlag = !defaultModuleIds.contains(moduleServer.getModuleId());
                    boolean visible = count < 7;
                    Module module = new Module(null, enterpriseId,
                            moduleServer.getModuleId(),
                            1,
                            moduleServer.getModuleName(), moduleServer.getIconUrl(),
                            syncFlag, visible && moduleServer.getVisible(),
                            moduleServer.getVisible(), moduleServer.getPinned(), moduleServer.getOrder(), false);
                    mainModules.add(module);
                }
                // count follows the server's pinned and visible flags, whether the row was stored
                // or new.
                if (!moduleServer.getPinned() && moduleServer.getVisible()) {
                    count++;
                }
            }
        }
        // Passes mainModules itself. saveModules writes it and then reloads the list from the
        // table, so stored type 1 rows missing from the server list come back into mainModules.
        saveMainModules(mainModules);
    }

    private void buildMainModulesAndNotifyRemoval(List<Module> moduleServers,
                                                  List<Module> localModules) {
        int enterpriseId = SessionManager.getInstance().currentEnterpriseId;
        // Collects the names of modules reported as removed, one bracketed name each.
        StringBuilder deletedNames = new StringBuilder();
        Map<String, Module> moduleServerMap = new HashMap<>();
        for (Module moduleServer : moduleServers) {
            moduleServerMap.put(moduleServer.getModuleId(), moduleServer);
        }
        // Walks stored rows in ascending order, so surviving modules keep their stored order.
        // Stored rows with no server entry are skipped here.
        for (Module localModule : localModules) {
            Module moduleServer = moduleServerMap.get(localModule.getModuleId());
            if (moduleServer != null) {
                // The module was marked shown locally but the server now reports visible false.
                // It is reported only while still enabled and is then disabled, so the same
                // removal is announced once.
                boolean isRemoved = localModule.getShown() && !moduleServer.getVisible();
                // Keeps the stored id, type, syncFlag, shown, pinned, order and enabled; only the
                // name, icon and visible flag come from the server.
                Module module = new Module(localModule.getId(), enterpriseId,
                        localModule.getModuleId(),
                        localModule.getType(),
                        moduleServer.getModuleName(), moduleServer.getIconUrl(),
                        localModule.getSyncFlag(), localModule.getShown(),
                        moduleServer.getVisible(), localModule.getPinned(),
                        localModule.getOrder(), localModule.getEnabled());
                moduleServerMap.remove(localModule.getModuleId());
                // Example: a row with shown true and enabled true, whose server entry has visible
                // false, appends its name and is disabled. On the next sync the row is still shown
                // but disabled, so nothing is appended.
                if (isRemoved && localModule.getEnabled()) {
                    deletedNames.append("【").append(moduleServer.getModuleName()).append("】");
                    module.setEnabled(false);
                }
                // Once the server reports it visible again, a disabled module is re-enabled.
                if (localModule.getShown() && moduleServer.getVisible()) {
                    if (!localModule.getEnabled()) {
                        module.setEnabled(true);
                    }
                }
                mainModules.add(module);
            }
        }
        // Server modules with no local row are appended in HashMap order, which is unspecified,
        // with syncFlag true and order 1000.
        for (Map.Entry<String, Module> entry : moduleServerMap.entrySet()) {
            Module moduleServer = entry.getValue();
            Module module = new Module(null, enterpriseId,
                    moduleServer.getModuleId(),
                    1,
                    moduleServer.getModuleName(), moduleServer.getIconUrl(),
                    true, false,
                    moduleServer.getVisible(), moduleServer.getPinned(),
                    1000, false);
            mainModules.add(module);
        }
        // saveModules then reloads mainModules from the table sorted by order, which also brings
        // back stored rows skipped above.
        saveMainModules(mainModules);
        if (!TextUtils.isEmpty(deletedNames)) {
            deletedNames.append("模块被管理员移除，请联系系统管理员！");
            // The dialog is posted 1000 ms later on the main handler and attaches to whichever
            // activity is on top at that time.
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(AppContext.getActivityStack()
                            .getCurrentActivity()).setTitle("提示")
                            .setMessage(deletedNames)
                            .setPositiveButton("确定", null)
                            .show().setCanceledOnTouchOutside(false);
                }
            }, 1000);
        }
    }

    /**
     * 首次直接把服务器返回的二级模块填充到数据库中，再次进入时与服务器返回的做匹配，取并集同时更新数据库
     */
    private void updateSecondaryModules(List<Module> moduleServers) {
        // Secondary rows from the build path carry order 0. Any other non-null order sends
        // this to the merge path.
        int enterpriseId = SessionManager.getInstance().currentEnterpriseId;
        // Cleared first so the chosen path refills it. This query is also outside any try, so a
        // DAO failure propagates.
        secondaryModules.clear();
        List<Module> localSecondaryModules = DaoManager.getInstance().getModuleDao().queryBuilder()
                .where(ModuleDao.Properties.type.eq(2),
                        ModuleDao.Properties.enterpriseId.eq(enterpriseId))
                .orderAsc(ModuleDao.Properties.order).list();

        if (localSecondaryModules == null || localSecondaryModules.isEmpty()) {
            buildSecondaryModules(moduleServers, null);
        } else {
            boolean merged = false;
            // Example: stored orders 0, 0 and null keep the build path, while 0 and 5 switch to
            // merging.
            for (Module localMainModule : localSecondaryModules) {
                if (localMainModule.getOrder() != null
                        && localMainModule.getOrder().intValue() != 0) {
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                buildSecondaryModules(moduleServers, localSecondaryModules);
            } else {
                mergeSecondaryModules(moduleServers, localSecondaryModules);
            }
        }
    }

    /**
     * Fixed order: three entries are always added, the rest only if the server sent them. With all
     * present and visible, count runs 0 through 8, so the entry added at count 7 and the last one
     * get shown false.
     */
    private void buildSecondaryModules(List<Module> moduleServers,
                                       List<Module> localModules) {
        Map<String, Module> moduleServerMap = new HashMap<>();
        for (Module moduleServer : moduleServers) {
            moduleServerMap.put(moduleServer.getModuleId(), moduleServer);
        }

        Map<String, Module> localModuleMap = new HashMap<>();
        if (localModules != null) {
            for (Module localModule : localModules) {
                localModuleMap.put(localModule.getModuleId(), localModule);
            }
        }
        int count = 0;
        // Each fixed entry reuses the stored row's id when one exists, otherwise null, and is
        // added whether or not the server sent it.
        Long modelId = localModuleMap.containsKey("8000f187a5d4f41f098c85c81d0d83d7")
                ? localModuleMap.get("8000f187a5d4f41f098c85c81d0d83d7").getId() : null;
        count = addSecondaryModule(modelId, "8000f187a5d4f41f098c85c81d0d83d7",
                "模型", count);
        modelId = localModuleMap.containsKey("7e6c8d00bb53871e96d70c6a84cc1968")
                ? localModuleMap.get("7e6c8d00bb53871e96d70c6a84cc1968").getId() : null;
        count = addSecondaryModule(modelId, "7e6c8d00bb53871e96d70c6a84cc1968",
                "构件", count);
        // Conditional entries come only from the server map; a stored row alone does not add one.
        count = addSecondaryModuleIfPresent(moduleServerMap, localModuleMap, "ebac1bed506058fb4df48ac1815d10f7", count);
        count = addSecondaryModuleIfPresent(moduleServerMap, localModuleMap, "d54f5bed47213caeff7271624e0b6282", count);
        count = addSecondaryModuleIfPresent(moduleServerMap, localModuleMap, "74a5b57d666a292e461b8f04fcff3bfb", count);
        count = addSecondaryModuleIfPresent(moduleServerMap, localModuleMap, "42f70d88d04c7d0e18beefe7cd525daa", count);
        count = addSecondaryModuleIfPresent(moduleServerMap, localModuleMap, "6f3564588d9507c485a2e52a2f0f9e2c", count);
        modelId = localModuleMap.containsKey("3bf3c0a8d631d93aee55e4e47e2b2109")
                ? localModuleMap.get("3bf3c0a8d631d93aee55e4e47e2b2109").getId() : null;
        count = addSecondaryModule(modelId, "3bf3c0a8d631d93aee55e4e47e2b2109",
                "节点", count);
        // This is the last entry, so the returned count is not used.
        addSecondaryModuleIfPresent(moduleServerMap, localModuleMap, "70e545f963db2c42cd55dacaba2e9eea", count);

        // Passes secondaryModules itself; saveModules writes it and then reloads it from the table
        // sorted by order.
        saveSecondaryModules(secondaryModules);
    }

    /**
     * Always added with visible true and iconUrl "", and always advances count, even when the entry
     * is not shown.
     */
    private int addSecondaryModule(Long modelId, String id, String name, int count) {
        int enterpriseId = SessionManager.getInstance().currentEnterpriseId;
        // syncFlag, pinned and enabled are false and order is 0, which keeps
        // updateSecondaryModules on the build path next time.
        Module model = new Module(modelId, enterpriseId, id,
                2, name, "", false,
                count < 7, true, false, 0, false);
        secondaryModules.add(model);
        return count + 1;
    }

    private int addSecondaryModuleIfPresent(Map<String, Module> moduleServerMap, Map<String, Module> localModuleMap,
                                            String id, int count) {
        int enterpriseId = SessionManager.getInstance().currentEnterpriseId;
        if (moduleServerMap.containsKey(id)) {
            Module server = moduleServerMap.get(id);
            Module local = localModuleMap.get(id);
            // Taken before count may advance, so this entry is shown only if fewer than 7 visible
            // entries came before it.
            boolean visible = count < 7;
            // A new row takes syncFlag from defaultModuleIds, and an existing row keeps its own.
            // Count advances only when the server reports visible true.
            Module module = new Module(local == null ? null : local.getId(),
                    enterpriseId, id,
                    2,
                    server.getModuleName(), server.getIconUrl(),
                    local == null ? !defaultModuleIds.contains(id) : local.getSyncFlag(),
                    visible && server.getVisible(),
                    server.getVisible(), false, 0, false);
            secondaryModules.add(module);
            if (server.getVisible()) {
                count++;
            }
        }
        return count;
    }

    private void mergeSecondaryModules(List<Module> moduleServers,
                                       List<Module> localModules) {
        // Unlike the main merge, this announces no removals and copies the shown and enabled flags
        // unchanged. Server modules without a stored row are not added.
        int enterpriseId = SessionManager.getInstance().currentEnterpriseId;
        Map<String, Module> moduleServerMap = new HashMap<>();
        for (Module moduleServer : moduleServers) {
            moduleServerMap.put(moduleServer.getModuleId(), moduleServer);
        }
        // Walks stored rows in ascending order. Stored rows with no server entry are skipped here,
        // though the reload in saveModules brings them back.
        for (Module localModule : localModules) {
            Module moduleServer = moduleServerMap.get(localModule.getModuleId());
            if (moduleServer != null) {
                Module module = new Module(
                        localModule.getId(), enterpriseId,
                        localModule.getModuleId(), localModule.getType(),
                        moduleServer.getModuleName(), moduleServer.getIconUrl(),
                        localModule.getSyncFlag(), localModule.getShown(),
                        moduleServer.getVisible(), localModule.getPinned(),
                        localModule.getOrder(), localModule.getEnabled());
                secondaryModules.add(module);
                moduleServerMap.remove(localModule.getModuleId());
            }
        }
        saveSecondaryModules(secondaryModules);
    }
}
