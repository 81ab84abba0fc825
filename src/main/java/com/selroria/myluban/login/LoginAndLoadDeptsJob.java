/*
 * Extends the base login so that a successful login which does not demand a forced app update also
 * syncs the user's upload records and reloads the department list before the result is returned.
 */
package com.selroria.myluban.login;

import android.text.TextUtils;

import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.business.login.LoginJob;
import com.selroria.myluban.home.GetDeptsEvent;
import com.selroria.myluban.home.GetDeptsJob;
import com.selroria.myluban.session.SessionHelper;

/**
 * 登陆并加载部门列表任务
 */
public class LoginAndLoadDeptsJob extends LoginJob
{
    public LoginAndLoadDeptsJob(LoginEvent.LoginArg arg)
    {
        super(arg);
    }

    @Override
    protected LoginEvent.LoginRes doLogin(Object caller)
    {
        LoginEvent.LoginRes result = super.doLogin(caller);
        // Follow-up work runs only when login succeeded, no forced update is pending (a missing
        // update check counts as not forced), and a user result exists, since the user name for
        // the sync comes from it.
        if (result.isSucc
                && (result.checkAppUpdateRes == null || !result.checkAppUpdateRes.forced)
                && result.result != null)
        {
            SessionHelper.syncUploadRecords(result.result.userName);

            // 接下来去获取部门列表
            GetDeptsEvent.Arg getDeptsArg = new GetDeptsEvent.Arg();
            getDeptsArg.isRefresh = true;
            GetDeptsEvent getDeptsEvent = GetDeptsJob.fetchDeptEvent(getDeptsArg);
            // A non-empty attentionErrMsg from the department fetch is reported through errMsg. isSucc
            // is not changed.
            if(!TextUtils.isEmpty(getDeptsEvent.attentionErrMsg))
            {
                result.errMsg = getDeptsEvent.attentionErrMsg;
            }
        }
        return result;
    }
}
