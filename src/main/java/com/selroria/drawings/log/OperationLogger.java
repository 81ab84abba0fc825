/*
 * Builds operation-log records for the construction-drawing module and passes each one to
 * ProjectLogService. A single instance is created in the static initializer, and getInstance hands
 * it out. The five public log methods ignore their JoinPoint and all route into writeLog. writeLog
 * treats -1 as "absent" for both the project id and the extra value.
 */
package com.selroria.drawings.log;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

public class OperationLogger {

    public static OperationLogger INSTANCE = null;

    /**
     * Throws NoAspectBoundException with initError as its cause whenever INSTANCE is null. That
     * happens if init failed, or if something has reassigned the public, non-final field.
     */
    public static OperationLogger getInstance() {
        if (INSTANCE == null) {
            throw new NoAspectBoundException("com.selroria.drawings.logaspectj.DrawingGroup", initError);
        } else {
            return INSTANCE;
        }
    }

    private static Throwable initError = null;

    static {
        // Catching Throwable here keeps class loading from failing. Any construction error is
        // stored and only surfaces later, through getInstance.
        try {
            init();
        } catch (Throwable e) {
            initError = e;
        }
    }

    private static void init() {
        INSTANCE = new OperationLogger();
    }

    public void logPpid(JoinPoint jp, long num, String function) {
        // The cast narrows the long to int, so out-of-range ids wrap: 4294967297L becomes 1. Any
        // value that narrows to -1 is logged with no project id.
        writeLog((int) num, function, -1);
    }

    public void logPpidInt(JoinPoint jp, int num, String function) {
        writeLog(num, function, -1);
    }

    public void logPpidWithExtra(JoinPoint jp, int num, String function, int extra) {
        writeLog(num, function, extra);
    }

    public void logFunction(JoinPoint jp, String function) {
        writeLog(-1, function, -1);
    }

    /**
     * Behaves exactly like logFunction: a record with only the function and group, and no ppids or
     * extra info.
     */
    public void logFunctionCall(JoinPoint jp, String function) {
        writeLog(-1, function, -1);
    }

    private void writeLog(int ppid, String function, int extra) {
        SendLogInfoEvent.BVUserOperLog projectLog = new SendLogInfoEvent.BVUserOperLog();
        projectLog.function = function;

        // -1 is the sentinel for "no project". For example, writeLog(12, "x", 3) produces ppids
        // [12] and one FUNC bean whose value is "3".
        if (ppid != -1) {
            List<Integer> ppids = new ArrayList<>();
            ppids.add(ppid);
            projectLog.ppids = ppids;
        }
        // Every record gets the same group: the project tab label joined to the
        // construction-drawing module label by joinWithArrow.
        projectLog.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(),
                ProjectLogService.FunctionModule.CONSTRUCTION_DRAWING.getLabel());

        if (extra != -1) {
            List<SendLogInfoEvent.LogBean> list = new ArrayList<>();
            SendLogInfoEvent.LogBean logBean = new SendLogInfoEvent.LogBean();
            logBean.key = ProjectLogService.LogParamKey.FUNC.getKey();
            logBean.value = extra + "";
            list.add(logBean);
            projectLog.extendInfos = list;
        }

        ProjectLogService.getInstance().addLog(projectLog);
    }
}
