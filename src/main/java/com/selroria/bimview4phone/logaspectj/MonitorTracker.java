/*
 * Sends one log entry per call to ProjectLogService, with a function group built from the project
 * tab and the monitor module and the caller's label as the function; no project id or extras are
 * attached.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;

/**
 * Logs camera monitor operations under the project's monitor function group.
 */
public class MonitorTracker {
    private static final MonitorTracker instance = new MonitorTracker();

    public static MonitorTracker getInstance() {
        return instance;
    }

    public void logCollectAdd(JoinPoint joinPoint, String function) {
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.MONITOR.getLabel());
        log.function = function;
        ProjectLogService.getInstance().addLog(log);
    }
}
