/*
 * Sends one log entry per call through the singleton ProjectLogService. The function group is only
 * the dynamics main tab label, and the entry carries the given function label with no project id
 * and no extras.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;

/**
 * Logs operations on the dynamics tab.
 */
public class DynamicStateLog {
    private static final DynamicStateLog instance = new DynamicStateLog();

    public static DynamicStateLog getInstance() {
        return instance;
    }

    public void logOperation(JoinPoint joinPoint, String function) {
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = ProjectLogService.MainTab.DYNAMIC.getLabel();
        log.function = function;
        ProjectLogService.getInstance().addLog(log);
    }
}
