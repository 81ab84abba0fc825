/*
 * Lets the user mark a component state as finished with an end date, with hour and minute when the
 * toggle is on, and submits it through EditCompStateJob. The entertype extra picks how the
 * components are identified: 0 by compname search parameters, 1 by a list of floor handles, 2 by
 * the floor, handle and ppid of a QR code; other values submit nothing. Dates picked in the dialog
 * must pass isValidEndTime before they replace endTime, and buildStateParams writes the final end
 * date into the passed state life. The job's EditCompStateEvent arrives on the main thread and
 * leads back to CompInformationActivity, and onDestroy hands the outcome and the open and close
 * times to ModelStateLog.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.EditCompStateEvent;
import com.selroria.bimview4phone.events.EditCompStateEvent.CompStateParam;
import com.selroria.bimview4phone.events.GetCompStateEvent;
import com.selroria.bimview4phone.jobs.EditCompStateJob;
import com.selroria.bimview4phone.logaspectj.ModelStateLog;
import com.selroria.bimview4phone.ui.fragment.CompStateFragment;
import com.selroria.bimview4phone.ui.qrcode.QrCodeInfo;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mylubancommon.events.Common.CompnameResultParam;
import com.selroria.mylubancommon.events.Common.FloorHandle;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.date.DateSelectDialog;
import com.selroria.mylubancommon.ui.view.date.WheelMainFragment;
import com.selroria.mylubancommon.util.DateUtils;
import com.path.android.jobqueue.CancelResult;
import com.path.android.jobqueue.TagConstraint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class StateFinishActivity extends MyLubanBaseActivity {

	private List<FloorHandle> floorHandles = new ArrayList<FloorHandle>();
	/**
	 * Outcome given to the log in onDestroy; it starts true, so leaving without submitting logs as
	 * success, and only a failed result event sets it false.
	 */
	private boolean isSucc = true;
	private CompnameResultParam compnameParam;
	private Integer ppid;
	private String stateKey;
	private QrCodeInfo qrCodeInfo;
	private TopBar topBar;
	private TextView dateText;
	private ImageButton submitButton;
	/**
	 * -1 when the extra is absent, which makes submitState build no job.
	 */
	private int enterType;
	/**
	 * The caller's time extra, fixed for the screen; timeChecked follows the toggle, and when the
	 * two differ submitState passes 2 instead of 1 to the job.
	 */
	private boolean showTime;
	private boolean timeChecked;
	private ToggleButton toggleButton;
	/**
	 * End of the current day, sent when the toggle is off and the user never picked a date.
	 */
	private long defaultEndTime;
	/**
	 * Starts at the moment the screen opens and is replaced only by a pick that passes
	 * isValidEndTime.
	 */
	private long endTime;
	private long startOpenTime;
	private long finishOpenTime;
	private GetCompStateEvent.CompStateLife stateLife;
	/**
	 * Start of the state from the passed state life; -1 here skips the start-before-end check.
	 */
	private long startDate;
	private boolean endDateChanged;

	@Override
	protected void bindView() {
		isEdit = true;
		topBar = (TopBar) getViewById(R.id.topbar_finish_state);
		dateText = (TextView) getViewById(R.id.tv_finish_date);
		submitButton = (ImageButton) getViewById(R.id.cbtn_submit).findViewById(R.id.ibtn_self);
		toggleButton = (ToggleButton) getViewById(R.id.finish_toggle_btn);
	}

	@Override
	protected void initView() {

		initTopBar();

		showTime = getIntent().getBooleanExtra("time", false);
		timeChecked = showTime;
		startOpenTime = TimeUtil.getCurrentTime();
		endTime = DateUtils.parseDateTime(TimeUtil.getCurrentDateTime());
		defaultEndTime = DateUtils.parseDateTime(TimeUtil.getCurrentDate() + " 23:59:59");
		// The text starts filled with the current time, so checkDateSelected passes even if the
		// dialog is never opened.
		dateText.setText(DateUtils.formatTimeMillis(TimeUtil.getCurrentTime(), showTime));

		// Runs before the toggle's listener is set below, so setChecked(showTime) inside it does
		// not fire the listener and reformat the date text.
		loadIntentData();

		dateText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The dialog opens at the current endTime, and its hour and minute wheels show
				// only while the toggle is on.
				new DateSelectDialog.Builder(getSupportFragmentManager())
						.setShowType(DateSelectDialog.ShowType.DAY)
						.setInit(true).setStartStamp(endTime)
						.setCancelable(true)
						.setShowHm(toggleButton.isChecked())
						.setListener(new DateSelectDialog.DateSelectListener() {

							@Override
							public void onDateSelected(WheelMainFragment.DateType type,
							                           String date, long startStamp, long endStamp) {
								// Turns the dialog text into the form parseDateTime reads: the
								// year and month marks become hyphens, the day mark a space, the
								// hour mark a colon, and the minute mark is dropped.
								String tempDate = date
										.replace("年", "-")
										.replace("月", "-")
										.replace("日", " ")
										.replace("时", ":")
										.replace("分", "");
								long temp;

								// A date ending in the day mark keeps its trailing space, so
								// appending 23:59:59 gives the end of that day; with time shown
								// only the seconds are added.
								if (!toggleButton.isChecked()) {
									temp = DateUtils.parseDateTime(tempDate + "23:59:59");
								} else {
									temp = DateUtils.parseDateTime(tempDate + ":00");
								}

								// A rejected pick leaves endTime, the text and endDateChanged
								// unchanged; isValidEndTime already showed the reason.
								if (isValidEndTime(temp)) {
									endTime = temp;
									dateText.setText(DateUtils.formatTimeMillisCn(endTime, toggleButton.isChecked()));
									endDateChanged = true;
								}
							}

							@Override
							public void onDismissed() {
							}
						}).build();

			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitState();
			}
		});

		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				// Only reformats the same endTime with or without hour and minute; endTime itself
				// is not changed.
				timeChecked = checked;
				dateText.setText(DateUtils.formatTimeMillisCn(endTime, checked));
			}
		});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_state_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Logs on every destroy, submitted or not; toggleButton is still referenced after
		// super.onDestroy, so its last state goes into the log.
		finishOpenTime = TimeUtil.getCurrentTime();
		collectLog(isSucc, ppid, finishOpenTime, startOpenTime,
				toggleButton.isChecked());
	}

	private void loadIntentData() {
		ppid = getIntent().getIntExtra("ppid_extra", -1);
		stateKey = getIntent().getStringExtra("statekey");
		compnameParam = (CompnameResultParam) getIntent().getSerializableExtra("compname");
		floorHandles = (List<FloorHandle>) getIntent().getSerializableExtra("handle");
		qrCodeInfo = (QrCodeInfo) getIntent().getSerializableExtra("qrcode");
		enterType = getIntent().getIntExtra("entertype", -1);

		// The statelife extra is required: its startDate is read right away, so a missing extra
		// throws here.
		stateLife = (GetCompStateEvent.CompStateLife) getIntent().getSerializableExtra("statelife");
		startDate = stateLife.startDate;

		toggleButton.setChecked(showTime);
	}

	private void submitState() {
		EditCompStateJob editJob = null;
		// Each branch builds its update parameter around the same single state update from
		// buildStateParams; the job gets timeChecked and then 2 when the toggle differs from the
		// caller's time extra, else 1.
		switch (enterType) {
			case 0:
				EditCompStateEvent.CompStateByCompnameUpdateParam byCompnameUpdateParam = new EditCompStateEvent.CompStateByCompnameUpdateParam();
				// Copies the caller's compname search parameters; this branch takes ppid from
				// them, not from the ppid extra.
				byCompnameUpdateParam.floorCompnames = compnameParam.floorCompnames;
				byCompnameUpdateParam.projType = compnameParam.projType;
				byCompnameUpdateParam.ppid = compnameParam.ppid;
				byCompnameUpdateParam.searchKey = compnameParam.searchKey;
				byCompnameUpdateParam.groups = compnameParam.groups;
				byCompnameUpdateParam.stateUpdate = buildStateParams();
				byCompnameUpdateParam.delStateKeys = null;
				editJob = new EditCompStateJob(byCompnameUpdateParam, timeChecked, showTime != timeChecked ? 2 : 1, false);
				break;

			case 1:
				EditCompStateEvent.CompStateByHandleUpdateParam byHandleUpdateParam = new EditCompStateEvent.CompStateByHandleUpdateParam();
				byHandleUpdateParam.handles = floorHandles;
				byHandleUpdateParam.stateUpdate = buildStateParams();
				byHandleUpdateParam.ppid = ppid;
				editJob = new EditCompStateJob(byHandleUpdateParam, timeChecked, showTime != timeChecked ? 2 : 1, false);
				break;

			case 2:
				String qrFloor=qrCodeInfo.floor;
				String qrHandle=qrCodeInfo.handle;
				// The QR ppid is text; parseInt throws NumberFormatException for non-numeric text,
				// before any job is built.
				Integer qrppid=Integer.parseInt(qrCodeInfo.ppid);

				FloorHandle fh = new FloorHandle(qrFloor,qrHandle);
				// Replaces the field with a one-element list so the update targets only the
				// scanned component.
				floorHandles = new ArrayList<FloorHandle>();
				floorHandles.add(fh);
				EditCompStateEvent.CompStateByHandleUpdateParam byQRCodeUpdateParam = new EditCompStateEvent.CompStateByHandleUpdateParam();
				byQRCodeUpdateParam.handles = floorHandles;
				byQRCodeUpdateParam.stateUpdate = buildStateParams();
				byQRCodeUpdateParam.ppid = qrppid;
				editJob =new EditCompStateJob(byQRCodeUpdateParam, timeChecked, showTime != timeChecked? 2 : 1, false);
				break;

			default:
				break;
		}

		if (editJob != null) {
			startEditJob(editJob);
		}
	}

	/**
	 * Returns a one-element list; stateKey comes from the intent and type 2 is fixed for this
	 * screen.
	 */
	private List<CompStateParam> buildStateParams() {
		CompStateParam stateParam = new CompStateParam();
		stateParam.stateKey = stateKey;
		stateParam.type = 2;

		// The end date is endTime when time is shown or the user picked a date, otherwise the end
		// of today; with the toggle off and no pick, defaultEndTime is sent even though endTime
		// holds the opening moment. The caller's stateLife object itself is changed, and that same
		// object is sent as stateDate.
		stateLife.endDate = toggleButton.isChecked() || endDateChanged ? endTime : defaultEndTime;

		stateParam.stateDate = stateLife;

		List<CompStateParam> stateParams = new ArrayList<CompStateParam>();
		stateParams.add(stateParam);

		return stateParams;
	}

	/**
	 * Starts the job before showing the indicator. Cancelling the indicator sets isSucc true and,
	 * unless the job already reports cancelled, cancels in the background every job carrying this
	 * job's tag.
	 */
	private void startEditJob(final EditCompStateJob job) {
		boolean isEffective = checkDateSelected();
		if (isEffective) {
			startJob(job);
			showBusyIndicator("正在完成...", new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isSucc = true;
					if (!job.isCancelled()) {
						AppContext.getJobManager().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
							@Override
							public void onCancelled(CancelResult cancelResult) {
							}
						}, TagConstraint.ALL, job.getTag());
					}
				}
			});
		}
	}

	/**
	 * Success rebuilds the state params from the current fields and passes the finished state back
	 * to CompInformationActivity, started with FLAG_ACTIVITY_CLEAR_TOP. Error code 1000 uses a
	 * fallback message when the server's is empty, drops the cached state nodes for this project
	 * and returns there with state_error. Other unhandled errors only show the message and keep
	 * this screen open.
	 */
	public void onEventMainThread(final EditCompStateEvent event) {
		dismissBusyIndicator();
		if (event.isSucc) {
			isSucc = true;
			showToast("完成该状态!");
			Intent intent = new Intent(StateFinishActivity.this, CompInformationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("update", true);
			intent.putExtra("key_extra", "finish_state_succ");
			intent.putExtra("editstate", (Serializable) buildStateParams().get(0));
			intent.putExtra("isFinishState", true);
			intent.putExtra("is_show_time", timeChecked);
			StateFinishActivity.this.startActivity(intent);
			StateFinishActivity.this.finish();
		} else {
			isSucc = false;
			Intent intent = new Intent(StateFinishActivity.this, CompInformationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (!event.isExceptionHandled) {
				String msg = event.errMsg;
				if (event.errCode == 1000) {
					if (event.errMsg != null && !event.errMsg.isEmpty()) {
						msg = event.errMsg;
					} else {
						msg = "当前工程没有状态信息！\n请先在BE中进行相关设置";
					}
					// The cache is keyed by the ppid as text.
					CompStateFragment.projStateNodes.remove(ppid + "");
					intent.putExtra("state_error", true);
					StateFinishActivity.this.startActivity(intent);
					StateFinishActivity.this.finish();
				}

				if (msg != null) {
					showToast(msg);
				}
			}
		}
	}

	@Override
	protected boolean shouldRegisterEventBus() {
		return true;
	}

	/**
	 * Only an empty date text fails, and initView fills it, so in the normal flow this check
	 * passes.
	 */
	private boolean checkDateSelected() {
		boolean isSelected = true;
		String startDateStr = dateText.getText().toString();
		if (startDateStr.equals("")) {
			isSelected = false;
			showToast("请选择完成时间!");
		}

		return isSelected;
	}

	/**
	 * The upper bound follows the toggle: the end of today without time, the current moment with
	 * time; with time shown, a pick one minute ahead fails. Picks before the fixed lower bound
	 * fail, as does a start date later than the pick unless either value is -1.
	 */
	private boolean isValidEndTime(long endTime) {
		long nowDate;
		if (!toggleButton.isChecked()) {
			nowDate = DateUtils.parseDateTime(TimeUtil.getCurrentDate() + " 23:59:59");
		} else {
			nowDate = DateUtils.parseDateTime(TimeUtil.getCurrentDateTime());
		}

		if (endTime < TimeUtil.parseDate("1971-01-01")) {
			showToast("选择的时间不能早于1970年！");
			return false;
		} else if (endTime > nowDate) {
			showToast("选择的时间不能大于今天！");
			return false;
		} else if (endTime != -1 && startDate != -1 && startDate > endTime) {
			showToast("结束时间不能小于开始时间！");
			return false;
		}

		return true;
	}

	private void initTopBar() {
		topBar.init(R.drawable.topbar_back_selector, -1, -1, "完成状态", R.drawable.topbar_bg2);
		topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {

			@Override
			public void onClick() {
				finish();
			}
		});
	}

	// Hands the finish-state statistics over to the logging aspect
	private void collectLog(boolean isSucc, int ppid, long finishOpenTime, long startOpenTime, boolean toMinutes) {
		// Builds a JoinPoint for this call with each argument boxed and passes it with the raw
		// values to the ModelStateLog instance. The Integer ppid field is unboxed by the caller
		// and holds -1 when the extra is absent.
		JoinPoint joinPoint = Factory.makeJP(collectLogStaticPart, this, this,
				new Object[] { Conversions.booleanObject(isSucc), Conversions.intObject(ppid),
						Conversions.longObject(finishOpenTime), Conversions.longObject(startOpenTime),
						Conversions.booleanObject(toMinutes) });
		ModelStateLog.getInstance().logCompFinish(joinPoint, isSucc, ppid, finishOpenTime, startOpenTime, toMinutes);
	}

	/**
	 * Called once from the static block when the class loads, so collectLogStaticPart is set
	 * before any collectLog call; it describes collectLog as a method execution with its parameter
	 * types, names and return type.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("StateFinishActivity.java", StateFinishActivity.class);
		collectLogStaticPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.StateFinishActivity",
						"boolean:int:long:long:boolean", "isSucc:ppid:finishOpenTime:startOpenTime:toMinutes", "", "void"), 339);
	}
	private static JoinPoint.StaticPart collectLogStaticPart;
	static {
		initJoinPoints();
	}
}
