package com.selroria.mylubancommon.module2;

/**
 * The app's list modules, each with its own filter conditions (see FilterCache).
 */
public enum ModuleType {
    PROJ, CO, TASK, BBS, DYNAMIC, CONSUMPTION, CONSUMPTION_DEPT_STATISTIC, CONSUMPTION_DEPT_DYNAMIC,
    CONSUMPTION_PROJ, DOC, PATROL, DWG, INSPECT, PDF_DRAWING, APPROVAL
}
