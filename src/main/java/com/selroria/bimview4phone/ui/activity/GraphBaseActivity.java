/*
 * Abstract base for screens that download a model file and render it in a graph surface view
 * behind a full-screen loading dialog. Subclasses supply the surface view, the file loading step
 * and tap handling. initView builds the gesture detector, the message handler and the dialog.
 * downloadFile registers this activity as a download observer and records the returned key. The
 * download callbacks ignore other keys and post messages (1 progress, 2 success, 3 failure) to the
 * handler. Success ends in loadGraphFile with the downloaded path, while a failure or a cancel
 * from the dialog ends in showErrorAndFinish.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.selroria.bimview4phone.ui.view.LoadingDialog;
import com.selroria.lbcommon.network.download.LbDownloadMgrProxy;
import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.mylubancommon.graph.GraphSurfaceView;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.util.AppHelper;

import java.io.File;

public abstract class GraphBaseActivity extends MyLubanBaseActivity implements FileDownloader.DownloadListener {


  /**
   * 当前加载状态.
   */
  protected enum LoadState {
    /**
     * UNKNOW is set in initView before anything is requested; cancelLoading treats it like CANCLE
     * and LOAD_COMPLETED, closing the screen without cancelling anything.
     */
    UNKNOW, //初始化.
    CANCLE, //用户取消加载.
    DOWNLOAD_LBG_FILE, //下载lbg文件中.
    LOAD_LBG_FILE, //加载lbg文件中.
    LOAD_COMPLETED //加载完成.
  }

  /**
   * Created by showProgressDialog from initView, so every later callback relies on it being
   * non-null.
   */
  protected LoadingDialog progressDialog; //进度条Dialog.
  private GraphSurfaceView graphSurfaceView; /// render view.
  /**
   * downloadFile sets DOWNLOAD_LBG_FILE, subclasses set the loading states, and cancelLoading
   * reads it to decide what to cancel.
   */
  protected LoadState loadState; // 当前加载状态.
  /**
   * Key returned by AppHelper.downloadFile; each download callback compares its fileUUID with it,
   * so events for other downloads are ignored.
   */
  protected String fileKey; //下载模型文件时的key.
  protected String localFilePath; //模型文件的本地路径.

  private Handler handler;

  /** 下载申请是否已成功. */
  private boolean fileReady = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    getWindow().setFormat(PixelFormat.TRANSLUCENT);
    super.onCreate(savedInstanceState);
  }

  /** {@inheritDoc} */
  @Override
  protected void setContentView() {
  }

  /** {@inheritDoc} */
  @Override
  protected void bindView() {
  }

  /** {@inheritDoc} */
  @Override
  protected void initView() {
    // In GraphNodeDetailActivity the returned view is the one found in bindView, so it must
    // already be bound when this runs.
    graphSurfaceView = createSurfaceView();
    graphSurfaceView.setGestureDetector(new GestureDetector(this, new GestureListener()));

    loadState = LoadState.UNKNOW;

    // A Handler built without a looper binds to the calling thread's looper, so the download
    // callbacks update the dialog on this thread rather than their own.
    handler = new Handler(new MessageCallback());

    showProgressDialog();
  }

  /** {@inheritDoc} */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Pending touch handling is allowed to finish before the graph is freed.
    graphSurfaceView.graph_WaitTouchEventCompleted();
    graphSurfaceView.freeGraph();

    // Removing the observer and clearing queued messages keeps late download events from reaching
    // the finished activity's dialog.
    LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onApplyDownloadSuccess(String fileUUID, FileMetaInfo fileMetaData) {
    //下载文件申请成功.
    if (fileUUID.equals(fileKey)) {
      // Read only in the failure branch, where it decides whether a toast is shown.
      fileReady = true;
    }
  }

  @Override
  public void onProgress(String fileUUID, int percent) {

    if (fileUUID.equals(fileKey)) {

      // Progress travels in arg1 under what 1; the dialog itself is only touched in handleMessage.
      Message message = new Message();
      message.what = 1;
      message.arg1 = percent;

      handler.sendMessage(message);
    }
  }

  @Override
  public void onSuccess(String fileUUID, FileInfo fileInfo) {

    if (fileUUID.equals(fileKey)) {

      //下载完成.
      LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);

      // The observer is already removed because this download is over; the FileInfo travels as obj
      // under what 2.
      Message message = new Message();
      message.what = 2;
      message.obj = fileInfo;

      handler.sendMessage(message);
    }
  }

  @Override
  public void onFailed(String fileUUID, String failedReason) {

    if (fileUUID.equals(fileKey)) {

      // Same pattern as onSuccess, with the failure reason as obj under what 3.
      LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);

      Message message = new Message();
      message.what = 3;
      message.obj = failedReason;

      handler.sendMessage(message);
    }
  }

  /**
   * Cancels started here go through cancelLoading, which already closes the screen.
   */
  @Override
  public void onCancel(String fileUUID) {
  }

  //下载监听事件.
  protected class MessageCallback implements Handler.Callback {
    @Override
    public boolean handleMessage(Message msg) {

      // Codes match onProgress (1), onSuccess (2) and onFailed (3).
      switch (msg.what) {
        case 1: {
          progressDialog.setDownloadProgress(msg.arg1);
        }
        break;

        case 2: {
          FileInfo info = (FileInfo) msg.obj;

          progressDialog.setDownloadProgress(100);

          //加载模型文件.
          localFilePath = info.finalFileName;
          // localFilePath is taken from the downloaded file's final name and handed to the
          // subclass to load.
          loadGraphFile(localFilePath);
        }
        break;

        case 3: {
          String reasonString = (String) msg.obj;
          // A failure with exactly that reason text, or one that arrives before the apply step
          // succeeded, closes the screen silently; only a failure after a successful apply shows
          // the download-failed toast.
          if (reasonString != null && reasonString.equals("Non Wify Network User Cancled Download")) {
            showErrorAndFinish(null);
          } else if (!fileReady) {
            showErrorAndFinish(null);
          } else {
            showErrorAndFinish("图形文件下载失败啦！");
          }
        }
        break;

        default:
          break;
      }

      // Returning true for every code, unknown ones included, stops the Handler from calling its
      // own handleMessage.
      return true;
    }
  }


  /**
   * A null or empty message closes the screen without a toast; the dialog is dismissed first if
   * showing.
   */
  protected void showErrorAndFinish(String msg) {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    if (msg != null && !msg.isEmpty()) {
      Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    finish();
  }

  /** 显示模型文件加载进度Dialog. */
  protected void showProgressDialog() {
    progressDialog = new LoadingDialog(this);

    //consider full screen draw.
    Window window = progressDialog.getWindow();
    // Zero padding plus MATCH_PARENT width and height make the dialog cover the whole screen.
    window.getDecorView().setPadding(0, 0, 0, 0);
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
    window.setAttributes(lp);

    progressDialog.setDownloadProgress(0);
    // Cancelling the dialog runs cancelLoading, which closes the activity.
    progressDialog.setCancelable(true);
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        cancelLoading();
      }
    });

    progressDialog.show();
  }

  /**
   * 下载模型文件.
   *
   * @param fileUUID 待下载的模型文件的UUID.
   */
  protected void downloadFile(String fileUUID) {

    FileKeyInfo fileKeyInfo = new FileKeyInfo();
    fileKeyInfo.fileUUID = fileUUID;
    // The state and observer are set before the request, and fileKey is known only once
    // AppHelper.downloadFile returns.
    loadState = LoadState.DOWNLOAD_LBG_FILE;
    LbDownloadMgrProxy.getFileDownloadJobMgr().addObserver(this);
    fileKey = AppHelper.downloadFile(fileKeyInfo, getLocalFilePath(fileUUID), "模型文件");

    progressDialog.show();
    progressDialog.setDownloadProgress(0);

  }

  protected void cancelLoading() {

    // Only the active stage is cancelled: the download job by its key, or the graph load in the
    // surface view.
    switch (loadState) {
      case DOWNLOAD_LBG_FILE:
        LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(this);
        LbDownloadMgrProxy.getFileDownloadJobMgr().cancel(new String[] { fileKey });
        break;
      case LOAD_LBG_FILE:
        graphSurfaceView.graph_CancleLoad();
        break;
      default:
        break;
    }

    showErrorAndFinish(null);

    loadState = LoadState.CANCLE;
  }

  protected String getLocalFilePath(String fileUUID) {
    // For a UUID "abc" this gives the project file directory, a separator and "abc.lbg".
    String filename = fileUUID + ".lbg";
    return StorageHelper.getProjectFilePath() + File.separator + filename;
  }

  /**
   * 加载模型文件
   *
   * @param filePath lbg文件路径
   */
  protected abstract void loadGraphFile(String filePath);

  // 处理双击事件.
  protected abstract void handleDoubleTap(MotionEvent event);

  // 处理单击事件.
  protected abstract void handleSingleTap(MotionEvent event);

  /**
   * createSurfaceView
   *
   * @return 模型浏览基础surfaceView.
   */
  protected abstract GraphSurfaceView createSurfaceView();

  // ------------------------------------------------------
  /** 手势监听类 */
  protected class GestureListener extends GestureDetector.SimpleOnGestureListener {

    /** 双击 */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // Returning true consumes the double tap.
      handleDoubleTap(e);
      return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      handleSingleTap(e);
      return super.onSingleTapConfirmed(e);
    }

  } //-- GestureListener

}
