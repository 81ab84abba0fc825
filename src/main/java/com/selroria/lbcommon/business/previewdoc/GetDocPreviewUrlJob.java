/*
 * Background job that posts a file's name and uuid to the viewUrl endpoint. It returns the preview
 * URL string in the result, or an error message when none comes back.
 */
package com.selroria.lbcommon.business.previewdoc;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GetDocPreviewUrlJob extends ParamJob<GetDocPreviewUrlEvent.GetDocPreviewUrlResult>{

	public GetDocPreviewUrlJob(Object arg) {
		super(arg);
	}


	/**
	 * This method is found by name through RestInvoker.getMethod and called through
	 * LbRestMethodProxy, so the name string passed in doExecute must match the declaration.
	 */
	public interface GetDocPreviewUrl {

		@ServerName("pdscommon")
		@POST("rs/fileaddress/viewUrl")
		Call<String> getTrendsFileViewUrl(@Body GetDocPreviewUrlEvent.TrendsViewInfo info) throws Exception;

	}

	@Override
	protected GetDocPreviewUrlEvent.GetDocPreviewUrlResult doExecute(Object arg) throws Throwable {

		GetDocPreviewUrlEvent.GetDocPreviewUrlArg previewArg = (GetDocPreviewUrlEvent.GetDocPreviewUrlArg)arg;

		GetDocPreviewUrlEvent.GetDocPreviewUrlResult docPreviewUrlResult = new GetDocPreviewUrlEvent.GetDocPreviewUrlResult();

		RestInvoker.RestResult restResult =
				LbRestMethodProxy.callMethod(GetDocPreviewUrl.class, RestInvoker.getMethod(GetDocPreviewUrl.class, "getTrendsFileViewUrl", previewArg.info), previewArg.info);

		// fill copies the call's status first; the URL or error message set below is added on top
		// of it.
		docPreviewUrlResult.fill(restResult);

		// The URL is set only when the call succeeded and returned a body; otherwise errMsg takes
		// the server's message, or the fixed fallback when that is null or empty.
		if (restResult.isSucc && restResult.result != null) {

			docPreviewUrlResult.docPreviewUrl = (String)restResult.result;

		} else {

			if (restResult.errMsg != null && !restResult.errMsg.isEmpty()) {
				docPreviewUrlResult.errMsg = restResult.errMsg;;
			} else {
				docPreviewUrlResult.errMsg = "获取资料预览地址失败";
			}
		}

		return docPreviewUrlResult;
	}
}
