/*
 * Contract of the contacts module. It extends ModuleInit, so ServiceLocator initialises its
 * implementation on registration.
 */
package com.selroria.libmodulebridge.module.service;

import android.support.v4.app.Fragment;

import com.selroria.libmodulebridge.module.base.ModuleInit;

/**
 * The contacts module (libfriend).
 */
public interface IFriendService extends ModuleInit {
    Fragment createFriendFragment();

    void releaseCaches();
}
