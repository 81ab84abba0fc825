/*
 * Shows one task's details as a header above its comment list, and lets the user complete,
 * activate, pin, unpin, delete, edit and comment on the task. Completing, activating, pinning,
 * deleting and commenting each start a job, and the result comes back to an onEventMainThread
 * handler. That handler updates the local flags and the UI and, for most changes, calls sendResult
 * so the caller gets result code 102 with flags for what changed. A pull-to-refresh sends one
 * combined detail-and-comment request, and its result rebuilds the header view and refills the
 * shared comments list the adapter displays. Operation records appear in a right-side drawer whose
 * fragment is created on first use, and the four collect methods pass prebuilt AspectJ join points
 * to TaskLogAspect.
 */
package com.selroria.libtask.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.flowlayout.FlowLayout;
import com.selroria.flowlayout.TagAdapter;
import com.selroria.flowlayout.TagFlowLayout;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.libtask.R;
import com.selroria.libtask.jobparam.TaskCommentEvent;
import com.selroria.libtask.jobparam.TaskDetailAndCommentListEvent;
import com.selroria.libtask.jobparam.TaskDetailEvent;
import com.selroria.libtask.jobparam.TaskOperateEvent;
import com.selroria.libtask.jobparam.TaskOperateRecordEvent;
import com.selroria.libtask.jobs.ActivateTaskJob;
import com.selroria.libtask.jobs.AddCommentJob;
import com.selroria.libtask.jobs.CompleteTaskJob;
import com.selroria.libtask.jobs.DeleteTaskJob;
import com.selroria.libtask.jobs.GetTaskDetailAndCommentListJob;
import com.selroria.libtask.jobs.ModifyTaskTopStateJob;
import com.selroria.libtask.log.TaskLogAspect;
import com.selroria.libtask.ui.adapter.ParticipantAdapter;
import com.selroria.libtask.ui.fragment.TaskListFragment;
import com.selroria.libtask.ui.fragment.TaskOperateRecordFragment;
import com.selroria.libtask.ui.view.TaskAttachmentView;
import com.selroria.libtask.ui.view.TaskDetailTopBar;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.widget.CircleImageView;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.CommentView;
import com.selroria.mylubancommon.ui.view.RvWrapContentLinearLayoutManager;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;
import com.selroria.mylubancommon.ui.view.treeview.BaseListRiseDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 任务详情页，底部是评论列表
 */
public class TaskDetailActivity extends MyLubanBaseActivity {

    private TaskDetailTopBar topBar;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView commentList;
    private CommentAdapter commentAdapter;
    private CommentView commentView;
    private DrawerLayout drawerLayout;
    private FrameLayout rightMenuFrame;

    private View headView;
    private TextView taskNameView;
    private TextView priorityView;
    private TextView personView;
    private TextView startTimeView;
    private TextView markTimeView;
    private TextView endTimeView;
    private TextView descView;
    private TextView positionView;
    private TextView emptyTextView;
    private TagFlowLayout tagsLayout;
    private RecyclerView userList;
    private LinearLayout emptyLayout;

    private ParticipantAdapter userAdapter;

    private TaskAttachmentView attachmentView;

    private boolean headerPending = true;
    /**
     * The same list instance is handed to CommentAdapter. applyResult clears and refills it, and
     * appendComment adds to it, so the adapter always sees these changes in place.
     */
    private List<TaskCommentEvent.ContentBean> comments = new ArrayList<>();

    /**
     * Comes from the launching intent and is flipped only by the activate and complete results,
     * never by the loaded detail. It decides whether the top-bar button activates or completes the
     * task.
     */
    private boolean taskIsComplete;
    /**
     * Set from taskDetail.urgent on each load and flipped after a successful pin change. It picks
     * the pin or unpin menu label and the value toggleTop sends.
     */
    private boolean taskTop;
    private String taskId;
    /**
     * Defaults to -1 when the extra is missing. The value 8 removes edit and delete from the more
     * menu.
     */
    private int taskType;

    /**
     * These four flags are only ever set to true here, so once a change happens it stays reported
     * in every later sendResult for the life of the activity.
     */
    private boolean statusChanged = false;
    private boolean edited = false;
    private boolean topChanged = false;
    private boolean deleted = false;
    /**
     * Stays null until a load succeeds with a non-null detail. Until then the more menu does
     * nothing and the complete button shows a refusal message.
     */
    private TaskDetailEvent.TaskDetailBean taskDetail;
    /**
     * Created lazily by whichever of showOperateRecords or openEmptyRecordDrawer runs first, then
     * reused for the life of the activity.
     */
    private TaskOperateRecordFragment recordFragment;

    private RvWrapContentLinearLayoutManager layoutManager;

    /**
     * Starts the screen with request code 101. The caller later receives result code 102 from
     * sendResult, with the complete, edit, settop and delete flags.
     */
    public static void startFromFragment(Fragment fragment, String taskId, boolean taskIsComplete, int taskType) {
        Intent intent = new Intent(fragment.getActivity(), TaskDetailActivity.class);
        intent.putExtra("taskId", taskId);
        intent.putExtra("taskIsComplete", taskIsComplete);
        intent.putExtra("taskType", taskType);
        fragment.startActivityForResult(intent, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 404 carries isEdit and isFinish. isEdit is ORed into edited so an earlier
        // edit is not lost. isFinish closes this screen; otherwise the detail is reloaded to show
        // the changes.
        if (resultCode == 404) {
            edited = data.getBooleanExtra("isEdit", false) || edited;
            boolean isRefresh = data.getBooleanExtra("isFinish", false);
            // The edit flag is reported before a possible finish, so the caller learns of the edit
            // even when this screen closes right away.
            if (edited) sendResult(false);
            if (isRefresh) {
                this.finish();
            } else {
                refreshTaskDetail();
            }
        }
    }

    @Override protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.libtask_activity_taskdetail);
    }

    @Override protected void bindView() {
        topBar = getViewById(R.id.topbar);
        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.mrly_refresh);
        commentList = getViewById(R.id.rv_comment);
        commentView = getViewById(R.id.commentView);
        drawerLayout = getViewById(R.id.dlyt_taskdetail);
        rightMenuFrame = getViewById(R.id.rightmenu_frame);
    }

    @Override protected void initView() {
        // With no taskType extra the value is -1, which never equals 8, so edit and delete stay
        // allowed as far as the type check goes.
        taskId = getIntent().getStringExtra("taskId");
        taskIsComplete = getIntent().getBooleanExtra("taskIsComplete", false);
        taskType = getIntent().getIntExtra("taskType", -1);

        topBar.updateTopBar("任务详情", R.drawable.topbar_back_selector, false, true, -1, R.drawable.topbar_bg1);
        topBar.setBtnListener(new TaskDetailTopBar.TopBarListener() {
            // The back button in the top bar records the current flags as the result and finishes.
            @Override public void onFirstClick() {
                sendResult(true);
            }

            @Override public void onCompleteClick() {
                // The log is collected before the permission checks, so it is recorded even when
                // the action is then refused.
                collectCompleteTaskLog();
                // For a completed task the button means activate, which needs canActive. For an
                // open task it means complete, which needs canComplete. A null taskDetail, before
                // the first load, takes the refusal branch in both cases.
                if (taskIsComplete) {
                    if (taskDetail != null && taskDetail.canActive) {
                        TaskDetailActivity.this.activateTask();
                    } else {
                        FeaturePermission.showMessageDialog((Context) TaskDetailActivity.this, "只有任务的负责人才能激活任务");
                    }
                } else {
                    if (taskDetail != null && taskDetail.canComplete) {
                        TaskDetailActivity.this.completeTask();
                    } else {
                        FeaturePermission.showMessageDialog((Context) TaskDetailActivity.this, "该任务不能进行完成操作");
                    }
                }
            }

            @Override public void onThirdClick() {
                TaskDetailActivity.this.showMoreMenu();
            }
        });
        ViewGroup.LayoutParams layoutParams = rightMenuFrame.getLayoutParams();
        // The drawer is the screen width minus 48 dp in pixels. For example, if dp2px turns 48 dp
        // into 144 px, a 1080 px wide screen gives a 936 px drawer.
        layoutParams.width = DensityUtil.getScreenSize(this).first - DensityUtil.dp2px(getApplicationContext(), 48.0f);
        rightMenuFrame.setLayoutParams(layoutParams);
        // Locked closed so a swipe cannot open it; only the openDrawer calls in this class show
        // the records drawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            // Each time the drawer opens, an existing records fragment is told it is visible.
            @Override public void onDrawerOpened(View drawerView) {
                if (recordFragment != null) {
                    recordFragment.setUserVisibleHint(true);
                }
            }

            @Override public void onDrawerClosed(View drawerView) {

            }

            @Override public void onDrawerStateChanged(int newState) {

            }
        });

        layoutManager = new RvWrapContentLinearLayoutManager(this);
        commentList.setLayoutManager(layoutManager);
        commentAdapter = new CommentAdapter(R.layout.item_projtask_comment_list, comments);
        commentList.setAdapter(commentAdapter);
        // A pull gesture reloads the task detail and comments through requestTaskDetail.
        // refreshTaskDetail goes through autoRefresh on this same layout, so loads started in code
        // also run through it and its indicator.
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                requestTaskDetail();
            }
        });
        // The first load is started here, after the adapter and the refresh listener are both in
        // place.
        refreshTaskDetail();

        commentView.setCommentViewListener(new CommentView.CommentListener() {
            @Override public void onSubmit(final String text) {
                collectCommentTaskLog();
                addComment(text);
            }
        });
    }

    private void refreshTaskDetail() {
        // The null check covers calls made before bindView has assigned the layout.
        if (refreshLayout != null) refreshLayout.autoRefresh();
    }

    @Override public void onBackPressed() {
        // Back first closes an open records drawer and only leaves the screen when the drawer is
        // already closed.
        if (drawerLayout.isDrawerOpen(rightMenuFrame)) {
            drawerLayout.closeDrawer(rightMenuFrame);
        } else {
            super.onBackPressed();
        }
    }

    private void showMoreMenu() {
        if (taskDetail != null) {
            // The dispatch below matches on these label strings, so the two places must use the
            // same text.
            String[] menus = new String[]{"编辑", "取消置顶", "置顶", "删除", "操作日志"};
            List<String> menuList = new ArrayList<>();
            // The menu follows the task's permissions, in a fixed order, and the operation-log
            // entry is always last. For example, canEdit true, canTop true, taskTop false,
            // canDelete false and taskType 3 give edit, pin, operation log.
            if (taskDetail.canEdit && taskType != 8) menuList.add(menus[0]);
            if (taskDetail.canTop) {
                if (taskTop) {
                    menuList.add(menus[1]);
                } else {
                    menuList.add(menus[2]);
                }
            }
            if (taskDetail.canDelete && taskType != 8) menuList.add(menus[3]);
            menuList.add(menus[4]);

            BaseListRiseDialog.newInstance(menuList)
                    .setTitleColor(R.drawable.task_operatedialog_textcolor_selector)
                    .setOnItemSelectedListener(new BaseListRiseDialog.OnItemSelectedListener() {
                        @Override public void onItemSelected(int position, String menu) {
                            switch (menu) {
                                case "编辑":
                                    collectEditTaskLog();
                                    EditTaskActivity.start(TaskDetailActivity.this, taskDetail);
                                    break;
                                case "删除":
                                    // The delete log is collected right after the confirmation
                                    // dialog is shown, whether or not the user then confirms.
                                    confirmDelete();
                                    collectDeleteTaskLog();
                                    break;
                                case "取消置顶":
                                    // Pin and unpin both go to toggleTop, which reads taskTop to
                                    // decide the direction.
                                    toggleTop();
                                    break;
                                case "置顶":
                                    toggleTop();
                                    break;
                                case "操作日志":
                                    // Opens the drawer with a new empty records fragment, or with
                                    // the existing fragment left as it is.
                                    openEmptyRecordDrawer();
                                    break;
                            }
                        }
                    })
                    .showIn(this);
        }

    }

    private void confirmDelete() {
        // Deletion starts only from the positive button. The negative button has a null listener,
        // so it just dismisses the dialog.
        new AlertDialog.Builder(this).setTitle("提示").setMessage("确定删除该任务？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        deleteTask();
                    }
                }).setNegativeButton("取消", null)
                .show();
    }

    private void showOperateRecords(List<TaskOperateRecordEvent.RecordBean> records) {
        // The first call creates the fragment with these records and commits it into the drawer
        // frame. Later calls hand the new records to the existing fragment.
        if (recordFragment == null) {
            recordFragment = TaskOperateRecordFragment.newInstance(taskId, records);
            getSupportFragmentManager().beginTransaction().replace(R.id.rightmenu_frame, recordFragment).commit();
        } else {
            recordFragment.updateRecords(records);
        }
        drawerLayout.openDrawer(rightMenuFrame);
    }

    private void openEmptyRecordDrawer() {
        if (recordFragment == null) {
            recordFragment = TaskOperateRecordFragment.newInstance(taskId, new ArrayList<TaskOperateRecordEvent.RecordBean>());
            getSupportFragmentManager().beginTransaction().replace(R.id.rightmenu_frame, recordFragment).commit();
        }
        drawerLayout.openDrawer(rightMenuFrame);
    }

    /**
     * Builds one request for both the task detail and its comment list: page 1, size 0, ordered by
     * commentTime with the flags given to OrdersBean.
     */
    private void requestTaskDetail() {
        TaskDetailEvent.RequestParam param = new TaskDetailEvent.RequestParam();
        param.taskId = taskId;
        TaskDetailEvent.CommentListParam commentListParam = new TaskDetailEvent.CommentListParam();
        commentListParam.page = 1;
        commentListParam.size = 0;
        ArrayList<TaskDetailEvent.OrdersBean> orders = new ArrayList<>();
        orders.add(new TaskDetailEvent.OrdersBean(0, false, "commentTime"));
        commentListParam.orders = orders;
        param.commentListParam = commentListParam;
        this.startJob(new GetTaskDetailAndCommentListJob(param));
    }

    public void onEventMainThread(TaskDetailAndCommentListEvent.Result result) {
        // The refresh indicator is stopped first, whatever the outcome.
        refreshLayout.finishRefresh();
        if (result.isSucc) {
            commentAdapter.n();
            // A successful reply with no detail shows the empty hint and hides the comment input,
            // and taskDetail keeps any earlier value.
            if (result.taskDetail == null) {
                commentAdapter.a(this, R.drawable.hint_content_empty, "暂无任务数据", null);
                commentView.setVisibility(View.GONE);
            } else {
                taskDetail = result.taskDetail;
                commentView.setVisibility(View.VISIBLE);
                // 初始化按钮状态
                topBar.setCompleteBtnUI(true, taskIsComplete);
                topBar.setCompleteTvVisible(true);
                topBar.setThirdBtnUI(R.drawable.topbar_more_operate);
                applyResult(result);
            }
        } else {
            commentView.setVisibility(View.GONE);
            // On failure the comment input is hidden and the error message is passed to the
            // adapter with a retry callback that starts a new refresh.
            commentAdapter.a(this, R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
                @Override public void a() {
                    refreshTaskDetail();
                }
            });
        }
    }

    private void activateTask() {
        // Unlike the other jobs, this call passes an extra null argument along with the busy
        // message.
        startJobWithBusyIndicator(new ActivateTaskJob(taskId), "提交中...", null);
    }

    public void onEventMainThread(TaskOperateEvent.ActivateTaskResult result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            // The flag is flipped and the button updated before the reload, so the UI changes at
            // once. sendResult(false) records the change and keeps the screen open.
            taskIsComplete = false;
            topBar.setCompleteBtnUI(true, taskIsComplete);
            showToast("任务已激活");
            statusChanged = true;
            refreshTaskDetail();
            sendResult(false);
        } else {
            // The network-error toast is skipped when the failure was already handled elsewhere,
            // which avoids a second message.
            if (!result.isExceptionHandled) showToast("网络错误");
        }
    }

    private void completeTask() {
        startJobWithBusyIndicator(new CompleteTaskJob(taskId), "请求中...");
    }

    public void onEventMainThread(TaskOperateEvent.CompleteTaskResult result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            taskIsComplete = true;
            topBar.setCompleteBtnUI(true, taskIsComplete);
            showToast("任务已完成");
            statusChanged = true;
            refreshTaskDetail();
            sendResult(false);
        } else {
            if (!result.isExceptionHandled) showToast("网络错误");
        }
    }

    private void toggleTop() {
        TaskOperateEvent.ModifyTaskTopStateParam param = new TaskOperateEvent.ModifyTaskTopStateParam();
        param.taskId = taskId;
        // Sends the opposite of the current state as a string. For example, taskTop false sends
        // "true".
        param.top = (!taskTop) + "";
        startJobWithBusyIndicator(new ModifyTaskTopStateJob(param), "请求中...");
    }

    public void onEventMainThread(TaskOperateEvent.ModifyTaskTopStateResult result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            // The tip is chosen before taskTop flips, so a task that was pinned reports that
            // unpinning succeeded.
            String tip = taskTop ? "取消置顶成功" : "置顶成功";
            taskTop = !taskTop;
            topChanged = true;
            sendResult(false);
            showToast(tip);
            // The static TaskListFragment.topChanged is also set, in addition to the result
            // intent.
            TaskListFragment.topChanged = true;
        } else {
            if (!result.isExceptionHandled) showToast(result.getErrMsg());
        }
    }

    private void deleteTask() {
        startJobWithBusyIndicator(new DeleteTaskJob(taskId), "请求中...");
    }

    public void onEventMainThread(TaskOperateEvent.DeleteTaskResult result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            showToast("该任务已删除");
            deleted = true;
            // A successful delete records the flag and finishes with the result, since the task no
            // longer exists.
            sendResult(true);
        } else {
            if (!result.isExceptionHandled) showToast(result.getErrMsg());
        }
    }

    public void onEventMainThread(TaskOperateRecordEvent result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            // Records are shown only when the reply holds a record object. A null object on
            // success does nothing.
            if (result.operateRecord != null) {
                showOperateRecords(result.operateRecord.content);
            }
        } else {
            if (!result.isExceptionHandled) showToast("请求失败");
        }
    }

    private void addComment(String content) {
        TaskCommentEvent.AddCommentParam param = new TaskCommentEvent.AddCommentParam();
        param.taskId = taskId;
        param.content = content;
        // Nothing is added to the list here; the comment appears only after the success event
        // arrives.
        this.startJob(new AddCommentJob(param));
    }

    public void onEventMainThread(TaskCommentEvent.AddCommentResult result) {
        if (result.isSucc) {
            showToast("评论成功");
            // When commentAdapter.g() is empty, the header's no-comments layout is hidden before
            // the first new comment is added.
            if (commentAdapter.g().isEmpty()) {
                emptyLayout.setVisibility(View.GONE);
            }
            appendComment(result.content, result.userUuid);
        } else {
            if (!result.isExceptionHandled) showToast("评论失败");
        }
    }

    private void appendComment(String content, String head) {
        // The new row is built locally instead of reloading. It uses the session's real name, the
        // avatar returned by the server and the current time.
        TaskCommentEvent.CommenterBean commenter = new TaskCommentEvent.CommenterBean();
        commenter.showname = SessionManager.getInstance().getRealname();
        commenter.head = head;
        TaskCommentEvent.ContentBean comment = new TaskCommentEvent.ContentBean(commenter, content, System.currentTimeMillis());
        comments.add(comment);
        commentAdapter.notifyItemInserted(comments.size());
    }

    private void sendResult(boolean finish) {
        // Each call replaces any earlier result, so the caller sees the flags as they stood at the
        // last call. finish decides whether the screen also closes.
        Intent intent = new Intent();
        intent.putExtra("complete", statusChanged);
        intent.putExtra("edit", edited);
        intent.putExtra("settop", topChanged);
        intent.putExtra("delete", deleted);
        setResult(102, intent);
        if (finish) this.finish();
    }

    private void applyResult(TaskDetailAndCommentListEvent.Result result) {
        // The pin state is taken from the urgent field on every load, replacing any local toggles.
        if (result.taskDetail != null) taskTop = result.taskDetail.urgent;
        bindHeaderView(result);

        // Clears the comments and refills them from the reply, so a reload never duplicates them.
        // A null or empty content leaves the list empty.
        comments.clear();
        if (result.taskComment != null) {
            if (result.taskComment.content != null && !result.taskComment.content.isEmpty()) {
                comments.addAll(result.taskComment.content);
            }
        }

        // headerPending starts true and is cleared on the first pass, so headView goes to c only
        // once per activity.
        if (headerPending) {
            headerPending = false;
            commentAdapter.c(headView);
        }
        commentAdapter.a(comments);
    }

    private void bindHeaderView(TaskDetailAndCommentListEvent.Result result) {
        // Returns early when there is no detail, so the views below can assume the header exists
        // once this point is passed.
        if (result == null || result.taskDetail == null) return;

        // The header is inflated once and reused. Later loads only rebind its child views.
        if (headView == null) {
            headView = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.libtask_head_taskdetail_lv, commentList, false);
            taskNameView = (TextView) headView.findViewById(R.id.tv_taskName);
            priorityView = (TextView) headView.findViewById(R.id.iv_priority);
            personView = (TextView) headView.findViewById(R.id.tv_person);
            startTimeView = (TextView) headView.findViewById(R.id.tv_start_time);
            markTimeView = (TextView) headView.findViewById(R.id.tv_mark_time);
            endTimeView = (TextView) headView.findViewById(R.id.tv_end_time);
            descView = (TextView) headView.findViewById(R.id.tv_desc);
            positionView = (TextView) headView.findViewById(R.id.tv_position);
            emptyTextView = (TextView) headView.findViewById(R.id.tv_emptytext);
            tagsLayout = (TagFlowLayout) headView.findViewById(R.id.task_tags_flowview);
            userList = (RecyclerView) headView.findViewById(R.id.userlist);
            emptyLayout = (LinearLayout) headView.findViewById(R.id.llyt_empty);
            // Participants scroll horizontally inside the header.
            userList.setLayoutManager(new RvWrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            attachmentView = (TaskAttachmentView) headView.findViewById(R.id.tav_task);
        }

        TaskDetailEvent.TaskDetailBean taskDetailBean = result.taskDetail;

        // 评论
        if (result.taskComment != null && result.taskComment.content != null && !result.taskComment.content.isEmpty()) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }


        taskNameView.setText(taskDetailBean.taskName);
        // Priorities 0 to 3 map to none, low, medium and high with matching backgrounds. Any other
        // value leaves the previous text and background in place.
        switch (taskDetailBean.priority) {
            case 0:
                priorityView.setText("无");
                priorityView.setBackgroundResource(R.drawable.task_priority_none_bg_selector);
                break;
            case 1:
                priorityView.setText("低");
                priorityView.setBackgroundResource(R.drawable.task_priority_low_bg_selector);
                break;
            case 2:
                priorityView.setText("中");
                priorityView.setBackgroundResource(R.drawable.task_priority_medium_bg_selector);
                break;
            case 3:
                priorityView.setText("高");
                priorityView.setBackgroundResource(R.drawable.task_priority_high_bg_selector);
                break;
        }
        if (taskDetailBean.responsibleUser != null) {
            personView.setText(taskDetailBean.responsibleUser.showname);
        }
        String startTime = formatDate(taskDetailBean.startTimestamp);
        String endTime = formatDate(taskDetailBean.endTimestamp);
        // When both dates are missing, a single "无" is shown and the separator is hidden. For
        // example, start 0 and end 0 both format to "无". If only one date is missing, the range
        // shows "无" on that side.
        if (startTime != null && startTime.equals("无") && endTime != null && endTime.equals("无")) {
            startTimeView.setText("无");
            markTimeView.setVisibility(View.INVISIBLE);
            endTimeView.setText("");
        } else {
            startTimeView.setText(startTime);
            markTimeView.setVisibility(View.VISIBLE);
            endTimeView.setText(endTime);
        }
        descView.setText(taskDetailBean.remarks);
        positionView.setText(taskDetailBean.projectName);
        // Tags replace the empty-text placeholder. The adapter inflates one text view per tag into
        // the flow layout.
        if (taskDetailBean.tags != null && !taskDetailBean.tags.isEmpty()) {
            emptyTextView.setVisibility(View.GONE);
            tagsLayout.setAdapter(new TagAdapter<String>(taskDetailBean.tags) {
                @Override
                public View getView(FlowLayout parent, int position, String s) {
                    TextView textView = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.tag_taskdetail_content, tagsLayout, false);
                    textView.setText(s);
                    return textView;
                }
            });
        } else {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        // The participant adapter is created once. Later loads pass the new participants to the
        // existing adapter.
        if (userAdapter == null) {
            userAdapter = new ParticipantAdapter(R.layout.listitem_taskdetail_user, taskDetailBean.participants);
            userList.setAdapter(userAdapter);
        } else {
            userAdapter.a(taskDetailBean.participants);
        }

        // 附件
        if (taskDetailBean.attachments != null && !taskDetailBean.attachments.isEmpty()) {
            attachmentView.setVisibility(View.VISIBLE);
            List<Attachments.AttachmentItem> data = new ArrayList<>();
            for (TaskDetailEvent.TaskAttachment taskAttachment : taskDetailBean.attachments) {
                Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                item.name = taskAttachment.fileName;
                item.type = 2;
                item.size = taskAttachment.fileSize;
                item.data = taskAttachment;
                data.add(item);
            }
            attachmentView.replaceAttachments(data);
        } else {
            attachmentView.setVisibility(View.GONE);
        }
        // The listener is set again on every bind. Only click does anything; delete and long click
        // are no-ops.
        attachmentView.setOnItemOperateListener(new LBPhotoView.ItemOperateListener() {
            @Override public void onItemClick(Attachments.AttachmentItem item, int position) {
                IBimService bimService = ServiceLocator.getBimService();
                // If no BIM service is registered, a click does nothing.
                if (bimService != null) {
                    GetProjDocEvent.DocInfo di = new GetProjDocEvent.DocInfo();
                    // This cast works because every item built above stores a TaskAttachment in
                    // data.
                    TaskDetailEvent.TaskAttachment taskAttachment = (TaskDetailEvent.TaskAttachment)item.data;
                    di.fileuuid = taskAttachment.fileId;
                    di.filename = taskAttachment.fileName;
                    di.extension = FileUtil.getFileExtension(taskAttachment.fileName);
                    di.filesize = taskAttachment.fileSize;
                    di.isPreview = true;
                    bimService.openDocument(di);
                }
            }

            @Override public void onItemDelete(Attachments.AttachmentItem item, int position) {

            }

            @Override public void onItemLongClick(Attachments.AttachmentItem item, int position) {

            }
        });
    }

    /**
     * Non-positive timestamps give "无". Others are formatted as yyyy.MM.dd in GMT+8, so 86400000
     * ms becomes "1970.01.02". A new formatter is made on each call.
     */
    public String formatDate(long date) {
        if (date <= 0) return "无";
        Date d = new Date(date);
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy.MM.dd");
        dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return dformat.format(d.getTime());
    }

    /**
     * Comment rows show the commenter name only when a commenter exists. Otherwise the name view
     * is cleared, so a recycled row drops the name it showed before.
     */
    class CommentAdapter extends com.chad.library.a.a.h<TaskCommentEvent.ContentBean> {
        /**
         * Placeholder options used while an avatar loads, and when its load fails.
         */
        private DisplayImageOptions imageOptions;

        public CommentAdapter(int layoutResId, List<TaskCommentEvent.ContentBean> data) {
            super(layoutResId, data);
            imageOptions = ImageLoaderHelper.createDiskOptions(R.drawable.dyna_ph, R.drawable.dyna_ph);
        }

        /**
         * Binds one comment row: name, avatar, text, and date and time together.
         */
        @Override protected void a(e_2 holder, TaskCommentEvent.ContentBean bean) {
            if (bean.commenter != null) {
                holder.a(R.id.tv_username, bean.commenter.showname);
            } else {
                holder.a(R.id.tv_username, "");
            }
            CircleImageView imageView = holder.a(R.id.iv_user);
            String imgUrl;
            if (bean.commenter == null || bean.commenter.head == null || bean.commenter.head.isEmpty()) {
                imgUrl = "drawable://" + R.drawable.dyna_ph;
            } else {
                imgUrl = bean.commenter.head;
            }
            ImageLoader.getInstance().displayImage(imgUrl, imageView, imageOptions);
            holder.a(R.id.tv_content, bean.content);
            // The date and time are joined with two spaces. For example, 86400000 ms shows as
            // "1970.01.02  08:00:00".
            String time = formatDate(bean.date) + "  " + formatTime(bean.date);
            holder.a(R.id.tv_time, time);
        }

        private String formatTime(long sftime) {
            // Negative values give an empty string. Zero and positive values are formatted as
            // HH:mm:ss in GMT+8.
            if (sftime < 0) return "";
            Date d = new Date(sftime);
            SimpleDateFormat dformat = new SimpleDateFormat("HH:mm:ss");
            dformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            return dformat.format(d.getTime());
        }
    }

    /**
     * One AspectJ static part for each log method, filled once when the class loads and shared by
     * all instances.
     */
    private static JoinPoint.StaticPart editTaskLogPoint;
    private static JoinPoint.StaticPart deleteTaskLogPoint;
    private static JoinPoint.StaticPart completeTaskLogPoint;
    private static JoinPoint.StaticPart commentTaskLogPoint;

    private static void initJoinPoints() {
        // The Factory builds a method-execution static part for each collect method, with the
        // signature arguments passed as given.
        Factory factory = new Factory("TaskDetailActivity.java", TaskDetailActivity.class);

        editTaskLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectEditTaskLog", "com.selroria.libtask.ui.activity.TaskDetailActivity", "", "", "", "void"), 822);
        deleteTaskLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectDeleteTaskLog", "com.selroria.libtask.ui.activity.TaskDetailActivity", "", "", "", "void"), 825);
        completeTaskLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectCompleteTaskLog", "com.selroria.libtask.ui.activity.TaskDetailActivity", "", "", "", "void"), 828);
        commentTaskLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectCommentTaskLog", "com.selroria.libtask.ui.activity.TaskDetailActivity", "", "", "", "void"), 831);
    }

    static {
        // Runs at class load, so the static parts exist before any collect method can be called.
        initJoinPoints();
    }

    private void collectEditTaskLog() {
        // Builds a join point with this activity as both this and target and passes it to the
        // matching TaskLogAspect method. The other three collect methods follow the same pattern.
        JoinPoint point = Factory.makeJP(editTaskLogPoint, this, this);
        TaskLogAspect.getInstance().editTask(point);
    }

    private void collectDeleteTaskLog() {
        JoinPoint point = Factory.makeJP(deleteTaskLogPoint, this, this);
        TaskLogAspect.getInstance().deleteTask(point);
    }

    private void collectCompleteTaskLog() {
        JoinPoint point = Factory.makeJP(completeTaskLogPoint, this, this);
        TaskLogAspect.getInstance().completeTask(point);
    }

    private void collectCommentTaskLog() {
        JoinPoint point = Factory.makeJP(commentTaskLogPoint, this, this);
        TaskLogAspect.getInstance().commentTask(point);
    }

}
