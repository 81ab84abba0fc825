/*
 * Submits an attribute update for a single component and turns the REST outcome into a
 * ModifySingleAttrEvent. The event holds only a success flag, an error message and the
 * exception-handled flag, and the response body itself is never read.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.ModifySingleAttrEvent;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;

public class MultiAttrJob extends ParamJob {
    @Override
    protected Object doExecute(Object arg) throws Throwable
    {
        return modifyAttr(arg);
    }

    public MultiAttrJob(ModifySingleAttrEvent.SingleModifyParam2 arg)
    {
        super(arg);
    }

    /**
     * The argument must be a SingleModifyParam2, which is sent unchanged as the POST body through
     * callMethodV2.
     */
    protected ModifySingleAttrEvent modifyAttr(Object arg) throws Throwable
    {
        ModifySingleAttrEvent.SingleModifyParam2 param = (ModifySingleAttrEvent.SingleModifyParam2) arg;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(ModifySingleAttr.class,
                RestInvoker.getMethod(ModifySingleAttr.class, "modifySingleCompAttr", param), param);
        ModifySingleAttrEvent res = new ModifySingleAttrEvent();

        if(restResult.isSucc)
        {
            res.isSucc = true;
        }
        else
        {
            res.isSucc = false;
            // A null or empty server message is replaced with a fixed submission-failed text, so
            // every failure carries a message.
            if(restResult.errMsg!=null && !restResult.errMsg.isEmpty())
            {
                res.errMsg = restResult.errMsg;
            }
            else
            {
                res.errMsg = "提交失败";
            }
        }
        // Copied from the REST result on success and failure alike.
        res.isExceptionHandled = restResult.isExceptionHandled;

        return res;
    }

    public interface ModifySingleAttr
    {
        //提交属性修改接口
        @POST("rs/sl/comp/singleupdatecompInfo")
        Call<ResponseBody> modifySingleCompAttr(@retrofit2.http.Body ModifySingleAttrEvent.SingleModifyParam2 singleModifyParamList) throws Exception;
    }
}
