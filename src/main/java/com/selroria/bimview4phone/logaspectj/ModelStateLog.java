/*
 * Builds user-operation log events for model actions and hands each one to ProjectLogService. Each
 * public log method takes an AspectJ JoinPoint, which it ignores, plus the values to record, and
 * forwards them to a private builder. Every builder creates a fresh BVUserOperLog with the given
 * id as its single ppid. Every builder also uses the same functionGroup: the PROJ tab label and
 * the MODEL module label joined with joinWithArrow. The builders differ only in which extendInfos
 * key/value beans they attach. A single instance is created in the static initializer and served
 * through getInstance.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import java.util.ArrayList;
import java.util.List;

public class ModelStateLog {
    /**
     * Shared singleton set once by the static initializer; it stays null if construction threw,
     * and getInstance then fails.
     */
    public static ModelStateLog INSTANCE;
    
    /**
     * Holds whatever init() threw, so getInstance can pass it as the cause of the
     * NoAspectBoundException.
     */
    private static Throwable initError;
    
    private static void init() {
        INSTANCE = new ModelStateLog();
    }
    
    /**
     * Returns the instance built at class load, or throws NoAspectBoundException carrying
     * initError when that build failed, so callers never receive null.
     */
    public static ModelStateLog getInstance() {
        if (INSTANCE == null) {
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.StateGroup", initError);
        }
        return INSTANCE;
    }
    
    static {
        // Catching any Throwable keeps a failed construction from aborting class loading; the
        // failure surfaces later from getInstance instead.
        try {
            init();
        } catch (Throwable t) {
            initError = t;
        }
    }
    
    /**
     * Timed variant: every argument except the JoinPoint goes straight to addModelStateLog, where
     * -1 in either time suppresses the extend beans.
     */
    public void logModelStateWithTime(final JoinPoint joinPoint,
                                   String operation, boolean success, int configId, long startTime, long endTime,boolean toMinute) {
        addModelStateLog(operation, success, configId, startTime, endTime,toMinute);
    }
    /**
     * 完成构件状态
     */
    public void logCompFinish(final JoinPoint joinPoint,
                                   boolean success, int configId, long startTime, long endTime,boolean toMinute) {
        // The operation name is not passed in here because addCompFinishLog always uses the
        // FINISH_COMPSTATE label.
        addCompFinishLog(success, configId, startTime, endTime,toMinute);
    }
    
    public void logModelState(final JoinPoint joinPoint,
                                      String operation, boolean success, int configId) {
        // Untimed variant that records only the operation, the id and the group, with no
        // extendInfos.
        addModelLog(operation, success, configId);
    }
    
    
    
    /**
     * 耗时信息仅在两个时间都有效时记录
     */
    private void addModelStateLog(String operation, boolean success, int appID, long startTime, long endTime,boolean toMinute){
    
        // Fresh lists per call, so no two events share a list.
        ArrayList<Integer> ppids = new ArrayList<Integer>();
        List<SendLogInfoEvent.LogBean> extendinfos = new ArrayList<SendLogInfoEvent.LogBean>();
    
        SendLogInfoEvent.BVUserOperLog sendLogInfoEvent = new SendLogInfoEvent.BVUserOperLog();
        sendLogInfoEvent.function = operation;
        
        // The cast changes nothing since appID is already an int; the list holds exactly this one
        // id, and -1 is recorded too, unlike the PatrolLog builders that skip -1.
        ppids.add((int) appID);
        sendLogInfoEvent.ppids = ppids;
    
        // Both times must differ from -1. For example, startTime 1000 with endTime -1 yields an
        // event with function, ppids and group but with extendInfos unassigned, so the success
        // flag is dropped as well.
        if(startTime != -1 && endTime != -1) {
            SendLogInfoEvent.LogBean successBean = new SendLogInfoEvent.LogBean();
            successBean.key = ProjectLogService.LogParamKey.SUCCESS.getKey();
            successBean.value = String.valueOf(success);
            extendinfos.add(successBean);
        
            SendLogInfoEvent.LogBean usageBean = new SendLogInfoEvent.LogBean();
            usageBean.key = ProjectLogService.LogParamKey.USAGETIME.getKey();
            // The value is startTime minus endTime as given; for startTime 5000 and endTime 2000
            // it is "3000".
            usageBean.value = Long.toString(startTime - endTime);
            extendinfos.add(usageBean);
    
            SendLogInfoEvent.LogBean toMinuteBean = new SendLogInfoEvent.LogBean();
            toMinuteBean.key = ProjectLogService.LogParamKey.TOMINUTE.getKey();
            // Concatenating with an empty string gives "true" or "false", the same text
            // String.valueOf would give.
            toMinuteBean.value = toMinute + "";
            extendinfos.add(toMinuteBean);
        
            sendLogInfoEvent.extendInfos = extendinfos;
        }
    
        // The group is set after the timed branch, so it is present whether or not that branch
        // ran.
        sendLogInfoEvent.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.MODEL.getLabel());
        ProjectLogService.getInstance().addLog(sendLogInfoEvent);
    }
    
    /**
     * Adds the same three beans as the timed path, but unconditionally: -1 times are not filtered
     * here, so startTime 100 with endTime -1 records "101".
     */
    private void addCompFinishLog(boolean success, int appID, long startTime, long endTime,boolean toMinute){
    
        ArrayList<Integer> ppids = new ArrayList<Integer>();
        List<SendLogInfoEvent.LogBean> extendinfos = new ArrayList<SendLogInfoEvent.LogBean>();
    
        SendLogInfoEvent.BVUserOperLog sendLogInfoEvent = new SendLogInfoEvent.BVUserOperLog();
        sendLogInfoEvent.function = ProjectLogService.OperationType.FINISH_COMPSTATE.getLabel();
    
        ppids.add((int) appID);
        sendLogInfoEvent.ppids = ppids;
        
        SendLogInfoEvent.LogBean successBean = new SendLogInfoEvent.LogBean();
        successBean.key = ProjectLogService.LogParamKey.SUCCESS.getKey();
        successBean.value = String.valueOf(success);
        extendinfos.add(successBean);
        
        SendLogInfoEvent.LogBean usageBean = new SendLogInfoEvent.LogBean();
        usageBean.key = ProjectLogService.LogParamKey.USAGETIME.getKey();
        usageBean.value = Long.toString(startTime - endTime);
        extendinfos.add(usageBean);
    
        SendLogInfoEvent.LogBean toMinuteBean = new SendLogInfoEvent.LogBean();
        toMinuteBean.key = ProjectLogService.LogParamKey.TOMINUTE.getKey();
        toMinuteBean.value = toMinute + "";
        extendinfos.add(toMinuteBean);
    
        sendLogInfoEvent.extendInfos = extendinfos;
    
        sendLogInfoEvent.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.MODEL.getLabel());
        ProjectLogService.getInstance().addLog(sendLogInfoEvent);
    }
    
    
    /**
     * Minimal event carrying only the function, the single ppid and the model group.
     */
    private void addModelLog(String operation, boolean success, int appID){
        
        ArrayList<Integer> ppids = new ArrayList<Integer>();
        List<SendLogInfoEvent.LogBean> extendinfos = new ArrayList<SendLogInfoEvent.LogBean>();
        
        SendLogInfoEvent.BVUserOperLog sendLogInfoEvent = new SendLogInfoEvent.BVUserOperLog();
        sendLogInfoEvent.function = operation;
    
        ppids.add((int) appID);
        sendLogInfoEvent.ppids = ppids;
        
        sendLogInfoEvent.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.MODEL.getLabel());
        ProjectLogService.getInstance().addLog(sendLogInfoEvent);
    }
}
