package com.selroria.libmodulebridge.module.filter;

import com.selroria.libmodulebridge.module.base.FilterCallback;
import com.selroria.mylubancommon.module2.ModuleType;

/**
 * The filter panel of a module page shown in the main screen.
 */
public interface ModuleFilterController {
    boolean isFilterChecked(ModuleType moduleType);

    void showFilter(ModuleType moduleType, FilterCallback callback);
}
