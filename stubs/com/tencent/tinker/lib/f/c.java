// Stand-in for Tinker's patch retry settings (shrunk name lib.f.c): one instance; nothing is patched, so there is nothing to retry.
package com.tencent.tinker.lib.f;

import android.content.Context;

public class c {
    private static c instance;

    public static synchronized c a(Context context) {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    public void a(boolean enabled) {
    }
}
