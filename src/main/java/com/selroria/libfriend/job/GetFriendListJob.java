/*
 * Posts a FriendListParam to rest/partner/list on the myluban server and returns the
 * FriendListBean inside a FriendListResult. On success with a non-empty content list, all of
 * FriendListCache is replaced by that content. A failed call, a null bean or empty content leaves
 * the cache as it was.
 */
package com.selroria.libfriend.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libfriend.cache.FriendListCache;
import com.selroria.libfriend.jobparam.FriendListEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GetFriendListJob extends ParamJob {
	public interface Rest {
		@ServerName("myluban")
		@POST("rest/partner/list")
		Call<FriendListEvent.FriendListBean> getFriendList(@Body FriendListEvent.FriendListParam param) throws
				Exception;
	}

	public GetFriendListJob(Object param) {
		super(param);
	}

	@Override
	protected Object doExecute(final Object param) throws Throwable {
		return queryFriendList(param);
	}

	protected FriendListEvent.FriendListResult queryFriendList(final Object param) throws Throwable {
		FriendListEvent.FriendListParam params = (FriendListEvent.FriendListParam) param;
		FriendListEvent.FriendListResult result = new FriendListEvent.FriendListResult();
		// getMethod looks up getFriendList by name and parameter type, so the Rest interface
		// signature must stay in step with this call.
		RestInvoker.RestResult rr = LbRestMethodProxy.callMLWebMethod(Rest.class, RestInvoker.<Rest>getMethod(Rest
				.class, "getFriendList", FriendListEvent.FriendListParam.class), params);
		result.fill(rr);
		if (result.isSucc) {
			result.friendListBean = (FriendListEvent.FriendListBean) rr.result;
			// Because replacement needs non-empty content, an empty response never clears the
			// cached friends.
			if (null != result.friendListBean && null != result.friendListBean.content && !result.friendListBean
					.content.isEmpty()) {
				FriendListCache.getInstance().replaceFriends(result.friendListBean.content);
			}
		}
		return result;
	}
}
