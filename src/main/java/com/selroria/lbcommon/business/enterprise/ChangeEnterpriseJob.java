/*
 * Switches the signed-in user to another enterprise by calling the CAS changeEnterprise endpoint,
 * then copies the returned auth codes, names, deploy type and server time into the SessionManager
 * singleton. doExecute runs the static restChangeEnterprise with UI notification on, wraps the
 * result in an event, and records the new enterprise id only on success. restChangeEnterprise can
 * also be called on its own; on success with notifyUI set it broadcasts an enterprise-changed
 * intent carrying the id.
 */
package com.selroria.lbcommon.business.enterprise;

import android.content.Intent;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class ChangeEnterpriseJob extends ParamJob<ChangeEnterpriseEvent> {
    public ChangeEnterpriseJob(int enterpriseId) {
        super(enterpriseId);
    }

    @Override
    protected ChangeEnterpriseEvent doExecute(Object param) {
        // The int given to the constructor comes back here boxed, so the cast to Integer matches
        // what was stored.
        Integer eid = (Integer) param;
        ChangeEnterpriseEvent event = new ChangeEnterpriseEvent();
        RestInvoker.RestResult result = restChangeEnterprise(eid, true);

        event.fill(result);

        if (result.isSucc) {
            // The current id changes only after the server accepted the switch, so a failed call
            // keeps the previous enterprise. The broadcast in restChangeEnterprise has already
            // gone out before this line runs.
            SessionManager.getInstance().setCurrentEnterpriseId(eid.intValue());
        }

        return event;
    }

    public static RestInvoker.RestResult restChangeEnterprise(Integer epid, boolean notifyUI) {
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "changeEnterprise", epid), epid);
        if (result.isSucc) {

            ChangeEnterpriseEvent.PdsLoginResult res = (ChangeEnterpriseEvent.PdsLoginResult) result.result;
            if (res != null) {
                // Role, names, deploy type and time are stored only when authCodes is present; a
                // response without it leaves all of them unchanged.
                if (res.authCodes != null) {
                    // authCodes is a semicolon-separated string; for example "A;B;A" becomes the
                    // set {A, B}, because the HashSet drops the duplicate.
                    String[] authCodes = res.authCodes.split(";");
                    Set<String> authCodeSet = new HashSet<>(Arrays.asList(authCodes));
                    SessionManager.getInstance().setAuthCodes(authCodeSet);

                    SessionManager.getInstance().setRoleName(res.roleName);
                    SessionManager.getInstance().setRealname(res.realname);
                    SessionManager.getInstance().setUsername(res.username);
                    SessionManager.getInstance().setDeployType(res.deployType);
                    // sessionManager保存本地时间和服务器时间
                    if (res.systemCurrentTime != null) {
                        // Local clock and server time are captured together so their offset can be
                        // worked out later. Both keep their old values when the server sends no
                        // time.
                        SessionManager.getInstance().setLocalTimeMillis(Calendar.getInstance().getTimeInMillis());
                        SessionManager.getInstance().setServerTime(res.systemCurrentTime.longValue());
                    }
                }
            }

            if (notifyUI) {
                Intent intent = new Intent();
                intent.setAction("com.selroria.enterprise.changed");
                intent.putExtra("eid", epid);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().sendBroadcast(intent);
            }
        }

        return result;
    }

    /**
     * The server name "CAS" is the key under which SessionManager.setCasServerAddress registers
     * the address.
     */
    public interface Rest {
        @ServerName("CAS")
        @GET("rs/casLogin/changeEnterprise/{epid}")
        Call<ChangeEnterpriseEvent.PdsLoginResult> changeEnterprise(@Path("epid") Integer epid);
    }
}
