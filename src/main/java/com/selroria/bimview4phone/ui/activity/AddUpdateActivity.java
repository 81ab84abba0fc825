/*
 * Lets the user post an update on a collaboration: a text comment, photo attachments, an optional
 * voice recording and, for problem-rectification items, a new rectify status. Callers go through
 * openWithRectifyStatus, whose RectifyStatusFetcher first runs GetRectifyStatusJob on a private
 * event bus. Only when that succeeds does it start this screen for result, passing the
 * collaboration id and the current status name. The screen checks the text, packs the attachments
 * into an AddUpdateJob, and handles the job's CoCommentResult on the main thread. There it either
 * returns result code 11 with a reload flag or shows an error dialog. Each submit tap is also
 * reported to a logging aspect through collectLog.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.config.TroubleConfig;
import com.selroria.bimview4phone.logaspectj.CollaborationLogGroup;
import com.selroria.bimview4phone.events.AddUpdateEvent;
import com.selroria.bimview4phone.jobs.AddUpdateJob;
import com.selroria.bimview4phone.jobs.GetRectifyStatusJob;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.recorder.entity.RecordEntity;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.RecordView;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;
import com.path.android.jobqueue.CancelResult;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * 添加更新Activity
 */
public class AddUpdateActivity extends MyLubanBaseActivity {

    /**
     * Does not open the screen directly; the fetcher loads the rectify status list first and opens
     * the screen only when that load succeeds.
     */
    public static void openWithRectifyStatus(final LbBaseActivity activity, final String coId, final String rectifyStatus) {
        new RectifyStatusFetcher(activity, coId, rectifyStatus).fetchRectifyStatus();
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    private TopBar topBar;
    private EditText commentEdit;
    private ImageButton commitButton;
    private LinearLayout rectifyStatusLayout;
    private TextView rectifyStatusView;
    private View divider;
    private RecordView recordView;
    private LBPhotoView photoView;

    private RecordEntity speechRecord;

    private String coId;
    private boolean isProblemRectify;
    private String rectifyStatusName;
    /**
     * -1 means no known status; selectedStatusKey tracks the user's pick and initialStatusKey the
     * value at open, and comparing them decides the reload flag sent back on success.
     */
    private int selectedStatusKey = -1;
    private int initialStatusKey = -1;

    @Override
    protected void bindView() {
        isEdit = true;
        setContentView(R.layout.activity_add_update);

        topBar = (TopBar) getViewById(R.id.topbar_add_update);
        commentEdit = (EditText) getViewById(R.id.edt_add_update_content);
        // The commit button is the inner ibtn_self view of the cbtn_add_update_commit container,
        // so the click listener and the enable toggling act on that inner button.
        commitButton = (ImageButton) getViewById(R.id.cbtn_add_update_commit).findViewById(R.id.ibtn_self);
        recordView = (RecordView) getViewById(R.id.rv_add_update);
        rectifyStatusLayout = (LinearLayout) getViewById(R.id.llyt_rectify_status);
        rectifyStatusView = (TextView) getViewById(R.id.tv_rectify_status);
        divider = getViewById(R.id.divider_rectify_status);

        photoView = (LBPhotoView) getViewById(R.id.lbpv_add_update);

        // These extra keys must match the ones RectifyStatusFetcher writes; a missing or unknown
        // status name gives key -1 through findStatusKey.
        coId = getIntent().getStringExtra("CollaborationFragment.coid");
        isProblemRectify = getIntent().getBooleanExtra("AddUpdateActivity.isProblemRectify", false);
        rectifyStatusName = getIntent().getStringExtra("AddUpdateActivity.rectifyStatus");
        selectedStatusKey = findStatusKey(rectifyStatusName);
        // Snapshot of the starting key, compared with selectedStatusKey in the result handler to
        // tell whether the status changed.
        initialStatusKey = selectedStatusKey;
    }

    @Override
    protected void initView() {
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "添加更新", R.drawable.topbar_bg2);

        // Only the rectification flow shows the status row and makes it tappable; a tap opens
        // ElementListActivity to pick another status.
        if (isProblemRectify) {
            rectifyStatusLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            rectifyStatusView.setText(rectifyStatusName);
            rectifyStatusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ElementListActivity.start(AddUpdateActivity.this, 5);
                }
            });
        }

        // Hides the status row for ordinary updates.
        rectifyStatusLayout.setVisibility(isProblemRectify ? View.VISIBLE : View.GONE);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                AddUpdateActivity.this.finish();
            }
        });

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // collectLog runs after submitComment even when the text check returned early, and
                // hasPic is true for any attachment, not only type 1 photos.
                submitComment();
                collectLog(ProjectLogService.OperationType.COMMENT_CO.getLabel(), !photoView.getAttachment().isEmpty());
            }
        });

        recordView.setOnRecordEntityChangedListener(new RecordView.RecordEntityChangedListener() {
            @Override
            public void onRecordEntityChanged(RecordEntity recordEntity) {
                // Keeps the latest recording; submitComment sends no speech while this stays null.
                speechRecord = recordEntity;
            }
        });
    }

    @Override
    protected boolean shouldHideKeyboard() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any playing recording when the screen leaves the foreground.
        if (recordView != null)
            recordView.stopPlayback();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo view sees every result first, including ones with null data, before the
        // request-code switch below.
        photoView.handleActivityResult(requestCode, resultCode, data);
        if (null != data) {
            switch (requestCode) {
                case 10://问题整改状态
                    // Request 10 carries the chosen status as a Common.DynamicItem; its key must
                    // be a numeric string, or parseInt throws NumberFormatException.
                    Common.DynamicItem dynamicItem = (Common.DynamicItem) data.getSerializableExtra("choose_result");
                    rectifyStatusView.setText(dynamicItem.name);
                    selectedStatusKey = Integer.parseInt(dynamicItem.key);
                    break;
                default:

                    break;
            }
        }
    }

    /**
     * Linear search of the configured rectify statuses by display name, returning the first
     * match's key parsed as int. For example, a status named "A" with key "3" yields 3. Returns -1
     * when the list or name is null or nothing matches.
     */
    private int findStatusKey(String statusName) {
        if (TroubleConfig.getInstance().rectifyStatuses != null && statusName != null) {
            for (Common.DynamicItem item : TroubleConfig.getInstance().rectifyStatuses) {
                if (item.name.equals(statusName))
                    return Integer.parseInt(item.key);
            }
        }
        return -1;
    }

    /**
     * Reverse of findStatusKey: compares each item's key string with the decimal text of key, so 3
     * matches "3" but not "03". Returns null for -1, a null list or no match.
     */
    private String findStatusName(int key) {
        if (TroubleConfig.getInstance().rectifyStatuses != null && key != -1) {
            for (Common.DynamicItem item : TroubleConfig.getInstance().rectifyStatuses) {
                if (item.key.equals("" + key))
                    return item.name;
            }
        }
        return null;
    }


    /**
     * Disables the commit button first so repeated taps cannot queue duplicate jobs; each early
     * return and a cancel of the busy indicator enable it again, and the result handler does so on
     * failure.
     */
    private void submitComment() {
        commitButton.setEnabled(false);
        AddUpdateEvent.CoCommentArg arg = new AddUpdateEvent.CoCommentArg();
        arg.coid = coId;
        arg.comment = commentEdit.getText().toString().trim();
        if (arg.comment.isEmpty()) { // 判定空
            commitButton.setEnabled(true);
            new AlertDialog.Builder(AddUpdateActivity.this)
                    .setTitle(getResources().getString(R.string.prompt_title))
                    .setMessage("描述不能为空")
                    .setPositiveButton("确定", null)
                    .show()
                    .setCanceledOnTouchOutside(true);
            return;
        }
        // Length is counted in Java chars after trimming, so 500 passes and 501 is rejected with a
        // dialog.
        if (arg.comment.trim().length() > 500) { // 判定长度
            commitButton.setEnabled(true);
            new AlertDialog.Builder(AddUpdateActivity.this)
                    .setTitle(getResources().getString(R.string.prompt_title))
                    .setMessage("描述不能超过500个字")
                    .setPositiveButton("确定", null)
                    .show()
                    .setCanceledOnTouchOutside(true);
            return;
        }

        // status is set only for a known key; with -1 the arg keeps its default.
        if (selectedStatusKey != -1)
            arg.status = selectedStatusKey;

        CreateCollaborationEvent.AttachmenFile attachmenFile = new CreateCollaborationEvent.AttachmenFile();

        List<com.selroria.libmodulebridge.events.CreateCollaborationEvent.Photo> photoList = new ArrayList<>();
        // Only attachments of type 1 become Photo entries, each with its local path, the extension
        // taken from that path, and its display name.
        for (Attachments.AttachmentItem item : photoView.getAttachment()) {
            if (item.type == 1) {
                com.selroria.libmodulebridge.events.CreateCollaborationEvent.Photo photo = new com.selroria.libmodulebridge.events.CreateCollaborationEvent.Photo();
                photo.localPath = item.filePath;
                photo.suffix = FileUtil.getFileExtension(item.filePath);
                photo.fileName = item.name;
                photoList.add(photo);
            }
        }
        attachmenFile.photos = photoList;

        CreateCollaborationEvent.Speech speech = new CreateCollaborationEvent.Speech();
        // Three cases: no recording sends null speech, a recording without a file path sends an
        // empty Speech, and one with a path sends the path and its duration narrowed to int.
        if (speechRecord != null) {
            if (speechRecord.filePath != null) {
                speech.localPath = speechRecord.filePath;
                speech.duration = (int) speechRecord.duration;
            }
        } else {
            speech = null;
        }
        attachmenFile.speech = speech;
        arg.files = attachmenFile;
        // The job's outcome arrives in onEventMainThread; cancelling the busy indicator here only
        // enables the button again.
        startJobWithBusyIndicator(new AddUpdateJob(arg), "正在提交...", new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                commitButton.setEnabled(true);
            }
        });
    }

    /**
     * Handles the AddUpdateJob result on the main thread and always dismisses the busy indicator
     * first.
     */
    public void onEventMainThread(AddUpdateEvent.CoCommentResult result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            // The flag is 1 when the status changed and 0 otherwise. For example, a screen opened
            // at key 2 and saved at 4 gives 1, while an untouched status gives 0.
            int reloadFlag = 1;
            if (selectedStatusKey == initialStatusKey) {
                reloadFlag = 0;
            }
            Intent intent = new Intent();
            intent.putExtra("CollaborationDetailActivity.reloadCoDetailOrRefreshCoList", reloadFlag);
            // The status name is returned only when a key is set, and it is looked up again from
            // the config list.
            if (selectedStatusKey != -1) {
                intent.putExtra("CollaborationDetailActivity.problemRectifyStatus", findStatusName(selectedStatusKey));
            }
            // Result code 11 plus these extras hand the outcome back to the caller; the return
            // skips enabling the button because the screen is finishing.
            setResult(11, intent);
            finish();
            return;
        } else if (result.isExceptionHandled) {
            // 异常已处理
        } else if (result.errCode == 1005) {
            // For error code 1005 a non-cancelable dialog shows the server message, or a fallback
            // text when that is null or empty. Confirming broadcasts the collaboration id on
            // CollaborationFragment.broadcast_action and closes the screen.
            new AlertDialog.Builder(AddUpdateActivity.this)
                    .setTitle(getResources().getString(R.string.prompt_title))
                    .setMessage((result.errMsg != null && !result.errMsg.isEmpty()) ? result.errMsg : "当前协作不存在或已删除")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction("CollaborationFragment.broadcast_action");
                            intent.putExtra("CollaborationFragment.broadcast_coid", coId);
                            AddUpdateActivity.this.sendBroadcast(intent);
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            // Any other failure offers a retry that calls submitComment again with the current
            // inputs.
            new AlertDialog.Builder(AddUpdateActivity.this)
                    .setTitle(getResources().getString(R.string.prompt_title))
                    .setMessage(result.errMsg)
                    .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitComment();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
        // Reached for every non-success outcome, including handled exceptions, so the user can
        // submit again.
        commitButton.setEnabled(true);
    }

    /**
     * 先获取整改状态列表，成功后再打开添加更新页面
     */
    public static class RectifyStatusFetcher {
        private LbBaseActivity activity;
        /**
         * Tracks the retry dialogs now shown; an entry is removed when its retry button is pressed
         * or the dialog is dismissed.
         */
        private Set<Dialog> dialogs;
        /**
         * Built per fetcher and handed to the job, so this fetcher is the only object the code
         * registers on it.
         */
        protected EventBus eventBus;
        private String coId;
        private String rectifyStatus;

        public RectifyStatusFetcher(final LbBaseActivity activity, String coId, String rectifyStatus) {
            this.activity = activity;
            this.dialogs = new HashSet<>();
            this.eventBus = EventBus.builder().build();
            this.coId = coId;
            this.rectifyStatus = rectifyStatus;
        }

        public void fetchRectifyStatus() {
            // Registers before the job is queued so a fast result is not posted before anyone
            // listens.
            eventBus.register(this);
            AddUpdateEvent.RectifyStatusArg arg = new AddUpdateEvent.RectifyStatusArg();
            arg.isRefresh = false;
            GetRectifyStatusJob job = new GetRectifyStatusJob(arg);
            // The job's own tag, which the cancel request below is given.
            final String jobId = job.getTag();
            job.setEventBus(eventBus);
            AppContext.getJobManager().addJob(job);
            // Cancelling the indicator unregisters this fetcher and asks the job manager to
            // cancel, in the background, the jobs carrying this job's tag.
            activity.showBusyIndicator("正在获取...", new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    eventBus.unregister(RectifyStatusFetcher.this);
                    AppContext.cancelJobsInBackground(AppContext.getJobManager(), jobId, new CancelResult.AsyncCancelCallback() {
                        @Override
                        public void onCancelled(CancelResult cancelResult) {
                            // The bus is already unregistered when the indicator is cancelled, so
                            // a result arriving meanwhile does not open the screen.
                            eventBus.unregister(RectifyStatusFetcher.this);
                        }
                    });
                }
            });
        }

        /**
         * Unregisters before acting, so a later retry can register again on the same bus.
         */
        public void onEventMainThread(AddUpdateEvent.RectifyStatusResult result) {
            activity.dismissBusyIndicator();
            eventBus.unregister(this);
            if (result.isSucc) {
                Intent intent = new Intent(activity, AddUpdateActivity.class);
                intent.putExtra("CollaborationFragment.coid", coId);
                intent.putExtra("AddUpdateActivity.isProblemRectify", true);
                intent.putExtra("AddUpdateActivity.rectifyStatus", rectifyStatus);
                // The screen is started for result with request code 11, the same number it sets
                // as its result code on success.
                activity.startActivityForResult(intent, 11);
            } else if (result.isExceptionHandled) {
            } else {
                // create() and then show() keep a reference to the dialog for the tracking set and
                // the dismiss listener.
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("提示")
                        .setMessage(result.errMsg)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry starts a fresh fetch through the same bus and a new busy
                                // indicator.
                                fetchRectifyStatus();
                                dialogs.remove(dialog);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                dialogs.add(dialog);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (dialogs.contains((AlertDialog) dialog)) {
                            dialogs.remove(dialog);
                        }
                    }
                });
            }
        }
    }

    // AspectJ join point used by the collectLog logging aspect
    private static JoinPoint.StaticPart collectLogPoint = null;
    /**
     * Builds the static join point describing collectLog's signature, a String function and a
     * boolean hasPic, for the logging aspect.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("AddUpdateActivity.java", AddUpdateActivity.class);
        collectLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.AddUpdateActivity", "java.lang.String:boolean", "function:hasPic", "", "void"), 380);
    }

    private void collectLog(String function, boolean hasPic) {
        // Boxes hasPic, pairs the arguments with this activity as both this and target, and hands
        // the join point to CollaborationLogGroup.logCoHasPic.
        JoinPoint joinPoint = Factory.makeJP(collectLogPoint, this, this, function, Conversions.booleanObject(hasPic));
        CollaborationLogGroup.getInstance().logCoHasPic(joinPoint, function, hasPic);
    }

    static {
        // Must stay after the collectLogPoint field initializer: static initializers run in
        // textual order, so above that declaration the field would be reset to null.
        initJoinPoints();
    }

}
