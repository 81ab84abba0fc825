/*
 * Keeps one map from each service interface to its implementation. init registers the modules one
 * after another. register creates an implementation through its public no-argument constructor,
 * calls init on it when it is a ModuleInit, and only then stores it. Getters read the map and cast
 * there. Registration is sequential, so a module whose init calls a getter finds only the modules
 * registered before it in init's order.
 */
package com.selroria.libmodulebridge.router;

import android.content.Context;

import com.selroria.libmodulebridge.module.base.ModuleInit;
import com.selroria.libmodulebridge.module.service.IBBSService;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.module.service.IBossService;
import com.selroria.libmodulebridge.module.service.ICoService;
import com.selroria.libmodulebridge.module.service.IDrawingService;
import com.selroria.libmodulebridge.module.service.IFriendService;
import com.selroria.libmodulebridge.module.service.IInspectService;
import com.selroria.libmodulebridge.module.service.IMineService;
import com.selroria.libmodulebridge.module.service.IMylubanService;
import com.selroria.libmodulebridge.module.service.ITaskService;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out each module's service. init, called once at the app's start, creates the
 * include/I*ServiceImpl of every module by class name, so a module that is not in the build is
 * skipped and its getter returns null, as callers expect of an absent module.
 */
public class ServiceLocator {
    /**
     * Shared between register and get. Both are static synchronized, so every access holds the
     * class lock. A second put for the same interface replaces the earlier implementation.
     */
    private static final Map<Class<?>, Object> services = new HashMap<>();

    /**
     * Calling init again builds new implementations, runs their init again, and replaces the
     * stored ones.
     */
    public static void init(Context context) {
        register(context, IBimService.class, "com.selroria.bimview4phone.include.IBimServiceImpl");
        register(context, IDrawingService.class, "com.selroria.drawings.include.IDrawingServiceImpl");
        register(context, ITaskService.class, "com.selroria.libtask.include.ITaskServiceImpl");
        register(context, IBBSService.class, "com.selroria.libbbs.include.IBBSServiceImpl");
        register(context, ICoService.class, "com.selroria.libco.include.ICoServiceImpl");
        register(context, IBossService.class, "com.selroria.libboss.include.IBossServiceImpl");
        register(context, IMineService.class, "com.selroria.mine.include.IMineServiceImpl");
        register(context, IMylubanService.class, "com.selroria.myluban.include.IMylubanServiceImpl");
        register(context, IFriendService.class, "com.selroria.libfriend.include.IFriendServiceImpl");
        // This app has no inspection module, so getInspectService stays null.
    }

    private static synchronized void register(Context context, Class<?> type, String implName) {
        Object service;
        try {
            // getConstructor accepts only a public constructor with no arguments. A missing one
            // raises NoSuchMethodException, which falls to the second catch.
            service = Class.forName(implName).getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            // A missing class leaves the interface out of the map, so its getter returns null.
            return;
        } catch (ReflectiveOperationException e) {
            // Any other reflective failure stops init with the class name attached, and the
            // remaining modules are not registered. Examples are a constructor that throws
            // (InvocationTargetException) or an abstract class (InstantiationException).
            throw new IllegalStateException(implName, e);
        }
        // If init throws, the exception propagates before the put below, so the module stays
        // absent rather than half set up.
        if (service instanceof ModuleInit) {
            ((ModuleInit) service).init(context);
        }
        services.put(type, service);
    }

    private static synchronized <T> T get(Class<T> type) {
        // Class.cast returns null for a missing entry. An implementation stored under the wrong
        // interface is only detected here, as a ClassCastException, because register never checks
        // the type.
        return type.cast(services.get(type));
    }

    public static IBimService getBimService() {
        return get(IBimService.class);
    }

    public static IDrawingService getDrawingService() {
        return get(IDrawingService.class);
    }

    public static ITaskService getTaskService() {
        return get(ITaskService.class);
    }

    public static IBBSService getBBSService() {
        return get(IBBSService.class);
    }

    public static ICoService getCoService() {
        return get(ICoService.class);
    }

    public static IBossService getBossService() {
        return get(IBossService.class);
    }

    public static IMineService getMineService() {
        return get(IMineService.class);
    }

    public static IMylubanService getMylubanService() {
        return get(IMylubanService.class);
    }

    public static IFriendService getFriendService() {
        return get(IFriendService.class);
    }

    public static IInspectService getInspectService() {
        return get(IInspectService.class);
    }
}
