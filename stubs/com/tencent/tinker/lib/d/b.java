// Stand-in for Tinker's patch reporter (shrunk name lib.d.b): results go straight to the result service, so it reports nothing itself.
package com.tencent.tinker.lib.d;

import android.content.Context;

public class b {
    public b(Context context) {
    }
}
