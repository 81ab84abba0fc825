/*
 * Base screen for writing a feedback report. Subclasses supply startCommitFeedbackJob and
 * startGetFeedbackTypeListJob, and this class reacts to their results through onEventMainThread.
 * The problem type list reaches the screen either from a GetFeedbackTypeListResult event or from a
 * local broadcast on UPDATE_TYPEINFOS_BROADCAST. Both paths update typeInfos, typeTv and typeId
 * together. The view fields contentEdt, contactEdt, contentLimitTv, commitBtn and typeTv are never
 * assigned in this class, so they must be set before initView runs. constructArg turns the current
 * inputs and session data into the argument for CommitFeedbackJob.
 */
package com.selroria.lbcommon.ui.feedback;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroria.lbcommon.R;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DeviceUtil;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.activity.LbBaseActivity;

import java.util.List;
import java.util.Map;

/**
 * The type FeedbackCommonActivity.
 */
public class FeedbackCommonActivity extends LbBaseActivity {
    /**
     * The constant MAX_FILE_COUNT.
     */
    protected static final int MAX_FILE_COUNT = 8;

    /**
     * The extra name under which a list of problem types can be passed.
     */
    public static final String PROBLEM_TYPE_INFO_LIST_EXTRA = "FeedbackCommonActivity.ProblemTypeInfoList";
    /**
     * The local broadcast action that UpdateTypeInfosReceiver listens for. Its extra
     * UPDATE_TYPEINFOS_EXTRA must hold a Serializable list of ProblemTypeInfo.
     */
    public static final String UPDATE_TYPEINFOS_BROADCAST = "FeedbackCommonActivity.updateTypeInfosBroadcast";
    public static final String UPDATE_TYPEINFOS_EXTRA = "FeedbackCommonActivity.updateTypeInfos";

    public static final int FEEDBACK_TYPE_REQUEST_CODE = 20;

    /**
     * The Type typeInfos.
     */
    protected List<FeedbackEvent.ProblemTypeInfo> typeInfos;
    /**
     * The Content edt.
     */
    protected EditText contentEdt;
    /**
     * Shows the description length as "n/300". The watcher below only updates this counter and
     * never trims the text.
     */
    protected TextView contentLimitTv;
    /**
     * The Contact edt.
     */
    protected EditText contactEdt;
    /**
     * The Commit btn.
     */
    protected Button commitBtn;
    /**
     * The Broadcast mgr.
     */
    protected LocalBroadcastManager broadcastMgr;
    /**
     * The Receiver.
     */
    protected UpdateTypeInfosReceiver receiver;
    /**
     * The Type tv.
     */
    protected TextView typeTv;

    /**
     * The Type id.
     */
    protected int typeId;


    /**
     * Opts in to the event bus that the two onEventMainThread handlers below depend on.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        broadcastMgr = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_TYPEINFOS_BROADCAST);
        receiver = new UpdateTypeInfosReceiver();
        // This registration is paired with unregisterReceiver in onDestroy, and the receiver stays
        // active for the whole life of the activity.
        broadcastMgr.registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void bindView() {

    }

    @Override
    protected void initView() {
        contentEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, 42 typed characters display as "42/300".
                contentLimitTv.setText(s.length() + "/300");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description is checked before the type list. typeInfos stays null until a
                // type list event or broadcast arrives, so the user cannot submit before types
                // load.
                if (TextUtils.isEmpty(contentEdt.getText().toString())) {
                    new AlertDialog.Builder(FeedbackCommonActivity.this)
                            .setTitle("提示")
                            .setMessage("意见反馈的描述内容很重要，请认真填写后再提交哦。")
                            .setPositiveButton("确定", null)
                            .show()
                            .setCanceledOnTouchOutside(true);

                } else if (typeInfos == null) {
                    new AlertDialog.Builder(FeedbackCommonActivity.this)
                            .setTitle("提示")
                            .setMessage("请选择反馈类型")
                            .setPositiveButton("确定", null)
                            .show()
                            .setCanceledOnTouchOutside(true);

                } else {
                    startCommitFeedbackJob();
                }
            }
        });

        // Loading the type list is the last step of initView, after the listeners are in place.
        // The base implementation does nothing.
        startGetFeedbackTypeListJob();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastMgr.unregisterReceiver(receiver);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The check runs only at ACTION_DOWN, and the event is always passed on, so a tap outside
        // the focused field both hides the keyboard and reaches its target.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, event)) {
                DensityUtil.hideSoftInput(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lands outside its
     * window bounds. The bounds are strict, so a touch exactly on an edge counts as outside. For a
     * field at left 100 with width 200, x 150 returns false and x 350 returns true.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;

    }

    /**
     * Construct arg feedback event . commit feedback arg.
     *
     * @param productId       the product id
     * @param attachFilePaths the attach file paths
     * @return the feedback event . commit feedback arg
     */
    protected FeedbackEvent.CommitFeedbackArg constructArg(final int productId, final Map<String, String> attachFilePaths) {
        // The attachment map is used as the argument's attachPathNameMap, keyed by original path
        // with the display name as value. CommitFeedbackJob reads it that way.
        FeedbackEvent.CommitFeedbackArg arg = new FeedbackEvent.CommitFeedbackArg();
        arg.attachPathNameMap = attachFilePaths;
        arg.contact = SessionManager.getInstance().getUsername();
        arg.contactinfo = contactEdt.getText().toString();
        arg.content = contentEdt.getText().toString();
        arg.deployment = SessionManager.getInstance().getDeployType();

        String release = Build.VERSION.RELEASE;

        // Builds a semicolon-separated string of the form "Platform:android;Model:<manufacturer>
        // <model>;SystemVer:<release>;DeviceId:<machine code>".
        arg.deviceinfo = "Platform:android;Model:" + Build.MANUFACTURER + " "
                + Build.MODEL + ";SystemVer:" + release + ";DeviceId:"
                + DeviceUtil.getMachineCode(AppContext.getContext());

        // Expects the session to have a current company, since its enterpriseName is read
        // directly.
        arg.enterprise = SessionManager.getInstance().getCurrentCompany().enterpriseName;
        arg.epid = SessionManager.getInstance().getCurrentEnterpriseId();
        arg.productId = productId;
        // Uses whichever type was last chosen by the type list event, the broadcast or a subclass.
        arg.type = this.typeId;
        arg.version = DeviceUtil.getAppVersionName(FeedbackCommonActivity.this);

        return arg;
    }

    /**
     * Start commit feedback job.
     */
    protected void startCommitFeedbackJob() {
        //子类请重写该方法
    }

    /**
     * The type Update type infos receiver.
     */
    public class UpdateTypeInfosReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces typeInfos with the broadcast list. The current selection is kept only if an
            // entry matches both the shown name and typeId. Otherwise the first entry becomes
            // selected, so the list must not be empty.
            typeInfos = (List<FeedbackEvent.ProblemTypeInfo>) intent.getSerializableExtra(UPDATE_TYPEINFOS_EXTRA);
            if (typeInfos != null) {
                boolean containType = false;
                for (FeedbackEvent.ProblemTypeInfo info : typeInfos) {
                    // The loop goes on after a match, but once containType is true the || stops
                    // further comparisons.
                    containType = containType || ((info.typeName.equals(typeTv.getText())) && (info.typeId == typeId));
                }
                if (!containType) {
                    typeTv.setText(typeInfos.get(0).typeName);
                    typeTv.setTextColor(getResources().getColor(R.color.common_main_txt_color));
                    typeId = typeInfos.get(0).typeId;
                }
            }
        }
    }

    /**
     * Start get feedback type list job.
     */
    protected void startGetFeedbackTypeListJob() {

    }

    /**
     * On event main thread.
     *
     * @param res the res
     */
    public void onEventMainThread(final FeedbackEvent.GetFeedbackTypeListResult res) {
        // On success the first type is always selected, overwriting any earlier choice. This
        // requires a non-empty typeList. On failure nothing changes and typeInfos may stay null.
        if (res.isSucc) {
            typeInfos = res.typeList;
            typeTv.setText(typeInfos.get(0).typeName);
            typeTv.setTextColor(getResources().getColor(R.color.common_main_txt_color));
            typeId = typeInfos.get(0).typeId;
        }
    }

    /**
     * On event main thread.
     *
     * @param result the result
     */
    public void onEventMainThread(final FeedbackEvent.CommitFeedbackResult result) {
        // The busy indicator is cleared before the branch, so it goes away on both success and
        // failure.
        dismissBusyIndicator();
        if (result.isSucc) {
            // For login statuses without a specific style, themeRes and dialogBgRes come through
            // as the StyleBean default -1.
            final AlertDialog dialog = new AlertDialog.Builder(this, FeedbackStyleController.getStyleBean().themeRes).create();
            dialog.show();
            dialog.getWindow().setContentView(R.layout.dialog_feedback);

            ImageView iv = (ImageView) dialog.getWindow().findViewById(R.id.iv_feedback_dialog);
            iv.setImageResource(FeedbackStyleController.getStyleBean().dialogBgRes);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setCanceledOnTouchOutside(true);

            // Three paths close the dialog: a tap on the image, a tap outside, or this 2000 ms
            // timer. The dismiss listener below finishes the activity whichever path closes it.
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 2000);

            // This listener is set after show, but before the timer can fire, so the timed dismiss
            // still finishes the activity.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    FeedbackCommonActivity.this.finish();
                }
            });

        } else {
            // Shows the job's errMsg. "重试" calls startCommitFeedbackJob again, which reads the
            // fields afresh.
            new AlertDialog.Builder(FeedbackCommonActivity.this)
                    .setTitle("提示")
                    .setMessage(result.errMsg)
                    .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startCommitFeedbackJob();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
    }

}
