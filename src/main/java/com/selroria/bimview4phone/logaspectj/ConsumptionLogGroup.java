/*
 * Logs consumption operations under the project→consumption group. A static initializer makes the
 * single instance, and getInstance returns it or throws NoAspectBoundException with the recorded
 * cause. Every public method ignores its JoinPoint and calls sendLog with a project id (or -1),
 * the operation label and a function code (or -1). Only logConsumptionWithType and
 * logConsumptionWithRelation pass a caller-chosen code. sendLog attaches the id list and the
 * extension entry only when the matching value is not -1.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * 消费操作的日志
 */

public class ConsumptionLogGroup {

    /**
     * Assigned during class initialization; it stays null only if construction threw.
     */
    public static ConsumptionLogGroup instance = null;

    /**
     * Cause kept from a failed static initialization.
     */
    private static Throwable initError;

    private static void initInstance() {
        ConsumptionLogGroup read = new ConsumptionLogGroup();
        instance = read;
    }

    static {
        try {
            initInstance();
        } catch (Throwable throwable) {
            initError = throwable;
        }

    }

    public static ConsumptionLogGroup getInstance() {
        if (instance == null) {
            // Reports the saved cause along with the missing instance.
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.ConsumptionGroup", initError);
        } else {
            return instance;
        }
    }

    public void logConsumptionWithType(JoinPoint joinPoint, long ppid, String operationTypeName, int type) {
        // Narrowing to int keeps the low 32 bits, so a long id beyond the int range wraps. An id
        // that narrows to -1 is treated as "no project".
        sendLog((int) ppid, operationTypeName, type);
    }

    public void logConsumptionOperation(JoinPoint joinPoint, long ppid, String operationTypeName) {
        sendLog((int) ppid, operationTypeName, -1);
    }

    public void logConsumptionAction(JoinPoint joinPoint, long ppid, String operationTypeName) {
        sendLog((int) ppid, operationTypeName, -1);
    }

    public void logConsumptionView(JoinPoint joinPoint, long ppid, String operationTypeName) {
        sendLog((int) ppid, operationTypeName, -1);
    }

    public void logConsumptionEdit(JoinPoint joinPoint, long ppid, String operationTypeName) {
        sendLog((int) ppid, operationTypeName, -1);
    }

    public void logConsumptionGroup(JoinPoint joinPoint, String operationTypeName) {
        // Group-level operations are not tied to one project, so -1 suppresses the id list.
        sendLog(-1, operationTypeName, -1);
    }

    public void logConsumptionSave(JoinPoint joinPoint, long ppid, String operationTypeName) {
        sendLog((int) ppid, operationTypeName, -1);
    }

    public void logConsumptionDelete(JoinPoint joinPoint, long ppid, String operationTypeName) {
        sendLog((int) ppid, operationTypeName, -1);
    }

    public void logConsumptionWithRelation(JoinPoint joinPoint, long ppid, String operationTypeName, int type) {
        sendLog((int) ppid, operationTypeName, type);
    }

    public void logConsumptionGroupAction(JoinPoint joinPoint, String operationTypeName) {
        sendLog(-1, operationTypeName, -1);
    }

    /**
     * funcCode -1 means no extension entry; otherwise it becomes one entry whose key depends on
     * the operation label.
     */
    private void sendLog(int ppid, String operationTypeName, int funcCode) {
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        bvUserOperLog.function = operationTypeName;
        // Sentinel check: only ids other than -1 are sent, as a one-element list.
        if (ppid != -1) {
            List<Integer> ppids = new ArrayList<>();
            ppids.add(ppid);
            bvUserOperLog.ppids = ppids;
        }
        bvUserOperLog.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.CONSUMPTION.getLabel());
        if (funcCode != -1) {
            List<SendLogInfoEvent.LogBean> extendInfos = new ArrayList<>();
            SendLogInfoEvent.LogBean logBean = new SendLogInfoEvent.LogBean();
            //选择关联方式为 TYPE_CHOOSE_CONSUMPTION  关联方式为 RELATION_CONSUMPTION
            if (operationTypeName.equals(ProjectLogService.OperationType.TYPE_CHOOSE_CONSUMPTION.getLabel())) {
                logBean.key = ProjectLogService.LogParamKey.SELCCONSUMETYPE.getKey();
            } else if (operationTypeName.equals(ProjectLogService.OperationType.RELATION_CONSUMPTION.getLabel())) {
                logBean.key = ProjectLogService.LogParamKey.SELCRELATETYPE.getKey();
            }
            logBean.value = funcCode + "";
            extendInfos.add(logBean);
            bvUserOperLog.extendInfos = extendInfos;
        }
        ProjectLogService.getInstance().addLog(bvUserOperLog);
    }

}
