// Stand-in for Tinker's load reporter (shrunk name lib.d.a_2): this stand-in loads no patch, so there is nothing to report.
package com.tencent.tinker.lib.d;

import android.content.Context;

public class a_2 {
    public a_2(Context context) {
    }
}
