/*
 * Shows one approval process, identified by the id passed in the launch intent, as a read-only
 * screen. The screen has detail rows, attachments, a comment history and a bar of action buttons.
 * Each pull-to-refresh starts GetProcessDetailJob, and the result comes back through
 * onEventMainThread, which rebuilds the screen with showProcessDetail or switches to an error
 * view. The action buttons start submit, cancel, delete or comment jobs. Each of those jobs also
 * answers through an onEventMainThread handler, which flags shared lists in AppState for refresh
 * and then either reloads this screen or finishes it. The field processDetail holds the last
 * loaded detail, and the click handlers read it.
 */
package com.selroria.libco.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c.c;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libco.R;
import com.selroria.libco.dialog.CommentDialog;
import com.selroria.libco.job.GetProcessDetailJob;
import com.selroria.libco.job.ProcessCancelJob;
import com.selroria.libco.job.ProcessCommentJob;
import com.selroria.libco.job.ProcessDeleteJob;
import com.selroria.libco.job.ProcessSubmitJob;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.libco.log.LogService;
import com.selroria.libco.ui.adapter.ProcessHistoryAdapter;
import com.selroria.libco.ui.view.AddEditProcessRecyclerView;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.recorder.entity.RecordEntity;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBAttachmentView;
import com.selroria.mylubancommon.ui.view.rich.RichItems;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * bindView reads the intent and finds every view, and initView uses those views, so bindView has
 * to run first for the topBar, refreshLayout and flowChartView calls not to hit null fields.
 */
public class ProcessDetailActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private MaterialRefreshLayout refreshLayout;
    private NestedScrollView scrollView;
    private AddEditProcessRecyclerView processRecyclerView;
    private LBAttachmentView attachmentView;
    private RecyclerView historyRecyclerView;
    private LinearLayout operateLayout;
    private TextView flowChartView;
    private LinearLayout errorView;

    /**
     * Both values come from intent extras in bindView, and the launch helpers write them under the
     * same "ProcessDetailActivity.*" keys; changing a key on one side silently leaves the field
     * null.
     */
    private String processName;
    private String  processId;

    /**
     * Null until a load succeeds with data, and set back to null when the server returns no detail
     * or error code 1032; every button handler and the flow chart click check it before using it.
     */
    private ProcessEntity.ProcessDetail processDetail;

    /**
     * An empty or null id only shows a toast and starts nothing, so a ProcessDetailActivity
     * launched through these helpers always has a non-empty processId.
     */
    public static void launch(Activity activity, String processName, String processId) {
        if(TextUtils.isEmpty(processId)) {
            Toast.makeText(activity, "审批表单id异常！", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(activity, ProcessDetailActivity.class);
        intent.putExtra("ProcessDetailActivity.processName", processName);
        intent.putExtra("ProcessDetailActivity.processId", processId);
        activity.startActivity(intent);
    }

    /**
     * Same as launch but with request code 1, so the caller can receive the result code 104 and
     * the "processIsDeleted" extra that the delete handler sets before finishing.
     */
    public static void launchForResult(Activity activity, String processName, String processId) {
        if(TextUtils.isEmpty(processId)) {
            Toast.makeText(activity, "审批表单id异常！", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(activity, ProcessDetailActivity.class);
        intent.putExtra("ProcessDetailActivity.processName", processName);
        intent.putExtra("ProcessDetailActivity.processId", processId);
        activity.startActivityForResult(intent, 1);
    }


    /**
     * Returning true opts this activity into event-bus registration in the base class, which is
     * how the onEventMainThread handlers below receive job results.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //需要刷新时回到顶部并刷新
        if(AppState.getInstance().needRefreshDetail && refreshLayout != null) {
            scrollView.fullScroll(View.FOCUS_UP);
            refreshLayout.autoRefresh();
            AppState.getInstance().needRefreshDetail = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (processRecyclerView != null) {
            processRecyclerView.refreshItems();
        }
    }

    @Override
    protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_process_detail);

        // A launch that did not go through launch or launchForResult may leave either field null;
        // processName then becomes a null title and processId is passed as-is to
        // GetProcessDetailJob.
        processName = getIntent().getStringExtra("ProcessDetailActivity.processName");
        processId = getIntent().getStringExtra("ProcessDetailActivity.processId");

        topBar = getViewById(R.id.topbar_process_detail);
        refreshLayout = getViewById(R.id.mrl_process_detail);
        scrollView = getViewById(R.id.nsv_process_detail);
        processRecyclerView = getViewById(R.id.rrv_process_detail);
        attachmentView = getViewById(R.id.lbav_process_detail);
        historyRecyclerView = getViewById(R.id.rv_process_history);
        operateLayout = getViewById(R.id.llyt_process_detail_operate);
        flowChartView = getViewById(R.id.tv_process_chart);
        errorView = getViewById(R.id.error_view);
    }

    @Override
    protected void initView() {
        super.initView();

        // The title shown in the top bar is the processName from the intent, not the name in the
        // loaded detail.
        topBar.init(R.drawable.topbar_back_selector, -1, -1, processName, R.drawable.topbar_bg2);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        // Every refresh, whether pulled by the user or started by autoRefresh, runs a new detail
        // job; its result handler always calls finishRefresh, so the spinner stops on success and
        // on failure alike.
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                startJob(new GetProcessDetailJob(processId));
            }
        });

        flowChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the first successful load, or after the detail was cleared, do
                // nothing; otherwise the tap is logged and the flow chart opens for this serial
                // number, starting at the current node.
                if(processDetail != null) {
                    collectFlowChartLog(ProjectLogService.OperationType.LOOK_FLOWCHART.getLabel());
                    FlowChartListActivity.start(ProcessDetailActivity.this, processDetail.serialNum, processDetail.currentFlowNodeId);
                }
            }
        });

        // The first load happens here: autoRefresh fires the listener above, so the screen starts
        // empty and fills in when GetProcessDetailResult arrives.
        refreshLayout.autoRefresh();
    }

    /**
     * Rebuilt from scratch on each successful load: the detail rows replace the recycler's items,
     * the attachment list is rebuilt, the history gets a new adapter and the buttons are
     * regenerated. Nothing from an earlier detail stays on screen.
     */
    private void showProcessDetail(ProcessEntity.ProcessDetail detail) {
        List<c> lstItems = new ArrayList<>();

        // Every row below sets editable to false, so the shared add/edit recycler view shows
        // values only; project and priority are wrapped in the same value types the edit screen
        // uses.
        lstItems.add(new RichItems.GroupNameItem("项目"));
        RichItems.SelectListItem projectSelectedListItem = new RichItems.SelectListItem();
        projectSelectedListItem.title = "项目名称";
        CompInfo.CompItem compItem = new CompInfo.CompItem();
        compItem.id = detail.deptId;
        compItem.name = detail.deptName;
        projectSelectedListItem.value = compItem;
        projectSelectedListItem.editable = false;
        lstItems.add(projectSelectedListItem);

        lstItems.add(new RichItems.GroupNameItem("详情"));
        RichItems.SingleTextItem processTypeItem = new RichItems.SingleTextItem();
        processTypeItem.title = "审批类型";
        processTypeItem.value = detail.approvalTypeName;
        processTypeItem.editable = false;
        lstItems.add(processTypeItem);
        RichItems.SingleTextItem processTableIdItem = new RichItems.SingleTextItem();
        processTableIdItem.title = "审批编号";
        processTableIdItem.value = detail.serialNum;
        processTableIdItem.editable = false;
        lstItems.add(processTableIdItem);
        RichItems.MultipleTextItem processContentItem = new RichItems.MultipleTextItem();
        processContentItem.title = "审批内容";
        processContentItem.value = detail.content;
        processContentItem.editable = false;
        lstItems.add(processContentItem);

        // The relation row appears only when bindType is set and non-zero. A null ppid is stored
        // as 0.
        if(detail.bindType != null && detail.bindType != 0) {
            RichItems.RelationItem projectRelationItem = new RichItems.RelationItem();
            projectRelationItem.title = "关联";
            projectRelationItem.value = detail.deptId;
            projectRelationItem.bindType = detail.bindType;
            projectRelationItem.coBinds = detail.projBinds;
            projectRelationItem.ppid = detail.ppid == null ? 0 : detail.ppid;
            projectRelationItem.dwgBind = detail.drawingBind;
            projectRelationItem.editable = false;
            lstItems.add(projectRelationItem);
        }

        RichItems.SelectListItem processImportanceItem = new RichItems.SelectListItem();
        processImportanceItem.title = "优先级";
        ProcessEntity.ProcessPriority processPriority = new ProcessEntity.ProcessPriority();
        processPriority.priorityId = detail.priorityId;
        processPriority.priorityName = detail.priorityName;
        processImportanceItem.value = processPriority;
        processImportanceItem.editable = false;
        lstItems.add(processImportanceItem);

        // The recording is looked for locally as <project file path>/<uuid>.mp3; for example, uuid
        // "r1" maps to ".../r1.mp3". If that file is missing, the entity gets a null path and only
        // the duration.
        if (detail.speech != null) {
            RichItems.RecordItem recordItem = new RichItems.RecordItem();
            recordItem.title = "录音";
            recordItem.editable = false;
            recordItem.recordId = detail.speech.uuid;
            String destPath = StorageHelper.getProjectFilePath() + File.separator + detail.speech.uuid + ".mp3";
            File file = new File(destPath);
            recordItem.entity = new RecordEntity(file.exists() ? destPath : null, com.selroria.lubanmobile.recorder.record.RecordConfig.AudioFormat.MP3, detail.speech.duration.intValue());
            lstItems.add(recordItem);
        }

        // Remarks get a row only when non-empty, whereas content always gets a row even when it is
        // null.
        if(!TextUtils.isEmpty(detail.remarks)) {
            RichItems.MultipleTextItem processRemarkItem = new RichItems.MultipleTextItem();
            processRemarkItem.title = "备注";
            processRemarkItem.value = detail.remarks;
            processRemarkItem.editable = false;
            lstItems.add(processRemarkItem);
        }

        // setProcessId is called after setItems on every load, so the recycler always carries the
        // id of the detail now shown.
        processRecyclerView.setItems(lstItems);
        processRecyclerView.setProcessId(detail.id);

        // Documents are added before pictures, so the position "which" passed to the click handler
        // counts documents first.
        ArrayList<Attachments.AttachmentItem> objDisplayList = new ArrayList<>();

        if(detail.docs != null && !detail.docs.isEmpty()) {
            for(ProcessEntity.ProcessDoc doc : detail.docs) {
                // A document is dropped without notice if any of these seven fields is null, even
                // the md5, docType and sourceType fields that are never copied; for example, a doc
                // lacking only sourceType does not appear.
                if(doc.docMd5 == null || doc.docName == null || doc.docType == null || doc.docUuid == null
                        || doc.extension == null || doc.size == null || doc.sourceType == null) {
                    continue;
                }

                Attachments.AttachmentItem objItem = new Attachments.AttachmentItem();
                objItem.name = doc.docName;
                objItem.size = doc.size;
                //2为文档，1为图片
                objItem.type = 2;
                // isPreview is set to true so that the BvDocInfo handed to the BIM service on
                // click describes a document opened for viewing.
                AddAttachBaseAdapter.BvDocInfo bvDocInfo = new AddAttachBaseAdapter.BvDocInfo();
                bvDocInfo.fileuuid = doc.docUuid;
                bvDocInfo.filename = doc.docName;
                bvDocInfo.extension = doc.extension;
                bvDocInfo.filesize = doc.size;
                bvDocInfo.isPreview = true;
                objItem.data = bvDocInfo;
                objDisplayList.add(objItem);
            }
        }

        if(detail.pictures != null && !detail.pictures.isEmpty()) {
            for (ProcessEntity.ProcessPic pic : detail.pictures) {
                // Pictures need all eight fields, the thumbnail ones included; the item's data is
                // a pair of (full uuid, thumbnail uuid), which previewWebPhoto works from by
                // position.
                if (pic.extension == null || pic.md5 == null || pic.name == null || pic.size == null || pic.uuid == null
                        || pic.thumbnailMd5 == null || pic.thumbnailSize == null || pic.thumbnailUuid == null) {
                    continue;
                }

                Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                item.name = pic.name;
                item.size = pic.size;
                item.type = 1;
                item.data = Pair.create(pic.uuid, pic.thumbnailUuid);
                objDisplayList.add(item);
            }
        }

        // With no valid document or picture, the whole attachment view is hidden rather than shown
        // empty.
        if (objDisplayList.isEmpty()) {
            attachmentView.setVisibility(View.GONE);
        }
        else {
            attachmentView.setVisibility(View.VISIBLE);
            attachmentView.replaceAttachments(objDisplayList);
            // Only the click callback does anything; long press, add and delete are left as no-ops
            // because this screen does not edit attachments.
            attachmentView.setOnOperateListener(new LBAttachmentView.OnOperateListener() {
                @Override
                public void onItemClick(Attachments.AttachmentItem item, int which) {
                    // Both the type and the data class are checked before the cast; if no BIM
                    // service is registered, a document tap does nothing.
                    if(item.type == 2 && (item.data instanceof AddAttachBaseAdapter.BvDocInfo)) {
                        AddAttachBaseAdapter.BvDocInfo docInfo = (AddAttachBaseAdapter.BvDocInfo)item.data;
                        IBimService bimService = ServiceLocator.getBimService();
                        if (bimService != null) {
                            bimService.openDocument(docInfo);
                        }
                    }
                    else if(item.type == 1) {
                        // "which" is the position in objDisplayList as passed to
                        // replaceAttachments, so a picture's index is offset by the number of
                        // valid documents before it.
                        attachmentView.previewWebPhoto(which);
                    }
                }

                @Override
                public void onItemLongClick(Attachments.AttachmentItem item, int which) {

                }

                @Override
                public void onAddClick() {

                }

                @Override
                public void onItemDelete(Attachments.AttachmentItem item, int which) {

                }
            });
        }

        // Vertical scrolling is turned off so the history list lays out at full height and scrolls
        // with the outer NestedScrollView instead of nesting its own scroll.
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this) {
            @Override public boolean canScrollVertically() {
                return false;
            }
        });
        // The adapter receives the process status along with the comments, so the history can
        // depend on the current status.
        ProcessHistoryAdapter adapter = new ProcessHistoryAdapter(R.layout.process_history_recycle_item, detail.comments, detail.processStatus);
        historyRecyclerView.setAdapter(adapter);

        setupOperateButtons(detail);
    }

    /**
     * Chooses the action labels from the set of role numbers and the status string, then builds
     * one equal-width button per label, separated by dividers. Each place that hides the bar also
     * resets the history padding to 0.
     */
    private void setupOperateButtons(final ProcessEntity.ProcessDetail detail) {
        final List<String> btnTitles = new ArrayList<>();

        // No bar at all when there are no roles, no status, or the status is "passed"; the later
        // equals calls on processStatus rely on this check to rule out null.
        if(detail.approvalRoles == null || detail.approvalRoles.isEmpty()
                || TextUtils.isEmpty(detail.processStatus) || detail.processStatus.equals("passed")) {
            //无可用操作
            historyRecyclerView.setPadding(0, 0, 0, 0);
            operateLayout.setVisibility(View.GONE);
            return;
        }

        {
            // The 56dp bottom padding on the history list applies only while the bar is visible.
            historyRecyclerView.setPadding(0, 0, 0, DensityUtil.dp2px(this, 56.0F));
            operateLayout.setVisibility(View.VISIBLE);
        }

        // With one role: role 1 gets withdraw for "in-progress" or a "backed" process not at its
        // start node, and resubmit, edit and delete for "canceled" or a "backed" process at its
        // start node. Role 2 gets submit, send back and copy-to; role 3 gets comment. Example:
        // roles [1], status "backed", startFlowNode true gives three buttons.
        if(detail.approvalRoles.size() == 1) {
            if(detail.approvalRoles.contains(1)) {
                if(detail.processStatus.equals("in-progress") || (detail.processStatus.equals("backed") && !detail.startFlowNode)) {
                    btnTitles.add("撤销");
                }
                else if(detail.processStatus.equals("canceled") || (detail.processStatus.equals("backed") && detail.startFlowNode)) {
                    btnTitles.add("再次提交");
                    btnTitles.add("编辑");
                    btnTitles.add("删除");
                }
            }
            else if(detail.approvalRoles.contains(2)) {
                btnTitles.add("提交");
                btnTitles.add("退回");
                btnTitles.add("抄送");
            }
            else if(detail.approvalRoles.contains(3)) {
                btnTitles.add("评论");
            }
            else {
                historyRecyclerView.setPadding(0, 0, 0, 0);
                operateLayout.setVisibility(View.GONE);
                return;
            }
        }
        else if(detail.approvalRoles.size() == 2) {
            if(detail.approvalRoles.contains(1) && detail.approvalRoles.contains(2)) {
                switch (detail.processStatus) {
                    case "in-progress":
                        btnTitles.add("提交");
                        btnTitles.add("退回");
                        btnTitles.add("抄送");
                        btnTitles.add("撤销");
                        break;
                    case "backed":
                        if(detail.startFlowNode) {
                            btnTitles.add("再次提交");
                            btnTitles.add("编辑");
                            btnTitles.add("删除");
                        }
                        else {
                            btnTitles.add("提交");
                            btnTitles.add("退回");
                            btnTitles.add("抄送");
                            btnTitles.add("撤销");
                        }
                        break;
                    case "canceled":
                        btnTitles.add("再次提交");
                        btnTitles.add("编辑");
                        btnTitles.add("删除");
                        break;
                }
            }
            else if(detail.approvalRoles.contains(2) && detail.approvalRoles.contains(3)) {
                btnTitles.add("提交");
                btnTitles.add("退回");
                btnTitles.add("抄送");
            }
            else {
                //角色异常
                historyRecyclerView.setPadding(0, 0, 0, 0);
                operateLayout.setVisibility(View.GONE);
                return;
            }
        }
        else {
            //角色个数异常
            historyRecyclerView.setPadding(0, 0, 0, 0);
            operateLayout.setVisibility(View.GONE);
            return;
        }

        // The old buttons are removed first, because this runs on every reload and would otherwise
        // stack new buttons beside the old ones.
        operateLayout.removeAllViews();
        for(int i=0; i<btnTitles.size(); i++) {
            // The label is captured per iteration so each click listener switches on its own
            // button's title.
            final String label = btnTitles.get(i);
            TextView btnView = createButton(btnTitles.get(i));
            btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the current processDetail rather than the captured detail, so a tap
                    // after the detail was cleared, for example by error 1032, does nothing.
                    if (processDetail == null) {
                        return;
                    }

                    switch (label) {
                        // Resubmit sends only formTaskId and skips the comment dialog; its result
                        // goes to the same ProcessSubmitResult handler as a normal submit.
                        case "再次提交": {
                            ProcessEntity.ProcessSubmitParam submitParam = new ProcessEntity.ProcessSubmitParam();
                            submitParam.formTaskId = processDetail.formTaskId;
                            startJobWithBusyIndicator(new ProcessSubmitJob(submitParam), "正在提交...");
                            break;
                        }
                        case "提交": {
                            // The submit opinion is optional: an empty input still submits, just
                            // without a message.
                            CommentDialog.show("提交意见", false, null, new CommentDialog.CommentInputCallback() {
                                @Override
                                public void onInput(String comment) {
                                    ProcessEntity.ProcessSubmitParam submitParam = new ProcessEntity.ProcessSubmitParam();
                                    submitParam.formTaskId = processDetail.formTaskId;
                                    if(!TextUtils.isEmpty(comment)) {
                                        submitParam.message = comment;
                                    }
                                    startJobWithBusyIndicator(new ProcessSubmitJob(submitParam), "正在提交...");
                                }
                            });
                            break;
                        }
                        case "编辑": {
                            // Fills the edit parameters from the loaded detail, including the
                            // project as a CompItem and the priority as a ProcessPriority,
                            // mirroring how showProcessDetail wraps them for display.
                            ProcessEntity.UpdateProcessLocalParam param = new ProcessEntity.UpdateProcessLocalParam();
                            param.name = processDetail.name;
                            param.id = processDetail.id;
                            param.formTaskId = processDetail.formTaskId;
                            param.deptInfo = new CompInfo.CompItem();
                            param.deptInfo.id = processDetail.deptId;
                            param.deptInfo.name = processDetail.deptName;
                            param.content = processDetail.content;
                            param.bindType = processDetail.bindType;
                            param.projBinds = processDetail.projBinds;
                            param.ppid = processDetail.ppid;
                            param.priorityId = processDetail.priorityId;
                            param.priority = new ProcessEntity.ProcessPriority();
                            param.priority.priorityId = processDetail.priorityId;
                            param.priority.priorityName = processDetail.priorityName;
                            param.speech = processDetail.speech;
                            param.docs = processDetail.docs;
                            param.pictures = processDetail.pictures;
                            param.remarks = processDetail.remarks;
                            AddEditProcessActivity.startUpdate(ProcessDetailActivity.this, param);
                            break;
                        }
                        case "删除":
                            // Deletion needs confirmation; on success the ProcessDeleteResult
                            // handler finishes this screen instead of reloading it.
                            new AlertDialog.Builder(ProcessDetailActivity.this).setTitle("提示")
                                    .setMessage("确定要删除当前审批流程吗？")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startJobWithBusyIndicator(new ProcessDeleteJob(processDetail.id), "正在删除...");
                                        }
                                    })
                                    .setNegativeButton("取消", null)
                                    .show().setCanceledOnTouchOutside(true);
                            break;
                        case "撤销":
                            // Withdraw is keyed by serialNum, not formTaskId, and its reason is
                            // optional. The operate log is written as soon as the dialog is shown,
                            // before and regardless of whether the user confirms.
                            CommentDialog.show("撤销原因", false, null, new CommentDialog.CommentInputCallback() {
                                @Override
                                public void onInput(String comment) {
                                    ProcessEntity.ProcessCancelParam param = new ProcessEntity.ProcessCancelParam();
                                    param.serialNum = processDetail.serialNum;
                                    if(!TextUtils.isEmpty(comment)) {
                                        param.message = comment;
                                    }
                                    startJobWithBusyIndicator(new ProcessCancelJob(param), "正在撤销...");
                                }
                            });
                            collectOperateLog(ProjectLogService.OperationType.APPROVE_REVOCATION.getLabel());
                            break;
                        case "退回":
                            // Send back and copy-to read the detail captured when the buttons were
                            // built, unlike the other cases, which read the current processDetail
                            // field; both open a separate screen and log right away.
                            ChooseBackProcessNodeActivity.start(ProcessDetailActivity.this, detail.serialNum, detail.formTaskId, detail.currentFlowNodeId);
                            collectOperateLog(ProjectLogService.OperationType.APPROVE_BACK.getLabel());
                            break;
                        case "抄送":
                            ChooseCcPersonActivity.start(ProcessDetailActivity.this, detail.formTaskId, detail.serialNum);
                            collectOperateLog(ProjectLogService.OperationType.APPROVE_COPYTO.getLabel());
                            break;
                        case "评论":
                            // Unlike submit and withdraw, an empty comment starts no job and only
                            // shows a toast.
                            CommentDialog.show("评论", true, null, new CommentDialog.CommentInputCallback() {
                                @Override
                                public void onInput(String comment) {
                                    ProcessEntity.ProcessCommentParam param = new ProcessEntity.ProcessCommentParam();
                                    param.formTaskId = processDetail.formTaskId;
                                    if(!TextUtils.isEmpty(comment)) {
                                        param.message = comment;
                                        startJobWithBusyIndicator(new ProcessCommentJob(param), "正在提交...");
                                    }
                                    else {
                                        showToast("评论内容不能为空");
                                    }
                                }
                            });
                            collectOperateLog(ProjectLogService.OperationType.APPROVE_COMMENT.getLabel());
                            break;
                    }
                }
            });
            operateLayout.addView(btnView);
            // Dividers go only between buttons, so n buttons give 2n−1 children; for example, 3
            // buttons give 5 views.
            if(i != btnTitles.size() - 1) {
                operateLayout.addView(createDivider());
            }
        }
    }

    /**
     * Zero width with weight 1 makes every button take an equal share of the bar, whatever the
     * length of its label.
     */
    private TextView createButton(String operateName) {
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        btnLp.weight = 1;
        textView.setLayoutParams(btnLp);
        textView.setGravity(Gravity.CENTER);
        textView.setText(operateName);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        textView.setBackgroundResource(R.drawable.common_btn_selector);
        return textView;
    }

    /**
     * A 1-pixel-wide white line the height of the bar, placed between adjacent buttons.
     */
    private View createDivider() {
        View divider = new View(this);
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
        divider.setLayoutParams(lineLp);
        divider.setBackgroundColor(Color.WHITE);
        return divider;
    }

    /**
     * finishRefresh comes first, so the refresh indicator stops on every outcome, including the
     * early returns below.
     */
    public void onEventMainThread(ProcessEntity.GetProcessDetailResult result) {
        refreshLayout.finishRefresh();
        if(result.isSucc) {
            // A successful call that carries no detail is shown as an empty state with the retry
            // button hidden; the message shown is whatever the result's getErrMsg returns.
            if(result.detail == null) {
                //后台返回的无数据
                processDetail = null;
                scrollView.setVisibility(View.GONE);
                operateLayout.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                ImageView errorImage = (ImageView) errorView.findViewById(R.id.error_view_image);
                TextView errorText = (TextView) errorView.findViewById(R.id.error_view_text);
                Button errorButton = (Button) errorView.findViewById(R.id.error_view_retry_btn);
                errorImage.setImageResource(R.drawable.hint_content_empty);
                errorText.setText(result.getErrMsg());
                errorButton.setVisibility(View.GONE);
                return;
            }
            processDetail = result.detail;
            // Button bar visibility is not set here because setupOperateButtons, called at the end
            // of showProcessDetail, decides it.
            showProcessDetail(result.detail);
            scrollView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
        else {
            // When the failure was already handled elsewhere, nothing on screen changes apart from
            // the finished refresh.
            if (result.isExceptionHandled) {
                return;
            }

            // Error code 1032 clears the detail, removes the buttons and shows the data-empty
            // image with no retry, then flags lists 0 to 3 in AppState for refresh.
            if(result.errCode == 1032) {
                //数据不存在，显示空提示并通知各列表刷新
                processDetail = null;
                operateLayout.removeAllViews();
                scrollView.setVisibility(View.GONE);
                operateLayout.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                ImageView errorImage = (ImageView) errorView.findViewById(R.id.error_view_image);
                TextView errorText = (TextView) errorView.findViewById(R.id.error_view_text);
                Button errorButton = (Button) errorView.findViewById(R.id.error_view_retry_btn);
                errorImage.setImageResource(R.drawable.hint_data_empty);
                errorText.setText(result.getErrMsg());
                errorButton.setVisibility(View.GONE);

                AppState.getInstance().listsToRefresh.add(0);
                AppState.getInstance().listsToRefresh.add(1);
                AppState.getInstance().listsToRefresh.add(2);
                AppState.getInstance().listsToRefresh.add(3);
                return;
            }

            // Without any previously loaded detail, the error view offers a retry that hides
            // itself and triggers autoRefresh again; with an earlier detail still on screen, only
            // a toast is shown and the old data stays.
            if(processDetail == null) {
                //提示刷新
                errorView.setVisibility(View.VISIBLE);
                ImageView errorImage = (ImageView) errorView.findViewById(R.id.error_view_image);
                TextView errorText = (TextView) errorView.findViewById(R.id.error_view_text);
                Button errorButton = (Button) errorView.findViewById(R.id.error_view_retry_btn);
                errorImage.setImageResource(R.drawable.hint_net_error);
                errorText.setText(result.getErrMsg());
                errorButton.setVisibility(View.VISIBLE);
                errorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorView.setVisibility(View.GONE);
                        refreshLayout.autoRefresh();
                    }
                });
            }
            else {
                showToast(result.getErrMsg());
            }
        }
    }

    /**
     * Handles both submit and resubmit: on success it flags lists 0, 1 and 2, scrolls to the top
     * and reloads so that the status and buttons reflect the new state.
     */
    public void onEventMainThread(ProcessEntity.ProcessSubmitResult result) {
        dismissBusyIndicator();
        if(result.isSucc) {
            showToast("提交成功");
            AppState.getInstance().listsToRefresh.add(0);
            AppState.getInstance().listsToRefresh.add(1);
            AppState.getInstance().listsToRefresh.add(2);
            scrollView.fullScroll(View.FOCUS_UP);
            refreshLayout.autoRefresh();
        }
        else {
            if (result.isExceptionHandled) {
                return;
            }

            showToast(result.getErrMsg());
        }
    }

    /**
     * A successful comment flags only list 3, then scrolls to the top and reloads to show the new
     * history entry.
     */
    public void onEventMainThread(ProcessEntity.ProcessCommentResult result) {
        dismissBusyIndicator();
        if(result.isSucc) {
            showToast("提交成功");
            AppState.getInstance().listsToRefresh.add(3);
            scrollView.fullScroll(View.FOCUS_UP);
            refreshLayout.autoRefresh();
        }
        else {
            if (result.isExceptionHandled) {
                return;
            }

            showToast(result.getErrMsg());
        }
    }

    /**
     * A successful withdrawal flags lists 0, 1 and 2 and reloads, which normally switches the
     * buttons to the set for a canceled process.
     */
    public void onEventMainThread(ProcessEntity.ProcessCancelResult result) {
        dismissBusyIndicator();
        if(result.isSucc) {
            showToast("撤销成功");
            AppState.getInstance().listsToRefresh.add(0);
            AppState.getInstance().listsToRefresh.add(1);
            AppState.getInstance().listsToRefresh.add(2);
            scrollView.fullScroll(View.FOCUS_UP);
            refreshLayout.autoRefresh();
        }
        else {
            if (result.isExceptionHandled) {
                return;
            }

            showToast(result.getErrMsg());
        }
    }

    /**
     * On success this returns result code 104 with processIsDeleted=true and finishes, so a caller
     * that used launchForResult can react; a caller that used plain launch gets nothing back.
     */
    public void onEventMainThread(ProcessEntity.ProcessDeleteResult result) {
        dismissBusyIndicator();
        if(result.isSucc) {
            showToast("删除成功");
            AppState.getInstance().listsToRefresh.add(0);
            AppState.getInstance().listsToRefresh.add(1);
            AppState.getInstance().listsToRefresh.add(2);
            Intent intent = new Intent();
            intent.putExtra("processIsDeleted", true);
            setResult(104, intent);
            finish();
        }
        else {
            if (result.isExceptionHandled) {
                return;
            }

            showToast(result.getErrMsg());
        }
    }


    /**
     * Builds an AspectJ JoinPoint for this call by hand from the static part and the argument,
     * then passes it with the label to LogService's operate log.
     */
    private void collectOperateLog(String optDetail) {
        JoinPoint joinPoint = Factory.makeJP(collectOperateLogPoint, this, this, optDetail);
        LogService.getInstance().onOperateLog(joinPoint, optDetail);
    }
    /**
     * Assigned once in the static initializer below, before any instance can call
     * collectOperateLog.
     */
    private static final JoinPoint.StaticPart collectOperateLogPoint;

    /**
     * Same pattern as collectOperateLog, but reported through LogService's flow chart log; only
     * the flow chart click calls it.
     */
    private void collectFlowChartLog(String optDetail) {
        JoinPoint joinPoint = Factory.makeJP(collectFlowChartLogPoint, this, this, optDetail);
        LogService.getInstance().onFlowChartLog(joinPoint, optDetail);
    }
    private static final JoinPoint.StaticPart collectFlowChartLogPoint;

    static {
        // The factory describes both logging methods as method executions that take a String and
        // return void, so each JoinPoint carries this class and the method's signature.
        Factory objFactory = new Factory("ProcessDetailActivity.java", ProcessDetailActivity.class);
        collectOperateLogPoint = objFactory.makeSJP("method-execution", objFactory.makeMethodSig("2", "collectOperateLog", "com.selroria.libco.ui.activity.ProcessDetailActivity", "java.lang.String", "function", "", "void"), 705);
        collectFlowChartLogPoint = objFactory.makeSJP("method-execution", objFactory.makeMethodSig("2", "collectFlowChartLog", "com.selroria.libco.ui.activity.ProcessDetailActivity", "java.lang.String", "function", "", "void"), 708);
    }
}
