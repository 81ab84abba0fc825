/*
 * Shows one patrol point's detail header, its tasks and a paged, filterable list of its patrol
 * logs, and opens screens for adding records, task detail, log detail and a model view of the
 * point. The intent supplies the point, the date and the display flags. loadPatrolDetail starts
 * one job for the detail and the first log page, and its result handler fills the header, task
 * list, filters and logs. loadMoreLogs appends later pages, using the last loaded row's timestamp
 * as a cursor. A filter choice is written to the shared filter fields before the reload; the
 * result handler keeps it on success or puts the labels back on failure, and always sets
 * refreshDetail back to true.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.data.FilterHelper;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.helper.PatrolTaskUtil;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.GetPatrolTaskListEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.bimview4phone.jobs.GetPatrolLogListJob;
import com.selroria.bimview4phone.jobs.GetProjectInfoByPpidJob;
import com.selroria.bimview4phone.jobs.PatrolDetailAndLogJob;
import com.selroria.bimview4phone.logaspectj.PatrolLog;
import com.selroria.bimview4phone.ui.adapter.PatrolTaskAdapter;
import com.selroria.bimview4phone.ui.view.PatrolDetailHeaderView;
import com.selroria.bimview4phone.ui.view.PatrolStatePopup;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.RvWrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class PatrolDetailActivity extends MyLubanBaseActivity {

    // input
    private static final String PARAM_PATROL = "PatrolDetailActivity.rsPoint";
    /**
     * Both start overloads write every one of these intent keys and initView reads them back, so a
     * renamed key has to change on both sides.
     */
    private static final String PARAM_ORIGIN = "PatrolDetailActivity.origin";
    private static final String PARAM_TODAY = "PatrolDetailActivity.today";
    private static final String PARAM_DATE_MILLIS = "PatrolDetailActivity.dateMillis";
    private static final String PARAM_LESS_THAN_TODAY = "PatrolDetailActivity.isLessThanToDay";

    /** 是否显示虚化分配的任务 */
    static final String PARAM_SHOW_ALL = "PatrolDetailActivity.isAll";


    private TopBar topBar;

    private MaterialRefreshLayout refreshLayout;
    private LinearLayout contentLayout;
    private PatrolDetailHeaderView headerView;
    private RelativeLayout filterLayout;
    private TextView tagFilterView;
    private TextView stateFilterView;
    private RecyclerView taskListView;
    private RecyclerView logListView;
    private PatrolTaskAdapter taskAdapter;
    private PatrolHistoryAdapter logAdapter;
    private TextView taskListTitleView;
    private TextView addRecordButton;
    private LinearLayout taskListEmptyView;
    private TextView logListEmptyView;

    private GetPatrolTaskListEvent.RsPointVO patrolPoint;
    /**
     * Passed on to the add-record screen and the detail job; a value of 0 makes the screen finish
     * when a failed detail load was already handled elsewhere.
     */
    private int origin;
    private boolean today; // 字面意思就是当前是否是今天的计划，只有在今天的计划才能添加记录，不能补写
    /**
     * Day whose point detail is requested; the proxy-id start overload sets it to the start of the
     * current day.
     */
    private long dateMillis;
    private boolean isLessThanToday; // 指的是最初进入详情的时间是否比今天早
    /**
     * When false, filterTasks hides tasks with rsMarkStatus -1; start lets it be true only when
     * the caller asks and the viewer holds the show-all permission.
     */
    private boolean showAllPoints;

    /**
     * Last successfully loaded detail, read by the add button and by openLogDetail; it stays null
     * until the first detail load succeeds.
     */
    private PatrolEntity.RsPointVO pointDetail;
    /**
     * ppId, floor and handle start from the intent's point and are overwritten by each loaded
     * detail, which is how they get filled when the screen was started with only a proxy id. A
     * ppId of null or -1 is left out of log queries and stops the model lookup.
     */
    private Integer ppId;
    private String floor;
    private String handle;
    /**
     * Once any detail has loaded, later load errors show as a toast instead of replacing the
     * screen with the error view.
     */
    private boolean hasLoadedDetail;
    /** 筛选日志时不刷新详情部分 */
    private boolean refreshDetail = true;

    @Override
    protected void onResume() {
        super.onResume();

        // Another screen can raise the shared refreshPending flag. Consuming it here clears every
        // filter and reloads both the detail and the logs. The flag is cleared first, so a second
        // resume does not reload again.
        if(refreshLayout != null && AppState.getInstance().refreshPending) {
            AppState.getInstance().refreshPending = false;
            refreshDetail = true;
            resetFilters();
            autoRefresh();
        }
    }

    /**
     * Puts both filters back to "all": -1 for the state code and null for the mark id, which match
     * index 0 of each popup. The last* copies are cleared as well, because the result handler
     * copies them back into the live filter values after the next load.
     */
    private void resetFilters() {
        stateFilterResult = -1;
        tagFilterMarkId = null;
        lastResult = -1;
        lastTagFilterMarkId = null;
        tagFilterView.setText("全部类型");
        tagFilterIndex = 0;
        stateFilterView.setText(FilterHelper.stateLabels[0]);
        stateFilterIndex = 0;
    }

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_patrol_detail);

        topBar = (TopBar) getViewById(R.id.topbar_patrol_detail);
        addRecordButton = (TextView) getViewById(R.id.tv_add_patrol_record);

        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.mrl_patrol_detail);
        contentLayout = (LinearLayout) findViewById(R.id.llyt_content);
        headerView = (PatrolDetailHeaderView) findViewById(R.id.hv_patroldetail);
        taskListTitleView = (TextView) findViewById(R.id.tv_patroltask);
        taskListView = (RecyclerView) findViewById(R.id.rv_tasklist);
        filterLayout = (RelativeLayout) findViewById(R.id.rlyt_patrol_log_list_filter);
        tagFilterView = (TextView) findViewById(R.id.tv_tag_filter);
        stateFilterView = (TextView) findViewById(R.id.tv_state_filter);
        logListView = (RecyclerView) findViewById(R.id.rv_loglist);
        taskListEmptyView = (LinearLayout) findViewById(R.id.llyt_task_list_empty);
        logListEmptyView = (TextView) findViewById(R.id.tv_log_list_empty);

        // The header's locate action starts the project lookup that leads to the model view.
        headerView.setEventListener(new PatrolDetailHeaderView.OnLocateListener() {
            @Override
            public void onLocateClick() {
                queryProjectInfo();
            }
        });
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        // Extras missing from the intent fall back to today true, date 0, not earlier than today,
        // and show-all off.
        if (intent != null) {
            patrolPoint = (GetPatrolTaskListEvent.RsPointVO) intent.getSerializableExtra(PARAM_PATROL);
            if (patrolPoint != null) {
                ppId = patrolPoint.ppId;
                floor = patrolPoint.floor;
                handle = patrolPoint.handle;
            }
            origin = intent.getIntExtra(PARAM_ORIGIN, 0);
            today = intent.getBooleanExtra(PARAM_TODAY, true);
            dateMillis = intent.getLongExtra(PARAM_DATE_MILLIS, 0L);
            isLessThanToday = intent.getBooleanExtra(PARAM_LESS_THAN_TODAY, false);
            showAllPoints = intent.getBooleanExtra(PARAM_SHOW_ALL, false/** 默认屏蔽虚化 */);
        }

        // The title starts with the intent point's name and is replaced by the loaded detail's
        // name on each successful load.
        topBar.init(R.drawable.topbar_back_selector, -1, -1, patrolPoint.pointName, R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        addRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button adds records for the distinct checked tasks of the whole detail with
                // entry type 1, while a tap on a single task uses entry type 4.
                List<PatrolEntity.RsTaskBean> canAddRsMarks = PatrolTaskUtil.distinctCheckedTasks(pointDetail.rsTasks);
                if(canAddRsMarks == null || canAddRsMarks.isEmpty()) {
                    showToast("暂未分配该巡检点任务或任务已删除");
                } else {
                    openAddRecord(1, canAddRsMarks);
                }
            }
        });

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // User pulls and autoRefresh both come here, so every reload reads the filter
                // fields as they are at that moment.
                loadPatrolDetail();
            }
        });

        taskListView.setLayoutManager(new RvWrapContentLinearLayoutManager(this));
        taskAdapter = new PatrolTaskAdapter(R.layout.rvitem_patrol_tasklist, new ArrayList<PatrolEntity.RsTaskBean>());
        taskAdapter.setOnTaskClickListener(new PatrolTaskAdapter.OnTaskClickListener() {
            @Override
            public void onTaskClick(int pos, PatrolEntity.RsTaskBean task) {
                // Tasks with rsMarkStatus -1 are listed only when show-all is on, and they cannot
                // take a record.
                if(task.rsMarkStatus == -1) {
                    showToast("暂未分配该巡检点任务或任务已删除");
                } else {
                    List<PatrolEntity.RsTaskBean> singleTask = new ArrayList<>();
                    singleTask.add(task);
                    openAddRecord(4, singleTask);
                }
            }
        });
        taskListView.setAdapter(taskAdapter);
        taskAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                openTaskDetail(position);
            }
        });


        logListView.setLayoutManager(new RvWrapContentLinearLayoutManager(this));
        logAdapter = new PatrolHistoryAdapter(R.layout.listitem_patrol_record_list, new ArrayList<PatrolEntity.RsLogVO>());
        logListView.setAdapter(logAdapter);
        logAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                PatrolEntity.RsLogVO logVO = logAdapter.g().get(position);
                openLogDetail(logVO);
            }
        });
        logAdapter.d(2);
        logAdapter.a(new c_2.e() {
            @Override
            public void a() {
                loadMoreLogs();
            }
        });

        // Initial load goes through the refresh layout, so the first load and later pulls share
        // one path.
        autoRefresh();
    }

    // cache
    private int stateFilterIndex;
    private String tagFilterMarkId;
    private int tagFilterIndex;
    /**
     * The changed flags and the previous text and index let a failed load put the filter labels
     * back; the result handler clears the flags after every load.
     */
    private boolean stateFilterChanged;
    private String previousStateText;
    private int previousStateIndex;
    private boolean tagFilterChanged;
    private String previousTagText;
    private int previousTagIndex;
    /**
     * Sent as the log query's result code; -1 means no state filter, and together with an empty
     * mark id the result handler treats it as no filter active.
     */
    private Integer stateFilterResult = -1;

    /**
     * Runs after each successful detail load, so the click listeners always see the latest marks.
     */
    private void setupStateFilter(List<PatrolEntity.RsTaskBean> tasks) {
        stateFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PatrolStatePopup(PatrolDetailActivity.this).setOnStateSelectListener(new PatrolStatePopup.OnStateSelectListener() {
                    @Override
                    public void onStateSelected(int which, String value) {
                        // Picking the current entry again does nothing. Otherwise the new choice
                        // goes into the shared fields before the reload, and the old label and
                        // index are kept for rollback.
                        if (which != stateFilterIndex) {
                            stateFilterChanged = true;
                            previousStateText = stateFilterView.getText().toString();
                            previousStateIndex = stateFilterIndex;
                            stateFilterView.setText(value);
                            stateFilterIndex = which;
                            // The state code is looked up by the label text the popup returns.
                            stateFilterResult = FilterHelper.getInstance().stateCodes.get(value);
                            refreshDetail = false;
                            autoRefresh();
                        }
                    }
                }).showStateMenu(FilterHelper.stateLabels, stateFilterView);
            }
        });

        // Tags come from the unfiltered task list, so marks of hidden tasks still appear as
        // choices.
        if (tasks == null || tasks.isEmpty()) {
            tagFilterView.setVisibility(View.GONE);
        } else {
            tagFilterView.setVisibility(View.VISIBLE);
            final List<String> tagNames = new ArrayList<>();
            final List<String> tagIds = new ArrayList<>();
            // Keeps the first name seen for each mark id. Example: tasks marked A, B, A give ids
            // [A, B], and after the insert below [null, A, B] with the all-types label first, so
            // index 2 filters by B and index 0 clears the mark filter.
            for (int i = 0; i < tasks.size(); i++) {
                String curMarkId = tasks.get(i).rsMarkId;
                if (!tagIds.contains(curMarkId)) {
                    tagNames.add(tasks.get(i).rsMarkName);
                    tagIds.add(curMarkId);
                }
            }
            if (tagNames.isEmpty()) {
                return;
            } else {
                tagIds.add(0, null);
                tagNames.add(0, "全部类型");
            }
            final String[] tagLabels = new String[tagNames.size()];
            for (int i=0; i<tagNames.size(); i++) {
                tagLabels[i] = tagNames.get(i);
            }
            tagFilterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PatrolStatePopup(PatrolDetailActivity.this).setOnStateSelectListener(new PatrolStatePopup.OnStateSelectListener() {
                        @Override
                        public void onStateSelected(int which, String value) {
                            if (which != tagFilterIndex) {
                                tagFilterChanged = true;
                                previousTagText = tagFilterView.getText().toString();
                                previousTagIndex = tagFilterIndex;
                                tagFilterView.setText(value);
                                tagFilterIndex = which;
                                // If the index falls outside the id list, the mark id keeps its
                                // previous value while the label still changes.
                                if (which >= 0 && which < tagIds.size()) {
                                    tagFilterMarkId = tagIds.get(which);
                                }
                                refreshDetail = false;
                                autoRefresh();
                            }
                        }
                    }).showStateMenu(tagLabels, tagFilterView);
                }
            });
        }
    }

    /**
     * Uses the header's location text, or an empty one without a header, and the loaded detail's
     * remark, then records a log-viewing action for the point.
     */
    private void openLogDetail(PatrolEntity.RsLogVO logVO) {
        PatrolLogActivity.LogParams params = new PatrolLogActivity.LogParams();
        params.enterType = 1;
        params.logId = logVO.id;
        params.location = headerView == null ? "" : headerView.getLocationDesc();
        params.content = pointDetail.remark;
        params.ppid = ppId;
        params.floor = floor;
        params.handle = handle;
        PatrolLogActivity.start(PatrolDetailActivity.this, params);
        collectLog(ppId, ProjectLogService.OperationType.LOOK_PATROL_LOG.getLabel());
    }

    /**
     * Records can be added from the task screen only for today's plan; the remark and name come
     * from the intent's point, not from the loaded detail.
     */
    private void openTaskDetail(int pos) {
        PatrolEntity.RsTaskBean task = taskAdapter.g().get(pos);
        PatrolTaskDetailActivity.PatrolTaskParam params = new PatrolTaskDetailActivity.PatrolTaskParam();
        params.ppid = ppId;
        params.taskBean = task;
        params.floor = floor;
        params.guid = handle;
        params.canAddRecord = today;
        params.proxyId = patrolPoint.proxyId;
        params.location = headerView == null ? "" : headerView.getLocationDesc();
        params.patrolDes = patrolPoint.remark;
        params.patrolName = patrolPoint.pointName;
        PatrolTaskDetailActivity.start(PatrolDetailActivity.this, params);
    }

    /**
     * The proxy id comes from the intent's point, and the name and remark come from the loaded
     * detail, so pointDetail must be loaded before this runs.
     */
    private void openAddRecord(int entryType, List<PatrolEntity.RsTaskBean> canAddRsMarks) {
        AddPatrolEvent.Arg arg = new AddPatrolEvent.Arg();
        arg.proxyId = patrolPoint.proxyId;
        arg.origin = origin;
        arg.patrolName = pointDetail.pointName;
        arg.patrolDes = pointDetail.remark;
        arg.canAddRsMarks = canAddRsMarks;
        GraphDefine.CompInfo compInfo = new GraphDefine.CompInfo();
        compInfo.floor = floor;
        compInfo.guid = handle;
        CreateCollaborationEvent.ProjInfo projInfo = new CreateCollaborationEvent.ProjInfo();
        projInfo.ppid = ppId;
        arg.compInfo = compInfo;
        arg.projInfo = projInfo;
        AddPatrolActivity.start(PatrolDetailActivity.this, arg, entryType);
    }


    /**
     * Always asks for the first log page: no lastTime cursor, count 0 and 12 rows, with the
     * current filter fields, which may hold a choice that no load has confirmed yet.
     */
    private void loadPatrolDetail() {
        PatrolEntity.GetPatrolDetailAndLogListParam param = new PatrolEntity.GetPatrolDetailAndLogListParam();
        PatrolEntity.QueryRsLogParam logParam = new PatrolEntity.QueryRsLogParam();
        if (ppId != null && ppId != -1) logParam.ppId = ppId.toString();
        logParam.rsMarkId = tagFilterMarkId;
        logParam.proxyId = patrolPoint.proxyId;
        logParam.result = stateFilterResult;
        logParam.lastTime = null;
        logParam.count = 0;
        logParam.pageSize = 12;
        param.param = logParam;

        PatrolEntity.RsPointParam pointParam = new PatrolEntity.RsPointParam();
        pointParam.dateMillis = dateMillis;
        pointParam.proxyId = patrolPoint.proxyId;
        param.rsPointParam = pointParam;

        // False only after a filter change; the result handler sets the field back to true.
        param.refreshDetail = refreshDetail;
        param.origin = origin;

        startJob(new PatrolDetailAndLogJob(param));
    }

    public void onEventMainThread(PatrolEntity.GetPatrolDetailAndLogListResult result) {
        // Stops the spinner and shows the content layout whatever the outcome.
        if(refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        contentLayout.setVisibility(View.VISIBLE);

        if (result.isSucc) {
            // A success confirms the filters by copying them into the last* fields, which the
            // final lines of this handler copy back.
            lastResult = stateFilterResult;
            lastTagFilterMarkId = tagFilterMarkId;

            // When no point detail comes back, the header, tasks and add button keep their current
            // state and only the log list changes.
            if (result.rsPointVO != null) {
                // header
                hasLoadedDetail = true;
                showContent();
                pointDetail = result.rsPointVO;
                topBar.setTitle(result.rsPointVO.pointName);
                headerView.setData(result.rsPointVO);

                // task list
                List<PatrolEntity.RsTaskBean> tasks = filterTasks(pointDetail.rsTasks);

                if (tasks == null || tasks.isEmpty()) {
                    taskListEmptyView.setVisibility(View.VISIBLE);
                    taskListView.setVisibility(View.GONE);
                    taskAdapter.a(new ArrayList<PatrolEntity.RsTaskBean>());
                } else {
                    taskListEmptyView.setVisibility(View.GONE);
                    taskListView.setVisibility(View.VISIBLE);
                    taskListView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    taskAdapter.setTaskData(tasks, isLessThanToday, today);
                }
                // Filters are built from the raw task list, not from the filtered list shown
                // above.
                setupStateFilter(pointDetail.rsTasks);

                ppId = result.rsPointVO.ppId;
                floor = result.rsPointVO.floor;
                handle = result.rsPointVO.handle;

                // record button
                List<PatrolEntity.RsTaskBean> willAddTasks = PatrolTaskUtil.distinctCheckedTasks(pointDetail.rsTasks);
                // Shown only for today's plan with at least one task to add; two or more tasks
                // switch the label to the batch wording.
                addRecordButton.setVisibility(today && willAddTasks.size() > 0 ? View.VISIBLE : View.GONE);
                addRecordButton.setText(willAddTasks.size() <= 1 ? "添加巡检记录" : "批量添加巡检记录");
            }

            // log list
            if (result.rsLogVOs == null || result.rsLogVOs.isEmpty()) {
                logListView.setVisibility(View.GONE);
                logListEmptyView.setVisibility(View.VISIBLE);
                logAdapter.a(new ArrayList<PatrolEntity.RsLogVO>());
                // With no filter active, an empty log list hides both filter controls; with a
                // filter active they stay visible so the user can clear it.
                if (stateFilterResult == -1 && TextUtils.isEmpty(tagFilterMarkId)) {
                    tagFilterView.setVisibility(View.GONE);
                    stateFilterView.setVisibility(View.GONE);
                }
            } else {
                logListView.setVisibility(View.VISIBLE);
                logListEmptyView.setVisibility(View.GONE);
                logListView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                logAdapter.a(result.rsLogVOs);
                tagFilterView.setVisibility(View.VISIBLE);
                stateFilterView.setVisibility(View.VISIBLE);
            }
            // The 12 here must match pageSize in loadPatrolDetail and loadMoreLogs, because this
            // check reacts to a page shorter than that.
            if (result.rsLogVOs == null || result.rsLogVOs.size() < 12) {
                logAdapter.d();
            }
        } else {
            // recover
            if (stateFilterChanged) {
                stateFilterView.setText(previousStateText);
                stateFilterIndex = previousStateIndex;
            }
            if (tagFilterChanged) {
                tagFilterView.setText(previousTagText);
                tagFilterIndex = previousTagIndex;
            }

            // handle error
            if (!result.isExceptionHandled) {
                logAdapter.d();
                String err = result.getErrMsg();
                if (!hasLoadedDetail) {
                    showError(err, result.errCode != 1005);
                } else {
                    showToast(err);
                }
            } else if (origin == 0) {
                finish();
            }
        }

        // Runs after success and failure alike. It clears the changed flags, sets the filter
        // values to the last confirmed ones (the same as the current ones after a success) and
        // turns detail refresh back on.
        stateFilterChanged = false;
        tagFilterChanged = false;
        stateFilterResult = lastResult;
        tagFilterMarkId = lastTagFilterMarkId;
        refreshDetail = true;
    }

    /**
     * Returns a new list, empty for null or empty input. Example with show-all off: tasks {taskId
     * x, status 0}, {no taskId, status 0} and {taskId y, status -1} leave only the first.
     */
    private List<PatrolEntity.RsTaskBean> filterTasks(List<PatrolEntity.RsTaskBean> originTasks) {
        // 不显示taskId为空的任务，除非显示全部，否则不显示虚化分配的任务
        List<PatrolEntity.RsTaskBean> tasks = new ArrayList<>();
        if(originTasks == null || originTasks.isEmpty()) {
            return tasks;
        }
        PatrolEntity.RsTaskBean task;
        for(int i=0; i<originTasks.size(); i++) {
            task = originTasks.get(i);
            if(task == null || TextUtils.isEmpty(task.taskId)) {
                continue;
            }
            if (showAllPoints || task.rsMarkStatus != -1) {// 只显示真实分配
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * Hides the header, task list and filters and stretches the log list to fill the screen for
     * the error view; the flag decides whether a retry callback that calls autoRefresh is
     * attached.
     */
    private void showError(String msg, boolean showError) {
        headerView.setVisibility(View.GONE);
        taskListTitleView.setVisibility(View.GONE);
        taskListView.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);

        logListView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams listParams = logListView.getLayoutParams();
        listParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        listParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        logAdapter.a(this, R.drawable.hint_net_error, msg, showError ? new c_2.b() {
            @Override
            public void a() {
                autoRefresh();
            }
        } : null);
    }

    /**
     * Undoes the layout changes made by showError; runs on every successful detail load.
     */
    private void showContent() {
        headerView.setVisibility(View.VISIBLE);
        taskListTitleView.setVisibility(View.VISIBLE);
        taskListView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams taskListParams = taskListView.getLayoutParams();
        taskListParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        taskListParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        filterLayout.setVisibility(View.VISIBLE);

        logListView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams listParams = logListView.getLayoutParams();
        listParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        listParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        logAdapter.n();
    }

    /**
     * Requests the page after the last loaded row. lastTime is that row's client creation time and
     * count is how many rows at the end of the list share it, so the query carries both. With no
     * rows loaded, lastTime stays unset and count is 1.
     */
    private void loadMoreLogs() {
        PatrolEntity.QueryRsLogParam param = new PatrolEntity.QueryRsLogParam();
        param.proxyId = patrolPoint.proxyId;
        if (ppId != null && ppId != -1) param.ppId = ppId.toString();
        param.result = stateFilterResult;
        param.rsMarkId = tagFilterMarkId;
        param.pageSize = 12;
        if(logAdapter.g().size() > 0) {
            param.lastTime = logAdapter.g().get(logAdapter
                    .g().size() - 1).clientCreateTimeMills;
        }
        param.count = countSameTimeLogs(param.lastTime);
        startJob(new GetPatrolLogListJob(param));
    }

    public void onEventMainThread(PatrolEntity.GetPatrolLogListResult result) {
        if (result.isSucc) {
            logAdapter.e();
            // A null page is replaced with an empty list before it reaches the adapter; a handled
            // error gets no toast.
            logAdapter.b(result.rsLogVOs == null ? new ArrayList<PatrolEntity.RsLogVO>() : result.rsLogVOs);
            if (result.rsLogVOs == null || result.rsLogVOs.size() < 12) {
                logAdapter.d();
            }
        } else if (!result.isExceptionHandled){
            logAdapter.f();
            showToast(result.getErrMsg());
        }
    }

    private void queryProjectInfo() {
        // Does nothing until a valid ppId is known; otherwise it records a locate action and runs
        // the lookup behind a busy indicator.
        if(ppId == null || ppId == -1) {
            return;
        }

        collectLog(ppId, ProjectLogService.OperationType.PATROL_LOCATION.getLabel());

        GetProjectInfoByPpidJob reflectModelJob = new GetProjectInfoByPpidJob(ppId);
        startJobWithBusyIndicator(reflectModelJob, "正在查询...");
    }

    public void onEventMainThread(GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult result) {
        // Opens the model view only when both the project and its model info came back. The extras
        // carry the project identity, the model file id, the floor and the wrapped handle of the
        // point. A failure without its own message falls back to a default text.
        dismissBusyIndicator();
        if (result.isSucc && result.projectCoInfo != null && result.projectCoInfo.modelInfo != null) {
            Intent intent = new Intent(this, SGDGraphActivity.class);
            intent.putExtra("com.luban.ProjNavigationActivity.projname", result.projectCoInfo.projName);
            intent.putExtra("com.luban.ProjNavigationActivity.id", ppId);
            intent.putExtra("com.luban.ProjNavigationActivity.type", result.projectCoInfo.projType);
            intent.putExtra("com.luban.ProjNavigationActivity.subtype", result.projectCoInfo.subType);
            intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", result.projectCoInfo.modelInfo.fileUUID);
            intent.putExtra("model_floor", floor);
            intent.putExtra("CollaborationDetailActivity.comList", BvPhoneTool.wrapRawValue(handle));
            intent.putExtra("proj_ducid", result.projectCoInfo.productId);
            intent.putExtra("is_patrol_enter", true);
            SGDGraphActivity.startGraph(PatrolDetailActivity.this, ppId, intent);
        } else if (!result.isExceptionHandled) {
            String err = TextUtils.isEmpty(result.errMsg) ? "反查模型失败" : result.errMsg;
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        }
    }

    private void autoRefresh() {
        // Null guard for the layout; the refresh listener set in initView then calls
        // loadPatrolDetail.
        if(refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Counts the loaded rows at the end of the list whose client creation time equals lastTime,
     * with the last row itself counted as 1. Example: times [50, 200, 200, 200] with lastTime 200
     * match at index 2 and 1 and stop at index 0, giving 3; a list of one row or none gives 1.
     */
    private int countSameTimeLogs(Long lastTime) {
        int size = logAdapter.g().size();
        int count = 1;
        while(size > 0 && size - 2 >= 0) {
            if(logAdapter.g().get(size - 2).clientCreateTimeMills.equals(lastTime)) {
                count++;
                size--;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * lastResult and lastTagFilterMarkId are updated on a successful detail load and when the
     * filters are reset.
     */
    private Integer lastResult = -1;
    private String lastTagFilterMarkId;


    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    /**
     * Built once in the static initializer and reused by every collectLog call.
     */
    private static JoinPoint.StaticPart collectLogJoinPoint;

    public static void start(Activity jumpFrom, GetPatrolTaskListEvent.RsPointVO patrol, int origin, boolean today, long dateMillis, boolean isLessThanToday, boolean isAll) {
        // Launches only when the viewer passes the history-log permission check; show-all is set
        // only if the caller asks for it and the viewer also holds the view-all permission.
        if(FeaturePermission.getInstance().checkPermission(jumpFrom, "查看巡检历史日志")) {
            Intent intent = new Intent(jumpFrom, PatrolDetailActivity.class);
            Bundle data = new Bundle();
            data.putSerializable(PARAM_PATROL, patrol);
            data.putInt(PARAM_ORIGIN, origin);
            data.putBoolean(PARAM_TODAY, today);
            data.putLong(PARAM_DATE_MILLIS, dateMillis);
            data.putBoolean(PARAM_LESS_THAN_TODAY, isLessThanToday);
            boolean allPermission = FeaturePermission.getInstance().hasPermission("查看全部巡检点");
            data.putBoolean(PARAM_SHOW_ALL, isAll && allPermission);
            intent.putExtras(data);
            jumpFrom.startActivity(intent);
        }
    }

    /**
     * Entry with only a proxy id. It has no permission check, fixes the date to the start of the
     * current day, sets not-earlier-than-today, and takes show-all from the permission alone. The
     * point's name, ppId, floor and handle stay empty until the first detail load fills them.
     */
    public static void start(Activity jumpFrom, String proxyId, int origin, boolean today) {
        Intent intent = new Intent(jumpFrom, PatrolDetailActivity.class);
        Bundle data = new Bundle();
        GetPatrolTaskListEvent.RsPointVO patrol = new GetPatrolTaskListEvent.RsPointVO();
        patrol.proxyId = proxyId;
        data.putSerializable(PARAM_PATROL, patrol);
        data.putInt(PARAM_ORIGIN, origin);
        data.putBoolean(PARAM_TODAY, today);
        data.putLong(PARAM_DATE_MILLIS, DateUtils.startOfDay(System.currentTimeMillis()));
        data.putBoolean(PARAM_LESS_THAN_TODAY, false);
        data.putBoolean(PARAM_SHOW_ALL, FeaturePermission.getInstance().hasPermission("查看全部巡检点"));
        intent.putExtras(data);
        jumpFrom.startActivity(intent);
    }

    private void collectLog(long ppid, String action) {
        // Builds a join point whose this and target are the activity and whose arguments are the
        // boxed ppid and the action, then hands it to PatrolLog together with the plain values.
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this, Conversions.longObject(ppid), action);
        PatrolLog.getInstance().logPatrolAction(joinPoint, ppid, action);
    }

    static {
        initJoinPoints();
    }

    /**
     * Describes collectLog as a private method taking a long and a String and returning void, for
     * use by the join points built in collectLog.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("PatrolDetailActivity.java", PatrolDetailActivity.class);
        collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.PatrolDetailActivity", "long:java.lang.String", "ppid:function", "", "void"), 661);
    }
}
