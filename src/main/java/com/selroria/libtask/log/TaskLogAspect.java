/*
 * Records task operations in the project operation log. Each public handler receives an AspectJ
 * JoinPoint, does not read it, and logs one operation label under the department-to-task function
 * group. The single instance is created in a static initializer; any failure there is stored, and
 * getInstance then throws NoAspectBoundException with that stored cause.
 */
package com.selroria.libtask.log;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.helper.ProjectLogService.FunctionModule;
import com.selroria.mylubancommon.helper.ProjectLogService.MainTab;
import com.selroria.mylubancommon.helper.ProjectLogService.OperationType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

public class TaskLogAspect {

    /**
     * Stays null unless init threw while the class was loading.
     */
    private static Throwable initError;

    /**
     * The field is public and non-final, so any code that reassigns it changes what getInstance
     * returns.
     */
    public static TaskLogAspect instance = null;

    static {
        try {
            init();
        } catch (Throwable e) {
            initError = e;
        }
    }

    public static TaskLogAspect getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("com.selroria.libtask.logaspectj.TaskGroup", initError);
        }
        return instance;
    }

    private static void init(){
        instance = new TaskLogAspect();
    }

    public void editTask(JoinPoint joinPoint) {
        logOperation(OperationType.EDIT_TASK.getLabel());
    }

    public void deleteTask(JoinPoint joinPoint) {
        logOperation(OperationType.DELET_TASK.getLabel());
    }

    public void quickCompleteTask(JoinPoint joinPoint) {
        logOperation(OperationType.QUICK_COMPLETE_TASK.getLabel());
    }

    public void completeTask(JoinPoint joinPoint) {
        logOperation(OperationType.COMPLETE_TASK.getLabel());
    }

    public void commentTask(JoinPoint joinPoint) {
        logOperation(OperationType.COMMENT_TASK.getLabel());
    }

    private void logOperation(String function) {
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        // functionGroup is the DEPT and TASK labels joined by ProjectLogService.joinWithArrow;
        // only function differs between handlers.
        bvUserOperLog.functionGroup = ProjectLogService.joinWithArrow(
                MainTab.DEPT.getLabel(), FunctionModule.TASK.getLabel());
        bvUserOperLog.function = function;
        ProjectLogService.getInstance().addLog(bvUserOperLog);
    }
}
