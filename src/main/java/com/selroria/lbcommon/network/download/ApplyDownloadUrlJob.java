/*
 * Fetches download metadata for a batch of file UUIDs by posting an Arg to the pdscommon
 * file-address endpoint declared in Rest. Run as a job, doExecute always uses version 0. The
 * static getDownloadUrl can also be called directly, as the download adapter does.
 */
package com.selroria.lbcommon.network.download;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lbcommon.network.download.ApplyDownloadUrlEvent.Arg;
import com.selroria.lbcommon.network.download.ApplyDownloadUrlEvent.Res;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.lang.reflect.Method;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class ApplyDownloadUrlJob extends ParamJob<Res> {

	public ApplyDownloadUrlJob(Arg param) {
		super(param);
	}

	@Override
	protected Res doExecute(Object param) throws Throwable {
		return getDownloadUrl((Arg) param, 0);
	}

	public static Res getDownloadUrl(Arg arg, int version) {
		Res res = new Res();

		Method method = RestInvoker.getMethodEx(Rest.class, "getDownloadURLs", arg.getClass());
		RestInvoker.RestResult rr = null;
		// Version 1 routes through callMethodV2, and every other value, including the 0 passed by
		// doExecute, takes callMethod.
		if(version != 1) {
			rr = LbRestMethodProxy.callMethod(Rest.class, method, arg);
		} else {
			rr = LbRestMethodProxy.callMethodV2(Rest.class, method, arg);
		}

		// fill takes the call's status into res, and fileInfoList is set only on success, so it
		// stays null after a failure.
		res.fill(rr);
		if (rr.isSucc) {
			res.fileInfoList = (List<FileMetaInfo>) rr.result;
		}
		return res;
	}

	public interface Rest {
		@ServerName("pdscommon")
		@POST("rs/fileaddress/downloadURLs")
		public Call<List<FileMetaInfo>> getDownloadURLs(@Body Arg arg);
	}
}
