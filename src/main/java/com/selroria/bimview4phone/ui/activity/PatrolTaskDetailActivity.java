/*
 * Shows one patrol task's details and a paged history of its patrol logs. start() puts a
 * PatrolTaskParam into the intent, and initView reads it back and wires the top bar, the list,
 * pull-to-refresh and the add-record button. Both the refresh listener and the load-more callback
 * set loadType and then call requestPatrolLog, which runs a PatrolTaskInfoAndLogJob. The result
 * comes back to the first onEventMainThread handler, which reads loadType again, so loadType must
 * still describe the request that is in flight. The header's locate button runs a project lookup
 * whose result opens the model viewer on the task's component.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.jobs.GetProjectInfoByPpidJob;
import com.selroria.bimview4phone.jobs.PatrolTaskInfoAndLogJob;
import com.selroria.bimview4phone.ui.view.PatrolTaskLogListHeaderView;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.SearchEnums.LoadMode;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.RvWrapContentLinearLayoutManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PatrolTaskDetailActivity extends MyLubanBaseActivity {
    private TopBar topBar;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView addRecordView;
    private PatrolHistoryAdapter adapter;
    private RvWrapContentLinearLayoutManager layoutManager;
    private PatrolTaskLogListHeaderView headerView;

    /**
     * Read from the intent in initView; if the extra or its taskBean is missing, no initial load
     * is started.
     */
    private PatrolTaskParam taskArg;
    /**
     * Starts as DEFAULT. Refresh sets REFRESH and load-more sets LOAD just before each request.
     * requestPatrolLog handles DEFAULT the same way as LOAD.
     */
    private LoadMode loadType = LoadMode.DEFAULT;
    /**
     * Turns true after the first successful result. A failed refresh then only shows a toast
     * instead of replacing the list with the network-error view.
     */
    private boolean hasLoaded = false;

    public static void start(Activity act, PatrolTaskParam taskArg) {
        Intent intent = new Intent(act, PatrolTaskDetailActivity.class);
        // The extra key must match the one initView reads; PatrolTaskParam is Serializable so it
        // can travel in the intent.
        intent.putExtra("PatrolTaskDetailActivity.param", taskArg);
        act.startActivity(intent);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another screen can raise AppState.refreshPatrol. When it is set and the views are bound,
        // the list scrolls to the top and reloads, and the flag is cleared so the reload happens
        // once per request.
        if (refreshLayout != null && AppState.getInstance().refreshPatrol) {
            if (layoutManager != null) {
                layoutManager.scrollToPosition(0);
            }
            refreshTask();
            AppState.getInstance().refreshPatrol = false;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_patroltask_detail);
    }

    @Override
    protected void bindView() {
        super.bindView();

        topBar = (TopBar) findViewById(R.id.topbar);
        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.mrl_patrol_task);
        recyclerView = (RecyclerView) findViewById(R.id.rv_patrol_task);
        addRecordView = (TextView) findViewById(R.id.tv_add_patrol_record);
    }

    @Override
    protected void initView() {
        super.initView();

        Intent intent = getIntent();
        if (intent != null) {
            taskArg = (PatrolTaskParam) intent.getSerializableExtra("PatrolTaskDetailActivity.param");
        }
        // The title falls back to an empty string when no task bean was passed.
        String patName = "";
        if (taskArg != null && taskArg.taskBean != null) {
            patName = taskArg.taskBean.taskName;
        }
        topBar.init(R.drawable.topbar_back_selector, -1, -1, patName, R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        // The adapter starts empty; the result handler is the only place that fills or appends to
        // it.
        adapter = new PatrolHistoryAdapter(R.layout.listitem_patrol_record_list, new ArrayList<PatrolEntity.RsLogVO>());
        layoutManager = new RvWrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.a(new c_2.e() {
            @Override
            public void a() {
                // Load-more pages by time from the last shown log, as built in the LOAD branch of
                // requestPatrolLog.
                loadType = LoadMode.LOAD;
                requestPatrolLog();
            }
        });
        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int po) {
                // The position indexes the same adapter.g() list that the result handler fills.
                openPatrolLog(PatrolTaskDetailActivity.this.adapter.g().get(po));
            }
        });
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                loadType = LoadMode.REFRESH;
                requestPatrolLog();
            }
        });

        addRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPatrolRecord();
            }
        });

        //开始请求数据
        if (taskArg != null && taskArg.taskBean != null && !TextUtils.isEmpty(taskArg.taskBean.taskId)) {
            // Loading starts only when a task id is present, because requestPatrolLog sends it as
            // taskId; otherwise a toast is shown and the list stays empty.
            refreshTask();
        } else {
            showToast("参数异常！");
        }
    }

    private void addPatrolRecord() {
        if (taskArg == null || taskArg.taskBean == null) {
            return;
        }

        // An rsMarkStatus of -1 blocks adding and shows a toast; any other status goes on to
        // AddPatrolActivity.
        if (taskArg.taskBean.rsMarkStatus == -1) {
            showToast("暂未分配该巡检点任务或任务已删除");
            return;
        }

        AddPatrolEvent.Arg arg = new AddPatrolEvent.Arg();
        arg.proxyId = taskArg.proxyId;
        arg.patrolName = taskArg.patrolName;
        arg.patrolDes = taskArg.patrolDes;
        arg.origin = 1;
        // The component position (floor and guid) and the project id come from taskArg, and the
        // department id comes from the branch cache config.
        GraphDefine.CompInfo compInfo = new GraphDefine.CompInfo();
        compInfo.floor = taskArg.floor;
        compInfo.guid = taskArg.guid;
        arg.compInfo = compInfo;
        CreateCollaborationEvent.ProjInfo projInfo = new CreateCollaborationEvent.ProjInfo();
        projInfo.ppid = taskArg.ppid;
        projInfo.deptId = BranchCache.getInstance().getConfig().id;
        arg.projInfo = projInfo;
        // Only this task's own bean is offered as a mark the new record can be added to.
        List<PatrolEntity.RsTaskBean> canAddRsMarks = new ArrayList<>();
        canAddRsMarks.add(taskArg.taskBean);
        arg.canAddRsMarks = canAddRsMarks;
        // Request code 5 is the one this screen uses when it opens AddPatrolActivity.
        AddPatrolActivity.start(PatrolTaskDetailActivity.this, arg, 5);
    }

    private void openPatrolLog(PatrolEntity.RsLogVO logVO) {
        PatrolLogActivity.LogParams logParams = new PatrolLogActivity.LogParams();
        // enterType 2 is the value this screen sends; the log id comes from the tapped row and the
        // location, description and model position come from the task.
        logParams.enterType = 2;
        logParams.logId = logVO.id;
        logParams.location = taskArg.location;
        logParams.content = taskArg.patrolDes;
        logParams.ppid = taskArg.ppid;
        logParams.floor = taskArg.floor;
        logParams.handle = taskArg.guid;
        PatrolLogActivity.start(PatrolTaskDetailActivity.this, logParams);
    }

    private void refreshTask() {
        if (refreshLayout != null) {
            // The first load depends on autoRefresh reaching the refresh listener set in initView,
            // which switches to REFRESH mode and issues the request.
            refreshLayout.autoRefresh();
        }
    }

    /**
     * One request fetches both the task info and a page of logs. On refresh it asks for new task
     * info with count 0. Otherwise it sends the last shown log's clientCreateTimeMills as lastTime
     * and, as count, how many trailing logs share that time. For example, if the last three shown
     * logs all have time T, it sends lastTime T and count 3.
     */
    private void requestPatrolLog() {
        PatrolEntity.GetPatrolTaskInfoAndLogParam param = new PatrolEntity.GetPatrolTaskInfoAndLogParam();
        PatrolEntity.QueryRsLogParam queryRsLogParam = new PatrolEntity.QueryRsLogParam();
        // A null ppid is sent as an empty string; otherwise its decimal text is sent, e.g. 42
        // becomes "42".
        queryRsLogParam.ppId = taskArg.ppid == null ? "" : "" + taskArg.ppid;
        queryRsLogParam.result = -1;
        queryRsLogParam.proxyId = taskArg.proxyId;

        if (loadType == LoadMode.REFRESH) {
            param.isUpdateTaskInfo = true;
            queryRsLogParam.count = 0;
        } else {
            param.isUpdateTaskInfo = false;

            if (adapter != null && !adapter.g().isEmpty()) {
                PatrolEntity.RsLogVO lastLog = adapter.g().get(adapter.g().size() - 1);
                queryRsLogParam.lastTime = lastLog.clientCreateTimeMills;
            }
            queryRsLogParam.count = countTrailingSameTime();
        }
        // The page size of 12 matches the check in the result handler that treats a shorter page
        // as the last one.
        queryRsLogParam.pageSize = 12;

        // taskId and rsMarkId stay unset when there is no task bean.
        if (taskArg.taskBean != null) {
            param.taskId = taskArg.taskBean.taskId;
            queryRsLogParam.rsMarkId = taskArg.taskBean.rsMarkId;
        }

        param.queryRsLogParam = queryRsLogParam;
        startJob(new PatrolTaskInfoAndLogJob(param));
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final PatrolEntity.GetPatrolTaskInfoAndLogResult result) {
        // The spinner is stopped before the result is examined, so it stops on success and on
        // failure alike.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }

        if (result.isSucc) {
            hasLoaded = true;

            // On refresh the header is created once and then reused, the list is replaced, and the
            // add button shows only when the caller allowed adding and rsMarkStatus is 1.
            if (loadType == LoadMode.REFRESH) {
                if (headerView == null) {
                    addHeaderView();
                }

                headerView.setData(result.taskDetail);
                addRecordView.setVisibility(taskArg.canAddRecord && taskArg.taskBean != null && taskArg.taskBean.rsMarkStatus == 1 ? View.VISIBLE : View.GONE);
                boolean isEmpty = result.patrolLogList == null || result.patrolLogList.isEmpty();
                headerView.setEmptyViewVisible(isEmpty);
                adapter.a(isEmpty ? new ArrayList<PatrolEntity.RsLogVO>() : result.patrolLogList);
            } else {
                // Outside REFRESH mode the page is appended after adapter.e(); a null list appends
                // nothing.
                adapter.e();
                adapter.b(result.patrolLogList == null ? new ArrayList<PatrolEntity.RsLogVO>() : result.patrolLogList);
            }

            // A null list, or a page shorter than 12 (say 7 logs), leads to adapter.d(); a full
            // page of 12 skips that call.
            if (result.patrolLogList == null || result.patrolLogList.size() < 12) {
                adapter.d();
            }

        } else {
            // Results marked isExceptionHandled show nothing here. A failed first refresh hides
            // the add button and shows the error view, whose retry calls refreshTask again.
            if (!result.isExceptionHandled) {
                if (loadType == LoadMode.REFRESH) {
                    adapter.d();

                    if (hasLoaded) {
                        showToast(result.getErrMsg());
                    } else {
                        addRecordView.setVisibility(View.GONE);
                        adapter.a(PatrolTaskDetailActivity.this, R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
                            @Override
                            public void a() {
                                refreshTask();
                            }
                        });
                    }
                } else if (loadType == LoadMode.LOAD) {
                    adapter.f();
                    showToast(result.getErrMsg());
                }
            }
        }
    }

    /**
     * Called only while headerView is null, so the header is added to the adapter once; its locate
     * button starts queryProjectInfo.
     */
    private void addHeaderView() {
        headerView = new PatrolTaskLogListHeaderView(this);
        headerView.setEventListener(new PatrolTaskLogListHeaderView.OnLocateClickListener() {
            @Override
            public void onLocateClicked() {
                queryProjectInfo();
            }
        });
        adapter.b(headerView);
    }

    /**
     * Counts how many logs at the end of adapter.g() share the last log's clientCreateTimeMills,
     * including the last log itself. The loop walks back from the second-to-last log and stops at
     * the first different time. Times [5, 8, 8, 8] give 3, [5, 8] give 1, and an empty list gives
     * 0.
     */
    private int countTrailingSameTime() {
        int count = 0;
        if (adapter != null && !adapter.g().isEmpty()) {
            PatrolEntity.RsLogVO lastLog = adapter.g().get(adapter.g().size() - 1);
            Long lastTime = lastLog.clientCreateTimeMills;
            count++;
            for (int i = adapter.g().size(); i > 0; i--) {
                if (i - 2 >= 0 && adapter.g().get(i - 2).clientCreateTimeMills.equals(lastTime)) {
                    count++;
                } else {
                    break;
                }
            }
        }
        return count;
    }

    private void queryProjectInfo() {
        // A null or -1 ppid means there is no project to look up, so the tap does nothing.
        if (taskArg.ppid == null || taskArg.ppid == -1) {
            return;
        }
        // The busy indicator stays up until the GetProjectInfoByPpidResult handler dismisses it.
        startJobWithBusyIndicator(new GetProjectInfoByPpidJob(taskArg.ppid), "正在查询...");
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult result) {
        // Dismissed first so the indicator closes on every outcome. Missing project or model info
        // counts as a failure and shows the server message, or a default text when that message is
        // empty.
        dismissBusyIndicator();

        if (!result.isSucc || result.projectCoInfo == null || result.projectCoInfo.modelInfo == null) {
            if (!result.isExceptionHandled) {
                showToast(TextUtils.isEmpty(result.errMsg) ? "反查模型失败" : result.errMsg);
            }
            return;
        }

        // Opens SGDGraphActivity with the project's name, type, subtype, product id and model
        // file, plus the task's floor and wrapped component guid, marked as entered from patrol;
        // these extra keys must match what the graph screen reads.
        Intent intent = new Intent(this, SGDGraphActivity.class);
        intent.putExtra("com.luban.ProjNavigationActivity.projname", result.projectCoInfo.projName);
        intent.putExtra("com.luban.ProjNavigationActivity.id", taskArg.ppid);
        intent.putExtra("com.luban.ProjNavigationActivity.type", result.projectCoInfo.projType);
        intent.putExtra("com.luban.ProjNavigationActivity.subtype", result.projectCoInfo.subType);
        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", result.projectCoInfo.modelInfo.fileUUID);
        intent.putExtra("model_floor", taskArg.floor);
        intent.putExtra("CollaborationDetailActivity.comList", BvPhoneTool.wrapRawValue(taskArg.guid));
        intent.putExtra("proj_ducid", result.projectCoInfo.productId);
        intent.putExtra("is_patrol_enter", true); //巡检
        SGDGraphActivity.startGraph(PatrolTaskDetailActivity.this, taskArg.ppid.intValue(), intent);
    }

    /**
     * Carries everything the caller supplies. ppid, floor and guid place the component in the
     * model; proxyId and taskBean identify the task for log queries and new records; canAddRecord
     * gates the add button.
     */
    public static class PatrolTaskParam implements Serializable {
        public String proxyId;
        public String patrolName;
        public Integer ppid;
        public String floor;
        public String guid;
        public boolean canAddRecord;
        public String location;
        public String patrolDes;
        public PatrolEntity.RsTaskBean taskBean;
    }
}
