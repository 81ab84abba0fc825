/*
 * Reacts to error codes raised by rest calls, file downloads and uploads. The rest-call handle is
 * the core: it marks the status handled, then shows a toast, logs in again through CAS, or forces
 * a logout, depending on the code, and passes other codes to the base handler. Its boolean return
 * tells the caller whether to retry. The download and upload handlers first run that core with a
 * throwaway status and return 2 when it asks for a retry. Otherwise they react to their own codes
 * and return 1 or 3. The login activity class is kept statically, both to open the login screen
 * and to stop its keep-alive schedule by reflection.
 */
package com.selroria.lbcommon.exception;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.CasAuthMgr;
import com.selroria.lbcommon.network.download.LbDownloadAdapter;
import com.selroria.lbcommon.network.upload.LbUploadAdapter;
import com.selroria.lbcommon.userlog.LogService;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.handler.DefaultErrorHandler;
import com.selroria.lubanmobile.handler.FileErrorHandler;
import com.selroria.lubanmobile.handler.UploadErrorHandler;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileUploadAddress;
import com.selroria.lubanmobile.entity.FileUploadInfo;
import com.selroria.lubanmobile.entity.LbExceptionInfo;
import com.selroria.lubanmobile.sync.WaitNotifyLock;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.lubanmobile.upload.HttpUploadJob.UploadAddressProvider;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LbExceptionHandler extends DefaultErrorHandler implements FileErrorHandler, UploadErrorHandler {

	/**
	 * Shared by all instances. While it is null, stopLoginScheduleForKeepAlive does nothing.
	 */
	private static Class<?> loginActivity;

	private boolean showErrors = true; // 是否用Toast显示错误信息，默认显示，客户端可以设成不显示

	public LbExceptionHandler() {
	}

	public static void setLoginActivity(Class<?> activity) {
		loginActivity = activity;
	}

	@Override
	public boolean handle(LbExceptionInfo exInfo, RestInvoker.RestStatus restStatus) {
		// 首先将RestStatus的isExceptionHandled成员变量置为true，表示已经处理过异常信息
		restStatus.isExceptionHandled = true;
		// Only code 1002 and the default branch can make this true; the toast and logout branches
		// always return false.
		boolean isRetryNeed = false;

		switch (exInfo.infoCode) {
			case 1000: { // 显示错误消息
				showToast(exInfo.message);
			}
			break;
			case 1002: { // 尝试重新登录
				isRetryNeed = reLogin();
			}
			break;
			case 1007: { // 显示退出登录对话框
				showLogoutDialog(exInfo.message);
			}
			break;
			default: {
				// Codes not listed here go to DefaultErrorHandler, whose answer becomes the retry
				// flag.
				isRetryNeed = super.handle(exInfo, restStatus);
			}
		}

		return isRetryNeed;
	}

	@Override
	public int handle(LbExceptionInfo exInfo, FileInfo fileInfo) {
		// 1 is returned by default, 2 when the core handler asked for a retry, and 3 when fresh
		// download metadata was fetched.
		int handleResult = 1;

		// The core handler needs a RestStatus to flag, and this one is discarded afterwards. Codes
		// 1000 and 1007 are already acted on inside that call; it returns false, so they fall
		// through the switch below without matching.
		RestInvoker.RestStatus fakeResStatus = new RestInvoker.RestStatus();
		boolean isExceptionHandled = handle(exInfo, fakeResStatus);
		if (isExceptionHandled) {
			handleResult = 2;
		} else {
			switch (exInfo.infoCode) {
				case 1014: {
					showToast(exInfo.message);
				}
				break;
				case 1015: {
					// For 1015 the file's key is used to apply for a new download, replacing
					// fileInfo.fileMetaInfo. If that throws, the error is logged and 1 is
					// returned.
					LbDownloadAdapter downloadAdapter = new LbDownloadAdapter();
					try {
						fileInfo.fileMetaInfo = downloadAdapter.applyDownload(fileInfo.fileKeyInfo);
						handleResult = 3;
					} catch (Throwable e) {
						Logger.error("tracer", "handle download url invalid exception failed!", e);
					}
				}
				break;
			}
		}

		return handleResult;
	}

	/**
	 * 显示Toast信息
	 * 
	 * @param message
	 */
	private void showToast(final String message) {
		// Turning showErrors off mutes these toasts only; the fallback toast in showLogoutDialog
		// ignores it.
		if (showErrors) {
			// Posted to the main thread's handler so the Toast is created there, whatever thread
			// handle runs on.
			AppContext.getMainHandler().postDelayed(new Runnable() {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
				@Override
				public void run() {
					Logger.info("tracer", "show error message by exception handler!");
					Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_SHORT).show();
				}
			}, 0);
		}
	}

	/**
	 * session过期时尝试重新登录，登录成功返回true，登录失败返回false
	 * 
	 * @return
	 */
	@SuppressWarnings("UnnecessaryLocalVariable")
	protected boolean reLogin() {
		boolean isRetryNeed = false;
		// The relogin reuses the LoginParam saved in the session, converted for the current
		// enterprise id, so the new session stays in the same enterprise.
		LoginEvent.LoginParam loginParam = SessionManager.getInstance().getLoginParam();
		if (loginParam == null) {
			Logger.log("tracer", "Exception: loginParam参数为空!" + getClass().getSimpleName());
		} else {
			LoginEvent.LoginArg loginArg = loginParam.convert(SessionManager.getInstance().getCurrentEnterpriseId());
			LoginEvent.LoginRes loginResult = new LoginEvent.LoginRes();
			// A true result from bvLogin becomes the retry flag, which tells the caller to repeat
			// the failed request.
			boolean result = CasAuthMgr.Instance().bvLogin(loginArg, null, false, loginResult);
			if (result) {
				isRetryNeed = true;
			} else {
				Logger.error("tracer", "Exception: 处理session过期异常失败！", new Throwable());
			}
		}

		return isRetryNeed;
	}

	/**
	 * 显示退出登录对话框
	 */
	private void showLogoutDialog(final String message) {

		// 停止定时器
		stopLoginScheduleForKeepAlive();

		// 清除本地日志
		LogService.getInstance().clearAllLog();

		// 向界面发送退出登录通知
		Intent intent = new Intent();
		intent.setAction("com.selroria.ACTION_USER_LOGIN_OTHER_PLACE");
		AppContext.getContext().sendBroadcast(intent);

		// The await at the end pairs with signalAll in both branches below. It holds the caller
		// until the dialog is dismissed or the fallback has run.
		final WaitNotifyLock lock = new WaitNotifyLock();
		AppContext.getMainHandler().postDelayed(new Runnable() {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
			public void run() {
				Logger.info("tracer", "prepare to show exception message while handle exception!");
				Activity topActivity = AppContext.getActivityStack().getCurrentActivity();
				if (topActivity != null) {
					AlertDialog dialog = new AlertDialog.Builder(topActivity).setTitle("提示")
							.setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									navigateToLogin();
								}
							}).create();
					// The dialog can't be cancelled, so the only way out is the OK button, which
					// also goes to login. Its dismissal then releases the waiting caller.
					dialog.setCancelable(false);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							lock.signalAll();
						}
					});
					dialog.show();
				} else {
					// This assert fires only when Java assertions are enabled; otherwise execution
					// goes on to the toast fallback.
					assert false;
					Logger.error("tracer", "get app's top activity failed!use toast to show exception message!",
							new Throwable());
					// 显示toast，否则用户不知道发生了什么
					Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_SHORT).show();
					navigateToLogin();
					// Without this signal the caller blocked in lock.await would never be released
					// on this path.
					lock.signalAll();
				}
			}
		}, 0);

		lock.await();
	}

	/**
	 * 跳转到登录界面
	 */
	public void navigateToLogin() {
		Intent intentForLogin = new Intent(AppContext.getContext(), loginActivity);
		intentForLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentForLogin.putExtra("isForceRelogin", 1);
		AppContext.getContext().startActivity(intentForLogin);
		// 清除所有activity
		AppContext.getActivityStack().finishAll();
	}

	public void setShowErrors(boolean showErrors) {
		this.showErrors = showErrors;
	}

	/**
	 * 通过反射调用登录界面的stopScheduleForKeepAlive，停止保活定时任务
	 */
	protected void stopLoginScheduleForKeepAlive() {
		if (loginActivity != null) {
			try {
				// getMethod finds only public methods, and the Class object is passed as the
				// invoke target, which invoke ignores for a static method. Any reflection failure
				// is logged and ignored.
				Method method = loginActivity.getMethod("stopScheduleForKeepAlive");
				if (method != null) {
					method.invoke(loginActivity);
				}
			} catch (Exception e) {
				Logger.log("LbExceptionHandler stopLoginScheduleForKeepAlive Exception", Logger.getStackTraceString(e));
			}
		}
	}

	@Override
	public int handle(LbExceptionInfo exInfo, FileUploadInfo fileInfo, FileUploadAddress fileUploadAddress) {
		int handleResult;
		RestInvoker.RestStatus fakeResStatus = new RestInvoker.RestStatus();
		// Same pattern as the download handler: 2 when the core handler asks for a retry;
		// otherwise 1, or 3 for code 1015.
		boolean isExceptionHandled = handle(exInfo, fakeResStatus);
		if (isExceptionHandled) {
			handleResult = 2;
		} else {
			handleResult = 1;
			switch (exInfo.infoCode) {
				case 1015: {
					try {	
						// Applies for a fresh upload address for this single file, described by
						// its md5, size and name. 3 is returned once the call completes without
						// throwing, whether or not an address came back.
						LbUploadAdapter uploadAdapter = new LbUploadAdapter();
						List<UploadAddressProvider.UploadFileDescriptor> desList = new ArrayList<>();
						UploadAddressProvider.UploadFileDescriptor des = new UploadAddressProvider.UploadFileDescriptor();
						des.fileMd5 = fileInfo.fileMd5;
						des.fileSize = fileInfo.fileSize;
						des.fileName = FileUtil.getFileName(fileInfo.filePath);
						desList.add(des);
						Map<String, FileUploadAddress> uploadAddressList = uploadAdapter
								.applyUploadAddress(desList);
						if (uploadAddressList != null) {
							FileUploadAddress address = uploadAddressList.get(fileInfo.fileMd5);
						}

						handleResult = 3;
					} catch (Throwable e) {
						Logger.error("tracer", "handle upload url invalid exception failed!", e);
					}
					break;
				}
			}
		}

		return handleResult;
	}
}
