/*
 * Customer-service chat screen. initView starts GetIMCCWebChatAddressJob behind a busy indicator.
 * The GetIMCCWebChatAddressResult handler either loads the returned address into the web view or
 * shows an inline error view whose retry button runs the same fetch again. Activity results are
 * passed on to the web view, and the web view is destroyed together with the activity.
 */
package com.selroria.mine.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mine.R;
import com.selroria.mine.events.IMCCWebChatEvent;
import com.selroria.mine.job.GetIMCCWebChatAddressJob;
import com.selroria.mine.ui.view.CustomerServiceCharWebView;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

public class MineCustomerServiceCharActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private CustomerServiceCharWebView webView;
    private LinearLayout errorView;
    private ImageView errorImage;
    private TextView errorText;
    private Button retryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Lollipop on, the status bar takes the top-bar colour. bindView calls fitStatusBar
        // under the same version check, so the top bar fits itself to the status bar whenever the
        // colour is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.common_top_color));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_libmine_customerservice);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            // The null check covers the activity being destroyed before bindView found the web
            // view.
            webView.destroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (webView != null) {
            // Every request code is forwarded, so the web view receives results of activities it
            // started.
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void bindView() {
        topBar = ((TopBar) findViewById(R.id.topbar));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            topBar.fitStatusBar();
        }
        webView = ((CustomerServiceCharWebView) findViewById(R.id.mlwebview));
        errorView = ((LinearLayout) findViewById(R.id.error_view));
        errorImage = ((ImageView) findViewById(R.id.error_view_image));
        errorText = ((TextView) findViewById(R.id.error_view_text));
        retryButton = ((Button) findViewById(R.id.error_view_retry_btn));
    }

    @Override
    protected void initView() {
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "我的客服", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        loadAddress();
    }

    private void loadAddress() {
        // The busy indicator stays up until the result handler dismisses it.
        startJobWithBusyIndicator(new GetIMCCWebChatAddressJob(null), "正在加载中");
    }

    public void onEventMainThread(IMCCWebChatEvent.GetIMCCWebChatAddressResult result) {
        // The indicator is dismissed first, so it closes whether the fetch succeeded or failed.
        dismissBusyIndicator();

        if (result.isSucc) {
            webView.reloadPage(result.address);
            // Hiding the error view on success clears the error left by a failed attempt once a
            // retry succeeds.
            errorView.setVisibility(View.GONE);
        } else {
            if (!result.isExceptionHandled) {
                errorView.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.hint_net_error);
                errorText.setText(result.getErrMsg());
                // Each failure sets a new listener, which replaces the previous one, so a tap
                // starts only one fetch.
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadAddress();
                    }
                });
            }
        }
    }
}
