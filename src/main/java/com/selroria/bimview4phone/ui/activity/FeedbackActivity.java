/*
 * Feedback screen that binds the base class's inherited fields (content, limit label, type label,
 * contact and commit button) to this layout and adds a photo attachment view. The user picks a
 * feedback type through ElementListActivity: the inherited type list goes out as a serialized
 * extra, and the chosen item comes back under request code 20 to fill the type label and the
 * inherited typeId. Submitting builds a path-to-name map of the attachments and starts the commit
 * job behind a busy indicator. It then records a log entry through a static join point that is
 * prepared once, when the class loads.
 */
package com.selroria.bimview4phone.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.logaspectj.AccountLogGroup;
import com.selroria.lbcommon.ui.feedback.CommitFeedbackJob;
import com.selroria.lbcommon.ui.feedback.FeedbackCommonActivity;
import com.selroria.lbcommon.ui.feedback.FeedbackEvent;
import com.selroria.lbcommon.ui.feedback.GetFeedbackTypeListJob;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * <br> 类描述: 意见反馈功能实现页面
 */
public class FeedbackActivity extends FeedbackCommonActivity {
    private TopBar topBar;
    static {
        // Runs at class load, before any instance exists, so collectLog always finds the static
        // part set; the later field declaration has no initializer and so keeps the value assigned
        // here.
        initJoinPoint();
    }
    private static JoinPoint.StaticPart collectLogJoinPoint;
    private LBPhotoView photoView;

    private static void initJoinPoint() {
        Factory joinPointFactory = new Factory("FeedbackActivity.java", FeedbackActivity.class);
        collectLogJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.FeedbackActivity", "", "", "", "void"), 120);
    }
    @TargetApi(21)
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status-bar colouring needs API 21, so older versions keep the default bar; translucency
        // must be cleared and bar-background drawing enabled for the colour to take effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.common_top_color));
        }
    }

    @Override protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_feedback);
        topBar = (TopBar) getViewById(R.id.topbar_feedback);
        contentEdt = (EditText) getViewById(R.id.edt_feedback_content);
        contentLimitTv = (TextView) getViewById(R.id.tv_feedback_content_limit);
        typeTv = (TextView) getViewById(R.id.tv_feedback_type);
        contactEdt = (EditText) getViewById(R.id.edt_feedback_contact);
        commitBtn = (Button) getViewById(R.id.btn_feedback_commit);
        photoView = (LBPhotoView) getViewById(R.id.lbpv_feedback);
    }

    @Override protected void initView() {
        super.initView();

        // 设置顶部栏
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "意见反馈", R.drawable.topbar_bg2);
        topBar.refresh();
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override public void onClick() {
                finish();
            }
        });

        // 设置反馈类型
        typeTv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(FeedbackActivity.this, ElementListActivity.class);
                i.putExtra("element_key", 6);
                // typeInfos is the inherited type list, and the cast requires its runtime type to
                // be Serializable; ElementListActivity reads it back under this same key when
                // element_key is 6.
                i.putExtra("FeedbackCommonActivity.ProblemTypeInfoList", (Serializable) typeInfos);
                // The request code 20 must match the case handled in onActivityResult.
                startActivityForResult(i, 20);
            }
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the photo view before the null check, so the view's own picker
        // results are handled even when the type chooser returns nothing.
        photoView.handleActivityResult(requestCode, resultCode, data);

        // A chooser closed without a result returns no data, so the chosen type stays unchanged.
        if (data == null) {
            return;
        }

        switch (requestCode) {
        case 20:
            FeedbackEvent.ProblemTypeInfo feedbackTypeInfo =
                (FeedbackEvent.ProblemTypeInfo) data.getSerializableExtra("choose_result");
            typeTv.setText(feedbackTypeInfo.typeName);
            // The label switches to the main text colour once a type has been chosen.
            typeTv.setTextColor(getResources().getColor(R.color.common_main_txt_color));
            // The inherited typeId holds the chosen id, to be read when the feedback is submitted.
            typeId = feedbackTypeInfo.typeId;
            break;
        }
    }

    @Override protected void startCommitFeedbackJob() {

        Map<String, String> attachments = new HashMap<String, String>();
        if (!photoView.getAttachment().isEmpty()) {
            // The map is keyed by file path, so two items with the same path keep only the last
            // name.
            for(Attachments.AttachmentItem item:photoView.getAttachment()){
                attachments.put(item.filePath,item.name);
            }
        }
        CommitFeedbackJob job = new CommitFeedbackJob(constructArg(28, attachments),
                StorageHelper.getImageCachePath());
        startJobWithBusyIndicator(job, "正在提交...");
        // The log entry is recorded right after the job is started, without waiting for the job to
        // finish or succeed.
        collectLog();
    }


    @Override protected void startGetFeedbackTypeListJob() {

        GetFeedbackTypeListJob job = new GetFeedbackTypeListJob(28);
        startJob(job);
    }

    private void collectLog() {
        // Each call builds a fresh join point from the shared static part, passing this activity
        // as both the this and the target object.
        JoinPoint collectLogJoinPoint =
            Factory.makeJP(FeedbackActivity.collectLogJoinPoint, FeedbackActivity.this, FeedbackActivity.this);
        AccountLogGroup.getInstance().logCommitFeedback(collectLogJoinPoint);
    }
}
