/*
 * Submits changed attributes for several components in one POST to multiupdatecompInfo and reports
 * whether the call succeeded, with an error message when it did not.
 */
package com.selroria.mylubancommon.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.ModifyAttrEvent;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 修改属性
 */
public class ModifyAttrJob extends ParamJob {

    public ModifyAttrJob(ModifyAttrEvent.MultiModifyParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable{
        return modifyAttr(arg);
    }


    /**
     * 设置附加属性
     */
    protected ModifyAttrEvent modifyAttr(Object objectArg) throws Throwable {
        ModifyAttrEvent.MultiModifyParam param = (ModifyAttrEvent.MultiModifyParam) objectArg;
        // The response body is not read. Only the success flag, error message and
        // exception-handled flag of the REST result are used.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(ModifyAttr.class, RestInvoker.getMethod(ModifyAttr.class, "modifyMultiCompAttr", param), param);
        ModifyAttrEvent result = new ModifyAttrEvent();
        // Fields are set by hand here rather than through fill. A fixed fallback message replaces
        // a null or empty server error, so a failed result always carries error text.
        if (restResult.isSucc) {
            result.isSucc = true;
        } else {
            result.isSucc = false;
            if (restResult.errMsg == null || restResult.errMsg.isEmpty()) {
                result.errMsg = "提交失败";
            } else {
                result.errMsg = restResult.errMsg;
            }
        }
        // Copied after both branches, so the flag reaches the caller whether or not the call
        // succeeded.
        result.isExceptionHandled = restResult.isExceptionHandled;
        return result;
    }

    public interface ModifyAttr {
        /***
         * 设置附加属性
         */
        @POST("rs/sl/comp/multiupdatecompInfo")
        Call<ResponseBody> modifyMultiCompAttr(@Body ModifyAttrEvent.MultiModifyParam param) throws Exception;
    }
}
