/*
 * Startup screen that fades in its layout over three seconds and then asks for storage, location
 * and phone-state permissions. When the request is granted it opens the new-function guide on a
 * first install, or else the login screen, passing on the web search parameter, message bundle and
 * push flag it was launched with. When the request is denied it just closes. In both granted
 * branches it finishes after starting the next screen, so back does not return here.
 */
package com.selroria.myluban.login;

import android.Manifest;
import android.content.Intent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.selroria.lbcommon.ui.guide.NewFunctionNavigationActivity;
import com.selroria.myluban.R;
import com.selroria.myluban.common.SearchExtra;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.util.AppPrefs;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

/**
 *
 * @Description: 启动窗体
 */
public class WelcomeActivity extends MyLubanBaseActivity {

	private LinearLayout startupLayout;

	@Override
	protected void bindView() {
		setContentView(R.layout.activity_startup);
		startupLayout = getViewById(R.id.startup_iv);
	}

	@Override
	protected void initView() {
		// Opacity goes from 0 to 1 over 3000 ms, and the permission request waits for the
		// animation's end callback.
		AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
		aa.setDuration(3000);
		startupLayout.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// 权限申请
				AndPermission.with(WelcomeActivity.this)
						.runtime()
						.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.READ_PHONE_STATE)
						.onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
							// The guide screen is shown only when versionToInt gives at least 50000
							// and the first-install flag is still set. The flag is cleared first
							// so the guide appears once.
							@Override
							public void onAction(List<String> permissions) {
								//进入登录页
								if (AppPackageUtils.versionToInt(AppPackageUtils.getPackageName()) >= 50000 && AppPrefs.isFirstInstall()) {
									//第一安装
									AppPrefs.setFirstInstall(false);
									// The guide is told which screen to open after it, so the
									// login screen still follows the guide.
									NewFunctionNavigationActivity.setJumpActivity(LoginActivity.class);
									Intent intent = new Intent(WelcomeActivity.this, NewFunctionNavigationActivity.class);
									startActivity(intent);
									finish();

								} else {
									//非首次安装
									Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
									// The web parameter is copied only when present, while the
									// message bundle and the push flag are always copied, with the
									// flag defaulting to false.
									SearchExtra webIntent = (SearchExtra) getIntent().getSerializableExtra("key_web_param");
									if (null != webIntent) {
										intent.putExtra("key_web_param", webIntent);
									}

									intent.putExtra("msg_info", getIntent().getBundleExtra("msg_info"));
									intent.putExtra("push_startup_flag", getIntent().getBooleanExtra("push_startup_flag", false));
									startActivity(intent);
									finish();
								}
							}
						}).onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
					@Override
					public void onAction(List<String> permissions) {
						finish();
					}
				}).start();
			}
		});
	}
}
