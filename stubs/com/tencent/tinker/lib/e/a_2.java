// Stand-in for Tinker's Tinker instance (shrunk name lib.e.a_2): holds what install gave it; no patch is ever loaded.
package com.tencent.tinker.lib.e;

import android.content.Context;

import com.tencent.tinker.lib.service.DefaultTinkerResultService;

public class a_2 {
    private static a_2 instance;
    Class<? extends DefaultTinkerResultService> resultService;

    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    // Whether a patch was loaded at start-up.
    public boolean l() {
        return false;
    }
}
