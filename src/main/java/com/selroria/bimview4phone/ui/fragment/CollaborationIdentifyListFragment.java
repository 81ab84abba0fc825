/*
 * Lets the user pick a collaboration color identifier from a pull-to-refresh list and returns it
 * to the calling activity. Loading starts as soon as the refresh header is ready, and each
 * pull-down starts a GetCooperationIdentifyJob whose event arrives on onEventMainThread. hasLoaded
 * makes the first request non-forced and every later one a forced refresh. Markers with type 1 are
 * left out of the list.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.selroria.bimview4phone.R;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mylubancommon.events.GetCooperationIdentifyEvent;
import com.selroria.mylubancommon.jobs.GetCooperationIdentifyJob;
import com.selroria.mylubancommon.ui.fragment.CommonListBaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 协作颜色标识选择列表
 */
public class CollaborationIdentifyListFragment extends CommonListBaseFragment<GetCooperationIdentifyEvent.PicMarker> {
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
        // Starts the first load automatically once the header finishes initializing, without
        // waiting for a user pull.
        listView.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener() {
            @Override
            public void onFinish() {
                listView.setRefreshing();
            }
        });
    }

    @Override
    protected void onPullDown(PullToRefreshBase<ListView> refreshView) {
        GetCooperationIdentifyEvent.Param param = new GetCooperationIdentifyEvent.Param();
        // This is false only for the first request, because any result, success or failure, sets
        // hasLoaded.
        param.isRefresh = hasLoaded;
        GetCooperationIdentifyJob job = new GetCooperationIdentifyJob(param);
        startJob(job);
    }

    @Override
    protected void convert(AdapterHelper helper, GetCooperationIdentifyEvent.PicMarker picMarker) {
        helper.setText(R.id.tv_cooperation_identify, picMarker.name);
        // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
        helper.setBackgroundColor(R.id.v_cooperation_identify, Color.parseColor(picMarker.color));
    }

    @Override
    protected void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts 1 from position, so position 1 maps to the first data item.
        GetCooperationIdentifyEvent.PicMarker picMarker = adapter.getData().get(position - 1);
        Intent intent = new Intent();
        intent.putExtra("choose_result", picMarker);
        // Returns the chosen marker under choose_result with result code 0 and closes the screen.
        getActivity().setResult(0, intent);
        getActivity().finish();
    }

    public void onEventMainThread(GetCooperationIdentifyEvent event) {
        listView.onRefreshComplete();
        if (event.isSucc) {
            listView.clearErrorMsg();
            List<GetCooperationIdentifyEvent.PicMarker> list = new ArrayList<>();
            // Keeps every marker except those with type 1; for example, types [0, 1, 2] leave two
            // rows.
            for (GetCooperationIdentifyEvent.PicMarker marker : event.result) {
                if (marker.type != 1) {
                    list.add(marker);
                }
            }
            adapter.replaceData(list);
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
