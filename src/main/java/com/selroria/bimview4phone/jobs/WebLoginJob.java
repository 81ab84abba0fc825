/*
 * Reports a scanned web login QR code to the myluban server. The token goes into the path of a GET
 * whose response is declared as a String, and the outcome is filled into a WebLoginResult.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.WebLoginEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * WEB登陆手机端Job
 *
 */
public class WebLoginJob extends ParamJob {

    public interface MyLubanWebLogin {
        @ServerName("myluban") @GET("rest/qrcodelogin/qrcode/qrshare/{token}/5") Call<String> webLogin(
                @Path("token") String token) throws Exception;
    }

    @Override
    protected Object doExecute(Object o) throws Throwable {
        return webLogin2(o);
    }

    public WebLoginJob(String params) {
        super(params);
    }

    /**
     * The input must be a String token. It is copied into the result only on success, so a failed
     * result does not carry it. The fixed trailing path segment is sent unchanged on every call.
     */
    protected WebLoginEntity.WebLoginResult webLogin2(Object object) throws Throwable {
        WebLoginEntity.WebLoginResult webLoginResult = new WebLoginEntity.WebLoginResult();

        String token = (String) object;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLWebMethod(MyLubanWebLogin.class,
                RestInvoker.getMethod(MyLubanWebLogin.class, "webLogin", token),
                token);
        webLoginResult.fill(restResult);
        if (webLoginResult.isSucc) {
            webLoginResult.token = token;
        }
        return webLoginResult;
    }
}
