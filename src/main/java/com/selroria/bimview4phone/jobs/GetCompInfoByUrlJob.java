/*
 * Fetches the key/value list of a scanned code by type and id, and indexes it by key into
 * qrCodeMaps. The static getQRCodeInfoByUrl does all the work, so it can be called outside the job
 * runner; doExecute only casts its argument and delegates.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetQRCodeInfoByUrlEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Resolves a scanned share code (1 component, 2 patrol point, 3 materials) to its key/value pairs.
 */
public class GetCompInfoByUrlJob extends ParamJob {
    public GetCompInfoByUrlJob(GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlArg arg) {
        super(arg);
    }

    public interface Api {
        @GET("rs/bvm/qrcode/{type}/{id}")
        Call<List<GetQRCodeInfoByUrlEvent.QRCodeInfo>> getQrCodeInfo(@Path("type") Integer type, @Path("id") String id) throws Exception;
    }

    public static GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlResult getQRCodeInfoByUrl(GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlArg arg) {
        GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlResult res = new GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlResult();
        // id and type are copied before the call, so even a failed result says which code it
        // answers.
        res.id = arg.id;
        res.type = arg.type;
        // getMethodEx picks the Retrofit method by its exact parameter types, Integer then String,
        // and the two values fill the {type} and {id} path segments.
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethodEx(Api.class, "getQrCodeInfo", Integer.class, String.class), arg.type, arg.id);
        res.fill(result);
        if (result.isSucc && result.result != null) {
            res.qrCodeInfos = (List<GetQRCodeInfoByUrlEvent.QRCodeInfo>) result.result;
            for (GetQRCodeInfoByUrlEvent.QRCodeInfo info : res.qrCodeInfos) {
                // put replaces an earlier value, so a key that appears twice keeps its later value
                // in the map, while qrCodeInfos still holds both entries.
                res.qrCodeMaps.put(info.key, info.value);
            }
        }
        return res;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return getQRCodeInfoByUrl((GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlArg) param);
    }
}
