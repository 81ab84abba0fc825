/*
 * Follows or unfollows a set of departments by POSTing SetAttentionParam as the body, then reports
 * the request status together with the requested flag. IMineServiceImpl.createSetAttentionJob
 * builds it.
 */
package com.selroria.mine.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mine.events.MineAttentionEvent;
import com.selroria.mylubancommon.events.LibMineCommonEvent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 关注或取消关注项目部
 */
public class SetAttentionDeptJob extends ParamJob<LibMineCommonEvent.SetAttentionDeptResult> {

    public SetAttentionDeptJob(MineAttentionEvent.SetAttentionParam param) {
        super(param);
    }

    @Override
    protected LibMineCommonEvent.SetAttentionDeptResult doExecute(Object param) throws Throwable {
        // The constructor accepts only SetAttentionParam, so this cast holds for jobs built
        // through it.
        MineAttentionEvent.SetAttentionParam arg = (MineAttentionEvent.SetAttentionParam) param;
        RestInvoker.RestResult res = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "attentionDepartment", arg), arg);
        LibMineCommonEvent.SetAttentionDeptResult result = new LibMineCommonEvent.SetAttentionDeptResult();
        result.fill(res);
        // Set even when the call failed: it echoes what was asked, not the server's state, so
        // receivers check isSucc before trusting it.
        result.isAttention = arg.attention;
        return result;
    }

    public interface Rest {
        @POST("rs/bvm/attentionDepartment/attentionDepartment")
        Call<Object> attentionDepartment(@Body MineAttentionEvent.SetAttentionParam param);
    }
}
