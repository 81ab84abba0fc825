/*
 * Declines a contact invitation with a PUT to rest/message/inviteRefuse/{messageId} on the myluban
 * server. The job parameter must be the message id as a String. The response body is ignored, and
 * only the call status comes back in a RefuseAddFriendResult.
 */
package com.selroria.libfriend.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libfriend.jobparam.FriendRequestOperateEnity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * <p>拒绝添加好友的任务</p>
 */

public class RefuseAddFriendJob extends ParamJob {
	public interface Rest {
		@ServerName("myluban")
		@PUT("rest/message/inviteRefuse/{messageId}")
		Call<Object> refuseAddFriend(@Path("messageId") String messageId) throws Exception;
	}

	public RefuseAddFriendJob(Object param) {
		super(param);
	}

	@Override
	protected Object doExecute(final Object param) throws Throwable {
		return doRefuseAddFriend(param);
	}

	protected FriendRequestOperateEnity.RefuseAddFriendResult doRefuseAddFriend(final Object param) throws Throwable {
		FriendRequestOperateEnity.RefuseAddFriendResult result = new FriendRequestOperateEnity.RefuseAddFriendResult();
		// A parameter of any other type fails here with ClassCastException.
		String messageId = (String) param;
		RestInvoker.RestResult rr = LbRestMethodProxy.callMLWebMethod(Rest.class, RestInvoker.<Rest>getMethodEx(Rest
				.class, "refuseAddFriend", String.class), messageId);
		result.fill(rr);
		return result;
	}
}
