/*
 * Posts a FriendRequestListParam to rest/message/list on the myluban server and hands back the
 * response bean in a FriendRequestListResult. Nothing is cached. The bean is set only when the
 * call succeeds, and it may still be null then.
 */
package com.selroria.libfriend.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libfriend.jobparam.FriendRequestListEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * <p>获取联系人请求列表的任务</p>
 */

public class GetFriendRequestListJob extends ParamJob {
	public interface Rest {
		@ServerName("myluban")
		@POST("rest/message/list")
		Call<FriendRequestListEvent.FriendRequestListBean> getFriendRequestList(@Body FriendRequestListEvent
																						.FriendRequestListParam param)
				throws Exception;
	}

	public GetFriendRequestListJob(Object param) {
		super(param);
	}

	@Override
	protected Object doExecute(final Object param) throws Throwable {
		return queryFriendRequestList(param);
	}

	protected FriendRequestListEvent.FriendRequestListResult queryFriendRequestList(final Object param) throws
			Throwable {
		FriendRequestListEvent.FriendRequestListParam p = (FriendRequestListEvent.FriendRequestListParam) param;
		FriendRequestListEvent.FriendRequestListResult result = new FriendRequestListEvent.FriendRequestListResult();
		// The method is looked up by name and by the FriendRequestListParam type, so it must match
		// the Rest interface.
		RestInvoker.RestResult rr = LbRestMethodProxy.callMLWebMethod(Rest.class, RestInvoker.<Rest>getMethod(Rest
				.class, "getFriendRequestList", FriendRequestListEvent.FriendRequestListParam.class), p);
		result.fill(rr);
		if (result.isSucc) {
			result.friendRequestListBean = (FriendRequestListEvent.FriendRequestListBean) rr.result;
		}
		return result;
	}
}
