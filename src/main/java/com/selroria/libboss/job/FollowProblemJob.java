/*
 * Follows or unfollows a problem record on the boss server. The job path casts its parameter to
 * FollowProblemEvent.Arg and hands it to the static followProblem, which can also be called
 * directly, and coid, markerid and follow all travel as URL path segments of one POST.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.events.FollowProblemEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.LibBossCommonEvent;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 关注或取消随手拍
 */
public class FollowProblemJob extends ParamJob {

    public FollowProblemJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return requestFollow(param);
    }

    protected LibBossCommonEvent.FollowProblemResult requestFollow(Object param) throws Throwable {
        return followProblem((FollowProblemEvent.Arg) param);
    }

    /**
     * Static, so it can run without a job instance; arg is dereferenced directly and must not be
     * null.
     */
    public static LibBossCommonEvent.FollowProblemResult followProblem(FollowProblemEvent.Arg arg) {
        LibBossCommonEvent.FollowProblemResult result = new LibBossCommonEvent.FollowProblemResult();
        RestInvoker.RestResult invokerResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "follow", String.class, Integer.class, Boolean.class),
                arg.coid,
                arg.markerid,
                arg.follow);
        result.fill(invokerResult);

        // The requested follow state and the jump flag are copied back only on success, so after a
        // failure isFollow and jump keep the defaults of a new FollowProblemResult and do not
        // reflect the server state.
        if (result.isSucc) {
            result.isFollow = arg.follow;
            result.jump = arg.jump;
        }

        return result;
    }

    public interface Rest {
        @ServerName("boss")
        @POST("rs/problem/follow/{coid}/{markerid}/{follow}")
        Call<ResponseBody> follow(@Path("coid") String coid,
                                  @Path("markerid") Integer markerid,
                                  @Path("follow") Boolean follow);
    }
}
