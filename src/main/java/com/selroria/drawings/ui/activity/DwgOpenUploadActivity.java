/*
 * Adds saving to the drawing viewer it extends, splitting each save by what changed. Edited
 * markers in the drawing file are sent by UploadDwgFileJob, and moved proofreading-marker
 * positions are sent by EditDwgCoPosLocationJob. Each job's result comes back through an
 * onEventMainThread handler. The fields finishAfterSave and clearModifyOnSave are set before a job
 * starts and read when its result arrives, and they decide whether the page closes or the change
 * record is cleared. onNewIntent and onActivityResult place temporary markers at dwgPoint for
 * forms created on other screens.
 */
package com.selroria.drawings.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.selroria.drawings.R;
import com.selroria.drawings.common.DrawingDefine.MakerPushpin;
import com.selroria.drawings.common.DrawingDefine.Mode;
import com.selroria.drawings.job.EditDwgCoPosLocationJob;
import com.selroria.drawings.job.UploadDwgFileJob;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.CoLocationInfo;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.DwgCoInfo;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.DwgProcessInfo;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.EditDwgCoPosLocaParam;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.EditDwgCoPosLocaResult;
import com.selroria.drawings.jobparam.UploadDwgFileEvent;
import com.selroria.drawings.jobparam.UploadDwgFileEvent.Param;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.events.GetCooperationIdentifyEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.jobs.GetCooperationIdentifyJob;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 图纸打开界面，支持保存上传
 */
public class DwgOpenUploadActivity extends DwgOpenActivity {

	/**
	 * Set only after a successful file upload; onDestroy sends the "dwg_file_update_notify" local
	 * broadcast only when this is true.
	 */
	private boolean hasUploaded;

	/**
	 * 是否在保存成功的回调中关闭当前页
	 */
	private boolean finishAfterSave;

	/**
	 * 是否在保存成功的时候清除更改记录
	 */
	private boolean clearModifyOnSave;

	/**
	 * 跳转到此页
	 */
	public static void launch(Activity fromActivity, DwgFile dwgFile, boolean enableEdit) {
		Intent intent = new Intent(fromActivity, DwgOpenUploadActivity.class);
		Bundle bundle = new Bundle();
		// putSerializable requires DwgFile to be Serializable for it to travel in the bundle.
		bundle.putSerializable("key_dwgfile", dwgFile);
		bundle.putBoolean("enable_edit", enableEdit);
		intent.putExtras(bundle);
		fromActivity.startActivity(intent);
	}

	@Override
	protected boolean shouldRegisterEventBus() {
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent == null) {
			return;
		}
		// Only an intent with a nonzero "processOnNewIntent" extra counts as a return from adding
		// a form; any other new intent changes nothing here.
		int backToDwgOpen = intent.getIntExtra("processOnNewIntent", 0);
		if (backToDwgOpen == 0) {
			return;
		}

		//刚添加的校审单数据保存到 processInfoMap中
		String processId = intent.getStringExtra("processId");
		String processName = intent.getStringExtra("processName");
		// The form is pinned at the currently selected dwgPoint and keyed by its id, so a repeated
		// id replaces the earlier entry instead of adding one.
		DwgProcessInfo dwgProcessInfo = new DwgProcessInfo();
		dwgProcessInfo.formId = processId;
		dwgProcessInfo.formName = processName;
		dwgProcessInfo.xaxis = dwgPoint.x;
		dwgProcessInfo.yaxis = dwgPoint.y;
		dwgProcessInfo.zaxis = dwgPoint.z;
		processInfoMap.put(processId, dwgProcessInfo);
		MakerPushpin pushpin = new MakerPushpin();
		pushpin.unique = processId;
		// The label is numbered from the map size after the insert, e.g. a third form gets
		// formatMarkerText(3). These markers cannot be moved and use shapeType 1, while
		// proofreading markers use shapeType 0 and can be moved.
		pushpin.text = surfaceView.formatMarkerText(processInfoMap.size());
		pushpin.type = 2;
		pushpin.textRgb = new int[]{255, 255, 255};
		pushpin.makerRgb = new int[]{92, 88, 249};
		pushpin.enableMoved = false;
		pushpin.shapeType = 1;
		surfaceView.insertTempMarker(dwgPoint.x, dwgPoint.y, dwgPoint.z, true, false, true, pushpin);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 101) {//新增校对
			// When data is null the entry is stored under the empty id "".
			String coId = "";
			String coMarkerId = "";
			if (data != null) {
				coId = data.getStringExtra("coId");
				coMarkerId = data.getStringExtra("coMarkerId");
			}
			DwgCoInfo dwgCoInfo = new DwgCoInfo();
			dwgCoInfo.coid = coId;
			dwgCoInfo.xaxis = dwgPoint.x;
			dwgCoInfo.yaxis = dwgPoint.y;
			dwgCoInfo.zaxis = dwgPoint.z;
			coInfoMap.put(coId, dwgCoInfo);
			MakerPushpin pushpin = new MakerPushpin();
			pushpin.unique = coId;
			pushpin.text = surfaceView.formatMarkerText(coInfoMap.size());
			pushpin.type = 2;
			pushpin.textRgb = new int[]{255, 255, 255};
			// The marker color comes from the cooperation identify map, looked up by coMarkerId as
			// an int. If the fetch fails or the map is empty, a fixed default color is used. If
			// the id has no entry, an empty color string goes to DrawingUtils.parseColor.
			GetCooperationIdentifyEvent event = GetCooperationIdentifyJob.fetchCooperationIdentify(false);
			//根据标记类型确定颜色
			if (!event.isSucc || event.identifyMap == null || event.identifyMap.isEmpty()) {
				pushpin.makerRgb = new int[]{92, 88, 249};
			} else {
				int identifyType = Integer.parseInt(coMarkerId);
				GetCooperationIdentifyEvent.PicMarker picMarker = event.identifyMap.get(identifyType);
				String color = picMarker != null ? picMarker.color : "";
				pushpin.makerRgb = DrawingUtils.parseColor(color);
			}
			pushpin.enableMoved = true;
			pushpin.shapeType = 0;
			surfaceView.insertTempMarker(dwgPoint.x, dwgPoint.y, dwgPoint.z, true, false, true, pushpin);
			loadCoList(true, false, false);
		} else if (resultCode == 102) {//回填校对
			// Result 102 reloads the list when the form was refreshed or edited, and removes the
			// selected marker when the form was deleted.
			if (data != null) {
				boolean coIsRefresh = data.getBooleanExtra("coIsRefresh", false);
				boolean coIsDeleted = data.getBooleanExtra("coIsDeleted", false);
				boolean coIsEdit = data.getBooleanExtra("coIsEdit", false);
				if (coIsRefresh || coIsEdit) {
					//刷新数据
					loadCoList(true, false, coIsEdit);
				}
				if (coIsDeleted) {
					//校对单已被删除，清除marker
					surfaceView.deleteCurSelectMarker(true);
					if (coMarkerEditView != null) {
						coMarkerEditView.hide();
						coMarkerEditView = null;
						// The list is reloaded here only if an edit view was open when the
						// deletion came back.
						loadCoList(false, false, false);
					}
				}
			}
		} else if (resultCode == 104) {//回填校审
			// Result 104 only removes the selected marker and closes the edit view; it does not
			// reload any list.
			if (data != null) {
				boolean processIsDeleted = data.getBooleanExtra("processIsDeleted", false);
				if (processIsDeleted) {
					//校审单已被删除，清除marker
					surfaceView.deleteCurSelectMarker(true);
					if (coMarkerEditView != null) {
						coMarkerEditView.hide();
						coMarkerEditView = null;
					}
				}
			}
		}
	}

	@Override
	protected void initView() {
		super.initView();

		//更新最后打开时间
		if (!fromCoBackcheck && !fromProcessBackcheck) {
			// The time is in epoch milliseconds and is not updated when the drawing was opened
			// from a backcheck screen.
			ProjDocDownloadMgr.Instance().updateLastOpenTime(new Date().getTime(), dwgFile.docId);
		}

		topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
			@Override
			public void onClick() {
				// If nothing is modified, the button is just hidden (-1). If both kinds changed,
				// positions are saved without hints and then the file is uploaded. If only markers
				// changed, only the file is uploaded. If only positions changed, they are saved
				// with hints. clearModifyOnSave lets a successful position save clear the change
				// record.
				if (!surfaceView.isModify()) {
					topBar.setThirdBtnUI(-1);
					return;
				}
				if (markerModified && pointModified) {
					//文件和坐标的数据同时发生修改
					clearModifyOnSave = true;
					setFullScreen(false);
					//上传文件
					loadDrawing();
				} else if (markerModified) {
					loadDrawing();
				} else if (pointModified) {
					//只更新了数据，则上传数据
					clearModifyOnSave = true;
					setFullScreen(true);
				}
			}
		});
	}

	/**
	 * 退出编辑状态并上传图纸文件
	 */
	private void loadDrawing() {
		// No upload happens while the surface is in LENGTH or AREA measuring mode; only a toast is
		// shown.
		if (surfaceView.getMode() == Mode.LENGTH || surfaceView.getMode() == Mode.AREA) {
			showToast("\u8bf7\u5148\u9000\u51fa\u6d4b\u91cf\u6a21\u5f0f\uff0c\u518d\u4fdd\u5b58\u56fe\u7eb8\uff01");
			return;
		}
		if (coMarkerEditView != null) {
			coMarkerEditView.hide();
			coMarkerEditView = null;
		}
		if (markerEditView != null) {
			markerEditView.hide();
			markerEditView = null;
		}
		editHintLayout.setVisibility(View.GONE);
		functionLayout.setVisibility(View.VISIBLE);
		// uploadType 0 with an update check, so a newer server copy leads to the conflict dialog
		// in the upload handler.
		uploadDwgFile(true, 0);
	}

	/**
	 * 保存校对标记的坐标
	 *
	 * @param isHint 是否显示进度及结果提示
	 */
	public void setFullScreen(boolean isHint) {

		// Returns before any job starts when there are no markers, so no result event arrives and
		// the flags stay as they are.
		final ArrayList<MakerPushpin> mMakerPushpins = surfaceView.getAllMakerPushpinAttr();
		if (mMakerPushpins == null || mMakerPushpins.isEmpty()) {
			return;
		}

		EditDwgCoPosLocaParam mParam = new EditDwgCoPosLocaParam();
		List<CoLocationInfo> coLocationInfos = new ArrayList<DwgRelevanceCoEvent.CoLocationInfo>();

		for (MakerPushpin mMakerPushpin : mMakerPushpins) {
			// Only markers whose unique id is in coInfoMap are sent, so process-form markers from
			// processInfoMap are left out. If none match, the job still runs with an empty list.
			if (null != mMakerPushpin && null != mMakerPushpin.dwgPoint && coInfoMap.containsKey(mMakerPushpin.unique)) {
				CoLocationInfo coLocationInfo = new CoLocationInfo(mMakerPushpin.unique,
						mMakerPushpin.dwgPoint.x, mMakerPushpin.dwgPoint.y, mMakerPushpin.dwgPoint.z);
				coLocationInfos.add(coLocationInfo);
			}
		}
		mParam.coLocationInfos = coLocationInfos;
		// isHint travels with the job and comes back in EditDwgCoPosLocaResult, where it decides
		// whether toasts are shown and whether the page may close.
		mParam.isHint = isHint;

		EditDwgCoPosLocationJob editDwgCoPosLocationJob = new EditDwgCoPosLocationJob(mParam);
		if (isHint) {
			startJobWithBusyIndicator(editDwgCoPosLocationJob, "\u6b63\u5728\u4fdd\u5b58\u56fe\u7eb8");
		} else {
			startJob(editDwgCoPosLocationJob);
		}

	}

	public void onEventMainThread(EditDwgCoPosLocaResult event) {
		dismissBusyIndicator();
		if (event.isSucc) {
			// The page closes only for a hinted save. In the combined path the position save is
			// silent, so closing is left to the upload result.
			if (clearModifyOnSave) {
				//更新坐标成功，清除更改记录
				clearModifyOnSave = false;
				surfaceView.clearModifyRecord();
			}
			pointModified = false;
			topBar.setThirdBtnUI(-1);
			if (event.isHint) {
				showToast("\u4fdd\u5b58\u6210\u529f");
				if (finishAfterSave) {
					finish();
					finishAfterSave = false;
				}
			}
		} else {
			if (event.isHint) {
				showToast("\u4fdd\u5b58\u5931\u8d25");
			}
		}
	}

	/**
	 * 上传图纸文件
	 *
	 * @param shouldCheckUpdate 是否检查更新
	 * @param uploadType        新增还是更新上传
	 */
	private void uploadDwgFile(boolean shouldCheckUpdate, int uploadType) {
		Param param = new Param();
		param.dwgFile = dwgFile;
		param.shouldCheckUpdate = true;
		param.surfaceView = surfaceView;
		param.uploadType = uploadType;
		// Without a file or a local file path, no job starts and no result event comes back.
		if (param.dwgFile == null || TextUtils.isEmpty(param.dwgFile.filePath)) {
			return;
		}
		param.shouldCheckUpdate = shouldCheckUpdate;
		startJobWithBusyIndicator(new UploadDwgFileJob(param), "\u6b63\u5728\u4fdd\u5b58\u56fe\u7eb8", null);
	}

	public void onEventMainThread(UploadDwgFileEvent event) {
		dismissBusyIndicator();
		if (event.isSucc) {
			markerModified = false;
			showToast("\u4e0a\u4f20\u6210\u529f");
			// The server's new document id, uuid, md5 and path replace the old ones, so the next
			// upload targets the uploaded copy.
			dwgFile.docId = event.docID;
			dwgFile.uuid = event.uuid;
			dwgFile.md5 = event.md5;
			dwgFile.filePath = event.filePath;
			topBar.setThirdBtnUI(-1);
			hasUploaded = true;
			surfaceView.clearModifyRecord();
			// Marks the document list as needing a refresh after this upload.
			AppState.getInstance().needRefreshDocList = true;
			if (finishAfterSave) {
				finish();
				finishAfterSave = false;
			}
		} else {
			if (!TextUtils.isEmpty(event.errMsg)) {
				showToast(event.errMsg);
			}
			// The save button stays visible while the local drawing still has unsaved changes.
			if (!event.localHasModify) {
				topBar.setThirdBtnUI(-1);
			}
			// On a server-side newer version, one button overwrites it with uploadType 0 and the
			// other uploads a separate copy with uploadType 1. Both skip the update check so the
			// conflict does not come back.
			if (event.serverHasUpdate) {
				new AlertDialog.Builder(this).setTitle("\u63d0\u793a")
						.setMessage("\u670d\u52a1\u5668\u5b58\u5728\u8be5\u6587\u4ef6\u7684\u6700\u65b0\u7248\u672c")
						.setNegativeButton("\u8986\u76d6", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								uploadDwgFile(false, 0);
							}
						})
						.setPositiveButton("\u53e6\u5b58\u4e3a", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								uploadDwgFile(false, 1);
							}
						})
						.show();
			}
		}
	}

	@Override
	protected void refreshSaveState(final boolean enabled) {
		super.refreshSaveState(enabled);
		// runOnUiThread lets this be called from any thread, since the top bar must be changed on
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (enabled) {
					topBar.setThirdBtnUI(R.drawable.topbar_complete_selector);
				} else {
					topBar.setThirdBtnUI(-1);
				}
			}
		});
	}

	@Override
	protected void showExitConfirm() {
		// The negative button closes without saving. The positive button sets finishAfterSave and
		// then branches like the save button, but does not set clearModifyOnSave. If nothing is
		// modified, the dialog just closes and the page stays open.
		new AlertDialog.Builder(this).setTitle("\u63d0\u793a")
				.setMessage("\u56fe\u7eb8\u5df2\u4fee\u6539\uff0c\u662f\u5426\u4fdd\u5b58\uff1f")
				.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setPositiveButton("\u4fdd\u5b58", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (surfaceView.isModify()) {
							finishAfterSave = true;
							if (markerModified && pointModified) {
								setFullScreen(false);
								loadDrawing();
							} else if (markerModified) {
								loadDrawing();
							} else if (pointModified) {
								setFullScreen(true);
							}
						}
					}
				})
				.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (hasUploaded) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("dwg_file_update_notify"));
		}
	}
}
