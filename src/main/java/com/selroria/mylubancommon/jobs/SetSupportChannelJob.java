/*
 * Reports to the server whether this device should use a vendor push channel. doSetSupportChannel
 * picks a platform value from the constructor flag and the device maker and sends it as a path
 * segment of a GET through LbRestMethodProxy. fill then copies the REST outcome into a
 * SetSupportChannelResult. The job argument is null and is not used.
 */
package com.selroria.mylubancommon.jobs;

import android.os.Build;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.PushEntity;

import java.util.Arrays;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 向云提交厂商弹性通道安装标记
 */

public class SetSupportChannelJob extends ParamJob {

    public interface SetSupportChannel {
        @GET("rs/userInfo/pushPlatform/{pushPlatform}")
        @ServerName("pdscommon")
        Call<ResponseBody> setSupportChannel(@Path("pushPlatform") Integer pushPlatform) throws Exception;
    }

    /**
     * 当前已实现的支持弹性通道的厂商
     */
    private static final String[] supportedChannels = {"xiaomi", "huawei", "meizu"};
    /**
     * Set once by the constructor. Besides Build.MANUFACTURER, it is the only input to the value
     * sent.
     */
    private boolean supportEnabled;


    /**
     * 设置推送厂商弹性通道
     * @param enablingSupport true 启用，false 关闭
     */
    public SetSupportChannelJob(boolean enablingSupport) {
        super(null);
        supportEnabled = enablingSupport;
    }

    protected PushEntity.SetSupportChannelResult doSetSupportChannel(Object param) throws Throwable {
        PushEntity.SetSupportChannelResult result = new PushEntity.SetSupportChannelResult();
        // Lowercased to match the lowercase entries of supportedChannels. For example, "Xiaomi"
        // becomes "xiaomi" and matches.
        String deviceManufacturer = Build.MANUFACTURER.toLowerCase();
        // Stays 0 when support is disabled or the maker is not listed. The request is sent in
        // every case, so disabling is reported to the server too.
        int supportPlatform = 0;

        if (supportEnabled && Arrays.asList(supportedChannels).contains(deviceManufacturer)) {
            supportPlatform = 2;
        }
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethod(SetSupportChannel.class,
                RestInvoker.getMethod(SetSupportChannel.class, "setSupportChannel", supportPlatform), supportPlatform);
        result.fill(restResult);

        return result;
    }

    @Override
    protected Object doExecute(Object eventArg) throws Throwable {
        return doSetSupportChannel(eventArg);
    }

}
