/*
 * Records quality-inspection user operations. logQualityOperation ignores its JoinPoint, narrows
 * the long configId to int and passes it with the operation name to addQualityLog. addQualityLog
 * sends one event to ProjectLogService under the PROJ→QUALITY group. A single instance is built at
 * class load and served by getInstance, which throws NoAspectBoundException if that build failed.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * 质量检查
 */
public class QualityLog {
    public static QualityLog INSTANCE;
    
    private static Throwable initError;
    
    private static void init() {
        INSTANCE = new QualityLog();
    }
    
    public static QualityLog getInstance() {
        if (INSTANCE == null) {
            // initError is passed as the cause, so the original construction failure stays visible
            // to the caller.
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.QualityGroup", initError);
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
     * 质量检查
     */
    public void logQualityOperation(final JoinPoint joinPoint,
                                   long configId, String operation) {
        addQualityLog((int)configId, operation);
    }
    
    
    
    /**
     * 质量日志
     */
    
    private void addQualityLog(int appID, String operation){
        
        SendLogInfoEvent.BVUserOperLog sendLogInfoEvent = new SendLogInfoEvent.BVUserOperLog();
        
        sendLogInfoEvent.function = operation;
        // -1 means no project and the event then has no ppids; configId 42 gives ppids [42].
        if (appID != -1) {
            List<Integer> ppids = new ArrayList<Integer>();
            ppids.add(appID);
            sendLogInfoEvent.ppids = ppids;
        }
        sendLogInfoEvent.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.QUALITY.getLabel());
        ProjectLogService.getInstance().addLog(sendLogInfoEvent);
    }
}
