/*
 * Marks messages as read by sending their ids as the body of a PUT to rest/message/readStatus on
 * the myluban server. The parameter is cast unchecked to List<String>. The response body is
 * ignored, and only the call status comes back in a ReviseReadStatusResult.
 */
package com.selroria.libfriend.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libfriend.jobparam.FriendRequestOperateEnity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;

/**
 * <p>修改阅读状态的任务</p>
 */

public class ReviseReadStatusJob extends ParamJob {
	public interface Rest {
		@ServerName("myluban")
		@PUT("rest/message/readStatus")
		Call<Object> reviseReadStatus(@Body List<String> readStatusIds) throws Exception;
	}

	public ReviseReadStatusJob(Object param) {
		super(param);
	}

	@Override
	protected Object doExecute(final Object param) throws Throwable {
		return doReviseReadStatus(param);
	}

	protected FriendRequestOperateEnity.ReviseReadStatusResult doReviseReadStatus(final Object param) throws Throwable {
		FriendRequestOperateEnity.ReviseReadStatusResult result = new FriendRequestOperateEnity.ReviseReadStatusResult();
		List<String> readStatusIds = (List<String>) param;
		RestInvoker.RestResult rr = LbRestMethodProxy.callMLWebMethod(Rest.class, RestInvoker.<Rest>getMethodEx(Rest
				.class, "reviseReadStatus", List.class), readStatusIds);
		result.fill(rr);
		return result;
	}
}
