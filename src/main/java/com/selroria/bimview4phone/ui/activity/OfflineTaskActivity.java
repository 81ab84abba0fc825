/*
 * Lists the offline patrol points loaded from local storage and lets the user upload them, delete
 * them, clear them all, or open one for editing. Each upload is queued as an AddPatrolJob, and its
 * job tag is kept in OfflineTaskCache.jobTags under the point code so a later delete or clear can
 * cancel it. The point stays UPLOADING until a local broadcast reports the outcome. Tapping a
 * point gets its proxy id from the cached map or through GetCompInfoByUrlJob, fetches the point
 * detail, then opens AddPatrolActivity with an argument built from the stored point. The buttons,
 * receiver and lookups all walk taskList and find rows by code through indexOfTask.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.OfflineTaskCache;
import com.selroria.bimview4phone.common.JobManagerHolder;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.GetQRCodeInfoByUrlEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.helper.PatrolTaskUtil;
import com.selroria.bimview4phone.jobs.AddPatrolJob;
import com.selroria.bimview4phone.jobs.GetCompInfoByUrlJob;
import com.selroria.bimview4phone.jobs.GetPatrolDetailJob;
import com.selroria.bimview4phone.logaspectj.PatrolLog;
import com.selroria.bimview4phone.ui.adapter.OfflineTaskAdapter;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.database.PatrolOfflinePoint;
import com.selroria.mylubancommon.database.PatrolOfflinePointItem;
import com.selroria.mylubancommon.helper.ProjectLogService.OperationType;
import com.selroria.mylubancommon.helper.UploadStatus;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.util.AppHelper;
import com.path.android.jobqueue.CancelResult;
import com.path.android.jobqueue.TagConstraint;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 离线任务页面
 */
public class OfflineTaskActivity extends MyLubanBaseActivity {

  private TopBar topBar;

  private RecyclerView recyclerView;

  private Button uploadButton;

  private Button clearButton;

  private OfflineTaskAdapter adapter;

  private LocalBroadcastManager broadcastManager;

  /**
   * Registered in bindView and unregistered in onDestroy, so upload results reach the list only
   * while the activity exists.
   */
  private UpdateUiReceiver updateReceiver;

  private LinearLayout operateLayout;

  /**
   * Replaced in bindView and onNewIntent, emptied by the clear button, and handed to the adapter;
   * row positions are found in it by point code.
   */
  private List<PatrolOfflinePoint> taskList = new ArrayList<>();

  /**
   * Read from the launching intent; when true, initView queues an upload for every listed point
   * once the listeners are set.
   */
  private boolean autoUpload;

  /**
   * Applies the result of a queued upload to the matching row, looked up by the point code carried
   * in the broadcast.
   */
  class UpdateUiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

      // The receiver is registered only for this action, and the check keeps any other intent from
      // being handled.
      if (intent.getAction().equals("OfflineTaskActivity.UPDATE_UI_BROADCAST")) {

        boolean offlineInspectionSuccess = intent.getBooleanExtra("OfflineTaskActivity.offlineInspectionSuccess", false);
        String offlineInspectionId = intent.getStringExtra("OfflineTaskActivity.offlineInspectionId");
        String errMsg = intent.getStringExtra("key_err_msg");
        int errCode = intent.getIntExtra("key_err_code", -1);

        // Broadcasts without a point code are ignored, because there is no row to update.
        if (!TextUtils.isEmpty(offlineInspectionId)) {

          // The point may already have been deleted or cleared while its job ran; indexOfTask then
          // returns -1 and the result is dropped.
          int index = indexOfTask(offlineInspectionId);
          if (index != -1) {
            // On success the row is passed to the adapter and the title is recounted, so the count
            // in the top bar follows the list size.
            if (offlineInspectionSuccess) {
              adapter.b(index);
              refreshTitle();
            } else {
              // errMsg is null when the sender left out the extra, and it is still passed to
              // showToast.
              showToast(errMsg);
              PatrolOfflinePoint task = adapter.c(index);
              // 1005: the point's marks no longer match
              if (errCode == 1005) {
                // Only this case writes the new status to storage as well as to the in-memory
                // point.
                task.setStatus(UploadStatus.MARK_UNMATCH.getCode());
                BvPhoneTool.updatePatrolPointValue(task, UploadStatus.MARK_UNMATCH.getCode());
              } else {
                // Any other failure changes only the in-memory status; since the point is no
                // longer UPLOADING, the one-key upload button will queue it again.
                task.setStatus(UploadStatus.FAILED.getCode());
              }
              adapter.notifyItemChanged(index);
            }
          }
        }
      }
    }
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();
    // Pairs with the registration in bindView; without it the receiver would keep getting
    // broadcasts after the activity is gone.
    broadcastManager.unregisterReceiver(updateReceiver);
  }

  @Override
  protected boolean shouldRegisterEventBus() {

    // Turns on event bus delivery, which the two onEventMainThread handlers below rely on for the
    // lookup and detail job results.
    return true;
  }

  @Override
  protected void bindView() {

    super.bindView();

    setContentView(R.layout.activity_offline_task);

    // The extra defaults to false, so a plain launch only shows the list and does not start any
    // uploads.
    autoUpload = getIntent().getBooleanExtra("OfflineTaskActivity.offlineInspection.autoUpload", false);

    topBar = (TopBar) getViewById(R.id.topbar_offline_task);
    operateLayout = (LinearLayout) getViewById(R.id.llyt_offline_task_operate);
    uploadButton = (Button) getViewById(R.id.btn_offline_task_upload);
    clearButton = (Button) getViewById(R.id.btn_offline_task_clear);
    recyclerView = (RecyclerView) getViewById(R.id.rv_offline_task);

    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // The loaded list is the one the adapter shows and the one every lookup walks.
    taskList = AppHelper.loadOfflinePoints();
    adapter = new OfflineTaskAdapter(R.layout.listitem_offline_task, taskList);

    View emptyView = LayoutInflater.from(this).inflate(R.layout.offline_empty_view, null);
    adapter.g(emptyView);

    recyclerView.setAdapter(adapter);

    // The upload and clear buttons are hidden when there is nothing to act on; refreshTitle keeps
    // this in step later.
    operateLayout.setVisibility(taskList.isEmpty() ? View.GONE : View.VISIBLE);

    broadcastManager = LocalBroadcastManager.getInstance(OfflineTaskActivity.this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("OfflineTaskActivity.UPDATE_UI_BROADCAST");
    updateReceiver = new UpdateUiReceiver();
    // A local broadcast stays inside the app process; the receiver handles only the update action
    // added to the filter.
    broadcastManager.registerReceiver(updateReceiver, filter);
  }

  @Override
  protected void initView() {

    super.initView();

    topBar.init(R.drawable.topbar_back_selector, -1, -1, "离线任务", R.drawable.topbar_bg2);

    // Appends the current point count to the title, so it must run after topBar.init has set the
    // base title.
    refreshTitle();

    topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {

      @Override
      public void onClick() {

        finish();
      }
    });

    uploadButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        PatrolOfflinePoint task;
        // 写入新的日志
        collectLog(OperationType.ONEKEY_UPLOAD.getLabel());

        // Points already UPLOADING are skipped so that a second press does not queue a duplicate
        // job for a point already in flight.
        for (int i = 0; i < taskList.size(); i++) {

          task = taskList.get(i);

          if (task.getStatus() != UploadStatus.UPLOADING.getCode()) {

            uploadTask(task);
          }
        }
      }
    });

    clearButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        new AlertDialog.Builder(OfflineTaskActivity.this).setTitle("提示")
            .setMessage("确认清空离线任务？")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {

                // Before the stored data is wiped, each in-flight job is cancelled by the tag
                // saved in uploadTask and its map entry is removed; cancellation runs in the
                // background and its callback does nothing.
                for (PatrolOfflinePoint task : taskList) {

                  if (task.getStatus() == UploadStatus.UPLOADING.getCode()) {

                    JobManagerHolder.getInstance().getJobManager().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {

                      @Override
                      public void onCancelled(CancelResult cancelResult) {}
                    }, TagConstraint.ALL, OfflineTaskCache.getInstance().jobTags.get(task.getCode()));
                    OfflineTaskCache.getInstance().jobTags.remove(task.getCode());
                  }

                }
                // 写入新的日志
                collectLog(OperationType.ONEKEY_CLEAR.getLabel());
                // Stored points, the in-memory list, the adapter and the title are cleared in that
                // order, so all three views of the data agree afterwards.
                BvPhoneTool.clearAllPatrolPoints();
                taskList.clear();
                adapter.notifyDataSetChanged();
                refreshTitle();
              }
            })
            .setNegativeButton("取消", null)
            .show()
            .setCanceledOnTouchOutside(true);
      }
    });

    adapter.a(new com.chad.library.a.a.d.a_2() {

      @Override
      public void a(c_2 baseAdapter, View view, int position) {

        // The clicked point is kept in selectedTask because the job results arrive later in the
        // onEventMainThread handlers, which build their argument from it.
        PatrolOfflinePoint offlinePoint = (PatrolOfflinePoint) baseAdapter.g().get(position);
        selectedTask = offlinePoint;

        // A cached proxy id skips the lookup job and goes straight to the detail request;
        // otherwise the lookup result handler fills the cache.
        if (OfflineTaskCache.getInstance().proxyIds.get(offlinePoint.getProxyId()) == null) {
          // 走解析接口
          GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlArg arg = new GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlArg(offlinePoint.getProxyId(),
              2);
          startJobWithBusyIndicator(new GetCompInfoByUrlJob(arg), "请稍候...");
        } else {

          PatrolEntity.RsPointParam param = new PatrolEntity.RsPointParam();
          param.proxyId = OfflineTaskCache.getInstance().proxyIds.get(offlinePoint.getProxyId());
          startJobWithBusyIndicator(new GetPatrolDetailJob(param), "请稍候...");

        }

      }
    });

    adapter.a(new com.chad.library.a.a.d.c() {

      @Override
      public void a(c_2 baseAdapter, View view, final int position) {

        final PatrolOfflinePoint offlinePoint = (PatrolOfflinePoint) baseAdapter.g().get(position);

        // Points in flight get a different option list from the others, chosen by the same
        // UPLOADING test that onClick repeats below.
        new AlertDialog.Builder(OfflineTaskActivity.this).setItems(
            offlinePoint.getStatus() == UploadStatus.UPLOADING.getCode() ? R.array.offline_inspection_operation2
                : R.array.offline_inspection_operation, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {

            // The same array is loaded again so the chosen index can be turned back into its
            // label; the switch matches on label text, and labels not listed below do nothing.
            String[] strArray = getResources().getStringArray(
                offlinePoint.getStatus() == UploadStatus.UPLOADING.getCode() ? R.array.offline_inspection_operation2
                    : R.array.offline_inspection_operation);

            switch (strArray[which]) {
              // "Upload now" logs the action, then queues the point the same way the one-key
              // upload does.
              case "立即上传":

                // 写入新的日志
                collectLog(OperationType.UPLOAD_OFFLINE.getLabel());
                // 立即提交离线巡检
                uploadTask(offlinePoint);
                break;

              // "Delete task" first cancels the point's job if it is in flight, so no result comes
              // back for a row that is gone.
              case "删除任务":

                // 写入新的日志
                collectLog(OperationType.DELETE_OFFLINE.getLabel());
                // 删除指定巡检
                if (offlinePoint.getStatus() == UploadStatus.UPLOADING.getCode()) {

                  JobManagerHolder.getInstance().getJobManager().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {

                    @Override
                    public void onCancelled(CancelResult cancelResult) {}
                  }, TagConstraint.ALL, OfflineTaskCache.getInstance().jobTags.get(offlinePoint.getCode()));

                  OfflineTaskCache.getInstance().jobTags.remove(offlinePoint.getCode());
                }

                // The point is removed from storage first; its row is then found again by code
                // rather than by the clicked position, and the removal is skipped when the code is
                // no longer in the list.
                BvPhoneTool.deletePatrolPoint(offlinePoint);
                int currentIndex = indexOfTask(offlinePoint.getCode());
                if (currentIndex != -1) {
                  adapter.b(currentIndex);
                }
                refreshTitle();
                break;
            }
          }
        }).show().setCanceledOnTouchOutside(true);
      }
    });

    // Runs after all listeners are attached, so rows changed by these uploads still respond to
    // taps.
    if (autoUpload) {
      for (PatrolOfflinePoint offlinePoint : taskList) {
        uploadTask(offlinePoint);
      }
    }
  }

  /**
   * Keeps the title count and the button bar in step with taskList; for example, 3 points show
   * "离线任务（3）", and 0 points show the plain title and hide the bar.
   */
  private void refreshTitle() {

    int num = taskList.size();
    topBar.setTitle(num <= 0 ? "离线任务" : "离线任务（" + num + "）");
    operateLayout.setVisibility(taskList.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * When photos are missing, the point is marked FILE_MISSING in storage and in memory and no job
   * is queued; otherwise an offline AddPatrolJob is built and queued. In both cases the row is
   * redrawn.
   */
  private void uploadTask(PatrolOfflinePoint task) {

    ArrayList<String[]> fileInfo = parsePhotoPaths(task.getItems());

    if (fileInfo == null || fileInfo.isEmpty()) {

      BvPhoneTool.updatePatrolPointValue(task, UploadStatus.FILE_MISSING.getCode());
      task.setStatus(UploadStatus.FILE_MISSING.getCode());

    } else {

      AddPatrolEvent.Arg addPatrolArg = new AddPatrolEvent.Arg();
      addPatrolArg.isOffline = true;
      addPatrolArg.proxyId = task.getProxyId();
      addPatrolArg.origin = 0;
      addPatrolArg.clientCreateTime = task.getLocalCreateTime();
      addPatrolArg.isLaunchCo = false;
      // offlineTaskId carries the point code, the same key used by jobTags and indexOfTask.
      addPatrolArg.offlineTaskId = task.getCode();

      addPatrolArg.address = task.getAddress();
      addPatrolArg.longitude = task.getLongitude();
      addPatrolArg.latitude = task.getLatitude();

      List<PatrolEntity.RsLogDataLocal> rsLogData = new ArrayList<>();
      List<PatrolOfflinePointItem> items = task.getItems();
      for (PatrolOfflinePointItem item : items) {

        PatrolEntity.RsLogDataLocal data = new PatrolEntity.RsLogDataLocal();
        data.rsMarkId = item.getMarkId();
        data.result = item.getResult();
        data.remark = item.getRemark();
        data.photoInfos = new ArrayList<>();

        // fileInfo holds one path array per item in item order, so the item's index picks out its
        // own photos.
        String[] files = fileInfo.get(items.indexOf(item));
        for (String file : files) {

          Attachments.AttachmentItem it = new Attachments.AttachmentItem();
          it.filePath = file;
          it.url = file;
          it.type = 1;
          it.name = FileUtil.getFileName(file);
          it.size = FileUtil.getFileSize(file);

          data.photoInfos.add(it);
        }

        rsLogData.add(data);
      }

      addPatrolArg.RsLogDataList = rsLogData;


      // The job is queued before its tag is stored under the point code; delete and clear read
      // that tag to cancel the job.
      AddPatrolJob addJob = new AddPatrolJob(addPatrolArg);
      JobManagerHolder.getInstance().getJobManager().addJobInBackground(addJob);
      OfflineTaskCache.getInstance().jobTags.put(task.getCode(), addJob.getTag());
      // The status is set only after the job is queued; the one-key upload and the option list use
      // it to tell which points are in flight.
      BvPhoneTool.updatePatrolPointValue(task, UploadStatus.UPLOADING.getCode());
      task.setStatus(UploadStatus.UPLOADING.getCode());
    }

    adapter.notifyItemChanged(indexOfTask(task.getCode()));
  }

  /**
   * Linear search by point code; returns -1 for a null or empty list or when no point has the
   * code.
   */
  private int indexOfTask(String taskId) {

    if (taskList != null && !taskList.isEmpty()) {
      for (int i = 0; i < taskList.size(); i++) {
        if (taskList.get(i).getCode().equals(taskId)) {
          return i;
        }
      }
    }

    return -1;
  }

  // 拆分路径并检查文件是否存在
  private ArrayList<String[]> parsePhotoPaths(List<PatrolOfflinePointItem> items) {

    ArrayList<String[]> ret = new ArrayList<>();
    if (items == null || items.isEmpty()) {
      return null;
    }

    for (PatrolOfflinePointItem item : items) {
      String paths = item.getPhotoPaths();
      if (TextUtils.isEmpty(paths)) {
        return null;
      }

      // A comma-separated value is split into files and every file must exist; a single path is
      // wrapped in a one-element array after the same check.
      if (paths.contains(",")) {
        String[] filePaths = paths.split(",");
        for (String path : filePaths) {
          if (!FileUtil.fileExists(path)) {
            return null;
          }
        }

        ret.add(filePaths);
      } else {
        if (!FileUtil.fileExists(paths)) {
          return null;
        }
        String[] filePaths = { paths };
        ret.add(filePaths);
      }

    }

    return ret;
  }

  // 拆分路径
  private ArrayList<String[]> splitPhotoPaths(List<PatrolOfflinePointItem> items) {

    ArrayList<String[]> ret = new ArrayList<>();
    if (items == null || items.isEmpty()) {
      return null;
    }

    for (PatrolOfflinePointItem item : items) {
      String paths = item.getPhotoPaths();
      if (TextUtils.isEmpty(paths)) {
        return null;
      }

      if (paths.contains(",")) {
        String[] filePaths = paths.split(",");
        ret.add(filePaths);
      } else {
        String[] filePaths = { paths };
        ret.add(filePaths);
      }

    }

    return ret;
  }

  // 构造AddPatrolEvent.Arg
  private AddPatrolEvent.Arg buildAddPatrolArg(PatrolOfflinePoint task) {

    ArrayList<String[]> fileInfo = splitPhotoPaths(task.getItems());
    AddPatrolEvent.Arg addPatrolArg = null;

    if (!(fileInfo == null || fileInfo.isEmpty())) {
      addPatrolArg = new AddPatrolEvent.Arg();
      addPatrolArg.proxyId = task.getProxyId();
      addPatrolArg.origin = 0;
      addPatrolArg.clientCreateTime = task.getLocalCreateTime();
      addPatrolArg.isLaunchCo = false;
      addPatrolArg.offlineTaskId = task.getCode();

      addPatrolArg.address = task.getAddress();
      addPatrolArg.longitude = task.getLongitude();
      addPatrolArg.latitude = task.getLatitude();

      List<PatrolEntity.RsLogDataLocal> rsLogData = new ArrayList<>();
      List<PatrolOfflinePointItem> items = task.getItems();
      for (PatrolOfflinePointItem item : items) {

        PatrolEntity.RsLogDataLocal data = new PatrolEntity.RsLogDataLocal();
        data.rsMarkId = item.getMarkId();
        data.rsMarkName = item.getMarkName();
        data.result = item.getResult();
        data.remark = item.getRemark();
        data.photoInfos = new ArrayList<>();

        String[] files = fileInfo.get(items.indexOf(item));
        for (String file : files) {

          Attachments.AttachmentItem it = new Attachments.AttachmentItem();
          it.filePath = file;
          it.url = file;
          it.type = 1;
          it.name = FileUtil.getFileName(file);
          it.size = FileUtil.getFileSize(file);

          data.photoInfos.add(it);
        }

        rsLogData.add(data);
      }

      addPatrolArg.RsLogDataList = rsLogData;

    }

    return addPatrolArg;
  }

  /**
   * When the activity is reused, the list is reloaded from storage and handed to the adapter, then
   * the title is recounted.
   */
  @Override
  protected void onNewIntent(Intent intent) {

    super.onNewIntent(intent);

    taskList = AppHelper.loadOfflinePoints();
    adapter.a(taskList);
    refreshTitle();
  }

  /**
   * Set on each row click and read by both result handlers below to build the AddPatrolActivity
   * argument.
   */
  private PatrolOfflinePoint selectedTask;

  public void onEventMainThread(GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlResult result) {

    // On a successful type-2 lookup, the resolved proxyid is cached under result.id in the map
    // read on tap, and the detail job is started. The busy indicator is left showing because the
    // detail handler dismisses it.
    if (result.isSucc && result.type == 2) {
      PatrolEntity.RsPointParam param = new PatrolEntity.RsPointParam();
      param.proxyId = result.qrCodeMaps.get("proxyid");

      OfflineTaskCache.getInstance().proxyIds.put(result.id, result.qrCodeMaps.get("proxyid"));
      // 走详情接口
      startJob(new GetPatrolDetailJob(param));
    } else {

      dismissBusyIndicator();
      // Failed lookups of any other type only dismiss the indicator.
      if (result.type == 2) {
        // A 500 status shows the server error; any other failure still opens the editor, using
        // only the stored point.
        if (result.httpStatusCode == 500) {
          Toast.makeText(this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
        } else {

          AddPatrolEvent.Arg addPatrolArg = buildAddPatrolArg(selectedTask);
          if (addPatrolArg == null) {
            Toast.makeText(this, "初始化参数失败", Toast.LENGTH_SHORT).show();
          } else {
            AddPatrolActivity.start(this, addPatrolArg, 3);
          }
        }
      }
    }
  }

  public void onEventMainThread(PatrolEntity.GetPatrolDetailResult result) {

    dismissBusyIndicator();

    // A successful detail result narrows the point's tasks with distinctCheckedTasks and adds the
    // point name and remark to the argument built from the stored point.
    if (result.isSucc && result.rsPointVO != null) {

      List<PatrolEntity.RsTaskBean> canAddRsTasks = PatrolTaskUtil.distinctCheckedTasks(result.rsPointVO.rsTasks);

      AddPatrolEvent.Arg addPatrolArg = buildAddPatrolArg(selectedTask);

      if (addPatrolArg == null) {
        Toast.makeText(this, "初始化参数失败", Toast.LENGTH_SHORT).show();
      } else {
        addPatrolArg.canAddRsMarks = canAddRsTasks;
        addPatrolArg.patrolName = result.rsPointVO.pointName;
        addPatrolArg.patrolDes = result.rsPointVO.remark;

        AddPatrolActivity.start(this, addPatrolArg, 3);
      }
    } else {
      // As in the lookup handler, only a 500 status stops the editor from opening; other failures
      // open it with the stored point's data alone.
      if (result.httpStatusCode == 500) {
        Toast.makeText(this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
      } else {

        AddPatrolEvent.Arg addPatrolArg = buildAddPatrolArg(selectedTask);
        if (addPatrolArg == null) {
          Toast.makeText(this, "初始化参数失败", Toast.LENGTH_SHORT).show();
        } else {
          AddPatrolActivity.start(this, addPatrolArg, 3);
        }
      }
    }
  }

  // 日志搜集
  private static JoinPoint.StaticPart joinPoint;

  static {
    initJoinPoints();
  }

  /**
   * Builds, once per class load, the static join point that describes the execution of
   * collectLog(String); collectLog reuses it on every call.
   */
  private static void initJoinPoints() {
    Factory factory = new Factory("OfflineTaskActivity.java", OfflineTaskActivity.class);
    joinPoint = factory.makeSJP("method-execution",
        factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.OfflineTaskActivity",
            "java.lang.String", "function", "", "void"), 486);
  }

  private void collectLog(String function) {

    // Each call wraps this activity and the operation label in a JoinPoint and passes it, together
    // with the label, to PatrolLog for the account operation log.
    JoinPoint jp = Factory.makeJP(joinPoint, this, this, function);
    PatrolLog.getInstance().logAccountOperation(jp, function);
  }
}
