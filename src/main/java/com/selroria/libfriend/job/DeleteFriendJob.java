/*
 * Deletes a friend relation. The job parameter, an Integer partner id, becomes the path segment of
 * a DELETE on the "myluban" partner endpoint, sent through RestUtil.callMethodForToken, and the
 * outcome is filled into a DeleteFriendEvent.
 */
package com.selroria.libfriend.job;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libfriend.jobparam.DeleteFriendEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Path;

public class DeleteFriendJob extends ParamJob {

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return runDeleteFriend(arg);
    }

    public DeleteFriendJob(Object arg) {
        super(arg);
    }

    protected DeleteFriendEvent runDeleteFriend(Object arg) throws Throwable {
        DeleteFriendEvent response = new DeleteFriendEvent();
        // Unboxing needs a non-null Integer: null throws NullPointerException and any other type
        // throws ClassCastException.
        int partnerId = (Integer) arg;
        // Integer.class, not int.class, matches the boxed parameter of delFriend.
        RestInvoker.RestResult responseBody = RestUtil.callMethodForToken(Rest.class, RestInvoker.getMethodEx(Rest.class, "delFriend", Integer.class), partnerId);
        response.fill(responseBody);
        return response;
    }

    public interface Rest {
        @ServerName("myluban")
        @DELETE("rest/partner/delete/{friendId}")
        Call<Boolean> delFriend(@Path("friendId") Integer friendId) throws Exception;
    }
}
