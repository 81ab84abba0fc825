/*
 * Gathers the data for refreshing the account screen. doExecute passes an UpdateUIArg to
 * updateAccountUi, which first checks for an app update. Only if that check succeeds does it
 * download the portrait for the user name inside the same update argument. Both outcomes are
 * collected into one UpdateUIResult.
 */
package com.selroria.mylubancommon.jobs;

import com.selroria.lbcommon.business.login.AccountSetEvent;
import com.selroria.lbcommon.business.update.CheckAppUpdateJob;
import com.selroria.lbcommon.ui.usericon.GetHeadIconJob;
import com.selroria.lbcommon.ui.usericon.PortraitDownloadResult;
import com.selroria.lubanmobile.job.ParamJob;

/**
 * 检查版本更新，下载头像，用于更新Ui
 */

public class UpdateAccountUiJob extends ParamJob {

    protected AccountSetEvent.UpdateUIResult updateAccountUi(Object param) throws Throwable {
        AccountSetEvent.UpdateUIArg arg = (AccountSetEvent.UpdateUIArg) param;
        AccountSetEvent.UpdateUIResult result = new AccountSetEvent.UpdateUIResult();

        AccountSetEvent.CheckAppUpdateResV2 checkAppUpdateRes = CheckAppUpdateJob.checkAppUpdate(arg.checkAppUpdatArg, null);
        // success and errMsg reflect the update check alone. A failed portrait download just
        // leaves portraiDownloadInfo unset without changing success.
        result.success = checkAppUpdateRes.success;
        result.errMsg = checkAppUpdateRes.errMsg;
        if (checkAppUpdateRes.success) {
            result.updateRes = checkAppUpdateRes.data;
            PortraitDownloadResult downloadHeadIconRes =
                    GetHeadIconJob.getHeadIcon(new PortraitDownloadResult.UsernameParam(arg.checkAppUpdatArg.userName));
            if (downloadHeadIconRes.isSucc) {
                result.portraiDownloadInfo = downloadHeadIconRes.data;
            }
        }
        return result;
    }


    public UpdateAccountUiJob(AccountSetEvent.UpdateUIArg param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object eventArg) throws Throwable {
        return updateAccountUi(eventArg);
    }

}
