/*
 * Requests upload addresses from the pdscommon upload endpoint declared in Rest, either run as a
 * ParamJob or through the static getUploadUrl that LbUploadAdapter calls.
 */
package com.selroria.lbcommon.network.upload;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lbcommon.network.upload.ApplyUploadUrlEvent.Arg;
import com.selroria.lbcommon.network.upload.ApplyUploadUrlEvent.Res;
import com.selroria.lbcommon.network.upload.ApplyUploadUrlEvent.UploadAddress;
import com.selroria.lbcommon.network.upload.ApplyUploadUrlEvent.UploadInfo;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class ApplyUploadUrlJob extends ParamJob<Res> {

	public ApplyUploadUrlJob(Arg param) {
		super(param);
	}

	@Override
	protected Res doExecute(Object param) throws Throwable {
		return getUploadUrl((Arg) param);
	}

	public static Res getUploadUrl(Arg arg) {
        Res res = new Res();
        // Only arg.lstFile is sent, so the request body is the bare list of UploadInfo rather than
        // the Arg wrapper, matching the Rest signature looked up with List.class.
        RestInvoker.RestResult rr = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getUploadUrl", List.class), arg.lstFile);

        // lstUploadAddr is set only on success, so callers see null after a failed call.
        res.fill(rr);
        if (rr.isSucc) {
            res.lstUploadAddr = (List<UploadAddress>) rr.result;
        }

		return res;
	}

	public interface Rest {
		@ServerName("pdscommon")
		@POST("rs/file/upload")
		Call<List<UploadAddress>> getUploadUrl(@Body List<UploadInfo> lstFile);
	}
}
