/*
 * Builds user-operation logs for collaboration actions: creating collaborations, push events,
 * pictures, approvals, locating and generic collaboration operations. A static initializer makes
 * the single instance, and getInstance returns it or throws NoAspectBoundException with the
 * recorded cause. Each public method ignores its JoinPoint and passes its arguments to one private
 * builder, which fills a BVUserOperLog's group, function and optional extension entries and then
 * calls ProjectLogService.addLog. The group label varies by builder: department→collaboration, the
 * collaboration module alone, the push module, or the create tab.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * 协同模块操作的日志
 */

public class CollaborationLogGroup {
    /**
     * Assigned during class initialization and null only if construction failed.
     */
    public static CollaborationLogGroup instance = null;

    /**
     * Cause captured when the static initializer threw; it stays null otherwise.
     */
    private static Throwable initError;

    private static void initInstance() {
        CollaborationLogGroup read = new CollaborationLogGroup();
        instance = read;
    }

    static {
        try {
            initInstance();
        } catch (Throwable throwable) {
            initError = throwable;
        }

    }

    public static CollaborationLogGroup getInstance() {
        if (instance == null) {
            // Reports the saved initialization cause along with the missing instance.
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.CollaborationGroup", initError);
        } else {
            return instance;
        }
    }

    public void logCoCreate(JoinPoint joinPoint, String coType, boolean hasAssign, boolean setDeadline, String docSource) {
        sendCoCreateLog(coType, hasAssign, setDeadline, docSource);
    }

    public void logCoOperation(JoinPoint joinPoint, String operationTypeName) {
        // The -1 tells sendLogWithPpid to skip the project id list; every caller in this class
        // passes -1.
        sendLogWithPpid(-1, ProjectLogService.joinWithArrow(ProjectLogService.MainTab.DEPT.getLabel(), ProjectLogService.FunctionModule.CO.getLabel()), operationTypeName);
    }


    /**
     * logPush and logPushEvent produce identical records through sendPushLog.
     */
    public void logPush(JoinPoint joinPoint) {
        sendPushLog();
    }

    //push事件上传
    public void logPushEvent(JoinPoint joinPoint) {
        sendPushLog();
    }


    public void logCoHasPic(JoinPoint joinPoint, String operationTypeName, boolean hasPic) {
        sendCoHasPicLog(operationTypeName,hasPic);
    }

    //审批
    public void logApprove(JoinPoint joinPoint, int signature) {
        sendApproveLog(signature);
    }

    /**
     * @param operaType 0 - 定位  其他 - 协同操作类型
     */
    public void logCoLocation(JoinPoint joinPoint, int operaType) {
        // operaType 0 logs the location label with no extension entry. Any other value logs the
        // collaboration-operation label plus its number; for example, 3 is sent as "3".
        sendCoOperaLog(operaType);
    }


    public void logCoAction(JoinPoint joinPoint, String operationTypeName) {
        sendLogWithPpid(-1, ProjectLogService.joinWithArrow(ProjectLogService.MainTab.DEPT.getLabel(), ProjectLogService.FunctionModule.CO.getLabel()), operationTypeName);
    }

    public void logCoEvent(JoinPoint joinPoint, String operationTypeName) {
        sendLogWithPpid(-1, ProjectLogService.joinWithArrow(ProjectLogService.MainTab.DEPT.getLabel(), ProjectLogService.FunctionModule.CO.getLabel()), operationTypeName);
    }

    //添加协同之协同问题
    public void logAddTroubleProblem(JoinPoint joinPoint) {
        // Same department→collaboration group as the ppid-based callers, with the fixed
        // add-trouble-problem label.
        sendLog(ProjectLogService.joinWithArrow(ProjectLogService.MainTab.DEPT.getLabel(), ProjectLogService.FunctionModule.CO.getLabel()),
                ProjectLogService.OperationType.ADD_TROUBLE_PROBLEM.getLabel());
    }


    private void sendCoCreateLog(String coType, boolean hasAssign, boolean setDeadline, String docSource) {
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        List<SendLogInfoEvent.LogBean> extendInfos = new ArrayList<>();

        // The loop index fixes the order of the four entries: type, assignment, deadline, then
        // document source. The booleans become "true" or "false", and coType and docSource are
        // stored as given, even if null.
        for (int i = 0; i < 4; i++) {
            SendLogInfoEvent.LogBean logBean = new SendLogInfoEvent.LogBean();
            switch (i) {
                case 0:
                    logBean.key = ProjectLogService.LogParamKey.COTYPE.getKey();
                    logBean.value = coType;
                    break;
                case 1:
                    logBean.key = ProjectLogService.LogParamKey.HASSIGN.getKey();
                    logBean.value = String.valueOf(hasAssign);
                    break;
                case 2:
                    logBean.key = ProjectLogService.LogParamKey.SETDEADLINE.getKey();
                    logBean.value = String.valueOf(setDeadline);
                    break;
                case 3:
                    logBean.key = ProjectLogService.LogParamKey.DOCSOURCE.getKey();
                    logBean.value = docSource;
                    break;
            }
            extendInfos.add(logBean);
        }
        // The group is the create tab label alone, not an arrow-joined path, and the function is
        // always the add-collaboration label.
        bvUserOperLog.functionGroup = ProjectLogService.MainTab.CREATE.getLabel();
        bvUserOperLog.function = ProjectLogService.OperationType.BIM_ADD_CO.getLabel();
        bvUserOperLog.extendInfos = extendInfos;

        ProjectLogService.getInstance().addLog(bvUserOperLog);
    }

    private void sendPushLog() {
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        // Push records use the push module label as the whole group and carry no ids or extension
        // info.
        bvUserOperLog.functionGroup = ProjectLogService.FunctionModule.PUSH.getLabel();
        bvUserOperLog.function = ProjectLogService.OperationType.PUSH.getLabel();
        ProjectLogService.getInstance().addLog(bvUserOperLog);
    }

    private void sendCoHasPicLog(String operationTypeName, boolean hasPic) {
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        List<SendLogInfoEvent.LogBean> extendInfos = new ArrayList<>();
        bvUserOperLog.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.DEPT.getLabel(), ProjectLogService.FunctionModule.CO.getLabel());
        bvUserOperLog.function = operationTypeName;

        SendLogInfoEvent.LogBean logBean = new SendLogInfoEvent.LogBean();
        logBean.key = ProjectLogService.LogParamKey.HASPIC.getKey();
        // Writes the same strings String.valueOf(hasPic) would produce.
        if (hasPic) {
            logBean.value = "true";
        } else {
            logBean.value = "false";
        }
        extendInfos.add(logBean);
        bvUserOperLog.extendInfos = extendInfos;

        ProjectLogService.getInstance().addLog(bvUserOperLog);

    }

    //审批
    private void sendApproveLog(int signature) {
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        List<SendLogInfoEvent.LogBean> extendInfos = new ArrayList<>();
        // The group here is the collaboration module label alone, whereas the other collaboration
        // methods use department→collaboration.
        bvUserOperLog.functionGroup = ProjectLogService.FunctionModule.CO.getLabel();
        bvUserOperLog.function = ProjectLogService.OperationType.ADD_APPROVE.getLabel();

        SendLogInfoEvent.LogBean logBean = new SendLogInfoEvent.LogBean();
        logBean.key = ProjectLogService.LogParamKey.SIGNATURE.getKey();
        // The signature number is sent as decimal text; for example, 1 becomes "1".
        logBean.value = String.valueOf(signature);
        extendInfos.add(logBean);

        bvUserOperLog.extendInfos = extendInfos;
        ProjectLogService.getInstance().addLog(bvUserOperLog);

    }

    //定位或其他协同操作
    private void sendCoOperaLog(int operaType) {
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        List<SendLogInfoEvent.LogBean> extendInfos = new ArrayList<>();
        bvUserOperLog.functionGroup = ProjectLogService.FunctionModule.CO.getLabel();

        // extendInfos is attached only in the non-zero branch, so a location record has none.
        if (operaType == 0) {
            bvUserOperLog.function = ProjectLogService.OperationType.LOCATION.getLabel();
        } else {
            bvUserOperLog.function = ProjectLogService.OperationType.OPERA_CO.getLabel();

            SendLogInfoEvent.LogBean logBean = new SendLogInfoEvent.LogBean();
            logBean.key = ProjectLogService.LogParamKey.OPERATIONTYPE.getKey();
            logBean.value = operaType + "";

            extendInfos.add(logBean);
            bvUserOperLog.extendInfos = extendInfos;
        }
        ProjectLogService.getInstance().addLog(bvUserOperLog);
    }

    private void sendLogWithPpid(int ppid, String functionGroup, String operationTypeName) {
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        bvUserOperLog.functionGroup = functionGroup;
        bvUserOperLog.function = operationTypeName;
        // -1 means no project; any other value is sent as a one-element id list.
        if (ppid != -1) {
            List<Integer> ppids = new ArrayList<>();
            ppids.add(ppid);
            bvUserOperLog.ppids = ppids;
        }

        ProjectLogService.getInstance().addLog(bvUserOperLog);
    }

    /**
     * Minimal builder that sets only the group and function.
     */
    private void sendLog(String functionGroup, String operationTypeName) {
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        bvUserOperLog.functionGroup = functionGroup;
        bvUserOperLog.function = operationTypeName;

        ProjectLogService.getInstance().addLog(bvUserOperLog);
    }
}
