/*
 * Saves a patrol log record by posting an RsLogCoParam and returns a SavePatrolCoEvent filled from
 * the REST status. The static saveRsLog does the work, so callers can use it without running the
 * job. doExecute only casts its argument and delegates.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.libmodulebridge.events.SavePatrolCoEvent;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;

public class SavePatrolCoJob extends ParamJob
{
    /**
     * The constructor passes a null argument up, while saveRecord casts whatever argument
     * doExecute receives to RsLogCoParam.
     */
    protected SavePatrolCoJob()
    {
        super(null);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable
    {
        return saveRecord(arg);
    }

    protected SavePatrolCoEvent saveRecord(Object arg) throws Throwable
    {
        SavePatrolCoEvent.RsLogCoParam getParam = (SavePatrolCoEvent.RsLogCoParam) arg;
        return saveRsLog(getParam);
    }

    public static SavePatrolCoEvent saveRsLog(SavePatrolCoEvent.RsLogCoParam param)
    {
        SavePatrolCoEvent result = new SavePatrolCoEvent();
        // The response body is ignored, so only the status copied by fill reaches the caller.
        final RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "saveRsLogCo", param), param);
        result.fill(restResult);

        return result;
    }


    public interface Rest {
        @ServerName("LBBV")
        @POST("rs/bvm/routinginspectionlog/rslogsco")
        Call<ResponseBody> saveRsLogCo(@retrofit2.http.Body SavePatrolCoEvent.RsLogCoParam param) throws Exception;
    }
}
