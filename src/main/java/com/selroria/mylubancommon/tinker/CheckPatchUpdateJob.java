/*
 * Asks the pdscommon server which patches exist for a client version and picks the newest one that
 * fits. The static fetchPatchUpdate does the work, so PatchDownloadJob can call it directly;
 * doExecute only casts its parameter and forwards it. The chosen version goes into
 * CheckPatchUpdateResult.fileVersion. That field stays unset when the server returns no list, and
 * becomes an empty string when no entry matches.
 */
package com.selroria.mylubancommon.tinker;

import android.text.TextUtils;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class CheckPatchUpdateJob extends ParamJob{

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return checkPatchUpdate(param);
    }

    /**
     * RestInvoker.getMethod looks this method up by the string "checkPatchUpdate", so the name and
     * that string must stay equal.
     */
    public interface CheckPatchUpdate {
        @ServerName("pdscommon")
        @POST("rs/common/clientupdate/checkPatchUpdate")
        Call<List<PatchEntity.PatchInfo>> checkPatchUpdate(@Body PatchEntity.CheckPatchUpdateArg checkPatchUpdateArg) throws Exception;
    }

    protected PatchEntity.CheckPatchUpdateResult checkPatchUpdate(Object arg0) throws Throwable {
        return fetchPatchUpdate((PatchEntity.CheckPatchUpdateArg) arg0);
    }

    protected CheckPatchUpdateJob() {
        super(null);
    }

    public static PatchEntity.CheckPatchUpdateResult fetchPatchUpdate(PatchEntity.CheckPatchUpdateArg arg) {
        PatchEntity.CheckPatchUpdateResult result = new PatchEntity.CheckPatchUpdateResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(CheckPatchUpdate.class,
                RestInvoker.getMethod(CheckPatchUpdate.class,"checkPatchUpdate", arg), arg);
        result.fill(restResult);
        if(result.isSucc) {
            ArrayList<PatchEntity.PatchInfo> patchInfoList = (ArrayList<PatchEntity.PatchInfo>)restResult.result;
            if(patchInfoList != null && !patchInfoList.isEmpty()) {
                String[] localStrArr = arg.version.split("\\.");
                String patchVer = "";
                String patchVerTail = "";
                for(PatchEntity.PatchInfo patchInfo : patchInfoList) {
                    if(!TextUtils.isEmpty(patchInfo.fileVersion) && patchInfo.fileVersion.contains(".")) {
                        String[] tempStrArr = patchInfo.fileVersion.split("\\.");
                        //只处理4段的情况
                        if (tempStrArr.length != 4) {
                            continue;
                        }
                        //只有1、2、3段全部一致才进行比较
                        if (tempStrArr[0].equals(localStrArr[0]) && tempStrArr[1].equals(localStrArr[1]) && tempStrArr[2].equals(localStrArr[2])) {
                            // An empty patchVerTail means no candidate has been taken yet. Only a
                            // strictly larger tail replaces the current one, so among equal
                            // versions the first is kept. Once a second candidate is compared, a
                            // non-numeric fourth segment makes Integer.parseInt throw
                            // NumberFormatException out of the method.
                            if (patchVerTail.equals("")) {
                                patchVerTail = tempStrArr[3];
                                patchVer = patchInfo.fileVersion;
                            } else {
                                //比较最后一段版本号
                                if (Integer.parseInt(tempStrArr[3]) > Integer.parseInt(patchVerTail)) {
                                    patchVerTail = tempStrArr[3];
                                    patchVer = patchInfo.fileVersion;
                                }
                            }
                        }
                    }
                }
                result.fileVersion = patchVer;
            }
        }
        return result;
    }
}
