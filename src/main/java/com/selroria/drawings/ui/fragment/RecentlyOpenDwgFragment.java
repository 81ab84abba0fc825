/*
 * Lists a project's drawings in a pull-to-refresh list and keeps it in step with the server. A
 * refresh can come from a pull, from the list header finishing its setup, from the page becoming
 * visible, from a delete, or from a download started here succeeding. Each refresh starts a
 * DwgSyncJob for the project's ppid. The outcome comes back as a CheckDwgUpdateEvent, which
 * replaces the rows, shows an empty hint, or reports an error: inside the list when it has no
 * rows, as a toast otherwise. Tapping an outdated item asks whether to open the local copy or
 * download the newer one.
 */
package com.selroria.drawings.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selroria.drawings.R;
import com.selroria.drawings.job.DwgSyncJob;
import com.selroria.drawings.jobparam.CheckDwgUpdateEvent;
import com.selroria.drawings.jobparam.GetDwgFileListEvent.DwgInfo;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.drawings.ui.adapter.DwgListAdapter;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentlyOpenDwgFragment extends DwgFileBaseFragment {

    /**
     * Static, so it is shared by every instance of this fragment and readable by other classes;
     * this class adds each id returned by startDownload and reads it only in onSuccess.
     */
    public static List<String> startedDownloads = new ArrayList<String>();

    /**
     * Holds the server-side map from the last successful sync; each success replaces its contents
     * entirely rather than merging.
     */
    private Map<String, DwgInfo> serverCache = new HashMap<>();

    @Override
    protected View createContentView(LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.fragment_recently_open_dwg, null);
        // registerListeners and the event handler both use listView, so it must be assigned here
        // before they run.
        listView = (PullToRefreshListView) rootView.findViewById(R.id.lv_dwg_list);
        return rootView;
    }

    @Override
    protected boolean isPullRefreshEnabled() {
        return true;
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // Requires a ProjInfo stored under the "arg1" argument key; its ppid keys both the
        // download records and every sync request.
        projInfo = (ProjInfo) getArguments().getSerializable("arg1");
        //初始化所有下载状态
        ProjDocDownloadMgr.Instance().initDownloadRecord(projInfo.ppid);

        // Starts with an empty list; rows appear only after a successful sync calls replaceData.
        adapter = new DwgListAdapter(getActivity(), R.layout.listitem_dwg_file, new ArrayList<DwgInfo>(), this, "", 0);
        listView.getRefreshableView().setAdapter(adapter);

        // Once the header is ready, this triggers the first refresh automatically, so no manual
        // pull is needed on first display.
        listView.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener() {
            @Override
            public void onFinish() {
                listView.setRefreshing();
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                // Each refresh sends only the project ppid; the list changes later, when the
                // matching CheckDwgUpdateEvent arrives.
                CheckDwgUpdateEvent.Arg dwgUpdateArg = new CheckDwgUpdateEvent.Arg();
                dwgUpdateArg.ppid = projInfo.ppid;
                startJob(new DwgSyncJob(dwgUpdateArg));
            }
        });

    }

    @Override
    protected void onFileDeleted() {
        super.onFileDeleted();
        // Re-syncs after the base class handles the delete, so the rows are fetched again from the
        // server.
        listView.setRefreshing();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //fragment 可见时
        if (isVisibleToUser && listView != null) {
            // Refreshes each time the page becomes visible; listView is null until
            // createContentView has run, and this call can come before that.
            listView.setRefreshing();
        }
    }

    @Override
    public void onCancelDownloadClick(DwgInfo info, AdapterHelper adapterHelper) {
        super.onCancelDownloadClick(info, adapterHelper);
    }

    public void onEventMainThread(CheckDwgUpdateEvent event) {
        // Ends the refresh spinner first, on success and failure alike.
        listView.onRefreshComplete();
        if (event.isSucc) {
            serverCache.clear();
            serverCache.putAll(event.cacheServer);
            // On an empty result only the hint is shown; the adapter's earlier rows are not
            // cleared in this branch.
            if (!event.result.isEmpty()) {
                listView.clearErrorMsg();
                adapter.replaceData(event.result);
            } else {
                listView.setErrorMsg(R.drawable.hint_content_empty, "没有搜索到图纸资料", null);
            }
        } else {
            // Failures already marked as handled show nothing here.
            if (!event.isExceptionHandled) {
                if (event.errCode == 1005) {

                    String msg = "";
                    // Code 1005 falls back to a fixed permission message when the server sent
                    // none, for example when errMsg is null or "".
                    if (event.errMsg == null || event.errMsg.isEmpty()) {
                        msg = "无当前工程权限或工程不存在！\n详情请咨询企业管理员";
                    } else {
                        msg = event.errMsg;
                    }
                    //本地无数据时显示错误信息
                    if (adapter.getData().isEmpty()) {
                        listView.setErrorMsg(R.drawable.hint_data_empty, msg, null);
                    }else{//本地有数据则toast提示
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String msg = event.getErrMsg();
                    // With no rows, the error is drawn inside the list with a retry that starts
                    // another refresh; with rows, a toast keeps them on screen.
                    if (adapter.getDataSize() == 0) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        listView.setErrorMsg(R.drawable.hint_net_error, msg, new PullToRefreshBase.OnRetryListener() {
                            @Override
                            public void onNetRetry() {
                                listView.setRefreshing();
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * The negative button opens the local copy as it is; the positive one downloads the newer
     * version through startDownload.
     */
    @Override
    public void onUpdateItemClick(final DwgInfo dwgInfo, final AdapterHelper adapterHelper) {
        new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("服务器存在最新版本图纸文件，是否更新？")
                .setNegativeButton("直接打开", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DrawingUtils.openDwg(getActivity(), dwgInfo);
                    }
                })
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload(dwgInfo, adapterHelper);
                    }
                })
                .show();
    }

    //下载之前，给dwgInfo赋值最后打开时间
    private void startDownload(DwgInfo dwgInfo, AdapterHelper adapterHelper) {
        // Only a stored record with lastOpenTime > 0 overwrites lastOpenTime; with no record or a
        // zero value, the current value stays.
        ProjDocDownload model = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder()
                .where(ProjDocDownloadDao.Properties.docId.eq(dwgInfo.docId)).unique();
        if (model != null && model.getLastOpenTime() > 0) {
            dwgInfo.lastOpenTime = model.getLastOpenTime();
        }
        // Converts the item with toDwgAttr and records the returned id, so onSuccess can recognise
        // this download later.
        String recordId = ProjDocDownloadMgr.Instance().startDownload(DrawingUtils.toDwgAttr(dwgInfo));
        startedDownloads.add(recordId);
        // A null id leaves the row's cancel button as it was.
        if (recordId != null) {
            ImageView cancelButton = (ImageView) adapterHelper.getView(R.id.cancle_down_btn);
            cancelButton.setVisibility(View.VISIBLE);

                // Slides the cancel button in from 46 dp to the right of its place, over 300 ms.
                ObjectAnimator.ofFloat(cancelButton, "translationX", DensityUtil.dp2px(getActivity(), 46), 0)
                        .setDuration(300)
                        .start();
        }

    }

    @Override
    public void onSuccess(String recordId) {
        super.onSuccess(recordId);
        // Refreshes only for downloads this class started; other completions get only the base
        // class handling.
        if (startedDownloads.contains(recordId)) {
            listView.setRefreshing();
        }
    }



}
