/*
 * Shows a project's DWG drawing list. A pull-down loads the first page and a pull-up loads the
 * next page, both filtered by a search key and group parameters. registerListeners reads back the
 * arguments packed by newInstance, wires the adapter and starts the first refresh once the list
 * header is ready. Each refresh builds a request in loadDwgFiles and runs a job, whose event
 * reaches onEventMainThread. There, refreshMode decides whether rows are replaced or appended and
 * which pull directions stay enabled. Filter changes and some finished downloads restart a
 * pull-down, and every result ends with a local "dwg_search_finish" broadcast.
 */
package com.selroria.drawings.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selroria.drawings.R;
import com.selroria.drawings.include.IDrawingServiceImpl;
import com.selroria.drawings.job.GetDwgFileListJob;
import com.selroria.drawings.jobparam.GetDwgFileListEvent;
import com.selroria.drawings.ui.adapter.DwgListAdapter;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.view.CircleBtn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AllDwgFileFragment extends DwgFileBaseFragment {
    private CircleBtn openModelButton;
    private List<Common.DynamicGroupParam> groupParams;
    private String searchKey;

    /**
     * Stays 0 until the first refresh gesture; with 0, a result event updates only the button,
     * spinner and messages and neither replaces nor appends rows.
     */
    private int refreshMode = 0; // 1:下拉刷新; 2:上拉刷新

    /**
     * The keys "arg1" to "arg3" must match the reads in registerListeners; the cast to
     * Serializable fails at runtime unless the caller passes a serializable list such as an
     * ArrayList.
     */
    public static AllDwgFileFragment newInstance(ProjInfo proj, String searchKey, List<Common.DynamicGroupParam> groupParams) {
        AllDwgFileFragment fragment = new AllDwgFileFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("arg1", proj);
        bundle.putString("arg2", searchKey);
        bundle.putSerializable("arg3", (Serializable) groupParams);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_all_dwg_list, null);

        // listView and adapter are fields declared in DwgFileBaseFragment, so they are assigned
        // here and in registerListeners for the base class to share.
        listView = (PullToRefreshListView) view.findViewById(R.id.lv_dwg_list);
        openModelButton = (CircleBtn) view.findViewById(R.id.iv_open_model);

        return view;
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();

        // Arguments are unpacked here, so projInfo, searchKey and groupParams are only usable
        // after registerListeners has run; loadDwgFiles depends on them.
        Bundle bundle = getArguments();
        projInfo = (ProjInfo) bundle.getSerializable("arg1");
        searchKey = bundle.getString("arg2");
        groupParams = (List<Common.DynamicGroupParam>) bundle.getSerializable("arg3");
        // The project id's int value, widened to long, selects which download records the manager
        // loads for this list.
        ProjDocDownloadMgr.Instance().initDownloadRecord((long) projInfo.ppid.intValue());

        // The adapter starts empty; pull-up is only enabled once a full first page exists, which
        // keeps the last-row lookup in onPullUpToRefresh from hitting an empty list.
        adapter = new DwgListAdapter(getActivity(), R.layout.listitem_dwg_file, new ArrayList<>(), this, "", 1);


        listView.getRefreshableView().setAdapter(adapter);

        // The first load waits until the header has finished initializing; setRefreshing with
        // PULL_FROM_START then fires onPullDownToRefresh through the listener below.
        listView.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener() {
            @Override
            public void onFinish() {
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                listView.setRefreshing();
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshMode = 1;

                // -1 marks a first-page request, for which loadDwgFiles also sends a count of 0.
                loadDwgFiles(-1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshMode = 2;

                List<GetDwgFileListEvent.DwgInfo> data = adapter.getData();
                // The paging cursor is the modify time of the last loaded row.
                long lastTime = data.get(data.size() - 1).modifyTimeMills;

                loadDwgFiles(lastTime);
            }
        });

        openModelButton.findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IDrawingServiceImpl.getInstance().openBimProject(projInfo);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches this fragment from the download manager so download callbacks stop reaching a
        // destroyed view.
        ProjDocDownloadMgr.Instance().removeObserver(this);
    }

    /**
     * The old rows stay visible until the new first-page result replaces them.
     */
    public void setSearchFilter(List<Common.DynamicGroupParam> groupParams, String searchKey) {
        this.groupParams =groupParams;
        this.searchKey = searchKey;
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setRefreshing();
    }

    @Override
    public void onSuccess(String fileUuid) {
        super.onSuccess(fileUuid);

        // Only downloads listed in RecentlyOpenDwgFragment.startedDownloads trigger a reload here;
        // other completions are handled by super.onSuccess alone.
        if (RecentlyOpenDwgFragment.startedDownloads.contains(fileUuid)) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            listView.setRefreshing();
        }
    }

    private void loadDwgFiles(long lastTime) {
        GetDwgFileListEvent.Arg arg = new GetDwgFileListEvent.Arg();
        arg.ppid = projInfo.ppid;
        arg.searchKey = searchKey;
        arg.groups = groupParams;
        // The page size of 20 matches the thresholds in onEventMainThread that decide whether more
        // pages may exist.
        arg.pageSize = 20;
        arg.lastTime = lastTime;
        // Later pages also send how many loaded rows countSameModifyTime reports for the loaded
        // data, alongside the time cursor.
        arg.count = lastTime == -1 ? 0 : countSameModifyTime(adapter.getData());

        GetDwgFileListJob job = new GetDwgFileListJob(arg);
        startJob(job);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(GetDwgFileListEvent event) {
        // Ends the spinner before any branching, so it stops for success, failure and handled
        // errors alike.
        listView.onRefreshComplete();

        if (event.isSucc) {
            openModelButton.setVisibility(View.VISIBLE);

            // A first page of 0 rows shows the empty hint, 7 rows allows only pull-down, and 20
            // rows switches to BOTH so pull-up can fetch more.
            if (1 == refreshMode) {
                adapter.updateData(event.dwgInfos, searchKey);

                int count = adapter.getCount();
                if (0 == count) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    listView.setErrorMsg(R.drawable.hint_content_empty, "没有搜索到DWG图纸资料", null);
                }
                else if (count > 0 && count < 20) {
                    listView.clearErrorMsg();
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                else {
                    listView.clearErrorMsg();
                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            }
            else if (2 == refreshMode) {
                adapter.appendData(event.dwgInfos);

                // A short page ends paging; a last page of exactly 20 keeps BOTH, so 40 files load
                // as 20, 20 and then an empty page that turns pull-up off.
                if (event.dwgInfos.size() < 20) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        } else {
            openModelButton.setVisibility(View.GONE);

            // Errors already handled elsewhere skip both message paths but still reach the
            // broadcast below.
            if (!event.isExceptionHandled) {
                // For error 1005, the event's own message replaces the default text when present;
                // an empty list shows it inline, otherwise a toast keeps the loaded rows on
                // screen.
                if(event.errCode == 1005) {
                    String errMsg = "无当前工程权限或工程不存在！\n详情请咨询企业管理员";
                    if (event.errMsg != null && !event.errMsg.isEmpty()) {
                        errMsg = event.errMsg;
                    }

                    if (adapter.getData().isEmpty()) {
                        listView.setErrorMsg(R.drawable.hint_data_empty, errMsg, null);
                    }
                    else {
                        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    String errMsg = event.getErrMsg();

                    // An empty list gets a retry view whose tap reruns the pull-down path, because
                    // the mode is reset to PULL_FROM_START first.
                    if(0 == adapter.getDataSize()) {

                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        listView.setErrorMsg(R.drawable.hint_net_error, errMsg, new PullToRefreshBase.OnRetryListener() {
                            @Override
                            public void onNetRetry() {
                                listView.setRefreshing();
                            }
                        });
                    }
                    else {
                        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        // 广播搜索结束
        Intent endIntent = new Intent("dwg_search_finish");
        // Sent after every result, including failures, so anything waiting for the search to end
        // is always told.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppContext.getContext());
        localBroadcastManager.sendBroadcast(endIntent);
    }

    @Override
    protected boolean isPullRefreshEnabled() {
        return true;
    }
}
