/*
 * Fetches the file information of a user's head icon with a GET to the pdscommon server, with the
 * username filling the path. doExecute runs the same static getHeadIcon that callers can also use
 * directly. res is filled from the REST result, and data is set only when the call succeeded;
 * otherwise it stays null.
 */
package com.selroria.lbcommon.ui.usericon;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Gets the download information of a user's head icon.
 */
public class GetHeadIconJob extends ParamJob<PortraitDownloadResult> {

    public GetHeadIconJob(PortraitDownloadResult.UsernameParam param) {
        super(param);
    }

    @Override
    protected PortraitDownloadResult doExecute(Object param) {
        return getHeadIcon((PortraitDownloadResult.UsernameParam) param);
    }

    public static PortraitDownloadResult getHeadIcon(PortraitDownloadResult.UsernameParam param) {
        PortraitDownloadResult res = new PortraitDownloadResult();
        // The name and String parameter given here must match getPortraitInfo as declared in Rest.
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getPortraitInfo", String.class), param.username);
        res.fill(result);
        if (result.isSucc) {
            res.data = (FileMetaInfo) result.result;
        }
        return res;
    }

    public interface Rest {
        @ServerName("pdscommon")
        @GET("rs/userInfo/portraitInfo/{username}")
        Call<FileMetaInfo> getPortraitInfo(@Path("username") String username);
    }
}
