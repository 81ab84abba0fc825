/*
 * Queued job that asks the server for the online chat page address with a parameterless GET and
 * returns it in a result whose status comes from the REST call.
 */
package com.selroria.mine.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mine.events.IMCCWebChatEvent;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 获取在线客服的聊天页地址
 */
public class GetIMCCWebChatAddressJob extends ParamJob<IMCCWebChatEvent.GetIMCCWebChatAddressResult> {

    public GetIMCCWebChatAddressJob(Object param) {
        super(param);
    }

    @Override
    protected IMCCWebChatEvent.GetIMCCWebChatAddressResult doExecute(Object param) throws Throwable {
        // The Rest method is looked up by its name string, so the string must match
        // getWebChatAddress exactly.
        RestInvoker.RestResult res = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getWebChatAddress", (Class<?>) null));
        IMCCWebChatEvent.GetIMCCWebChatAddressResult result = new IMCCWebChatEvent.GetIMCCWebChatAddressResult();
        result.fill(res);
        if (result.isSucc) {
            // address stays null when the call failed, so callers check isSucc first.
            result.address = (String) res.result;
        }
        return result;
    }

    public interface Rest {
        @GET("rs/imcc/webChatAddress")
        Call<String> getWebChatAddress();
    }
}
