/*
 * Logs the user out of the CAS server in a background job and then announces the logout to the
 * rest of the app. doExecute calls restLogout, which sends the request, broadcasts the current
 * company list and returns the REST result. That result is copied into a LogoutRes. Only when it
 * succeeded does the post-execute step clear the session's enterprise, login parameters and
 * company list.
 */
package com.selroria.lbcommon.business.login;

import android.content.Intent;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 注销Job
 *
 */
public class AccountSetLogoutJob extends ParamJob<AccountSetEvent.LogoutRes>{

    public AccountSetLogoutJob(AccountSetEvent.LogoutArg mParam) {
        super(mParam);
    }

    @Override
    protected AccountSetEvent.LogoutRes doExecute(Object param) throws Throwable {
        AccountSetEvent.LogoutRes logoutRes = new AccountSetEvent.LogoutRes();
        RestInvoker.RestResult res = restLogout();
        logoutRes.fill(res);
        return logoutRes;
    }

    @Override
    protected void onPostExecuteNotCancelled(AccountSetEvent.LogoutRes logoutRes) {
        // A null or failed result leaves the session values as they were.
        if(logoutRes!=null && logoutRes.isSucc){
            SessionManager.getInstance().setCurrentEnterpriseId(-1);
            SessionManager.getInstance().setLoginParam(null);
            SessionManager.getInstance().setCompanyList(null);
        }
        super.onPostExecuteNotCancelled(logoutRes);
    }

    public static RestInvoker.RestResult restLogout() {
        // The broadcast below is sent whether or not this call succeeded.
        RestInvoker.RestResult logoutResult = LbRestMethodProxy.callMethodWithoutHandleException(ILogout.class, RestInvoker.getMethod(ILogout.class, "logout", null));
        Intent intent = new Intent();
        // The list is read here, before the success handler sets it to null. It must be
        // Serializable at runtime, or this cast throws.
        intent.putExtra("companyInfo", (Serializable) SessionManager.getInstance().getCompanyList());
        intent.setAction("com.selroria.account.logout");
        AppContext.getContext().sendBroadcast(intent);
        return logoutResult;
    }

    public interface ILogout {

        @GET("rs/casLogin/logout")
        @ServerName("CAS")
        Call<ResponseBody> logout();
    }
}
