/*
 * Records attribute operations and info-view events as user-operation logs under the project tab.
 * The static initializer and getInstance follow the same singleton pattern as the other log
 * groups: one instance, or NoAspectBoundException with the recorded cause. logAttrOperation passes
 * through to sendAttrLog, which attaches one project id, files the record under project→model and
 * adds an extension entry unless the operation is attribute expansion. logLookOperation passes
 * through to sendLookLog, which turns an (operationType, pType) pair into a look label and picks
 * the component or model group from pType.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import java.util.ArrayList;
import java.util.List;

public class AttrLogGroup {
    /**
     * Assigned once during class initialization; it is null only if construction threw.
     */
    public static AttrLogGroup instance = null;

    /**
     * Cause kept from a failed static initialization, so getInstance can report it.
     */
    private static Throwable initError;

    private static void initInstance() {
        instance = new AttrLogGroup();
    }

    static {
        try {
            initInstance();
        } catch (Throwable e) {
            initError = e;
        }
    }

    public static AttrLogGroup getInstance() {
        if (instance == null) {
            // Carries the saved initialization cause so the failure reason is not lost.
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.AttrGroup", initError);
        }
        return instance;
    }




    //编辑属性、属性扩展等操作
    //若编辑属性，则上传相差时间
    public void logAttrOperation(JoinPoint joinPoint, String operationTypeName, boolean success,
                                      long ppid, long endTime, long startTime) {
        sendAttrLog(operationTypeName,success,ppid,endTime,startTime);
    }


    //查看组件、状态、消费等信息的日志上传
    //pType 0 - 组件 1 - 模型
    public void logLookOperation(JoinPoint joinPoint, int ppid, int operationType, int pType) {
            sendLookLog(ppid, operationType,pType);
    }


    private void sendAttrLog(String operationTypeName,boolean success, long ppid, long endTime,long startTime){
        List<Integer> ppids = new ArrayList<>();
        List<SendLogInfoEvent.LogBean> extendInfos = new ArrayList<>();
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        bvUserOperLog.function = operationTypeName;
        // The cast keeps only the low 32 bits, so a ppid beyond the int range wraps to a different
        // number.
        ppids.add((int)ppid);
        bvUserOperLog.ppids = ppids;
        // Every operation except attribute expansion gets exactly one LogBean. For labels other
        // than edit-attribute the bean is still added, but its key and value keep whatever LogBean
        // starts with.
        if(!operationTypeName.equals(ProjectLogService.OperationType.COMP_ATTR_EXPAN.getLabel())){ //非属性扩展时上传
            SendLogInfoEvent.LogBean logBean = new SendLogInfoEvent.LogBean();
            if(operationTypeName.equals(ProjectLogService.OperationType.EDIT_ATTR.getLabel())){
                logBean.key = ProjectLogService.LogParamKey.USAGETIME.getKey();
                // The elapsed time is endTime minus startTime as a decimal string; for example,
                // startTime 1000 and endTime 3500 give "2500".
                logBean.value = Long.toString(endTime - startTime);
            }
            extendInfos.add(logBean);
            bvUserOperLog.extendInfos = extendInfos;
        }
        bvUserOperLog.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.MODEL.getLabel());

        ProjectLogService.getInstance().addLog(bvUserOperLog);
    }
    private void sendLookLog(int ppid, int operationType,int pType){
        List<Integer> ppids = new ArrayList<>();
        List<SendLogInfoEvent.LogBean> extendInfos = new ArrayList<>();
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        // operationType 0 maps to attributes, 1 to state, 5 to consumption, and 2 and 3 exist only
        // for models; pType 0 means component and 1 means model. Any other pair, for example
        // operationType 4, or 2 with pType 0, leaves function unassigned, and the record is still
        // sent.
        switch (operationType){
            case 0:
                if(pType == 0){
                    bvUserOperLog.function = ProjectLogService.OperationType.LOOK_COMP_ATTR.getLabel();
                } else if(pType == 1){
                    bvUserOperLog.function = ProjectLogService.OperationType.LOOK_MODEL_ATTR.getLabel();
                }
                break;
            case 1:
                if(pType == 0){
                    bvUserOperLog.function = ProjectLogService.OperationType.LOOK_COMP_STATE.getLabel();
                } else if(pType == 1){
                    bvUserOperLog.function = ProjectLogService.OperationType.LOOK_MODEL_STATE.getLabel();
                }
                break;
            case 2:
                if(pType == 1){
                    bvUserOperLog.function = ProjectLogService.OperationType.LOOK_MODEL_CO.getLabel();
                }
                break;
            case 3:
                if(pType == 1){
                    bvUserOperLog.function = ProjectLogService.OperationType.LOOK_MODEL_DOC.getLabel();
                }
                break;
            case 5:
                if(pType == 0){
                    bvUserOperLog.function = ProjectLogService.OperationType.LOOK_COMP_CONSUMER.getLabel();
                } else if(pType == 1){
                    bvUserOperLog.function = ProjectLogService.OperationType.LOOK_MODEL_COMSU.getLabel();
                }
                break;
        }
        // Unlike the -1 checks in other groups, the id is always attached here, whatever its
        // value.
        ppids.add(ppid);
        bvUserOperLog.ppids = ppids;
        // A pType other than 0 or 1 leaves functionGroup unassigned, but addLog is still called.
        if(pType == 0){
            bvUserOperLog.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.COMP.getLabel());
        } else if(pType == 1){
            bvUserOperLog.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.MODEL.getLabel());
        }
        ProjectLogService.getInstance().addLog(bvUserOperLog);
    }


}
