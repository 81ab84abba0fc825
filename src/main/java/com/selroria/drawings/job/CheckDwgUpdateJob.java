/*
 * Asks the server which construction drawings have changed and packages the answer into a
 * CheckDwgUpdateEvent. The job path casts its argument to the event's Param and passes it to the
 * static applyCheckUpdate, which callers can also use directly with an event of their own. That
 * method posts the param through Rest, copies the call outcome into the event, and on success
 * rebuilds the event's cacheServer keyed by docId.
 */
package com.selroria.drawings.job;

import com.selroria.drawings.jobparam.CheckDwgUpdateEvent;
import com.selroria.drawings.jobparam.GetDwgFileListEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class CheckDwgUpdateJob extends ParamJob {
    public CheckDwgUpdateJob(Object arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return queryCheckUpdate(arg);
    }

    protected CheckDwgUpdateEvent queryCheckUpdate(Object arg) throws Throwable {
        final CheckDwgUpdateEvent event = new CheckDwgUpdateEvent();
        final CheckDwgUpdateEvent.Param param = (CheckDwgUpdateEvent.Param)arg;
        return applyCheckUpdate(param, event);
    }

    public static CheckDwgUpdateEvent applyCheckUpdate(final CheckDwgUpdateEvent.Param param, final CheckDwgUpdateEvent event) {
        final RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Rest.class,
            RestInvoker.getMethod(Rest.class, "checkUpdate", param), param
        );
        event.fill(result);
        if (event.isSucc) {
            event.result = (List<GetDwgFileListEvent.DwgInfo>)result.result;
            // Clearing first stops entries from an earlier check on a reused event from surviving;
            // a docId that repeats keeps the DwgInfo put last.
            event.cacheServer.clear();
            if (!event.result.isEmpty()) {
                for (GetDwgFileListEvent.DwgInfo info : event.result) {
                    event.cacheServer.put(info.docId, info);
                }
            }
        } else {
            // On failure the event gets a fixed message, overwriting any errMsg already on it.
            event.errMsg = "检查更新失败！";
        }
        return event;
    }

    public interface Rest {
        @POST("rs/pds/docinfos/constructiondrawing")
        Call<List<GetDwgFileListEvent.DwgInfo>> checkUpdate(@Body CheckDwgUpdateEvent.Param param) throws Exception;
    }
}
