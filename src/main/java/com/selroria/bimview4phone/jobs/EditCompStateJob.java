/*
 * Applies a component state change in one job that makes up to two server calls. doExecute reads
 * the project id from whichever parameter type it was given. It treats the change as a delete when
 * the parameter has no stateUpdate, and as an add-or-edit otherwise. It then posts the state
 * update unless stateUnchanged is set. When timeChangeType is 2 and the state step has not failed,
 * it also sends the show-time flag for the project with a PUT.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.EditCompStateEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Adds, edits or deletes states of components given by name or by floor handles. timeChangeType
 * 2 means the "show time" switch was flipped, which is saved for the project after the states;
 * stateUnchanged skips the state update when only that switch changed.
 */
public class EditCompStateJob extends ParamJob {
    private final boolean isShowTime;
    private final int timeChangeType;
    private final boolean stateUnchanged;

    public EditCompStateJob(Object param, boolean isShowTime, int timeChangeType, boolean stateUnchanged) {
        super(param);
        this.isShowTime = isShowTime;
        this.timeChangeType = timeChangeType;
        this.stateUnchanged = stateUnchanged;
    }

    public interface Api {
        @POST("rs/bvm/compState/updateByCompname")
        Call<ResponseBody> updateByCompname(@Body EditCompStateEvent.CompStateByCompnameUpdateParam param) throws Exception;

        @POST("rs/bvm/compState/updateByHandle")
        Call<ResponseBody> updateByHandle(@Body EditCompStateEvent.CompStateByHandleUpdateParam param) throws Exception;

        @PUT("rs/bvm/compState/showTime/{ppid}/{showTime}")
        Call<ResponseBody> setShowTime(@Path("ppid") Integer ppid, @Path("showTime") Boolean showTime) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        EditCompStateEvent event = new EditCompStateEvent();
        Integer ppid;
        boolean delete;
        // Any parameter that is not a by-name update is cast as a by-handle update.
        if (param instanceof EditCompStateEvent.CompStateByCompnameUpdateParam) {
            EditCompStateEvent.CompStateByCompnameUpdateParam p = (EditCompStateEvent.CompStateByCompnameUpdateParam) param;
            ppid = p.ppid;
            delete = p.stateUpdate == null;
        } else {
            EditCompStateEvent.CompStateByHandleUpdateParam p = (EditCompStateEvent.CompStateByHandleUpdateParam) param;
            ppid = p.ppid;
            delete = p.stateUpdate == null;
        }
        // The event type is set before any call, so listeners see it even on failure.
        event.typeEvent = delete ? EditCompStateEvent.DELETE_EVENT : EditCompStateEvent.ADDOREDIT_EVENT;
        // Starting from success lets the show-time step run when the state update is skipped.
        event.isSucc = true;
        if (!stateUnchanged) {
            String method = param instanceof EditCompStateEvent.CompStateByCompnameUpdateParam ? "updateByCompname" : "updateByHandle";
            event.fill(LbRestMethodProxy.callMethodV2(Api.class, RestInvoker.getMethod(Api.class, method, param), param));
        }
        // A failed state update skips the show-time call.
        if (event.isSucc && timeChangeType == 2) {
            // ppid and isShowTime fill the two path segments of the PUT request.
            event.fill(LbRestMethodProxy.callMethodV2(Api.class,
                    RestInvoker.getMethodEx(Api.class, "setShowTime", Integer.class, Boolean.class), ppid, isShowTime));
        }
        return event;
    }
}
