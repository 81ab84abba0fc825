package com.selroria.libmodulebridge.module.service;

import com.selroria.libmodulebridge.module.base.ModuleInit;

/**
 * The start-up module (myluban): login and the main screen.
 */
public interface IMylubanService extends ModuleInit {
    void gotoLoginActivity();

    void updateFilterBtnUI();
}
