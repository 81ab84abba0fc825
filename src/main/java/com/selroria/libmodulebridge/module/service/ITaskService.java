package com.selroria.libmodulebridge.module.service;

import android.support.v4.app.Fragment;

import com.selroria.libmodulebridge.module.filter.ModuleFilterController;
import com.selroria.mylubancommon.commondata.ContactEntity;

/**
 * The task module (libtask): the task list page and new tasks.
 */
public interface ITaskService extends ModuleFilterController {
    void openCreateTask();

    Fragment createListFragment();

    void refreshList();

    void chooseContacts(ContactEntity.ChooseContactsArg chooseContactsArg, String token);

    void clearCache();
}
