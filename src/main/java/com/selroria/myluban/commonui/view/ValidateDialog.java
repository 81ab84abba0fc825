/*
 * Runs a verification web page inside a centred dialog and reports when the page says it
 * succeeded. newInstance puts the page URL in the arguments and keeps the listener only in a
 * field. onCreate reads the URL back, and onCreateView builds the web view, registers
 * ValidateJsBridge under the name ValidateDialog and loads the page. Before loading, the app's
 * JSESSIONID cookie from the OkHttp cookie store is copied into the WebView cookie store so the
 * page sees the same session. On success the dialog toasts, notifies the listener and dismisses;
 * onDestroy destroys the web view.
 */
package com.selroria.myluban.commonui.view;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.myluban.R;
import com.selroria.mylubancommon.ui.view.MylubanWebView;

import java.net.HttpCookie;
import java.util.List;

/**
 * 验证对话框
 */

public class ValidateDialog extends AppCompatDialogFragment {

  private String htmlUrl;
  private MylubanWebView webView;
  private ValidateListener listener;

  public static ValidateDialog newInstance(String htmlUrl, ValidateListener listener) {
    ValidateDialog dlg = new ValidateDialog();
    Bundle bundle = new Bundle();
    // The key is the class's simple name plus .htmlUrl, and onCreate reads it with the same
    // expression, so both must change together.
    bundle.putString(ValidateDialog.class.getSimpleName() + ".htmlUrl", htmlUrl);
    dlg.setArguments(bundle);
    dlg.setListener(listener);
    return dlg;
  }

  public void setListener(ValidateListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setCancelable(true);

    Bundle bundle = getArguments();
    if (bundle != null) {
      htmlUrl = bundle.getString(ValidateDialog.class.getSimpleName() + ".htmlUrl");
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_validate, container, false);

    webView = (MylubanWebView) view.findViewById(R.id.webView);
    webView.addJavascriptInterface(new ValidateJsBridge(new ValidateJsBridge.SuccessCallback() {
      @Override
      public void onSuccess() {

        // JavaScript interface methods are called off the UI thread, so the toast, listener call
        // and dismiss are posted to it.
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(getContext(), "验证成功！", Toast.LENGTH_SHORT).show();
            if (listener != null) {
              listener.onSuccess();
            }
            dismiss();
          }
        });

      }
    }), "ValidateDialog");

    // A null or empty URL loads nothing and leaves the web view blank.
    if (htmlUrl != null && !htmlUrl.isEmpty()) {
      loadUrl(htmlUrl);
    }

    return view;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity(), R.style.ValidateDialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_validate);
    dialog.setCanceledOnTouchOutside(true); // 点击wrapper为关闭对话框

    final Window window = dialog.getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    layoutParams.gravity = Gravity.CENTER;// 设置显示在中间
    window.setAttributes(layoutParams);

    return dialog;
  }

  /**
   * Needs webView, which exists only after onCreateView. Below API 21, syncCookies clears and
   * copies synchronously right before the load.
   */
  public void loadUrl(final String url) {
    if (Build.VERSION.SDK_INT < 21) {
      syncCookies();
      webView.loadUrl(url);
    } else {
      // Session cookies are cleared asynchronously; the app cookie is copied and the page loaded
      // only once that has finished.
      CookieManager.getInstance().removeSessionCookies(new ValueCallback<Boolean>() {
        @Override
        public void onReceiveValue(Boolean value) {
          // The removal result is ignored; copying and loading happen whether or not any cookies
          // were removed.
          onResult(value);
        }

        public void onResult(Boolean result) {
          syncCookies();
          webView.loadUrl(url);
        }
      });
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    releaseWebView();
  }

  private void releaseWebView() {
    if (webView != null) {
      webView.removeAllViews();
      webView.destroy();
    }
  }

  /**
   * 将App自动登录的Cookie注入到WebView里
   */
  private void syncCookies() {
    // On these older versions CookieSyncManager has to be created before CookieManager is used.
    if (Build.VERSION.SDK_INT < 21) {
      CookieSyncManager.createInstance(getContext());
    }
    CookieManager cookieMgr = CookieManager.getInstance();
    // Old cookies are cleared first: all of them below 21 here; from 21 on, loadUrl clears the
    // session cookies before calling this.
    if (Build.VERSION.SDK_INT < 21) {
      cookieMgr.removeAllCookie();
    }
    cookieMgr.setAcceptCookie(true);

    List<HttpCookie> cookies = OkHttpClientMgr.Instance().getCookieManager().getCookieStore().getCookies();
    // Nothing is copied or flushed when the store returns null or an empty list.
    if (cookies != null) {
      if (!cookies.isEmpty()) {

        for (int i = 0; i < cookies.size(); ++i) {
          HttpCookie cookie = (cookies.get(i));
          // Only a cookie named jsessionid, in any letter case, is copied. It is rewritten as
          // name=value;domain=d and set for d, so JSESSIONID with value abc and domain d becomes
          // JSESSIONID=abc;domain=d.
          if (cookie != null && cookie.getName() != null && cookie.getName().equalsIgnoreCase("jsessionid")) {
            String cookieString = cookie.getName() + "=" + cookie.getValue() + ";domain=" + cookie.getDomain();
            cookieMgr.setCookie(cookie.getDomain(), cookieString);
          }
        }

        // Sync below 21, or flush from 21 on, writes the copied cookie to the store. From 21 on,
        // the web view also accepts third-party cookies.
        if (Build.VERSION.SDK_INT < 21) {
          CookieSyncManager.createInstance(getContext()).sync();
        } else {
          cookieMgr.setAcceptThirdPartyCookies(webView, true);
          cookieMgr.flush();
        }

        if (Build.VERSION.SDK_INT < 21) {
          CookieSyncManager.getInstance().sync();
        } else {
          CookieManager.getInstance().flush();
        }
      }
    }
  }

  public interface ValidateListener {
    void onSuccess();
  }

}
