/*
 * Collects the fields of a new task on one screen and submits them as an AddTaskJob. initView
 * wires every listener after initData seeds the defaults: the today's to-do type, today's date
 * range, the session user as responsible person and the cached branch as location. User edits flow
 * into addTaskParam and a few fields (selectedTags, participants, startTime, endTime, the
 * responsible person). Pickers come back through onActivityResult or onNewIntent, and the date
 * dialog calls onDateSelected and onDismissed. submitTask turns the on-screen type and time text
 * into the request, onEventMainThread handles the job's result, and TaskCache selections are
 * cleared on destroy and on a location change.
 */
package com.selroria.libtask.ui.activity;

import android.app.Activity;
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
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.d.a_2;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libtask.R;
import com.selroria.libtask.filter.TaskCache;
import com.selroria.libtask.include.ITaskServiceImpl;
import com.selroria.libtask.jobparam.TaskEntity;
import com.selroria.libtask.jobs.AddTaskJob;
import com.selroria.libtask.ui.adapter.ParticipantAdapter;
import com.selroria.libtask.ui.adapter.TaskTagAdapter;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.commondata.ContactEntity;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.ui.activity.ChooseDeptActivity;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.date.DateSelectDialog;
import com.selroria.mylubancommon.ui.view.date.WheelMainFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 新建任务页面
 *
 */
public class CreateTaskActivity extends MyLubanBaseActivity implements DateSelectDialog.DateSelectListener {

    /**
     * Returning true asks the base class to register this activity with the event bus;
     * onEventMainThread relies on that to receive the add-task result.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected boolean shouldHideKeyboard() {
        return true;
    }

    protected TopBar topBar;
    protected TextView confirmButton;
    protected TextView locationText;
    private EditText themeEdit;
    private TextView titleLimitText;
    private EditText descEdit;
    private TextView principalText;

    private TextView priorityNoneText;
    private TextView priorityLowText;
    private TextView priorityMediumText;
    private TextView priorityHighText;
    private TextView typeText;
    private TextView timeText;
    private View tagContainer;
    private ImageView tagIcon;
    private RecyclerView tagRecyclerView;
    private TaskTagAdapter tagAdapter;
    private RecyclerView participantRecyclerView;
    private ParticipantAdapter participantAdapter;
    /**
     * Request built up while the user edits: the text watchers, priority buttons and pickers write
     * into it directly, while dates, tags and participants are copied in only by submitTask.
     */
    private TaskEntity.AddTaskParam addTaskParam;
    /**
     * Display name and account of the responsible person; the account is compared against the
     * current user and every participant in submitTask.
     */
    private String responsibleName;
    private String responsiblePassport;
    /**
     * Selected range, fed back into the date dialog as its initial stamps; 0 means no time on that
     * side, as set for the inbox and next-action types.
     */
    private long startTime;
    private long endTime;
    private boolean dateDialogReady = true; // 日期选择控件已准备好使用

    /**
     * Tag names shown by tagAdapter and passed to the tag list screen; copied into
     * addTaskParam.tags only at submit.
     */
    private ArrayList<String> selectedTags = new ArrayList<String>();
    /**
     * Chips for the participant row; an entry with null userInfo and type 1 is the add button, and
     * every rebuild in this class puts it last.
     */
    private List<ParticipantAdapter.ParticipantItem> participants = new ArrayList<ParticipantAdapter.ParticipantItem>();


    /**
     * Launches with no extras; all defaults come from the session and branch cache in initData.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, CreateTaskActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The singleton picker selections are cleared so a later create screen or picker does not
        // start with this screen's contacts and departments.
        TaskCache.getInstance().selectedContacts.clear();
        TaskCache.getInstance().selectedDepts.clear();
    }

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_create_task);
        topBar = getViewById(R.id.topbar_create_task);
        confirmButton = getViewById(R.id.tv_confirm);
        locationText = getViewById(R.id.tv_location);
        themeEdit = getViewById(R.id.edt_theme);
        titleLimitText = getViewById(R.id.tv_task_title_limit);
        descEdit = getViewById(R.id.edt_desc);
        principalText = getViewById(R.id.tv_principal);

        priorityNoneText = getViewById(R.id.tv_priority_none);
        priorityLowText = getViewById(R.id.tv_priority_low);
        priorityMediumText = getViewById(R.id.tv_priority_medium);
        priorityHighText = getViewById(R.id.tv_priority_high);

        typeText = getViewById(R.id.tv_type);
        timeText = getViewById(R.id.tv_time);
        tagIcon = getViewById(R.id.iv_tag);
        tagContainer = getViewById(R.id.view_tag);
        tagRecyclerView = getViewById(R.id.rv_tag);
        participantRecyclerView = getViewById(R.id.rv_participant);
    }

    @Override
    protected void initView() {
        initData();

        topBar.init(R.drawable.topbar_back_selector, -1, -1, "新建任务", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                CreateTaskActivity.this.finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTask();
            }
        });

        // 地点
        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 10 is matched in onActivityResult, which also expects result code
                // 10 and a CompItem extra.
                ChooseDeptActivity.start(CreateTaskActivity.this, 10);
            }
        });

        // 主题内容
        themeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the raw length including spaces; the highlight color is used
                // only at exactly 24 characters, and any other length gets the fixed color.
                int currentLength = s.toString().length();
                if (currentLength == 24) {
                    titleLimitText.setTextColor(ContextCompat.getColor(CreateTaskActivity.this, R.color.common_main_txt_select_color));
                } else {
                    titleLimitText.setTextColor(Color.parseColor("#c1c1c1"));
                }
                titleLimitText.setText(String.valueOf(currentLength));
                // Whitespace-only titles are stored as empty so submitTask's emptiness check
                // rejects them; otherwise the untrimmed text is kept.
                addTaskParam.taskName = s.toString().trim().isEmpty() ? "" : s.toString();
            }
        });

        // 描述
        descEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                addTaskParam.remarks = s.toString();
            }
        });

        // 负责人
        principalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is scoped to the current projectId; handleContactResult treats result
                // code 1 as the chosen responsible person.
                ContactEntity.ChooseContactsArg arg = new ContactEntity.ChooseContactsArg(addTaskParam.projectId, false, 1);
                ITaskServiceImpl.getTaskService().chooseContacts(arg, "选择负责人");
            }
        });

        // 优先级
        priorityNoneText.setSelected(true);
        // Priority values 0 to 3 go with the none, low, medium and high buttons; each button
        // writes its value and refreshPriorityState reselects so just one button shows selected.
        priorityNoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTaskParam.priority = 0;
                refreshPriorityState();
            }
        });

        priorityLowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTaskParam.priority = 1;
                refreshPriorityState();
            }
        });
        priorityMediumText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTaskParam.priority = 2;
                refreshPriorityState();
            }
        });
        priorityHighText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTaskParam.priority = 3;
                refreshPriorityState();
            }
        });

        // 类型
        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog item positions index this same array, so types[which] is the label the
                // user picked.
                final String[] types = getResources().getStringArray(R.array.task_type);
                new AlertDialog.Builder(CreateTaskActivity.this).setItems(R.array.task_type, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the type already shown does nothing, so a custom range from the
                        // date dialog is not overwritten by reselecting the same type.
                        if (!types[which].equals(typeText.getText().toString())) {
                            typeText.setText(types[which]);
                            switch (types[which]) {
                                // The today and tomorrow types set a one-day range shown as "D-D"
                                // in yyyy.MM.dd, with the same parsed stamp for start and end;
                                // submitTask later splits this text on "-".
                                case "今日待办": {
                                    String today = getTodayString();
                                    timeText.setText(today + "-" + today);
                                    startTime = DateUtils.parseWithPattern(today, "yyyy.MM.dd");
                                    endTime = DateUtils.parseWithPattern(today, "yyyy.MM.dd");
                                    break;
                                }
                                case "明日待办": {
                                    String tomorrow = getTomorrowString();
                                    timeText.setText(tomorrow + "-" + tomorrow);
                                    startTime = DateUtils.parseWithPattern(tomorrow, "yyyy.MM.dd");
                                    endTime = DateUtils.parseWithPattern(tomorrow, "yyyy.MM.dd");
                                    break;
                                }
                                // Both undated types clear the range to 0 and show "无", which
                                // submitTask turns into all-zero dates; a label matching no case
                                // only changes typeText.
                                case "下一步行动":
                                case "收集箱": {
                                    timeText.setText("无");
                                    startTime = 0;
                                    endTime = 0;
                                    break;
                                }
                            }
                        }
                    }
                }).show().setCanceledOnTouchOutside(true);
            }
        });

        // 开始时间-结束时间
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag blocks a second dialog while one is open; it is set back to true only
                // in onDismissed.
                if (dateDialogReady) {
                    dateDialogReady = false;
                    // The current stamps seed the dialog, and the choice comes back through
                    // onDateSelected.
                    new DateSelectDialog.Builder(getSupportFragmentManager())
                            .setShowType(DateSelectDialog.ShowType.CUSTOM)
                            .setInit(true)
                            .setStartStamp(startTime)
                            .setEndStamp(endTime)
                            .setSupportNoneTime(true)
                            .setListener(CreateTaskActivity.this)
                            .build();
                }
            }
        });

        // 标签

        tagIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskTagListActivity.start(CreateTaskActivity.this, selectedTags, addTaskParam.projectId);
            }
        });
        tagContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskTagListActivity.start(CreateTaskActivity.this, selectedTags, addTaskParam.projectId);
            }
        });
        tagRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tagAdapter = new TaskTagAdapter(R.layout.listitem_task_tag, selectedTags);
        tagRecyclerView.setAdapter(tagAdapter);
        tagRecyclerView.setItemAnimator(null);

        // Whichever row position is passed in, this reopens the tag list with the whole current
        // selection rather than acting on that one tag.
        tagAdapter.a(new a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                TaskTagListActivity.start(CreateTaskActivity.this, selectedTags, addTaskParam.projectId);
            }
        });
        tagAdapter.setTagRemoveListener(new TaskTagAdapter.TagRemoveListener() {
            @Override
            public void onRemove(int position) {
                // Removal is by value: the tag at the position is looked up and, if still present,
                // its first occurrence is removed from selectedTags after the row removal is
                // announced.
                String item = tagAdapter.c(position);
                if (selectedTags.contains(item)) {
                    tagAdapter.notifyItemRemoved(position);
                    selectedTags.remove(item);
                }


            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Contact pickers can also return here; type key 2 marks a contact result, and the result
        // code travels as an extra so the same handleContactResult branches apply as in
        // onActivityResult.
        int typeKey = intent.getIntExtra("type_key_on_new_intent", -1);

        // 选择联系人返回
        if (typeKey == 2) {
            int resultCode = intent.getIntExtra("key_result_code", -1);
            handleContactResult(resultCode, intent);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that carry no Intent are ignored for every request code.
        if (data == null)
            return;

        switch (requestCode) {

            case 0: {
                // 标签
                if (resultCode == 1) {
                    // Result code 1 replaces the whole tag list with the returned names rather
                    // than merging them.
                    selectedTags.clear();
                    ArrayList<String> tagList = data.getStringArrayListExtra("TaskTagListActivity.selectTagList");
                    selectedTags.addAll(tagList);
                    tagAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 1: {
                // 联系人
                handleContactResult(resultCode, data);
                break;
            }
            case 10: {
                // 地点
                if (resultCode == 10) {
                    CompInfo.CompItem item = (CompInfo.CompItem) data
                            .getSerializableExtra("ChooseDeptActivity.deptInfo");
                    String spaceId = item.id;
                    String spaceName = item.name;
                    locationText.setText(spaceName);
                    // Only a different projectId triggers the reset; picking the same node just
                    // refreshes the label, while a new node clears the responsible person, tags
                    // and participants through resetResponsibleUser.
                    if (!addTaskParam.projectId.equals(spaceId)) {
                        // 切换项目节点，负责人清空为当前操作人，参与人也要清空
                        addTaskParam.projectId = spaceId;
                        resetResponsibleUser();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onDateSelected(WheelMainFragment.DateType dateType, String dateInfo, long startStamp,
                               long endStamp) {
        // Cases: a start of 0 gives the inbox type whatever the end is; a start later than a
        // non-zero end shows a toast and returns, leaving text and stamps unchanged; otherwise the
        // type follows the start: isBeforeDayStart true gives today's to-do, isInTomorrow gives
        // tomorrow's to-do, and anything else gives next action.
        if (startStamp != 0) {
            if (endStamp != 0 && startStamp > endStamp) {
                Toast.makeText(this, "开始时间不能晚于结束时间", Toast.LENGTH_SHORT).show();
                return;
            }
            if (DateUtils.isBeforeDayStart(startStamp, true)) {
                typeText.setText("今日待办");
            } else if (DateUtils.isInTomorrow(startStamp)) {
                typeText.setText("明日待办");
            } else {
                typeText.setText("下一步行动");
            }
        } else {
            typeText.setText("收集箱");
        }

        // dateInfo is shown as-is, so it has to keep the "start-end" form with "无" for a missing
        // side, because submitTask splits it on "-".
        timeText.setText(TextUtils.isEmpty(dateInfo) ? "无" : dateInfo);
        startTime = startStamp;
        endTime = endStamp;
    }

    @Override
    public void onDismissed() {
        // Re-enables the time row so the next tap can open a new dialog.
        dateDialogReady = true;
    }


    /**
     * Gives the same type and range the type dialog sets for today's to-do, then makes the session
     * user the responsible person and the cached branch the location; addTaskParam is created
     * here, so the listeners that write into it depend on this having run.
     */
    private void initData() {
        typeText.setText("今日待办");
        String today = getTodayString();
        timeText.setText(today + "-" + today);//默认显示今天的日期
        startTime = DateUtils.parseWithPattern(today, "yyyy.MM.dd");
        endTime = DateUtils.parseWithPattern(today, "yyyy.MM.dd");

        addTaskParam = new TaskEntity.AddTaskParam();
        responsiblePassport = SessionManager.getInstance().getUsername();//默认的负责人是自己

        // The real name falls back to the username when the session has none.
        if (SessionManager.getInstance().getRealname() != null) {
            responsibleName = SessionManager.getInstance().getRealname();
        } else {
            responsibleName = SessionManager.getInstance().getUsername();
        }
        principalText.setText(responsibleName);

        addTaskParam.responsibleUser.enterpriseId = SessionManager.getInstance().getCurrentEnterpriseId();
        addTaskParam.responsibleUser.passport = responsiblePassport;

        initParticipants();

        // The branch config supplies both the label and projectId; the contact pickers and the tag
        // list use this projectId until a new location is chosen.
        CompInfo.CompItem compItem = BranchCache.getInstance().getConfig();//默认地点
        locationText.setText(compItem.name);
        addTaskParam.projectId = compItem.id;

    }


    /**
     * The dot-separated format is what parseWithPattern is given and what submitTask later turns
     * into dashes.
     */
    private String getTodayString() {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
        return sdf.format(date);
    }

    /**
     * Calendar.add rolls over month and year, so the last day of a month yields the first day of
     * the next.
     */
    private String getTomorrowString() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        Date date = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
        return sdf.format(date);
    }

    private void initParticipants() {
        participantRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // 末尾的添加按钮项
        participants.add(new ParticipantAdapter.ParticipantItem(null, 1));
        participantAdapter = new ParticipantAdapter(participants);
        participantRecyclerView.setAdapter(participantAdapter);
        participantRecyclerView.setItemAnimator(null);

        participantAdapter.a(new a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                // A real participant is removed from the row; a position holding the add button
                // (null userInfo) is ignored.
                ParticipantAdapter.ParticipantItem deleteItem = (ParticipantAdapter.ParticipantItem) adapter.c(position);
                if (deleteItem.userInfo != null) {
                    participants.remove(deleteItem);
                    participantAdapter.notifyItemRemoved(position);
                }
            }
        });

        participantAdapter.setParticipantAddListener(new ParticipantAdapter.ParticipantAddListener() {
            @Override
            public void onAdd() {
                // Usernames of the current participants are passed to the picker as already
                // selected; the returned list then replaces participants in handleContactResult
                // under result code 2.
                List<String> selectedPeople = new ArrayList<>();
                for (ParticipantAdapter.ParticipantItem item : participants) {
                    if (item.userInfo != null) {
                        selectedPeople.add(item.userInfo.username);
                    }
                }
                ContactEntity.ChooseContactsArg arg = new ContactEntity.ChooseContactsArg(addTaskParam.projectId,
                        true, 1, null, selectedPeople, null, false);
                ITaskServiceImpl.getTaskService().chooseContacts(arg, "选择参与人");
            }
        });
    }

    /**
     * Runs on a location change: the responsible person goes back to the session user as in
     * initData, and tags, cached picker selections and participants are cleared, leaving only the
     * add button.
     */
    private void resetResponsibleUser() {
        responsiblePassport = SessionManager.getInstance().getUsername();//默认的负责人是自己

        if (SessionManager.getInstance().getRealname() != null) {
            responsibleName = SessionManager.getInstance().getRealname();
        } else {
            responsibleName = SessionManager.getInstance().getUsername();
        }
        principalText.setText(responsibleName);
        addTaskParam.responsibleUser.enterpriseId = SessionManager.getInstance().getCurrentEnterpriseId();
        addTaskParam.responsibleUser.passport = responsiblePassport;
        selectedTags.clear();
        tagAdapter.notifyDataSetChanged();
        TaskCache.getInstance().selectedContacts.clear();
        TaskCache.getInstance().selectedDepts.clear();
        participants.clear();
        participants.add(new ParticipantAdapter.ParticipantItem(null, 1));
        participantAdapter.notifyDataSetChanged();
    }

    /**
     * Code 1 sets the responsible person, changing only the passport while enterpriseId keeps its
     * session value; code 2 rebuilds the participant list from the returned users and re-adds the
     * trailing add button; other codes are ignored.
     */
    private void handleContactResult(int resultCode, Intent data) {
        if (resultCode == 1) {
            // 负责人
            ContactEntity.CoUserInfoItem coUserInfoItem = (ContactEntity.CoUserInfoItem) data.getSerializableExtra("response");
            responsiblePassport = coUserInfoItem.username;
            responsibleName = coUserInfoItem.realname;
            principalText.setText(ContactEntity.formatContactName(responsiblePassport, responsibleName));
            addTaskParam.responsibleUser.passport = responsiblePassport;
        } else if (resultCode == 2) {
            // 参与人
            List<ContactEntity.CoUserInfoItem> selectParticipantList = (List<ContactEntity.CoUserInfoItem>) data.getSerializableExtra("response");
            participants.clear();
            for (ContactEntity.CoUserInfoItem item : selectParticipantList) {
                participants.add(new ParticipantAdapter.ParticipantItem(item, 0));
            }
            participants.add(new ParticipantAdapter.ParticipantItem(null, 1));
            participantAdapter.notifyDataSetChanged();
        }
    }


    /**
     * When priority is 0 to 3, exactly one button ends up selected; any other value leaves all
     * four unselected.
     */
    private void refreshPriorityState() {
        priorityNoneText.setSelected((addTaskParam.priority == 0));
        priorityLowText.setSelected((addTaskParam.priority == 1));
        priorityMediumText.setSelected((addTaskParam.priority == 2));
        priorityHighText.setSelected((addTaskParam.priority == 3));
    }

    private void submitTask() {

        if (TextUtils.isEmpty(addTaskParam.taskName)) {
            Toast.makeText(this, "主题不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Containing "待办" matches both today's and tomorrow's to-do, so both map to 0; a label
        // matching none of these leaves classification untouched.
        if (typeText.getText().toString().contains("待办")) {
            addTaskParam.classification = 0;
        } else if (typeText.getText().toString().equals("下一步行动")) {
            addTaskParam.classification = 1;
        } else if (typeText.getText().toString().equals("收集箱")) {
            addTaskParam.classification = 2;
        }

        // Examples: "无" alone gives all-zero start and end; "无-X" keeps only X as the end; "X-Y"
        // gives both, with each yyyy.MM.dd turned into yyyy-MM-dd. Splitting on "-" works only
        // because the shown dates use dots.
        if (timeText.getText().toString().equals("无")) {
            addTaskParam.startDate = "0000-00-00";
            addTaskParam.endDate = "0000-00-00";
        } else {
            String[] time = timeText.getText().toString().split("-");

            if (time[0].equals("无")) {
                addTaskParam.startDate = "0000-00-00";
                addTaskParam.endDate = time[1].replace(".", "-");
            } else if (time[1].equals("无")) {
                addTaskParam.startDate = time[0].replace(".", "-");
                addTaskParam.endDate = "0000-00-00";
            } else {
                addTaskParam.startDate = time[0].replace(".", "-");
                addTaskParam.endDate = time[1].replace(".", "-");
            }
        }

        addTaskParam.tags.clear();
        addTaskParam.tags.addAll(selectedTags);

        // Order sent: the responsible person first, then the current user if different, then the
        // rest. With rows A, B, me and the add button and A responsible, the loop adds only B and
        // the result is A, me, B; with me responsible it is me, B.
        String currentUser = SessionManager.getInstance().getUsername();
        boolean responsibleUserIsMe = responsiblePassport.equals(currentUser);
        // 参与人
        addTaskParam.participants.clear();
        for (ParticipantAdapter.ParticipantItem item : participants) {
            if (item.userInfo != null && !item.userInfo.username.equals(responsiblePassport) && !item.userInfo.username.equals(currentUser)) {
                TaskEntity.UserIdentityParam param = new TaskEntity.UserIdentityParam();
                param.enterpriseId = SessionManager.getInstance().getCurrentEnterpriseId();
                param.passport = item.userInfo.username;
                addTaskParam.participants.add(param);
            }
        }
        if (responsibleUserIsMe) {
            TaskEntity.UserIdentityParam param = new TaskEntity.UserIdentityParam();
            param.enterpriseId = SessionManager.getInstance().getCurrentEnterpriseId();
            param.passport = responsiblePassport;
            addTaskParam.participants.add(0, param);
        } else {
            TaskEntity.UserIdentityParam param = new TaskEntity.UserIdentityParam();
            param.enterpriseId = SessionManager.getInstance().getCurrentEnterpriseId();
            param.passport = responsiblePassport;
            addTaskParam.participants.add(0, param);

            param = new TaskEntity.UserIdentityParam();
            param.enterpriseId = SessionManager.getInstance().getCurrentEnterpriseId();
            param.passport = currentUser;
            addTaskParam.participants.add(1, param);
        }

        // The outcome is handled in onEventMainThread, which also dismisses this busy indicator.
        startJobWithBusyIndicator(new AddTaskJob(addTaskParam), "正在新建任务...");
    }

    /**
     * On success it shows a toast raised 260 px above the bottom, flags the task list for refresh
     * through AppState and closes; on failure it shows the message only when the error was not
     * already handled, and the screen stays open so the user can submit again.
     */
    public void onEventMainThread(TaskEntity.AddTaskResult result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            Toast toast = Toast.makeText(CreateTaskActivity.this, "新建成功", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 260);
            toast.show();
            AppState.getInstance().needRefreshTaskList = true;
            CreateTaskActivity.this.finish();
        } else if (!result.isExceptionHandled) {
            Toast.makeText(this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
        }
    }


}
