package com.selroria.mylubancommon.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.selroria.lubanmobile.recorder.record.AudioRecorder;
import com.selroria.mylubancommon.R;

/**
 * Dialog shown while a recording runs: a ring filling up to the 60 s limit, the elapsed time, and
 * a cancel action that drops the recording.
 */
public class RecordPanel {

    private static final int MAX_SECONDS = 60;

    private final Activity activity;
    private final Dialog dialog;
    private final RecordStatusView statusView;
    private final TextView tipText;

    public RecordPanel(Activity activity, final AudioRecorder recorder) {
        this.activity = activity;
        dialog = new Dialog(activity, R.style.NoFullWidthDialog);
        dialog.setContentView(R.layout.dialog_record_panel);
        dialog.setCancelable(false);
        statusView = (RecordStatusView) dialog.findViewById(R.id.rsv_record_status);
        tipText = (TextView) dialog.findViewById(R.id.tv_record_tip);
        dialog.findViewById(R.id.tv_record_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recorder.release();
                dismiss();
            }
        });
    }

    public void show() {
        statusView.setStatusProgress(0, 0);
        tipText.setText("0s");
        if (!dialog.isShowing() && !activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * status as for RecordStatusView; seconds is the elapsed time, or -1 to keep the ring as it is.
     */
    public void updateStatus(int status, int seconds) {
        statusView.setStatusProgress(status, seconds == -1 ? -1 : seconds * 100 / MAX_SECONDS);
    }

    public void setTip(String tip) {
        tipText.setText(tip);
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
