/*
 * Shows PDF drawings either for one project or for the whole current branch, mixing a recent group
 * built from local download records with server pages fetched by GetPdfDrawingListJob.
 * Pull-to-refresh and load-more both go through loadData, which first sets refreshMode so that the
 * result event, delivered on the main thread, is applied as a full replacement or as an appended
 * page. Download manager callbacks find the row whose pdfKey matches the file key and redraw it
 * with the new status and progress. Tapping a row opens the local file when it exists or starts a
 * download, and the detail action opens a popup whose project name is filled in when the project
 * info result arrives.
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
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.drawings.R;
import com.selroria.drawings.job.GetPdfDrawingListJob;
import com.selroria.drawings.job.RecentPdfDrawingJob;
import com.selroria.drawings.jobparam.PdfDrawingEvent;
import com.selroria.drawings.state.DrawingStateCache;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.drawings.ui.activity.PDFDrawingReadActivity;
import com.selroria.drawings.ui.adapter.DwgFileAdapter;
import com.selroria.drawings.ui.adapter.DwgListAdapter2;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.IProjDocDownloadObserver;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.DropdownPopup;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as a download observer in initData and unregisters in onDestroy, so the
 * observer callbacks only run between those two calls.
 */
public class PdfDrawingListFragment extends BaseDeptDrawingListFragment implements IProjDocDownloadObserver {
  /**
   * Builds the branch-wide list (type 2), which puts no ppid or deptId into the arguments;
   * loadData then uses the branch config id as deptId.
   */
  public static PdfDrawingListFragment createAllInstance() {
    PdfDrawingListFragment fragment = new PdfDrawingListFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("PDFDRAWINGLIST_TYPE", 2);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Builds the single-project list (type 1); initList reads ppid and deptId back from these
   * argument keys.
   */
  public static PdfDrawingListFragment createProjectInstance(String deptId, Integer ppid) {
    PdfDrawingListFragment fragment = new PdfDrawingListFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("PDFDRAWINGLIST_TYPE", 1);
    bundle.putInt("PdfDrawingListFragment.ppid", ppid);
    bundle.putString("PdfDrawingListFragment.deptId", deptId);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Used only as the request deptId for a project list.
   */
  private String deptId;
  /**
   * Sent in the request and used as the value of the project filter group. It also selects which
   * download records are read for the recent group.
   */
  private Integer ppid;
  private int listType = 1; // 列表类型：1 工程，2 全部

  /**
   * Kept so the project info result, which arrives later, can write the project name into the
   * popup that is already shown.
   */
  private DropdownPopup attachDialog;

  /**
   * Set just before each request so the result handler knows whether to replace the list (REFRESH)
   * or append a page (LOAD).
   */
  private SearchEnums.LoadMode refreshMode;

  private DwgFileAdapter adapter;

  /**
   * Enabled so the onEventMainThread handlers below receive job results.
   */
  @Override protected boolean shouldRegisterEventBus() {
    return true;
  }

  /**
   * A reload deferred while the page was hidden runs when it becomes visible. The filter and rows
   * are cleared and needRefresh is set, so the refresh it triggers sends isInit true.
   */
  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    if (isVisibleToUser && reloadPending) {
      filterParam = null;
      adapter.a(new ArrayList<com.chad.library.a.a.c.c>());
      adapter.n();
      needRefresh = true;
      reloadPending = false;
      autoRefresh();
    }
  }

  /**
   * Rebuilds only the recent group on every resume, so newly downloaded files show up. This is
   * skipped while a filter is active or a full refresh is pending.
   */
  @Override public void onResume() {
    super.onResume();

    if (!filtered && !needRefresh) {
      List<PdfDrawingEvent.PdfDrawingEntity> pdfEntities = new ArrayList<>();

      // 读取pdf最近下载文件记录
      List<ProjDocDownload> pdfRecords = DrawingUtils.queryPdfDownloads(BranchCache.getInstance().getConfig()
          .id, ppid);
      if (pdfRecords != null && !pdfRecords.isEmpty()) {
        for (ProjDocDownload pdfRecord : pdfRecords) {
          // Each download record is paired with its cached state by docId before it is turned into
          // a list entity.
          PdfDrawingEvent.PdfDrawingStateBean state = DrawingStateCache.getInstance().getState(pdfRecord.getDocId());
          pdfEntities.add(RecentPdfDrawingJob.toPdfEntity(pdfRecord, state));
        }
      }

      List<com.chad.library.a.a.c.c> items = new ArrayList<>();
      items.addAll(DrawingUtils.wrapPdfItems(pdfEntities, DwgListAdapter2.RECENT_GROUP));

      adapter.refreshRecentData(items);
    }
  }

  /**
   * The keyword goes to the adapter before the base class applies the filter; a null filter clears
   * it to an empty string.
   */
  @Override public void setFilter(Common.FilterParam filterParam, boolean isFiltered) {
    adapter.setKeyword(filterParam == null ? "" : filterParam.searchKey);
    super.setFilter(filterParam, isFiltered);
  }

  /**
   * Arguments must be read first, because listType, ppid and deptId decide what loadData requests.
   */
  @Override protected void initList() {
    Bundle bundle = getArguments();
    if (bundle != null) {
      listType = bundle.getInt("PDFDRAWINGLIST_TYPE");
      ppid = bundle.getInt("PdfDrawingListFragment.ppid");
      deptId = bundle.getString("PdfDrawingListFragment.deptId");
    }

    refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
      @Override public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
        refreshMode = SearchEnums.LoadMode.REFRESH;
        // needRefresh stays true until the first successful result, so every refresh before that
        // is sent as an initial load.
        loadData(needRefresh, null);
      }
    });

    adapter = new DwgFileAdapter(new ArrayList<com.chad.library.a.a.c.c>(), getActivity(),
        new DwgFileAdapter.OnDwgItemActionListener() {
          // Starts the project info job, then opens the detail popup at once. Its project name is
          // filled in later by the GetProjectInfoByPpidResult handler.
          @Override public void onDetailClick(PdfDrawingEvent.PdfDrawingEntity entity) {
            IBimService bimService = ServiceLocator.getBimService();
            if (bimService != null) {
              ParamJob paramJob = bimService.createProjectInfoByPpidJob(entity.ppid);
              startJob(paramJob);

              DensityUtil.hideSoftInput(getActivity());
              attachDialog = new DropdownPopup(
                  getActivity(),
                  (RelativeLayout) getActivity().findViewById(R.id.llyt_root),
                  toBvDocInfo(entity)
              );
              attachDialog.setShowTags(false);
              attachDialog.setShowWeaveTime(false);
              attachDialog.setShowRelType(false);
              attachDialog.show();
            }
          }

          // Rows without a pdfKey are ignored. A null pdfId becomes an empty docId for the status
          // lookup.
          @Override public void onFileStatusClick(int position, PdfDrawingEvent.PdfDrawingEntity entity, View view) {
            if (null == entity || TextUtils.isEmpty(entity.pdfKey)) {
              return;
            }

            String docId = (null == entity.pdfId) ? "" : "" + entity.pdfId;
            String fileUuid = entity.pdfKey;
            DownloadRecord.PROJ_DOC_STATUS status = ProjDocUtils.getDocStatusChecked(position, docId, fileUuid);

            String fileName = entity.pdfName;
            // A name with no extension gets ".pdf" appended, so "plan" becomes "plan.pdf". Other
            // statuses are passed to handleDownloadStatus with this name.
            if (null == FileUtil.getFileExtension(fileName)) {
              fileName += ".pdf";
            }

            if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD) {
              handleDownloadOrOpen(position, entity, view);
            } else {
              handleDownloadStatus(status, docId, fileUuid, "pdf", fileName);
            }
          }

          // The row's views are reset before the task is removed, so the row changes even when no
          // download record exists for this docId.
          @Override public void onCancelDownload(PdfDrawingEvent.PdfDrawingEntity entity, e_2 holder) {
            if (holder != null) {
              holder.e(R.id.cancle_down_btn, View.GONE);
              holder.a(R.id.file_status_ic, R.drawable.download_alldoc_selector);
              holder.e(R.id.doew, View.GONE);
            }

            String docId = (entity.pdfId == null) ? "" : "" + entity.pdfId;
            DownloadRecord.ProjDocDownloadItem record = ProjDocDownloadMgr.Instance()
                .getFileDownloadInfoByDocId(docId);
            if (record != null) {
              String taskId = record.taskId;
              ProjDocDownloadMgr.Instance().deleteDownload(taskId);
            }
          }
        });

    recyclerView.setAdapter(adapter);
    adapter.d(2);

    // Load-more uses the modifyTime of the last loaded drawing as its paging cursor. With no
    // drawings the cursor is null, so the request is built like a first page while refreshMode is
    // still LOAD.
    adapter.a(new c_2.e() {
      @Override public void a() {
        refreshMode = SearchEnums.LoadMode.LOAD;

        List<PdfDrawingEvent.PdfDrawingEntity> entities = adapter.getPdfDrawings();
        Long lastModifyTime = entities.isEmpty() ? null : entities.get(entities.size() - 1).modifyTime;
        loadData(false, lastModifyTime);
      }
    });

    // Only rows of item type 2 are drawing rows. Recent rows act by updateStatus: DELETE asks to
    // remove the record, NORMAL opens or downloads, and other states do nothing. Local rows always
    // open or download.
    adapter.a(new com.chad.library.a.a.d.a_2() {
      @Override public void a(c_2 adapter, View view, int position) {
        com.chad.library.a.a.c.c abstractItem = (com.chad.library.a.a.c.c) adapter.g().get(position);
        if (abstractItem.getItemType() == 2) {
          DwgFileAdapter.DocItem docItem = (DwgFileAdapter.DocItem) abstractItem;
          int scope = docItem.scope;
          PdfDrawingEvent.PdfDrawingEntity entity = docItem.entity;
          PdfDrawingEvent.UpdateStatus updateStatus;
          if (scope == DwgListAdapter2.RECENT_GROUP) {
            updateStatus = entity.updateStatus;
            switch (updateStatus) {
              case DELETE:
                showMissingFileDialog(entity);
                break;
              case NORMAL:
                handleDownloadOrOpen(scope, entity, view);
                break;
              default:
                break;
            }
          } else if (scope == DwgListAdapter2.LOCAL_GROUP) {
            handleDownloadOrOpen(scope, entity, view);
          }
        }
      }
    });
  }

  /**
   * An existing file opens in PDFDrawingReadActivity. Otherwise the status is read again, and a
   * download starts only if it is FILE_ENABLE_DOWNLOAD. Here a null pdfId gives a null docId, not
   * an empty string.
   */
  private void handleDownloadOrOpen(int scope, PdfDrawingEvent.PdfDrawingEntity entity, View view) {
    if (entity == null || TextUtils.isEmpty(entity.pdfKey)) {
      Toast.makeText(getActivity(), "文件异常", Toast.LENGTH_SHORT).show();
      return;
    }
    String fileUuid = entity.pdfKey;

    DownloadRecord.PROJ_DOC_STATUS status = ProjDocUtils.getDocStatusChecked(scope, entity.pdfId == null ?
        null : "" + entity.pdfId, fileUuid);

    if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
      // 打开pdf文件
      PDFDrawingReadActivity.start(getActivity(), entity, true);
    } else {
      String docId = entity.pdfId == null ? null : "" + entity.pdfId;
      // 下载文件
      status = ProjDocUtils.getDocStatusChecked(scope, docId, entity.pdfKey);
      if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD) {
        ProjDocDownloadDao dao = DaoManager.getInstance().getProjDocDownloadDao();
        // Looks up any earlier download row with the same docId, so an earlier open time is kept
        // on the new download.
        ProjDocDownload projDocDownload = dao.queryBuilder()
            .where(ProjDocDownloadDao.Properties.docId.eq(docId)).unique();
        // lastOpenTime is copied from an earlier download record only when it is positive.
        if (projDocDownload != null && projDocDownload.getLastOpenTime() != null && projDocDownload.getLastOpenTime
            () > 0) {
          entity.lastOpenTime = projDocDownload.getLastOpenTime();
        }

        ProjDocDownloadMgr mgr = ProjDocDownloadMgr.Instance();

        // The cancel button is shown only when the manager returns a non-null task. It slides in
        // from 46dp to 0 over 300 ms.
        if (mgr.startDownload(DrawingUtils.toPdfAttr(entity)) != null) {
          final ImageView cancelBtn = (ImageView) view.findViewById(R.id.cancle_down_btn);
          cancelBtn.setVisibility(View.VISIBLE);
          ObjectAnimator.ofFloat(cancelBtn, "translationX", new float[] { DensityUtil.dp2px
              (getActivity(), 46.0F), 0 }).setDuration(300).start();
        }
      }
    }
  }

  /**
   * The positive button deletes the local download record and then removes the row whose pdfId
   * matches.
   */
  private void showMissingFileDialog(final PdfDrawingEvent.PdfDrawingEntity entity) {
    // 提示文件丢失
    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("服务器找不到对应文件，是否删除？")
        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            // 删除本地记录
            ProjDocDownloadMgr.Instance().deleteExistFile(entity.pdfId + "");
            // 删除列表项
            adapter.removeByPdfId(entity.pdfId + "");
          }
        }).show();
  }

  /**
   * A null entity gives an empty info object. Otherwise the entity fields are copied, with
   * modifyTime formatted as text, and both type codes are set to 2. A null pdfId becomes the text
   * "null" through string concatenation.
   */
  public AddAttachBaseAdapter.BvDocInfo toBvDocInfo(PdfDrawingEvent.PdfDrawingEntity entity) {
    AddAttachBaseAdapter.BvDocInfo bvDocInfo = new AddAttachBaseAdapter.BvDocInfo();
    if (entity == null) {
      return bvDocInfo;
    } else {
      bvDocInfo.docId = entity.pdfId + "";
      bvDocInfo.extension = "pdf";
      bvDocInfo.filename = entity.pdfName;
      bvDocInfo.filesize = entity.pdfSize;
      bvDocInfo.fileuuid = entity.pdfKey;
      bvDocInfo.modifyUser = entity.modifyUser;
      bvDocInfo.modifyTime = DateUtils.formatTimeMillis(entity.modifyTime, true);
      bvDocInfo.ppid = entity.ppid;
      bvDocInfo.docType = 2;
      bvDocInfo.fileType = 2;
    }
    return bvDocInfo;
  }

  /**
   * Builds one request for both refresh and load-more. A null lastModifyTime means a first page:
   * no cursor, count 0 and isLoadMore false.
   */
  private void loadData(boolean isInit, Long lastModifyTime) {
    PdfDrawingEvent.GetPdfDrawingArg arg = new PdfDrawingEvent.GetPdfDrawingArg();
    arg.isInit = isInit;

    PdfDrawingEvent.GetPdfDrawingParam param = new PdfDrawingEvent.GetPdfDrawingParam();
    // A project list scopes the request by deptId and also adds a project filter group (type 410)
    // whose key is the ppid, or empty when ppid is null.
    if (listType == 1) {
      arg.ppid = ppid;
      param.deptId = deptId;
      if (param.groups == null) {
        param.groups = new ArrayList<>();
      }

      // 工程过滤
      Common.DynamicGroupParam groupParam = new Common.DynamicGroupParam();
      groupParam.type = 410;
      Common.DynamicItemParam itemParam = new Common.DynamicItemParam();
      itemParam.key = ppid == null ? "" : ppid.toString();
      groupParam.value = itemParam;

      param.groups.add(groupParam);
    } else if (listType == 2) {
      param.deptId = BranchCache.getInstance().getConfig().id;
    }

    if (filterParam != null) {
      if (!TextUtils.isEmpty(filterParam.searchKey)) {
        param.searchKey = filterParam.searchKey;
      }

      // User filter groups are appended after the project group. Entries that are null, have no
      // value or have an empty key are skipped.
      if (filterParam.groupParamList != null && !filterParam.groupParamList.isEmpty()) {
        for (int i = 0; i < filterParam.groupParamList.size(); i++) {
          Common.DynamicGroupParam groupParam = filterParam.groupParamList.get(i);
          if (groupParam == null || groupParam.value == null || TextUtils.isEmpty(groupParam.value.key)) {
            continue;
          }
          if (param.groups == null) {
            param.groups = new ArrayList<>();
          }
          param.groups.add(groupParam);
        }
      }
    }

    // 12 is also the threshold the result handler compares page sizes against.
    param.pageSize = 12;
    param.lastTime = lastModifyTime;
    // Along with the cursor time, the request carries how many loaded drawings share that time
    // (see countTrailingSameTime).
    param.count = lastModifyTime == null ? 0 : countTrailingSameTime(adapter.getPdfDrawings());
    arg.param = param;

    arg.isFiltered = filtered;
    arg.isLoadMore = (lastModifyTime != null);

    startJob(new GetPdfDrawingListJob(arg));
  }

  /**
   * Any running refresh animation is stopped first, whatever the outcome. A success clears
   * needRefresh, so later refreshes are not initial loads.
   */
  public void onEventMainThread(PdfDrawingEvent.GetPdfDrawingResult result) {
    if (refreshLayout.isRefreshing()) {
      refreshLayout.finishRefresh();
    }

    if (result.isSucc) {
      needRefresh = false;

      if (refreshMode == SearchEnums.LoadMode.REFRESH) {
        // An empty refresh result clears the rows and shows the empty hint.
        if (result.pdfDrawingList.isEmpty()) {
          adapter.a(new ArrayList<com.chad.library.a.a.c.c>());
          adapter.a(getActivity(), R.drawable.hint_content_empty, "没有搜索到PDF图纸", null);
        } else {
          adapter.a(result.pdfDrawingList);
          // Only local-group entries are counted against the page size of 12, so recent-group rows
          // in the result do not count.
          if (DrawingUtils.extractPdfEntities(result.pdfDrawingList, DwgListAdapter2.LOCAL_GROUP).size() <
              12) {
            adapter.d();
          }
        }
      } else if (refreshMode == SearchEnums.LoadMode.LOAD) {
        adapter.e();
        if (!result.pdfDrawingList.isEmpty()) {
          adapter.b(result.pdfDrawingList);
        }

        // On load-more, the whole returned list is compared with 12.
        if (result.pdfDrawingList.size() < 12) {
          adapter.d();
        }
      }
    } else {
      // Errors already handled elsewhere show nothing here.
      if (result.isExceptionHandled) return;

      if (refreshMode == SearchEnums.LoadMode.REFRESH) {
        // On a failed refresh with no rows, the network error view is shown and its retry runs
        // autoRefresh. If rows are already shown, only a toast appears.
        if (adapter.g().isEmpty()) {
          adapter.a(getActivity(), R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
            @Override
            public void a() {
              autoRefresh();
            }
          });
        } else {
          adapter.d();
          Toast.makeText(getActivity(), result.getErrMsg(), Toast.LENGTH_SHORT).show();
        }
      } else if (refreshMode == SearchEnums.LoadMode.LOAD) {
        adapter.f();
        Toast.makeText(getActivity(), result.getErrMsg(), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Adds a suffix to the name by projModle: 1 adds ".SG" and 2 adds ".YS", other values leave it
   * as is. The name is written only if a popup was created.
   */
  public void onEventMainThread(GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult result) {
    if (result.isSucc) {
      String projName = result.projectCoInfo.projName;
      if (result.projectCoInfo.projModle == 1) {
        projName = projName + ".SG";
      } else if (result.projectCoInfo.projModle == 2) {
        projName = projName + ".YS";
      }

      if (attachDialog != null) {
        attachDialog.getProjNameTv().setText(projName);
      }
    } else {
      if (result.isExceptionHandled) {
        return;
      }

      // For error code 1005 with a null or empty message, a fixed permission message is shown in
      // its place.
      if (result.errCode == 1005) {
        String errMsg = result.errMsg == null || result.errMsg.isEmpty() ? "无当前工程权限或工程不存在！\n详情请咨询企业管理员" : result.errMsg;
        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(getActivity(), result.errMsg, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Counts how many drawings at the end of the list share the last drawing's modifyTime, the last
   * one included. For times [5,4,4,4], time is 4: the loop finds 4 at indexes 2 and 1, stops at 5,
   * and returns 2+1=3. One item returns 1, and an empty or null list returns 0.
   */
  private int countTrailingSameTime(List<PdfDrawingEvent.PdfDrawingEntity> entityList) {
    int count = 0;
    if (entityList == null || entityList.isEmpty()) {
      return count;
    }

    long time = entityList.get(entityList.size() - 1).modifyTime;
    for (int i = entityList.size(); i > 0; i--) {
      if (i - 2 >= 0 && entityList.get(i - 2).modifyTime == time) {
        count++;
      } else {
        break;
      }
    }

    return count + 1;
  }

  /**
   * Same reset as the deferred reload on becoming visible, but it runs at once and leaves
   * reloadPending unchanged.
   */
  public void resetAndRefresh() {
    filterParam = null;
    adapter.a(new ArrayList<com.chad.library.a.a.c.c>());
    adapter.n();
    needRefresh = true;
    autoRefresh();
  }

  /**
   * The observer is added before download records are loaded, so their status events reach this
   * fragment. The records come from the project when ppid is set, or from the branch for the all
   * list.
   */
  @Override public void initData() {
    ProjDocDownloadMgr.Instance().addObserver(this);

    if (listType == 1) {
      if (ppid != null) {
        ProjDocDownloadMgr.Instance().initDownloadRecord(ppid);
      }
    } else if (listType == 2) {
      ProjDocDownloadMgr.Instance().initDownloadRecordDept(BranchCache.getInstance().getConfig().id);
    }
    autoRefresh();
  }

  /**
   * Scans the drawing rows for the first one whose pdfKey equals fileUuid and updates only that
   * row. Progress comes from the manager's record, or is -1 when there is none. A finished file at
   * 100% also resets updateStatus to NORMAL.
   */
  private void updateItemStatus(String fileUuid, DownloadRecord.PROJ_DOC_STATUS status) {
    if (null == adapter || null == adapter.g() || adapter.g().isEmpty()) {
      return;
    }

    List<com.chad.library.a.a.c.c> list = adapter.g();
    for (int i = 0; i < list.size(); i++) {
      com.chad.library.a.a.c.c abstractItem = list.get(i);

      if (abstractItem.getItemType() == 2) {
        DwgFileAdapter.DocItem data = (DwgFileAdapter.DocItem) abstractItem;
        PdfDrawingEvent.PdfDrawingEntity entity = data.entity;

        String docId = entity.pdfId == null ? "" : "" + entity.pdfId;
        DownloadRecord.ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance()
            .getFileDownloadInfoByDocId(docId);
        if (entity != null && TextUtils.equals(entity.pdfKey, fileUuid)) {
          entity.status = status;
          entity.progress = downloadItem != null ? downloadItem.progress : -1;
          if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST && entity.progress == 100) {
            entity.updateStatus = PdfDrawingEvent.UpdateStatus.NORMAL;
          }

          adapter.b(i, data);
          break;
        }
      }
    }
  }

  /**
   * Removing the observer here stops the download manager from calling into this fragment after it
   * is destroyed.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    ProjDocDownloadMgr.Instance().removeObserver(this);
  }

  @Override
  public void OnStart(String fileUuid) {
    updateItemStatus(fileUuid, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING);
  }

  /**
   * The progress argument is not used. updateItemStatus reads progress from the manager's record
   * instead.
   */
  @Override
  public void onProgress(String fileUuid, int progress) {
    updateItemStatus(fileUuid, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING);
  }

  @Override
  public void OnStop(String fileUuid) {
    updateItemStatus(fileUuid, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP);
  }

  /**
   * A cancelled download makes the row downloadable again.
   */
  @Override
  public void OnCancle(String fileUuid) {
    updateItemStatus(fileUuid, DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD);
  }

  @Override
  public void onFailed(String fileUuid, String error) {
    updateItemStatus(fileUuid, DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD);
  }

  @Override
  public void onSuccess(String fileUuid) {
    updateItemStatus(fileUuid, DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST);
  }

  /**
   * The total count of active downloads is not shown in this list.
   */
  @Override public void onDownloadCountChanged(int downloadingCount) {
  }
}
