package com.selroria.libmodulebridge.module.service;

import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.mylubancommon.ui.fragment.MyLubanSearchFragment;

import java.util.List;

/**
 * The "mine" module: followed departments and the customer service chat.
 */
public interface IMineService {
    /** Opens the customer service chat. */
    void a();

    MyLubanSearchFragment createSearchFragment(String searchKey);

    ParamJob createSetAttentionJob(List<String> deptIds, boolean attention);
}
