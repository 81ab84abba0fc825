/*
 * Previews a document in a web view: the document name from the launching intent becomes the top
 * bar title, and the document URL is loaded into the page.
 */
package com.selroria.libbbs.ui.activity;

import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libbbs.R;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.MylubanWebView;

/**
 * 文件在线预览Activity
 */
public class PreviewTopicFileActivity extends MyLubanBaseActivity {
    private TopBar topBar;
    private MylubanWebView webView;
    private String docName = "";
    private String docUrl = "";
    private String docUuid = "";

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_preview_topic_file);
    }

    @Override
    protected void bindView() {
        // Launchers must use these exact extra keys, which begin with "PreviewDocActivity.".
        docName = getIntent().getStringExtra("PreviewDocActivity.docName");

        docUrl = getIntent().getStringExtra("PreviewDocActivity.docUrl");

        docUuid = getIntent().getStringExtra("PreviewDocActivity.UUID");

        topBar = (TopBar) getViewById(R.id.topbar_preview_doc);
        webView = (MylubanWebView) getViewById(R.id.wv_preview_doc);
    }

    @Override
    protected void initView() {
        // The back button on the top bar just closes the preview.
        topBar.init(R.drawable.topbar_back_selector, -1, -1, docName, R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                PreviewTopicFileActivity.this.finish();
            }
        });

        webView.setWebViewClient(new MylubanWebView.MylubanWebViewClient());
        webView.reloadPage(docUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
