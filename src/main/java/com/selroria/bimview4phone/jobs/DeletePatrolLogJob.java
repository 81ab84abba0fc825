/*
 * Deletes one patrol log by id and returns a DeletePatrolLogEvent that holds only the outcome of
 * the call.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Path;

/**
 * 删除巡检日志
 */
public class DeletePatrolLogJob extends ParamJob {

    public DeletePatrolLogJob(String logId) {
        super(logId);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        PatrolEntity.DeletePatrolLogEvent event = new PatrolEntity.DeletePatrolLogEvent();
        // The event does not carry the log id, so a listener must remember which log it asked to
        // delete.
        event.fill(LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "deleteRsLog", String.class), param));
        return event;
    }

    public interface Rest {
        /**
         * Retrofit places the id in the {id} segment of the path, and the call goes to the server
         * named LBBV.
         */
        @ServerName("LBBV")
        @DELETE("rs/bvm/routinginspectionlog/rslog/{id}")
        Call<ResponseBody> deleteRsLog(@Path("id") String id) throws Exception;
    }
}
