/*
 * Shows DWG drawings for either one project (type 1, keyed by ppid) or the current department
 * (type 2). The list joins a recent group, built from local download records, with a local group
 * fetched from the server in pages of 12. initData registers this fragment as a download observer
 * and triggers a refresh. Refresh starts an InitDwgListJob while needRefresh is set and a
 * GetDwgFileListJob otherwise, and the onEventMainThread handlers use loadState to decide whether
 * to rebuild or extend the list. Load-more pages by the last row's modify time plus the number of
 * trailing rows sharing it, and download callbacks update matching rows in place.
 */
package com.selroria.drawings.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.drawings.R;
import com.selroria.drawings.job.DwgSyncJob;
import com.selroria.drawings.job.GetDwgFileListJob;
import com.selroria.drawings.job.InitDwgListJob;
import com.selroria.drawings.jobparam.CheckDwgUpdateEvent;
import com.selroria.drawings.jobparam.GetDwgFileListEvent;
import com.selroria.drawings.jobparam.InitDwgListEvent;
import com.selroria.drawings.state.DrawingStateCache;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.drawings.ui.adapter.DwgListAdapter2;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.IProjDocDownloadObserver;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.view.DropdownPopup;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 部门DWG图纸列表
 */
public class DeptDwgDrawingListFragment extends BaseDeptDrawingListFragment implements DwgListAdapter2.DwgActionListener, IProjDocDownloadObserver
{
    //控件
    private DwgListAdapter2 adapter;
    //类型
    private int listType = 1;
    /**
     * Records whether a refresh (REFRESH) or a next-page load (LOAD) started the pending request,
     * so the result handlers know how to merge it; each handler sets it back to DEFAULT when it
     * finishes.
     */
    private SearchEnums.LoadMode loadState = SearchEnums.LoadMode.DEFAULT;
    //项目
    private Integer ppid;
    /**
     * 项目信息弹出管理
     */
    private DropdownPopup projectInfoPopup;

    public static DeptDwgDrawingListFragment newDeptInstance()
    {
        DeptDwgDrawingListFragment fragment = new DeptDwgDrawingListFragment();
        Bundle arg = new Bundle();
        // No ppid is stored here, so when initList reads it with Bundle.getInt the missing key
        // yields 0.
        arg.putInt("DWGDRAWINGLIST_TYPE", 2);
        fragment.setArguments(arg);
        return fragment;
    }

    public static DeptDwgDrawingListFragment newProjectInstance(Integer ppid)
    {
        DeptDwgDrawingListFragment fragment = new DeptDwgDrawingListFragment();
        Bundle arg = new Bundle();
        arg.putInt("DWGDRAWINGLIST_TYPE", 1);
        // The Integer is unboxed into the bundle; initList reads it back under this same key.
        arg.putInt("DeptDwgDrawingListFragment.ppid", ppid);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs only when the page becomes visible with a reload pending: the filter and rows are
        // cleared and needRefresh is set, so the refresh runs the initial job instead of paging.
        // reloadPending is cleared so this happens once per request.
        if (isVisibleToUser)
        {
            if (reloadPending)
            {
                filterParam = null;
                adapter.a(new ArrayList<>());
                adapter.n();

                needRefresh = true;
                reloadPending = false;
                autoRefresh();
            }
        }
    }


    @Override
    protected boolean shouldRegisterEventBus()
    {
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Skipped while a filter is active or the initial load has not finished, because then the
        // recent group is either hidden or about to be rebuilt by InitDwgListEvent.
        if (!filtered && !needRefresh)
        {
            List<GetDwgFileListEvent.DwgInfo> dwgInfos = new ArrayList<>();
            // Each local download record for this department and ppid is paired with its cached
            // drawing state, so the recent group reflects drawings opened or updated since the
            // last visit.
            for (ProjDocDownload p : DrawingUtils.queryDwgDownloads(BranchCache.getInstance().getConfig().id, ppid))
            {
                dwgInfos.add(DwgSyncJob.toDwgInfo(p, DrawingStateCache.getInstance().getDrawing(p.getDocId())));
            }
            List<com.chad.library.a.a.c.c> dwgItems = new ArrayList<>();
            dwgItems.addAll(DrawingUtils.wrapDwgItems(dwgInfos, DwgListAdapter2.RECENT_GROUP));
            adapter.updateRecentList(dwgItems);

            //更新最近图形
            if (DrawingStateCache.getInstance().getDwgUpdated())
            {
                // The update flag is cleared right after it triggers a refresh, so a later resume
                // does not refresh again for the same change.
                refreshLayout.autoRefresh();
                DrawingStateCache.getInstance().setDwgUpdated(false);
            }
        }
    }


    @Override
    protected void initList()
    {
        // Arguments must be read before any job is built, since listType and ppid choose every
        // request below; with no arguments listType stays 1.
        Bundle args = getArguments();
        if (args != null)
        {
            listType = args.getInt("DWGDRAWINGLIST_TYPE");
            ppid = args.getInt("DeptDwgDrawingListFragment.ppid");
        }

        adapter = new DwgListAdapter2(new ArrayList<>(), getActivity(), this);
        recyclerView.setAdapter(adapter);

        //刷新处理
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener()
        {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout)
            {
                // Set before the job starts so the result handler rebuilds the list rather than
                // appending to it.
                loadState = SearchEnums.LoadMode.REFRESH;

                // Until the initial load succeeds, the refresh sends an InitDwgListJob that
                // carries both an update check and the first page, and its result arrives as
                // InitDwgListEvent; afterwards a plain GetDwgFileListJob is used and answered by
                // GetDwgFileListEvent.
                if (DeptDwgDrawingListFragment.this.needRefresh)
                {
                    CheckDwgUpdateEvent.Arg argUpdate = new CheckDwgUpdateEvent.Arg();
                    InitDwgListEvent.InitArg initArg = null;
                    if (listType == 1)
                    {
                        argUpdate.ppid = ppid;
                        // A lastModifyTime of -1 asks for the first page, and the builders then
                        // send a count of 0.
                        initArg = new InitDwgListEvent.InitArg(argUpdate, buildProjectArg(-1));
                        initArg.type = listType;
                    } else if (listType == 2)
                    {
                        argUpdate.deptId = BranchCache.getInstance().getConfig().id;
                        initArg = new InitDwgListEvent.InitArg(argUpdate, buildDeptArg(-1));
                        initArg.type = listType;
                    }
                    InitDwgListJob job = new InitDwgListJob(initArg);
                    DeptDwgDrawingListFragment.this.startJob(job);
                } else
                {
                    GetDwgFileListJob job = null;
                    if (listType == 1)
                    {
                        job = new GetDwgFileListJob(buildProjectArg(-1));
                    } else if (listType == 2)
                    {
                        job = new GetDwgFileListJob(buildDeptArg(-1));
                    }
                    DeptDwgDrawingListFragment.this.startJob(job);
                }
            }
        });
        //加载处理
        adapter.d(2);
        adapter.a(new c_2.e()
        {
            @Override
            public void a()
            {
                // Paging is ignored while needRefresh is set, so no next page is requested before
                // the initial list exists.
                if (!DeptDwgDrawingListFragment.this.needRefresh)
                {
                    //加载状态
                    loadState = SearchEnums.LoadMode.LOAD;

                    // The cursor is the modify time of the last drawing already loaded; with no
                    // drawings it becomes -1 and the request behaves like a first page.
                    List<GetDwgFileListEvent.DwgInfo> items = adapter.getDwgFiles();
                    //加载下一页
                    long lastModifyTime = items.isEmpty() ? -1 : items.get(items.size() - 1).modifyTimeMills;
                    loadNextPage(lastModifyTime);
                }
            }
        });

        //列表item点击处理
        adapter.a(new com.chad.library.a.a.d.a_2()
        {
            @Override
            public void a(c_2 adapter, View view, int position)
            {
                com.chad.library.a.a.c.c expandable = (com.chad.library.a.a.c.c) adapter.g().get(position);
                // Only item type 2 (a drawing row) reacts to taps; group title rows (type 1) are
                // ignored.
                if (expandable.getItemType() == 2)
                {
                    DwgListAdapter2.DwgItem dwgItem = (DwgListAdapter2.DwgItem) expandable;
                    GetDwgFileListEvent.DwgInfo dr = dwgItem.dwgInfo;
                    // Recent rows first check the server state: NORMAL goes on to open or
                    // download, UPDATE asks whether to fetch the newer version, and DELETE offers
                    // to remove the local copy.
                    if (dwgItem.groupId == DwgListAdapter2.RECENT_GROUP)
                    {
                        //若最近图形还存在,根据状态进行相应处理
                        switch (dr.updateStatus)
                        {
                            case NORMAL:
                                downloadOrOpen(dwgItem.groupId, dr, view);
                                break;
                            case UPDATE:
                                showUpdateDialog(dr, view);
                                break;
                            case DELETE:
                                showDeleteDialog(dr, view);
                                break;
                        }
                    } else if (dwgItem.groupId == DwgListAdapter2.LOCAL_GROUP)
                    {
                        downloadOrOpen(dwgItem.groupId, dr, view);
                    }


                }
            }
        });
    }

    /**
     * 页面数据初始化
     */
    @Override
    public void initData()
    {
        // The observer is added before the download records are initialised, so progress callbacks
        // reach updateDownloadStatus; onDestroy removes it again.
        ProjDocDownloadMgr.Instance().addObserver(this);
        if (listType == 1)
        {
            // Project records are keyed by ppid widened to long, and department records by the
            // branch config id.
            ProjDocDownloadMgr.Instance().initDownloadRecord((long) ppid.intValue());
        } else if (listType == 2)
        {
            ProjDocDownloadMgr.Instance().initDownloadRecordDept(BranchCache.getInstance().getConfig().id);
        }
        autoRefresh();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ProjDocDownloadMgr.Instance().removeObserver(this);
    }

    /**
     * Does the same reset as the pending-reload path in setUserVisibleHint, but refreshes right
     * away through the refresh layout.
     */
    public void resetAndRefresh()
    {
        filterParam = null;
        adapter.a(new ArrayList<>());
        adapter.n();

        needRefresh = true;
        refreshLayout.autoRefresh();
    }

    public void onEventMainThread(InitDwgListEvent event)
    {
        // The spinner is stopped on both success and failure.
        if (refreshLayout.isRefreshing())
        {
            refreshLayout.finishRefresh();
        }
        if (event.isSucc)
        {
            // After this success, later refreshes and load-more requests use GetDwgFileListJob
            // instead of the initial job.
            needRefresh = false;
            if (loadState == SearchEnums.LoadMode.REFRESH)
            {
                adapter.a(event.result);
                List<GetDwgFileListEvent.DwgInfo> localDwgList = DrawingUtils.extractDwgInfos(event.result, DwgListAdapter2.LOCAL_GROUP);
                // As in the GetDwgFileListEvent handler, a local group shorter than the page size
                // of 12 means the first page was also the last one.
                if (localDwgList.size() < 12)
                {
                    adapter.d();
                }

                if (adapter.g().isEmpty())
                {
                    adapter.a(getActivity(), R.drawable.hint_content_empty, "没有搜索到DWG图纸资料", null);
                }
            }
        } else if (!event.isExceptionHandled)
        {
            if (loadState == SearchEnums.LoadMode.LOAD)
            {
                adapter.f();
            }
            // With rows on screen the error only appears as a toast; on an empty list it fills the
            // empty view with a retry action that restarts the refresh.
            if (!adapter.g().isEmpty())
            {
                showToast(event.getErrMsg());
            } else
            {
                adapter.a(getActivity(), R.drawable.hint_content_empty, event.errMsg, new c_2.b()
                {
                    @Override
                    public void a()
                    {
                        refreshLayout.autoRefresh();
                    }
                });
            }
        }
        loadState = SearchEnums.LoadMode.DEFAULT;
    }

    public void onEventMainThread(GetDwgFileListEvent event)
    {
        if (event.isSucc)
        {

            // Keyword highlighting is set only for a filtered result with a non-null key; every
            // other case sets it to an empty string.
            if (filtered && filterParam != null && filterParam.searchKey != null)
            {
                adapter.setSearchKeyword(filterParam.searchKey);
            } else
            {
                adapter.setSearchKeyword("");
            }

            List<com.chad.library.a.a.c.c> dwgItems = new ArrayList<>();
            dwgItems.addAll(DrawingUtils.wrapDwgItems(event.dwgInfos, DwgListAdapter2.LOCAL_GROUP));

            // In LOAD mode the new page goes through e() and b(); in REFRESH mode the list is
            // rebuilt below.
            if (loadState == SearchEnums.LoadMode.LOAD)
            {
                adapter.e();
                adapter.b(dwgItems);
            } else if (loadState == SearchEnums.LoadMode.REFRESH)
            {
                refreshLayout.finishRefresh();
                // A filtered refresh shows only the matches. An unfiltered one keeps the current
                // recent-group title and rows (types 1 and 2 with RECENT_GROUP), then adds the
                // 全部图纸 title and the new page. The title is left out when the page is empty.
                if (filtered)
                {
                    adapter.a(dwgItems);
                } else
                {
                    //最近打开
                    List<com.chad.library.a.a.c.c> dwgMenuItems = new ArrayList<com.chad.library.a.a.c.c>();
                    for (int i = 0; i < adapter.g().size(); i++)
                    {
                        com.chad.library.a.a.c.c o = (com.chad.library.a.a.c.c) adapter.g().get(i);
                        int type = o.getItemType();
                        if (type == 1)
                        {
                            if (((DwgListAdapter2.MenuTitleItem) o).groupId == DwgListAdapter2.RECENT_GROUP)
                            {
                                dwgMenuItems.add(o);
                            }
                        } else if (type == 2)
                        {
                            if (((DwgListAdapter2.DwgItem) o).groupId == DwgListAdapter2.RECENT_GROUP)
                            {
                                dwgMenuItems.add(o);
                            }
                        }
                    }

                    if (!dwgItems.isEmpty())
                    {
                        dwgMenuItems.add(new DwgListAdapter2.MenuTitleItem(DwgListAdapter2.LOCAL_GROUP, "全部图纸"));
                        dwgMenuItems.addAll(dwgItems);
                    }
                    adapter.a(dwgMenuItems);
                }
            }
            //是否到达最后一页
            if (event.dwgInfos.size() < 12)
            {
                adapter.d();
            }
            if (adapter.g().isEmpty())
            {
                adapter.a(getActivity(), R.drawable.hint_content_empty, "没有搜索到图纸", null);
            }
        } else if (!event.isExceptionHandled)
        {
            // On failure the state that started the request decides the cleanup: a LOAD calls f()
            // and a REFRESH stops the spinner.
            if (loadState == SearchEnums.LoadMode.LOAD)
            {
                adapter.f();
            } else if (loadState == SearchEnums.LoadMode.REFRESH)
            {
                refreshLayout.finishRefresh();
            }
            if (!adapter.g().isEmpty())
            {
                showToast(event.getErrMsg());
            } else
            {
                adapter.a(getActivity(), R.drawable.hint_content_empty, event.errMsg, null);
            }
        }
        loadState = SearchEnums.LoadMode.DEFAULT;
    }


    /**
     * Builds the department request. The deptId comes from the branch config, and the search key
     * and groups are copied only when a filter exists.
     */
    private GetDwgFileListEvent.DeptArg buildDeptArg(long lastModifyTime)
    {
        GetDwgFileListEvent.DeptArg arg = new GetDwgFileListEvent.DeptArg();
        GetDwgFileListEvent.DeptParam param = new GetDwgFileListEvent.DeptParam();
        param.deptId = BranchCache.getInstance().getConfig().id;
        if (filterParam != null)
        {
            param.searchKey = filterParam.searchKey;
            param.groups = filterParam.groupParamList;
        }
        //分页参数
        param.pageSize = 12;
        param.lastTime = lastModifyTime;
        // The count tells the server how many rows already shown share the cursor time, so that
        // rows with an equal modify time can be told apart at a page boundary; it is 0 on a first
        // page.
        param.count = lastModifyTime == -1 ? 0 : countTrailingSameTime(adapter.getDwgFiles());
        arg.param = param;
        //如果未条件筛选,自动添加加载最近图纸
        arg.loadRecentlyDwg = !filtered;
        return arg;
    }

    private GetDwgFileListEvent.Arg buildProjectArg(long lastModifyTime)
    {
        GetDwgFileListEvent.Arg arg = new GetDwgFileListEvent.Arg();
        arg.ppid = ppid;
        if (filterParam != null)
        {
            // Unlike the department request, an empty search key is not sent; the groups are
            // copied either way.
            if (!TextUtils.isEmpty(filterParam.searchKey))
            {
                arg.searchKey = filterParam.searchKey;
            }
            arg.groups = filterParam.groupParamList;
        }
        //分页参数
        arg.pageSize = 12;
        arg.lastTime = lastModifyTime;
        arg.count = lastModifyTime == -1 ? 0 : countTrailingSameTime(adapter.getDwgFiles());
        return arg;
    }

    /**
     * 加载下一页
     *
     * @param lastModifyTime 最近的修改时间
     */
    private void loadNextPage(long lastModifyTime)
    {
        GetDwgFileListJob job = null;
        if (listType == 1)
        {
            job = new GetDwgFileListJob(buildProjectArg(lastModifyTime));
        } else if (listType == 2)
        {
            job = new GetDwgFileListJob(buildDeptArg(lastModifyTime));
        }
        startJob(job);
    }


    /**
     * Counts how many rows at the end of the list share the last row's modify time by walking
     * backwards from the second-to-last row until a time differs. Example: times [5, 7, 7, 7] give
     * 3, because index 2 and index 1 match and index 0 stops the walk. A single row gives 1, and a
     * null or empty list gives 0.
     */
    protected int countTrailingSameTime(List<GetDwgFileListEvent.DwgInfo> items)
    {
        if (items == null || items.isEmpty()) return 0;
        //统计时间相等的
        int count = 1;
        long lastModifyTime = items.get(items.size() - 1).modifyTimeMills;
        for (int i = items.size(); i > 0 && i - 2 >= 0; i--)
        {

            long date = items.get(i - 2).modifyTimeMills;
            if (date != lastModifyTime) break;
            count = count + 1;
        }
        return count;
    }

    @Override
    public void onDetailClick(GetDwgFileListEvent.DwgInfo info)
    {
        // Nothing happens when no BIM service is registered. Otherwise the job's result arrives in
        // the GetProjectInfoByPpidResult handler, which writes the project name into the popup
        // created here.
        IBimService bimService = ServiceLocator.getBimService();
        if (bimService != null)
        {
            startJob(bimService.createProjectInfoByPpidJob(info.ppId));
            DensityUtil.hideSoftInput(getActivity());
            // The hosting activity must contain a RelativeLayout with id llyt_root, because the
            // popup is attached to it.
            RelativeLayout root = (RelativeLayout) getActivity().findViewById(R.id.llyt_root);
            projectInfoPopup = new DropdownPopup(getActivity(), root, DwgFileBaseFragment.toBvDocInfo(info));
            projectInfoPopup.setShowTags(false);
            projectInfoPopup.show();
        }
    }

    @Override
    public void onFileOpen(int groupID, GetDwgFileListEvent.DwgInfo docInfo, View btn)
    {
        String docId = docInfo.docId;
        String fileId = docInfo.fileUUID;
        String extension = docInfo.extension;
        DownloadRecord.PROJ_DOC_STATUS status = ProjDocUtils.getDocStatusChecked(groupID, docId, fileId);
        // The extension is appended only when getFileExtension finds none in the name; for
        // example, plan with extension dwg becomes plan.dwg.
        String fileName = FileUtil.getFileExtension(docInfo.fileName) != null ? docInfo.fileName : docInfo.fileName + "." + extension;

        //根据文档状态操作文档
        if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD)
        {
            //开始下载
            downloadOrOpen(groupID, docInfo, btn);
        } else
        {
            // Any status other than downloadable is passed to handleDownloadStatus with the
            // resolved name.
            handleDownloadStatus(status, docId, fileId, extension, fileName);
        }
    }

    @Override
    public void onCancelDownload(GetDwgFileListEvent.DwgInfo docInfo, e_2 holder)
    {
        // The row's cancel button and progress view are hidden and the download icon is restored
        // at once, before the task is removed.
        if (holder != null)
        {
            holder.e(R.id.cancle_down_btn, View.GONE);
            holder.a(R.id.file_status_ic, R.drawable.download_alldoc_selector);
            holder.e(R.id.doew, View.GONE);
        }

        // The task is looked up by docId, and nothing is deleted when no task exists for this
        // drawing.
        DownloadRecord.ProjDocDownloadItem task = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docInfo.docId);
        if (task != null)
        {
            ProjDocDownloadMgr.Instance().deleteDownload(task.taskId);
        }
    }

    /**
     * 弹出更新确认框
     */
    private void showUpdateDialog(final GetDwgFileListEvent.DwgInfo docInfo, final View btn)
    {
        // The negative button opens the local copy as it is, and the positive button downloads the
        // server version.
        new AlertDialog.Builder(getActivity()).
                setTitle("提示")
                .setMessage("服务器存在最新版本图纸文件，是否更新？")
                .setNegativeButton("直接打开", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        DrawingUtils.openDwg(getActivity(), docInfo);
                    }
                })
                .setPositiveButton("更新", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        startDownload(docInfo, btn);
                    }
                }).show();
    }

    /**
     * 弹出文件删除确认框
     */
    private void showDeleteDialog(final GetDwgFileListEvent.DwgInfo docInfo, final View btn)
    {
        // Confirming deletes the local file and removes every row for that docId from the adapter.
        new AlertDialog.Builder(getActivity()).
                setTitle("提示")
                .setMessage("服务器找不到对应文件，是否删除？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        ProjDocDownloadMgr.Instance().deleteExistFile(docInfo.docId);
                        adapter.removeDocItem(docInfo.docId);
                    }
                }).show();
    }

    /**
     * 开始下载文件
     */
    private void startDownload(final GetDwgFileListEvent.DwgInfo docInfo, final View btn)
    {
        // The stored record's last-open time, when present and positive, is copied onto docInfo
        // before it is converted for the download manager.
        ProjDocDownload download = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder().where(
                ProjDocDownloadDao.Properties.docId.eq(docInfo.docId)).unique();
        if (download != null && download.getLastOpenTime() != null)
        {
            if (download.getLastOpenTime() > 0)
                docInfo.lastOpenTime = download.getLastOpenTime();
        }

        String task = ProjDocDownloadMgr.Instance().startDownload(DrawingUtils.toDwgAttr(docInfo));
        // A non-null task id means a download started; the row's cancel button is then shown and
        // slides in from 46dp to 0 over 300 ms.
        if (task != null)
        {
            ImageView cancle_down_btn = (ImageView) btn.findViewById(R.id.cancle_down_btn);
            cancle_down_btn.setVisibility(View.VISIBLE);

            //开启动画
            ObjectAnimator btnAnimator = ObjectAnimator.ofFloat(cancle_down_btn, "translationX", new float[]{DensityUtil.dp2px(getActivity(), 46.0F), 0});
            btnAnimator.setDuration(300).start();
        }
    }


    /**
     * 下载或打开文件
     */
    private void downloadOrOpen(int groupID, GetDwgFileListEvent.DwgInfo docInfo, View btn)
    {
        // Files already on the device are opened, and downloadable ones start downloading; any
        // other status, such as a download in progress, leaves the tap without effect.
        if (ProjDocUtils.getDocStatusChecked(groupID, docInfo.docId, docInfo.fileUUID) == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST)
        {
            //直接打开
            DrawingUtils.openDwg(getActivity(), docInfo);
        } else if (ProjDocUtils.getDocStatusChecked(groupID, docInfo.docId, docInfo.fileUUID) == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD)
        {
            ProjDocDownload download = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder().where(
                    ProjDocDownloadDao.Properties.docId.eq(docInfo.docId)).unique();
            // The stored lastOpenTime is carried over, but only when it is present and positive.
            if (download != null && download.getLastOpenTime() != null)
            {
                if (download.getLastOpenTime() > 0)
                    docInfo.lastOpenTime = download.getLastOpenTime();
            }

            //下载
            String task = ProjDocDownloadMgr.Instance().startDownload(DrawingUtils.toDwgAttr(docInfo));
            if (task != null)
            {
                ImageView cancle_down_btn = (ImageView) btn.findViewById(R.id.cancle_down_btn);
                cancle_down_btn.setVisibility(View.VISIBLE);
                //开启动画
                ObjectAnimator btnAnimator = ObjectAnimator.ofFloat(cancle_down_btn, "translationX", new float[]{DensityUtil.dp2px(getActivity(), 46.0F), 0});
                btnAnimator.setDuration(300).start();
            }
        }
    }

    /**
     * Finds rows by asking the manager for each drawing's download item and matching its taskId.
     * The loop does not stop at the first match, so a drawing listed in both the recent and local
     * groups is updated in both rows.
     */
    private void updateDownloadStatus(String taskId, DownloadRecord.PROJ_DOC_STATUS status)
    {
        if (adapter != null && adapter.g() != null && !adapter.g().isEmpty())
        {
            List<com.chad.library.a.a.c.c> items = adapter.g();
            for (int i = 0; i < items.size(); i++)
            {
                com.chad.library.a.a.c.c expandable = items.get(i);
                if (expandable.getItemType() == 2)
                {
                    DwgListAdapter2.DwgItem dwgItem = (DwgListAdapter2.DwgItem) expandable;
                    GetDwgFileListEvent.DwgInfo dwgInfo = dwgItem.dwgInfo;
                    DownloadRecord.ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(dwgInfo.docId);
                    if (downloadItem != null && downloadItem.taskId.equals(taskId))
                    {
                        dwgInfo.status = status;
                        // Progress is read from the manager's download item, not from the
                        // callback, so every observer callback can share this method.
                        dwgInfo.progress = downloadItem.progress;

                        // A finished download of an update takes the server uuid as its file uuid
                        // when one is known. The row is then marked NORMAL, and the drawing is
                        // dropped from the state cache so it no longer shows as changed.
                        if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST && dwgInfo.progress == 100)
                        {
                            //恢复状态
                            if (dwgInfo.updateStatus == GetDwgFileListEvent.UpdateStatus.UPDATE && !TextUtils.isEmpty(dwgInfo.serverUuid))
                            {
                                dwgInfo.fileUUID = dwgInfo.serverUuid;
                            }
                            dwgInfo.updateStatus = GetDwgFileListEvent.UpdateStatus.NORMAL;

                            //移除图纸更新回调
                            DrawingStateCache.getInstance().removeDrawing(downloadItem.DocID);
                        }

                        // Only the changed row is written back, at its current position.
                        adapter.b(i, dwgItem);
                    }
                }
            }
        }
    }

    /**
     * 处理项目信息读取结果
     *
     * @param logEvent 获取项目信息状态事件
     */
    public void onEventMainThread(GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult logEvent)
    {
        if (logEvent.isSucc)
        {
            String projName = logEvent.projectCoInfo.projName;
            // A projModle of 1 adds .SG and a projModle of 2 adds .YS; for example, Tower with
            // projModle 1 becomes Tower.SG. Other values leave the name unchanged.
            if (logEvent.projectCoInfo.projModle == 1)
            {
                projName += ".SG";
            } else if (logEvent.projectCoInfo.projModle == 2)
            {
                projName += ".YS";
            }
            // The name is written only if the popup from onDetailClick exists.
            if (projectInfoPopup != null)
            {
                projectInfoPopup.getProjNameTv().setText(projName);
            }
        } else if (!logEvent.isExceptionHandled)
        {
            if (logEvent.errCode == 1005)
            {
                // For error code 1005 the server message is shown, or a fixed no-permission
                // message when that message is null or empty.
                showToast((logEvent.errMsg == null || logEvent.errMsg.isEmpty()) ? "无当前工程权限或工程不存在！\n详情请咨询企业管理员" : logEvent.errMsg);
            } else
            {
                showToast(logEvent.getErrMsg());
            }
        }
    }

    @Override
    public void OnStart(String taskId)
    {
        // The download callbacks map to row states: start and progress mean downloading, stop
        // means stopped, cancel means downloadable again, failure means failed, and success means
        // the file exists.
        updateDownloadStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING);

    }

    @Override
    public void onProgress(String taskId, int progress)
    {
        updateDownloadStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING);
    }

    @Override
    public void OnStop(String taskId)
    {
        updateDownloadStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP);
    }

    @Override
    public void OnCancle(String taskId)
    {
        // Cancelling returns the row to the downloadable state, so the next tap starts a new
        // download.
        updateDownloadStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD);
    }

    @Override
    public void onFailed(String taskId, String errorMessage)
    {
        updateDownloadStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD);
    }

    @Override
    public void onSuccess(String taskId)
    {
        // The FILE_EXIST status here triggers the completion handling in updateDownloadStatus once
        // progress has reached 100.
        updateDownloadStatus(taskId, DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST);
    }

    @Override
    public void onDownloadCountChanged(int i)
    {

    }
}
