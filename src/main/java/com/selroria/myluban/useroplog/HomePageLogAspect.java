/*
 * Turns home page actions into project log entries: each log method ignores its join point and
 * passes a function group and function name to sendLog, which hands a BVUserOperLog to
 * ProjectLogService. The single instance is created in a static block, and getInstance throws
 * NoAspectBoundException carrying the creation error if that failed.
 */
package com.selroria.myluban.useroplog;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

/**
 * Records the home page operations (company picker, module lists, department list) to the project
 * log.
 */
public class HomePageLogAspect {

    public static HomePageLogAspect instance = null;
    private static Throwable initError;

    static {
        // Creation errors are stored rather than thrown, so class loading succeeds and the failure
        // shows up on the first getInstance call.
        try {
            init();
        } catch (Throwable e) {
            initError = e;
        }
    }

    public static HomePageLogAspect getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("com.selroria.myluban.useroplog.HomePageLogAspect", initError);
        }
        return instance;
    }

    private static void init() {
        instance = new HomePageLogAspect();
    }

    public void logSelectEnterprise(JoinPoint joinPoint) {
        // Uses the home tab label and the enterprise-selection operation label; the other methods
        // take their labels from the caller.
        sendLog(ProjectLogService.MainTab.HOME.getLabel(), ProjectLogService.OperationType.SELECT_ENTERPRISE.getLabel());
    }

    public void logHomeFunction(JoinPoint joinPoint, String function) {
        // The group is always the home tab label; only the function name comes from the caller.
        sendLog(ProjectLogService.MainTab.HOME.getLabel(), function);
    }

    public void logGroupAction(JoinPoint joinPoint, String functionGroup, String function) {
        sendLog(functionGroup, function);
    }

    public void logModuleList(JoinPoint joinPoint, String functionGroup, String function) {
        sendLog(functionGroup, function);
    }

    public void logClickAction(JoinPoint joinPoint, String functionGroup, String function) {
        sendLog(functionGroup, function);
    }

    public void logEditModule(JoinPoint joinPoint, String functionGroup, String function) {
        sendLog(functionGroup, function);
    }

    private void sendLog(String functionGroup, String function) {
        // Only the two labels are set; every other field of the entry is left as the new object
        // has it.
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = functionGroup;
        log.function = function;
        ProjectLogService.getInstance().addLog(log);
    }
}
