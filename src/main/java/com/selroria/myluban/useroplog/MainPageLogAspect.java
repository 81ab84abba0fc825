/*
 * Turns main-page actions into user operation log entries. Each switch method passes a fixed
 * OperationType label to logMainPageAction. That method builds a BVUserOperLog with the DEPT tab
 * label as its group and the given label as its function, then passes it to ProjectLogService's
 * shared instance. The single aspect object is created in the static initializer, and getInstance
 * either returns it or throws NoAspectBoundException carrying the saved initialization error.
 */
package com.selroria.myluban.useroplog;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.helper.ProjectLogService.OperationType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

/**
 * Records the main (department) page operations: switching department or module, filtering.
 */
public class MainPageLogAspect {

    public static MainPageLogAspect instance = null;
    /**
     * Keeps whatever init threw so getInstance can attach it as the cause; it stays null when init
     * succeeds.
     */
    private static Throwable initError;

    static {
        // Catching Throwable keeps a failing init from failing class initialization; the failure
        // shows up later, on every getInstance call.
        try {
            init();
        } catch (Throwable e) {
            initError = e;
        }
    }

    public static MainPageLogAspect getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("com.selroria.myluban.useroplog.MainPageLogAspect", initError);
        }
        return instance;
    }

    private static void init() {
        instance = new MainPageLogAspect();
    }

    public void switchProg(JoinPoint joinPoint) {
        logMainPageAction(joinPoint, OperationType.SWITCH_PROG.getLabel());
    }

    public void switchBimModule(JoinPoint joinPoint) {
        logMainPageAction(joinPoint, OperationType.SWITCH_BIM_MODUL.getLabel());
    }

    public void switchCoModule(JoinPoint joinPoint) {
        logMainPageAction(joinPoint, OperationType.SWITCH_CO_MODUL.getLabel());
    }

    public void switchTaskModule(JoinPoint joinPoint) {
        logMainPageAction(joinPoint, OperationType.SWITCH_TASK_MODUL.getLabel());
    }

    public void switchBbsModule(JoinPoint joinPoint) {
        logMainPageAction(joinPoint, OperationType.SWITCH_BBS_MODUL.getLabel());
    }

    /**
     * Filed under the DEPT tab, so ProjectLogService tags it with the current department.
     */
    public void logMainPageAction(JoinPoint joinPoint, String function) {
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = ProjectLogService.MainTab.DEPT.getLabel();
        log.function = function;
        ProjectLogService.getInstance().addLog(log);
    }
}
