package com.selroria.libmodulebridge.module.base;

import android.content.Context;

/**
 * A module's service, initialised once when ServiceLocator registers it at the app's start.
 */
public interface ModuleInit {
    void init(Context context);
}
