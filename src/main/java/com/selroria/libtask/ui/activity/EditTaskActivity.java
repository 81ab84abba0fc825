/*
 * Lets the user edit an existing task passed in as a TaskDetailBean under the Intent extra
 * "taskId", and submits the changes as an EditTaskJob. initView seeds the request body editParam
 * from the bean through initEditParam, fills the widgets and attaches listeners that write user
 * edits back into editParam, the tag and participant lists, and the startTime/endTime fields.
 * Contact picker replies arrive through onNewIntent or onActivityResult and go to
 * handleSelectResult, while tag picks are read in onActivityResult. On confirm, handleConfirm may
 * ask whether to keep following the task, then submit turns the shown type and date text back into
 * request fields. The job result arrives in onEventMainThread, which sets the activity result and
 * finishes.
 */
package com.selroria.libtask.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libtask.R;
import com.selroria.libtask.filter.TaskCache;
import com.selroria.libtask.include.ITaskServiceImpl;
import com.selroria.libtask.jobparam.TaskDetailEvent;
import com.selroria.libtask.jobparam.TaskEntity;
import com.selroria.libtask.jobs.EditTaskJob;
import com.selroria.libtask.ui.adapter.ParticipantAdapter;
import com.selroria.libtask.ui.adapter.TaskTagAdapter;
import com.selroria.mylubancommon.commondata.ContactEntity;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.date.DateSelectDialog;
import com.selroria.mylubancommon.ui.view.date.WheelMainFragment;
import com.selroria.mylubancommon.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 编辑任务
 */

public class EditTaskActivity extends MyLubanBaseActivity implements DateSelectDialog.DateSelectListener {

    /**
     * Blocks a second date dialog from opening while one is showing; the time click handler clears
     * it and onDismissed sets it back.
     */
    private boolean timeClickable = true;
    private TaskDetailEvent.TaskDetailBean taskDetail;
    /**
     * Request body that the listeners mutate and submit sends; it is only created by
     * initEditParam, so it stays null when the bean extra is missing.
     */
    private TaskEntity.EditTaskParamBody editParam;
    /**
     * Backing list shared by reference with tagAdapter, so it is always changed in place
     * (clear/addAll/remove) rather than reassigned.
     */
    protected ArrayList<String> tags = new ArrayList<>();
    private ArrayList<String> pendingTags = new ArrayList<>();
    /**
     * Holds the responsible person's show name from the bean, or the picked username after a
     * contact selection.
     */
    private String responsibleName;
    protected TopBar topBar;
    protected TextView confirmButton;
    protected TextView locationView;
    protected EditText themeEdit;
    protected EditText descEdit;
    protected TextView principalView;
    protected TextView typeView;
    private TextView titleLimitView;
    private TextView priorityNoneView;
    private TextView priorityLowView;
    private TextView priorityMediumView;
    private TextView priorityHighView;
    private TextView timeView;
    /**
     * Selected range start in milliseconds, 0 meaning no date; kept together with endTime by
     * updateDateDisplay and the type dialog.
     */
    private long startTime;
    private long endTime;
    private View tagView;
    protected TaskTagAdapter tagAdapter;
    private RecyclerView tagRecycler;
    protected ParticipantAdapter participantAdapter;
    /**
     * Backing list for participantAdapter; entries with a null userInfo and type 1 are the
     * add-button entry, which is always kept last.
     */
    protected List<ParticipantAdapter.ParticipantItem> participants = new ArrayList<>();

    private RecyclerView participantRecycler;


    /**
     * The whole bean travels under the key "taskId", and initView reads it back with
     * getSerializableExtra under the same key; the caller receives the outcome for request code
     * 103.
     */
    public static void start(MyLubanBaseActivity activity, TaskDetailEvent.TaskDetailBean answerBean) {
        Intent intent = new Intent(activity, EditTaskActivity.class);
        intent.putExtra("taskId", answerBean);
        activity.startActivityForResult(intent, 103);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A value of 2 for "type_key_on_new_intent" marks a contact picker reply delivered as a
        // new intent; its result code is read from "key_result_code" and handled exactly like an
        // onActivityResult reply.
        if (intent.getIntExtra("type_key_on_new_intent", -1) == 2) {
            int mResultCode = intent.getIntExtra("key_result_code", -1);
            handleSelectResult(mResultCode, intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Replies without data are ignored entirely, so cancelled pickers leave the current state
        // untouched.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 0: {
                if (resultCode == 1) {
                    // Refills the existing list rather than assigning a new one, because
                    // tagAdapter keeps a reference to this exact list and would otherwise show
                    // stale tags.
                    tags.clear();

                    ArrayList<String> tagList = data.getStringArrayListExtra("TaskTagListActivity.selectTagList");
                    tags.addAll(tagList);

                    tagAdapter.notifyDataSetChanged();
                }

                break;
            }

            // Request code 1 is a contact picker reply; handleSelectResult tells single and
            // multiple choices apart by result code.
            case 1: {
                handleSelectResult(resultCode, data);
                break;
            }
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The selections in the TaskCache singleton are emptied when this screen is destroyed, so
        // they do not outlive the screen.
        TaskCache.getInstance().selectedContacts.clear();
        TaskCache.getInstance().selectedDepts.clear();
    }

    @Override
    protected void bindView() {
        // Reuses the create-task layout; initView turns it into an edit screen by changing the
        // title and disabling the location entry.
        setContentView(R.layout.activity_create_task);

        topBar = (TopBar) getViewById(R.id.topbar_create_task);
        confirmButton = (TextView) getViewById(R.id.tv_confirm);
        locationView = (TextView) getViewById(R.id.tv_location);
        themeEdit = (EditText) getViewById(R.id.edt_theme);
        titleLimitView = (TextView) getViewById(R.id.tv_task_title_limit);
        descEdit = (EditText) getViewById(R.id.edt_desc);
        principalView = (TextView) getViewById(R.id.tv_principal);
        priorityNoneView = (TextView) getViewById(R.id.tv_priority_none);
        priorityLowView = (TextView) getViewById(R.id.tv_priority_low);
        priorityMediumView = (TextView) getViewById(R.id.tv_priority_medium);
        priorityHighView = (TextView) getViewById(R.id.tv_priority_high);
        typeView = (TextView) getViewById(R.id.tv_type);
        timeView = (TextView) getViewById(R.id.tv_time);
        tagView = getViewById(R.id.view_tag);
        tagRecycler = (RecyclerView) getViewById(R.id.rv_tag);
        participantRecycler = (RecyclerView) getViewById(R.id.rv_participant);

    }

    @Override
    protected void initView() {
        // Without the bean nothing below runs: no listeners are attached and editParam stays null.
        taskDetail = (TaskDetailEvent.TaskDetailBean) getIntent().getSerializableExtra("taskId");
        if (taskDetail != null) {
            // Must run before any listener is attached, since every listener writes into
            // editParam.
            initEditParam();
            topBar.init(R.drawable.topbar_back_selector, -1, -1, "编辑任务", R.drawable.topbar_bg2);
            topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
                @Override
                public void onClick() {
                    finish();
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleConfirm();
                }
            });
            // Removing the drawables leaves the project name shown as plain text, and no click
            // listener is set on it here.
            locationView.setCompoundDrawables(null, null, null, null);
            locationView.setText(taskDetail.projectName);
            themeEdit.requestFocus();
            themeEdit.setText(taskDetail.taskName);
            // The counter is preset only for names of 1 to 24 characters, with 24 as the limit
            // shown in the highlight colour; for a 10-character name the cursor moves to the end
            // and the counter reads "10" in grey.
            if (taskDetail.taskName != null && taskDetail.taskName.length() > 0 && taskDetail.taskName.length() <= 24) {
                themeEdit.setSelection(taskDetail.taskName.length());
                if (taskDetail.taskName.length() == 24) {
                    titleLimitView.setTextColor(ContextCompat.getColor(EditTaskActivity.this, R.color.common_main_txt_select_color));
                } else {
                    titleLimitView.setTextColor(Color.parseColor("#c1c1c1"));
                }
                titleLimitView.setText(String.valueOf(taskDetail.taskName.length()));
            }
            themeEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int len = s.toString().length();
                    if (len == 24) {
                        titleLimitView.setTextColor(ContextCompat.getColor(EditTaskActivity.this, R.color.common_main_txt_select_color));
                    } else {
                        titleLimitView.setTextColor(Color.parseColor("#c1c1c1"));
                    }
                    titleLimitView.setText(String.valueOf(len));
                    // Whitespace-only input is stored as "" so submit's emptiness check rejects
                    // it; any other text is kept untrimmed, e.g. "  a " stays "  a ".
                    editParam.taskName = s.toString().trim().isEmpty() ? "" : s.toString();
                }
            });

            descEdit.setText(taskDetail.remarks);
            descEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    editParam.remarks = s.toString();
                }
            });

            if (taskDetail.responsibleUser != null) {
                principalView.setText(taskDetail.responsibleUser.showname);
            }
            principalView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the single-choice picker scoped to the task's project; the chosen
                    // person comes back to handleSelectResult with result code 1.
                    ContactEntity.ChooseContactsArg chooseContactsArg = new ContactEntity.ChooseContactsArg(taskDetail.projectId, false, 1);
                    ITaskServiceImpl.getTaskService().chooseContacts(chooseContactsArg, "选择负责人");
                }
            });

            // Priority values 0 to 3 map one-to-one onto the four views; each click updates both
            // the request body and the highlight.
            updatePriority(taskDetail.priority);
            priorityNoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editParam.priority = 0;
                    updatePriority(0);
                }
            });
            priorityLowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editParam.priority = 1;
                    updatePriority(1);
                }
            });
            priorityMediumView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editParam.priority = 2;
                    updatePriority(2);
                }
            });
            priorityHighView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editParam.priority = 3;
                    updatePriority(3);
                }
            });

            typeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing the label already shown does nothing; otherwise the switch reacts
                    // only when the resource string exactly equals one of these literals.
                    final String[] types = getResources().getStringArray(R.array.task_type);
                    new AlertDialog.Builder(EditTaskActivity.this).setItems(R.array.task_type, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!types[which].equals(typeView.getText().toString())) {
                                typeView.setText(types[which]);
                                switch (types[which]) {
                                    // Next action and inbox both clear the range to "无" with zero
                                    // stamps, while today's and tomorrow's to-dos set both ends to
                                    // the same day parsed back with the same yyyy.MM.dd pattern
                                    // used for display.
                                    case "下一步行动":
                                        timeView.setText("无");
                                        startTime = 0;
                                        endTime = 0;
                                        break;
                                    case "收集箱":
                                        timeView.setText("无");
                                        startTime = 0;
                                        endTime = 0;
                                        break;
                                    case "今日待办":
                                        String todayDate = getTodayDate();
                                        timeView.setText(todayDate + "-" + todayDate);
                                        startTime = DateUtils.parseWithPattern(todayDate, "yyyy.MM.dd");
                                        endTime = DateUtils.parseWithPattern(todayDate, "yyyy.MM.dd");
                                        break;
                                    case "明日待办":
                                        String tomorrowDate = getTomorrowDate();
                                        timeView.setText(tomorrowDate + "-" + tomorrowDate);
                                        startTime = DateUtils.parseWithPattern(tomorrowDate, "yyyy.MM.dd");
                                        endTime = DateUtils.parseWithPattern(tomorrowDate, "yyyy.MM.dd");
                                        break;
                                }
                            }
                        }
                    }).show().setCanceledOnTouchOutside(true);
                }
            });
            timeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the current stamps, or 0 when unset, so the dialog opens on the
                    // present range; its choice returns through onDateSelected.
                    if (timeClickable) {
                        timeClickable = false;
                        DateSelectDialog.Builder builder = new DateSelectDialog.Builder(getSupportFragmentManager());
                        builder.setShowType(DateSelectDialog.ShowType.CUSTOM).setInit(true)
                                .setStartStamp(startTime > 0 ? startTime : 0).setEndStamp(endTime > 0 ? endTime : 0)
                                .setSupportNoneTime(true).setListener(EditTaskActivity.this).build();
                    }
                }
            });
            // formatTimestamp gives "无" for stamps at or below zero, so a task with no dates shows
            // "无" instead of "无-无", and one with only a start shows "yyyy.MM.dd-无".
            String start = formatTimestamp(taskDetail.startTimestamp);
            String end = formatTimestamp(taskDetail.endTimestamp);
            String time = start + "-" + end;
            if (start != null && start.equals("无") && end != null && end.equals("无")) {
                time = "无";
            }
            // Negative stamps are clamped to 0 so startTime and endTime never go below zero;
            // create=true skips the start/end order check for the loaded values.
            if (taskDetail.startTimestamp < 0) {
                taskDetail.startTimestamp = 0;
            }
            if (taskDetail.endTimestamp < 0) {
                taskDetail.endTimestamp = 0;
            }
            updateDateDisplay(time, taskDetail.startTimestamp, taskDetail.endTimestamp, true);

            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskTagListActivity.start(EditTaskActivity.this, tags, taskDetail.projectId);
                }
            });
            // The adapter is built on this same tags list, so later in-place changes are reflected
            // after notifying it.
            tags.clear();
            tags.addAll(taskDetail.tags);
            tagAdapter = new TaskTagAdapter(R.layout.listitem_task_tag, tags);
            tagRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            tagRecycler.setAdapter(tagAdapter);
            tagRecycler.setItemAnimator(null);
            // The callback handed to tagAdapter.a reopens the tag list with the current tags and
            // project id, whichever item was touched.
            tagAdapter.a(new com.chad.library.a.a.d.a_2() {
                @Override
                public void a(c_2 adapter, View view, int position) {
                    TaskTagListActivity.start(EditTaskActivity.this, tags, taskDetail.projectId);
                }
            });
            tagAdapter.setTagRemoveListener(new TaskTagAdapter.TagRemoveListener() {
                @Override
                public void onRemove(int position) {
                    // The tag is looked up before removal; remove(Object) drops the first equal
                    // string, and the adapter is notified for the touched position.
                    String tag = (String) tagAdapter.c(position);
                    if (tags.contains(tag)) {
                        tagAdapter.notifyItemRemoved(position);
                        tags.remove(tag);
                    }
                }
            });

            // initParticipants must come first because loadParticipants notifies
            // participantAdapter, which it creates.
            initParticipants();
            loadParticipants();
        }
    }

    /**
     * 点击编辑-确认
     */
    private void handleConfirm() {
        // Submits directly unless all of these hold: the signed-in user is the loaded responsible
        // person, the task has a creator who is someone else, and a responsible person with a
        // different passport has been chosen. Example: user U is responsible, creator C, U picks
        // V, so the dialog appears.
        String username = SessionManager.getInstance().getUsername();
        //是否需要弹提醒框
        if (username == null || taskDetail.responsibleUser == null || !username.equals(taskDetail.responsibleUser.passport) || taskDetail.createUser == null || username.equals(taskDetail.createUser.passport) || (editParam.responsibleUser == null || editParam.responsibleUser.passport.equals(taskDetail.responsibleUser.passport))) {
            submit(false);
            return;
        }

        // "Yes" submits and leaves follow as loaded, while "No" sets follow to false and asks for
        // the task detail screen to be finished as well.
        new AlertDialog.Builder(EditTaskActivity.this).setTitle("提示").setMessage("是否继续关注该任务？").setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submit(false);
            }
        }).setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editParam.follow = false;
                submit(true);
            }
        })
                .show();
    }

    /**
     * Formats in the device time zone with the same dotted pattern that submit later splits on "-"
     * and converts to dashes.
     */
    private String getTodayDate() {
        Date todayDate = Calendar.getInstance().getTime();
        return new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(todayDate);
    }

    private String getTomorrowDate() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Date tomorrowDate = tomorrow.getTime();
        return new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(tomorrowDate);
    }

    /**
     * 初始化参与人列表
     */
    protected void initParticipants() {
        // The adapter shares the participants list, so removals and rebuilds only need a notify
        // call.
        participantRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        participantAdapter = new ParticipantAdapter(participants);
        participantRecycler.setAdapter(participantAdapter);

        participantAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                // Touching the add entry, which has a null userInfo, does nothing; the creator and
                // the loaded responsible person are protected with a toast, and anyone else is
                // removed.
                ParticipantAdapter.ParticipantItem participantItem = (ParticipantAdapter.ParticipantItem) adapter.c(position);
                if (participantItem.userInfo != null) {
                    //删除人员
                    if (taskDetail.createUser != null && taskDetail.createUser.passport.equals(participantItem.userInfo.username)) {
                        Toast.makeText(EditTaskActivity.this, "任务创建人不可删除", Toast.LENGTH_SHORT).show();
                    } else if (taskDetail.responsibleUser != null && taskDetail.responsibleUser.passport.equals(participantItem.userInfo.username)) {
                        Toast.makeText(EditTaskActivity.this, "任务负责人不可删除", Toast.LENGTH_SHORT).show();
                    } else {
                        participants.remove(participantItem);
                        participantAdapter.notifyItemRemoved(position);
                    }
                }
            }
        });

        //摁添加按钮
        participantAdapter.setParticipantAddListener(new ParticipantAdapter.ParticipantAddListener() {
            @Override
            public void onAdd() {
                // Splits current participants for the multi-choice picker. The creator and the
                // loaded responsible person become locked entries, and everyone else starts
                // checked; e.g. [C, R, P1, add] gives locked [C, R] and checked [P1]. The contains
                // check keeps a repeated responsible entry from being locked twice.
                List<String> disableChoose = new ArrayList<>();
                List<String> checked = new ArrayList<>();
                for (ParticipantAdapter.ParticipantItem item : participants) {
                    if (item.userInfo != null) {
                        if (taskDetail.createUser != null
                                && taskDetail.createUser.passport.equals(item.userInfo.username)) {
                            disableChoose.add(item.userInfo.username);
                        } else if (taskDetail.responsibleUser != null
                                && taskDetail.responsibleUser.passport.equals(item.userInfo.username)
                                && !disableChoose.contains(item.userInfo.username)) {
                            disableChoose.add(item.userInfo.username);
                        } else {
                            checked.add(item.userInfo.username);
                        }
                    }
                }
                //跳转到添加参与人界面
                ContactEntity.ChooseContactsArg chooseContactsArg = new ContactEntity.ChooseContactsArg(taskDetail.projectId, true, 1, disableChoose, checked, null, false);
                // The picked list comes back to handleSelectResult with result code 2.
                ITaskServiceImpl.getTaskService().chooseContacts(chooseContactsArg, "选择参与人");
            }
        });
    }

    /**
     * Seeds the request body with the loaded values, so fields the user never touches are sent
     * unchanged.
     */
    private void initEditParam() {
        editParam = new TaskEntity.EditTaskParamBody();
        if (taskDetail != null) {
            editParam.taskName = taskDetail.taskName;
            editParam.remarks = taskDetail.remarks;
            if (taskDetail.responsibleUser != null) {
                TaskDetailEvent.UserBean user = taskDetail.responsibleUser;
                // The responsible person is copied into a new identity object; handleSelectResult
                // later overwrites only its passport.
                TaskEntity.UserIdentityParam identityParam = new TaskEntity.UserIdentityParam();
                identityParam.enterpriseId = user.enterpriseId;
                identityParam.passport = user.passport;
                identityParam.selectFrom = user.selectFrom;
                this.editParam.responsibleUser = identityParam;
                this.responsibleName = user.showname;
            } else {
                this.responsibleName = "";
            }
            editParam.priority = taskDetail.priority;
            editParam.classification = taskDetail.classification;
            // This assigns the bean's own tag list, so submit's clear/addAll also changes
            // taskDetail.tags.
            editParam.tags = taskDetail.tags;
            if (taskDetail.participants != null) {
                List<TaskEntity.UserIdentityParam> participantParams = new ArrayList<>();
                for (int i = 0; i < taskDetail.participants.size(); i++) {
                    final TaskDetailEvent.ParticipantsBean participants = taskDetail.participants.get(i);
                    final TaskEntity.UserIdentityParam userIdentityParam = new TaskEntity.UserIdentityParam();
                    if (participants != null && participants.participant != null) {
                        userIdentityParam.enterpriseId = participants.participant.enterpriseId;
                        userIdentityParam.passport = participants.participant.passport;
                        userIdentityParam.selectFrom = participants.participant.selectFrom;
                    }
                    participantParams.add(userIdentityParam);
                }
            }
        }
    }

    /**
     * Exactly one view is selected for values 0 to 3; any other value leaves all four unselected.
     */
    protected void updatePriority(int priority) {
        priorityNoneView.setSelected(priority == 0);
        priorityLowView.setSelected(priority == 1);
        priorityMediumView.setSelected(priority == 2);
        priorityHighView.setSelected(priority == 3);
    }

    /**
     * 更新时间显示
     */
    protected void updateDateDisplay(String date, long startDate, long endDate, boolean create) {
        if (startDate != 0) {
            // Outside initial loading, a start later than a non-zero end is rejected. Example:
            // start 5, end 3, create false shows the toast and returns before the label, text or
            // stamps change.
            if (create || endDate == 0 || startDate <= endDate) {
                if (DateUtils.isBeforeDayStart(startDate, true)) {
                    typeView.setText("今日待办");
                } else if (DateUtils.isInTomorrow(startDate)) {
                    typeView.setText("明日待办");
                } else {
                    typeView.setText("下一步行动");
                }
            } else {
                Toast.makeText(this, "开始时间不能晚于结束时间", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            typeView.setText("收集箱");
        }
        // An empty date string from the dialog is shown as "无", which submit reads as no dates.
        timeView.setText(TextUtils.isEmpty(date) ? "无" : date);
        startTime = startDate;
        endTime = endDate;
    }

    /**
     * Turns each loaded participant into a picker-style item (passport to username, head to uuid,
     * showname to realname); a bean without a participant yields an empty item.
     */
    private void loadParticipants() {
        if (taskDetail.participants != null && !taskDetail.participants.isEmpty()) {
            for (int i = 0; i < taskDetail.participants.size(); i++) {
                final TaskDetailEvent.ParticipantsBean participants = taskDetail.participants.get(i);
                final ContactEntity.CoUserInfoItem coUserInfoItem = new ContactEntity.CoUserInfoItem();
                if (participants.participant != null) {
                    coUserInfoItem.username = participants.participant.passport;
                    coUserInfoItem.uuid = participants.participant.head;
                    coUserInfoItem.realname = participants.participant.showname;
                }
                final ParticipantAdapter.ParticipantItem participantItem = new ParticipantAdapter.ParticipantItem(coUserInfoItem, 0);
                this.participants.add(participantItem);
            }
        }
        // The add entry is appended even when there are no participants, so the list always offers
        // adding.
        participants.add(new ParticipantAdapter.ParticipantItem(null, 1));
        participantAdapter.notifyDataSetChanged();
    }

    /**
     * Result code 1 is a single responsible person; only the passport of the existing responsible
     * identity is replaced, so its enterprise id and selectFrom stay as loaded.
     */
    private void handleSelectResult(int resultCode, Intent data) {
        if (resultCode == 1) {
            ContactEntity.CoUserInfoItem userInfoItem = (ContactEntity.CoUserInfoItem) data.getSerializableExtra("response");
            responsibleName = userInfoItem.username;
            String contactName = userInfoItem.realname;
            principalView.setText(ContactEntity.formatContactName(responsibleName, contactName));
            editParam.responsibleUser.passport = responsibleName;
        } else if (resultCode == 2) {
            // Result code 2 rebuilds the whole list: the picked users, then the creator inserted
            // at index 0, the loaded responsible person appended when different from the creator,
            // and finally the add entry. Picks [P1, P2] with creator C and responsible R give [C,
            // P1, P2, R, add].
            List<ContactEntity.CoUserInfoItem> infoList = (List<ContactEntity.CoUserInfoItem>) data.getSerializableExtra("response");
            participants.clear();
            for (ContactEntity.CoUserInfoItem info : infoList) {
                participants.add(new ParticipantAdapter.ParticipantItem(info, 0));
            }
            if (taskDetail.createUser != null) {
                ContactEntity.CoUserInfoItem userInfoItem = new ContactEntity.CoUserInfoItem();
                userInfoItem.username = taskDetail.createUser.passport;
                userInfoItem.realname = taskDetail.createUser.showname;
                userInfoItem.uuid = taskDetail.createUser.head;
                participants.add(0, new ParticipantAdapter.ParticipantItem(userInfoItem, 0));
                if (taskDetail.responsibleUser != null && !taskDetail.responsibleUser.passport.equals(taskDetail.createUser.passport)) {
                    ContactEntity.CoUserInfoItem responsibleItem = new ContactEntity.CoUserInfoItem();
                    responsibleItem.username = taskDetail.responsibleUser.passport;
                    responsibleItem.realname = taskDetail.responsibleUser.showname;
                    responsibleItem.uuid = taskDetail.responsibleUser.head;
                    participants.add(new ParticipantAdapter.ParticipantItem(responsibleItem, 0));
                }
            }
            participants.add(new ParticipantAdapter.ParticipantItem(null, 1));
            participantAdapter.notifyDataSetChanged();
        }
    }

    /**
     * @param isFinishTaskDetail 是否完成编辑后结束TaskDetailsActivity
     */
    private void submit(boolean isFinishTaskDetail) {
        // An empty title only shows a toast; no job starts and the screen stays open.
        if (TextUtils.isEmpty(editParam.taskName)) {
            Toast.makeText(EditTaskActivity.this, "主题不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            // The type text is mapped back to a classification: any label containing "待办" (today
            // or tomorrow) gives 0, next action 1 and inbox 2; any other text leaves the loaded
            // value.
            if (typeView.getText().toString().contains("待办")) {
                editParam.classification = 0;
            } else if (typeView.getText().toString().equals("下一步行动")) {
                editParam.classification = 1;
            } else if (typeView.getText().toString().equals("收集箱")) {
                editParam.classification = 2;
            }
            // The dates are rebuilt from the shown text rather than from startTime/endTime, and
            // "0000-00-00" is sent for a missing end. "yyyy.MM.dd-无" becomes start "yyyy-MM-dd"
            // with end "0000-00-00", which relies on the text having exactly one "-" between the
            // two dates.
            if (timeView.getText().toString().equals("无")) {
                editParam.startDate = "0000-00-00";
                editParam.endDate = "0000-00-00";
            } else {
                String[] times = timeView.getText().toString().split("-");
                if (times[0].equals("无")) {
                    editParam.startDate = "0000-00-00";
                    editParam.endDate = times[1].replace(".", "-");
                } else if (times[1].equals("无")) {
                    editParam.startDate = times[0].replace(".", "-");
                    editParam.endDate = "0000-00-00";
                } else {
                    editParam.startDate = times[0].replace(".", "-");
                    editParam.endDate = times[1].replace(".", "-");
                }
            }
            // Tags are copied in place into the existing list, and only when the body already
            // holds one.
            if (editParam.tags != null) {
                editParam.tags.clear();
                editParam.tags.addAll(tags);
            }
            if (editParam.participants != null) {
                editParam.participants.clear();
            }
            // Every non-add entry is sent with the signed-in user's current enterprise id and its
            // username as passport, so the request reflects the list as shown, including creator
            // and responsible entries.
            for (ParticipantAdapter.ParticipantItem item : participants) {
                if (item.userInfo != null) {
                    TaskEntity.UserIdentityParam identityParam = new TaskEntity.UserIdentityParam();
                    identityParam.enterpriseId = SessionManager.getInstance().getCurrentEnterpriseId();
                    identityParam.passport = item.userInfo.username;
                    editParam.participants.add(identityParam);
                }
            }

            // The busy indicator stays up until onEventMainThread receives the job's
            // EditTaskResult and dismisses it.
            TaskEntity.EditTaskParam param = new TaskEntity.EditTaskParam();
            if (taskDetail != null) {
                param.taskId = taskDetail.taskId;
            }
            param.paramBody = editParam;
            param.isFinishTaskDetail = isFinishTaskDetail;
            startJobWithBusyIndicator(new EditTaskJob(param), "请稍候...");
        }
    }

    /**
     * Stamps at or below zero print "无"; others are formatted in GMT+8 regardless of the device
     * zone, e.g. 0 gives "无".
     */
    public String formatTimestamp(long m) {
        if (m <= 0) {
            return "无";
        } else {
            Date date = new Date(m);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            return dateFormat.format(date.getTime());
        }
    }

    @Override
    public void onDateSelected(WheelMainFragment.DateType dateType, String date, long startDate, long endDate) {
        // Dialog choices pass create=false, so an inverted range is rejected with a toast and
        // keeps the previous values.
        updateDateDisplay(date, startDate, endDate, false);
    }

    @Override
    public void onDismissed() {
        // Re-enables the time view so the dialog can be opened again.
        timeClickable = true;
    }

    /**
     * On success the caller gets result code 404 with isEdit and the finish flag chosen in
     * handleConfirm; failures show a toast only when the job has not already handled the error.
     */
    public void onEventMainThread(TaskEntity.EditTaskResult result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            showToast("编辑成功");
            Intent intent = new Intent();
            intent.putExtra("isEdit", true);
            intent.putExtra("isFinish", result.isFinishTaskDetail);
            setResult(404, intent);
            finish();
        } else {
            if (!result.isExceptionHandled) {
                showToast("编辑失败");
            }
        }
    }
}
