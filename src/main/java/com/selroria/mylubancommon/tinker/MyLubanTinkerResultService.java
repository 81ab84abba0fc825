/*
 * Handles a patch result object. It logs the result and reports an upgrade record on the main
 * thread. When the result's a flag is true, it stores the pending patch version in AppPrefs,
 * clears it in TinkerManager, and hands the file named by result.b to the inherited a method.
 */
package com.selroria.mylubancommon.tinker;

import android.text.TextUtils;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.commondata.MyLubanBugLog;
import com.selroria.mylubancommon.util.AppPrefs;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;

import java.io.File;

public class MyLubanTinkerResultService extends DefaultTinkerResultService {

    @Override
    public void a(final com.tencent.tinker.lib.service.a_2 result) {
        if (result == null) {
            Logger.log("Tinker","patch result == null");
            return;
        }

        // Because the work is posted, the logging, reporting and preference updates run later on
        // the main thread, usually after the file step below has already run on the calling
        // thread. TinkerManager.getPatchVersion() is read at that later time.
        AppContext.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.log("Tinker","" + result.toString());
                // The order is report, then persist, then clear: the record carries the pending
                // version, AppPrefs keeps it only when non-empty, and clearing last keeps both
                // from seeing "". On failure the pending version is left in place.
                if (result.a) {
                    Logger.log("Tinker","加载补丁成功，重启应用后生效");
                    TinkerManager.reportUpgradeRecord(new MyLubanBugLog.PatchUpgradeRecord("", TinkerManager.getPatchVersion(),
                            "end", true, "加载补丁成功，重启应用后生效 \n" + result.toString()));
                    if(!TextUtils.isEmpty(TinkerManager.getPatchVersion()))
                        AppPrefs.setPatchVersion(TinkerManager.getPatchVersion());
                    TinkerManager.setPatchVersion("");
                } else {
                    Logger.log("Tinker","加载补丁失败，请查看错误信息");
                    TinkerManager.reportUpgradeRecord(new MyLubanBugLog.PatchUpgradeRecord("", TinkerManager.getPatchVersion(),
                            "end", false, "加载补丁失败，请查看错误信息 \n" + result.toString()));
                }
            }
        });
        // remove the raw patch file once the patch was applied
        if (result.a) {
            File file = new File(result.b);
            a(file);
        }
    }


}
