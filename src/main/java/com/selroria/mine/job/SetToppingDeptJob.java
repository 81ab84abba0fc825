/*
 * Pins or unpins followed departments by POSTing SetToppingParam as the body, returning the
 * request status and the requested topping flag; it has the same shape as SetAttentionDeptJob with
 * a different endpoint and result type.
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
 * 置顶或取消置顶关注的项目部
 */
public class SetToppingDeptJob extends ParamJob<LibMineCommonEvent.SetToppingDeptResult> {

    public SetToppingDeptJob(MineAttentionEvent.SetToppingParam param) {
        super(param);
    }

    @Override
    protected LibMineCommonEvent.SetToppingDeptResult doExecute(Object param) throws Throwable {
        // The constructor accepts only SetToppingParam, so this cast holds for jobs built through
        // it.
        MineAttentionEvent.SetToppingParam arg = (MineAttentionEvent.SetToppingParam) param;
        RestInvoker.RestResult res = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "toppingDept", arg), arg);
        LibMineCommonEvent.SetToppingDeptResult result = new LibMineCommonEvent.SetToppingDeptResult();
        result.fill(res);
        // Echoes the requested state even on failure; check isSucc before updating a department's
        // pinned state.
        result.isTop = arg.topping;
        return result;
    }

    public interface Rest {
        @POST("rs/bvm/deptTopping/toppingDept")
        Call<Object> toppingDept(@Body MineAttentionEvent.SetToppingParam param);
    }
}
