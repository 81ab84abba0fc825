/*
 * Builds a user-operation log entry whose function group joins the approval tab label with a
 * module label, and hands it to ProjectLogService. The two public entry points differ only in the
 * module they pass.
 */
package com.selroria.libco.log;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.helper.ProjectLogService.FunctionModule;
import com.selroria.mylubancommon.helper.ProjectLogService.MainTab;

import org.aspectj.lang.JoinPoint;

/**
 * Records approval operations and flow chart views to the project log.
 */
public class LogService {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final LogService instance = new LogService();

    public static LogService getInstance() {
        return instance;
    }

    public void onOperateLog(JoinPoint joinPoint, String function) {
        addLog(FunctionModule.APPROVAL_OPERATION, function);
    }

    public void onFlowChartLog(JoinPoint joinPoint, String function) {
        addLog(FunctionModule.FLOWCHART, function);
    }

    private void addLog(FunctionModule module, String function) {
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = ProjectLogService.joinWithArrow(MainTab.APPROVE.getLabel(), module.getLabel());
        log.function = function;
        ProjectLogService.getInstance().addLog(log);
    }
}
