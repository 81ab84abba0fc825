/*
 * Shows a web page under a titled top bar. start packs the URL and title into extras, bindView
 * sets the layout and reads them, and initView loads the page with an extra request header.
 * onDestroy destroys the web view.
 */
package com.selroria.mylubancommon.ui.activity;

import android.app.Activity;
import android.content.Intent;

import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.ui.view.MylubanWebView;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends MyLubanBaseActivity {
    private String url;
    private String title;
    private MylubanWebView webView;
    private TopBar topBar;

    /**
     * Entry point for other screens; the extra keys here must match the ones bindView reads.
     */
    public static void start(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("WebActivity.url", url);
        intent.putExtra("WebActivity.title", title);
        activity.startActivity(intent);
    }

    @Override
    protected void bindView() {
        super.bindView();
        // The layout is set here, before the views are looked up below, and the QR-code preview
        // layout is reused for the web view.
        setContentView(R.layout.activity_preview_qrcode);
        url = getIntent().getStringExtra("WebActivity.url");
        title = getIntent().getStringExtra("WebActivity.title");
        // A missing title becomes empty, so the top bar gets a non-null string.
        if (title == null) {
            title = "";
        }
        topBar = getViewById(R.id.topbar_preview_qrcode);
        webView = (MylubanWebView) getViewById(R.id.wv_preview_qrcode);
    }

    @Override
    protected void initView() {
        super.initView();
        topBar.init(R.drawable.topbar_back_selector, -1, -1, title, R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        webView.setWebViewClient(new MylubanWebView.MylubanWebViewClient());

        // The "lbtag" header is sent with the initial page request.
        Map<String, String> header = new HashMap<>();
        header.put("lbtag", "lubanmobile");
        webView.loadUrlWithHeaders(url, header);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the web view and clears the field so later code sees null instead of a
        // destroyed view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
