/*
 * Builds a user operation log entry for a quick-create action: logQuickAdd files the given
 * function label under the CREATE tab group and passes the entry to ProjectLogService. The one
 * instance is made in the static initializer, and getInstance throws NoAspectBoundException, with
 * any saved init error, when it is missing.
 */
package com.selroria.myluban.useroplog;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

/**
 * Records the quick-create entries of the home page under the CREATE tab.
 */
public class QuickAddLogAspect {

    public static QuickAddLogAspect instance = null;
    private static Throwable initError;

    static {
        try {
            init();
        } catch (Throwable e) {
            initError = e;
        }
    }

    public static QuickAddLogAspect getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("com.selroria.myluban.useroplog.QuickAddLogAspect", initError);
        }
        return instance;
    }

    private static void init() {
        instance = new QuickAddLogAspect();
    }

    /**
     * The label is passed through unchanged, null included.
     */
    public void logQuickAdd(JoinPoint joinPoint, String function) {
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = ProjectLogService.MainTab.CREATE.getLabel();
        log.function = function;
        ProjectLogService.getInstance().addLog(log);
    }
}
