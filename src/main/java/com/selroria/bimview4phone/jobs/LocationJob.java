/*
 * Posts a LocationParam to the department search endpoint and returns a LocationResult that
 * carries the REST status and, on success, the returned DynamicGroup.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.libmodulebridge.events.LocationEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;

import retrofit2.Call;
import retrofit2.http.POST;

public class LocationJob extends ParamJob
{
    @Override
    protected Object doExecute(Object arg) throws Throwable
    {
        return locate(arg);
    }

    public interface GetLocation
    {
        @POST("rs/bvm/projectinfo/searchDepartment")
        Call<Common.DynamicGroup> getDeptInfoByLocation(@retrofit2.http.Body LocationEvent.LocationParam locationParam) throws Exception;
    }

    public LocationJob(LocationEvent.LocationParam arg)
    {
        super(arg);
    }

    /**
     * The job argument must be the LocationParam given to the constructor. fill copies the REST
     * outcome first. dynamicGroup is set only on success and is left unset on failure.
     */
    protected LocationEvent.LocationResult locate(Object arg) throws Throwable
    {
        LocationEvent.LocationParam param = (LocationEvent.LocationParam) arg;

        LocationEvent.LocationResult result =new LocationEvent.LocationResult();

        RestInvoker.RestResult res = LbRestMethodProxy.callMethod(GetLocation.class,
                RestInvoker.getMethod(GetLocation.class, "getDeptInfoByLocation", param), param);
        result.fill(res);
        if(res.isSucc)
        {
        	result.dynamicGroup = (Common.DynamicGroup) res.result;
        }

        return result;
    }
}
