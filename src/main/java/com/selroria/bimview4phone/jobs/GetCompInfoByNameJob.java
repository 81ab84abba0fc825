/*
 * Sends the name-search request of a GetCompInfoByNameParam to the compInfo endpoint and turns the
 * CompDetailWrap answer into display groups through CompInfoHelper. The wrap's singleCompnent flag
 * picks the builder: one component is built with a CompInfoLocalParam of false and the searched
 * name, otherwise the multi-component node is built. fill runs on every path, but single, uuid,
 * attrTmplList and the groups are set only on a successful, non-null answer.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.helper.CompInfoHelper;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.CompInfoEvent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Loads the attributes of the components found by name: one component's own groups, or the
 * attributes shared by several (values that differ show as "*多种*").
 */
public class GetCompInfoByNameJob extends ParamJob {
    public GetCompInfoByNameJob(CompInfoEvent.GetCompInfoByNameParam param) {
        super(param);
    }

    public interface Api {
        @POST("rs/bvm/compnameSearch/compInfo")
        Call<CompInfoEvent.CompDetailWrap> getCompInfo(@Body CompInfoEvent.CompInfoByNameParam param) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        CompInfoEvent.GetCompInfoByNameParam arg = (CompInfoEvent.GetCompInfoByNameParam) param;
        CompInfoEvent.GetCompInfoByNameResult res = new CompInfoEvent.GetCompInfoByNameResult();
        // Only compnameResultParam goes to the server; compName stays local and is used just when
        // the single-component groups are built.
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethod(Api.class, "getCompInfo", arg.compnameResultParam), arg.compnameResultParam);
        res.fill(result);
        if (result.isSucc && result.result != null) {
            CompInfoEvent.CompDetailWrap wrap = (CompInfoEvent.CompDetailWrap) result.result;
            res.single = wrap.singleCompnent;
            res.uuid = wrap.uuid;
            // A single flag with a null singleComp falls through to the multi branch, which runs
            // only when mutilComp is present; with neither, attrTmplList and result stay unset.
            if (wrap.singleCompnent && wrap.singleComp != null) {
                res.attrTmplList = wrap.singleComp.attrTmplList;
                res.result = CompInfoHelper.buildCompInfoEntities(wrap.singleComp, new CompInfoEvent.CompInfoLocalParam(false, arg.compName));
            } else if (wrap.mutilComp != null) {
                // attrMultiNode may be null; then attrTmplList becomes null and the null node is
                // still handed to buildMultiCompInfoEntities.
                res.attrTmplList = wrap.mutilComp.attrMultiNode == null ? null : wrap.mutilComp.attrMultiNode.attrTmplList;
                res.result = CompInfoHelper.buildMultiCompInfoEntities(wrap.mutilComp.attrMultiNode);
            }
        }
        return res;
    }
}
