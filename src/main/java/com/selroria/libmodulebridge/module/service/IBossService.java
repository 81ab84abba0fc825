/*
 * Contract of the boss module. Because it extends ModuleInit, ServiceLocator calls init(context)
 * on the implementation before storing it, so a getter only ever returns an initialised instance.
 * followProblem returns a ParamJob rather than acting itself.
 */
package com.selroria.libmodulebridge.module.service;

import android.widget.ImageView;

import com.selroria.libmodulebridge.module.base.ModuleInit;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.LibBossCommonEvent;

/**
 * The boss module (libboss): problems, outputs and their screens.
 */
public interface IBossService extends ModuleInit {
    RestInvoker.RestResult getProblemAppend();

    void openMineProblems();

    LibBossCommonEvent.GetProblemListResult getProblemList();

    void openProblemDetail(LibBossCommonEvent.Problem problem, ImageView imageView, boolean isFollow);

    void openProblemDetailById(String id, int markerId);

    void openChildOutput(String parNodeId, int nodeTypeId, String nodeName);

    ParamJob followProblem(boolean jump, String coid, boolean follow, Integer markerId);

    void releaseCaches();
}
