/*
 * Writes a survey operation to the project log. report copies the given function group and
 * function into a new user-operation log record and passes it to ProjectLogService. aspectOf
 * returns the single instance created when the class loads.
 */
package com.selroria.survey.aspect;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;

/**
 * Records the survey operations to the project log.
 */
public class AopLoganReportAspect {

    private static final AopLoganReportAspect instance = new AopLoganReportAspect();

    public static AopLoganReportAspect aspectOf() {
        return instance;
    }

    /**
     * The join point is not read; only the two strings reach the log record.
     */
    public void report(JoinPoint joinPoint, String functionGroup, String function) {
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = functionGroup;
        log.function = function;
        ProjectLogService.getInstance().addLog(log);
    }
}
