package com.selroria.mobileui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.path.android.jobqueue.CancelResult;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.TagConstraint;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.ui.activity.BaseActivity;
import com.selroria.mobileui.widget.BusyIndicator;

import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * Base activity with a fixed start-up order (event bus, bindView, initView), a busy indicator
 * and jobs that run on the app's job manager. A job started with the busy indicator is cancelled
 * when the user cancels the indicator.
 */
public class LbBaseActivity extends BaseActivity {
    protected final String TAG = getClass().getSimpleName();
    private BusyIndicator busyIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldRegisterEventBus()) {
            EventBus.getDefault().register(this);
        }
        setContentView();
        bindView();
        initView();
    }

    @Override
    protected void onDestroy() {
        dismissBusyIndicator();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Activities with onEvent methods for job results return true, so they are registered on the
     * default event bus while they live.
     */
    protected boolean shouldRegisterEventBus() {
        return false;
    }

    /**
     * Sets the layout before bindView; screens that set it in bindView leave this empty.
     */
    protected void setContentView() {
    }

    /**
     * Sets the content view and looks up the views.
     */
    protected void bindView() {
    }

    /**
     * Fills and wires the views found by bindView.
     */
    protected void initView() {
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getViewById(int id) {
        return (T) findViewById(id);
    }

    public void showBusyIndicator(String message) {
        showBusyIndicator(message, null);
    }

    public void showBusyIndicator(String message, DialogInterface.OnCancelListener cancelListener) {
        if (busyIndicator == null) {
            busyIndicator = new BusyIndicator(this);
        }
        busyIndicator.show(message, cancelListener);
    }

    public void dismissBusyIndicator() {
        if (busyIndicator != null && busyIndicator.isShowing()) {
            busyIndicator.dismiss();
        }
    }

    public BusyIndicator getBusyIndicator() {
        return busyIndicator;
    }

    public void startJob(Job job) {
        AppContext.getJobManager().addJobInBackground(job);
    }

    public void startJobWithBusyIndicator(Job job) {
        startJobWithBusyIndicator(job, "请稍候...", null);
    }

    public void startJobWithBusyIndicator(Job job, int messageId) {
        startJobWithBusyIndicator(job, getString(messageId), null);
    }

    public void startJobWithBusyIndicator(Job job, String message) {
        startJobWithBusyIndicator(job, message, null);
    }

    /**
     * Cancelling the indicator cancels the job by its tags, then calls cancelListener if given.
     */
    public void startJobWithBusyIndicator(final Job job, String message, final DialogInterface.OnCancelListener cancelListener) {
        showBusyIndicator(message, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Set<String> tags = job.getTags();
                if (tags != null && !tags.isEmpty()) {
                    AppContext.getJobManager().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                        @Override
                        public void onCancelled(CancelResult cancelResult) {
                        }
                    }, TagConstraint.ANY, tags.toArray(new String[tags.size()]));
                }
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });
        startJob(job);
    }
}
