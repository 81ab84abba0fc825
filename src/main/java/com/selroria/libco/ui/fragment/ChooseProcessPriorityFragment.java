/*
 * Lets the user pick a process priority from a list and returns it to the launching activity. The
 * list refreshes as soon as its view is set up, each refresh starts a GetProcessPriorityJob, and
 * the result event either fills the adapter or shows the error. Tapping a row ends the host
 * activity with RESULT_OK and the chosen priority as an extra.
 */
package com.selroria.libco.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.cjj.MaterialRefreshLayout;
import com.selroria.libco.R;
import com.selroria.libco.job.GetProcessPriorityJob;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.mylubancommon.ui.fragment.CommonRecyclerBaseFragment;

public class ChooseProcessPriorityFragment extends CommonRecyclerBaseFragment<ProcessEntity.ProcessPriority> {
    private boolean requested;

    public static ChooseProcessPriorityFragment newInstance() {
        return new ChooseProcessPriorityFragment();
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        refreshLayout.autoRefresh();
    }

    @Override
    protected void onRefresh2(MaterialRefreshLayout refreshLayout) {
        // The job gets false on the first refresh and true on every later one, because requested
        // is set only after the job starts.
        startJob(new GetProcessPriorityJob(requested));
        requested = true;
    }

    @Override
    protected void convert(e_2 holder, ProcessEntity.ProcessPriority item) {
        holder.a(R.id.tv_common_list, item.priorityName);
    }

    @Override
    protected void onItemChildClick(c_2 adapter, View view, int position) {
        ProcessEntity.ProcessPriority priority = (ProcessEntity.ProcessPriority) adapter.c(position);
        Intent intent = new Intent();
        intent.putExtra("ChooseProcessPriorityFragment.processPriority", priority);
        requireActivity().setResult(Activity.RESULT_OK, intent);
        requireActivity().finish();
    }

    public void onEventMainThread(ProcessEntity.GetProcessPriorityResult result) {
        refreshLayout.finishRefresh();
        if (result.isSucc) {
            adapter.a(result.priorityList);
        } else if (!result.isExceptionHandled) {
            // Rows already shown stay in place when a later refresh fails.
            boolean keepData = !adapter.g().isEmpty();
            showMessage(result.getErrMsg(), keepData);
        }
    }
}
