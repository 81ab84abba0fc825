/*
 * Lists the process types a user can start and opens the editor for the chosen one. A refresh,
 * started when the view is set up, runs GetProcessTypeJob and fills the list from its result
 * event. Tapping a row runs InitProcessJob behind a busy indicator. Its result opens
 * AddEditProcessActivity with the type, its node list and the drawing parameter from the
 * arguments, and then this screen closes.
 */
package com.selroria.libco.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.cjj.MaterialRefreshLayout;
import com.selroria.libco.R;
import com.selroria.libco.job.GetProcessTypeJob;
import com.selroria.libco.job.InitProcessJob;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.libco.ui.activity.AddEditProcessActivity;
import com.selroria.mylubancommon.events.AddDwgCoEvent;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.fragment.CommonRecyclerBaseFragment;

import java.util.List;

public class ChooseProcessTypeFragment extends CommonRecyclerBaseFragment<ProcessEntity.ProcessType> {
    private boolean requested;
    private AddDwgCoEvent.DwgToCoParam dwgParam;

    public static ChooseProcessTypeFragment newInstance(AddDwgCoEvent.DwgToCoParam dwgToCoParam) {
        ChooseProcessTypeFragment fragment = new ChooseProcessTypeFragment();
        Bundle b = new Bundle();
        b.putSerializable("ChooseProcessTypeFragment.dwgToCoParam", dwgToCoParam);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        Bundle b = getArguments();
        if (b != null) {
            // Stays null when no arguments were set, and it is passed to the editor unchanged.
            dwgParam = (AddDwgCoEvent.DwgToCoParam) b.getSerializable("ChooseProcessTypeFragment.dwgToCoParam");
        }
        refreshLayout.autoRefresh();
    }

    @Override
    protected void onRefresh2(MaterialRefreshLayout refreshLayout) {
        // The job gets false on the first refresh and true on every later one, because requested
        // is set only after the job starts.
        startJob(new GetProcessTypeJob(requested));
        requested = true;
    }

    @Override
    protected void convert(e_2 holder, ProcessEntity.ProcessType item) {
        holder.a(R.id.tv_common_list, item.typeName);
    }

    @Override
    protected void onItemChildClick(c_2 adapter, View view, int position) {
        ProcessEntity.ProcessType processType = (ProcessEntity.ProcessType) adapter.c(position);
        startJobWithBusyIndicator(new InitProcessJob(processType), "获取审批模板中...");
    }

    public void onEventMainThread(ProcessEntity.GetProcessTypeResult result) {
        refreshLayout.finishRefresh();
        if (result.isSucc) {
            // A null or empty type list clears the adapter and shows an empty-content hint
            // instead.
            if (result.typeList != null && !result.typeList.isEmpty()) {
                adapter.a(result.typeList);
            } else {
                adapter.a((List<ProcessEntity.ProcessType>)null);
                adapter.a(getActivity(), R.drawable.hint_content_empty,"无审批模板，请联系管理员添加",null);
            }
        } else if (!result.isExceptionHandled){
            // Rows already shown stay in place when a later refresh fails.
            boolean keepData = !adapter.g().isEmpty();
            showMessage(result.getErrMsg(), keepData);
        }
    }

    public void onEventMainThread(ProcessEntity.InitProcessResult event) {
        // The host must be a MyLubanBaseActivity or this cast throws. The indicator is dismissed
        // before the outcome is checked, so it closes on both success and failure.
        MyLubanBaseActivity activity = (MyLubanBaseActivity) requireActivity();
        activity.dismissBusyIndicator();
        if (event.isSucc) {
            AddEditProcessActivity.start(requireActivity(), event.processType, event.nodeList, dwgParam);
            // The chooser closes after starting the editor, so going back from the editor skips
            // it.
            requireActivity().finish();
        } else if (!event.isExceptionHandled) {
            // On an unhandled failure the user stays on the list and can tap a row again.
            Toast.makeText(requireActivity(), event.getErrMsg(), Toast.LENGTH_SHORT).show();
        }
    }
}
