/*
 * Singleton, set up the same way as DocDetailLogAspect, that turns a function group and function
 * name given by the caller into a user-operation log and passes it to ProjectLogService. The
 * static initializer builds the instance and keeps any failure for getInstance to report in a
 * NoAspectBoundException.
 */
package com.selroria.mylubancommon.logaspect;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import java.util.ArrayList;
import java.util.List;

public class PhotoEditLogAspect {

    public static PhotoEditLogAspect instance = null;
    private static Throwable initError;

    public static PhotoEditLogAspect getInstance() {
        if (instance == null) {
            throw new org.aspectj.lang.NoAspectBoundException("com.selroria.mylubancommon.logaspectj.PhotoEditGroup", initError);
        }
        return instance;
    }

    private static void initialize() {
        instance = new PhotoEditLogAspect();
    }

    static {
        try {
            initialize();
        } catch (Throwable e) {
            initError = e;
        }
    }

    public void logPhotoEdit(org.aspectj.lang.JoinPoint joinPoint, String functionGroup, String function) {
        // Passes -1 as ppid, so on this path the ppid branch in sendPhotoEditLog is skipped and
        // the log carries no ppids.
        sendPhotoEditLog(-1, functionGroup, function);
    }

    private void sendPhotoEditLog(int ppid, String functionGroup, String function) {
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        // The group and function text are used exactly as the caller passed them, with no label
        // lookup.
        log.functionGroup = functionGroup;
        log.function = function;
        if (ppid != -1) {
            List<Integer> ppids = new ArrayList<>();
            ppids.add(ppid);
            log.ppids = ppids;
        }
        ProjectLogService.getInstance().addLog(log);
    }
}
