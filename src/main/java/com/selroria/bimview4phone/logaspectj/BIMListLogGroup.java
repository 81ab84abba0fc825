/*
 * Logs BIM-list operations under the department→BIM function group through ProjectLogService. A
 * static initializer creates the single instance, and getInstance returns it or throws
 * NoAspectBoundException with the saved cause. logBimListOperation builds the group label with
 * joinWithArrow and passes it to sendLog, which sets only the group and function on the record,
 * with no project ids or extension info.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

public class BIMListLogGroup {

    /**
     * Set by the static initializer; it is null only if construction threw.
     */
    public static BIMListLogGroup instance = null;

    /**
     * Throwable caught during static initialization, or null.
     */
    private static Throwable initError;
    private static void initInstance() {
        BIMListLogGroup read = new BIMListLogGroup();
        instance = read;
    }

    static {
        try {
            initInstance();
        } catch (Throwable throwable) {
            initError = throwable;
        }

    }
    public static BIMListLogGroup getInstance() {
        if(instance == null){
            // The saved cause is attached so the reason for the missing instance is reported.
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.BIMListGroup", initError);
        } else {
            return instance;
        }
    }

    public void logBimListOperation(JoinPoint joinPoint, String operationTypeName) {
        sendLog(ProjectLogService.joinWithArrow(ProjectLogService.MainTab.DEPT.getLabel(), ProjectLogService.FunctionModule.BIM.getLabel()), operationTypeName);
    }



    private void sendLog(String functionGroup, String operationTypeName){
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        bvUserOperLog.functionGroup = functionGroup;
        bvUserOperLog.function = operationTypeName;

        ProjectLogService.getInstance().addLog(bvUserOperLog);
    }


}
