/*
 * Sends one log entry per call, with the project tab joined with the online preview module as its
 * function group and the caller's label as its function; no project id or extras are set.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;

/**
 * Logs document online preview operations.
 */
public class LogManager {
    private static final LogManager instance = new LogManager();

    public static LogManager aspectOf() {
        return instance;
    }

    public void addLog(JoinPoint joinPoint, String function) {
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.ONLINE_PREVIEW.getLabel());
        log.function = function;
        ProjectLogService.getInstance().addLog(log);
    }
}
