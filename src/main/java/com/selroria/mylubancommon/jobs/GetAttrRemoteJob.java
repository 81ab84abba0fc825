/*
 * Fetches the remote custom attributes of a component for a given ppid and project type with a GET
 * request, and wraps them in a GetAttrRemoteResult.
 */
package com.selroria.mylubancommon.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.CompInfoEvent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class GetAttrRemoteJob extends ParamJob {

    public GetAttrRemoteJob(Object arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getAttr(arg);
    }

    /**
     * 获取远程自定义件属性
     */
    protected CompInfoEvent.GetAttrRemoteResult getAttr(Object objectArg) throws Throwable {

        CompInfoEvent.GetAttrRemoteArg arg = (CompInfoEvent.GetAttrRemoteArg) objectArg;
        CompInfoEvent.GetAttrRemoteResult result = new CompInfoEvent.GetAttrRemoteResult();

        Class<GetAttrRemote> restClass = GetAttrRemote.class;
        // The method is looked up by the runtime classes of ppid and projtype, so these must be
        // Integer and String to match getRevitUserAttrs. A null value in either one fails at
        // getClass().
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(restClass, RestInvoker.getMethodEx(restClass, "getRevitUserAttrs", arg.ppid.getClass(), arg.projtype.getClass()), arg.ppid, arg.projtype);

        // fill copies the common outcome. The typed payload is cast only when the call succeeded;
        // otherwise attrRemote stays unset.
        result.fill(restResult);
        if (restResult.isSucc) {
            result.attrRemote = (CompInfoEvent.RevitUserAttrRemote) restResult.result;
        }

        return result;
    }

    public interface GetAttrRemote {

        /**
         * 获取远程自定义件属性
         */
        @GET("rs/sl/comp/revitUserAttrs/{ppid}/{projtype}")
        Call<CompInfoEvent.RevitUserAttrRemote> getRevitUserAttrs(@Path("ppid") Integer fppid, @Path("projtype") String projtype) throws Exception;
    }
}
