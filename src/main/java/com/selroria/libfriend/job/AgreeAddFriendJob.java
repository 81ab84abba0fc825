/*
 * Accepts a friend invitation in a background job. doExecute takes the job parameter as a String
 * message id, sends it as the path segment of a PUT to the "myluban" inviteAgree endpoint, and
 * wraps the REST outcome in an AgreeAddFriendResult.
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

public class AgreeAddFriendJob extends ParamJob {

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return runAgreeAddFriend(param);
    }

    public AgreeAddFriendJob(Object param) {
        super(param);
    }

    protected FriendRequestOperateEnity.AgreeAddFriendResult runAgreeAddFriend(Object param) throws Throwable {
        FriendRequestOperateEnity.AgreeAddFriendResult result = new FriendRequestOperateEnity.AgreeAddFriendResult();
        // A parameter of any other type fails here with ClassCastException before any request is
        // sent.
        String messageId = (String) param;
        // The name string and String.class must match the agreeAddFriend declaration in Rest
        // below.
        RestInvoker.RestResult responseBody = LbRestMethodProxy.callMLWebMethod(Rest.class, RestInvoker.getMethodEx(Rest.class, "agreeAddFriend", String.class), messageId);
        result.fill(responseBody);
        return result;
    }

    public interface Rest {
        @ServerName("myluban")
        @PUT("rest/message/inviteAgree/{messageId}")
        Call<Object> agreeAddFriend(@Path("messageId") String messageId) throws Exception;
    }
}
