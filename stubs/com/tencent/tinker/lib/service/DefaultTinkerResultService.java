// Stand-in for Tinker's DefaultTinkerResultService: a plain class that lib.e.b calls directly with the patch result
// (no service process is started).
package com.tencent.tinker.lib.service;

import java.io.File;

public class DefaultTinkerResultService {

    public void a(a_2 result) {
        if (result != null && result.a) {
            a(new File(result.b));
        }
    }

    // Deletes the raw patch file.
    public void a(File file) {
        if (file != null && file.isFile()) {
            file.delete();
        }
    }
}
