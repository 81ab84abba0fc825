/*
 * Answers a web page's file-upload request with either a new camera photo or photos picked from
 * the album. onShowFileChooser keeps the WebView's callback and shows a two-item dialog. The
 * chosen item launches an activity with request code 102 (camera) or 101 (picker).
 * onActivityResult routes that code to a handler that turns the resulting files into file Uris for
 * the stored callback. uploadCallback and capturePath carry state from the launch to the result,
 * so a result is delivered only if onActivityResult is called after the launch.
 */
package com.selroria.mine.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.selroria.lbcommon.ui.photos.ChoosePhotoActivity;
import com.selroria.lbcommon.ui.photos.ChoosePhotoConfiguration;
import com.selroria.lbcommon.ui.photos.PhotoItem;
import com.selroria.lbcommon.ui.view.LubanWebView;
import com.selroria.mine.R;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.PreviewPhotoEditActivity;
import com.selroria.mylubancommon.ui.view.MylubanWebView;
import com.selroria.mylubancommon.util.AppHelper;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class CustomerServiceCharWebView extends MylubanWebView {
  protected int maxSelectCount = 1;

  /**
   * The WebView callback that is still waiting for an answer; at most one is held, and it is set
   * back to null once answered.
   */
  private ValueCallback uploadCallback;
  /**
   * Decides whether results are sent as a Uri[] or as a single Uri; the chrome client sets it to
   * true before every chooser.
   */
  boolean acceptsMultiple;

  /**
   * Camera output file named at launch and read back when the camera result arrives.
   */
  private String capturePath;

  public CustomerServiceCharWebView(Context context) {
    super(context);
    initChromeClient();
  }

  public CustomerServiceCharWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initChromeClient();
  }

  public CustomerServiceCharWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initChromeClient();
  }

  /**
   * Each constructor calls this so every instance gets the same upload-capable chrome client.
   */
  private void initChromeClient() {
    // 设置支持文件上传
    setWebChromeClient(new LubanWebView.ChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning true tells the WebView that this view will answer filePathCallback itself,
        // with null meaning no file.
        acceptsMultiple = true;
        CustomerServiceCharWebView.this.showChooser(filePathCallback);
        return true;
      }
    });
  }


  /**
   * 弹出选择框
   *
   * @param callback callback
   */
  private void showChooser(final ValueCallback callback) {
    // Cancelling the dialog answers the callback with null, so the page is not left waiting for a
    // file.
    new AlertDialog.Builder(context).setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        callback.onReceiveValue(null);
      }
    }).setItems(R.array.choose_photo, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case 0: {// 拍照
            CustomerServiceCharWebView.this.replaceCallback(callback);
            CustomerServiceCharWebView.this.openCamera();
          }
          break;
          case 1: {// 从相册中选择
            CustomerServiceCharWebView.this.replaceCallback(callback);
            openPhotoPicker();
          }
          break;
        }
      }
    }).show().setCanceledOnTouchOutside(true);
  }

  private void openPhotoPicker() {
    ChoosePhotoConfiguration configuration = new ChoosePhotoConfiguration.Builder().setMaxSelectable(0)
            .setQuality(maxSelectCount)
            .setPreviewClass(PreviewPhotoEditActivity.class)
            .build();
    // Requires the context to be an LbBaseActivity or the cast throws; code 101 is the value
    // onActivityResult matches for picker results.
    ChoosePhotoActivity.start(((LbBaseActivity) context), configuration, 101);
  }

  private void openCamera() {
    // A random UUID per shot gives each capture its own file, for example <image cache
    // path>/<uuid>.png.
    capturePath = StorageHelper.getImageCachePath() + File.separator + UUID.randomUUID().toString() + ".png";
    AppHelper.openCamera(context, capturePath, 102);
  }

  /**
   * The old callback is answered with null before it is overwritten, so a page that is still
   * waiting is released.
   */
  private void replaceCallback(ValueCallback callback) {
    cancelCallback();
    uploadCallback = callback;
  }

  private void cancelCallback() {
    if (uploadCallback != null) {
      uploadCallback.onReceiveValue(null);
      uploadCallback = null;
    }
  }

  /**
   * resultCode is not checked, so a cancelled activity is detected only through a missing file,
   * intent or selection.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 101:
        // 选择结果返回
        handlePickResult(data);
        break;
      case 102:
        // 拍照结果返回
        handleCameraResult();
        break;
    }
  }

  private void handleCameraResult() {
    if (uploadCallback == null) {
      return;
    }
    if (TextUtils.isEmpty(capturePath)) {
      // 未选择照片，恢复状态
      cancelCallback();
      return;
    }
    File file = new File(capturePath);
    if (!file.exists()) {
      cancelCallback();
      return;
    }
    // 压缩图片
    capturePath = AppHelper.compressImage(capturePath);
    if (capturePath != null) {
      file = new File(capturePath);
    }
    // 设置返回值
    if (acceptsMultiple) {
      Uri[] photos = {Uri.fromFile(file)};
      uploadCallback.onReceiveValue(photos);
    } else {
      uploadCallback.onReceiveValue(Uri.fromFile(file));
    }
    // Clearing the callback after delivery keeps a later cancelCallback from answering it a second
    // time.
    uploadCallback = null;
    capturePath = null;
  }

  /**
   * 处理选择的照片
   *
   * @param data Intent
   */
  private void handlePickResult(Intent data) {
    if (data == null) {
      cancelCallback();
      return;
    }

    if (uploadCallback == null) return;

    Bundle bundle = data.getBundleExtra("select_media");
    if (bundle == null) {
      cancelCallback();
      return;
    }
    List<PhotoItem> mediaList = (List<PhotoItem>) bundle.get("select_media_data");
    if (mediaList == null || mediaList.isEmpty()) {
      cancelCallback();
      return;
    }
    // 设置返回值
    if (acceptsMultiple) {
      // The array has one slot per list entry, and a null PhotoItem leaves its slot null.
      Uri[] uris = new Uri[mediaList.size()];
      for (int i = 0; i < mediaList.size(); i++) {
        PhotoItem mediaItem = mediaList.get(i);
        if (mediaItem != null) {
          File file = new File(mediaItem.path);
          uris[i] = Uri.fromFile(file);
        }
      }
      uploadCallback.onReceiveValue(uris);
    } else {
      // In single mode only the first picked photo is sent.
      PhotoItem mediaItem = mediaList.get(0);
      File file = new File(mediaItem.path);
      uploadCallback.onReceiveValue(Uri.fromFile(file));
    }
    uploadCallback = null;
  }
}
