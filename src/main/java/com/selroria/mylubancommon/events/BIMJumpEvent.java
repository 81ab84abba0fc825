/*
 * Event object that carries one Module instance, fixed at construction.
 */
package com.selroria.mylubancommon.events;

import com.selroria.mylubancommon.database.Module;

public class BIMJumpEvent {
    public Module module;

    public BIMJumpEvent(Module module){
        this.module = module;
    }
}
