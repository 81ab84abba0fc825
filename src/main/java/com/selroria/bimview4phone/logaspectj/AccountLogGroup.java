/*
 * Builds user-operation log records for actions in the account tab and hands each one to
 * ProjectLogService. A static initializer creates the single instance and keeps any throwable it
 * hits in initError; getInstance returns that instance or throws NoAspectBoundException carrying
 * that cause. Every public logging method ignores its JoinPoint and goes through sendLog. sendLog
 * fills a BVUserOperLog with the operation label and the account tab group, and adds the cache
 * size only for the clear-cache operation.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的版块 操作的日志
 */

public class AccountLogGroup {
    /**
     * Set once by the static initializer; it stays null only when construction threw, and then
     * every getInstance call fails.
     */
    public static AccountLogGroup instance = null;

    public static AccountLogGroup getInstance() {
        if(instance == null){
            // Passes the cause caught during static initialization along, so the reason the
            // instance is missing reaches the caller.
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.AccountGroup", initError);
        } else {
            return instance;
        }
    }

    /**
     * Holds the throwable caught while building the instance; it stays null when construction
     * succeeded.
     */
    private static Throwable initError;
    private static void initInstance() {
        AccountLogGroup read = new AccountLogGroup();
        instance = read;
    }

    static {
        try {
            initInstance();
        } catch (Throwable throwable) {
            initError = throwable;
        }

    }

    public void logOperation(JoinPoint joinPoint, String operationTypeName, long cacheSize) {
        sendLog(operationTypeName,cacheSize);
    }

    public void logTimedOperation(JoinPoint joinPoint, String operationTypeName, long cacheSize) {
        sendLog(operationTypeName,cacheSize);
    }

    public void logSizedOperation(JoinPoint joinPoint, String operationTypeName, long cacheSize) {
        sendLog(operationTypeName,cacheSize);
    }

    public void logCommitFeedback(JoinPoint joinPoint) {
        // -1 is only a filler cache size, because sendLog reads cacheSize for the clear-cache
        // label alone.
        sendLog(ProjectLogService.OperationType.COMMIT_FEEDBACK.getLabel(), -1L);
    }

    private void sendLog(String operationTypeName, long cacheSize){
        List<SendLogInfoEvent.LogBean> extendInfos = new ArrayList<>();
        SendLogInfoEvent.BVUserOperLog bvUserOperLog = new SendLogInfoEvent.BVUserOperLog();
        bvUserOperLog.function = operationTypeName;
        // Account operations are not tied to any project, so no id list is attached.
        bvUserOperLog.ppids = null;
        // Only clear-cache gets an extension entry; for other labels extendInfos stays unassigned.
        // For example, a cacheSize of 2048 is sent as the string "2048" under the cache-size key.
        // A null operationTypeName throws NullPointerException here.
        if(operationTypeName.equals(ProjectLogService.OperationType.CLEAR_CACHE.getLabel())){ //清除缓存时上传
            SendLogInfoEvent.LogBean logBean = new SendLogInfoEvent.LogBean();
            logBean.key = ProjectLogService.LogParamKey.CACHESIZE.getKey();
            logBean.value = cacheSize + "";
            extendInfos.add(logBean);
            bvUserOperLog.extendInfos = extendInfos;
        }

        bvUserOperLog.functionGroup = ProjectLogService.MainTab.ACCOUNT.getLabel();
        ProjectLogService.getInstance().addLog(bvUserOperLog);
    }

}
