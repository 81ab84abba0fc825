/*
 * Fetches drawing lists from one of two endpoints, chosen by the runtime type of the job argument.
 * An Arg is posted to the construction-drawing list through Rest. A DeptArg has its inner
 * DeptParam posted to the project list through Rest2. Both static helpers can also be called
 * directly, and each returns a filled GetDwgFileListEvent.
 */
package com.selroria.drawings.job;

import com.selroria.drawings.jobparam.GetDwgFileListEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GetDwgFileListJob extends ParamJob {
    public GetDwgFileListJob(Object args) {
        super(args);
    }

    @Override
    protected Object doExecute(Object pVoid) throws Throwable {
        return queryFileList(pVoid);
    }

    protected GetDwgFileListEvent queryFileList(Object pVoid) throws Throwable {
        GetDwgFileListEvent event = new GetDwgFileListEvent();
        // Any other argument type, null included, skips both calls and returns a new event to
        // which fill was never applied.
        if (pVoid instanceof GetDwgFileListEvent.Arg) {
            event = queryFileListByArg((GetDwgFileListEvent.Arg)pVoid);
        } else if (pVoid instanceof GetDwgFileListEvent.DeptArg) {
            event = queryFileListByDept((GetDwgFileListEvent.DeptArg)pVoid);
        }
        return event;
    }

    public interface Rest {
        @POST("rs/pds/docinfos/listconstructiondrawing")
        Call<List<GetDwgFileListEvent.DwgInfo>> getDwgList(@Body GetDwgFileListEvent.Arg param) throws Exception;
    }

    public static GetDwgFileListEvent queryFileListByArg(final GetDwgFileListEvent.Arg arg) {
        final GetDwgFileListEvent event = new GetDwgFileListEvent();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getDwgList", arg), arg
        );
        event.fill(result);
        // dwgInfos is replaced by the server list only when the call succeeded and returned a
        // body; otherwise it keeps the new event's value.
        if (event.isSucc && (result != null && result.result != null)) {
            event.dwgInfos = (List<GetDwgFileListEvent.DwgInfo>)result.result;
        }
        return event;
    }

    public interface Rest2 {
        @POST("rs/pds/docinfos/project")
        Call<List<GetDwgFileListEvent.DwgInfo>> getDwgList(@Body GetDwgFileListEvent.DeptParam param) throws Exception;
    }
    public static GetDwgFileListEvent queryFileListByDept(GetDwgFileListEvent.DeptArg deptArg) {
        GetDwgFileListEvent.DeptParam param = deptArg.param;
        GetDwgFileListEvent event = new GetDwgFileListEvent();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethod(Rest2.class,
                RestInvoker.getMethod(Rest2.class, "getDwgList", param), param
        );
        event.fill(result);
        if (event.isSucc && (result != null && result.result != null)) {
            // Here the server list is appended to dwgInfos rather than assigned, so this needs the
            // new event's dwgInfos to already be a list.
            event.dwgInfos.addAll((List<GetDwgFileListEvent.DwgInfo>)result.result);
        }
        return event;
    }
}
