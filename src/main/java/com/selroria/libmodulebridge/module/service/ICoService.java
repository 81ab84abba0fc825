/*
 * Contract of the approval-process module. It is not a ModuleInit, so ServiceLocator registers its
 * implementation without calling init.
 */
package com.selroria.libmodulebridge.module.service;

import com.selroria.mylubancommon.events.AddDwgCoEvent;

/**
 * The approval process module (libco).
 */
public interface ICoService {
    void clearCache();

    void createProcess();

    void openProcess(String processId, String processName);

    void addProcessFromDwg(AddDwgCoEvent.DwgToCoParam param);
}
