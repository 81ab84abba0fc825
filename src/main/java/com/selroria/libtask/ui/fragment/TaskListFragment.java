/*
 * Shows a paged list of the current branch's tasks for one selected task category. From this list
 * the user can switch category through a popup, activate or complete a task from its status
 * control, and open a task's detail screen. Every reload goes through refresh(), which triggers
 * the pull-to-refresh layout; its listener sets REFRESH mode and calls requestTaskList(), while
 * reaching the end of the list sets LOAD mode instead. Results arrive on the main thread as
 * events, and onEventMainThread reads refreshMode, page and typeChanged to decide how to apply
 * them, then resets the mode to DEFAULT. Activate and complete jobs report back the same way and
 * use selectedPosition to update the touched row.
 */
package com.selroria.libtask.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.libtask.R;
import com.selroria.libtask.jobparam.TaskListEvent;
import com.selroria.libtask.jobparam.TaskOperateEvent;
import com.selroria.libtask.jobs.ActivateTaskJob;
import com.selroria.libtask.jobs.CompleteTaskJob;
import com.selroria.libtask.jobs.GetTaskListJob;
import com.selroria.libtask.ui.activity.TaskDetailActivity;
import com.selroria.libtask.ui.adapter.TaskListAdapter;
import com.selroria.libtask.ui.view.ListPopWindow;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.activity.LubanActivity;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.RvWrapContentLinearLayoutManager;
import com.selroria.mylubancommon.ui.view.TipView;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 任务列表界面
 *
 */
public class TaskListFragment extends BVLazyLoadingFragment {
    /**
     * One-shot flag set by applyFilter; the next successful REFRESH result shows a "found N
     * results" tip and clears it.
     */
    private boolean showResultCount;

    public static boolean topChanged = false;

    /**
     * Records which path started the pending list request, because the result event does not say
     * whether it answers a full reload or a next-page load.
     */
    private enum RefreshMode {
        DEFAULT,
        REFRESH,
        LOAD,
    }

    private LinearLayout chooseTypeLayout;
    private TextView taskTypeName;
    private ImageView indicator;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView taskList;
    private TipView tipView;

    /**
     * Next page number to request: set to 1 on REFRESH and incremented after each successful
     * result, so after a refresh the first load-more asks for page 2.
     */
    private int page;

    private TaskListAdapter taskAdapter;

    /**
     * Adapter position of the row last tapped or whose status was tapped; the job result handlers
     * and onActivityResult update the row at this index.
     */
    private int selectedPosition = -1;

    private RefreshMode refreshMode = RefreshMode.DEFAULT;
    /**
     * Set when the user picks a different category, so that a failed reload shows the error view
     * instead of leaving the previous category's rows on screen.
     */
    private boolean typeChanged = false;

    /**
     * Starts at 2, which matches the "今日待办" label set in setupListeners and the popup entry at
     * position 2.
     */
    private int taskType = 2;   // 当前选中的任务类型

    private ListPopWindow typePopup;

    /**
     * Filter values stored by applyFilter and copied into every later request until replaced.
     */
    private String taskName;
    private List<TaskListEvent.OrdersBean> orders;
    private String fromDate;
    private String toDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared AppState flag is consumed here: it triggers one reload and is cleared, so
        // returning again does not reload unless something sets it anew. The null check skips this
        // before the view has been created.
        if (refreshLayout != null && AppState.getInstance().needRefreshTaskList) {
            refreshLayout.autoRefresh();
            AppState.getInstance().needRefreshTaskList = false;
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.libtask_fragment_proj_task, container, false);
        bindViews(rootView);
        setupListeners();
        return rootView;
    }

    /**
     * Called by the lazy-loading base class; the first load goes through the same refresh path as
     * a pull-down.
     */
    @Override
    public void initData() {
        refresh();
    }

    private void bindViews(View rootView) {
        chooseTypeLayout = (LinearLayout) rootView.findViewById(R.id.llyt_choose_taskType);
        taskTypeName = (TextView) rootView.findViewById(R.id.tv_taskTypeName);
        indicator = (ImageView) rootView.findViewById(R.id.iv_indicator);
        refreshLayout = (MaterialRefreshLayout) rootView.findViewById(R.id.mrly_refresh);
        taskList = (RecyclerView) rootView.findViewById(R.id.rv_taskList);
        tipView = new TipView(getActivity());
        typePopup = new ListPopWindow(getActivity(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void setupListeners() {
        taskTypeName.setText("今日待办");
        // Popup entries in display order; onItemClick maps the tapped position to a task type
        // value.
        final List<ListPopWindow.ListItem> items = new ArrayList<>();
        items.add(new ListPopWindow.ListItem("收集箱", R.drawable.tasklist_collectionbox));
        items.add(new ListPopWindow.ListItem("今日待办", R.drawable.tasklist_today));
        items.add(new ListPopWindow.ListItem("明日待办", R.drawable.tasklist_tomorrow));
        items.add(new ListPopWindow.ListItem("下一步行动", R.drawable.tasklist_nextstep));
        items.add(new ListPopWindow.ListItem("等待", R.drawable.tasklist_wait));
        items.add(new ListPopWindow.ListItem("已完成", R.drawable.tasklist_complete));
        items.add(new ListPopWindow.ListItem("进程", R.drawable.tasklist_process));
        chooseTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typePopup.showItems(chooseTypeLayout, items);
            }
        });
        typePopup.setPopListener(new ListPopWindow.ListPopListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Positions below 5 are used as the type value directly and later ones are shifted
                // by one, e.g. position 5 gives type 6 and position 6 gives type 7, so type 5 is
                // never chosen here.
                int selectedType = position;
                if (position >= 5) { // 从第5项起，任务类型值为位置加1
                    selectedType = position + 1;
                }
                // Picking the already selected category, e.g. position 2 while taskType is 2, does
                // nothing.
                if (selectedType != taskType) { //避免点相同项导致列表刷新
                    typeChanged = true;
                    taskType = selectedType;
                    refresh();
                    taskTypeName.setText(items.get(position - 1).text);
                }
            }

            @Override
            public void onShown() {
                indicator.setImageResource(R.drawable.arrow_up_purple);
            }

            @Override
            public void onDismissed() {
                indicator.setImageResource(R.drawable.arrow_down_purple);
            }
        });
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout refreshLayout) {
                // The mode must be set before the request so the result handler treats the
                // response as a full reload.
                refreshMode = RefreshMode.REFRESH;
                requestTaskList();
            }
        });
        taskList.setLayoutManager(new RvWrapContentLinearLayoutManager(getActivity(), RvWrapContentLinearLayoutManager.VERTICAL, false));
        taskAdapter = new TaskListAdapter(R.layout.libtask_item_projtask_list, null);
        taskList.setAdapter(taskAdapter);
        taskAdapter.setItemClickListener(new TaskListAdapter.ItemClickListener() {
            @Override
            public void onStatusClick(int position) {
                selectedPosition = position;
                TaskListEvent.ContentBean taskItem = taskAdapter.c(position);
                if (taskItem != null) {
                    // Status 1 takes the activation path and any other status takes the completion
                    // path; each checks the row's permission flag and shows a message dialog when
                    // it is false.
                    if (taskItem.status == 1) { //未激活
                        if (taskItem.canActive) {
                            activateTask(taskItem.taskId);
                        } else {
                            FeaturePermission.showMessageDialog(getContext(), "只有任务的负责人才能激活任务");
                        }
                    } else {    //已激活
                        // The log hook runs before the canComplete check, so it is reached even
                        // when completion is then refused.
                        collectLog();
                        if (taskItem.canComplete) {
                            completeTask(taskItem.taskId);
                        } else {
                            FeaturePermission.showMessageDialog(getContext(), "该任务不能进行完成操作");
                        }
                    }
                }
            }
        });
        taskAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 baseQuickAdapter, View view, int position) {
                // Saved so the detail screen's result, handled in onActivityResult, is applied to
                // this row.
                selectedPosition = position;
                TaskListEvent.ContentBean taskItem = (TaskListEvent.ContentBean) baseQuickAdapter.c(position);
                TaskDetailActivity.startFromFragment(TaskListFragment.this, taskItem.taskId, taskItem.status == 1, taskType);
            }
        });
        taskAdapter.d(2);
        // Load-more callback: sets LOAD mode so the handler adds the next page to the rows already
        // shown.
        taskAdapter.a(new c_2.e() {
            @Override
            public void a() {
                refreshMode = RefreshMode.LOAD;
                requestTaskList();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 102 is handled; the four boolean extras default to false, and any one
        // being true triggers a full reload.
        if (resultCode == 102) {
            boolean isTopOperate = data.getBooleanExtra("settop", false);
            boolean isDelete = data.getBooleanExtra("delete", false);
            boolean isComplete = data.getBooleanExtra("complete", false);
            boolean isEdit = data.getBooleanExtra("edit", false);
            if (isComplete) {
                taskAdapter.g().get(selectedPosition).status = 1;
                taskAdapter.notifyItemChanged(selectedPosition);
            }
            if (isTopOperate || isEdit || isDelete || isComplete) {
                refresh();
            }
        }
    }

    /**
     * Filter fields are overwritten, including with null, and take effect on the reload started at
     * the end. Passing false does not clear a count request that is still pending.
     */
    public void applyFilter(TaskListEvent.TaskListFilterParam filterParam, boolean showResultCount) {
        taskName = filterParam.taskName;
        orders = filterParam.orders;
        fromDate = filterParam.fromDate;
        toDate = filterParam.toDate;
        if (showResultCount) {
            this.showResultCount = true;
        }
        refresh();
    }

    private void completeTask(String targetId) {
        startJobWithBusyIndicator(new CompleteTaskJob(targetId), "提交中...", null);
    }

    /**
     * Dismissing the busy indicator requires the host activity to be a LubanActivity. On success
     * the touched row is updated in place and then the whole list is reloaded; failures already
     * handled elsewhere show no toast.
     */
    public void onEventMainThread(TaskOperateEvent.CompleteTaskResult event) {
        if (((LubanActivity) getActivity()).getBusyIndicator() != null) {
            ((LubanActivity) getActivity()).getBusyIndicator().dismiss();
        }
        if (event.isSucc) {
            taskAdapter.g().get(selectedPosition).status = 1;
            taskAdapter.notifyItemChanged(selectedPosition);
            Toast.makeText(getContext(), "任务已完成", Toast.LENGTH_SHORT).show();
            refresh();
        } else if (!event.isExceptionHandled) {
            Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing before the view exists; otherwise the refresh layout's listener performs the
     * actual request in REFRESH mode.
     */
    public void refresh() {
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Builds the request from current state: taskType as the category, the branch config id as
     * project, the page number, a fixed page size of 12 and the stored filter fields.
     */
    public void requestTaskList() {
        TaskListEvent.TaskListParam taskParam = new TaskListEvent.TaskListParam();
        taskParam.cls = taskType;
        TaskListEvent.TaskListParamBody paramBody = new TaskListEvent.TaskListParamBody();
        paramBody.projectId = BranchCache.getInstance().getConfig().id;
        // Only REFRESH resets the page; LOAD keeps the value advanced by the previous successful
        // result.
        if (refreshMode == RefreshMode.REFRESH) {
            page = 1;
        }
        paramBody.page = page;
        paramBody.priority = -1;
        paramBody.size = 12;
        paramBody.type = 2;
        paramBody.tag = "";
        paramBody.taskName = taskName;
        paramBody.fromDate = fromDate;
        paramBody.toDate = toDate;
        paramBody.orders = orders;
        // Type 8 additionally sets from to 1; other types leave it unset.
        if (taskType == 8) {
            paramBody.from = 1;
        }
        taskParam.param = paramBody;
        startJob(new GetTaskListJob(taskParam));
    }

    /**
     * The spinner is stopped first, so it is cleared after both success and failure.
     */
    public void onEventMainThread(TaskListEvent event) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        List<TaskListEvent.ContentBean> taskContents;
        if (event.isSucc) {
            // Advanced on any success, so a refresh that fetched page 1 leaves page at 2 for the
            // next load-more.
            page++;
            int totalElements = 0;
            if (refreshMode == RefreshMode.REFRESH) {
                typeChanged = false;
                // A null list, null content or empty content all lead to the empty-state hint, and
                // totalElements then stays 0, so a requested count tip reads 0.
                if (event.taskList != null && event.taskList.content != null && !event.taskList.content.isEmpty()) {
                    taskContents = event.taskList.content;
                    taskAdapter.a(taskContents);
                    totalElements = event.taskList.totalElements;
                } else {
                    taskAdapter.a((List) null);
                    taskAdapter.a(getActivity(), R.drawable.hint_content_empty, "暂无任务数据", null);
                }
                // The count tip is shown at most once per applyFilter call and removed 2000 ms
                // later through the main handler.
                if (showResultCount) {
                    showResultCount = false;
                    tipView.setText("共找到" + totalElements + "条结果");
                    taskAdapter.b(tipView);
                    AppContext.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            taskAdapter.e(tipView);
                        }
                    }, 2000);
                }
            } else if (refreshMode == RefreshMode.LOAD) {
                taskAdapter.e();
                if (event.taskList != null && event.taskList.content != null && !event.taskList.content.isEmpty()) {
                    taskContents = event.taskList.content;
                    taskAdapter.b(taskContents);
                }
            }
            if (event.taskList != null && event.taskList.last) {
                taskAdapter.d();
            }
        } else {
            // A failed load-more only calls taskAdapter.f(); rows already shown stay.
            if (refreshMode == RefreshMode.LOAD) {
                taskAdapter.f();
            } else {
                // For a failed reload, the error view with a retry that calls refresh() is used
                // when g() is empty or the category just changed; otherwise a toast is shown
                // unless the error was already handled.
                if (taskAdapter.g().isEmpty() || typeChanged) {
                    taskAdapter.a((List) null);
                    taskAdapter.a(getActivity(), R.drawable.hint_net_error, event.getErrMsg(), new c_2.b() {
                        @Override
                        public void a() {
                            refresh();
                        }
                    });
                    typeChanged = false;
                } else if (!event.isExceptionHandled) {
                    Toast.makeText(getContext(), event.getErrMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Reset after every result, so a result arriving in DEFAULT mode only stops the spinner,
        // advances page and checks the last flag.
        refreshMode = RefreshMode.DEFAULT;
    }

    private void activateTask(String targetId) {
        startJobWithBusyIndicator(new ActivateTaskJob(targetId), "提交中...", null);
    }

    /**
     * Same flow as the completion result, except that the row's status is set to 0 and the
     * server's error message is shown on failure.
     */
    public void onEventMainThread(TaskOperateEvent.ActivateTaskResult event) {
        if (((LubanActivity) getActivity()).getBusyIndicator() != null) {
            ((LubanActivity) getActivity()).getBusyIndicator().dismiss();
        }
        if (event.isSucc) {
            taskAdapter.g().get(selectedPosition).status = 0;
            taskAdapter.notifyItemChanged(selectedPosition);
            Toast.makeText(getContext(), "任务已激活", Toast.LENGTH_SHORT).show();
            refresh();
        } else if (!event.isExceptionHandled) {
            Toast.makeText(getContext(), event.getErrMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    /**
     * Built once in the static initializer; collectLog pairs it with this fragment, passed as both
     * this and target, on each call.
     */
    private static JoinPoint.StaticPart collectLogJoinPoint;

    static {
        createJoinPoints();
    }

    /**
     * Runs once when the class is loaded, so the static part exists before any collectLog call
     * reads it.
     */
    private static void createJoinPoints() {
        Factory factory = new Factory("TaskListFragment.java", TaskListFragment.class);
        collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.libtask.ui.fragment.TaskListFragment", "", "", "", "void"), 404);
    }

    // 将该调用点交给任务日志收集器处理
    private void collectLog() {
        // A new join point is created on every call and handed to the shared TaskLogAspect
        // instance through quickCompleteTask.
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this);
        com.selroria.libtask.log.TaskLogAspect.getInstance().quickCompleteTask(joinPoint);
    }
}
