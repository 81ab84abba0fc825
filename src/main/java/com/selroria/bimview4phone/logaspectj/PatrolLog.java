/*
 * Records patrol-inspection and account user operations through ProjectLogService. Four public
 * entry points forward a long configId narrowed to int, plus an operation name, into addPatrolLog,
 * which tags the event with the PROJ→PATROL group. Only logPatrolWithType passes a real type; the
 * other three pass -1, so no extend info is attached. The remaining entry points route to builders
 * that use the CREATE tab label, the ACCOUNT tab label, or the patrol group without any project
 * id. The JoinPoint argument is never read, and one instance is created at class load and returned
 * by getInstance.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import java.util.ArrayList;
import java.util.List;

public class PatrolLog {
    /**
     * Singleton created in the static block; it is null only if construction failed.
     */
    public static PatrolLog INSTANCE;
    
    private static Throwable initError;
    
    private static void init() {
        INSTANCE = new PatrolLog();
    }
    
    /**
     * Throws NoAspectBoundException with the stored init failure as its cause instead of returning
     * null.
     */
    public static PatrolLog getInstance() {
        if (INSTANCE == null) {
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.PatrolGroup", initError);
        }
        return INSTANCE;
    }
    
    static {
        // Any Throwable from construction is kept in initError rather than propagated, so the
        // class still loads.
        try {
            init();
        } catch (Throwable t) {
            initError = t;
        }
    }
    
    /**
     * 巡检
     */
    public void logPatrolOperation(final JoinPoint joinPoint,
                                     long configId, String operation) {
        // The (int) cast keeps only the low 32 bits of configId, so 4294967297L becomes 1. The -1
        // type means no LOGTYPE bean is added.
        addPatrolLog((int)configId, operation, -1);
    }
    
    public void logPatrolAction(final JoinPoint joinPoint,
                                     long configId, String operation) {
        addPatrolLog((int)configId, operation, -1);
    }

    public void logPatrolRecord(final JoinPoint joinPoint,
                                  long configId, String operation) {
        addPatrolLog((int)configId, operation, -1);
    }

    public void logPatrolWithType(final JoinPoint joinPoint,
                                  long configId, String operation, int type) {
        // This is the only patrol entry point that supplies a type; any value other than -1 adds a
        // LOGTYPE extend bean.
        addPatrolLog((int)configId, operation, type);
    }
    /**
     * 账户操作
     */
    public void logAccountOperation(final JoinPoint joinPoint,
                                   String operation) {
        addAccountLog(operation);
    }
    /**
     * 巡检添加
     */
    public void logPatrolCreate(final JoinPoint joinPoint,
                                long configId, String operation) {
        // Uses the CREATE tab label alone as the group, not the PROJ→PATROL pair used by
        // addPatrolLog.
        addPatrolGroupLog((int)configId, ProjectLogService.MainTab.CREATE.getLabel(), operation);
    }

    public void logPatrolFunction(final JoinPoint joinPoint,
                                String operation) {
        // No project id reaches this builder, so the event has no ppids.
        addPatrolFunctionLog(operation);
    }
    
    public void logPatrolOther(final JoinPoint joinPoint,
                                  String operation) {
        // Shares addPatrolFunctionLog with logPatrolFunction, so both produce identical events for
        // the same operation.
        addPatrolFunctionLog(operation);
    }
    
    
    /**
     * 巡检日志
     */
    
    private void addPatrolLog(int appID, String operation, int type){
        
        SendLogInfoEvent.BVUserOperLog sendLogInfoEvent = new SendLogInfoEvent.BVUserOperLog();
        
        sendLogInfoEvent.function = operation;
        // -1 acts as a no-project marker: ppids stays unassigned, so a configId of -1 produces an
        // event without ids.
        if (appID != -1) {
            List<Integer> ppids = new ArrayList<Integer>();
            ppids.add(appID);
            sendLogInfoEvent.ppids = ppids;
        }
        sendLogInfoEvent.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.PATROL.getLabel());
        
        // A type of -1 leaves extendInfos unassigned; type 3 yields one bean whose value is "3".
        if (type != -1) {
            List<SendLogInfoEvent.LogBean> logBeans = new ArrayList<SendLogInfoEvent.LogBean>();
            SendLogInfoEvent.LogBean extendBean = new SendLogInfoEvent.LogBean();
            extendBean.key = ProjectLogService.LogParamKey.LOGTYPE.getKey();
            extendBean.value = type + "";
            logBeans.add(extendBean);
            sendLogInfoEvent.extendInfos = logBeans;
        }
        ProjectLogService.getInstance().addLog(sendLogInfoEvent);
    }
    
    /**
     * The caller chooses the group label directly; only logPatrolCreate calls this builder.
     */
    private void addPatrolGroupLog(int appID, String strPatrolGroup, String operation){
        SendLogInfoEvent.BVUserOperLog sendLogInfoEvent = new SendLogInfoEvent.BVUserOperLog();
        sendLogInfoEvent.functionGroup = strPatrolGroup;
        sendLogInfoEvent.function = operation;
        if (appID != -1) {
            List<Integer> ppids = new ArrayList<Integer>();
            ppids.add(appID);
            sendLogInfoEvent.ppids = ppids;
        }
        ProjectLogService.getInstance().addLog(sendLogInfoEvent);
    }
    
    /**
     * Account events carry only the ACCOUNT tab label as their group, with neither ids nor extend
     * info.
     */
    private void addAccountLog(String operation){
        SendLogInfoEvent.BVUserOperLog sendLogInfoEvent = new SendLogInfoEvent.BVUserOperLog();
        sendLogInfoEvent.functionGroup = ProjectLogService.MainTab.ACCOUNT.getLabel();
        sendLogInfoEvent.function = operation;
        ProjectLogService.getInstance().addLog(sendLogInfoEvent);
    }
    
    
    
    private void addPatrolFunctionLog(String operation){
        SendLogInfoEvent.BVUserOperLog sendLogInfoEvent = new SendLogInfoEvent.BVUserOperLog();
        sendLogInfoEvent.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.PATROL.getLabel());
        sendLogInfoEvent.function = operation;
        ProjectLogService.getInstance().addLog(sendLogInfoEvent);
    }
    
    
    
}
