/*
 * Collects a title, body text and photos for a new forum topic, lets the user choose its project,
 * and submits it as a background job. topicArg is the shared request object. It is created while
 * views are bound, gets its project id from BranchCache's config at start-up and from
 * ChooseDeptActivity later, and gets its param and photo paths only when submitTopic's checks
 * pass. The AddTopicJob result returns through the event bus to onEventMainThread. On success that
 * method sets the AppState refresh flag for the topic list and closes the screen.
 */
package com.selroria.libbbs.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libbbs.R;
import com.selroria.libbbs.aspect.BbsLogAspect;
import com.selroria.libbbs.job.AddTopicJob;
import com.selroria.libbbs.jobparam.TopicEntity;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.ChooseDeptActivity;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;

import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 新建话题 Activity
 */
public class CreateTopicActivity extends MyLubanBaseActivity {

    private TopBar topBar;

    private TextView confirmView;

    private TextView locationView;

    private EditText titleEditText;

    private TextView titleLimitView;

    private EditText contentEditText;

    private LBPhotoView photoView;

    private TopicEntity.AddBbsTopicArg topicArg;

    /**
     * No result is requested; the topic list learns of a new topic through the AppState refresh
     * flag set on success.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, CreateTopicActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected boolean shouldHideKeyboard() {
        return true;
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Lollipop and later the status bar is painted in common_top_color. The translucent
        // flag is cleared and system bar backgrounds are enabled because setStatusBarColor has no
        // effect without them. initView pairs this with topBar.fitStatusBar on the same versions.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.common_top_color));
        }
    }

    @Override
    protected void bindView() {
        super.bindView();

        // The layout is set here, before the views are looked up below.
        setContentView(R.layout.activity_create_topic);

        topBar = (TopBar) getViewById(R.id.topbar_create_topic);
        confirmView = (TextView) getViewById(R.id.tv_confirm);
        locationView = (TextView) getViewById(R.id.tv_location);
        titleEditText = (EditText) getViewById(R.id.edt_topic_title);
        titleLimitView = (TextView) getViewById(R.id.tv_topic_title_limit);
        contentEditText = (EditText) getViewById(R.id.edt_topic_content);
        photoView = (LBPhotoView) getViewById(R.id.lbpv_create_topic);

        // loadDefaultProject writes projectId into this object, so it has to be created first.
        topicArg = new TopicEntity.AddBbsTopicArg();
    }

    @Override
    protected void initView() {
        super.initView();

        loadDefaultProject();

        topBar.init(R.drawable.topbar_back_selector, -1, -1, "新建话题", R.drawable.topbar_bg2);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            topBar.fitStatusBar();
        }
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                // Closes at once, with no discard prompt for a typed draft.
                finish();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTopic();
            }
        });

        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 10; onActivityResult accepts the picker's answer only for this
                // request code with a result code of 10.
                ChooseDeptActivity.start(CreateTopicActivity.this, 10);
            }
        });

        titleEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Shows the title length as a counter, highlighted only at exactly 20. A 19-character
            // title shows "19" in gray #c1c1c1; a 20-character title shows "20" in the highlight
            // color.
            @Override
            public void afterTextChanged(Editable s) {
                int length = s.toString().length();
                if (length == 20) {
                    titleLimitView.setTextColor(ContextCompat.getColor(CreateTopicActivity.this, R.color.common_main_txt_select_color));
                } else {
                    titleLimitView.setTextColor(Color.parseColor("#c1c1c1"));
                }

                titleLimitView.setText(String.valueOf(length));
            }
        });

        // Deleting and long-pressing a photo are only logged, each with its own operation label.
        photoView.setOnItemOperateListener(new LBPhotoView.ItemOperateListener() {
            @Override
            public void onItemClick(Attachments.AttachmentItem item, int position) {
            }

            @Override
            public void onItemDelete(Attachments.AttachmentItem item, int position) {
                collectLog(ProjectLogService.OperationType.PHOTO_DELETE_TOPIC.getLabel());
            }

            @Override
            public void onItemLongClick(Attachments.AttachmentItem item, int position) {
                collectLog(ProjectLogService.OperationType.PHOTO_RENAME_TOPIC.getLabel());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result reaches the photo view before the null check below, including results whose
        // data is null.
        photoView.handleActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }

        switch (requestCode) {
            case 10:
                // The chosen project replaces the label and topicArg.projectId. Picking the
                // current project again leaves the id unchanged.
                if (resultCode == 10) {
                    CompInfo.CompItem projectItem = (CompInfo.CompItem)data.getSerializableExtra("ChooseDeptActivity.deptInfo");
                    String projectId = projectItem.id;
                    String projectName = projectItem.name;

                    locationView.setText(projectName);

                    if (!topicArg.projectId.equals(projectId)) {
                        topicArg.projectId = projectId;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Defaults to the project in BranchCache's config, setting both the visible name and the id
     * that is sent.
     */
    private void loadDefaultProject() {
        CompInfo.CompItem projectItem = BranchCache.getInstance().getConfig();

        locationView.setText(projectItem.name);
        topicArg.projectId = projectItem.id;
    }

    /**
     * Checks run in order and the first failure stops submission: special characters in the title,
     * then a title that is empty after trimming, then text and photos. A title of three spaces
     * fails the second check; title "abc" with body "  " and no photos fails the third. The title
     * is sent untrimmed.
     */
    private void submitTopic() {
        String title = titleEditText.getText().toString();

        if (TimeUtil.containsSpecialChar(title)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.prompt_title))
                    .setMessage("提交内容包含特殊字符")
                    .setPositiveButton("确定", null).show();

            alertDialog.setCanceledOnTouchOutside(true);
            return;
        } else if (TextUtils.isEmpty(title.trim())) {
            Toast.makeText(CreateTopicActivity.this, "主题不能为空！", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // submit topic
            // 1 Topic Content
            String content = contentEditText.getText().toString();
            // Text counts only if something remains after trimming, so whitespace-only text with
            // no photos is rejected.
            if (TextUtils.isEmpty(content.trim()) && photoView.getAttachment().isEmpty()) {
                Toast.makeText(CreateTopicActivity.this, "内容和照片必须至少添加一项", Toast.LENGTH_SHORT).show();
                return;
            }

            // 2 Topic Param
            topicArg.param = new TopicEntity.AddBbsTopicParam();
            // The param is rebuilt on each submit, so a retry after a failure replaces the earlier
            // title and content.
            topicArg.param.epId = SessionManager.getInstance().getCurrentEnterpriseId();
            topicArg.param.status = 1;
            topicArg.param.topic = title;
            // The plain text is converted to HTML, so markup characters are escaped. For example,
            // "a<b" is sent as "a&lt;b" inside a paragraph.
            topicArg.param.content = Html.toHtml(new SpannableString(content));

            ArrayList<String> photoPathList = new ArrayList<String>();
            // Only each attachment's file path is sent, in list order.
            for (Attachments.AttachmentItem item : photoView.getAttachment()) {
                photoPathList.add(item.filePath);
            }

            topicArg.photos = photoPathList;

            // The busy indicator stays until onEventMainThread receives AddBbsTopicResult.
            startJobWithBusyIndicator(new AddTopicJob(topicArg), "正在新建话题...");
        }
    }

    /**
     * On success the toast is shown 260 pixels above the bottom, the refresh flag is set and the
     * screen closes. On failure the draft stays, and no toast is shown when the event says the
     * exception was already handled, so the message does not appear twice.
     */
    public void onEventMainThread(TopicEntity.AddBbsTopicResult event) {
        dismissBusyIndicator();
        if (event.isSucc) {
            Toast toast = Toast.makeText(CreateTopicActivity.this, "新建成功", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 260);
            toast.show();
            AppState.getInstance().needRefreshTopicList = true;// 更新列表
            finish();
        } else {
            if (!event.isExceptionHandled) {
                Toast.makeText(CreateTopicActivity.this, event.getErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    // [SECTION] Logs
    // ------------------------------------------------------------------------------------------------------------------------------

    private static JoinPoint.StaticPart createTopicLogJoinPoint = null;

    /**
     * Builds the join point description for collectLog once, from the static block.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("CreateTopicActivity.java", CreateTopicActivity.class);
        createTopicLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.libbbs.ui.activity.CreateTopicActivity", "java.lang.String", "function", "", "void"), 248);
    }

    /**
     * Wraps this activity and the label in a JoinPoint and reports both through
     * BbsLogAspect.onFilterChanged.
     */
    private void collectLog(String log) {
        JoinPoint joinPoint = Factory.makeJP(createTopicLogJoinPoint, this, this, log);
        BbsLogAspect.getInstance().onFilterChanged(joinPoint, log);
    }

    static {
        initJoinPoints();
    }
    // ------------------------------------------------------------------------------------------------------------------------------
    // [/SECTION]
    // ------------------------------------------------------------------------------------------------------------------------------
}
