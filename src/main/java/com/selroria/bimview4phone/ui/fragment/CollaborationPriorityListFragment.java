/*
 * Lets the user pick a collaboration priority from a pull-to-refresh list and returns it to the
 * calling activity. Loading starts when the refresh header is ready, and each pull-down starts a
 * GetPriorityListJob whose event arrives on onEventMainThread. hasLoaded makes the first request
 * non-forced and every later one a forced refresh.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetPriorityListEvent;
import com.selroria.bimview4phone.jobs.GetPriorityListJob;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mylubancommon.ui.fragment.CommonListBaseFragment;

/**
 * 协作优先级选择列表
 */
public class CollaborationPriorityListFragment extends CommonListBaseFragment<GetPriorityListEvent.CoPriorityInfo> {
    // 是否已经加载过了，加载过后下拉刷新时强制刷新
    private boolean hasLoaded = false;

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START); // 下拉刷新
        // Starts the first load automatically once the header finishes initializing.
        listView.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener() {
            @Override
            public void onFinish() {
                listView.setRefreshing();
            }
        });
    }

    @Override
    protected void onPullDown(PullToRefreshBase<ListView> refreshView) {
        GetPriorityListEvent.Param param = new GetPriorityListEvent.Param();
        // This is false only for the first request, because any result, success or failure, sets
        // hasLoaded.
        param.isRefresh = hasLoaded;
        GetPriorityListJob job = new GetPriorityListJob(param);
        startJob(job);
    }

    @Override
    protected void convert(AdapterHelper helper, GetPriorityListEvent.CoPriorityInfo coPriorityInfo) {
        helper.setText(R.id.tv_common_list, coPriorityInfo.name);
    }

    @Override
    protected void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts 1 from position, so position 1 maps to the first priority.
        GetPriorityListEvent.CoPriorityInfo coPriorityInfo = adapter.getData().get(position - 1);
        Intent intent = new Intent();
        intent.putExtra("choose_result", coPriorityInfo);
        // Returns the chosen priority under choose_result with result code 0 and closes the
        // screen.
        getActivity().setResult(0, intent);
        getActivity().finish();
    }

    public void onEventMainThread(GetPriorityListEvent event) {
        listView.onRefreshComplete();
        if (event.isSucc) {
            listView.clearErrorMsg();
            // A success replaces every row with the returned list, without filtering.
            adapter.replaceData(event.result);
        } else {
            // Passes false when nothing is loaded and true when rows are already shown.
            if (adapter.getData() == null || adapter.getData().isEmpty()) {
                showMessage(event.errMsg, false);
            } else {
                showMessage(event.errMsg, true);
            }
        }
        hasLoaded = true;
    }
}
