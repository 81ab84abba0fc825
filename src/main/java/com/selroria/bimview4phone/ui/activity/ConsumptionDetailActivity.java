/*
 * Shows one consumption record in read-only form. `start` packs the project, department and
 * consumption objects into intent extras, and `initView` reads them back. The first auto-refresh
 * then runs `GetConsumptionDetailJob`; its result, delivered through the event bus on the main
 * thread, fills the header, the item list and the attachment footer. The second top-bar button
 * loads the operation history into a right-hand drawer fragment. The third opens the edit screen,
 * fetching project info first when fields are missing. The public static flags let other code
 * request a reload on resume or a drawer reopen after a failed history load.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.logaspectj.ConsumptionLogGroup;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.events.ConsumptionEntity.ConsumptionAttachmentVo;
import com.selroria.bimview4phone.events.ConsumptionEntity.ConsumptionCustomItem;
import com.selroria.bimview4phone.events.ConsumptionEntity.ConsumptionDetail;
import com.selroria.bimview4phone.events.ConsumptionEntity.ConsumptionDynamicInfo;
import com.selroria.bimview4phone.events.GetConsumptionOperationEvent;
import com.selroria.bimview4phone.helper.DocOpenHelper;
import com.selroria.bimview4phone.jobs.GetConsumptionDetailJob;
import com.selroria.bimview4phone.jobs.GetConsumptionOperationJob;
import com.selroria.bimview4phone.jobs.GetProjectInfoByPpidJob;
import com.selroria.bimview4phone.ui.adapter.ConsumptionAdapter3;
import com.selroria.bimview4phone.ui.fragment.ConsumeOperateRecordFragment;
import com.selroria.bimview4phone.ui.view.ConsumptionHeaderView;
import com.selroria.bimview4phone.ui.view.ConsumptionView;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBAttachmentView;

import java.util.ArrayList;
import java.util.List;

/**
 * 消耗量详情
 */

public class ConsumptionDetailActivity extends MyLubanBaseActivity {

    /**
     * Extra keys shared by `start` (which writes them) and `initView` (which reads them); both
     * sides must use the same constants or the fields come back null.
     */
    private final static String ARG_PROJ_INFO = "ConsumptionDetailActivity.projInfo";
    private final static String ARG_DEPT_INFO = "ConsumptionDetailActivity.deptInfo";
    private final static String ARG_CONSUME_INFO = "ConsumptionDetailActivity.consumptionInfo";

    /**
     * Read only in `onResume`: when set, exactly one refresh runs and the flag is cleared, so each
     * time it is set it triggers a single reload.
     */
    public static boolean needRefreshOnResume = false;
    // 是否重新加载操作记录，并在获取失败后打开抽屉
    public static boolean reopenDrawerOnFail = false;

    private TopBar topBar;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ConsumptionAdapter3 adapter;
    private ConsumptionHeaderView headerView;
    private DrawerLayout drawerLayout;
    private View rightMenuFrame;
    /**
     * Created lazily on the first successful history load and reused afterwards; a non-null value
     * lets the second button reopen the drawer without a new request.
     */
    private ConsumeOperateRecordFragment operateRecordFragment;
    private LBAttachmentView attachmentView;
    /**
     * Inflated once in `bindView` with no parent and reused across refreshes; it holds the
     * attachment view.
     */
    private View footerView;

    /**
     * May arrive null when the screen is opened for a department; the detail result then builds it
     * from the detail and the department.
     */
    private CreateCollaborationEvent.ProjInfo projInfo;
    private CompInfo.CompItem deptInfo;
    private ConsumptionDynamicInfo consumptionInfo;
    /**
     * Null until the first successful detail load; it is passed to the edit screen.
     */
    private ConsumptionDetail consumptionDetail;
    /**
     * The list item whose relation click is waiting for project info. It is cleared after every
     * project-info result, so a later result opens the edit screen instead of navigating again.
     */
    private ConsumptionView editingView;

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefreshOnResume) {
            refresh();
            needRefreshOnResume = false;
        }
    }

    /**
     * The first call builds the fragment with the consumption id and places it in the drawer
     * container; later calls push the new records into the existing fragment. Both paths open the
     * drawer.
     */
    private void showOperateRecord(List<GetConsumptionOperationEvent.ConsumptionOperationInfo> records) {
        if (operateRecordFragment == null) {
            operateRecordFragment = ConsumeOperateRecordFragment.newInstance(consumptionInfo.id, records);
            getSupportFragmentManager().beginTransaction().replace(R.id.rightmenu_frame, operateRecordFragment).commit();

        } else {
            operateRecordFragment.updateRecords(records);
        }
        drawerLayout.openDrawer(rightMenuFrame);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open history drawer first and leaves the screen only when the drawer is
        // already closed.
        if (drawerLayout.isDrawerOpen(rightMenuFrame)) {
            drawerLayout.closeDrawer(rightMenuFrame);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_consumedetail);
    }

    @Override
    protected void bindView() {
        topBar = (TopBar) getViewById(R.id.topbar);
        refreshLayout = (MaterialRefreshLayout) getViewById(R.id.mrl_consumption_detail);
        recyclerView = (RecyclerView) getViewById(R.id.rv_consumption_detail);
        drawerLayout = (DrawerLayout) getViewById(R.id.dlyt_consumption);
        rightMenuFrame = getViewById(R.id.rightmenu_frame);
        ViewGroup.LayoutParams layoutParams = rightMenuFrame.getLayoutParams();
        // Drawer width is the screen width minus 48dp; for example, a 1080px-wide screen at
        // density 3 gives 1080 - 144 = 936px.
        layoutParams.width = DensityUtil.getScreenSize(this).first - DensityUtil.dp2px(getApplicationContext(), 48.0F);
        // Height is the screen height minus twice the status bar height; for example, 1920 - 2 ×
        // 72 = 1776px.
        layoutParams.height = DensityUtil.getScreenSize(this).second - DensityUtil.getStatusBarHeight(this) * 2;
        rightMenuFrame.setLayoutParams(layoutParams);
        footerView = LayoutInflater.from(this).inflate(R.layout.consumption_detail_footer_view, null);
        // The attachment view is looked up inside the footer, not the activity layout, because the
        // footer is not attached to the window.
        attachmentView = (LBAttachmentView) footerView.findViewById(R.id.lbav_consumption_detail);
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        // Any of the three extras may be null; a null `deptInfo` selects adapter mode 2 below.
        projInfo = (CreateCollaborationEvent.ProjInfo) intent.getSerializableExtra(ARG_PROJ_INFO);
        deptInfo = (CompInfo.CompItem) intent.getSerializableExtra(ARG_DEPT_INFO);
        consumptionInfo = (ConsumptionDynamicInfo) intent.getSerializableExtra(ARG_CONSUME_INFO);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 无部门信息时为 2，否则为 1
        adapter = new ConsumptionAdapter3(R.layout.listitem_consumption, null, projInfo,
                (deptInfo == null ? 2 : 1));
        recyclerView.setAdapter(adapter);

        adapter.setOnConsumptionViewListener(new ConsumptionAdapter3.OnConsumptionViewListener() {
            @Override
            public void onRelationClick(ConsumptionView listener) {
                editingView = listener;
                ConsumptionCustomItem item = listener.getConsumptionCustomItem();
                // Project info is fetched only when the model uuid is missing and `relateType` is
                // not 1. The project-info handler then calls `navigateToRelation` on
                // `editingView`; in every other case navigation happens immediately.
                if (TextUtils.isEmpty(projInfo.modelUuid) && item.relateType != 1) {
                    // 请求工程信息，获取模型信息
                    startJobWithBusyIndicator(new GetProjectInfoByPpidJob(projInfo.ppid), "请稍候...");
                } else {
                    listener.navigateToRelation();
                }
            }
        });

        topBar.init(R.drawable.topbar_back_selector, -1, -1, "查看实际消耗量",
                R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        topBar.setOnSecondBtnClickListener(new TopBar.OnSecondBtnClickListener() {
            @Override
            public void onClick() {
                // A network reload happens when no fragment exists yet or when a reopen was
                // requested; otherwise the cached history is shown again without a request.
                if (operateRecordFragment == null || reopenDrawerOnFail) {
                    loadOperateRecord();
                } else {
                    drawerLayout.openDrawer(rightMenuFrame);
                }
                collectLog(ProjectLogService.OperationType.LOOK_DYNAMIC_CONSUMPTION.getLabel());
            }
        });
        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                // Without a project type, the edit screen cannot start yet, so project info is
                // fetched first. When no relation click is pending, `editingView` is null and the
                // project-info handler opens the edit screen.
                if (TextUtils.isEmpty(projInfo.projType)) {
                    // 请求工程信息，补齐工程类型等信息
                    startJobWithBusyIndicator(new GetProjectInfoByPpidJob(projInfo.ppid), "请稍候...");
                } else {
                    ConsumptionEditActivity.start(ConsumptionDetailActivity.this, projInfo, consumptionDetail,
                            consumptionInfo);
                    collectLog(ProjectLogService.OperationType.EDIT_CONSUMPTION.getLabel());
                }
            }
        });

        // Locked closed, the drawer cannot be swiped open; it is opened only through the
        // `openDrawer` calls in this class.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout view) {
                loadDetail();
            }
        });
        // This auto-refresh fires the listener above, so it is what performs the initial detail
        // load.
        refreshLayout.autoRefresh();

        attachmentView.setOnOperateListener(new LBAttachmentView.OnOperateListener() {
            @Override
            public void onItemClick(Attachments.AttachmentItem item, int position) {
                // 附件预览
                if (item.data instanceof AddAttachBaseAdapter.BvDocInfo) {
                    AddAttachBaseAdapter.BvDocInfo fileInfo = (AddAttachBaseAdapter.BvDocInfo) item.data;
                    DocOpenHelper.openDocument(ConsumptionDetailActivity.this, fileInfo);
                }
            }

            // The add, delete and long-press callbacks are left empty, so those gestures have no
            // effect on this screen.
            @Override
            public void onAddClick() {

            }

            @Override
            public void onItemDelete(Attachments.AttachmentItem item, int position) {

            }

            @Override
            public void onItemLongClick(Attachments.AttachmentItem item, int position) {

            }
        });
    }

    public void refresh() {
        // Returns early when called before `bindView` has set the views.
        if (refreshLayout == null || recyclerView == null) {
            return;
        }
        recyclerView.scrollToPosition(0);
        refreshLayout.autoRefresh();
    }

    private void loadDetail() {
        // The result comes back in `onEventMainThread(GetConsumptionDetailResult)`; this method
        // does not touch the UI itself.
        startJob(new GetConsumptionDetailJob(consumptionInfo.id));
    }

    public void onEventMainThread(ConsumptionEntity.GetConsumptionDetailResult event) {
        // The refresh spinner is stopped first, so it ends on success, on an empty result and on
        // failure alike.
        refreshLayout.finishRefresh();
        if (event.isSucc) {
            ConsumptionDetail detail = event.consumptionDetail;
            if (detail != null) {
                // 补充工程信息
                if (projInfo == null && deptInfo != null) {
                    projInfo = new CreateCollaborationEvent.ProjInfo();
                    projInfo.ppid = detail.ppid;
                    projInfo.projName = detail.projName;
                    projInfo.deptId = deptInfo.id;
                    projInfo.deptName = deptInfo.name;
                    adapter.setProjInfo(projInfo);
                }

                // The history and edit button icons are set only after a successful load with
                // data, so they do not appear before details exist.
                topBar.setSecondBtnUI(R.drawable.topbar_consumption_record_selector);
                topBar.setThirdBtnUI(R.drawable.topbar_consumption_edit_selector);
                this.consumptionDetail = detail;

                // 构建headerview
                if (headerView == null) {
                    headerView = new ConsumptionHeaderView(this);
                    headerView.setEditable(false);
                    adapter.b(headerView);
                }

                if (deptInfo == null) {
                    // The display name is `realname` when it is non-empty, otherwise `username`;
                    // the department variant also shows the project name.
                    headerView.setData(detail.consumptionType, consumptionInfo.uuid,
                            consumptionInfo.realname != null && !consumptionInfo.realname.isEmpty() ? consumptionInfo.realname : consumptionInfo.username,
                            detail.startDateMillis, detail.endDateMillis);
                } else {
                    headerView.setDataWithProject(detail.consumptionType, consumptionInfo.uuid,
                            consumptionInfo.realname != null && !consumptionInfo.realname.isEmpty() ? consumptionInfo.realname : consumptionInfo.username,
                            detail.startDateMillis, detail.endDateMillis, detail.projName);
                }

                adapter.a(detail.consumptionItemList);

                // A null attachment list and an empty one take the same branch.
                if (detail.attachmentList == null || detail.attachmentList.isEmpty()) {
                    adapter.f(footerView);
                } else {
                    showAttachments(detail.attachmentList);
                }
            } else {
                // A successful response with no detail shows a hint whose retry action calls
                // `loadDetail` again.
                adapter.a(ConsumptionDetailActivity.this, R.drawable.hint_net_error, "没有查询到消耗量数据", new

                        c_2.b() {
                            @Override
                            public void a() {
                                loadDetail();
                            }
                        });
            }
        } else if (!event.isExceptionHandled) {

            String msg;
            // For code 1001 the server message is used, unless it is null or empty, in which case
            // a fixed permission message is shown; any other code uses `getErrMsg()`.
            if (event.errCode == 1001) {
                msg = event.errMsg == null || event.errMsg.isEmpty() ? "无\"查看消耗量\"功能使用权限，请联系企业管理员" : event
                        .errMsg;
            } else {
                msg = event.getErrMsg();
            }
            // One branch clears the second and third button icons and shows a full hint with a
            // retry to `loadDetail`; the other only toasts, leaving the displayed content
            // untouched.
            if (adapter.g().isEmpty()) {
                topBar.setSecondBtnUI(-1);
                topBar.setThirdBtnUI(-1);
                adapter.a(this, R.drawable.hint_net_error, msg, new c_2
                        .b() {
                    @Override
                    public void a() {
                        loadDetail();
                    }
                });
            } else {
                showToast(msg);
            }


        }
    }

    /**
     * Does nothing when no consumption was passed in; otherwise the busy indicator stays up until
     * the operation event handler dismisses it.
     */
    public void loadOperateRecord() {
        if (consumptionInfo != null) {
            startJobWithBusyIndicator(new GetConsumptionOperationJob(consumptionInfo.id), "正在加载...");
        }
    }

    /**
     * The busy indicator is dismissed for every outcome. An empty or null record list only toasts
     * and does not open the drawer. `reopenDrawerOnFail` is reset at the end regardless of
     * outcome, so one request is honoured at most once.
     */
    public void onEventMainThread(GetConsumptionOperationEvent event) {
        dismissBusyIndicator();
        if (event.isSucc) {
            if (event.consumpOperationInfoList == null || event.consumpOperationInfoList.isEmpty()) {
                showToast("未查询到此条消耗量的操作记录");
            } else {
                showOperateRecord(event.consumpOperationInfoList);
            }

        }else{
            if (!event.isExceptionHandled) {
                showToast(event.errCode == 1001  ? (event.errMsg == null || event.errMsg.isEmpty() ? "无\"查看消耗量\"功能使用权限，请联系企业管理员" : event
                        .errMsg) : event.getErrMsg());
            }

            // 获取失败时按需打开侧滑框
            if (reopenDrawerOnFail && drawerLayout != null && rightMenuFrame != null) {
                drawerLayout.openDrawer(rightMenuFrame);
            }
        }
        reopenDrawerOnFail = false;
    }

    /**
     * Each attachment becomes an item of type 2 carrying a preview-enabled `BvDocInfo`; the name,
     * size and uuid are copied, and the extension is derived from the file name.
     */
    private void showAttachments(ArrayList<ConsumptionAttachmentVo> attachments) {
        List<Attachments.AttachmentItem> items = new ArrayList<>();
        for (ConsumptionAttachmentVo attachment : attachments) {
            Attachments.AttachmentItem item = new Attachments.AttachmentItem();
            item.name = attachment.name;
            item.size = attachment.size;
            item.type = 2;
            AddAttachBaseAdapter.BvDocInfo docInfo = new AddAttachBaseAdapter.BvDocInfo();
            docInfo.fileuuid = attachment.uuid;
            docInfo.filename = attachment.name;
            docInfo.extension = FileUtil.getFileExtension(attachment.name);
            docInfo.filesize = attachment.size;
            docInfo.isPreview = true;
            item.data = docInfo;

            items.add(item);
        }

        // The list is replaced rather than appended, so a refresh does not duplicate earlier
        // attachments.
        attachmentView.replaceAttachments(items);
        if (adapter.i() == 0) {
            adapter.d(footerView);
        }
    }

    // 获取工程信息回调
    public void onEventMainThread(GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult result) {
        // Project fields are filled in only when both `projInfo` and the model info are present;
        // otherwise nothing is opened. The pending action then resumes: relation navigation when
        // `editingView` is set, otherwise the edit screen.
        dismissBusyIndicator();
        if (result.isSucc && result.projectCoInfo != null) {
            if (projInfo != null && result.projectCoInfo.modelInfo != null) {
                projInfo.modelUuid = result.projectCoInfo.modelInfo.fileUUID;
                // Storing the type as a string makes the third button's empty check pass on later
                // clicks, so the edit screen opens without another fetch.
                projInfo.projType = String.valueOf(result.projectCoInfo.projType);
                projInfo.subType = result.projectCoInfo.subType;
                projInfo.productId = result.projectCoInfo.productId;
                projInfo.title = AppHelper.appendProjectSuffix(result.projectCoInfo
                        .projName, result.projectCoInfo.projModle);

                if (editingView != null) {
                    editingView.navigateToRelation();
                } else {
                    ConsumptionEditActivity.start(this, projInfo, consumptionDetail, consumptionInfo);
                }
            }
        } else {
            if (!result.isExceptionHandled) {
                showToast(result.getErrMsg());
            }
        }

        // Cleared for every outcome, including failures, so a stale item never receives a later
        // navigation.
        editingView = null;
    }

    /**
     * 跳转到消耗量详情
     *
     * @param projInfo    工程信息
     * @param deptInfo    部门信息
     * @param consumeInfo 消耗量信息
     */
    public static void start(Activity activity, CreateCollaborationEvent.ProjInfo projInfo,
                             CompInfo.CompItem deptInfo, ConsumptionDynamicInfo consumeInfo) {
        // Any of the three arguments may be null; passing `deptInfo` switches the screen into
        // department mode, where the project is rebuilt from the detail.
        Intent intent = new Intent(activity, ConsumptionDetailActivity.class);
        intent.putExtra(ARG_PROJ_INFO, projInfo);
        intent.putExtra(ARG_DEPT_INFO, deptInfo);
        intent.putExtra(ARG_CONSUME_INFO, consumeInfo);
        activity.startActivity(intent);
    }

    private void collectLog(String function) {
        // Logs -1 as the project id while `projInfo` is still null, for example before a
        // department-mode detail has loaded.
        ConsumptionLogGroup.getInstance().logConsumptionView(null, projInfo == null ? -1 : projInfo.ppid, function);
    }
}
