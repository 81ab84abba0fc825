/*
 * Singleton that builds a user-operation log for a project and passes it to ProjectLogService. A
 * static initializer creates the single instance. If creation throws, it keeps the error so
 * getInstance can report it inside a NoAspectBoundException. logDocAttr takes an AspectJ join
 * point and a ppid and ignores the join point. It labels the log with the PROJ tab, the DOC module
 * and the LOOK_DOC_ATTR operation taken from ProjectLogService enums.
 */
package com.selroria.mylubancommon.logaspect;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import java.util.ArrayList;
import java.util.List;

public class DocDetailLogAspect {

    public static DocDetailLogAspect instance = null;
    private static Throwable initError;

    public static DocDetailLogAspect getInstance() {
        if (instance == null) {
            throw new org.aspectj.lang.NoAspectBoundException("com.selroria.mylubancommon.logaspectj.DocDetailViewGroup", initError);
        }
        return instance;
    }

    private static void initialize() {
        instance = new DocDetailLogAspect();
    }

    static {
        // Any Throwable from setup is caught here so class loading does not fail; instance then
        // stays null and getInstance throws.
        try {
            initialize();
        } catch (Throwable e) {
            initError = e;
        }
    }

    public void logDocAttr(org.aspectj.lang.JoinPoint joinPoint, int ppid) {
        sendDocAttrLog(ppid);
    }

    private void sendDocAttrLog(int ppid) {
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.DOC.getLabel());
        log.function = ProjectLogService.OperationType.LOOK_DOC_ATTR.getLabel();
        // A ppid of -1 means no project, so the log is sent with ppids left unset.
        if (ppid != -1) {
            List<Integer> ppids = new ArrayList<>();
            ppids.add(ppid);
            log.ppids = ppids;
        }
        ProjectLogService.getInstance().addLog(log);
    }
}
