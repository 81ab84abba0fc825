/*
 * Implements the approval module's bridge service by opening its screens on the current activity
 * and by clearing the cached type and priority lists.
 */
package com.selroria.libco.include;

import com.selroria.libco.config.CoConfig;
import com.selroria.libco.ui.activity.ChooseProcessElementActivity;
import com.selroria.libco.ui.activity.ProcessDetailActivity;
import com.selroria.libmodulebridge.module.service.ICoService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.events.AddDwgCoEvent;

/**
 * The approval module's service: new approvals start at the approval type chooser.
 */
public class ICoServiceImpl implements ICoService {

    public static ICoService getInstance() {
        // The instance comes from ServiceLocator rather than being created here, so every caller
        // shares whatever the locator holds.
        return ServiceLocator.getCoService();
    }

    @Override
    public void clearCache() {
        // Both lists are emptied, so the next reader finds nothing until they are filled again.
        CoConfig.INSTANCE.typeList.clear();
        CoConfig.INSTANCE.priorityList.clear();
    }

    @Override
    public void createProcess() {
        ChooseProcessElementActivity.start(AppContext.getActivityStack().getCurrentActivity(), 1, 0);
    }

    @Override
    public void openProcess(String processId, String processName) {
        ProcessDetailActivity.launch(AppContext.getActivityStack().getCurrentActivity(), processName, processId);
    }

    @Override
    public void addProcessFromDwg(AddDwgCoEvent.DwgToCoParam param) {
        // Same chooser arguments as createProcess, plus the drawing's parameters.
        ChooseProcessElementActivity.startWithParam(AppContext.getActivityStack().getCurrentActivity(), 1, 0, param);
    }
}
