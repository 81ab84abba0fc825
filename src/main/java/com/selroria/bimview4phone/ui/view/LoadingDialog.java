/*
 * Dialog with two progress bars and one status line. setDownloadProgress drives the download bar
 * and the text. setMax sizes the load bar, and setLoadProgress then drives it. Both steps write to
 * the same status text, so it shows whichever step was called last.
 */
package com.selroria.bimview4phone.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selroria.bimview4phone.R;

/**
 * Full screen dialog shown while a model file downloads and then loads into the graph, with the
 * progress of each step.
 */
public class LoadingDialog extends Dialog {
    private final ProgressBar downloadBar;
    private final ProgressBar loadBar;
    private final TextView statusText;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialogStyle);
        setContentView(R.layout.dialog_graph_loading);
        downloadBar = (ProgressBar) findViewById(R.id.pb_graph_download);
        loadBar = (ProgressBar) findViewById(R.id.pb_graph_load);
        statusText = (TextView) findViewById(R.id.tv_graph_loading);
    }

    public void setDownloadProgress(int progress) {
        downloadBar.setProgress(progress);
        // At 100 or more the status shows the finished message instead of a percentage.
        statusText.setText(progress < 100 ? "正在下载模型文件 " + progress + "%" : "模型文件下载完成");
    }

    /**
     * Sets only the load bar's maximum. setLoadProgress labels the raw value with a percent sign,
     * so the label matches the bar only when max is 100.
     */
    public void setMax(int max) {
        loadBar.setMax(max);
    }

    public void setLoadProgress(int progress) {
        loadBar.setProgress(progress);
        statusText.setText("正在加载模型 " + progress + "%");
    }
}
