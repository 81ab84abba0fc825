/*
 * Saves a component's remote custom attributes by posting the setting parameters to
 * revitUserAttrs. Only the call outcome is returned, because the response body is not read.
 */
package com.selroria.mylubancommon.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.CompInfoEvent;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class SaveAttrRemoteJob extends ParamJob {

    public SaveAttrRemoteJob(Object arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return saveAttrRemote(arg);
    }

    /**
     * 保存远程自定义件属性
     */
    protected CompInfoEvent.SaveAttrRemoteResult saveAttrRemote(Object objectArg) throws Throwable {

        CompInfoEvent.SaveAttrRemoteArg arg = (CompInfoEvent.SaveAttrRemoteArg) objectArg;
        CompInfoEvent.SaveAttrRemoteResult result = new CompInfoEvent.SaveAttrRemoteResult();

        Class<SaveAttrRemote> restClass = SaveAttrRemote.class;
        // Only arg.param is sent, as the request body. The same object is also passed to getMethod
        // for the lookup of setRevitUserAttrs.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(SaveAttrRemote.class, RestInvoker.getMethod(restClass, "setRevitUserAttrs", arg.param), arg.param);

        // fill alone sets the result, since there is no payload to copy on success.
        result.fill(restResult);

        return result;
    }

    public interface SaveAttrRemote{

        /**
         * 保存远程自定义件属性
         */
        @POST("rs/sl/comp/revitUserAttrs")
        Call<ResponseBody> setRevitUserAttrs(@Body CompInfoEvent.RevitUserAttrSettingParam param) throws Exception;
    }
}
