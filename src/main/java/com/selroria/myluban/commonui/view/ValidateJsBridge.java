/*
 * Exposes two methods to the verification page's JavaScript: validateSuccess forwards to the
 * callback if one is set, and getHostUrl returns the server address that ServerAddrMgr holds under
 * the key ac.
 */
package com.selroria.myluban.commonui.view;

import android.webkit.JavascriptInterface;

import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;

public class ValidateJsBridge {

    private SuccessCallback callback;

    public ValidateJsBridge(SuccessCallback callback) {
        this.callback = callback;
    }
    @JavascriptInterface
    public void validateSuccess() {
        if (callback != null) {
            callback.onSuccess();
        }

    }

    @JavascriptInterface
    public String getHostUrl() {
        return ServerAddrMgr.Instance().get("ac");
    }

    public interface SuccessCallback {
        void onSuccess();
    }
}
