/*
 * Records toolbar view actions. logToolbarLook ignores its JoinPoint and forwards the project id
 * and view type to addToolbarLog. addToolbarLog builds one BVUserOperLog and hands it to
 * ProjectLogService. A single instance is created at class load and served by getInstance.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import java.util.ArrayList;
import java.util.List;

public class ToolbarLog {
    
    public static ToolbarLog INSTANCE;
    
    private static Throwable initError;
    
    private static void init() {
        INSTANCE = new ToolbarLog();
    }
    
    /**
     * Throws NoAspectBoundException, with the stored init failure as its cause, when the static
     * construction failed.
     */
    public static ToolbarLog getInstance() {
        if (INSTANCE == null) {
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.ToolbarGroup", initError);
        }
        return INSTANCE;
    }
    
    static {
        try {
            init();
        } catch (Throwable t) {
            initError = t;
        }
    }
    
    /**
     * 查看工具栏日志
     */
    public void logToolbarLook(final JoinPoint joinPoint,
                                       long prjId, int lookType) {
        addToolbarLog(prjId, lookType);
    }
    
    /**
     * 查看工具栏日志
     */
    private void addToolbarLog(long projId, int lookType){
    
        ArrayList<Integer> ppids = new ArrayList<Integer>();
        List<SendLogInfoEvent.LogBean> extendinfos = new ArrayList<SendLogInfoEvent.LogBean>();
    
        SendLogInfoEvent.BVUserOperLog sendLogInfoEvent = new SendLogInfoEvent.BVUserOperLog();
        
        // Only lookType 2 sets the LOOK_MODEL function and the PROJ→MODEL group. Any other value
        // sends an event carrying just the project id, with function and group left unset.
        if (lookType == 2) {
            sendLogInfoEvent.function = ProjectLogService.OperationType.LOOK_MODEL.getLabel();
            sendLogInfoEvent.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.MODEL.getLabel());
        }
        // The id is narrowed to int without a -1 check, so it is recorded for every lookType.
        ppids.add((int) projId);
        sendLogInfoEvent.ppids = ppids;
        ProjectLogService.getInstance().addLog(sendLogInfoEvent);
    }
    
}
