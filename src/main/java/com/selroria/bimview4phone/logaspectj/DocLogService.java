/*
 * Builds user operation log entries for document search, upload and download and hands them to
 * ProjectLogService through one shared send helper. Each public method turns its arguments into
 * key/value extras with bean. send then sets the function group (the main tab joined with the
 * document module), the function label, the project id and the extras.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.view.DynamicFilterLayout;

import org.aspectj.lang.JoinPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Logs document operations: searches, uploads and downloads.
 */
public class DocLogService {
    private static final DocLogService instance = new DocLogService();

    public static DocLogService getInstance() {
        return instance;
    }

    /** type 1: search inside a project (ppid), 2: search across the department (ppid -1). */
    public void logSearchDoc(JoinPoint joinPoint, int type, List<Common.DynamicGroupParam> groups, String searchKey,
                             int ppid, DynamicFilterLayout filterLayout) {
        // The extras list starts empty, and each part is added only when it has content.
        List<SendLogInfoEvent.LogBean> extras = new ArrayList<>();
        // A null or empty search key adds no extra.
        if (searchKey != null && !searchKey.isEmpty()) {
            extras.add(bean(ProjectLogService.LogParamKey.SEARCHKEY, searchKey));
        }
        StringBuilder cond = new StringBuilder();
        // Only groups with a non-empty selected key count, and their types are comma-joined: for
        // types A (key "x"), B (key "") and C (key "y") the condition is "A,C".
        if (groups != null) {
            for (Common.DynamicGroupParam param : groups) {
                if (param.value != null && param.value.key != null && !param.value.key.isEmpty()) {
                    cond.append(cond.length() == 0 ? "" : ",").append(param.type);
                }
            }
        }
        if (cond.length() > 0) {
            extras.add(bean(ProjectLogService.LogParamKey.SEARCHCOND, cond.toString()));
        }
        // Type 1 logs under the project tab; any other value, not only 2, logs under the
        // department tab.
        send(type == 1 ? ProjectLogService.MainTab.PROJ : ProjectLogService.MainTab.DEPT, ppid,
                ProjectLogService.OperationType.SEARCH_DOC.getLabel(), extras);
    }

    public void collectLog(JoinPoint joinPoint, int ppid, int relType, int picQuType, String docType, int picCount) {
        List<SendLogInfoEvent.LogBean> extras = new ArrayList<>();
        // All four extras are always sent, even when docType is null.
        extras.add(bean(ProjectLogService.LogParamKey.RELTYPE, String.valueOf(relType)));
        extras.add(bean(ProjectLogService.LogParamKey.PICQUALITY, String.valueOf(picQuType)));
        extras.add(bean(ProjectLogService.LogParamKey.PICTYPE, docType));
        extras.add(bean(ProjectLogService.LogParamKey.PICNUM, String.valueOf(picCount)));
        send(ProjectLogService.MainTab.PROJ, ppid, ProjectLogService.OperationType.UPLOAD_DOC.getLabel(), extras);
    }

    public void recordLog(JoinPoint joinPoint, int ppid, int type) {
        // Only the operation type extra is sent; the singleton list is immutable, which does no
        // harm because send copies it.
        send(ProjectLogService.MainTab.PROJ, ppid, ProjectLogService.OperationType.DOWNLOAD_DOC.getLabel(),
                Collections.singletonList(bean(ProjectLogService.LogParamKey.OPERTYPE, String.valueOf(type))));
    }

    private static SendLogInfoEvent.LogBean bean(ProjectLogService.LogParamKey key, String value) {
        SendLogInfoEvent.LogBean bean = new SendLogInfoEvent.LogBean();
        bean.key = key.getKey();
        bean.value = value;
        return bean;
    }

    private void send(ProjectLogService.MainTab tab, int ppid, String function, List<SendLogInfoEvent.LogBean> extras) {
        SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
        log.functionGroup = ProjectLogService.joinWithArrow(tab.getLabel(), ProjectLogService.FunctionModule.DOC.getLabel());
        log.function = function;
        // A ppid of -1 leaves ppids unset, as for the department-wide search.
        if (ppid != -1) {
            log.ppids = new ArrayList<>(Collections.singletonList(ppid));
        }
        // Empty extras leave extendInfos unset instead of an empty list, and a copy is stored so
        // the entry does not share the caller's list.
        if (!extras.isEmpty()) {
            log.extendInfos = new ArrayList<>(extras);
        }
        ProjectLogService.getInstance().addLog(log);
    }
}
