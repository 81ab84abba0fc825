/*
 * Adds, deletes or renames a user tag through three REST interfaces, chosen by the operaType of an
 * OperaLableEvent.Arg. The returned OperaLableEvent carries the original argument. After a
 * successful add, the job calls GetTagListJob.fetchTagList(true), puts the refreshed tag list in
 * the result, and takes the new tag's id from the add response. Each path ends with fill copying
 * the REST status into the event, except when the refresh after an add fails.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetTagListEvent;
import com.selroria.bimview4phone.events.OperaLableEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public class OperaLableJob extends ParamJob
{
    @Override
    protected Object doExecute(Object arg) throws Throwable
    {
        return operateLabel(arg);
    }

    public OperaLableJob(Object arg)
    {
        super(arg);
    }

    protected OperaLableEvent operateLabel(Object arg) throws Throwable
    {
        OperaLableEvent.Arg operaArg = (OperaLableEvent.Arg) arg;
        OperaLableEvent res = new OperaLableEvent();
        res.arg = operaArg;

        // Starts as an empty RestResult, so an unknown operaType reaches fill with it unchanged.
        RestInvoker.RestResult result = new RestInvoker.RestResult();

        switch (operaArg.operaType)
        {
            case OperaLableEvent.ADD_LABLE:
                {
                    // The tag name is sent as a raw text/plain UTF-8 body rather than as an
                    // object.
                    RequestBody body = RequestBody.create(MediaType.parse("text/plain;charset=utf-8"),operaArg.tagInfo.tagName);
                    result = LbRestMethodProxy.callMethodV2(Rest1.class,
                            RestInvoker.getMethod(Rest1.class, "addTag", RequestBody.class), body);
                    if (result.isSucc)
                    {
                        // The refresh runs only if the add succeeded. If the refresh fails, its
                        // error is returned and the add's own status and id are not recorded,
                        // although the tag was created.
                        GetTagListEvent res2 = GetTagListJob.fetchTagList(true);
                        if (!res2.isSucc)
                        {
                            res.fill(res2);
                            return res;
                        }
                        //重新获取tagList
                        res.result = res2.result;
                    }

                }
                break;
            case OperaLableEvent.DELETE_LABLE:
                {
                    // Delete sends only the tag id as a path segment and has no body.
                    result = LbRestMethodProxy.callMethodV2(Rest2.class,
                            RestInvoker.getMethod(Rest2.class, "removeTag", operaArg.tagInfo.tagId), operaArg.tagInfo.tagId);
                }
                break;
            case OperaLableEvent.EDIT_LABLE:
                {
                    RequestBody body = RequestBody.create(MediaType.parse("text/plain;charset=utf-8"),operaArg.tagInfo.tagName);
                    // getMethodEx receives tagId's runtime class and RequestBody as the parameter
                    // types, which match renameTag's String and RequestBody when tagId is a
                    // String.
                    result = LbRestMethodProxy.callMethodV2(Rest3.class,
                            RestInvoker.getMethodEx(Rest3.class, "renameTag", operaArg.tagInfo.tagId.getClass(), RequestBody.class),
                            operaArg.tagInfo.tagId, body);
                }
                break;
            default:
                break;
        }
        res.fill(result);
        //label返回的是一个id
        if(operaArg.operaType == OperaLableEvent.ADD_LABLE && res.isSucc){
            res.addTagId = (String) result.result;
        }

        return res;
    }

    public interface Rest1
    {
        @ServerName("LBBV")
        @POST("rs/bvm/tag")
        Call<String> addTag(@retrofit2.http.Body RequestBody tagName) throws Exception;
    }

    public interface Rest3
    {
        @ServerName("LBBV")
        @PUT("rs/bvm/tag/{tagId}")
        Call<ResponseBody> renameTag(@retrofit2.http.Path("tagId") String tagId, @retrofit2.http.Body RequestBody tagName) throws Exception;
    }

    public interface Rest2
    {
        @ServerName("LBBV")
        @DELETE("rs/bvm/tag/{tagId}")
        Call<ResponseBody> removeTag(@retrofit2.http.Path("tagId") String tagId) throws Exception;
    }
}
