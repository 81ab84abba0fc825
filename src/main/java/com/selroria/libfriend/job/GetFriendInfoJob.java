/*
 * Fetches one contact's details by friendId with a GET to rest/partner/get/{friendId} on the
 * myluban server through RestUtil.callMethodForToken, and wraps the outcome in a
 * GetFriendInfoEvent. doExecute expects a FriendInfoParam. On success, the returned FriendInfo
 * gets the caller's friendHeadUrl as its iconUrl.
 */
package com.selroria.libfriend.job;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libfriend.jobparam.GetFriendInfoEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class GetFriendInfoJob extends ParamJob {
	public interface Rest {
		@ServerName("myluban")
		@GET("rest/partner/get/{friendId}")
		Call<GetFriendInfoEvent.FriendInfo> getFriendInfo(@Path("friendId") Integer friendId) throws Exception;
	}

	public GetFriendInfoJob(Object param) {
		super(param);
	}

	@Override
	protected Object doExecute(final Object param) throws Throwable {
		return queryFriendInfo(param);
	}

	protected GetFriendInfoEvent queryFriendInfo(final Object param) throws Throwable {
		GetFriendInfoEvent event = new GetFriendInfoEvent();
		GetFriendInfoEvent.FriendInfoParam p = (GetFriendInfoEvent.FriendInfoParam) param;
		RestInvoker.RestResult rr = RestUtil.callMethodForToken(Rest.class, RestInvoker.<Rest>getMethodEx(Rest.class,
				"getFriendInfo", Integer.class), p.friendId);
		event.fill(rr);
		if (event.isSucc) {
			GetFriendInfoEvent.FriendInfo friendInfo = (GetFriendInfoEvent.FriendInfo) rr.result;
			if (null != friendInfo) {
				// This overwrites any iconUrl the server sent; a null body leaves event.result
				// null while isSucc stays true.
				friendInfo.iconUrl = p.friendHeadUrl;
			}
			event.result = friendInfo;
		}
		return event;
	}
}
