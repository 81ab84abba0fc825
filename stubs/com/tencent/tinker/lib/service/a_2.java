// Stand-in for Tinker's patch result (shrunk name lib.service.a_2): a = success, b = raw patch file path.
package com.tencent.tinker.lib.service;

public class a_2 {
    public boolean a;
    public String b;

    @Override
    public String toString() {
        return "PatchResult{isSuccess=" + a + ", rawPatchFilePath=" + b + "}";
    }
}
