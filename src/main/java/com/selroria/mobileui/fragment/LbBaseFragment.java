package com.selroria.mobileui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.path.android.jobqueue.Job;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.ui.fragment.BaseFragment;
import com.selroria.mobileui.activity.LbBaseActivity;

import de.greenrobot.event.EventBus;

/**
 * Base fragment: the event bus as in LbBaseActivity, and jobs and the busy indicator through its
 * activity, which must be an LbBaseActivity.
 */
public class LbBaseFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldRegisterEventBus()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    protected boolean shouldRegisterEventBus() {
        return false;
    }

    public void startJob(Job job) {
        AppContext.getJobManager().addJobInBackground(job);
    }

    /**
     * Started without a message, the job shows no busy indicator: the fragments that call this load
     * their list behind their own pull-to-refresh spinner and finish only that when the result comes.
     */
    public void startJobWithBusyIndicator(Job job) {
        startJob(job);
    }

    public void startJobWithBusyIndicator(Job job, int messageId) {
        host().startJobWithBusyIndicator(job, messageId);
    }

    public void startJobWithBusyIndicator(Job job, String message) {
        host().startJobWithBusyIndicator(job, message);
    }

    public void startJobWithBusyIndicator(Job job, String message, DialogInterface.OnCancelListener cancelListener) {
        host().startJobWithBusyIndicator(job, message, cancelListener);
    }

    public void showBusyIndicator(String message, DialogInterface.OnCancelListener cancelListener) {
        host().showBusyIndicator(message, cancelListener);
    }

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private LbBaseActivity host() {
        return (LbBaseActivity) getActivity();
    }
}
