/*
 * Base for the department drawing list pages: it inflates a refresh layout around a RecyclerView
 * and leaves list setup to subclasses through initList. It holds the filter state that setFilter
 * updates before triggering a refresh, plus the needRefresh and reloadPending flags that
 * subclasses consume. handleDownloadStatus maps a file's download status to stopping, restarting
 * or opening it. When opening fails, it also deletes the download record.
 */
package com.selroria.drawings.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cjj.MaterialRefreshLayout;
import com.selroria.drawings.R;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.RvWrapContentLinearLayoutManager;
import com.selroria.mylubancommon.util.ProjDocUtils;

public abstract class BaseDeptDrawingListFragment extends BVLazyLoadingFragment {

    protected RecyclerView recyclerView;
    protected MaterialRefreshLayout refreshLayout;
    protected Common.FilterParam filterParam;
    /**
     * Whether a filter is currently active; setFilter compares the old value with the new one to
     * detect a filter being removed.
     */
    protected boolean filtered;

    /**
     * 数据是否未刷新
     */
    protected boolean needRefresh = true;
    /**
     * 筛选操作等待执行标志
     */
    protected boolean reloadPending = false;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dwg_list, null);
        // initViews runs before initList, so subclasses find recyclerView and refreshLayout
        // already assigned and the layout manager set.
        initViews(view);
        initList();
        return view;
    }

    private void initViews(View view) {
        refreshLayout = (MaterialRefreshLayout) view.findViewById(R.id.mrl_dwg_list);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_dwg_list);
        RvWrapContentLinearLayoutManager layoutManager = new RvWrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    protected abstract void initList();

    public void setFilter(Common.FilterParam filterParam, boolean filtered) {
        // needRefresh is only ever set here, never cleared; going from unfiltered to filtered
        // leaves it unchanged.
        if (this.filtered && !filtered) {
            //有筛选-->无筛选
            needRefresh = true;
        }
        this.filtered = filtered;
        this.filterParam = filterParam;
        autoRefresh();
    }

    public void setReloadPending(boolean reloadPending) {
        this.reloadPending = reloadPending;
    }

    /**
     * 触发刷新
     */
    protected void autoRefresh() {
        // refreshLayout is null before createContentView, so a filter set earlier is only stored
        // and causes no refresh.
        if(refreshLayout!=null) {
            refreshLayout.autoRefresh();
        }
    }

    //根据下载状态处理：停止、重新下载或打开文件
    protected void handleDownloadStatus(DownloadRecord.PROJ_DOC_STATUS status, String fileUuid, String docIdStr,
                                        String fileExt, String fileName) {
        // Statuses other than downloading, failed, stopped and existing do nothing.
        if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
            DownloadRecord.ProjDocDownloadItem downItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(fileUuid);
            // If the manager holds no item for this file, the tap has no effect.
            if (null != downItem) {
                ProjDocDownloadMgr.Instance().stopDownload(downItem.taskId);
            }
        } else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD || status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
            DownloadRecord.ProjDocDownloadItem downItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(fileUuid);
            if (null != downItem) {
                ProjDocDownloadMgr.Instance().restartDownload(downItem.taskId);
            }
        } else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
            // 打开文件
            String docPath = ProjDocUtils.getDocFilePath(docIdStr, fileName);
            // It first tries the path built from the bare name, then the name with its extension,
            // for example "plan" and "dwg" give "plan.dwg".
            boolean success = ProjDocUtils.openFile(docPath, getActivity());
            if(!success) {
                docPath = ProjDocUtils.getDocFilePath(docIdStr, fileName+"."+fileExt);
                success = ProjDocUtils.openFile(docPath, getActivity());
            }
            if(!success){
                Toast.makeText(getActivity(), "文件不存在！", Toast.LENGTH_SHORT).show();
                // Only when both paths fail is the matching download record removed; unique()
                // expects at most one record for this id.
                ProjDocDownload downloadRecord = DaoManager.getInstance().getProjDocDownloadDao()
                        .queryBuilder().where(ProjDocDownloadDao.Properties.fileUuid.eq(docIdStr)).unique();
                if (downloadRecord != null) {
                    //下载记录删除
                    DaoManager.getInstance().getProjDocDownloadDao().delete(downloadRecord);
                }
            }
        }
    }
}
