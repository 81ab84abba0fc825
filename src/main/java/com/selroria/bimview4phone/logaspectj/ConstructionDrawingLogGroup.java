/*
 * Logs construction-drawing operations under the project→construction-drawing group. A static
 * initializer creates the single instance, and getInstance returns it or throws
 * NoAspectBoundException with the saved cause. logConstructionDrawing calls sendLog with -1 for
 * both the project id and the type, so no id list or extension entry is added. The record carries
 * only its function and group.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * 施工蓝图操作的日志
 */

public class ConstructionDrawingLogGroup {
    /**
     * Set by the static initializer; it is null only when construction threw.
     */
    public static ConstructionDrawingLogGroup instance = null;

    /**
     * Throwable from a failed static initialization, or null.
     */
    private static Throwable initError;
    private static void initInstance() {
        ConstructionDrawingLogGroup read = new ConstructionDrawingLogGroup();
        instance = read;
    }

    static {
        try {
            initInstance();
        } catch (Throwable throwable) {
            initError = throwable;
        }

    }
    public static ConstructionDrawingLogGroup getInstance() {
        if(instance == null){
            // Includes the saved initialization cause in the exception.
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.ConstructionDrawingGroup", initError);
        } else {
            return instance;
        }
    }

    public void logConstructionDrawing(JoinPoint joinPoint, String operationTypeName) {
            sendLog(-1, operationTypeName,-1);
    }

    private void sendLog(int ppid, String operationTypeName,int type){
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        bvUserOperLog.function = operationTypeName;
        // -1 marks "no project"; any other id becomes a one-element list.
        if(ppid != -1){
            List<Integer> ppids = new ArrayList<>();
            ppids.add(ppid);
            bvUserOperLog.ppids = ppids;
        }
        bvUserOperLog.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.CONSTRUCTION_DRAWING.getLabel());
        // A type of -1 skips the extension entry; otherwise the type goes under the function key
        // as decimal text, for example 2 as "2".
        if(type != -1) {
            List<SendLogInfoEvent.LogBean> extendInfos = new ArrayList<>();
            SendLogInfoEvent.LogBean logBean = new SendLogInfoEvent.LogBean();

            logBean.key = ProjectLogService.LogParamKey.FUNC.getKey();
            logBean.value = type + "";
            extendInfos.add(logBean);
            bvUserOperLog.extendInfos = extendInfos;
        }
        ProjectLogService.getInstance().addLog(bvUserOperLog);
    }
}
