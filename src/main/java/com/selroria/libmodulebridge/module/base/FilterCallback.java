package com.selroria.libmodulebridge.module.base;

/**
 * Told when a module's filter panel has been applied, with the panel's state flag.
 */
public interface FilterCallback {
    void onResult(boolean checked);
}
