/*
 * Records a friend-tab operation log entry for each of several friend actions. Every public log
 * method ignores its JoinPoint and passes a fixed operation label to addLog, which tags the entry
 * with the friend main-tab label and hands it to ProjectLogService. The static block creates
 * INSTANCE when the class loads and stores any failure in initError.
 */
package com.selroria.libfriend.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

public class FriendLogAspect {

    public static FriendLogAspect INSTANCE = null;
    private static Throwable initError;

    static {
        try {
            init();
        } catch (Throwable e) {
            initError = e;
        }
    }

    public static FriendLogAspect getInstance() {
        if (INSTANCE == null) {
            // When construction failed, the caller gets NoAspectBoundException carrying the
            // original error as its cause instead of a null instance.
            throw new NoAspectBoundException("com.selroria.libfriend.logaspectj.FriendGroup", initError);
        }
        return INSTANCE;
    }

    private static void init() {
        INSTANCE = new FriendLogAspect();
    }

    public void logAddFriend(JoinPoint joinPoint){
        addLog(ProjectLogService.OperationType.ADD_FRIEND.getLabel());
    }

    public void logLookFriend(JoinPoint joinPoint){
        addLog(ProjectLogService.OperationType.LOOK_FRIEND.getLabel());
    }

    public void logEditFriend(JoinPoint joinPoint){
        addLog(ProjectLogService.OperationType.EDIT_FRIEND.getLabel());
    }

    public void logDeleteFriend(JoinPoint joinPoint){
        addLog(ProjectLogService.OperationType.DELETE_FRIEND.getLabel());
    }

    public void logAddOrgListFriend(JoinPoint joinPoint){
        addLog(ProjectLogService.OperationType.ADD_ORGLIST_FRIEND.getLabel());
    }

    public void logAgreeAdd(JoinPoint joinPoint){
        addLog(ProjectLogService.OperationType.AGREE_ADD.getLabel());
    }

    public void logApplyDelete(JoinPoint joinPoint){
        addLog(ProjectLogService.OperationType.APPLY_DELETE.getLabel());
    }

    /**
     * A new log object is built on each call, so calls on the singleton share no log state.
     */
    private void addLog(String function){
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = ProjectLogService.MainTab.FRIEND.getLabel();
        log.function = function;
        ProjectLogService.getInstance().addLog(log);
    }

}
