/*
 * Intercepts navigations to the CAS login page and repairs the session before reloading. A
 * matching URL queues a HandleSessionJob on the app job manager, and the job is wired to this
 * view's private EventBus. The result comes back to onEventMainThread, which on success reloads
 * the current url. Until the first page finishes loading, a login redirect runs the job silently.
 * After that, the user must first confirm a non-cancellable dialog, and confirming sets ensure.
 * redirectCount is shared by both client callbacks to cap how often a login URL is intercepted.
 */
package com.selroria.mylubancommon.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lbcommon.ui.view.LubanWebView;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.common.AppStrings;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.util.DeviceUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.jobs.HandleSessionJob;

import de.greenrobot.event.EventBus;

import java.util.Map;

public class MylubanWebView extends LubanWebView {

  /**
   * Kept for inflating the error view and for building the relogin dialog, both of which need this
   * view's own context.
   */
  protected Context context;

  /**
   * True until the first onPageFinished; while true, a login redirect seen in onPageStarted runs
   * the session job directly instead of asking the user.
   */
  private boolean firstLoad = true;

  /**
   * A private bus rather than the default one, so HandleSessionRes results reach only the view
   * whose job posted them.
   */
  private EventBus eventBus;

  /**
   * Checked and then incremented on each matched login URL in either callback, so counts 0 through
   * 3 pass and later matches are left alone until a successful session resets it to 0.
   */
  private int redirectCount;

  /**
   * Set when the user confirms the relogin dialog so the next login redirect goes straight to the
   * job; cleared again on success.
   */
  private boolean ensure = false;

  public void setEnsure(boolean ensure) {
    this.ensure = ensure;
  }

  public MylubanWebView(Context context) {
    super(context);
    init(context);
  }

  public MylubanWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public MylubanWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    this.context = context;
    this.eventBus = EventBus.builder().build();
    eventBus.register(this);

    setWebViewClient(new MylubanWebViewClient());
  }

  public void loadUrlWithHeaders(String url, Map<String, String> headers) {
    // Does nothing when url is empty or headers is null; otherwise clears the error flag through
    // setError before loading.
    if (!TextUtils.isEmpty(url) && headers != null) {
      setError(false);
      loadUrl(url, headers);
    }
  }
  public void callJs(String function, String paramsJson) {
    // paramsJson is inserted as-is, so callJs("show", "{\"id\":1}") runs show({"id":1}); the
    // script result is discarded.
    evaluateJavascript(function + "(" + paramsJson + ")", null);
  }

  public void callJsWithCallback(String function, String paramsJson, ValueCallback<String> callback) {
    evaluateJavascript(function + "(" + paramsJson + ")", callback);
  }

  @Override
  protected void showErrorView(final String url) {
    // Inflated only once and cached in errorView, so the retry button keeps reloading the url from
    // that first call. The parent must be a RelativeLayout whose first child has an id, and the
    // error view fills the space below that child.
    if (errorView == null) {
      errorView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_error_view, null);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.MATCH_PARENT);
      layoutParams.addRule(RelativeLayout.BELOW, ((RelativeLayout) getParent()).getChildAt(0).getId());
      errorView.setLayoutParams(layoutParams);
      ImageView errorViewImage = (ImageView) errorView.findViewById(R.id.error_view_image);
      errorViewImage.setImageResource(R.drawable.hint_net_error);
      Button errorRetryBtn = (Button) errorView.findViewById(R.id.error_view_retry_btn);
      errorRetryBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          reloadPage(url);
        }
      });
      ((RelativeLayout) getParent()).addView(errorView);
    }
  }

  @Override
  public void destroy() {
    super.destroy();
    if (eventBus != null) {
      eventBus.unregister(this);
    }
  }

  public static class MylubanWebViewClient extends LubanWebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean ret;
      // The cast means this client can only be attached to a MylubanWebView.
      MylubanWebView webView = (MylubanWebView) view;
      // Case-insensitive substring match on the CAS address plus /login. The job gets both the
      // login URL and this view's current url, and returning true keeps the WebView from loading
      // the login page.
      if (url.toLowerCase().contains((ServerAddrMgr.Instance().get("CAS") + "/login").toLowerCase()) && webView.redirectCount++ <= 3) {
        // 如果遇到跳到登录页地址,调用HandleSessionJob
        ParamJob<Common.HandleSessionRes> job = new HandleSessionJob(new Common.HandleSessionArg(url, webView.url));
        job.setEventBus(webView.eventBus);
        AppContext.getJobManager().addJob(job);
        ret = true;
      } else {
        ret = super.shouldOverrideUrlLoading(view, url);
      }

      return ret;
    }

    @Override
    public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);

      final MylubanWebView webView = (MylubanWebView) view;
      if (url.toLowerCase().contains((ServerAddrMgr.Instance().get("CAS") + "/login").toLowerCase()) && webView.redirectCount++ <= 3) {
        // This callback cannot cancel a navigation through a return value, so the load is stopped
        // explicitly.
        view.stopLoading();

        if (webView.firstLoad || webView.ensure) {
          // 如果遇到跳到登录页地址,调用HandleSessionJob
          ParamJob<Common.HandleSessionRes> job = new HandleSessionJob(new Common.HandleSessionArg(url, webView.url));
          job.setEventBus(webView.eventBus);
          AppContext.getJobManager().addJob(job);
        } else {
          // The message depends on whether getNetworkType returns -1; the dialog cannot be
          // dismissed without confirming, and confirming sets ensure before reloading.
          new AlertDialog.Builder(webView.context)
              .setTitle("提示")
              .setMessage(DeviceUtil.getNetworkType(webView.context) == -1 ? AppStrings.NO_NETWORK_TIP : AppStrings.RELOGIN_TIP)
              .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  webView.ensure = true;
                  webView.reloadPage(webView.url);
                }
              })
              .setCancelable(false)
              .show();
        }
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Clearing firstLoad after the base handling makes later login redirects show the dialog
      // instead of relogging silently.
      super.onPageFinished(view, url);

      ((MylubanWebView) view).firstLoad = false;
    }
  }

  public void onEventMainThread(Common.HandleSessionRes res) {
    // Delivered by EventBus on the main thread for jobs posted on this view's bus. Success resets
    // redirectCount and ensure and reloads url. Failure is logged, plus a toast when showErrMsg is
    // set.
    if (res.isSucc) {
      redirectCount = 0;
      ensure = false;
      reloadPage(url);
    } else {
      if (res.showErrMsg) {
        Toast.makeText(context, res.errMsg, Toast.LENGTH_SHORT).show();
      }

      Logger.log("webview", res.errMsg);
    }
  }
}
