/*
 * Turns attention-list and department-list events into user-operation log entries handed to
 * ProjectLogService. Both public methods ignore the JoinPoint and pass the group and function
 * names unchanged to sendLog, so they behave the same.
 */
package com.selroria.mine.aspect;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;

/**
 * Records the operations on the attention lists to the project log.
 */
public class CollectAspect {

    /**
     * One shared instance, returned by aspectOf, the static accessor AspectJ-woven code uses to
     * reach an aspect.
     */
    private static final CollectAspect instance = new CollectAspect();

    public static CollectAspect aspectOf() {
        return instance;
    }

    public void collectAttentionListLog(JoinPoint joinPoint, String functionGroup, String function) {
        sendLog(functionGroup, function);
    }

    public void collectDeptListLog(JoinPoint joinPoint, String functionGroup, String function) {
        sendLog(functionGroup, function);
    }

    private void sendLog(String functionGroup, String function) {
        // A new entry per call, carrying only the two names.
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = functionGroup;
        log.function = function;
        ProjectLogService.getInstance().addLog(log);
    }
}
