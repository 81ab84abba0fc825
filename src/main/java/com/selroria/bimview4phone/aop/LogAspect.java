/*
 * Builds user operation log records and adds them to ProjectLogService. aspectOf returns the one
 * shared instance, which has three entry points: model operations with a project ppid through the
 * two-ppid overloads, and collaboration list operations with no project. Each entry point picks a
 * function group and a function label, and may collect key/value extras. It then calls send, which
 * fills a BVUserOperLog and hands it to the service.
 */
package com.selroria.bimview4phone.aop;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Logs model (graph) operations of a project and collaboration list operations.
 */
public class LogAspect {
    private static final LogAspect instance = new LogAspect();

    /**
     * The instance is created when the class loads and is shared by every caller; the class keeps
     * no state between calls.
     */
    public static LogAspect aspectOf() {
        return instance;
    }

    /**
     * function 1: model loaded (success, load time, floor); 3: a component bubble opened (type 1
     * attributes, 2 state); 4: display control opened; 5: axis net shown or hidden.
     */
    public void onCollectGraphLog(JoinPoint joinPoint, int ppid, int function, int type, String floor, String buildName,
                                  boolean isSucc, int graphMode, long startTime, long finishTime, long startLoadTime, long endLoadTime) {
        // Only function 1 adds extras; the other functions send the label alone, because send
        // leaves extendInfos unset for an empty list.
        List<SendLogInfoEvent.LogBean> extras = new ArrayList<>();
        String label;
        switch (function) {
            case 1:
                label = ProjectLogService.OperationType.LOAD_GRAPH.getLabel();
                extras.add(bean(ProjectLogService.LogParamKey.SUCCESS, String.valueOf(isSucc)));
                // A value of -1 in either timestamp means the time is missing, so no usage time is
                // logged. For example, start 1000 and finish 1750 log a usage time of 750.
                if (startTime != -1 && finishTime != -1) {
                    extras.add(bean(ProjectLogService.LogParamKey.USAGETIME, Long.toString(finishTime - startTime)));
                }
                if (floor != null) {
                    extras.add(bean(ProjectLogService.LogParamKey.FLOORREGION, floor));
                }
                break;
            case 3:
                // Type 1 logs attribute viewing; any other type, 2 included, logs state viewing.
                label = (type == 1 ? ProjectLogService.OperationType.LOOK_COMP_ATTR : ProjectLogService.OperationType.LOOK_COMP_STATE).getLabel();
                break;
            case 4:
                label = ProjectLogService.OperationType.GRAPH_SHOW_CONTROL.getLabel();
                break;
            case 5:
                label = ProjectLogService.OperationType.AXIS_NET_SHOW.getLabel();
                break;
            // Function codes other than 1, 3, 4 and 5, including 2, return here and log nothing.
            default:
                return;
        }
        send(modelGroup(), ppid, label, extras);
    }

    /**
     * Logs a model operation whose label is passed in directly, with no extras.
     */
    public void onCollectLog(JoinPoint joinPoint, int ppid, String function) {
        send(modelGroup(), ppid, function, Collections.<SendLogInfoEvent.LogBean>emptyList());
    }

    /**
     * Collaboration list operations have no project, so -1 is passed and send leaves the project
     * list unset.
     */
    public void onCollectLog(JoinPoint joinPoint, String function) {
        send(ProjectLogService.joinWithArrow(ProjectLogService.MainTab.DEPT.getLabel(), ProjectLogService.FunctionModule.CO.getLabel()),
                -1, function, Collections.<SendLogInfoEvent.LogBean>emptyList());
    }

    private static String modelGroup() {
        return ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.MODEL.getLabel());
    }

    private static SendLogInfoEvent.LogBean bean(ProjectLogService.LogParamKey key, String value) {
        SendLogInfoEvent.LogBean bean = new SendLogInfoEvent.LogBean();
        bean.key = key.getKey();
        bean.value = value;
        return bean;
    }

    /**
     * A field is left unset when there is nothing to fill: ppid -1 means no project, and an empty
     * extras list means no extended info. The extras are copied into a new list, so later changes
     * to the caller's list do not reach the log.
     */
    private void send(String group, int ppid, String function, List<SendLogInfoEvent.LogBean> extras) {
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = group;
        log.function = function;
        if (ppid != -1) {
            log.ppids = new ArrayList<>(Collections.singletonList(ppid));
        }
        if (!extras.isEmpty()) {
            log.extendInfos = new ArrayList<>(extras);
        }
        ProjectLogService.getInstance().addLog(log);
    }
}
