/*
 * Scans a code with the camera, works out which kind of code it is and sends the user to the
 * matching screen. Scanned QR text goes through handleScanResult. Text that QrCodeInfo can parse
 * starts a department job. Otherwise the last path segment of an http link containing qrshare
 * selects a URL lookup (1, 2, 3) or a web login (5), and any other link opens in WebActivity. Each
 * job gets this activity's own EventBus, whose onEventMainThread handlers dismiss the busy dialog
 * and then open the target screen or report the failure. For type 2, pendingQuery and a delayed
 * main-handler task turn an unanswered lookup into an offline patrol.
 */
package com.selroria.bimview4phone.ui.qrcode;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.engine.www.coloZXing.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.RsMarkCache;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.ComponentInfo;
import com.selroria.bimview4phone.events.GetQRCodeInfoByUrlEvent;
import com.selroria.bimview4phone.events.WebLoginEntity;
import com.selroria.bimview4phone.jobs.GetCompInfoByUrlJob;
import com.selroria.bimview4phone.jobs.QrCodeDeptJob;
import com.selroria.bimview4phone.jobs.WebLoginJob;
import com.selroria.bimview4phone.logaspectj.SearchCompLog;
import com.selroria.bimview4phone.ui.activity.AddPatrolActivity;
import com.selroria.bimview4phone.ui.activity.CompInformationActivity;
import com.selroria.bimview4phone.ui.activity.MaterialsInfoActivity;
import com.selroria.bimview4phone.ui.activity.PatrolDetailActivity;
import com.selroria.bimview4phone.ui.activity.WebLoginConfirmActivity;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.common.AppStrings;
import com.selroria.lubanmobile.util.DeviceUtil;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mobileui.widget.BusyIndicator;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.ui.activity.WebActivity;

import de.greenrobot.event.EventBus;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.UUID;

/**
 * 二维码扫描Activity
 */
public class QRCodeActivity extends CaptureActivity {

	/**
	 * Created once per class load, so every instance of this activity registers and unregisters
	 * under the same key.
	 */
	private static final String activityKey = UUID.randomUUID().toString();
	private ScanStateHelper scanHelper;
	private BusyIndicator progressDialog;
	private EventBus eventBus;
	private long startTime;
	private boolean lightOn;
	private TopBar topBar;
	/**
	 * Starts true and is cleared by the first URL lookup result, which stops the one-minute
	 * fallback from also opening an offline patrol.
	 */
	private boolean pendingQuery = true;

	@Override
	protected int c() {
		return R.layout.activity_qrcode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		AppContext.getActivityStack().register(activityKey, this);
		// A private bus rather than a shared one: only this activity registers with it, and each
		// job started here is handed it.
		eventBus = EventBus.builder().build();
		eventBus.register(this);
		scanHelper = new ScanStateHelper();
		scanHelper.attach(this);
		progressDialog = new BusyIndicator(this);
		startTime = TimeUtil.getCurrentTime();

		topBar = (TopBar) findViewById(R.id.topbar_qrcode);
		// The third button is the light toggle and starts with its off icon, matching lightOn's
		// initial false.
		topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.topbar_light_off_selector, "扫描二维码", R.drawable.topbar_bg2);
		topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
			@Override
			public void onClick() {
				finish();
			}
		});

		topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
			@Override
			public void onClick() {
				if (a != null) {
					// lightOn flips on each tap, and both a.a and the icon follow it, so the icon
					// shows the last value passed.
					lightOn = !lightOn;
					a.a(lightOn);
					topBar.setThirdBtnUI(lightOn ? R.drawable.topbar_light_on_selector : R.drawable.topbar_light_off_selector);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Resetting lightOn together with a.a(false) and the icon keeps the flag, the call and the
		// icon in step after the pause.
		if (a != null) {
			lightOn = false;
			a.a(false);
			topBar.setThirdBtnUI(R.drawable.topbar_light_off_selector);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppContext.getActivityStack().unregister(activityKey);
		scanHelper.release();
		eventBus.unregister(this);
		// Nulled so that a type 2 fallback firing after destroy finds progressDialog null and does
		// nothing.
		progressDialog = null;
	}

	@Override
	public void a(Result result, Bitmap barcode, float scaleFactor) {
		// A null result or any format other than QR goes to the unsupported-code path; only QR
		// text reaches handleScanResult.
		if (result == null || result.getBarcodeFormat() != BarcodeFormat.QR_CODE) {
			showUnsupportedCode();
		} else {
			scanHelper.onScanSuccess();
			handleScanResult(result.getText());
		}
	}

	private void handleScanResult(String content) {
		if (TextUtils.isEmpty(content)) {
			showUnsupportedCode();
			return;
		}

		// Parsing comes first, so any text QrCodeInfo.parse accepts goes to the department job
		// even if it is also a qrshare link.
		QrCodeInfo qrInfo = QrCodeInfo.parse(content);
		String shareId = extractQrShareId(content);
		if (isValidInfo(qrInfo)) {
			QrCodeDeptJob job = new QrCodeDeptJob(qrInfo);
			job.setEventBus(eventBus);
			AppContext.getJobManager().addJobInBackground(job);
			// Every branch that starts a job shows this same busy dialog, and cancelling it calls
			// a(0L).
			progressDialog.show("请稍候...", new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					a(0L);
				}
			});
		} else if (shareId != null && shareId.equals("1")) {
			GetCompInfoByUrlJob job = new GetCompInfoByUrlJob(new GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlArg(extractSegment(content), 1));
			job.setEventBus(eventBus);
			AppContext.getJobManager().addJobInBackground(job);
			progressDialog.show("请稍候...", new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					a(0L);
				}
			});
		} else if (shareId != null && shareId.equals("2")) {
			GetCompInfoByUrlJob job = new GetCompInfoByUrlJob(new GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlArg(extractSegment(content), 2));
			job.setEventBus(eventBus);
			AppContext.getJobManager().addJobInBackground(job);

			// Without an answer within a minute, fall back to an offline patrol
			final Runnable fallback = new Runnable() {
				@Override
				public void run() {
					if (pendingQuery && progressDialog != null) {
						progressDialog.dismiss();
						addOfflinePatrol(extractSegment(content));
					}
				}
			};
			progressDialog.show("请稍候...", new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Removing the fallback on cancel keeps it from opening an offline patrol
					// after the user has stopped waiting.
					AppContext.getMainHandler().removeCallbacks(fallback);
					a(0L);
				}
			});
			// 60 * 1000 ms is the one-minute wait; the fallback acts only if no URL result has
			// cleared pendingQuery by then.
			AppContext.getMainHandler().postDelayed(fallback, 60 * 1000);
		} else if (shareId != null && shareId.equals("3")) {
			GetCompInfoByUrlJob job = new GetCompInfoByUrlJob(new GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlArg(extractSegment(content), 3));
			job.setEventBus(eventBus);
			AppContext.getJobManager().addJobInBackground(job);
			progressDialog.show("请稍候...", new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					a(0L);
				}
			});
		} else if (shareId != null && shareId.equals("5")) {
			// Web login needs the myluban server address; when it is empty only a toast is shown
			// and no job starts.
			if (TextUtils.isEmpty(ServerAddrMgr.Instance().get("myluban"))) {
				Toast.makeText(this, "连接服务器失败，请检查服务器地址配置是否正确！", Toast.LENGTH_SHORT).show();
			} else {
				WebLoginJob job = new WebLoginJob(extractSegment(content));
				job.setEventBus(eventBus);
				AppContext.getJobManager().addJobInBackground(job);
				progressDialog.show("请稍候...", new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						a(0L);
					}
				});
			}
		} else if (content.contains("http://") || content.contains("https://")) {
			WebActivity.start(this, content, "");
			finish();
		} else {
			showUnsupportedCode();
		}
	}

	public void onEventMainThread(GetQRCodeInfoByUrlEvent.GetDeptInfoByQrcodeResult event) {
		progressDialog.dismiss();
		// A successful department lookup opens the component of the returned code.
		if (event.isSucc) {
			openQrCodeInfo(event.beqrCode);
		} else if (!event.isExceptionHandled) {
			// When isExceptionHandled is true, this handler shows nothing beyond dismissing the
			// dialog.
			scanHelper.onScanFailed();
			Toast.makeText(this, event.getErrMsg(), Toast.LENGTH_SHORT).show();
			a(1000L);
		}
	}

	public void onEventMainThread(GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlResult event) {
		progressDialog.dismiss();
		// Cleared on any URL result, success or not, so the pending type 2 fallback stays idle.
		pendingQuery = false;
		if (event.isSucc) {
			if (event.type == 1) {
				openQrCodeInfo(QrCodeInfo.fromMap(event.qrCodeMaps, "1"));
			} else if (event.type == 2) {
				// Type 2 needs a proxyid in the returned map, and without one the error message is
				// shown. With a proxyid but without the patrol-history permission, nothing further
				// happens here.
				if (event.qrCodeMaps.get("proxyid") == null) {
					Toast.makeText(this, event.getErrMsg(), Toast.LENGTH_SHORT).show();
					a(0L);
				} else if (FeaturePermission.getInstance().checkPermission(this, "查看巡检历史日志")) {
					PatrolDetailActivity.start(this, event.qrCodeMaps.get("proxyid"), 0, true);
					finish();
				}
			} else if (event.type == 3) {
				openQrCodeInfo(QrCodeInfo.fromMaterialsMap(event.qrCodeMaps, "3"));
			}
		} else if (!event.isExceptionHandled) {
			// A failed type 2 lookup with any status but 500 still opens an offline patrol for
			// event.id; a 500, or a failure of any other type, reports the error instead.
			if (event.type == 2 && event.httpStatusCode != 500) {
				addOfflinePatrol(event.id);
			} else {
				scanHelper.onScanFailed();
				Toast.makeText(this, event.getErrMsg(), Toast.LENGTH_SHORT).show();
				a(1000L);
			}
		}
	}

	public void onEventMainThread(WebLoginEntity.WebLoginResult event) {
		progressDialog.dismiss();
		if (event.isSucc) {
			// On success the returned token goes to the confirmation screen and the scanner
			// closes.
			WebLoginConfirmActivity.start(this, event.token);
			finish();
		} else if (!event.isExceptionHandled) {
			Toast.makeText(this, event.getErrMsg(), Toast.LENGTH_SHORT).show();
			a(0L);
		}
	}

	private void addOfflinePatrol(String proxyId) {
		// An offline patrol needs a non-empty RsMarkCache entry for the current enterprise.
		// Without one, the toast shows the no-network tip when getNetworkType returns -1 and the
		// relogin tip otherwise.
		if (RsMarkCache.getInstance().rsMarkMap.get(SessionManager.getInstance().getCurrentEnterpriseId()) == null || RsMarkCache.getInstance().rsMarkMap.get(SessionManager.getInstance().getCurrentEnterpriseId()).isEmpty()) {
			Toast.makeText(this, DeviceUtil.getNetworkType(this) == -1 ? AppStrings.NO_NETWORK_TIP : AppStrings.RELOGIN_TIP, Toast.LENGTH_SHORT).show();
			a(0L);
			return;
		}
		AddPatrolEvent.Arg arg = new AddPatrolEvent.Arg();
		arg.proxyId = proxyId;
		// The patrol name is the fixed prefix followed by the proxy id, so proxy id "abc" gives a
		// name ending in "abc".
		arg.patrolName = "离线巡检" + arg.proxyId;
		arg.patrolDes = "";
		arg.origin = 0;
		AddPatrolActivity.start(this, arg, 2);
		finish();
	}

	private void openQrCodeInfo(QrCodeInfo qrInfo) {
		if (qrInfo == null) {
			showUnsupportedCode();
			return;
		}

		// Type "1" opens a component and "3" a materials screen; any other type leaves the scanner
		// open with no message.
		switch (qrInfo.type) {
			case "1":
				openComponent(qrInfo);
				break;
			case "3":
				// materialsId must be an integer string, because Integer.parseInt reads it here.
				MaterialsInfoActivity.start(this, Integer.parseInt(qrInfo.materialsId), qrInfo.materialsName);
				finish();
				break;
			default:
		}
	}

	/**
	 * Builds a join point from the static part prepared in initJoinPoint plus the four arguments,
	 * and passes it with the same values to SearchCompLog.
	 */
	public void qrcoedLog(String ppid, String time, String result, String projtype) {
		SearchCompLog.getInstance().logQrCodeComp(Factory.makeJP(logJoinPoint,
				this, this, new Object[]{ppid, time, result, projtype}), ppid, time, result, projtype);
	}

	private void openComponent(QrCodeInfo qrInfo) {
		ComponentInfo info = new ComponentInfo();

		// A ppid that does not parse as a long becomes -1 rather than stopping the open.
		try {
			info.ppid = Long.parseLong(qrInfo.ppid);
		} catch (Exception e) {
			info.ppid = -1L;
		}
		info.floor = qrInfo.floor;
		info.handle = qrInfo.handle;

		Intent intent = new Intent(this, CompInformationActivity.class);
		intent.putExtra("com.luban.singlecomp", true);
		intent.putExtra("com.luban.entertype", 2);
		intent.putExtra("com.luban.select.fragment", 0);
		// Logged as a success, with the elapsed time (System.currentTimeMillis() minus startTime)
		// as a string.
		qrcoedLog(qrInfo.ppid, "" + (System.currentTimeMillis() - startTime), "true", qrInfo.projType);
		intent.putExtra("com.luban.brcode", qrInfo);
		intent.putExtra("com.luban.componentInfo", info);
		// Besides the raw QrCodeInfo and ComponentInfo, the same data is passed in the shapes that
		// toCompInfo and toProjInfo build.
		intent.putExtra("compinfo", toCompInfo(qrInfo));
		intent.putExtra("projinfo", toProjInfo(qrInfo));
		startActivity(intent);
		finish();
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private boolean isValidInfo(QrCodeInfo qrInfo) {
		// Any non-null parse result counts as valid; no field is checked.
		return qrInfo != null;
	}

	private String extractQrShareId(String content) {
		String type = null;
		if (content.contains("http://")) {
			int index = content.lastIndexOf("/");
			String string = null;
			if (index != -1) {
				string = content.substring(index + 1);
			}
			if (content.contains("qrshare") && string != null) {
				type = string;
			}
		}
		return type;
	}

	private String extractSegment(String content) {
		int index = content.lastIndexOf("/");
		String string = null;
		if (index != -1) {
			// Takes the text between the second-last and last slash; with only one slash, index2
			// is -1 and the segment starts at the beginning.
			String temp = content.substring(0, index);
			int index2 = temp.lastIndexOf("/");
			string = content.substring(index2 + 1, index);
		}
		return string;
	}

	private void showUnsupportedCode() {
		scanHelper.onScanFailed();
		Toast.makeText(this, String.format("%sApp只支持扫描\n星河系统生成的二维码", getResources().getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
		// Logged as a failure with a null ppid and a null project type.
		qrcoedLog(null, "" + (System.currentTimeMillis() - startTime), "false", null);
		a(1000L);
	}

	private GraphDefine.CompInfo toCompInfo(QrCodeInfo qrInfo) {
		GraphDefine.CompInfo compInfo = new GraphDefine.CompInfo();
		compInfo.compName = qrInfo.compName;
		// Catalog "A/B" sets bigCatalog to A and smallCatalog to B; any other number of parts,
		// such as "A/B/C", leaves both unset.
		if (qrInfo.catalog != null && qrInfo.catalog.contains("/")) {
			String[] cata = qrInfo.catalog.split("/");
			if (cata.length == 2) {
				compInfo.bigCatalog = cata[0];
				compInfo.smallCatalog = cata[1];
			}
		}
		compInfo.floor = qrInfo.floor;
		compInfo.guid = qrInfo.handle;
		compInfo.major = qrInfo.major;
		return compInfo;
	}

	private CreateCollaborationEvent.ProjInfo toProjInfo(QrCodeInfo qrInfo) {
		CreateCollaborationEvent.ProjInfo projInfo = new CreateCollaborationEvent.ProjInfo();
		// ppid is read with Integer.parseInt here, so it must be a numeric string that fits an
		// int.
		projInfo.ppid = Integer.parseInt(qrInfo.ppid);
		projInfo.deptId = qrInfo.deptId;
		projInfo.deptName = qrInfo.deptName;
		return projInfo;
	}

	static {
		// Runs at class load, so logJoinPoint is set before any qrcoedLog call; the field has no
		// initializer, so this assignment made above its declaration is kept.
		initJoinPoint();
	}
	private static JoinPoint.StaticPart logJoinPoint;
	private static void initJoinPoint() {
		Factory joinPointFactory = new Factory("QRCodeActivity.java",QRCodeActivity.class);
		// The static part describes the execution of qrcoedLog, with its four String parameters,
		// their names and a void return.
		logJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("1", "qrcoedLog", "com.selroria.bimview4phone.ui.qrcode.QRCodeActivity", "java.lang.String:java.lang.String:java.lang.String:java.lang.String", "ppid:time:result:projtype", "", "void"),413);
	}

}
