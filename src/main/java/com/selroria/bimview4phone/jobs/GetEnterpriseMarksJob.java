/*
 * Reads the current enterprise id from SessionManager, fetches the marks from the LBBV server with
 * a parameterless GET, and on success stores the list in the RsMarkCache singleton under that id.
 * The returned result gets the raw outcome through fill and the marks on success.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.cache.RsMarkCache;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Loads the patrol marks of the current enterprise into RsMarkCache (offline patrols use them).
 */
public class GetEnterpriseMarksJob extends ParamJob {

    public GetEnterpriseMarksJob(Object arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        // The id is read before the request, so the marks are cached under the enterprise that was
        // current when the job started, even if the session changes while the call runs.
        int enterpriseId = SessionManager.getInstance().getCurrentEnterpriseId();
        PatrolEntity.GetEnterpriseMarksResult result = new PatrolEntity.GetEnterpriseMarksResult();
        RestInvoker.RestResult rest = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "listMarks"));
        result.fill(rest);
        if (rest.isSucc) {
            result.marks = (List<PatrolEntity.RSMarkVoBase>) rest.result;
            RsMarkCache.getInstance().put(enterpriseId, result.marks);
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBBV")
        @GET("rs/bvm/routinginspectionmark/marks")
        Call<List<PatrolEntity.RSMarkVoBase>> listMarks() throws Exception;
    }
}
