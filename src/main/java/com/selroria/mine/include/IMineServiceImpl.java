/*
 * Exposes this module's screens and jobs through the IMineService interface: opening the customer
 * service chat, a search fragment over followed departments, and a job that follows or unfollows
 * departments. Each method builds and returns or starts its object without keeping state.
 */
package com.selroria.mine.include;

import android.app.Activity;
import android.content.Intent;

import com.selroria.libmodulebridge.module.service.IMineService;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.mine.events.MineAttentionEvent;
import com.selroria.mine.job.SetAttentionDeptJob;
import com.selroria.mine.ui.activity.MineCustomerServiceCharActivity;
import com.selroria.mine.ui.fragment.MineAttentionDeptFragment;
import com.selroria.mylubancommon.ui.fragment.MyLubanSearchFragment;

import java.util.List;

/**
 * IMineService implementation handed out by ServiceLocator.
 */
public class IMineServiceImpl implements IMineService {

    /** 打开在线客服 */
    @Override
    public void a() {
        // Uses whatever activity is on top of the app's stack, so callers need not pass a context;
        // the chat screen is launched over it.
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        activity.startActivity(new Intent(activity, MineCustomerServiceCharActivity.class));
    }

    /** 在关注的项目部中搜索 */
    @Override
    public MyLubanSearchFragment createSearchFragment(String searchKey) {
        return MineAttentionDeptFragment.newInstance(true, null, searchKey);
    }

    @Override
    public ParamJob createSetAttentionJob(List<String> deptIds, boolean attention) {
        // The job is only built, not started, so the caller must queue it; deptIds goes into the
        // request body as given.
        return new SetAttentionDeptJob(new MineAttentionEvent.SetAttentionParam(deptIds, attention));
    }
}
