package com.selroria.lbcommon.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.lubanmobile.util.Logger;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * WebView for the app's server pages: it carries the app's session cookies into the page, remembers
 * the page it was asked to load, and marks a failed load so subclasses can show their error view.
 */
public class LubanWebView extends WebView {

    /**
     * The page last loaded through reloadPage.
     */
    protected String url;
    /**
     * Built by subclasses in showErrorView; shown on a failed load and hidden on the next load.
     */
    protected View errorView;
    private boolean loadError;

    public LubanWebView(Context context) {
        super(context);
        init();
    }

    public LubanWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LubanWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new LubanWebViewClient());
        setWebChromeClient(new ChromeClient());
    }

    public void reloadPage(String url) {
        this.url = url;
        setError(false);
        preparePage(getContext(), url);
        loadUrl(url);
    }

    /**
     * Hands the app's session cookies for url to the WebView's cookie store.
     */
    public void preparePage(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        try {
            List<String> cookies = OkHttpClientMgr.Instance().getCookieManager()
                    .get(URI.create(url), Collections.<String, List<String>>emptyMap()).get("Cookie");
            if (cookies != null) {
                for (String cookie : cookies) {
                    for (String pair : cookie.split(";")) {
                        cookieManager.setCookie(url, pair.trim());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("webview", "copy cookies for " + url + " failed", e);
        }
        CookieSyncManager.createInstance(context).sync();
    }

    public void callJs(String js) {
        evaluateJavascript(js, null);
    }

    public void setError(boolean error) {
        loadError = error;
        if (errorView != null) {
            errorView.setVisibility(error ? VISIBLE : GONE);
        }
    }

    public boolean isLoadError() {
        return loadError;
    }

    /**
     * Subclasses build and place errorView here; the failed url is the one to retry.
     */
    protected void showErrorView(String url) {
    }

    public static class LubanWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LubanWebView webView = (LubanWebView) view;
            webView.showErrorView(failingUrl);
            webView.setError(true);
        }
    }

    /**
     * Installed by default, since a WebView without a chrome client shows no JavaScript dialogs.
     */
    public static class ChromeClient extends WebChromeClient {
    }
}
