// Stand-in for Tinker's patch library loader (shrunk name lib.a.a_2): no patch is ever installed, so no library is loaded from one.
package com.tencent.tinker.lib.a;

import android.content.Context;

public class a_2 {
    public static boolean a(Context context, String relativePath, String libName) {
        return false;
    }
}
