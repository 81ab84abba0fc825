/*
 * Shows one patrol log fetched by id and lets the user delete it or jump to its linked
 * collaboration or model location. start writes the launch parameters as intent extras, and
 * initView reads them back through loadIntentParams before starting an automatic refresh whose
 * listener sends GetPatrolLogDetailJob. Job results come back over the event bus to the
 * onEventMainThread overloads. The detail handler fills the views, stores coId and wires click
 * handlers, and those handlers start further jobs whose results open SGDGraphActivity or
 * CollaborationDetailActivity. Deletion goes through a confirmation dialog and a busy-indicated
 * job, and its result handler sets AppState refresh flags before finishing.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.logaspectj.PatrolLog;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.jobs.DeletePatrolLogJob;
import com.selroria.bimview4phone.jobs.GetNotifiCoInfoJob;
import com.selroria.bimview4phone.jobs.GetPatrolLogDetailJob;
import com.selroria.bimview4phone.jobs.GetProjectInfoByPpidJob;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.NotifiCoInfoEvent;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class PatrolLogActivity extends MyLubanBaseActivity {
    // Static join point describing collectLog, passed to the log collection advice
    private static JoinPoint.StaticPart collectLogJoinPoint = null;
    private TopBar topBar;
    private MaterialRefreshLayout refreshLayout;//刷新布局
    private LinearLayout patrolInfoLayout;//第一个巡检信息布局
    private LinearLayout logInfoLayout;//第二个巡检信息布局
    private TextView createTimeView;//创建时间
    private TextView personView;//巡检人
    private TextView locationView;//巡检位置
    private TextView contentView;//巡检内容
    private RelativeLayout locateCoLayout;//定位协作
    private RelativeLayout locateGraphLayout;//定位图纸
    private TextView markView;//打分
    private TextView stateView; //巡检状态
    private TextView detailView;// 巡检详情
    private LBPhotoView photoView; //显示图片
    private LinearLayout errorView; //错误view

    private String logId;//日志Id
    /**
     * Set when a detail response carries a log; after that, failed reloads show a toast and keep
     * the content instead of replacing the page with the error view.
     */
    private boolean loaded;
    /**
     * Read from the intent with -1 as the default; only the values 1 and 2 change which AppState
     * flags a successful delete sets.
     */
    private int enterType;//进入类型
    private String location;
    private String content;
    /**
     * Project id from the intent, -1 when the extra is missing; the locate-on-graph click does
     * nothing while it is -1.
     */
    private Integer ppid;
    private String floor;
    private String handle;
    /**
     * Collaboration id taken from the latest detail response; null hides the locate-collaboration
     * row.
     */
    private String coId = null;

    static {
        initJoinPoints();
    }

    /**
     * Runs once from the static initializer, so collectLogJoinPoint exists before any instance can
     * call collectLog. It describes the private collectLog(long, String) method returning void.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("PatrolLogActivity.java", PatrolLogActivity.class);
        collectLogJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.PatrolLogActivity",
                "long:java.lang.String", "ppid:function", "", "void"), 357);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void bindView() {
        // initView dereferences topBar and refreshLayout right away, so the layout must be set and
        // these lookups done first.
        super.bindView();

        //设置布局
        setContentView(R.layout.activity_patrol_log);
        topBar = getViewById(R.id.topbar_patrol_log);
        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.mrl_list);
        patrolInfoLayout = getViewById(R.id.include_patrol_info);
        logInfoLayout = getViewById(R.id.include_log_info);
        createTimeView = getViewById(R.id.tv_patrol_createtime);
        personView = getViewById(R.id.tv_patrol_person);
        locationView = getViewById(R.id.tv_patrol_location);
        contentView = getViewById(R.id.tv_patrol_log_content);
        locateCoLayout = getViewById(R.id.rlyt_locate_co);
        locateGraphLayout = getViewById(R.id.rlyt_locate_graph);
        markView = getViewById(R.id.tv_patrol_info_mark);
        stateView = getViewById(R.id.tv_patrol_info_state);
        detailView = getViewById(R.id.et_patrol_info_detail);
        photoView = getViewById(R.id.lbpv_patrol_log_look);

        errorView = getViewById(R.id.error_view);
    }

    /**
     * Reads back the extras that start writes, using the same keys; a missing int extra becomes
     * -1.
     */
    private void loadIntentParams() {
        Intent intent = getIntent();

        if (intent != null) {
            enterType = intent.getIntExtra("PatrolLogActivity.enterType",-1);
            logId = intent.getStringExtra("PatrolLogActivity.logId");
            location = intent.getStringExtra("PatrolLogActivity.location");
            content = intent.getStringExtra("PatrolLogActivity.content");
            ppid = intent.getIntExtra("PatrolLogActivity.ppid",-1);
            floor = intent.getStringExtra("PatrolLogActivity.floor");
            handle = intent.getStringExtra("PatrolLogActivity.handle");
        }
    }

    @Override
    protected void initView() {

        loadIntentParams();
        //设置TopBar
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "巡检日志", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                showDeleteConfirm();
            }
        });

        //设置刷新
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                loadDetail();
            }
        });

        // Starts the first load by showing the refresh animation, which fires the onRefresh
        // listener above and so calls loadDetail.
        startAutoRefresh();
    }

    /**
     * Also used as the error view's retry action, so a retry goes through the same refresh path as
     * the first load.
     */
    private void startAutoRefresh() {
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Only the positive button deletes; the negative button has no listener and just closes the
     * dialog.
     */
    private void showDeleteConfirm() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("巡检日志删除后不可恢复，请谨慎操作")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        deleteLog();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The outcome arrives as DeletePatrolLogEvent, whose handler dismisses the busy indicator
     * started here.
     */
    private void deleteLog() {
        DeletePatrolLogJob job = new DeletePatrolLogJob(logId);
        startJobWithBusyIndicator(job, "请求中...");
    }

    /**
     * Dismisses the busy indicator before branching, so it closes on success and on failure. A
     * failure that was already handled shows no toast.
     */
    public void onEventMainThread(PatrolEntity.DeletePatrolLogEvent event) {
        dismissBusyIndicator();

        if (event.isSucc) {
            showToast("该巡检日志已删除");
            // enterType 1 flags the patrol list and home; 2 also flags the map. Any other value
            // sets no flag, but the activity still finishes.
            if (enterType == 1) {
                AppState.getInstance().needRefreshPatrolList = true;
                AppState.getInstance().patrolHomeChanged = true;
            } else if (enterType == 2) {
                AppState.getInstance().patrolMapChanged = true;
                AppState.getInstance().needRefreshPatrolList = true;
                AppState.getInstance().patrolHomeChanged = true;
            }
            finish();
        } else {
            if(!event.isExceptionHandled)showToast(event.getErrMsg());
        }
    }

    /**
     * Shared by an empty result and a first-load failure; the retry button restarts the auto
     * refresh, and the next successful load hides the view again.
     */
    private void showError(String msg) {
        ((ImageView) errorView.findViewById(R.id.error_view_image)).setImageResource(R.drawable.hint_net_error);
        ((TextView) errorView.findViewById(R.id.error_view_text)).setText(msg);
        (errorView.findViewById(R.id.error_view_retry_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAutoRefresh();
            }
        });
        errorView.setVisibility(View.VISIBLE);
    }

    private void loadDetail() {
        GetPatrolLogDetailJob job = new GetPatrolLogDetailJob(logId);
        startJob(job);
    }

    public void onEventMainThread(PatrolEntity.GetPatrolLogDetailResult event) {
        // Stops the refresh animation before anything else, so the spinner ends whether the
        // request succeeded or failed.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }

        if (event.isSucc) {
            PatrolEntity.RsLogVO rsLogVO = event.rsLogVO;

            if (rsLogVO != null) {
                // The loaded flag and the delete icon are set only when a log object is present,
                // so delete cannot be reached for an empty result.
                loaded = true;
                topBar.setThirdBtnUI(R.drawable.topbar_delete_selector);
                errorView.setVisibility(View.GONE);
                coId = event.rsLogVO.coId;
                patrolInfoLayout.setVisibility(View.VISIBLE);
                logInfoLayout.setVisibility(View.VISIBLE);

                // Formats epoch milliseconds in the device's default time zone with the China
                // locale, for example a pattern result like 2020-01-02 08:05:09.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                String createTime = dateFormat.format(new Date(rsLogVO.clientCreateTimeMills));
                createTimeView.setText(createTime);

                // Prefers the real name and falls back to the user name when the real name is null
                // or empty; realName "" with userName "abc" shows "abc".
                String person = rsLogVO.realName != null && !rsLogVO.realName.isEmpty() ? rsLogVO.realName : rsLogVO.userName;
                personView.setText(person);

                // Location and content come from the launch intent, not from the detail response.
                locationView.setText(location);
                contentView.setText(content);
                markView.setText(rsLogVO.rsMarkName);
                // result 0 maps to PASS and 1 to ERROR; any other value leaves the state text
                // unchanged.
                if (rsLogVO.result == 0){
                    stateView.setText(AddPatrolEvent.PatrolState.PASS.nameOf());
                }else if (rsLogVO.result == 1 ){
                    stateView.setText(AddPatrolEvent.PatrolState.ERROR.nameOf());
                }
                detailView.setText(rsLogVO.rsLogRemark);
                if (coId == null) {
                    locateCoLayout.setVisibility(View.GONE);
                } else {
                    locateCoLayout.setVisibility(View.VISIBLE);
                    // The listener reads the coId field when clicked, so it uses whatever the most
                    // recent response stored.
                    locateCoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (coId != null) {
                                GetNotifiCoInfoJob job = new GetNotifiCoInfoJob(coId);
                                startJobWithBusyIndicator(job,"正在查询...");
                            }
                        }
                    });
                }
                // Attached on every successful load whatever ppid is. A click with ppid -1 is
                // ignored; otherwise it records the PATROL_LOCATION operation and requests the
                // project info that the graph handler needs.
                locateGraphLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ppid != -1){
                            collectLog(ppid, ProjectLogService.OperationType.PATROL_LOCATION.getLabel());
                            GetProjectInfoByPpidJob job = new GetProjectInfoByPpidJob(ppid);
                            startJobWithBusyIndicator(job,"正在查询...");
                        }
                    }
                });



                // Each attachment becomes a type 1 item whose data is the file uuid, with its size
                // narrowed from the boxed number to an int.
                List<Attachments.AttachmentItem> list = new ArrayList<>();
                for (PatrolEntity.RsLogAttachmentParam rsLogAttachmentParam : rsLogVO.rsLogAttachmentList) {
                    Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                    item.name = rsLogAttachmentParam.name;
                    item.size = rsLogAttachmentParam.size.intValue();
                    item.type = 1;
                    item.data = rsLogAttachmentParam.uuid;
                    list.add(item);
                }
                photoView.replaceAttachments(list);
            } else {
                showError("没有查询到巡检日志信息");
            }
        } else {
            // Errors already handled by the job layer get no further message here.
            if(event.isExceptionHandled)return;

            String errMsg = event.getErrMsg();
            // After a successful load the content stays and only a toast appears; before that, the
            // error view takes over the page.
            if (loaded) {
                showToast(errMsg);
            } else {
                showError(errMsg);
            }
        }
    }

    public void onEventMainThread(GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult result) {
        dismissBusyIndicator();
        // Opens the graph only when the project and its model info are both present; any other
        // result shows a toast unless it was already handled.
        if (result.isSucc && result.projectCoInfo != null && result.projectCoInfo.modelInfo != null) {
            Intent intent = new Intent(PatrolLogActivity.this, SGDGraphActivity.class);
            intent.putExtra("com.luban.ProjNavigationActivity.projname", result.projectCoInfo.projName);
            intent.putExtra("com.luban.ProjNavigationActivity.id", ppid);
            intent.putExtra("com.luban.ProjNavigationActivity.type", result.projectCoInfo.projType);
            intent.putExtra("com.luban.ProjNavigationActivity.subtype", result.projectCoInfo.subType);
            intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", result.projectCoInfo.modelInfo.fileUUID);
            intent.putExtra("model_floor", floor);
            // floor and handle come from the launch intent, with the handle wrapped into a
            // Serializable by BvPhoneTool before it is added.
            Serializable comList = BvPhoneTool.wrapRawValue(handle);
            intent.putExtra("CollaborationDetailActivity.comList", comList);
            intent.putExtra("proj_ducid", result.projectCoInfo.productId);

            intent.putExtra("is_patrol_enter", true);
            SGDGraphActivity.startGraph(PatrolLogActivity.this, ppid, intent);
        } else {
            if(!result.isExceptionHandled){
                showToast("反查模型失败");
            }
        }
    }


    /**
     * coid is taken from the event itself, and the other fields are copied from event.coInfo. On
     * failure this handler always shows a toast, whether or not the error was handled.
     */
    public void onEventMainThread(NotifiCoInfoEvent.NotifiCoInfoRes event) {
        dismissBusyIndicator();
        if (event.isSucc) {
            CollaborationEntity.BVCollaborationInfo coInfo = new CollaborationEntity.BVCollaborationInfo();
            coInfo.coid = event.coid;
            coInfo.isCollaborator = event.coInfo.isCollaborator;
            coInfo.url = event.coInfo.url;
            coInfo.isSign = event.coInfo.isSign;
            coInfo.status = event.coInfo.status;
            coInfo.name = event.coInfo.name;

            Intent intent = new Intent(this, CollaborationDetailActivity.class);
            intent.putExtra("CollaborationDetailActivity.BVCollaborationInfo", coInfo);
            startActivity(intent);
        }else {
            showToast("反查协作失败");
        }
    }
    /**
     * Launch bundle for start; each field becomes one intent extra that loadIntentParams reads
     * back under the matching key.
     */
    public static class LogParams implements Serializable{
        public int enterType;
        public String logId;
        public String location;
        public String content;
        public Integer ppid;
        public String floor;
        public String handle;

    }

    /**
     * Does nothing when logParams is null.
     */
    public static void start(Activity activity,LogParams logParams) {
        if(logParams != null){
            Intent intent = new Intent(activity, PatrolLogActivity.class);
            intent.putExtra("PatrolLogActivity.enterType", logParams.enterType);
            intent.putExtra("PatrolLogActivity.logId", logParams.logId);
            intent.putExtra("PatrolLogActivity.location", logParams.location);
            intent.putExtra("PatrolLogActivity.content", logParams.content);
            intent.putExtra("PatrolLogActivity.ppid", logParams.ppid);
            intent.putExtra("PatrolLogActivity.floor", logParams.floor);
            intent.putExtra("PatrolLogActivity.handle", logParams.handle);
            activity.startActivity(intent);
        }
    }

    /**
     * Builds a runtime join point with this as both this and target and ppid boxed as a Long, then
     * passes it with the raw arguments to PatrolLog's record method.
     */
    private void collectLog(long ppid, String function) {
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this, Conversions.longObject(ppid), function);
        PatrolLog.getInstance().logPatrolRecord(joinPoint, ppid, function);
    }

}
