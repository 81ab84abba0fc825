/*
 * Fetches every annotation of a document with a GET on docModifys/{coid}/{uuid}. doExecute only
 * unwraps the argument; the static reqDocMidifys does the request on the calling thread, which
 * lets InitPDFInfoJob reuse it directly.
 */
package com.selroria.lbcommon.business.previewpdf;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 获取文件所有批注信息
 */
public class GetDocModifysJob extends ParamJob<GetDocModifysEvent> {
    public GetDocModifysJob(Object arg) {
        super(arg);
    }

    public interface Rest{

        @ServerName("bimco")
        @GET("rs/co/docModifys/{coid}/{uuid}")
        Call<List<GetDocModifysEvent.CoDocModifyResult>> getDocModifys(@Path("coid") String coid, @Path("uuid") String uuid) throws Exception;

    }

    @Override
    protected GetDocModifysEvent doExecute(Object arg) throws Throwable {
        GetDocModifysEvent.Arg tempArg = (GetDocModifysEvent.Arg)arg;

        return reqDocMidifys(tempArg);
    }

    public static GetDocModifysEvent reqDocMidifys(GetDocModifysEvent.Arg arg){
        GetDocModifysEvent ret = new GetDocModifysEvent();
        // The parameter types come from the runtime classes of coid and uuid, so both must be
        // non-null or getClass throws before any request is made. Two Strings select
        // getDocModifys(String, String).
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethodEx(
                Rest.class, "getDocModifys", arg.coid.getClass(), arg.uuid.getClass()), arg.coid, arg.uuid);

        ret.fill(restResult);
        // result is cast only on success; a failed call leaves result null, with the status copied
        // by fill.
        if (ret.isSucc){
            ret.result = (List<GetDocModifysEvent.CoDocModifyResult>) restResult.result;
        }
        return ret;
    }
}
