/*
 * Submits a changed attribute for a single component in one POST to singleupdatecompInfo and
 * reports only success or failure, with an error message on failure.
 */
package com.selroria.mylubancommon.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.ModifySingleAttrEvent;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 修改属性
 */
public class ModifySingleAttrJob extends ParamJob {

    public ModifySingleAttrJob(ModifySingleAttrEvent.SingleModifyParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return modifySingleAttr(arg);
    }


    /**
     * 设置附加属性
     */
    protected ModifySingleAttrEvent modifySingleAttr(Object objectArg) throws Throwable {
        ModifySingleAttrEvent.SingleModifyParam param = (ModifySingleAttrEvent.SingleModifyParam) objectArg;
        // The REST method is looked up from the parameter object, and the response body is
        // discarded. Only the outcome fields of the REST result matter.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(ModifySingleAttr.class, RestInvoker.getMethod(ModifySingleAttr.class, "modifySingleCompAttr", param), param);
        ModifySingleAttrEvent result = new ModifySingleAttrEvent();
        if (restResult.isSucc) {
            result.isSucc = true;
        } else {
            result.isSucc = false;
            // A null or empty server message is replaced by the fixed fallback text, so a failed
            // event never reaches the caller without an error message.
            if (restResult.errMsg == null || restResult.errMsg.isEmpty()) {
                result.errMsg = "提交失败";
            } else {
                result.errMsg = restResult.errMsg;
            }
        }
        // Set after both branches, so the proxy's exception-handled flag is passed on for success
        // and failure alike.
        result.isExceptionHandled = restResult.isExceptionHandled;
        return result;
    }

    public interface ModifySingleAttr {
        /***
         * 设置属性
         */
        @POST("rs/sl/comp/singleupdatecompInfo")
        Call<ResponseBody> modifySingleCompAttr(@Body ModifySingleAttrEvent.SingleModifyParam param) throws Exception;
    }
}
