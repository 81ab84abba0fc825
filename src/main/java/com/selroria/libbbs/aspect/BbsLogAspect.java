/*
 * Turns forum UI events into operation log entries. Each handler passes a label, and logOperation
 * stamps it with a function group joined from the department tab and BBS module labels before
 * handing it to ProjectLogService. The join point argument is ignored.
 */
package com.selroria.libbbs.aspect;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

/**
 * 操作记录
 */
public class BbsLogAspect {

    public static BbsLogAspect instance = null;
    /**
     * Holds whatever createInstance threw during static initialisation, so getInstance can report
     * it as the cause.
     */
    private static Throwable initError;

    static {
        try {
            createInstance();
        } catch (Throwable e) {
            initError = e;
        }
    }

    public static BbsLogAspect getInstance() {
        // Returns the instance built at class load; if that failed, it throws
        // NoAspectBoundException carrying initError.
        if (instance != null) {
            return instance;
        }
        throw new NoAspectBoundException("com.selroria.libbbs.logaspectj.BbsGroup",
                initError);
    }

    private static void createInstance() {
        instance = new BbsLogAspect();
    }

    public void onLookTopic(JoinPoint joinPoint) {
        logOperation(ProjectLogService.OperationType.LOOK_TOPIC.getLabel());
    }

    public void onSortChanged(JoinPoint joinPoint, String sortName) {
        logOperation(sortName);
    }

    public void onFilterChanged(JoinPoint joinPoint, String filterName) {
        logOperation(filterName);
    }

    public void onCreateTopic(JoinPoint joinPoint, String function) {
        logOperation(function);
    }

    public void onTimeChanged(JoinPoint joinPoint, String timeString) {
        logOperation(timeString);
    }

    private void logOperation(String operation) {

        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.DEPT.getLabel(), ProjectLogService.FunctionModule.BBS.getLabel());
        log.function = operation;
        ProjectLogService.getInstance().addLog(log);
    }
}
