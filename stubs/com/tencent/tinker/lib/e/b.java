// Stand-in for Tinker's installer (shrunk name lib.e.b). It installs nothing, so a received patch is reported
// to the registered result service as not applied.
package com.tencent.tinker.lib.e;

import android.content.Context;

import com.tencent.tinker.lib.c.f;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.loader.TinkerRuntimeException;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

public class b {

    public static void a(DefaultApplicationLike applicationLike, com.tencent.tinker.lib.d.a_2 loadReporter,
            com.tencent.tinker.lib.d.b patchReporter, com.tencent.tinker.lib.b.a_2 listener,
            Class<? extends DefaultTinkerResultService> resultService, f upgradePatch) {
        a_2.a(applicationLike.getApplication()).resultService = resultService;
    }

    /**
     * Applies no patch: the result service is called directly with a failed result, where Tinker
     * starts a patch service instead.
     */
    public static void a(Context context, String patchPath) {
        Class<? extends DefaultTinkerResultService> service = a_2.a(context).resultService;
        if (service == null) {
            return;
        }
        com.tencent.tinker.lib.service.a_2 result = new com.tencent.tinker.lib.service.a_2();
        result.a = false;
        result.b = patchPath;
        try {
            service.newInstance().a(result);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new TinkerRuntimeException("cannot create result service: " + e);
        }
    }
}
