/*
 * Authorizes a pending QR-code web login by posting an AuthorizeInfo body to the myluban server
 * through callMLWebMethod and filling the outcome into a WebLoginConfirmResult.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.WebLoginEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 确认登陆Job
 *
 */
public class WebLoginConfirmJob extends ParamJob {

    public interface WebLoginConfirm {
        @ServerName("myluban") @POST("rest/qrcodelogin/qrcode/authorize") Call<Boolean> webLoginConfirm(@Body WebLoginEntity.AuthorizeInfo authorizeInfo) throws Exception;
    }

    @Override
    protected Object doExecute(Object o) throws Throwable {
        return confirmWebLogin(o);
    }

    public WebLoginConfirmJob(WebLoginEntity.AuthorizeInfo param) {
        super(param);
    }

    /**
     * The input must be the AuthorizeInfo given to the constructor, and it is sent unchanged as
     * the body. The job goes through callMLWebMethod, as the cancel and scan jobs do for their
     * myluban endpoints, rather than through callMethodV2.
     */
    protected WebLoginEntity.WebLoginConfirmResult confirmWebLogin(Object object) throws Throwable {
        WebLoginEntity.AuthorizeInfo authorizeInfo = (WebLoginEntity.AuthorizeInfo) object;
        WebLoginEntity.WebLoginConfirmResult webLoginConfirmResult = new WebLoginEntity.WebLoginConfirmResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLWebMethod(WebLoginConfirm.class,
                RestInvoker.getMethod(WebLoginConfirm.class, "webLoginConfirm", authorizeInfo), authorizeInfo);
        webLoginConfirmResult.fill(restResult);
        return webLoginConfirmResult;
    }
}
