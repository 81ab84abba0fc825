package com.selroria.libmodulebridge.module.service;

import android.support.v4.app.Fragment;

import com.selroria.libmodulebridge.module.filter.ModuleFilterController;

/**
 * The forum module (libbbs): the topic list page and new topics.
 */
public interface IBBSService extends ModuleFilterController {
    void onCreateNew();

    Fragment createFragment();

    void onProjectChanged();

    void release();
}
