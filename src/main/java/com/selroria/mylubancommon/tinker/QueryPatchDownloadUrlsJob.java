/*
 * Asks the pdscommon server for a patch's downloadable files and picks the one for the requested
 * version. The static fetchPatchDownloadUrls does the work so that PatchDownloadJob can call it in
 * sequence; doExecute casts its parameter and forwards it.
 */
package com.selroria.mylubancommon.tinker;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class QueryPatchDownloadUrlsJob extends ParamJob {

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return queryPatchDownloadUrls(param);
    }

    /**
     * RestInvoker.getMethod finds this method by the string "queryPatchDownloadUrls", so the name
     * and that string must stay equal.
     */
    public interface QueryPatchDownloadUrls {
        @ServerName("pdscommon")
        @POST("rs/common/clientupdate/queryPatchDownloadUrls")
        Call<PatchEntity.PatchDownloadInfo> queryPatchDownloadUrls(@Body PatchEntity.QueryPatchDownloadUrlsArg queryPatchDownloadUrlsArg) throws Exception;
    }

    protected PatchEntity.QueryPatchDownloadUrlsResult queryPatchDownloadUrls(Object arg0) throws Throwable {
        return fetchPatchDownloadUrls((PatchEntity.QueryPatchDownloadUrlsArg) arg0);
    }

    /**
     * downloadInfo keeps the whole response whenever the call succeeds. patchFileInfo gets the
     * first entry whose fileVersion equals arg.fileVersion and whose URL list is non-empty, and
     * entries after a match are not examined. If no entry qualifies, patchFileInfo stays null,
     * which PatchDownloadJob treats as no patch found. An entry with a null fileVersion makes
     * equals throw NullPointerException.
     */
    public static PatchEntity.QueryPatchDownloadUrlsResult fetchPatchDownloadUrls(PatchEntity.QueryPatchDownloadUrlsArg arg) {
        PatchEntity.QueryPatchDownloadUrlsResult result = new PatchEntity.QueryPatchDownloadUrlsResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(QueryPatchDownloadUrls.class,
                RestInvoker.getMethod(QueryPatchDownloadUrls.class, "queryPatchDownloadUrls", arg), arg);
        result.fill(restResult);
        if (result.isSucc) {
            PatchEntity.PatchDownloadInfo patchDownloadInfo = (PatchEntity.PatchDownloadInfo)restResult.result;
            result.downloadInfo = patchDownloadInfo;
            if(patchDownloadInfo != null && patchDownloadInfo.patchFileInfoList != null && !patchDownloadInfo.patchFileInfoList.isEmpty()) {
                for (PatchEntity.PatchFileInfo patchFileInfo : patchDownloadInfo.patchFileInfoList) {
                    if(patchFileInfo.fileVersion.equals(arg.fileVersion)) {
                        if(patchFileInfo.downloadURLList != null && !patchFileInfo.downloadURLList.isEmpty()) {
                            result.patchFileInfo = patchFileInfo;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    protected QueryPatchDownloadUrlsJob() {
        super(null);
    }
}
