/*
 * Fetches the departments the user follows with a GET and wraps them in a result. The fetch lives
 * in a package-level static method so GetMineAttentionJob can run it synchronously inside its own
 * job; the job's parameter is not used.
 */
package com.selroria.mine.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mine.events.MineAttentionEvent;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 获取关注的项目部
 */
public class GetMineAttentionDeptJob extends ParamJob<MineAttentionEvent.MineAttentionDeptResult> {

    public GetMineAttentionDeptJob(Object param) {
        super(param);
    }

    @Override
    protected MineAttentionEvent.MineAttentionDeptResult doExecute(Object param) throws Throwable {
        return fetchDepts();
    }

    /**
     * Runs on the calling thread; on failure mineAttentionDeptList stays null, so callers must
     * check isSucc or null before reading it.
     */
    static MineAttentionEvent.MineAttentionDeptResult fetchDepts() {
        RestInvoker.RestResult res = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getAttentionDepartments", (Class<?>) null));
        MineAttentionEvent.MineAttentionDeptResult result = new MineAttentionEvent.MineAttentionDeptResult();
        result.fill(res);
        if (result.isSucc) {
            // Unchecked cast that relies on the proxy having parsed the body into the list type
            // declared by the Rest method.
            result.mineAttentionDeptList = (List<MineAttentionEvent.MineAttentionDept>) res.result;
        }
        return result;
    }

    public interface Rest {
        @GET("rs/bvm/attentionDepartment/getAttentionDepartments")
        Call<List<MineAttentionEvent.MineAttentionDept>> getAttentionDepartments();
    }
}
