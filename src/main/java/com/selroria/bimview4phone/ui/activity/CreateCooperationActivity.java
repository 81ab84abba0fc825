/*
 * Builds and submits a new collaboration item from a form that collects a theme, leader, related
 * people, type, priority, marker, deadline, an optional model binding, attachments, a voice note
 * and, for the hazard type, hazard fields. Every picker writes into one shared
 * CreateCollaborationEvent.Arg (createArg). submitCollaboration validates that object and sends it
 * through CreateCollaborationJob, and the outcome comes back through the event bus to
 * onEventMainThread(CreateCollaborationEvent). The "enter_type_key" extra set by the static start
 * methods decides whether the binding is chosen by the user or read from intent extras by
 * bindIntentData. Pickers report back either through onActivityResult or by relaunching this
 * activity into onNewIntent, and CollaborationDataJob supplies the default type, priority and
 * marker when the screen opens.
 */
package com.selroria.bimview4phone.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.config.TroubleConfig;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.CollaborationEvent;
import com.selroria.bimview4phone.events.GetCooperationTypeEvent;
import com.selroria.bimview4phone.events.GetPriorityListEvent;
import com.selroria.bimview4phone.helper.DocOpenHelper;
import com.selroria.bimview4phone.jobs.CollaborationDataJob;
import com.selroria.bimview4phone.jobs.CreateCollaborationJob;
import com.selroria.bimview4phone.jobs.GetCoTroubleElementListJob;
import com.selroria.bimview4phone.logaspectj.CollaborationLogGroup;
import com.selroria.bimview4phone.ui.fragment.ChooseContactsFragment;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent.AttachmenFile;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent.CoContract;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent.Photo;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent.Speech;
import com.selroria.libmodulebridge.events.SavePatrolCoEvent;
import com.selroria.lubanmobile.recorder.entity.RecordEntity;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.commondata.ContactEntity;
import com.selroria.mylubancommon.commondata.ContactEntity.ChooseContactsArg;
import com.selroria.mylubancommon.events.AddDwgCoEvent;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.GetCooperationIdentifyEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.ChooseDeptActivity;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter.BvDocInfo;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter.CoTemplateNode;
import com.selroria.mylubancommon.ui.view.RecordView;
import com.selroria.mylubancommon.ui.view.attachment.Attachments.AttachmentItem;
import com.selroria.mylubancommon.ui.view.attachment.LBAttachmentView;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;
import com.selroria.mylubancommon.ui.view.date.DateSelectDialog;
import com.selroria.mylubancommon.ui.view.date.WheelMainFragment;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.util.FileTypeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * One onClick handles the main form rows by switching on view id; the remaining rows get their own
 * listeners in initView. Because shouldRegisterEventBus returns true, the onEventMainThread
 * overloads receive the results of the jobs this screen starts.
 */
public class CreateCooperationActivity extends MyLubanBaseActivity implements View.OnClickListener {

    /**
     * The value 1 (REQUEST_CHOOSE_PROJECT) and the value 2 (REQUEST_CHOOSE_COMP) also serve as
     * createArg.bindType values and as the keys updateConnectModelView switches on, next to the
     * literal 3 used for component-type binding. The literal codes 9, 20 and 30 are handled in
     * onActivityResult alongside these constants.
     */
    private static final int REQUEST_CHOOSE_PROJECT = 0x01;
    private static final int REQUEST_CHOOSE_COMP = 0x02;
    private static final int REQUEST_CHOOSE_DOC = 0x03;
    private static final int REQUEST_CHOOSE_LEADER = 0x04;
    private static final int REQUEST_CHOOSE_TYPE = 0x05;
    private static final int REQUEST_CHOOSE_PRIORITY = 0x06;
    private static final int REQUEST_CHOOSE_IDENTIFY = 0x07;
    private static final int REQUEST_CHOOSE_FORM = 0X08;
    private static final int REQUEST_CHOOSE_DEPT = 0X0A;

    private RelativeLayout rootLayout;
    private NestedScrollView contentScroll;

    private LBAttachmentView attachmentView;

    private EditText themeEdit;
    private TextView leaderText;
    private TextView relatedPersonText;
    private TextView typeText;
    private TextView confirmButton;
    private TextView levelText;
    private TextView identifyText;
    private View identifyDivider;
    private RelativeLayout identifyLayout;

    private RelativeLayout connectModelLayout;
    private TextView connectModelText;
    private ImageView connectModelIcon;
    private ImageView unconnectModelIcon;

    private TextView deadlineText;
    private ToggleButton deadlineToggle;
    private EditText descEdit;
    private RecordView recordView;
    private TextView locationText;

    private RelativeLayout troubleElementLayout;
    private TextView troubleElementText;
    private LinearLayout troubleTypeContainer;
    private TextView troubleTypeText;
    private TextView troubleContentText;
    private EditText troubleContentEdit;
    private EditText troubleDescEdit;
    private TextView troubleContentLimit;
    private TextView troubleDescLimit;
    /**
     * Hazard factor and hazard type picked for the hazard collaboration type. The factor comes
     * from showTroubleElementDialog and the type from result code 30. validateInput requires both
     * ids while isTroubleType is true, and submitCollaboration copies all four into
     * createArg.dangerLib.
     */
    private String dangerFactorId;
    private String dangerFactorName;
    private String dangerTypeId;
    private String dangerTypeName;

    private TopBar topBar;
    /**
     * Read from "enter_type_key" in initView, or -1 when the extra is absent. It decides whether
     * bindIntentData runs at start, whether the location row is clickable, and how
     * updateConnectModelView labels and locks the binding row.
     */
    private int enterType;
    /**
     * Values carried in "enter_type_key". enterTypeNew leaves the binding to the user, who picks
     * it through SelectProjectActivity. The other values prefill the binding from the launching
     * intent. startFromDwg and startFromPdf set their own value, while startFromProject and
     * startFromPatrol take the value from the caller.
     */
    public static int enterTypeNew = 0x01;
    public static int enterTypeProjectBind = 0x02;
    public static int enterTypeComponentBind = 0x03;
    public static int enterTypePatrol = 0x04;
    public static int enterTypeDwg = 0x05;
    public static int enterTypePdf = 0x06;

    /**
     * Request object filled step by step by the pickers and sent whole on submit. binds, bindType
     * and ppid describe the model link. A null bindType means no link, and submitCollaboration
     * turns it into 0 with a null ppid.
     */
    private CreateCollaborationEvent.Arg createArg = new CreateCollaborationEvent.Arg();
    /**
     * contactSet holds the owner and the chosen leader, deduplicated by userName through
     * ContactItem.equals. ccContacts holds the other related people. signContacts lists the
     * usernames whose contract gets needSign when the contracts are built at submit.
     */
    private Set<ContactItem> contactSet = new HashSet<>();
    private List<ContactItem> ccContacts = new ArrayList<>();
    private List<String> signContacts = new ArrayList<>();

    /**
     * selectedDocs and selectedForms mirror the doc and form attachments so the choosers can show
     * them as preselected. createDocMap keys edited document info by file uuid; entries come from
     * the PDF preview result (code 9) and override the defaults when attachments are turned into
     * createArg.docs.
     */
    private List<AddAttachBaseAdapter.BvDocInfo> selectedDocs = new ArrayList<>();
    private List<AddAttachBaseAdapter.CoTemplateNode> selectedForms = new ArrayList<>();
    private HashMap<String, CreateCollaborationEvent.CoCreateDocInfo> createDocMap = new HashMap<>();
    /**
     * Latest recording reported by the RecordView listener; when null, no Speech is attached on
     * submit.
     */
    private RecordEntity speechRecord;

    /**
     * Project context taken from the "proj" extra or from a picker, and set back to null whenever
     * the binding is removed or reset. handleConnectChoice and the list branch of bindIntentData
     * read its ppid and projType.
     */
    private CreateCollaborationEvent.ProjInfo projInfo;
    private SavePatrolCoEvent.RsLogCoParam patrolParam;
    /**
     * Deadline as a "yyyy-MM-dd" string taken from the date dialog; null while the deadline toggle
     * is off, which means unlimited.
     */
    private String deadlineDate;
    private ContactItem ownerContact;
    private int savedScrollY;
    /**
     * Snapshot taken when the create job starts, so that collectLog in the result handler logs the
     * values that were actually submitted.
     */
    private String typeIdForLog;
    private boolean hasSignContracts;
    private boolean hasDeadline;

    /**
     * On Lollipop and later, clearing the translucent flag and adding
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS are required before setStatusBarColor has a visible
     * effect; together they tint the status bar with the top bar color.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.common_top_color));
        }
    }

    @Override
    protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_create_cooperation);
        rootLayout = (RelativeLayout) getViewById(R.id.root);
        contentScroll = (NestedScrollView) getViewById(R.id.sv_content);
        topBar = (TopBar) getViewById(R.id.topbar_create_co);
        confirmButton = (TextView) getViewById(R.id.tv_confirm);
        confirmButton.setOnClickListener(this);
        themeEdit = (EditText) getViewById(R.id.et_theme);
        leaderText = (TextView) getViewById(R.id.header_tv);
        leaderText.setOnClickListener(this);
        relatedPersonText = (TextView) getViewById(R.id.tv_related_person);
        relatedPersonText.setOnClickListener(this);
        typeText = (TextView) getViewById(R.id.tv_type);
        levelText = (TextView) getViewById(R.id.tv_level);
        identifyText = (TextView) getViewById(R.id.tv_identify);
        identifyDivider = getViewById(R.id.v_identify);
        identifyLayout = (RelativeLayout) getViewById(R.id.rlly_identify);
        connectModelLayout = (RelativeLayout) getViewById(R.id.rlly_conn_modle);
        connectModelText = (TextView) getViewById(R.id.tv_conn_modle);
        connectModelIcon = (ImageView) getViewById(R.id.iv_conn_modle);
        unconnectModelIcon = (ImageView) getViewById(R.id.iv_unconn_modle);
        deadlineText = (TextView) getViewById(R.id.tv_deadline);
        deadlineToggle = (ToggleButton) getViewById(R.id.deadline_toggle_btn);
        descEdit = (EditText) getViewById(R.id.et_desc);
        typeText.setOnClickListener(this);
        levelText.setOnClickListener(this);
        identifyLayout.setOnClickListener(this);
        deadlineText.setOnClickListener(this);
        connectModelLayout.setOnClickListener(this);
        unconnectModelIcon.setOnClickListener(this);
        recordView = (RecordView) getViewById(R.id.rv_create_collaboration);
        locationText = (TextView) getViewById(R.id.tv_location);
        attachmentView = (LBAttachmentView) getViewById(R.id.lbav_create_co);
        troubleElementLayout = (RelativeLayout) getViewById(R.id.rlyt_trouble_element);
        troubleElementText = (TextView) getViewById(R.id.tv_trouble_element);
        troubleTypeContainer = (LinearLayout)getViewById(R.id.rlyt_trouble_type_content_desc);
        troubleTypeText = (TextView) getViewById(R.id.tv_trouble_type);
        troubleContentText = (TextView) getViewById(R.id.tv_trouble_content);
        troubleContentEdit = (EditText) getViewById(R.id.edt_trouble_content);
        troubleDescEdit = (EditText) getViewById(R.id.edt_trouble_desc);
        troubleContentLimit = (TextView) getViewById(R.id.tv_trouble_content_limit);
        troubleDescLimit = (TextView) getViewById(R.id.tv_trouble_desc_limit);
    }

    @Override
    protected void initView() {
        super.initView();
        Intent intent = getIntent();
        enterType = intent.getIntExtra("enter_type_key", -1);
        setupTopBar();
        setupAttachmentListener();
        setupKeyboardScroll();
        initData();
        // Turning the toggle off clears the deadline, shows "不限期" (no limit) and makes the toggle
        // unclickable. It is turned back on only from showDeadlineDialog, which calls
        // setChecked(true) after a valid date is picked.
        deadlineToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    deadlineText.setEnabled(false);
                    deadlineText.setText("不限期");
                    deadlineToggle.setClickable(false);
                    deadlineDate = null;
                } else {
                    deadlineToggle.setClickable(true);
                }
            }
        });
        // While the toggle is off and unclickable, a touch-down opens the date dialog and is
        // consumed, so the toggle cannot flip itself on without a date. While it is on, the touch
        // passes through and a normal click turns it off.
        deadlineToggle.setClickable(false);
        deadlineToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !deadlineToggle.isChecked()) {
                    showDeadlineDialog();
                    return true;
                }

                return false;
            }
        });
        recordView.setOnRecordEntityChangedListener(new RecordView.RecordEntityChangedListener() {
            @Override
            public void onRecordEntityChanged(RecordEntity recordEntity) {
                speechRecord = recordEntity;
            }
        });
        // The department can be changed only on a fresh creation. The chooser answers with
        // resultCode REQUEST_CHOOSE_DEPT, which onActivityResult checks before it applies the new
        // department.
        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (enterType == enterTypeNew) {
                    ChooseDeptActivity.start(CreateCooperationActivity.this, REQUEST_CHOOSE_DEPT);
                }
            }
        });

        // Any prefilled entry binds the model link from the launch intent, where "comp" holds a
        // single CompInfo (isFrombind = true).
        if (enterType != enterTypeNew) {
            bindIntentData(intent, enterType, true);
        }

        // When the cached hazard element list is empty, it is fetched first, and the
        // GetCoTroubleElementListResult handler opens the dialog once the job succeeds. Otherwise
        // the dialog opens at once from the cache.
        troubleElementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(TroubleConfig.getInstance().troubleElements.isEmpty()) {
                    startJobWithBusyIndicator(new GetCoTroubleElementListJob(null), "正在获取隐患要素...");
                } else {
                    showTroubleElementDialog();
                }
            }
        });

        // The hazard type chooser needs a factor id, so tapping this row does nothing until an
        // element has been picked.
        troubleContentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TextUtils.isEmpty(dangerFactorId)) {
                    ChooseCoTroubleTypeActivity.start(CreateCooperationActivity.this, dangerFactorId);
                }
            }
        });

        // Live counters only; nothing here truncates the text. The count is the String length, so
        // typing "abc" shows "3/100". The description field below works the same way against 300.
        troubleContentEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void afterTextChanged(Editable editable) {
                troubleContentLimit.setText(editable.toString().length() + "/100");
            }
        });

        troubleDescEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void afterTextChanged(Editable editable) {
                troubleDescLimit.setText(editable.toString().length() + "/300");
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int type = intent.getIntExtra("type_key_on_new_intent", -1);
        if (type == 0x01) {
            switch (intent.getIntExtra("type_key", -1)) {
                case REQUEST_CHOOSE_PROJECT:
                    bindIntentData(intent, enterTypeProjectBind, false);
                    break;
                case REQUEST_CHOOSE_COMP:
                    bindIntentData(intent, enterTypeComponentBind, false);
                    break;
                case 3:
                    // Component-type binding. projInfo falls back to the "proj" extra, and the
                    // type list itself becomes createArg.binds with bindType 3. The label is
                    // refreshed to 3 even when the list is empty, in which case createArg keeps
                    // its earlier binding fields.
                    List types = (List) intent.getSerializableExtra("comptype");
                    if (this.projInfo == null) {
                        this.projInfo = (CreateCollaborationEvent.ProjInfo) intent.getSerializableExtra("proj");
                    }

                    if (types != null && !types.isEmpty()) {
                        createArg.bindType = 3;
                        createArg.binds = types;
                        createArg.ppid = this.projInfo.ppid;
                    }

                    updateConnectModelView(3);
                    break;

            }
        } else if (type == 0x02) {
            int requestCode = intent.getIntExtra("key_result_code", -1);
            handleChooseResult(requestCode, intent);
        } else if (type == 0x03) {
            handleDocResult(intent);
        }
    }

    /**
     * The given type becomes enterType. The project and the component travel as serializable
     * extras that initData and bindIntentData read back under "proj" and "comp".
     */
    public static void startFromProject(Context context, int type, CreateCollaborationEvent.ProjInfo projInfo,
                                        GraphDefine.CompInfo compInfo) {
        Intent intent = new Intent(context, CreateCooperationActivity.class);
        intent.putExtra("enter_type_key", type);
        intent.putExtra("proj", projInfo);
        intent.putExtra("comp", compInfo);
        context.startActivity(intent);
    }

    /**
     * The patrol entry carries the patrol record, its photos and its remark. bindIntentData turns
     * the remark into the description and the photos into attachments. photoInfos is cast to
     * Serializable, so the list passed in must be serializable.
     */
    public static void startFromPatrol(Context context, int type, AddPatrolEvent.Arg param,
                                       SavePatrolCoEvent.RsLogCoParam coParam) {
        Intent intent = new Intent(context, CreateCooperationActivity.class);
        intent.putExtra("enter_type_key", type);
        intent.putExtra("proj", param.projInfo);
        intent.putExtra("comp", param.compInfo);
        intent.putExtra("patrol_co", coParam);
        intent.putExtra("photos", (Serializable) param.photoInfos);
        intent.putExtra("des", param.remark);
        context.startActivity(intent);
    }

    /**
     * Started for a result, so the caller receives result code 101 with "coId" and "coMarkerId"
     * when creation succeeds. The drawing position and the photos travel in "dwg_add_co".
     */
    public static void startFromDwg(Activity activity, AddDwgCoEvent.DwgToCoParam param) {
        Intent intent = new Intent(activity, CreateCooperationActivity.class);
        intent.putExtra("enter_type_key", enterTypeDwg);
        intent.putExtra("dwg_add_co", param);
        activity.startActivityForResult(intent, REQUEST_CHOOSE_PROJECT);
    }

    public static void startFromPdf(Activity activity, AddDwgCoEvent.DwgToCoParam param) {
        Intent intent = new Intent(activity, CreateCooperationActivity.class);
        intent.putExtra("enter_type_key", enterTypePdf);
        intent.putExtra("dwg_add_co", param);
        activity.startActivityForResult(intent, REQUEST_CHOOSE_PROJECT);
    }

    /**
     * The top-bar back button goes through confirmExit, the same path as the hardware back key in
     * onKeyDown, so unsaved input always gets the discard prompt.
     */
    private void setupTopBar() {
        topBar.init(R.drawable.topbar_back_selector, -1, -1,
                "新建协作",
                R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                confirmExit();
            }
        });
        topBar.refresh();
    }

    /**
     * Leaves at once only when the theme and description are blank, there are no attachments, and
     * no hazard factor was picked for a hazard type. Anything else shows a "discard and exit?"
     * prompt. People, deadline and binding choices do not count as unsaved input here.
     */
    private void confirmExit() {
        if (TextUtils.isEmpty(themeEdit.getText().toString().trim())
                && TextUtils.isEmpty(descEdit.getText().toString().trim())
                && (attachmentView.getAttachment() == null || attachmentView.getAttachment().isEmpty())
                && (!isTroubleType() || TextUtils.isEmpty(dangerFactorId))) {
            finish();
        } else {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("本次内容未保存，放弃并退出？")
                    .setPositiveButton("放弃", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (recordView != null) {
            recordView.stopPlayback();
        }
    }

    /**
     * Builds CoBind entries from the intent, then sets createArg.binds, bindType and ppid and
     * refreshes the binding row. With isFrombind true, "comp" is one CompInfo from the launch
     * intent; with false, it is a List from a picker. A component binding with no component
     * returns early and leaves createArg untouched.
     */
    private void bindIntentData(Intent intent, int type, boolean isFrombind) {
        List<CollaborationEntity.CoBind> bindList = new ArrayList<>();
        if (projInfo == null) {
            projInfo = (CreateCollaborationEvent.ProjInfo) intent.getSerializableExtra("proj");
        }

        // ppid falls back to -1 when no project is known; the drawing and PDF branches replace it
        // with the value carried in their own parameter.
        Integer ppid = projInfo != null ? projInfo.ppid : -1;

        if (isFrombind) {
            GraphDefine.CompInfo compInfo = (GraphDefine.CompInfo) intent.getSerializableExtra("comp");
            if (type == enterTypeComponentBind && compInfo == null) {
                return;
            }

            // The launch path always produces exactly one bind, filled according to the entry
            // type.
            CollaborationEntity.CoBind bind = new CollaborationEntity.CoBind();
            bind.ppid = ppid;
            bind.projType = projInfo != null ? projInfo.projType + "" : "";
            if (type == enterTypeProjectBind) {
                createArg.bindType = REQUEST_CHOOSE_PROJECT;
            } else if (type == enterTypeDwg) {
                // A drawing binding uses bindType 4 and takes the coordinates, document id and
                // ppid from the drawing parameter rather than from projInfo. Its photos are added
                // as attachments straight away.
                AddDwgCoEvent.DwgToCoParam param = (AddDwgCoEvent.DwgToCoParam) intent.getSerializableExtra("dwg_add_co");
                createArg.bindType = 4;
                createArg.xaxis = param.x;
                createArg.yaxis = param.y;
                createArg.zaxis = param.z;
                createArg.docId = param.docId;
                createArg.ppid = param.ppid;
                ppid = param.ppid;
                attachmentView.addAttachments(param.photoInfos);
                bind.ppid = param.ppid;
                bind.projType = param.projType;
            } else if (type == enterTypePdf) {
                // A PDF binding uses bindType 5 and adds the page number and pdfKey. docId becomes
                // "" when pdfId is null. createArg.ppid is filled later from the local ppid at the
                // end of the method.
                AddDwgCoEvent.DwgToCoParam param = (AddDwgCoEvent.DwgToCoParam) intent.getSerializableExtra("dwg_add_co");
                createArg.bindType = 5;
                createArg.xaxis = param.x;
                createArg.yaxis = param.y;
                createArg.zaxis = param.z;
                createArg.pageNum = param.pageNum;
                createArg.pdfKey = param.pdfKey;
                createArg.docId = param.pdfId == null ? "" : param.pdfId + "";
                ppid = param.ppid;
                attachmentView.addAttachments(param.photoInfos);
                bind.ppid = param.ppid;
                bind.projType = param.projType;
            }  else if (type == enterTypeComponentBind || type == enterTypePatrol) {
                createArg.bindType = REQUEST_CHOOSE_COMP;
                bind.floor = compInfo.floor;
                bind.handle = compInfo.guid;
                bind.compClass = compInfo.bigCatalog;
                bind.spec = compInfo.major;
                bind.subClass = compInfo.smallCatalog;
                if (bind.projType.equals(String.valueOf(5))) {
                    bind.subClass = null;
                }

                // A patrol entry also prefills the description and attachments from the patrol
                // record, and keeps the record so that submit can attach it as createArg.patrolCo.
                if (type == enterTypePatrol) {
                    this.patrolParam = (SavePatrolCoEvent.RsLogCoParam) intent.getSerializableExtra("patrol_co");
                    String des = intent.getStringExtra("des");
                    descEdit.setText(des);
                    List<AttachmentItem> attachments = (List<AttachmentItem>)intent.getSerializableExtra("photos");
                    attachmentView.addAttachments(attachments);
                }
            }
            bindList.add(bind);
        } else {
            // Picker path. A project binding here reads projInfo.projType directly, so projInfo
            // must already be set; handleConnectChoice calls this with an empty Intent and relies
            // on the stored projInfo.
            List<GraphDefine.CompInfo> list = (List<GraphDefine.CompInfo>) intent.getSerializableExtra("comp");
            if (type == enterTypeComponentBind && (list == null || list.isEmpty())) {
                return;
            }

            if (type == enterTypeProjectBind) {
                CollaborationEntity.CoBind bind = new CollaborationEntity.CoBind();
                bind.ppid = ppid;
                bind.projType = projInfo.projType + "";
                createArg.bindType = REQUEST_CHOOSE_PROJECT;
                bindList.add(bind);
            } else if (type == enterTypeComponentBind) {
                createArg.bindType = REQUEST_CHOOSE_COMP;
                // One bind per selected component, all under the current project. For example,
                // three selected components give three binds sharing projInfo.ppid.
                for (int i = 0; i < list.size(); i++) {
                    GraphDefine.CompInfo compInfo = list.get(i);
                    CollaborationEntity.CoBind bind = new CollaborationEntity.CoBind();
                    bind.ppid = projInfo.ppid;
                    bind.projType = String.valueOf(projInfo.projType);
                    bind.floor = compInfo.floor;
                    bind.handle = compInfo.guid;
                    bind.compClass = compInfo.bigCatalog;
                    bind.spec = compInfo.major;
                    bind.subClass = compInfo.smallCatalog;
                    if (bind.projType.equals(String.valueOf(5))) {
                        bind.subClass = null;
                    }
                    bindList.add(bind);
                }
            }
        }

        // binds is replaced even when nothing was added, so an unmatched type leaves an empty
        // list. Drawing and PDF entries are refreshed through the project branch, but
        // updateConnectModelView checks enterType first and shows the drawing or PDF label
        // instead.
        createArg.binds = bindList;
        createArg.ppid = ppid;
        if (type == enterTypeProjectBind || type == enterTypeDwg || type == enterTypePdf) {
            updateConnectModelView(REQUEST_CHOOSE_PROJECT);
        } else if (type == enterTypeComponentBind || type == enterTypePatrol) {
            updateConnectModelView(REQUEST_CHOOSE_COMP);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        attachmentView.handleActivityResult(requestCode, resultCode, data);
        if (data == null && requestCode != REQUEST_CHOOSE_PROJECT && requestCode != 20) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CHOOSE_DOC:
                handleDocResult(data);
                break;

            case REQUEST_CHOOSE_LEADER:
                handleChooseResult(resultCode, data);
                break;

            // Choosing a type shows the hazard element row only for the hazard type. The hazard
            // detail block stays hidden until a hazard type has been picked, so switching away and
            // back keeps earlier hazard choices visible.
            case REQUEST_CHOOSE_TYPE: {
                GetCooperationTypeEvent.CoTypeVo item = (GetCooperationTypeEvent.CoTypeVo) data.getSerializableExtra("choose_result");
                typeText.setText(item.name);
                createArg.typeId = item.typeId;
                if(isTroubleType()) {
                    troubleElementLayout.setVisibility(View.VISIBLE);
                    if(TextUtils.isEmpty(troubleTypeText.getText())) {
                        troubleTypeContainer.setVisibility(View.GONE);
                    } else {
                        troubleTypeContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    troubleElementLayout.setVisibility(View.GONE);
                    troubleTypeContainer.setVisibility(View.GONE);
                }
                break;
            }

            case REQUEST_CHOOSE_PRIORITY: {
                GetPriorityListEvent.CoPriorityInfo result = (GetPriorityListEvent.CoPriorityInfo) data.getSerializableExtra("choose_result");
                levelText.setText(result.name);
                createArg.priority = result.code;
                break;
            }

            // Color.parseColor throws IllegalArgumentException if the marker color string cannot
            // be parsed. The marker id is stored as a string in createArg.markerid.
            case REQUEST_CHOOSE_IDENTIFY: {
                GetCooperationIdentifyEvent.PicMarker pic = (GetCooperationIdentifyEvent.PicMarker) data.getSerializableExtra("choose_result");
                identifyText.setText(pic.name);
                identifyDivider.setBackgroundColor(Color.parseColor(pic.color));
                createArg.markerid = pic.id + "";
                break;
            }

            case REQUEST_CHOOSE_FORM:
                handleFormResult(data);
                break;

            // Code 9 comes from previewPdfAttachment; the edited document info replaces any
            // earlier entry with the same uuid, and submit and delete later read it from there.
            case 9: {
                CreateCollaborationEvent.CoCreateDocInfo collaborationDoc = (CreateCollaborationEvent.CoCreateDocInfo) data
                        .getSerializableExtra("PreviewPDFActivity.docInfoShort");
                if (collaborationDoc != null) {
                    createDocMap.put(collaborationDoc.uuid, collaborationDoc);
                }

                break;
            }

            // A department is applied only when the chooser answers with resultCode
            // REQUEST_CHOOSE_DEPT. Choosing a different department runs resetRelatedBinds, which
            // drops the people and the binding chosen under the old one; choosing the same
            // department keeps them.
            case REQUEST_CHOOSE_DEPT: {
                if (resultCode == REQUEST_CHOOSE_DEPT) {
                    CompInfo.CompItem item = (CompInfo.CompItem) data.getSerializableExtra("ChooseDeptActivity.deptInfo");
                    String deptId = item.id;
                    String deptName = item.name;
                    locationText.setText(deptName);
                    if (!this.createArg.deptId.equals(deptId)) {
                        this.createArg.deptId = deptId;
                        resetRelatedBinds();
                    }
                }
                break;
            }

            // Code 20 removes from selectedDocs every document whose uuid appears in the
            // attachment view's doc list; it reads no data.
            case 20:
                ArrayList<String> uuidList = new ArrayList<String>();
                for (BvDocInfo docInfo : attachmentView.getDocList()) {
                    uuidList.add(docInfo.fileuuid);
                }
                if (!selectedDocs.isEmpty()) {
                    Iterator<BvDocInfo> it = selectedDocs.iterator();
                    while (it.hasNext()) {
                        if (uuidList.contains(it.next().fileuuid)) {
                            it.remove();
                        }
                    }
                }
                break;

            // Code 30 is the hazard type chooser. The returned content and description fill the
            // editable fields, and the counters are set directly to match, for example a
            // 42-character content shows "42/100".
            case 30:
                if(resultCode == Activity.RESULT_OK) {
                    String typeId = data.getStringExtra("ChooseCoTroubleTypeActivity.typeId");
                    String typeName = data.getStringExtra("ChooseCoTroubleTypeActivity.typeName");
                    String content = data.getStringExtra("ChooseCoTroubleTypeActivity.content");
                    String desc = data.getStringExtra("ChooseCoTroubleTypeActivity.desc");

                    this.dangerTypeId = typeId;
                    this.dangerTypeName = typeName;
                    troubleTypeContainer.setVisibility(View.VISIBLE);
                    troubleTypeText.setText(typeName);
                    troubleContentEdit.setText(content);
                    troubleContentLimit.setText(content.length() + "/100");
                    troubleDescEdit.setText(desc);
                    troubleDescLimit.setText(desc.length() + "/300");
                }

                break;

            default:
                break;
        }

        // The scroll to the bottom is posted so it runs after the new binding or attachments have
        // been laid out; calling fullScroll directly would measure the old content height.
        if (requestCode == REQUEST_CHOOSE_PROJECT || requestCode == REQUEST_CHOOSE_COMP
                || requestCode == REQUEST_CHOOSE_DOC || requestCode == REQUEST_CHOOSE_FORM) {
            contentScroll.post(new Runnable() {
                @Override
                public void run() {
                    contentScroll.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Removes the item from the view and any edits stored for its uuid, then removes the first
     * form with that uuid, or failing that the first document. The early returns mean one chooser
     * entry is removed per call, with forms checked before documents.
     */
    private void removeAttachment(AttachmentItem item, String uuid) {
        List<AttachmentItem> list = attachmentView.getAttachment();
        if (item != null && list.contains(item)) {
            attachmentView.removeAttachment(list.indexOf(item));
            createDocMap.remove(uuid);
        }

        if (!selectedForms.isEmpty()) {
            Iterator<AddAttachBaseAdapter.CoTemplateNode> iterator = selectedForms.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().uuid.equals(uuid)) {
                    iterator.remove();
                    return;
                }
            }
        }

        if (!selectedDocs.isEmpty()) {
            Iterator<AddAttachBaseAdapter.BvDocInfo> iterator = selectedDocs.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().fileuuid.equals(uuid)) {
                    iterator.remove();
                    return;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_confirm) {
            if (!AppHelper.isRapidClick()) {
                submitCollaboration();
            }
        } else if (id == R.id.header_tv) {
            ChooseContactsActivity.start(this,
                    new ChooseContactsArg(createArg.deptId, false, 4),
                    "选择负责人");
        } else if (id == R.id.tv_related_person) {
            List<String> contactList = new ArrayList<String>();
            List<String> ccList = new ArrayList<>();
            for (ContactItem item : contactSet) {
                contactList.add(item.userName);
            }
            for (ContactItem item : ccContacts) {
                ccList.add(item.userName);
            }
            ChooseContactsActivity.start(this,
                    new ChooseContactsArg(createArg.deptId, true, 4,
                            contactList, ccList, signContacts, true),
                    "选择相关人");
        } else if (id == R.id.tv_type) {
            ElementListActivity.start(this, 1);
        } else if (id == R.id.tv_level) {
            ElementListActivity.start(this, 2);
        } else if (id == R.id.rlly_identify) {
            ElementListActivity.start(this, 3);
        } else if (id == R.id.rlly_conn_modle) {
            // The binding dialog opens for prefilled entries, or for a fresh creation that has no
            // binding yet; a bound fresh creation must unlink first through the unlink icon. The
            // switch matches the text of each item, so the strings in the two array resources must
            // equal the case labels exactly.
            if (enterType != enterTypeNew || createArg.binds == null || createArg.binds.isEmpty()) {
                final String[] connectTypes = getConnectModelTypes();
                new android.app.AlertDialog.Builder(CreateCooperationActivity.this)
                        .setItems(getConnectModelTypesArrayId(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (connectTypes[i]) {
                                    case "与工程相关":
                                        if (enterType == enterTypeNew) {
                                            SelectProjectActivity.start(CreateCooperationActivity.this,
                                                    REQUEST_CHOOSE_PROJECT, 1, createArg.deptId);
                                        } else {
                                            handleConnectChoice(REQUEST_CHOOSE_PROJECT, projInfo);
                                        }
                                        break;

                                    case "与构件相关":
                                        if (enterType == enterTypeNew) {
                                            SelectProjectActivity.start(CreateCooperationActivity.this, REQUEST_CHOOSE_COMP, 1, createArg.deptId);
                                        } else {
                                            handleConnectChoice(REQUEST_CHOOSE_COMP, projInfo);
                                        }
                                        break;

                                    case "与构件类型相关":
                                        if (enterType == enterTypeNew) {
                                            SelectProjectActivity.start(CreateCooperationActivity.this, 3, 1, createArg.deptId);
                                        } else {
                                            handleConnectChoice(3, projInfo);
                                        }
                                        break;
                                }
                            }
                        }).show().setCanceledOnTouchOutside(true);
            }
        } else if (id == R.id.iv_unconn_modle) {
            // Confirming the unlink clears binds, bindType and projInfo. With binds null on a
            // fresh creation, updateConnectModelView(-1) shows "请选择" (please choose) again.
            new android.app.AlertDialog.Builder(CreateCooperationActivity.this).setMessage("是否删除关联?")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    createArg.binds = null;
                    createArg.bindType = null;
                    projInfo = null;
                    updateConnectModelView(-1);
                }
            }).show();
        } else if (id == R.id.tv_deadline) {
            showDeadlineDialog();
        }
    }

    /**
     * Opens a day picker that starts at the current deadline or, when there is none, at now. The
     * chosen start timestamp is formatted, parsed back and reduced to the start of its day, then
     * compared with TimeUtil.getDayStart(-1L). A day before that is rejected with a toast;
     * otherwise the date is stored and the toggle is checked.
     */
    private void showDeadlineDialog() {
        new DateSelectDialog.Builder(getSupportFragmentManager())
                .setShowType(DateSelectDialog.ShowType.DAY)
                .setInit(true).setStartStamp(TextUtils.isEmpty(deadlineDate) ? System.currentTimeMillis()
                : DateUtils.parseWithPattern(deadlineDate, "yyyy-MM-dd"))
                .setListener(new DateSelectDialog.DateSelectListener() {
                    @Override
                    public void onDateSelected(WheelMainFragment.DateType type, String dateRstr,
                                               long startTimestamp, long endTimestamp) {
                        String deadline = DateUtils.formatTimeMillis(startTimestamp, false);
                        long fs = TimeUtil.getDayStart(TimeUtil.parseDate(deadline));
                        if (TimeUtil.getDayStart(-1L) > fs) {
                            Toast.makeText(CreateCooperationActivity.this, "期限不能早于今天！", Toast.LENGTH_SHORT).show();
                        } else {
                            deadlineDate = deadline;
                            deadlineText.setEnabled(true);
                            deadlineText.setText(deadlineDate);
                            deadlineToggle.setClickable(true);
                            deadlineToggle.setChecked(true);
                        }
                    }

                    @Override
                    public void onDismissed() {

                    }
                }).build();
    }

    /**
     * Collects every failure into one numbered message instead of stopping at the first. An empty
     * title with no type gives "1.协作主题不应为空" and "2.协作类型不应为空" on separate lines in a single dialog.
     * The location parameter is the marker id, which its message reports as "标识" (marker).
     */
    private boolean validateInput(String title, String desc, String type, String priority, String location) {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        if (title.isEmpty()) {
            sb.append((++index) + "." + "协作主题不应为空" + "\n");
        }
        if (title.trim().length() > 50) {
            sb.append((++index) + "." + "协作主题不能超过50个字\n");
        }

        if (isTroubleType() && (TextUtils.isEmpty(dangerFactorId) || TextUtils.isEmpty(dangerTypeId))) {
            sb.append((++index) + "." + "隐患要素、隐患类别不能为空" + "\n");
        }

        if (isTroubleType() && (TextUtils.isEmpty(troubleContentEdit.getText().toString().trim())
                || TextUtils.isEmpty(troubleDescEdit.getText().toString().trim()))) {
            sb.append((++index) + "." + "隐患内容、隐患说明不能为空" + "\n");
        }

        if (desc.trim().length() > 500) {
            sb.append((++index) + "." + "协作描述不能超过500个字\n");
        }

        if (TimeUtil.containsSpecialChar(title)) {
            sb.append((++index) + "." + "协作主题含有特殊字符或表情\n");
        }

        if (TimeUtil.containsSpecialChar(desc)) {
            sb.append((++index) + "." + "描述内容含有特殊字符或表情\n");
        }

        if (type == null) {
            sb.append((++index) + "." + "协作类型不应为空" + "\n");
        }
        if (priority == null) {
            sb.append((++index) + "." + "优先级不应为空" + "\n");
        }
        if (location == null) {
            sb.append((++index) + "." + "标识不应为空" + "\n");
        }
        if (index != 0) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.prompt_title))
                    .setMessage(sb).show().setCanceledOnTouchOutside(true);
            return false;
        }

        return true;
    }

    /**
     * bindType is defaulted to 0 before validation, so an unbound form keeps 0 even when
     * validation fails and the user edits and submits again.
     */
    private void submitCollaboration() {
        createArg.name = themeEdit.getText().toString().trim();
        createArg.desc = descEdit.getText().toString().trim();
        if (createArg.bindType == null) {
            createArg.bindType = 0;
            createArg.ppid = null;
        }

        if (validateInput(createArg.name, createArg.desc, createArg.typeId, createArg.priority, createArg.markerid)) {
            if (deadlineToggle.isChecked()) {
                createArg.deadline = deadlineDate;
            } else {
                createArg.deadline = null;
            }

            // Contracts come from contactSet first and then ccContacts, with list.contains
            // skipping entries that CoContract.equals treats as already present. needSign is set
            // only for usernames in signContacts.
            List<CoContract> list = new ArrayList<>();
            for (ContactItem item : contactSet) {
                CoContract contract = new CoContract();
                contract.username = item.userName;
                if (signContacts.contains(item.userName)) {
                    contract.needSign = true;
                }
                if (!list.contains(contract)) {
                    list.add(contract);
                }
            }
            for (ContactItem item : ccContacts) {
                CoContract contract = new CoContract();
                contract.username = item.userName;
                if (signContacts.contains(item.userName)) {
                    contract.needSign = true;
                }

                if (!list.contains(contract)) {
                    list.add(contract);
                }
            }
            createArg.contracts.clear();
            createArg.contracts.addAll(list);

            // Attachments are split by type: 1 is a photo, 2 is a document and 3 is a form.
            // Documents and forms use the edited info from createDocMap when there is one. Without
            // it, a document defaults to needSign false with sourceType 1, and a form to needSign
            // true with sourceType 2.
            createArg.docs = new ArrayList<>();
            AttachmenFile files = new AttachmenFile();
            List<Photo> photoList = new ArrayList<>();
            for (AttachmentItem attachmentItem : attachmentView.getAttachment()) {
                if (attachmentItem.type == 1) {
                    CreateCollaborationEvent.Photo photo = new CreateCollaborationEvent.Photo();
                    photo.localPath = attachmentItem.filePath;
                    photo.fileName = attachmentItem.name;
                    photoList.add(photo);
                } else if (attachmentItem.type == 2) {
                    CreateCollaborationEvent.CoCreateDocInfo collaborationDoc = new CreateCollaborationEvent.CoCreateDocInfo();
                    if (createDocMap != null && createDocMap.containsKey(((BvDocInfo) attachmentItem.data).fileuuid)) {
                        CreateCollaborationEvent.CoCreateDocInfo reference = createDocMap.get(((BvDocInfo) attachmentItem.data).fileuuid);
                        collaborationDoc.name = attachmentItem.name;
                        collaborationDoc.needSign = reference.needSign;
                        collaborationDoc.uuid = reference.uuid;
                        collaborationDoc.size = reference.size;
                        collaborationDoc.md5 = reference.md5;
                        collaborationDoc.sourceType = reference.sourceType;
                        collaborationDoc.modifys = reference.modifys;
                        createArg.docs.add(collaborationDoc);
                    } else {
                        collaborationDoc.name = attachmentItem.name;
                        collaborationDoc.needSign = false;
                        collaborationDoc.uuid = ((BvDocInfo) attachmentItem.data).fileuuid;
                        collaborationDoc.size = ((BvDocInfo) attachmentItem.data).filesize;
                        collaborationDoc.md5 = ((BvDocInfo) attachmentItem.data).fileMd5;
                        collaborationDoc.sourceType = 1;
                        createArg.docs.add(collaborationDoc);
                    }
                } else if (attachmentItem.type == 3) {
                    CreateCollaborationEvent.CoCreateDocInfo collaborationDoc = new CreateCollaborationEvent.CoCreateDocInfo();
                    if (createDocMap != null && createDocMap.containsKey(((CoTemplateNode) attachmentItem.data).uuid)) {
                        CreateCollaborationEvent.CoCreateDocInfo reference = createDocMap.get(((CoTemplateNode) attachmentItem.data).uuid);
                        collaborationDoc.name = attachmentItem.name;
                        collaborationDoc.needSign = reference.needSign;
                        collaborationDoc.uuid = reference.uuid;
                        collaborationDoc.sourceType = reference.sourceType;
                        collaborationDoc.md5 = reference.md5;
                        collaborationDoc.size = reference.size;
                        collaborationDoc.modifys = reference.modifys;
                        createArg.docs.add(collaborationDoc);
                    } else {
                        collaborationDoc.name = attachmentItem.name;
                        collaborationDoc.needSign = true;
                        collaborationDoc.uuid = ((CoTemplateNode) attachmentItem.data).uuid;
                        collaborationDoc.sourceType = 2;
                        collaborationDoc.md5 = ((CoTemplateNode) attachmentItem.data).md5;
                        // The form size is stored as text, so Long.parseLong throws
                        // NumberFormatException if it is not a whole number.
                        collaborationDoc.size = Long.parseLong(((CoTemplateNode) attachmentItem.data).size);
                        createArg.docs.add(collaborationDoc);
                    }
                }
            }
            files.photos = photoList;
            if (speechRecord != null) {
                Speech speech = new Speech();
                speech.localPath = speechRecord.filePath;
                speech.duration = ((Integer) speechRecord.duration).intValue();
                files.speech = speech;
            }

            createArg.files = files;
            // The patrol record is attached only for a patrol entry, and the hazard block only
            // while the displayed type is the hazard type.
            if (enterType == enterTypePatrol && patrolParam != null) {
                createArg.patrolCo = patrolParam;
            }

            if (isTroubleType()) {
                createArg.dangerLib = new CreateCollaborationEvent.CoTroubleParam();
                createArg.dangerLib.dangerFactorId = dangerFactorId;
                createArg.dangerLib.dangerFactorName = dangerFactorName;
                createArg.dangerLib.dangerTypeId = dangerTypeId;
                createArg.dangerLib.dangerTypeName = dangerTypeName;
                createArg.dangerLib.content = troubleContentEdit.getText().toString().trim();
                createArg.dangerLib.description = troubleDescEdit.getText().toString().trim();
            }

            // The cancel listener is empty, so dismissing the busy dialog leaves the job running
            // and its result event still arrives here.
            startJobWithBusyIndicator(new CreateCollaborationJob(createArg),
                    "正在新建协作...", new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {

                        }
                    });

            typeIdForLog = createArg.typeId;
            hasSignContracts = !signContacts.isEmpty();
            hasDeadline = createArg.deadline != null;
        }
    }

    /**
     * The creation is logged before success is known, using the snapshot taken at submit. On
     * success the refresh flag is raised, result code 101 carries the new id and marker, and the
     * screen closes. On failure an error toast is shown and the form stays open for another try.
     */
    public void onEventMainThread(CreateCollaborationEvent event) {
        collectLog(typeIdForLog, hasSignContracts, hasDeadline, getAttachTypes());

        dismissBusyIndicator();
        if (event.isSucc) {
            if(isTroubleType()) {
                collectLog();
            }
            Toast toast = Toast.makeText(this,
                    "新建成功", Toast.LENGTH_SHORT);
            // Gravity.BOTTOM with a y offset of 260 places the toast 260 pixels above the bottom
            // edge.
            toast.setGravity(Gravity.BOTTOM, 0, 260);
            toast.show();
            AppState.getInstance().needRefresh = true;

            Intent data = new Intent();
            data.putExtra("coId", event.coId);
            data.putExtra("coMarkerId", event.param.markerid);
            setResult(101, data);
            finish();
        } else {
            Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hazard mode is decided by the displayed type name matching "隐患问题" (hazard problem), not by a
     * type id, so it follows whatever name the server returns for the type.
     */
    private boolean isTroubleType() {
        return (this.typeText != null) && "隐患问题".equals(this.typeText.getText().toString());
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected boolean shouldHideKeyboard() {
        return true;
    }

    /**
     * The signed-in user, with the username lowercased, becomes the default leader and the only
     * related person. The department comes from the launching project, which also locks the
     * location row visually by removing its drawable, or else from the cached branch config. The
     * lookup lists load through CollaborationDataJob.
     */
    private void initData() {
        ownerContact = new ContactItem(SessionManager.getInstance().getUsername().toLowerCase(),
                SessionManager.getInstance().getRealname());

        createArg.collaborator = SessionManager.getInstance().getUsername().toLowerCase();
        leaderText.setText(this.ownerContact.toString());
        createArg.contracts = new ArrayList<>();
        contactSet.add(this.ownerContact);
        relatedPersonText.setText(this.ownerContact.toString());

        projInfo = (CreateCollaborationEvent.ProjInfo) getIntent().getSerializableExtra("proj");
        if (projInfo != null) {
            locationText.setText(projInfo.deptName);
            locationText.setCompoundDrawables(null, null, null, null);
            createArg.deptId = projInfo.deptId;
        } else {
            CompInfo.CompItem config = BranchCache.getInstance().getConfig();
            locationText.setText(config.name);
            createArg.deptId = config.id;
        }
        startJobWithBusyIndicator(new CollaborationDataJob(""), "正在初始化");
    }

    /**
     * Maps a bind type to its label: 1 gives "工程", 2 gives "构件", 3 gives "构件类型", and -1 or any
     * other value leaves "请选择". Drawing and PDF entries lock the binding row and the location row.
     * Other entries show the unlink and link icons only on a fresh creation, and lock the row when
     * the project has no model uuid or the entry is a patrol.
     */
    private void updateConnectModelView(int bindType) {
        String projType = "请选择";
        switch (bindType) {
            case REQUEST_CHOOSE_PROJECT:
                projType = "工程";
                break;

            case REQUEST_CHOOSE_COMP:
                projType = "构件";
                break;

            case 3:
                projType = "构件类型";
                break;
        }

        if ((enterType == enterTypeNew && createArg.binds == null) || createArg.binds.isEmpty()) {
            connectModelText.setText("请选择");
            connectModelText.setTextColor(getResources().getColor(R.color.common_main_txt_normal_color));
            unconnectModelIcon.setVisibility(View.GONE);
        } else if (enterType == enterTypeDwg) {
            connectModelText.setText("Dwg图纸");
            unconnectModelIcon.setVisibility(View.GONE);
            connectModelLayout.setEnabled(false);
            connectModelText.setEnabled(false);
            connectModelIcon.setVisibility(View.GONE);
            locationText.setEnabled(false);
            locationText.setCompoundDrawables(null, null, null, null);
        } else if (enterType == enterTypePdf) {
            connectModelText.setText("PDF图纸");
            unconnectModelIcon.setVisibility(View.GONE);
            connectModelLayout.setEnabled(false);
            connectModelText.setEnabled(false);
            connectModelIcon.setVisibility(View.GONE);
            locationText.setEnabled(false);
            locationText.setCompoundDrawables(null, null, null, null);
        } else {
            connectModelText.setText(projType);
            unconnectModelIcon.setVisibility(enterType == enterTypeNew ? View.VISIBLE : View.GONE);
            connectModelIcon.setVisibility(enterType == enterTypeNew ? View.VISIBLE : View.GONE);
            if ((projInfo != null && projInfo.modelUuid == null) || enterType == enterTypePatrol) {
                connectModelLayout.setEnabled(false);
                connectModelText.setEnabled(false);
            } else {
                connectModelText.setTextColor(getResources().getColor(R.color.common_main_txt_select_color));
            }
        }

    }

    /**
     * Preselects the first type, the first priority and the first remaining marker, each only when
     * its lookup succeeded and returned items. The marker list is filtered before result.isSucc is
     * checked, so result.result must be non-null even when the lookup fails.
     */
    public void onEventMainThread(CollaborationDataJob.CollaborationData data) {
        dismissBusyIndicator();
        GetCooperationTypeEvent cooperationType = data.cooperationType;
        GetPriorityListEvent priorityList = data.priorityList;
        GetCooperationIdentifyEvent result = data.identifyInfo;
        // markers of type 1 are left out of the list
        List<GetCooperationIdentifyEvent.PicMarker> identifyList = new ArrayList<>();
        for (GetCooperationIdentifyEvent.PicMarker item : result.result) {
            if (item.type != 1) {
                identifyList.add(item);
            }
        }

        if (cooperationType.isSucc && !cooperationType.result.isEmpty()) {
            createArg.typeId = cooperationType.result.get(0).typeId;
            typeText.setText(cooperationType.result.get(0).name);
            if(isTroubleType()) {
                troubleElementLayout.setVisibility(View.VISIBLE);
            }
        }

        if (priorityList.isSucc && !priorityList.result.isEmpty()) {
            createArg.priority = priorityList.result.get(0).code;
            levelText.setText(priorityList.result.get(0).name);
        }

        if (result.isSucc && !identifyList.isEmpty()) {
            createArg.markerid = identifyList.get(0).id + "";
            identifyText.setText(identifyList.get(0).name);
            identifyDivider.setBackgroundColor(Color.parseColor(identifyList.get(0).color));
        }
    }

    /**
     * Answer to the fetch started from the hazard element row; errors already handled elsewhere
     * are not shown a second time.
     */
    public void onEventMainThread(CollaborationEvent.GetCoTroubleElementListResult event) {
        dismissBusyIndicator();

        if(event.isSucc) {
            showTroubleElementDialog();
        } else if(!event.isExceptionHandled) {
            showToast(event.getErrMsg());
        }
    }

    /**
     * names and ids are filled in parallel from the same cached list, so index i of the dialog
     * maps to ids.get(i). Picking an element stores the factor and opens the hazard type chooser
     * at once. An empty list shows a toast asking for the hazard library to be configured on the
     * server.
     */
    private void showTroubleElementDialog() {
        int size = TroubleConfig.getInstance().troubleElements.size();
        if(size == 0) {
            showToast("请在Center后台配置隐患库内容");
        } else {
            final String[] names = new String[size];
            final List<String> ids = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                names[i] = TroubleConfig.getInstance().troubleElements.get(i).name;
                ids.add(TroubleConfig.getInstance().troubleElements.get(i).id);
            }

            new android.app.AlertDialog.Builder(this)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dangerFactorName = names[i];
                            dangerFactorId = ids.get(i);
                            ChooseCoTroubleTypeActivity.start(CreateCooperationActivity.this, dangerFactorId);

                            troubleElementText.setText(dangerFactorName);
                            troubleElementText.setTextColor(getResources().getColor(R.color.common_text_black_color));
                        }
                    }).show().setCanceledOnTouchOutside(true);
        }
    }

    /**
     * A document is used when present; otherwise the form node is used with its suffix appended to
     * the name. Any edits already stored for the uuid are passed in so editing continues from
     * them, and the result returns under code 9.
     */
    private void previewPdfAttachment(AddAttachBaseAdapter.BvDocInfo info, AddAttachBaseAdapter.CoTemplateNode node) {
        PreviewPDFActivity.DocInfoShort infoShort = new PreviewPDFActivity.DocInfoShort();
        if (null != info || null != node) {
            if (info != null) {
                infoShort.name = info.filename;
                infoShort.uuid = info.fileuuid;
                infoShort.md5 = info.fileMd5;
                infoShort.size = info.filesize;
                infoShort.docId = info.docId;
                infoShort.ppid = info.ppid;
                infoShort.sourceType = 1;
                infoShort.needSign = false;
            } else {
                infoShort.name = node.name + "." + node.suffix;
                infoShort.uuid = node.uuid;
                infoShort.md5 = node.md5;
                infoShort.size = Long.parseLong(node.size);
                infoShort.sourceType = 2;
                infoShort.needSign = true;
            }

            PreviewPDFActivity.launchForEdit(9 , this, PreviewPDFActivity.ENTER_TYPE_LOCAL,
                    infoShort, null, createDocMap.get(infoShort.uuid));
        }
    }


    /**
     * Identity is the userName alone, so the same user with a different real name collapses to one
     * entry in contactSet and is matched by the removal loops in handleChooseResult.
     */
    public static class ContactItem {
        public String userName;
        public String realName;

        public ContactItem(String userName, String realName) {
            this.userName = userName;
            this.realName = realName;
        }

        @Override
        public boolean equals(Object o) {
            ContactItem item = (ContactItem) o;
            return this.userName.equals(item.userName);
        }

        @Override
        public int hashCode() {
            return this.userName.hashCode();
        }

        @Override
        public String toString() {
            return ChooseContactsFragment.valueOrDefault(this.userName, this.realName);
        }
    }

    /**
     * Passes the uuids of documents that carry edits along with the current selection and the
     * remaining slot count. projInfo is cleared when nothing is bound, so the chooser is not
     * scoped to a stale project.
     */
    public void openDocChooser() {
        List<String> uuidList = new ArrayList<>();
        Iterator iterator = createDocMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (((CreateCollaborationEvent.CoCreateDocInfo) entry.getValue()).modifys != null) {
                uuidList.add((String) entry.getKey());
            }
        }
        if (createArg.bindType == null || createArg.bindType == 0) {
            projInfo = null;
        }

        ChooseDocActivity.start(this, REQUEST_CHOOSE_DOC, getRemainingAttachCount(),
                selectedDocs, uuidList, createArg.deptId);
    }

    /**
     * Same edited-uuid list as the document chooser; the current type id is passed as well,
     * together with the forms already chosen.
     */
    public void openFormChooser() {
        List<String> uuidList = new ArrayList<>();
        Iterator iterator = createDocMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (((CreateCollaborationEvent.CoCreateDocInfo) entry.getValue()).modifys != null) {
                uuidList.add((String) entry.getKey());
            }
        }
        ChooseFormActivity.start(CreateCooperationActivity.this, REQUEST_CHOOSE_FORM,
                getRemainingAttachCount(), selectedForms, createArg.typeId, uuidList);
    }

    /**
     * Attachments are capped at 30 in total, so with 12 attached the choosers may add 18 more.
     */
    private int getRemainingAttachCount() {
        return 30 - attachmentView.getAttachment().size();
    }

    /**
     * Code 1 sets the leader. contactSet is rebuilt as owner plus leader, and cc entries equal to
     * either of them are dropped. The text is the comma-joined list with the last comma cut off.
     * For owner a, leader b and cc [b, c], the cc becomes [c] and the text lists a, b and c, with
     * the first two in HashSet order.
     */
    private void handleChooseResult(int requestCode, Intent data) {
        if (requestCode == 1) {
            ContactEntity.CoUserInfoItem leader = (ContactEntity.CoUserInfoItem) data.getSerializableExtra("response");
            String username = leader.username;
            String realname = leader.realname;
            leaderText.setText(ChooseContactsFragment.valueOrDefault(username, realname));
            this.createArg.collaborator = username;
            this.contactSet.clear();
            this.contactSet.add(this.ownerContact);
            this.contactSet.add(new ContactItem(username, realname));
            Iterator<ContactItem> it = this.ccContacts.iterator();
            while (it.hasNext()) {
                ContactItem item = it.next();
                Iterator it_ = this.contactSet.iterator();
                while (it_.hasNext()) {
                    ContactItem item_ = (ContactItem) it_.next();
                    if (item_.equals(item)) {
                        it.remove();
                        break;
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            Iterator<ContactItem> it2 = this.contactSet.iterator();
            while (it2.hasNext()) {
                sb.append(it2.next() + ",");
            }
            Iterator<ContactItem> it3 = this.ccContacts.iterator();
            while (it3.hasNext()) {
                sb.append(it3.next() + ",");
            }
            String relatedString = sb.toString();
            relatedPersonText.setText(relatedString.substring(0, relatedString.length() - 1));
            return;
        }
        // Code 2 replaces the related people and the signers with the chooser's answer. A missing
        // real name is filled from the previous cc entry with the same username, and entries with
        // an empty username are skipped. createArg.contracts is cleared here and rebuilt on
        // submit.
        if (requestCode == 2) {
            //原来的用户名 以及真实姓名信息
            Map<String, String> oldBase = new HashMap<>();
            for (ContactItem item : ccContacts) {
                oldBase.put(item.userName, item.realName);
            }
            this.ccContacts.clear();
            this.createArg.contracts.clear();
            List<ContactEntity.CoUserInfoItem> ccContacts = (List<ContactEntity.CoUserInfoItem>) data.getSerializableExtra("response");
            signContacts.clear();
            if (data.getStringArrayListExtra("key_sign_contacts") != null) {
                signContacts.addAll(data.getStringArrayListExtra("key_sign_contacts"));
            }

            StringBuilder sb = new StringBuilder();
            for (ContactItem item : this.contactSet) {
                sb.append(item.toString() + ",");
            }
            for (int i = 0; i < ccContacts.size(); i++) {
                ContactEntity.CoUserInfoItem item = ccContacts.get(i);

                String realName = item.realname;
                if (TextUtils.isEmpty(realName)) {
                    realName = oldBase.get(item.username);
                }
                CreateCooperationActivity.ContactItem contactItem = new CreateCooperationActivity.ContactItem(item.username, realName);

                if (!TextUtils.isEmpty(item.username)) {
                    sb.append(contactItem + ",");
                    this.ccContacts.add(contactItem);
                }
            }
            String relatedString = sb.toString();
            relatedPersonText.setText(relatedString.substring(0, relatedString.length() - 1));
            return;
        }
    }

    /**
     * The chooser returns the full selection. The new documents are the chosen ones not yet
     * selected, and the removed ones are the selected ones no longer chosen; the delete list is
     * overwritten with the removed uuids. With selected {A, B} and chosen {B, C}, C is added and A
     * is removed. Matching relies on BvDocInfo.equals.
     */
    private void handleDocResult(Intent data) {
        List<BvDocInfo> chooseDocs = (List<BvDocInfo>) data.getSerializableExtra(ChooseDocActivity.keyAddDoc);
        List<String> chooseDocsUuid = data.getStringArrayListExtra(ChooseDocActivity.keyDeleteDoc);

        // Edits survive only for the uuids the chooser reports under "key_edit_uuid"; every other
        // entry in createDocMap loses its modifys.
        clearStaleModifys(data.getStringArrayListExtra("key_edit_uuid"));

        if (chooseDocs.isEmpty() && chooseDocsUuid.isEmpty()) {
            return;
        }

        List<BvDocInfo> removeDocs = new ArrayList<>();
        for (BvDocInfo doc : chooseDocs) {
            if (selectedDocs.contains(doc)) {
                removeDocs.add(doc);
            }
        }
        List<String> removeDocsUuid = new ArrayList<>();
        for (BvDocInfo doc : selectedDocs) {
            if (!chooseDocs.contains(doc)) {
                removeDocsUuid.add(doc.fileuuid);
            }
        }
        chooseDocs.removeAll(removeDocs);
        chooseDocsUuid.clear();
        chooseDocsUuid.addAll(removeDocsUuid);
        this.selectedDocs.addAll(chooseDocs);

        List<AttachmentItem> attachmentList1 = new ArrayList<AttachmentItem>();
        for (BvDocInfo docInfo : chooseDocs) {
            AttachmentItem attachmentItem = new AttachmentItem();
            attachmentItem.name = docInfo.filename;
            attachmentItem.size = docInfo.filesize;
            attachmentItem.type = 2;
            attachmentItem.data = docInfo;

            attachmentList1.add(attachmentItem);
        }

        attachmentView.addAttachments(attachmentList1);

        Iterator<BvDocInfo> iterator = selectedDocs.iterator();
        while (iterator.hasNext()) {
            if (chooseDocsUuid.contains(iterator.next().fileuuid)) {
                iterator.remove();
            }
        }
        List<AttachmentItem> attachments = attachmentView.getAttachment();

        List<Integer> indexList = new ArrayList<Integer>();
        for (AttachmentItem attachmentItem : attachments) {
            if (attachmentItem.data != null
                    && attachmentItem.data instanceof BvDocInfo) {
                BvDocInfo docInfo = (BvDocInfo) attachmentItem.data;
                if (chooseDocsUuid.contains(docInfo.fileuuid)) {
                    indexList.add(attachmentView.getAttachment().indexOf(attachmentItem));
                }
            }
        }

        // Indices are removed from the highest down so that each removal does not shift the
        // positions still waiting to be removed.
        if (!indexList.isEmpty()) {
            for (int i = indexList.size() - 1; i >= 0; i--) {
                attachmentView.removeAttachment(indexList.get(i).intValue());
            }
        }
        for (String uuid : chooseDocsUuid) {
            createDocMap.remove(uuid);
        }
    }

    /**
     * Unlike documents, every returned form is appended to selectedForms and the deleted uuids are
     * then filtered out. A single non-PDF form clears the whole selection, shows a toast and
     * returns before any attachment changes. Forms that are both chosen and deleted are added to
     * the view and then removed again.
     */
    private void handleFormResult(Intent data) {
        List<CoTemplateNode> choosedForms = (List<CoTemplateNode>) data.getSerializableExtra(ChooseFormActivity.formKeyExtra);
        List<String> choosedFormsUuid = data.getStringArrayListExtra(ChooseFormActivity.deleteKeyExtra);

        clearStaleModifys(data.getStringArrayListExtra(ChooseFormActivity.editUuidKey));

        this.selectedForms.addAll(choosedForms);
        Iterator<CoTemplateNode> iter = this.selectedForms.iterator();
        while (iter.hasNext()) {
            CoTemplateNode node = iter.next();
            if (!node.suffix.toLowerCase().equals("pdf")) {
                Toast.makeText(this, "data error", Toast.LENGTH_SHORT).show();
                this.selectedForms.clear();
                return;
            }
            String uuid = node.uuid;
            if (choosedFormsUuid.contains(uuid)) {
                iter.remove();
            }
        }

        List<AttachmentItem> attachmentList = new ArrayList<AttachmentItem>();
        for (CoTemplateNode node : choosedForms) {
            AttachmentItem attachmentItem = new AttachmentItem();
            attachmentItem.name = node.name + "." + node.suffix;
            attachmentItem.size = Long.parseLong(node.size);
            attachmentItem.type = 3;
            attachmentItem.data = node;
            attachmentList.add(attachmentItem);
        }
        attachmentView.addAttachments(attachmentList);

        List<AttachmentItem> attachments = attachmentView.getAttachment();
        List<Integer> indexList = new ArrayList<>();
        for (AttachmentItem attachmentItem : attachments) {
            if (attachmentItem.data != null
                    && attachmentItem.data instanceof CoTemplateNode) {
                CoTemplateNode fileNode = (CoTemplateNode) attachmentItem.data;
                if (choosedFormsUuid.contains(fileNode.uuid)) {
                    indexList.add(attachmentView.getAttachment().indexOf(attachmentItem));
                }
            }
        }

        if (!indexList.isEmpty()) {
            for (int i = indexList.size() - 1; i >= 0; i--) {
                attachmentView.removeAttachment(indexList.get(i).intValue());
            }
        }

        for (String uuid : choosedFormsUuid) {
            createDocMap.remove(uuid);
        }
    }

    /**
     * Encodes the attachment kinds for logging: a photo with a local path is 1, a photo without
     * one is 2, a document is 3 and a form is 4. A 4 is added when edited documents exist and no 4
     * is present yet. A local photo plus a document gives "1,3", and no attachments give "".
     */
    private String getAttachTypes() {
        StringBuilder sb = new StringBuilder();
        List<AttachmentItem> attachmentList = attachmentView.getAttachment();
        for (AttachmentItem attachmentItem : attachmentList) {
            if (attachmentItem.type == 1) {
                if (!TextUtils.isEmpty(attachmentItem.filePath)) {
                    sb.append("1,");
                } else {
                    sb.append("2,");
                }
            } else if (attachmentItem.type == 2) {
                sb.append("3,");
            } else if (attachmentItem.type == 3) {
                sb.append("4,");
            }
        }

        if (!createDocMap.isEmpty() && !sb.toString().contains("4")) {
            sb.append("4,");
        }

        String attachType = sb.toString();
        if(TextUtils.isEmpty(attachType)) {
            return "";
        } else {
            return attachType.substring(0, attachType.length() - 1);
        }
    }

    /**
     * The threshold is a quarter of the second value returned by DensityUtil.getScreenSize. A
     * bottom edge that shrinks by more than that saves the scroll position, and one that grows
     * back by more than that restores it. Zero bottoms are skipped, so the first layout pass never
     * triggers either branch.
     */
    private void setupKeyboardScroll() {
        final int keyboardHeightThreshold = DensityUtil.getScreenSize(this).second.intValue() / 4;
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyboardHeightThreshold)) {
                    // 说明键盘已打开
                    savedScrollY = contentScroll.getScrollY();
                } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyboardHeightThreshold)) {
                    // 说明键盘已关闭
                    contentScroll.scrollTo(0, savedScrollY);
                }
            }
        });
    }

    /**
     * Keeps edits only for uuids present in the given list; entries not listed keep their map slot
     * but lose their modifys. The list must be non-null.
     */
    private void clearStaleModifys(List<String> uuidList) {
        for (Map.Entry<String, CreateCollaborationEvent.CoCreateDocInfo> entry : createDocMap.entrySet()) {
            if (!uuidList.contains(entry.getKey())) {
                entry.getValue().modifys = null;
            }
        }
    }

    /**
     * A project binding selects the second array resource; any other bind state, including none,
     * selects the first. The dialog uses the same choice so that its labels match the strings
     * switched on in onClick.
     */
    private int getConnectModelTypesArrayId() {
        return (createArg.bindType != null && createArg.bindType == REQUEST_CHOOSE_PROJECT)
                ? R.array.connect_model_types2 : R.array.connect_model_types;
    }

    private String[] getConnectModelTypes() {
        Resources res = getResources();
        return res.getStringArray(getConnectModelTypesArrayId());
    }

    /**
     * Applies a binding choice on a prefilled entry using the stored project. A project binding
     * rebuilds the bind from projInfo, a component binding opens the graph screen in select mode
     * with the project extras, and a component-type binding passes a copied ProjInfo to the type
     * chooser.
     */
    private void handleConnectChoice(int requestCode, CreateCollaborationEvent.ProjInfo source) {
        switch (requestCode) {
            case REQUEST_CHOOSE_PROJECT: {
                bindIntentData(new Intent(), enterTypeProjectBind, false);
                break;
            }

            case REQUEST_CHOOSE_COMP: {
                Intent intent = new Intent(this, SGDGraphActivity.class);
                intent.putExtra("select_comp", true);
                intent.putExtra("com.luban.ProjNavigationActivity.projname", source.projName);
                intent.putExtra("com.luban.ProjNavigationActivity.id", source.ppid);
                intent.putExtra("com.luban.ProjNavigationActivity.type", source.projType);
                intent.putExtra("com.luban.ProjNavigationActivity.subtype", source.subType);
                intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", source.modelUuid);
                intent.putExtra("hey_deptid", source.deptId);
                intent.putExtra("proj_deptname", source.deptName);
                intent.putExtra("select_type", 1);
                SGDGraphActivity.startGraph(this, source.ppid.intValue(), intent);
                break;
            }

            case 3: {
                CreateCollaborationEvent.ProjInfo info = new CreateCollaborationEvent.ProjInfo();
                info.deptId = source.deptId;
                info.ppid = (int) (long) source.ppid.intValue();
                info.projType = String.valueOf(source.projType);
                info.projName = source.projName;
                info.deptName = source.deptName;
                ChooseCompTypeActivity.launch(this, info, 1);
                break;
            }
        }
    }

    /**
     * Restores the defaults from initData: the owner becomes leader and the only related person,
     * signers are cleared, and the binding and project are dropped so the user chooses them again
     * under the new department.
     */
    private void resetRelatedBinds() {
        ownerContact = new ContactItem(SessionManager.getInstance().getUsername().toLowerCase(),
                SessionManager.getInstance().getRealname());
        createArg.collaborator = SessionManager.getInstance().getUsername().toLowerCase();
        leaderText.setText(ownerContact.toString());

        createArg.contracts.clear();
        ccContacts.clear();
        contactSet.clear();
        signContacts.clear();
        contactSet.add(ownerContact);
        relatedPersonText.setText(ownerContact.toString());

        createArg.binds = null;
        createArg.bindType = null;
        projInfo = null;
        updateConnectModelView(-1);
    }

    /**
     * The add dialog maps item 0 to the document chooser, 1 to the form chooser, 2 to the camera
     * and 3 to the album. Photos are deleted at once; documents and forms with saved edits ask for
     * confirmation, because the edits are lost once removeAttachment drops them from createDocMap.
     */
    private void setupAttachmentListener() {
        attachmentView.setOnOperateListener(new LBAttachmentView.OnOperateListener() {
            @Override
            public void onAddClick() {
                attachmentView.showItemsDialog(new LBPhotoView.DialogItemClickListener() {
                    @Override
                    public void onDialogItemClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                openDocChooser();
                                break;
                            case 1:
                                openFormChooser();
                                break;
                            case 2:
                                attachmentView.takePhoto();
                                break;
                            case 3:
                                attachmentView.pickFromAlbum();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            @Override
            public void onItemClick(final AttachmentItem item, int position) {
                switch (item.type) {
                    case 1:
                        int index = getAttachIndex(position);
                        attachmentView.editPhoto(index);
                        break;

                    case 2:
                        if (item.data instanceof BvDocInfo) {
                            BvDocInfo docInfo = (BvDocInfo) item.data;
                            // PDFs open in the editable preview, other previewable documents open
                            // in a viewer, and docType 8 documents go to the photo editor. Any
                            // other document gets a toast asking the user to download it first.
                            if (docInfo.extension.toLowerCase().equals("pdf")) {
                                previewPdfAttachment(docInfo, null);
                            } else if (docInfo.isPreview && docInfo.docType != 8) {
                                DocOpenHelper.openDocument(CreateCooperationActivity.this, (BvDocInfo) item.data);
                            } else if (docInfo.docType == 8) {
                                int index1 = getAttachIndex(position);
                                attachmentView.editPhoto(index1);
                            } else {
                                Toast.makeText(CreateCooperationActivity.this, "文件格式不支持预览，请在下载后尝试打开", Toast.LENGTH_SHORT).show();
                            }
                        }

                        break;

                    case 3:
                        if (item.data instanceof CoTemplateNode) {
                            CoTemplateNode node = (CoTemplateNode) item.data;
                            if (!node.suffix.toLowerCase().equals("pdf")) {
                                Toast.makeText(CreateCooperationActivity.this, "表单格式错误", Toast.LENGTH_SHORT).show();
                            } else {
                                previewPdfAttachment(null, node);
                            }
                        }

                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onItemDelete(final AttachmentItem attachmentItem, final int position) {
                collectSelePhotoLog(ProjectLogService.OperationType.PHOTO_DELETE_CO.getLabel());
                String uuid = "";
                if (attachmentItem.type == 2) {
                    uuid = ((BvDocInfo) attachmentItem.data).fileuuid;
                } else if (attachmentItem.type == 3) {
                    uuid = ((CoTemplateNode) attachmentItem.data).uuid;
                } else {
                    if (attachmentItem.type == 1) {
                        attachmentView.removeAttachment(position);
                        return;
                    }
                }

                if (createDocMap.containsKey(uuid)) {
                    List<CreateCollaborationEvent.CoDocModifyInfo> modifys =
                            createDocMap.get(uuid).modifys;
                    if (modifys == null || modifys.isEmpty()) {
                        removeAttachment(attachmentItem, uuid);
                        return;
                    }

                    final String attachmentUuid = uuid;
                    new android.app.AlertDialog.Builder(CreateCooperationActivity.this)
                            .setTitle(getResources().getString(R.string.prompt_title))
                            .setMessage("当前文档内容已编辑，删除后不可还原，确定删除?")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    removeAttachment(attachmentItem, attachmentUuid);
                                }
                            }).show().setCanceledOnTouchOutside(true);
                } else {
                    removeAttachment(attachmentItem, uuid);
                }
            }

            @Override
            public void onItemLongClick(AttachmentItem attachmentItem, int position) {
                collectSelePhotoLog(ProjectLogService.OperationType.PHOTO_RENAME_CO.getLabel());
            }
        });
    }

    /**
     * Converts a list position into an index among image items, meaning photos and docType 8
     * documents, which is what editPhoto expects. For [photo, PDF document, photo], position 2
     * gives 1. If nothing is counted or the position is out of range, the result is 0.
     */
    private int getAttachIndex(int from) {
        int index = -1;
        List<AttachmentItem> list = attachmentView.getAttachment();
        for (int i = 0; i <= from && from < list.size(); i++) {
            if (list.get(i).type == 1) {
                index++;
            } else if (list.get(i).type == 2
                    && ((BvDocInfo) list.get(i).data).docType == 8) {
                index++;
            }
        }

        return Math.max(0, index);
    }

    /**
     * Static join-point descriptions are built once in the static block at class load, so they
     * exist before any instance can log. Each logging method wraps its arguments in a JoinPoint,
     * with booleans boxed through Conversions, and hands it to CollaborationLogGroup.
     */
    private static JoinPoint.StaticPart collectLogPart;

    private static void initCollectLogPart() {
        Factory factory = new Factory("CreateCooperationActivity.java", CreateCooperationActivity.class);
        collectLogPart = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.CreateCooperationActivity", "java.lang.String:boolean:boolean:java.lang.String", "cotype:hasSign:hasDeadLine:attachType", "", "void"), 1824);
    }

    /**
     * Logs a creation with its type id, signer and deadline flags, and attachment codes; it is
     * called from the result handler whether or not creation succeeded.
     */
    private void collectLog(String cotype, final boolean hasSign, final boolean hasDeadLine, final String attachType) {
        JoinPoint joinPoint = Factory.makeJP(collectLogPart, this, this, new Object[]{cotype, Conversions.booleanObject(hasSign), Conversions.booleanObject(hasDeadLine), attachType});
        CollaborationLogGroup.getInstance().logCoCreate(joinPoint, cotype, hasSign, hasDeadLine, attachType);
    }

    private static JoinPoint.StaticPart collectSelePhotoLogPart;

    private static void initCollectSelePhotoLogPart() {
        Factory factory = new Factory("CreateCooperationActivity.java", CreateCooperationActivity.class);
        collectSelePhotoLogPart = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectSelePhotoLog", "com.selroria.bimview4phone.ui.activity.CreateCooperationActivity", "java.lang.String", "function", "", "void"), 1827);
    }

    /**
     * Logs an attachment action by label; it is called for deletes and long clicks on attachment
     * items.
     */
    private void collectSelePhotoLog(String function) {
        JoinPoint joinPoint = Factory.makeJP(collectSelePhotoLogPart, this, this, function);
        CollaborationLogGroup.getInstance().logCoEvent(joinPoint, function);
    }

    private static JoinPoint.StaticPart collectTroubleLogPart;

    private static void initCollectTroubleLogPart() {
        Factory factory = new Factory("CreateCooperationActivity.java", CreateCooperationActivity.class);
        collectTroubleLogPart = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.CreateCooperationActivity", "", "", "", "void"), 1830);
    }

    /**
     * Logs that a hazard-type collaboration was created; it is called only after a successful
     * create while the hazard type is shown.
     */
    private void collectLog() {
        JoinPoint joinPoint = Factory.makeJP(collectTroubleLogPart, this, this);
        CollaborationLogGroup.getInstance().logAddTroubleProblem(joinPoint);
    }

    static {
        initCollectLogPart();
        initCollectSelePhotoLogPart();
        initCollectTroubleLogPart();
    }
}
