/*
 * Collects a progress photo upload for a project, covering location, description, node type, date
 * and attachments, into one UploadProgressPhotoLocalParam that text watchers, intents and events
 * fill step by step. On start it fetches nodes and takes the first node as the default type; a
 * pick from SelectNodeActivity (result 101) replaces it. Confirm validates the parameter and sends
 * an UploadProgressPhotoJob, and a successful result raises refresh flags in AppState and
 * finishes. NodeCache is cleared when the screen is destroyed.
 */
package com.selroria.libboss.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.selroria.libboss.cache.NodeCache;
import com.selroria.libboss.events.NodeEvent;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.libboss.job.GetNodeJob;
import com.selroria.libboss.job.UploadProgressPhotoJob;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.ui.view.date.WheelMainFragment;

import java.util.ArrayList;

/**
 * 上传进度照片
 */

public class UploadProgressPhotoActivity extends ProgressPhotoBaseActivity {

	/**
	 * Created in bindView, so it exists before initContent and handleCustomBack read it.
	 */
	private ProgressEntity.UploadProgressPhotoLocalParam localParam;

	@Override
	protected boolean shouldRegisterEventBus() {
		return true;
	}

	@Override
	protected String getTitleText() {
		return "上传进度照片";
	}

	/**
	 * Returns true, after showing a discard prompt, only when location, description or attachments
	 * hold data; otherwise returns false.
	 */
	@Override
	protected boolean handleCustomBack() {
		boolean b = false;
		if (!TextUtils.isEmpty(localParam.location) || !TextUtils.isEmpty(localParam.photoDesc)
			|| null != photoView.getAttachment() && !photoView.getAttachment().isEmpty()) {
			b = true;
			new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("本次内容未保存，放弃并退出？")
				.setPositiveButton("放弃", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton("取消", null)
				.show()
				.setCanceledOnTouchOutside(true);
		}
		return b;
	}

	@Override
	protected void bindView() {
		super.bindView();
		localParam = new ProgressEntity.UploadProgressPhotoLocalParam();
		localParam.deptId = getIntent().getStringExtra("deptId");
		// The long extra is cast to int, and a missing extra gives 0, which validateInput treats
		// as no project chosen.
		localParam.ppid = (int) getIntent().getLongExtra("ppid", 0);
		tvProject.setText(getIntent().getStringExtra("projName"));
	}

	@Override
	protected void initContent() {
		//确认
		tvConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateInput()) {
					// validateInput has already ensured the attachment list is non-null and
					// non-empty.
					localParam.attachments = (ArrayList) photoView.getAttachment();
					startJobWithBusyIndicator(new UploadProgressPhotoJob(localParam), "正在上传...");
				}
			}
		});

		//位置
		edtLocation.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the parameter in step with every edit, so validation and the back check
				// read fields instead of views.
				localParam.location = s.toString();
			}
		});

		//说明
		edtDesc.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				localParam.photoDesc = s.toString();
			}
		});

		//项目
		tvProject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final IBimService service = ServiceLocator.getBimService();
				if(null != service){
					// Nothing happens if no BIM service is registered; the chosen project comes
					// back through onNewIntent.
					service.openSelectProject(1, 4, localParam.deptId);
				}
			}
		});

		//时间
		localParam.photoDate = DateUtils.startOfToday();
		tvType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opened with request code 100; the pick returns through onActivityResult.
				SelectNodeActivity.start(UploadProgressPhotoActivity.this, localParam.deptId);
			}
		});
		// The date starts as the beginning of today until the user picks another.
		tvTime.setText(DateUtils.formatTimeMillis(localParam.photoDate, false));

		// Preloads nodes so GetNodeResult can fill in a default node type.
		startJob(new GetNodeJob(new NodeEvent.ReqGetNodeParam(localParam.deptId)));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// The project picker result lands here and replaces ppid, falling back to 0 when the
			// extra is missing.
			localParam.ppid = (int) intent.getLongExtra("ppid", 0);
		}
	}

	@Override
	public void onDateSelected(WheelMainFragment.DateType dateType, String strDate, long startStamp, long endStamp) {
		// Compares the picked start stamp with now: today's start is in the past and is accepted,
		// while tomorrow's start is rejected.
		if (startStamp > System.currentTimeMillis()) {
			showToast("不能选择今天之后的时间");
		} else {
			localParam.photoDate = startStamp;
			tvTime.setText(DateUtils.formatTimeMillis(startStamp, false));
		}
	}

	/**
	 * Checks in order: parameter and department, then project, then location, node and
	 * attachments; the first failure shows its toast, and true is returned only when all pass.
	 */
	private boolean validateInput() {
		boolean ret = false;
		if (localParam != null && !TextUtils.isEmpty(localParam.deptId)) {
			if (localParam.ppid == 0) {
				showToast("请先选择一个工程");
			} else if (TextUtils.isEmpty(localParam.location) || TextUtils.isEmpty(localParam.nodeId)
				|| null == photoView.getAttachment() || photoView.getAttachment().isEmpty()) {
				showToast("必填内容与附件不能为空");
			} else {
				ret = true;
			}
		} else {
			showToast("参数异常");
		}
		return ret;
	}

	public void onEventMainThread(ProgressEntity.UploadProgressPhotoResult event) {
		dismissBusyIndicator();
		if (event.isSucc) {
			showToast("上传成功");
			finish();
			// Flags read elsewhere so the timeline, mine and both type lists reload.
			AppState.getInstance().needRefreshTimeline = true;
			AppState.getInstance().needRefreshMine = true;
			AppState.getInstance().needRefreshType1 = true;
			AppState.getInstance().needRefreshType2 = true;
		} else if (!event.isExceptionHandled) {
			showToast(event.getErrMsg());
		}
	}

	/**
	 * Takes the first node only when the list is non-empty; an empty or failed result leaves the
	 * type unset.
	 */
	public void onEventMainThread(NodeEvent.GetNodeResult event) {
		if (event.isSucc && !event.nodeList.isEmpty()) {
			tvType.setText(event.nodeList.get(0).nodeTypeName);
			tvType.setTextColor(Color.parseColor("#333333"));
			localParam.nodeId = event.nodeList.get(0).nodeTypeId;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result 101 with data is accepted regardless of request code.
		if (resultCode == 101 && data != null) {
			NodeEvent.Node node = (NodeEvent.Node) data.getSerializableExtra("select_node");
			tvType.setText(node.nodeTypeName);
			tvType.setTextColor(Color.parseColor("#333333"));
			localParam.nodeId = node.nodeTypeId;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared NodeCache when this form goes away.
		NodeCache.getInstance().clearNodes();
	}
}
