/*
 * Previews a local file as HTML in a web view. initView reads the path and title from the intent
 * and, only when a path is present, starts a refresh whose listener runs AnalyzeTxtDocJob. The
 * job's result arrives in onEventMainThread, which stops the spinner and loads the returned HTML.
 * refreshPending is cleared after the first success, so later pulls just end the spinner without
 * parsing the file again.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.events.AnalyzeDocEvent;
import com.selroria.mylubancommon.jobs.AnalyzeTxtDocJob;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.MylubanWebView;

/**
 * 原生预览文档
 */
public class NativePreviewDocActivity extends MyLubanBaseActivity{

    public static final String ARG_NATIVE_FILE_PATH = "NativePreviewDocActivity.filePath";
    public static final String ARG_NATIVE_FILE_NAME = "NativePreviewDocActivity.fileName";
    private TopBar topBar;
    private MaterialRefreshLayout refreshLayout;
    private MylubanWebView webView;

    private String filePath;
    /**
     * Stays true until a parse succeeds, so after a failure pulling down again retries the parse.
     */
    private boolean refreshPending = true;

    /**
     * Both values go in as string extras read back in initView, where the name becomes the title.
     */
    public static void start(Activity from, String filePath, String fileName) {
        final Intent intent = new Intent(from, NativePreviewDocActivity.class);
        intent.putExtra(ARG_NATIVE_FILE_PATH, filePath);
        intent.putExtra(ARG_NATIVE_FILE_NAME, fileName);
        from.startActivity(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_native_preview_doc);
    }

    @Override
    protected void bindView() {
        topBar = (TopBar) findViewById(R.id.topbar);
        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.mrl_preview);
        webView = (MylubanWebView) findViewById(R.id.wv_preview_doc);
    }

    @Override
    protected void initView() {
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        final Intent intent = getIntent();
        if (intent != null) {
            filePath = intent.getStringExtra(ARG_NATIVE_FILE_PATH);
            String fileName = intent.getStringExtra(ARG_NATIVE_FILE_NAME);
            topBar.setTitle(fileName);
        }

        // With no path the refresh listener is never set and nothing is parsed, leaving the page
        // empty.
        if(filePath != null) {
            refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
                @Override
                public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                    // After a successful parse the spinner is closed right away, since no job will
                    // arrive to close it.
                    if(refreshPending){
                        analyzeDoc(filePath);
                    }else if(refreshLayout.isRefreshing()){
                        refreshLayout.finishRefresh();
                    }
                }
            });
            refreshLayout.autoRefresh();
        }
    }

    private void analyzeDoc(String filePath) {
        startJob(new AnalyzeTxtDocJob(filePath));
    }

    public void onEventMainThread(AnalyzeDocEvent.AnalyzeDocResult result) {
        // Ends the refresh spinner for success and failure alike.
        if(refreshLayout.isRefreshing()){
            refreshLayout.finishRefresh();
        }
        if(result.isSucc) {
            refreshPending = false;
            // A successful result with empty HTML loads nothing but still blocks further parsing.
            if(!TextUtils.isEmpty(result.htmlStr)) {
                webView.loadDataWithBaseURL(null, result.htmlStr, "text/html", "utf-8", null);
            }
        } else if(!result.isExceptionHandled){
            // Falls back to a fixed message when the result carries no error text.
            showToast(TextUtils.isEmpty(result.errMsg)? "文件读取失败" : result.errMsg);
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }
}
