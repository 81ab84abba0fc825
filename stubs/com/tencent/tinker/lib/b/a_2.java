// Stand-in for Tinker's patch listener (shrunk name lib.b.a_2): lib.e.b takes every received patch, so it checks nothing.
package com.tencent.tinker.lib.b;

import android.content.Context;

public class a_2 {
    public a_2(Context context) {
    }
}
