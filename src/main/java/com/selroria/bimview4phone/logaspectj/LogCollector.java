/*
 * Records two operations of the project location module through one send helper, which sets the
 * function group, the function label, the project id and at most one extra.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Logs the component location screen: the model opening (with its time) and the floor mode switch.
 */
public class LogCollector {
    private static final LogCollector instance = new LogCollector();

    public static LogCollector aspectOf() {
        return instance;
    }

    public void collectOpenLog(JoinPoint joinPoint, int ppid, long finishOpenTime, long startOpenTime) {
        SendLogInfoEvent.LogBean usage = new SendLogInfoEvent.LogBean();
        usage.key = ProjectLogService.LogParamKey.USAGETIME.getKey();
        // The elapsed time is finish minus start, in the callers' units: a start of 1000 and a
        // finish of 1500 give "500", and a finish before the start gives a negative value.
        usage.value = Long.toString(finishOpenTime - startOpenTime);
        send(ppid, ProjectLogService.OperationType.LOCATION.getLabel(), usage);
    }

    public void collectSwitchLog(JoinPoint joinPoint, int ppid) {
        // The switch entry carries no extra, so extendInfos stays unset.
        send(ppid, ProjectLogService.OperationType.CHANGE_MODEL_LOAD.getLabel(), null);
    }

    private void send(int ppid, String function, SendLogInfoEvent.LogBean extra) {
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.LOCATION.getLabel());
        log.function = function;
        // There is no -1 check here as in DocLogService, so ppids is always set.
        log.ppids = new ArrayList<>(Collections.singletonList(ppid));
        if (extra != null) {
            log.extendInfos = new ArrayList<>(Collections.singletonList(extra));
        }
        ProjectLogService.getInstance().addLog(log);
    }
}
