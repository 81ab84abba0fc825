/*
 * Holds the approval type list and the priority list in one process-wide enum instance.
 */
package com.selroria.libco.config;

import com.selroria.libco.jobparam.ProcessEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 审批类型和优先级的缓存，由 GetProcessTypeJob、GetProcessPriorityJob、InitProcessJob 填充，
 * ICoServiceImpl.clearCache 清空
 */
public enum CoConfig {
    INSTANCE;

    /**
     * Copy-on-write lists let a reader iterate while another thread clears or fills them, without
     * a ConcurrentModificationException.
     */
    public final List<ProcessEntity.ProcessType> typeList = new CopyOnWriteArrayList<>();
    public final List<ProcessEntity.ProcessPriority> priorityList = new CopyOnWriteArrayList<>();
}
