package com.selroria.libmodulebridge.router;

import android.app.Application;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;
import com.alibaba.android.arouter.launcher.ARouter;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Opens screens of other modules through ARouter, and gives ARouter its route table.
 */
public class ModuleNavigator {
    /** Path and activity of every route the code navigates to. */
    private static final String[][] ROUTES = {
            {"/Main/MainActivity", "com.selroria.myluban.main.MainActivity"},
            {"/Main/DeptInfoActivity", "com.selroria.myluban.home.DeptInfoActivity"},
            {"/Boss/BossGeneralActivity", "com.selroria.libboss.ui.activity.BossGeneralActivity"},
            {"/Boss/OutPutGeneralActivity", "com.selroria.libboss.ui.activity.OutPutGeneralActivity"},
            {"/Boss/RectificationGeneralActivity", "com.selroria.libboss.ui.activity.RectificationGeneralActivity"},
            {"/Boss/ProgressGeneralActivity", "com.selroria.libboss.ui.activity.ProgressGeneralActivity"},
            {"/Boss/UploadProgressPhotoActivity", "com.selroria.libboss.ui.activity.UploadProgressPhotoActivity"},
            {"/Boss/EditProgressPhotoActivity", "com.selroria.libboss.ui.activity.EditProgressPhotoActivity"},
            {"/Process/AddEditProcessActivity", "com.selroria.libco.ui.activity.AddEditProcessActivity"},
            {"/Co/ProcessListActivity", "com.selroria.libco.ui.activity.ProcessListActivity"},
            {"/Survey/SurveyPointActivity", "com.selroria.survey.ui.activity.SurveyPointActivity"},
            {"/Mine/MineAttentionActivity", "com.selroria.mine.ui.activity.MineAttentionActivity"},
    };

    private static boolean initialized;

    /**
     * Called once at the app's start. ARouter normally finds its routes through classes generated
     * by its annotation processor and build plugin, which this build does not have: the table is
     * put into ARouter's Warehouse here, by class name, so the routes of a module that is not in
     * the build are skipped. ARouter's own services (interceptors, autowiring) come from the root
     * classes in its jar, which init would look for by scanning dex files; they are loaded first.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void init(Application app) {
        try {
            Class<?> warehouse = Class.forName("com.alibaba.android.arouter.core.Warehouse");
            if (!initialized) {
                ((IRouteRoot) Class.forName("com.alibaba.android.arouter.routes.ARouter$$Root$$arouterapi").getConstructor().newInstance())
                        .loadInto((Map) staticField(warehouse, "groupsIndex").get(null));
                ((IProviderGroup) Class.forName("com.alibaba.android.arouter.routes.ARouter$$Providers$$arouterapi").getConstructor().newInstance())
                        .loadInto((Map<String, RouteMeta>) staticField(warehouse, "providersIndex").get(null));
                ARouter.init(app);
                initialized = true;
            } else {
                // A new Application in the same process (as under Robolectric): ARouter starts
                // activities from the context it was first given, so it is pointed at this one.
                staticField(Class.forName("com.alibaba.android.arouter.launcher._ARouter"), "mContext").set(null, app);
            }
            Map<String, RouteMeta> routes = (Map<String, RouteMeta>) staticField(warehouse, "routes").get(null);
            for (String[] route : ROUTES) {
                String path = route[0];
                try {
                    Class<?> activity = Class.forName(route[1], false, ModuleNavigator.class.getClassLoader());
                    routes.put(path, RouteMeta.build(RouteType.ACTIVITY, activity, path,
                            path.substring(1, path.indexOf('/', 1)), -1, Integer.MIN_VALUE));
                } catch (ClassNotFoundException e) {
                    // The module of this activity is not in the build.
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ARouter routes", e);
        }
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static void openMainActivity() {
        ARouter.getInstance().build("/Main/MainActivity").navigation();
    }

    /** 我的关注 */
    public static void openMineFollowActivity() {
        ARouter.getInstance().build("/Mine/MineAttentionActivity").navigation();
    }
}
