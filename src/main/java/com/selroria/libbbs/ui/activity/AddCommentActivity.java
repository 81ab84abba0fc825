/*
 * Lets the user write a reply to one topic from text, emoji and photos, and sends it as a
 * background job. The topic id comes from the launching intent. The edit text, the photo strip and
 * the emoji/photo panel fragment together make up the draft. Text edits, photo deletions and
 * returning activity results all re-check whether the confirm button is enabled. Confirming builds
 * an AddCommentEvent.Arg and runs AddCommentJob behind a busy indicator, and the result returns
 * through the event bus to onEventMainThread. Leaving with a non-empty draft goes through a
 * discard dialog, and the draft's photos are kept in the saved instance state across recreation.
 */
package com.selroria.libbbs.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libbbs.R;
import com.selroria.libbbs.aspect.BbsLogAspect;
import com.selroria.libbbs.job.AddCommentJob;
import com.selroria.libbbs.jobparam.AddCommentEvent;
import com.selroria.libbbs.ui.emojikeyboard.EmotionMainFragment;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;
import com.selroria.mylubancommon.util.SoftKeyboardWatcher;
import com.selroria.mylubancommon.util.ToastHelper;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.EmojiconGridFragment;
import io.github.rockerhieu.emojicon.EmojiconsFragment;
import io.github.rockerhieu.emojicon.emoji.Emojicon;
import io.github.rockerhieu.emojicon.g;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 添加评论
 */
public class AddCommentActivity extends MyLubanBaseActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    /**
     * Id of the topic being replied to. initView reads it from the "topicId" extra, with -1 if the
     * extra is absent, and addComment copies it into the job argument.
     */
    private Integer topicId;

    private TopBar topBar;

    private EmojiconEditText contentEditText;

    private LBPhotoView photoView;

    private TextView confirmView;

    private LinearLayout contentLayout;

    /**
     * Created in initEmotionFragment. onKeyDown asks it whether the panel is open before deciding
     * what back does.
     */
    private EmotionMainFragment emotionFragment;

    private boolean emojiFragmentLoaded;

    /**
     * Uses request code 0. A successful post sets RESULT_OK before closing, so the caller's
     * onActivityResult can tell a posted reply from a cancelled one.
     */
    public static void start(Activity activity, Integer topicId) {
        Intent intent = new Intent(activity, AddCommentActivity.class);
        intent.putExtra("topicId", topicId);

        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_addcomment);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void bindView() {
        super.bindView();

        topBar = (TopBar) findViewById(R.id.topbar);
        contentEditText = (EmojiconEditText) findViewById(R.id.et_content);
        photoView = (LBPhotoView) findViewById(R.id.lbpv_create_topic);
        confirmView = (TextView) findViewById(R.id.tv_confirm);
        contentLayout = (LinearLayout) findViewById(R.id.llyt_content);
    }

    @Override
    protected void initView() {
        super.initView();

        Intent intent = getIntent();
        if (intent != null) {
            topicId = intent.getIntExtra("topicId", -1);
        }

        topBar.init(R.drawable.topbar_back_selector, -1, -1, "添加回复", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                // canExit either allows leaving at once or shows a dialog that finishes the
                // activity by itself, so finish is called here only on true.
                if (canExit()) {
                    finish();
                }
            }
        });

        // Starts disabled because the draft is empty; updateSendButton enables it once there is
        // text or an attachment.
        confirmView.setEnabled(false);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment();
            }
        });

        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, including emoji added or removed through the emoji
                // callbacks.
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        photoView.setOnItemOperateListener(new LBPhotoView.ItemOperateListener() {
            @Override
            public void onItemClick(Attachments.AttachmentItem item, int position) {
            }

            @Override
            public void onItemDelete(Attachments.AttachmentItem item, int position) {
                // Deleting the only photo of a draft with no text must disable the button again,
                // so the state is checked after each deletion.
                updateSendButton();
            }

            @Override
            public void onItemLongClick(Attachments.AttachmentItem item, int position) {

            }
        });

        initEmotionFragment();
    }

    /**
     * Goes ahead only if there is text or at least one attachment, otherwise the click does
     * nothing. For example, no text and two photos is sent, while no text and no photos is
     * ignored.
     */
    private void submitComment() {
        String content = "";
        Editable editable = contentEditText.getText();
        if (editable != null) {
            content = editable.toString();
        }
        List<Attachments.AttachmentItem> attachments = photoView.getAttachmentInfoList();
        if (!TextUtils.isEmpty(content) || (attachments != null && !attachments.isEmpty())) {
            // The text passed on is built from the Editable by g.a, not taken from the plain
            // string tested above.
            String toText = g.a(editable, 0, -1, false);

            addComment(toText, attachments);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open emoji panel and only then reaches the discard check. Both
        // inner branches return true, so default back handling never runs and closing happens only
        // through finish or the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (emotionFragment.isEmotionShown()) {
                emotionFragment.hideEmotion();
                return true;
            } else {
                if (canExit()) {
                    finish();
                    return true;
                } else {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when the text is empty and there are no attachments. Otherwise it shows a
     * discard dialog and returns false at once. The dialog's positive button finishes the activity
     * and its negative button only dismisses it, so callers must not finish on false.
     */
    public boolean canExit() {
        if (TextUtils.isEmpty(contentEditText.getText().toString()) && (photoView.getAttachment() == null || photoView.getAttachment().isEmpty())) {
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("本次内容未保存，放弃并退出？").setPositiveButton("放弃", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AddCommentActivity.this.finish();
            }
        }).setNegativeButton("取消", null).show();
        return false;
    }

    /**
     * Fills the job argument with the enterprise id from the session, the topic id, the text
     * wrapped in AddBbsReplayParam, the id of the project in BranchCache's config, and each
     * attachment's file path in list order. The busy indicator stays up until onEventMainThread
     * dismisses it.
     */
    private void addComment(String content, List<Attachments.AttachmentItem> attachments) {
        AddCommentEvent.Arg arg = new AddCommentEvent.Arg();
        arg.epId = SessionManager.getInstance().getCurrentEnterpriseId();
        arg.topicId = topicId;

        AddCommentEvent.AddBbsReplayParam param = new AddCommentEvent.AddBbsReplayParam();
        param.content = content;
        arg.param = param;
        arg.projectId = BranchCache.getInstance().getConfig().id;

        ArrayList<String> photoPathList = new ArrayList<String>();
        for (int i = 0; i < attachments.size(); i++) {
            photoPathList.add(attachments.get(i).filePath);
        }
        arg.photos = photoPathList;

        startJobWithBusyIndicator(new AddCommentJob(arg), "正在添加评论...");
    }

    /**
     * The busy indicator is dismissed in both cases. Success shows a toast, sets RESULT_OK and
     * closes; failure shows the event's error message and keeps the draft so the user can try
     * again.
     */
    public void onEventMainThread(AddCommentEvent event) {
        dismissBusyIndicator();

        if (event.isSucc) {
            ToastHelper.show(this, "评论成功");
            setResult(RESULT_OK);
            finish();
        } else {
            showToast(event.getErrMsg());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (photoView != null) {
            photoView.currentPhotoPath = savedInstanceState.getString("LBPhotoView");
            photoView.setAttachmentInfoList((List<Attachments.AttachmentItem>) savedInstanceState.getSerializable("attachmentList"));
        }
        emojiFragmentLoaded = savedInstanceState.getBoolean("loadEmojiFragment");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("LBPhotoView", photoView.currentPhotoPath);
        outState.putBoolean("loadEmojiFragment", emojiFragmentLoaded);
        outState.putSerializable("attachmentList", (Serializable) photoView.getAttachmentInfoList());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result goes to the photo view first, then the button is re-checked because the
        // attachment list may have changed. For example, a first photo makes a draft with no text
        // sendable.
        photoView.handleActivityResult(requestCode, resultCode, data);

        updateSendButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the SoftKeyboardWatcher singleton.
        SoftKeyboardWatcher.getInstance().unregister(this);
    }

    /**
     * Puts a new EmotionMainFragment into the panel container and adds it to the back stack.
     * commit is asynchronous, so the setters below work on the fragment instance, not on an
     * attached fragment. The listener sends the camera and album actions to the photo view.
     */
    private void initEmotionFragment() {
        emotionFragment = EmotionMainFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fl_emotionview_main, emotionFragment);
        ft.addToBackStack(null);
        ft.commit();

        emotionFragment.setInputView(contentLayout);
        emotionFragment.setEditText(contentEditText);
        emotionFragment.setListener(new EmotionMainFragment.OnPanelActionListener() {
            @Override
            public void onTakePhoto() {
                List<Attachments.AttachmentItem> items = photoView.getAttachmentInfoList();
                // Attachments are capped at 30. At 30 or more only a toast appears; with 29, one
                // more shot is allowed. The usage log is written before the camera opens.
                if (items != null && items.size() >= 30) {
                    showToast("最多只能选择" + 30 + "份附件");
                } else {
                    collectCameraLog(ProjectLogService.OperationType.COMMENT_CAMERA.getLabel());

                    photoView.takePhoto();
                }

            }

            @Override
            public void onAddPhoto() {
                List<Attachments.AttachmentItem> items = photoView.getAttachmentInfoList();
                // Same 30-attachment cap as the camera path; a null list counts as below the cap.
                if (items != null && items.size() >= 30) {
                    showToast("最多只能选择" + 30 + "份附件");
                } else {
                    collectPhotoLog(ProjectLogService.OperationType.COMMENT_PHOTO.getLabel());

                    photoView.pickFromAlbum();
                }
            }
        });
    }

    private void updateSendButton() {
        // For example, one photo and no text enables the button, and deleting that photo disables
        // it again.
        confirmView.setEnabled(!TextUtils.isEmpty(contentEditText.getText()) || !photoView.getAttachmentInfoList().isEmpty());
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Goes through the library helper, so the change passes through the text watcher like
        // typed input.
        EmojiconsFragment.input(contentEditText, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(contentEditText);
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    // [SECTION] Logs
    // ------------------------------------------------------------------------------------------------------------------------------

    private static JoinPoint.StaticPart cameraLogJoinPoint = null;
    private static JoinPoint.StaticPart photoLogJoinPoint = null;

    /**
     * Builds the static join point descriptions for collectCameraLog and collectPhotoLog once,
     * from the static block.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("AddCommentActivity.java", AddCommentActivity.class);
        cameraLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectCameraLog", "com.selroria.libbbs.ui.activity.AddCommentActivity", "java.lang.String", "function", "", "void"), 303);
        photoLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectPhotoLog", "com.selroria.libbbs.ui.activity.AddCommentActivity", "java.lang.String", "function", "", "void"), 306);
    }

    /**
     * Wraps this activity and the label in a JoinPoint and reports both through
     * BbsLogAspect.onTimeChanged.
     */
    private void collectCameraLog(String log) {
        JoinPoint joinPoint = Factory.makeJP(cameraLogJoinPoint, this, this, log);
        BbsLogAspect.getInstance().onTimeChanged(joinPoint, log);
    }

    /**
     * Same pattern for album picks, reported through BbsLogAspect.onCreateTopic.
     */
    private void collectPhotoLog(String log) {
        JoinPoint joinPoint = Factory.makeJP(photoLogJoinPoint, this, this, log);
        BbsLogAspect.getInstance().onCreateTopic(joinPoint, log);
    }

    static {
        // Runs when the class loads, so both static parts exist before any log call.
        initJoinPoints();
    }
    // ------------------------------------------------------------------------------------------------------------------------------
    // [/SECTION]
    // ------------------------------------------------------------------------------------------------------------------------------
}
