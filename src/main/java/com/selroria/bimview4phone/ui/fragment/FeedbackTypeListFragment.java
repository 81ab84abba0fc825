/*
 * Lists feedback problem types for the user to pick from, seeded from a Serializable list in the
 * fragment arguments. If nothing was seeded, the list refreshes itself once its header is ready,
 * and a pull-down starts GetFeedbackTypeListJob. The result event replaces the data and broadcasts
 * the new list locally. Tapping a type hands it back in the activity result and closes the
 * activity.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.selroria.bimview4phone.R;
import com.selroria.lbcommon.ui.feedback.FeedbackEvent;
import com.selroria.lbcommon.ui.feedback.GetFeedbackTypeListJob;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mylubancommon.ui.fragment.CommonListBaseFragment;

import java.io.Serializable;
import java.util.List;

public class FeedbackTypeListFragment extends CommonListBaseFragment<FeedbackEvent.ProblemTypeInfo> {
    /**
     * The list must be Serializable at runtime for the cast, and the key must match the one
     * onCreate reads.
     */
    public static FeedbackTypeListFragment newInstance(List<FeedbackEvent.ProblemTypeInfo> typeList) {
        FeedbackTypeListFragment fg = new FeedbackTypeListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("FeedbackTypeListFragment.ProblemTypeInfoList",  (Serializable)typeList);
        fg.setArguments(bundle);
        return fg;
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = this.getArguments();
        if (extras != null) {
            // A missing or null list leaves items empty, which triggers the automatic refresh in
            // initView.
            List<FeedbackEvent.ProblemTypeInfo> typeList = (List<FeedbackEvent.ProblemTypeInfo>) extras.getSerializable("FeedbackTypeListFragment.ProblemTypeInfoList");
            if (typeList != null) {
                items.addAll(typeList);
            }
        }

    }

    @Override
    protected void initView(View root) {
        super.initView(root);

        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        //判断重新刷新
        listView.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener() {
            @Override
            public void onFinish() {
                if (items == null || items.isEmpty()) {
                    listView.setRefreshing();
                }
            }
        });
    }

    @Override
    protected void onPullDown(PullToRefreshBase<ListView> refreshView) {
        startJob(new GetFeedbackTypeListJob(28));
    }

    @Override
    protected void convert(AdapterHelper helper, FeedbackEvent.ProblemTypeInfo problemTypeInfo) {
        helper.setText(R.id.tv_common_list, problemTypeInfo.typeName);
    }

    @Override
    protected void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts one because the pull-to-refresh list's header view occupies position 0.
        FeedbackEvent.ProblemTypeInfo info = adapter.getData().get(position - 1);
        Intent intent = new Intent();
        intent.putExtra("choose_result", info);
        // The chosen type travels in the "choose_result" extra with RESULT_CANCELED, so the caller
        // must read the extra under that code.
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        getActivity().finish();
    }

    /**
     * Always ends the refresh animation first. On failure, an error view with retry replaces an
     * empty list; a populated list keeps its data and shows a toast instead.
     */
    public void onEventMainThread(FeedbackEvent.GetFeedbackTypeListResult event) {
        listView.onRefreshComplete();

        if (event.isSucc) {
            adapter.replaceData(event.typeList);
            listView.clearErrorMsg();

            //通知更新其他单元
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            Intent intent = new Intent("FeedbackCommonActivity.updateTypeInfosBroadcast");
            intent.putExtra("FeedbackCommonActivity.updateTypeInfos", (Serializable)event.typeList);
            lbm.sendBroadcast(intent);
        } else if (!event.isExceptionHandled) {
            String err = event.getErrMsg();
            if (items.isEmpty()) {
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                listView.setErrorMsg(R.drawable.hint_net_error, err, new PullToRefreshBase.OnRetryListener() {
                    @Override
                    public void onNetRetry() {
                        listView.setRefreshing();
                    }
                });
            } else {
                Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
