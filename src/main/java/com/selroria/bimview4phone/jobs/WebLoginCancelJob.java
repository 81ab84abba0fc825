/*
 * Cancels a pending QR-code web login. The token passed to the constructor is placed in the path
 * of a GET to the myluban server, sent through callMLWebMethod, and the REST outcome is filled
 * into a WebLoginCancelResult.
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
 * 取消登陆Job
 *
 */
public class WebLoginCancelJob extends ParamJob {

    public interface WebLoginCancel {
        @ServerName("myluban") @GET("rest/qrcodelogin/qrcode/cancle/{token}") Call<Boolean> webLoginCancel(@Path("token") String token) throws Exception;
    }

    @Override
    protected Object doExecute(Object o) throws Throwable {
        return cancelWebLogin(o);
    }

    public WebLoginCancelJob(Object data) {
        super(data);
    }

    /**
     * The input must be a String token. It is used both in the method lookup and as the only call
     * argument. The response is declared as Boolean, and the result holds whatever fill copies
     * from the REST result.
     */
    protected WebLoginEntity.WebLoginCancelResult cancelWebLogin(Object object) throws Throwable {
        WebLoginEntity.WebLoginCancelResult webLoginCancelResult = new WebLoginEntity.WebLoginCancelResult();

        String token = (String) object;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLWebMethod(WebLoginCancel.class,
                RestInvoker.getMethod(WebLoginCancel.class, "webLoginCancel", token), token);
        webLoginCancelResult.fill(restResult);
        return webLoginCancelResult;
    }
}
