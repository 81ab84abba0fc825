/*
 * Lets the user add a progress state to one or more model components, or edit an existing one, by
 * choosing a state, a start date and an optional end date. initView reads the intent extras before
 * setupByType fills the screen, so typeState, stateKey, stateLife and the minute toggle must be
 * set before any date is shown. The edit button builds an update parameter for one of three entry
 * sources, wraps it in an EditCompStateJob and submits it after validateForm passes. The job's
 * EditCompStateEvent comes back through onEventMainThread, which on success returns to
 * CompInformationActivity. Usage is logged through collectLog when the minute toggle changes and
 * when the screen is destroyed.
 */
package com.selroria.bimview4phone.ui.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.logaspectj.ModelStateLog;
import com.selroria.bimview4phone.events.EditCompStateEvent;
import com.selroria.bimview4phone.events.GetCompStateEvent;
import com.selroria.bimview4phone.events.GetProjStateEvent;
import com.selroria.bimview4phone.jobs.EditCompStateJob;
import com.selroria.bimview4phone.ui.fragment.CompStateFragment;
import com.selroria.bimview4phone.ui.qrcode.QrCodeInfo;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.ProjectLogService;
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

public class EditStateActivity extends MyLubanBaseActivity {
    /**
     * Static descriptor of collectLog, built once by initJoinPoint from the static initializer and
     * reused for every JoinPoint handed to ModelStateLog.
     */
    private static JoinPoint.StaticPart collectLogJoinPoint;
    /**
     * Compared with typeState to pick titles, messages and log labels, and sent as
     * CompStateParam.type.
     */
    public static int TYPE_ADD = 1;
    public static int TYPE_EDIT = 2;
    private TopBar topBar;
    private TextView currentStateText;
    private ImageView stateColorView;
    private TextView startDateText;
    private TextView endDateText;
    private RelativeLayout selectStateLayout;
    private LinearLayout currentStateLayout;
    private ImageButton editButton;
    private TextView currentOrSelectStateText;
    /**
     * Key of the state to save; in add mode it keeps the intent's value until a state is picked in
     * SelectStateActivity.
     */
    private String stateKey;
    private GetCompStateEvent.CompStateLife stateLife;
    private Integer ppid;
    private Common.CompnameResultParam compnameResult;
    private List<Common.FloorHandle> floorHandles = new ArrayList();
    private QrCodeInfo qrCodeResult;
    /**
     * Chooses how the edit button addresses components: 0 by the name search in compnameResult, 1
     * by floorHandles, 2 by the single handle in qrCodeResult. It is -1 when the extra is absent,
     * and the button then does nothing.
     */
    private int entryType;
    /**
     * Set when the server reports error code 1000; back navigation then opens
     * CompInformationActivity with state_error before finishing.
     */
    private boolean stateError;
    private ToggleButton timeToggle;
    private ToggleButton endDateToggle;
    /**
     * Minute-precision flag as it was on entry; comparing it with timeEnabled gives timeChangeType
     * 1 when unchanged and 2 when changed.
     */
    private boolean originalTimeEnabled;
    private boolean timeEnabled;
    /**
     * Dates loaded from stateLife in edit mode; validateForm compares startDate, endDate and
     * stateKey against these and originalStateKey to detect a change.
     */
    private long originalStartDate;
    private long originalEndDate;
    /**
     * Set once a date is picked, so buildStateParams uses the picked value instead of the default
     * even with minute precision off.
     */
    private boolean startDateChanged;
    private boolean endDateChanged;
    /**
     * Fallback dates used by buildStateParams when minute precision is off and the date was not
     * picked; in add mode the start default is today's midnight while startDate holds the current
     * time.
     */
    private long defaultStartDate;
    private long defaultEndDate;
    private String originalStateKey;
    /**
     * Dates that will be saved, in epoch milliseconds; an endDate of -1 means the state has not
     * ended.
     */
    private long startDate;
    private long endDate;
    private int typeState = -1;
    /**
     * Pending picker values checked by validateTimeRange; -1 means no value, and a rejected pick
     * restores the previous value.
     */
    private long selectedStartMillis = -1;
    private long selectedEndMillis = -1;
    /**
     * Whether start, end or state key differ from the originals; computed in validateForm and
     * passed on success as timeIsChange.
     */
    private boolean timeChanged;
    /**
     * Outcome reported by the log written on destroy; stays true unless an EditCompStateEvent
     * reports failure.
     */
    private boolean operationSucc = true;
    /**
     * Timestamps bracketing the screen's life, both passed to the log written on destroy.
     */
    private long openTime;
    private long finishTime;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_edit_state);
    }

    @Override
    protected void bindView() {
        topBar = (TopBar) getViewById(R.id.topbar_edit_state);
        currentStateText = (TextView) getViewById(R.id.tv_current_state);
        stateColorView = (ImageView) getViewById(R.id.iv_state_color);
        startDateText = (TextView) getViewById(R.id.tv_start_date);
        endDateText = (TextView) getViewById(R.id.tv_end_date);
        selectStateLayout = (RelativeLayout) getViewById(R.id.rlly_select_state);
        currentStateLayout = (LinearLayout) getViewById(R.id.lnly_current_state);
        // The button is the inner ibtn_self view of the cbtn_edit compound control.
        editButton = ((ImageButton) getViewById(R.id.cbtn_edit).findViewById(R.id.ibtn_self));
        currentOrSelectStateText = (TextView) getViewById(R.id.tv_current_or_select_state);
        timeToggle = (ToggleButton) getViewById(R.id.toggle_btn);
        endDateToggle = (ToggleButton) getViewById(R.id.tb_end_date);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initView() {
        // Taken first so the logged duration covers the whole stay on this screen.
        openTime = TimeUtil.getCurrentTime();

        stateError = false;
        // Must run before setupByType, which reads stateKey, stateLife and the toggle state loaded
        // here. The toggle is set before its listener is attached below, so its initial value is
        // not logged.
        readIntentExtras();
        setupByType(typeState);

        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker();
            }
        });

        // Turning the end toggle off clears every end value to -1 and marks the end as changed, so
        // buildStateParams sends -1 (no end) even with minute precision off. The toggle is made
        // unclickable, so it can only be turned back on through the picker.
        endDateToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    endDateText.setText("未结束");
                    endDateToggle.setClickable(false);
                    endDate = -1L;
                    selectedEndMillis = -1L;
                    defaultEndDate = -1L;
                    endDateChanged = true;
                } else {
                    endDateToggle.setClickable(true);
                }
            }
        });
        // While the toggle is off, a touch opens the end picker and is consumed, so the toggle
        // never switches itself on; a valid pick checks it in showEndDatePicker.
        endDateToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && !endDateToggle.isChecked()) {
                    showEndDatePicker();
                    return true;
                }
                return false;
            }
        });
        // Tapping the end text changes the end date only once an end exists; before that, the
        // toggle's touch handler is the way in.
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (endDateToggle.isChecked()) {
                    showEndDatePicker();
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int timeChangeType;

                // Each branch builds a different parameter but the same job. timeChangeType is 1
                // if the minute flag is unchanged and 2 otherwise, and the last argument is true
                // only when start, end and state key all equal the originals. buildStateParams
                // runs before that check and writes back the dates it resolved, so the comparison
                // sees the dates that will be sent.
                switch (entryType) {
                    //按构件名构建参数
                    case 0: {
                        EditCompStateEvent.CompStateByCompnameUpdateParam editParam = new EditCompStateEvent.CompStateByCompnameUpdateParam();
                        editParam.floorCompnames = compnameResult.floorCompnames;
                        editParam.projType = compnameResult.projType;
                        editParam.ppid = compnameResult.ppid;
                        editParam.searchKey = compnameResult.searchKey;
                        editParam.groups = compnameResult.groups;
                        editParam.stateUpdate = buildStateParams();
                        // Set to null explicitly, so this update removes no state keys.
                        editParam.delStateKeys = null;

                        timeChangeType = originalTimeEnabled == timeEnabled ? 1 : 2;
                        EditCompStateJob job = new EditCompStateJob(
                                editParam, timeEnabled, timeChangeType, !(startDate != originalStartDate || endDate != originalEndDate || !stateKey.equals(originalStateKey)));

                        // 提交 Job
                        submitJob(job, typeState);

                    }
                    break;
                    //按构件句柄构建参数
                    case 1: {
                        EditCompStateEvent.CompStateByHandleUpdateParam editParam = new EditCompStateEvent.CompStateByHandleUpdateParam();
                        editParam.ppid = ppid;
                        editParam.handles = floorHandles;
                        editParam.stateUpdate = buildStateParams();

                        timeChangeType = originalTimeEnabled == timeEnabled ? 1 : 2;
                        EditCompStateJob job = new EditCompStateJob(
                                editParam, timeEnabled, timeChangeType, !(startDate != originalStartDate || endDate != originalEndDate || !stateKey.equals(originalStateKey)));

                        // 提交 Job
                        submitJob(job, typeState);

                    }
                    break;
                    //构建二维码编辑参数
                    case 2: {
                        // A QR scan names a single component, so its floor and handle replace
                        // floorHandles with a one-element list.
                        String componentId = qrCodeResult.handle;
                        String floorId = qrCodeResult.floor;
                        Common.FloorHandle floorHandle = new Common.FloorHandle(floorId, componentId);

                        floorHandles = new ArrayList<>();
                        floorHandles.add(floorHandle);

                        EditCompStateEvent.CompStateByHandleUpdateParam editParam = new EditCompStateEvent.CompStateByHandleUpdateParam();
                        editParam.ppid = ppid;
                        editParam.handles = floorHandles;
                        editParam.stateUpdate = buildStateParams();

                        timeChangeType = originalTimeEnabled == timeEnabled ? 1 : 2;
                        EditCompStateJob job = new EditCompStateJob(
                                editParam, timeEnabled, timeChangeType, !(startDate != originalStartDate || endDate != originalEndDate || !stateKey.equals(originalStateKey)));

                        // 提交 Job
                        submitJob(job, typeState);

                    }
                    break;
                }
            }
        });

        // Each switch of minute precision is logged with -1 times, then both dates are redisplayed
        // at the new precision; an end of -1 keeps its not-ended text.
        timeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //模型状态日志分钟开关采集
                collectLog(ProjectLogService.OperationType.MINITE_ON_OFF.getLabel(), false, ppid, -1, -1, false);
                timeEnabled = isChecked;
                startDateText.setText(DateUtils.formatTimeMillis(startDate, timeEnabled));
                if (endDate != -1) {
                    endDateText.setText(DateUtils.formatTimeMillis(endDate, timeEnabled));
                }
            }
        });
    }

    /**
     * Opens a day picker seeded with the current start date, showing hours and minutes only in
     * minute mode.
     */
    private void showStartDatePicker() {
        new DateSelectDialog.Builder(getSupportFragmentManager())
                .setShowType(DateSelectDialog.ShowType.DAY)
                .setStartStamp(startDate)
                .setInit(true)
                .setShowHm(timeToggle.isChecked())
                .setListener(new DateSelectDialog.DateSelectListener() {
                    @Override
                    public void onDateSelected(WheelMainFragment.DateType type, String time, long st, long et) {
                        // Turns the picker's Chinese year, month, day, hour and minute markers
                        // into a "Y-M-D H:m" string. With minute mode off the text ends after the
                        // day's trailing space, so midnight is appended; with it on, the seconds
                        // are set to zero.
                        time = time.replace("年", "-").replace("月", "-").replace("日", " ").replace("时", ":").replace("分", "");
                        if (timeToggle.isChecked()) {
                            time += ":00";
                        } else {
                            time += "00:00:00";
                        }
                        // The new value is validated in place and the previous one restored if
                        // rejected, so a bad pick leaves startDate and the display unchanged.
                        long tempStartDate = selectedStartMillis;
                        selectedStartMillis = DateUtils.parseDateTime(time);
                        if (!validateTimeRange(1)) {
                            selectedStartMillis = tempStartDate;
                            return;
                        }
                        startDate = selectedStartMillis;
                        startDateText.setText(DateUtils.formatTimeMillis(startDate, timeToggle.isChecked()));
                        startDateChanged = true;
                    }

                    @Override
                    public void onDismissed() {
                    }
                })
                .build();
    }

    /**
     * Seeded with the current time when there is no end yet.
     */
    private void showEndDatePicker() {
        new DateSelectDialog.Builder(getSupportFragmentManager())
                .setShowType(DateSelectDialog.ShowType.DAY)
                .setStartStamp(endDate == -1 ? System.currentTimeMillis() : endDate)
                .setInit(true)
                .setShowHm(timeToggle.isChecked())
                .setListener(new DateSelectDialog.DateSelectListener() {
                    @Override
                    public void onDateSelected(WheelMainFragment.DateType type, String time, long st, long et) {
                        time = time.replace("年", "-").replace("月", "-").replace("日", " ").replace("时", ":").replace("分", "");
                        if (timeToggle.isChecked()) {
                            // End picks are padded to the last second of the chosen minute or day
                            // so the whole span is covered; validateTimeRange allows 59 seconds of
                            // slack for this.
                            time += ":59";
                        } else {
                            time += "23:59:59";
                        }
                        long tempEndDate = selectedEndMillis;
                        selectedEndMillis = DateUtils.parseDateTime(time);
                        if (!validateTimeRange(2)) {
                            selectedEndMillis = tempEndDate;
                            return;
                        }
                        // A valid end pick also enables and checks the end toggle, which marks the
                        // state as having an end.
                        endDate = selectedEndMillis;
                        endDateText.setText(DateUtils.formatTimeMillis(endDate, timeToggle.isChecked()));
                        endDateChanged = true;
                        endDateToggle.setClickable(true);
                        endDateToggle.setChecked(true);
                    }

                    @Override
                    public void onDismissed() {
                    }
                })
                .build();
    }

    /**
     * Takes the state picked in SelectStateActivity (request code 0, result code 1), shows it in
     * place of the selector and makes its key the one to save; other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 0) && (resultCode == 1)) {
            GetProjStateEvent.ProjState state = (GetProjStateEvent.ProjState) data.getSerializableExtra("state_select");
            currentStateLayout.setVisibility(View.VISIBLE);
            selectStateLayout.setVisibility(View.GONE);
            currentStateText.setText(state.stateName);
            stateColorView.setBackgroundColor(TimeUtil.parseColor(state.stateColor));
            stateKey = state.stateKey;
        }
    }

    /**
     * Required so onEventMainThread receives EditCompStateEvent results.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    /**
     * Logs the add or edit operation with its success flag, open and finish times and minute flag;
     * any other typeState logs nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        finishTime = TimeUtil.getCurrentTime();
        if (typeState == TYPE_ADD) {
            collectLog(ProjectLogService.OperationType.ADD_COMPSTATE.getLabel(), operationSucc, ppid, finishTime, openTime, timeToggle.isChecked());
        } else if (typeState == TYPE_EDIT) {
            collectLog(ProjectLogService.OperationType.EDIT_COMPSTATE.getLabel(), operationSucc, ppid, finishTime, openTime, timeToggle.isChecked());
        }
    }

    /**
     * Missing extras become -1 for ppid, typeState and entryType, null for the object extras and
     * false for the minute flag.
     */
    private void readIntentExtras() {
        ppid = getIntent().getIntExtra("ppid_extra", -1);

        typeState = getIntent().getIntExtra("typestate", -1);

        stateKey = getIntent().getStringExtra("statekey");

        stateLife = (GetCompStateEvent.CompStateLife) getIntent().getSerializableExtra("statelife");

        compnameResult = (Common.CompnameResultParam) getIntent().getSerializableExtra("compname");

        floorHandles = (List) getIntent().getSerializableExtra("handle");

        qrCodeResult = (QrCodeInfo) getIntent().getSerializableExtra("qrcode");

        entryType = getIntent().getIntExtra("entertype", -1);

        originalTimeEnabled = getIntent().getBooleanExtra("time", false);
        timeEnabled = originalTimeEnabled;
        timeToggle.setChecked(originalTimeEnabled);
    }

    /**
     * In edit mode the state's name, color and dates are filled only if CompStateFragment still
     * finds stateKey; otherwise the originals stay at zero or null. In add mode the start is now,
     * the end is open, and both the selector and the state text open SelectStateActivity.
     */
    private void setupByType(int type) {
        if (type == TYPE_EDIT) {
            setTopBarTitle("编辑状态");
            currentOrSelectStateText.setText(getResources().getString(R.string.current_state_txt));
            currentStateLayout.setVisibility(View.VISIBLE);
            selectStateLayout.setVisibility(View.GONE);

            GetProjStateEvent.ProjState currentState = CompStateFragment.findProjState(stateKey);

            if (currentState != null) {
                originalStateKey = stateKey;
                originalStartDate = stateLife.startDate;
                originalEndDate = stateLife.endDate;
                // Edit mode starts with defaults equal to the stored dates, so saving without new
                // picks keeps them.
                selectedStartMillis = stateLife.startDate;
                selectedEndMillis = stateLife.endDate;
                String currentStateName = currentState.stateName;
                String currentStateColor = currentState.stateColor;
                currentStateText.setText(currentStateName);
                stateColorView.setBackgroundColor(TimeUtil.parseColor(currentStateColor));

                startDate = stateLife.startDate;
                defaultStartDate = stateLife.startDate;
                defaultEndDate = stateLife.endDate;
                endDate = stateLife.endDate;
                startDateText.setText(DateUtils.formatTimeMillis(startDate, timeToggle.isChecked()));
                // An end of -1 shows as not ended, and the toggle is left off and unclickable.
                if (endDate == -1) {
                    endDateText.setText("未结束");
                    endDateToggle.setClickable(false);
                } else {
                    endDateText.setText(DateUtils.formatTimeMillis(endDate, timeToggle.isChecked()));
                    endDateToggle.setChecked(true);
                }

                currentStateText.setClickable(false);
            }
        } else if (type == TYPE_ADD) {
            setTopBarTitle("新增状态");
            currentOrSelectStateText.setText(getResources().getString(R.string.select_state_txt));
            // Example: opened at 14:20, startDate and the pending start are 14:20 today, while
            // defaultStartDate is today's 00:00. buildStateParams sends the 00:00 value if minute
            // mode is off and no start is picked.
            selectedStartMillis = DateUtils.parseDateTime(TimeUtil.getCurrentDateTime());
            startDate = DateUtils.parseDateTime(TimeUtil.getCurrentDateTime());
            defaultStartDate = DateUtils.parseDateTime(TimeUtil.getCurrentDate() + " 00:00:00");
            startDateText.setText(DateUtils.formatTimeMillis(startDate, timeToggle.isChecked()));
            selectedEndMillis = DateUtils.parseDateTime(TimeUtil.getCurrentDateTime());
            endDate = -1;
            defaultEndDate = -1;
            endDateText.setText("未结束");
            endDateToggle.setClickable(false);
            currentStateLayout.setVisibility(View.GONE);
            selectStateLayout.setVisibility(View.VISIBLE);
            selectStateLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EditStateActivity.this, SelectStateActivity.class);
                    intent.putExtra("ppid", ppid);
                    startActivityForResult(intent, 0);
                }
            });

            currentStateText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EditStateActivity.this, SelectStateActivity.class);
                    intent.putExtra("ppid", ppid);
                    startActivityForResult(intent, 0);
                }
            });
        }
    }

    /**
     * When double-press exit is off, the hardware back key behaves like the top bar back button
     * and reports a state error first if one occurred.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (!isEnableDbClickBack2Exit())) {
            if (stateError) {
                Intent intent = new Intent(this, CompInformationActivity.class);
                intent.putExtra("state_error", true);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Mode 1 checks a start pick and mode 2 an end pick. The upper limit is the end of today when
     * minute mode is off and the current time when it is on. Example with minute mode on: at
     * 10:30:20 an end of 10:30 becomes 10:30:59, 39 seconds ahead, which passes the 59-second
     * slack; 10:31:59 would not.
     */
    private boolean validateTimeRange(int mode) {
        long currDate;
        if (!timeToggle.isChecked()) {
            currDate = DateUtils.parseDateTime(TimeUtil.getCurrentDate() + " 23:59:59");
        } else {
            currDate = DateUtils.parseDateTime(TimeUtil.getCurrentDateTime());
        }
        // Any pending value earlier than this bound is rejected; -1 means unset and is skipped.
        long minTime = DateUtils.parseDateTime("1971-01-01 00:00:00");
        if (((selectedStartMillis != -1 && selectedStartMillis < minTime)
                || (selectedEndMillis != -1 && selectedEndMillis < minTime))) {
            showToast("选择的时间不能早于1970年！");
            return false;
        }
        if (selectedStartMillis > currDate) {
            // 选择时间大于当前时间提示
            showToast("选择的时间不能大于当前时间！");
            return false;
        }
        // Start picks skip the end check, so an end already past the limit does not block a new
        // start.
        if (mode != 1 && selectedEndMillis > currDate + 59 * 1000) {
            // 选择时间大于当前时间提示
            showToast("选择的时间不能大于当前时间！");
            return false;
        }
        // A start after the end is rejected in either mode, with a message naming the field being
        // picked.
        if (selectedStartMillis != -1 && selectedEndMillis != -1 && selectedStartMillis > selectedEndMillis) {
            if (mode == 1) {
                showToast("开始时间不能大于结束时间！");
            } else if (mode == 2) {
                showToast("结束时间不能小于开始时间！");
            }
            return false;
        }
        return true;
    }

    /**
     * Does nothing when validateForm fails, which includes the no-change case where the activity
     * has already finished. The job starts before the busy dialog appears. Cancelling the dialog
     * cancels, in the background, every queued job carrying this job's tag, unless the job is
     * already cancelled.
     */
    private void submitJob(final EditCompStateJob job, int type) {
        if (validateForm()) {
            String message = "";
            if (type == TYPE_ADD) {
                message = "正在新增状态...";
            } else if (type == TYPE_EDIT) {
                message = "正在编辑状态...";
            }

            startJob(job);
            showBusyIndicator(message, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    operationSucc = true;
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
     * Handles the job result on the main thread. Success returns to CompInformationActivity with
     * the saved state and flags. Failure marks the operation failed and, unless the event says it
     * was already handled, shows the error message.
     */
    public void onEventMainThread(EditCompStateEvent event) {
        stateError = false;
        dismissBusyIndicator();
        if (event.isSucc) {
            operationSucc = true;
            String message = "";
            Intent intent = new Intent(this, CompInformationActivity.class);
            if (typeState == TYPE_ADD) {
                intent.putExtra("key_extra", "add_state_succ");
                message = "新增状态成功!";
            } else if (typeState == TYPE_EDIT) {
                intent.putExtra("key_extra", "edit_state_succ");
                message = "编辑状态成功!";
            }
            showToast(message);
            intent.putExtra("update", true);

            intent.putExtra("is_show_time", timeEnabled);
            // Calls buildStateParams again to pass the saved state, recomputing it from the same
            // fields that produced the submitted values.
            intent.putExtra("editstate", (Serializable) buildStateParams().get(0));

            intent.putExtra("timeIsChange", timeChanged);
            // An existing CompInformationActivity is
            // brought forward and the activities above it are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            operationSucc = false;
            if (!event.isExceptionHandled) {
                String showErrMsg = event.errMsg;
                // Error code 1000 means the state no longer exists. The fallback message is used
                // when the server gives none, the cached state entry for this project (keyed by
                // ppid as a string) is removed, and stateError makes back navigation report it.
                if (event.errCode == 1000) {
                    if ((event.errMsg != null) && (!event.errMsg.isEmpty())) {
                        showErrMsg = event.errMsg;
                    } else {
                        showErrMsg = "当前状态不存在或已删除！";
                    }
                    CompStateFragment.projStateNodes.remove("" + ppid);
                    stateError = true;
                }
                if (showErrMsg != null) {
                    showToast(showErrMsg);
                }
            }
        }
    }

    /**
     * Builds the single-state list sent in every update. With minute mode off, an unpicked date
     * falls back to its default. The resolved dates are written back into startDate and endDate,
     * so later comparisons and the success intent use them.
     */
    private List<EditCompStateEvent.CompStateParam> buildStateParams() {
        EditCompStateEvent.CompStateParam stateParam = new EditCompStateEvent.CompStateParam();
        stateParam.stateKey = stateKey;
        stateParam.type = typeState;
        GetCompStateEvent.CompStateLife stateLife = new GetCompStateEvent.CompStateLife(
                (!timeToggle.isChecked() && !startDateChanged) ? defaultStartDate : startDate,
                (!timeToggle.isChecked() && !endDateChanged) ? defaultEndDate : endDate);
        startDate = stateLife.startDate;
        endDate = stateLife.endDate;
        stateParam.stateDate = stateLife;

        List<EditCompStateEvent.CompStateParam> paramList = new ArrayList<>();
        paramList.add(stateParam);

        return paramList;
    }

    /**
     * An empty state, start or end text fails validation, but only an empty state shows a message;
     * the state text counts only while the view itself is visible. When dates, state key and
     * minute flag all match the originals, the activity finishes and no job is submitted.
     */
    private boolean validateForm() {
        boolean validateSucc = true;
        String currentStateText1 = "";
        if (currentStateText.getVisibility() == View.VISIBLE) {
            currentStateText1 = currentStateText.getText().toString();
        }
        String startDateText1 = startDateText.getText().toString();
        String endDateText1 = endDateText.getText().toString();
        if (currentStateText1.equals("") || startDateText1.equals("") || endDateText1.equals("")) {
            validateSucc = false;
            if (currentStateText1.equals("")) {
                showToast("请选择状态!");
            }
        }
        // timeChanged ignores the minute flag, which is compared only for the no-change exit
        // below.
        if (startDate == originalStartDate
                && endDate == originalEndDate
                && stateKey.equals(originalStateKey)) {
            timeChanged = false;
        } else {
            timeChanged = true;
        }
        if (startDate == originalStartDate
                && endDate == originalEndDate
                && stateKey.equals(originalStateKey)
                && originalTimeEnabled == timeEnabled) {
            finish();
            validateSucc = false;
        }
        return validateSucc;
    }

    /**
     * Sets the title and makes the back button report a pending state error to
     * CompInformationActivity before finishing.
     */
    private void setTopBarTitle(String title) {
        topBar.init(R.drawable.topbar_back_selector, -1, -1, title, R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                if (stateError) {
                    Intent intent = new Intent(EditStateActivity.this, CompInformationActivity.class);
                    intent.putExtra("state_error", true);
                    startActivity(intent);
                }
                finish();
            }
        });
    }

    /**
     * @param function  功能
     * @param isSucc    是否成功
     * @param ppid      模型id
     * @param finishOpenTime 完成计算或操作时间
     * @param startOpenTime 开始计算或操作时间
     * @param toMinutes 是否是分钟精度
     */
    private void collectLog(String function, boolean isSucc, int ppid, long finishOpenTime, long startOpenTime, boolean toMinutes) {
        // Boxes the arguments into a JoinPoint built from the shared static descriptor, then
        // passes both the JoinPoint and the raw values to ModelStateLog.
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this,
                new Object[]{function, Conversions.booleanObject(isSucc), Conversions.intObject(ppid),
                        Conversions.longObject(finishOpenTime), Conversions.longObject(startOpenTime),
                        Conversions.booleanObject(toMinutes)});
        ModelStateLog.getInstance().logModelStateWithTime(joinPoint, function, isSucc, ppid, finishOpenTime, startOpenTime, toMinutes);
    }

    static {
        // Builds the collectLog descriptor when the class is loaded, before any instance can log.
        initJoinPoint();
    }

    /**
     * Describes collectLog as a method-execution join point, giving its name, declaring class,
     * parameter types and names, and void return.
     */
    private static void initJoinPoint() {
        Factory factory = new Factory("EditStateActivity.java", EditStateActivity.class);
        collectLogJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.EditStateActivity",
                        "java.lang.String:boolean:int:long:long:boolean",
                        "function:isSucc:ppid:finishOpenTime:startOpenTime:toMinutes", "", "void"), 653);
    }

}
