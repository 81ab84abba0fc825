/*
 * Adds or edits a friend through the "myluban" partner endpoints, chosen by the EditType in the
 * EditFriendEvent.Arg parameter. For ADD with a non-empty username and isCheckAccount set, the
 * username is Base64-encoded and checked first, and a failed check returns early with its error
 * and no add request. ADD converts the parameter before posting it, while EDIT sends it unchanged
 * with PUT. The event also records the type and whether a username was given.
 */
package com.selroria.libfriend.job;

import android.text.TextUtils;
import android.util.Base64;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libfriend.jobparam.EditFriendEvent;
import com.selroria.libfriend.ui.activity.EditFriendActivity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public class EditFriendJob extends ParamJob {

    public EditFriendJob(Object arg) {
        super(arg);
    }

    protected EditFriendEvent runEditFriend(Object arg) throws Throwable {
        EditFriendEvent response = new EditFriendEvent();
        EditFriendEvent.Arg editArg = (EditFriendEvent.Arg) arg;
        response.type = editArg.type;
        RestInvoker.RestResult responseBody = null;
        if (editArg.type == EditFriendActivity.EditType.ADD) {
            if (!TextUtils.isEmpty(editArg.param.friendUsername) && editArg.isCheckAccount) {
                // getBytes() uses the platform default charset. Base64.DEFAULT ends the output
                // with a newline and wraps long output, which is why the next line strips
                // whitespace before the value goes into a URL path.
                String base64Account = Base64.encodeToString(editArg.param.friendUsername.getBytes(), Base64.DEFAULT);
                // For example, "abc" encodes to "YWJj\n" and becomes "YWJj".
                base64Account = base64Account.replaceAll("[\\s*\t\n\r]", "");
                RestInvoker.RestResult accountCheckResponse = checkAccount(base64Account);
                if (!accountCheckResponse.isSucc) {
                    response.isSucc = false;
                    response.errMsg = accountCheckResponse.errMsg;
                    return response;
                }
            }
            // EditFriendEvent.convert turns the shared parameter into the AddFriendParam type that
            // addFriend takes.
            responseBody = RestUtil.callMethodForToken(AddFriendRest.class, RestInvoker.getMethod(AddFriendRest.class, "addFriend", EditFriendEvent.AddFriendParam.class), EditFriendEvent.convert(editArg.param));
        } else if (editArg.type == EditFriendActivity.EditType.EDIT) {
            responseBody = RestUtil.callMethodForToken(EditFriendRest.class, RestInvoker.getMethod(EditFriendRest.class, "editFriend", EditFriendEvent.EditFriendParam.class), editArg.param);
        }
        response.fill(responseBody);
        if (!response.isSucc) {
            response.errMsg = responseBody.errMsg;
        }
        // isPassportAdd is true only when the parameter carries a non-empty friendUsername, for
        // both ADD and EDIT.
        if (editArg.param != null && !TextUtils.isEmpty(editArg.param.friendUsername)) {
            response.isPassportAdd = true;
        } else {
            response.isPassportAdd = false;
        }
        return response;
    }

    /**
     * Static, so it can be called without creating a job. A call that succeeds but returns a null
     * result is turned into a failure, so isSucc being true means the result is non-null.
     */
    public static RestInvoker.RestResult checkAccount(String base64Account) {
        RestInvoker.RestResult response = RestUtil.callMethodForToken(CheckAccountRest.class, RestInvoker.getMethod(CheckAccountRest.class, "checkAccount", String.class), base64Account);
        if (response.isSucc && response.result == null) {
            response.isSucc = false;
        }
        return response;
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return runEditFriend(arg);
    }

    private interface CheckMobileRest {
        @ServerName("myluban")
        @GET("rest/partner/exist/{phone}/{friendId}")
        Call<Boolean> checkMobile(@Path("phone") String phone, @Path("friendId") Integer friendId) throws Exception;
    }

    public interface CheckAccountRest {
        @ServerName("myluban")
        @GET("rest/partner/exist/account/{account}")
        Call<String> checkAccount(@Path("account") String account) throws Exception;
    }

    public interface AddFriendRest {
        @ServerName("myluban")
        @POST("rest/partner/add")
        Call<Boolean> addFriend(@Body EditFriendEvent.AddFriendParam friendEvent) throws Exception;
    }

    public interface EditFriendRest {
        @ServerName("myluban")
        @PUT("rest/partner/update")
        Call<Boolean> editFriend(@Body EditFriendEvent.EditFriendParam friendEvent) throws Exception;
    }
}
