/*
 * Removes friend-request messages in bulk. The job parameter is a list of message ids that is
 * posted as the request body to the "myluban" messages endpoint, and the REST outcome is wrapped
 * in a DeleteFriendRequestResult.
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
import retrofit2.http.POST;

public class DeleteFriendReqestJob extends ParamJob {

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return runDeleteFriendRequest(param);
    }

    public DeleteFriendReqestJob(Object param) {
        super(param);
    }

    protected FriendRequestOperateEnity.DeleteFriendRequestResult runDeleteFriendRequest(Object param) throws Throwable {
        FriendRequestOperateEnity.DeleteFriendRequestResult result = new FriendRequestOperateEnity.DeleteFriendRequestResult();
        // The cast is unchecked: at runtime only the List type is verified, not that its elements
        // are Strings.
        List<String> messageIds = (List<String>) param;
        // The raw List.class matches the erased parameter type of deleteFriendRequest, so the
        // method can be resolved even though it is declared with List<String>.
        RestInvoker.RestResult responseBody = LbRestMethodProxy.callMLWebMethod(Rest.class, RestInvoker.getMethodEx(Rest.class, "deleteFriendRequest", List.class), messageIds);
        result.fill(responseBody);
        return result;
    }

    public interface Rest {
        @ServerName("myluban")
        @POST("rest/message/messages")
        Call<Object> deleteFriendRequest(@Body List<String> messageIds) throws Exception;
    }
}
