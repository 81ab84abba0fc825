/*
 * Combines two requests into one result. The first request fetches the component handle for the
 * floor and component named in the argument. The second fetches the QdDim list, and it runs only
 * when needQdDim is set and the first request succeeded. Each response goes through the result's
 * fill before its payload is copied, and a payload is copied only when its own isSucc is true.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ComLocationEvent;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

public class HandleAndQdDimJob extends ParamJob{
    public HandleAndQdDimJob(ConsumptionEntity.GetHandleAndQdDimArg arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object object) throws Throwable {
        return getHandleAndQdDim(object);
    }

    protected ConsumptionEntity.GetHandleAndQdDimResult getHandleAndQdDim(final Object arg) throws Throwable {
        // Cast back to the type the constructor accepts; the job is only meant to be built with a
        // GetHandleAndQdDimArg.
        ConsumptionEntity.GetHandleAndQdDimArg castArg = (ConsumptionEntity.GetHandleAndQdDimArg) arg;
        ConsumptionEntity.GetHandleAndQdDimResult getHandleAndQdDimResult = new ConsumptionEntity.GetHandleAndQdDimResult();
        RestInvoker.RestResult result = GetCompHandleJob.fetchCompHandle(castArg.compHandleArg);
        getHandleAndQdDimResult.fill(result);
        if (result.isSucc) {
            // The floor and class are taken from the request argument rather than the response,
            // and only after a successful handle request.
            getHandleAndQdDimResult.compHandleResult = (ComLocationEvent.CompHandleResult) result.result;
            getHandleAndQdDimResult.floor = castArg.compHandleArg.floorCompname.floor;
            // Only the first component's compClass is used; an empty compNames list throws
            // IndexOutOfBoundsException here.
            getHandleAndQdDimResult.compClass = castArg.compHandleArg.floorCompname.compNames.get(0).compClass;
            // Nested inside the success branch, so a failed handle request leaves both
            // compHandleResult and qdDimList unset.
            if (castArg.needQdDim) {
                ConsumptionEntity.GetQdDimResult getQdDimResult = GetTjQdDimJob.fetchQdDim(castArg.qdDimArg);
                getHandleAndQdDimResult.fill(getQdDimResult);
                if (getQdDimResult.isSucc) {
                    getHandleAndQdDimResult.qdDimList = getQdDimResult.qdDimList;
                }
            }
        }
        return getHandleAndQdDimResult;
    }
}
