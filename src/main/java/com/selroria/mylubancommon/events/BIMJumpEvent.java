package com.selroria.mylubancommon.events;

import com.selroria.mylubancommon.database.ProjectConfig;

/**
 * Carries the project module config for the jump; nothing here checks it for null.
 */
public class BIMJumpEvent {
    public ProjectConfig module;

    public BIMJumpEvent(ProjectConfig module){
        this.module = module;
    }
}
