/*
 * Shows an approval process form as a list of items and handles its department, priority,
 * relation, text and recording entries. onItemClick records the clicked position, and for relation
 * items the item itself; chooser results come back through handleActivityResult or onRelateResult,
 * which act on that recorded position. Opening a project or component relation may first queue a
 * project lookup job on a private EventBus, whose result arrives in onEventMainThread. Opening a
 * drawing may first download it through the shared ProjDocDownloadMgr, whose observer callbacks
 * finish the job. getAddLocalParam and getUpdateLocalParam turn the items into request parameters,
 * and isBlank and isUnchanged compare them.
 */
package com.selroria.libco.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.g;
import com.selroria.libco.R;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.libco.ui.adapter.ProcessRelationAdapter;
import com.selroria.libco.ui.activity.ChooseProcessElementActivity;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.module.service.IDrawingService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.commondata.CompTypeBean;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.IProjDocDownloadObserver;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.activity.ChooseDeptActivity;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.rich.RichItems;
import com.selroria.mylubancommon.ui.view.rich.RichRecyclerView;
import com.selroria.mylubancommon.util.ProjDocUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the download observer so that a drawing fetched on demand can be opened once its own
 * task reports success. The view registers with its private bus when it is built, and drops both
 * the bus and the download manager when it leaves the window.
 */
public class AddEditProcessRecyclerView extends RichRecyclerView implements IProjDocDownloadObserver {

    /**
     * Position of the last click. handleActivityResult and onRelateResult use it to pick the item
     * their result applies to, so a second click before a result returns changes which item
     * receives that result.
     */
    private int clickedPosition;

    /**
     * Relation item from the last click that took the navigate branch. onEventMainThread and
     * onSuccess read its bindType, coBinds, dwgBind and ppid after their asynchronous step
     * finishes, so it must be set before a lookup or download starts.
     */
    private RichItems.RelationItem pendingItem;

    /**
     * Set only when a different department is chosen in handleActivityResult. getDeptId falls back
     * to the branch config id while it is empty, but buildProjDocAttr copies the field as it
     * stands.
     */
    private String deptId;

    /**
     * Passed to openDwgFromProcess from both handleDwgBind and onSuccess; it stays null until
     * setProcessId is called.
     */
    private String processId;

    /**
     * Filled by the first successful lookup in onEventMainThread and kept for the life of the
     * view. Once it is set, project and component relations open directly without a new job,
     * whatever ppid a later click carries.
     */
    private GetProjectInfoByPpidEvent.ProjectCoInfo projectInfo;

    //按title索引的item
    private Map<String, c> itemsByTitle = new HashMap<>();

    /**
     * A bus built for this view rather than the default one, so only jobs handed it through
     * setEventBus deliver their GetProjectInfoByPpidResult to onEventMainThread here.
     */
    private EventBus eventBus = EventBus.builder().build();

    public AddEditProcessRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public AddEditProcessRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Registration happens only here and is paired with the unregister in onDetachedFromWindow;
     * the view subscribes to the bus through onEventMainThread.
     */
    public AddEditProcessRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        eventBus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both subscriptions are removed here, so neither the bus nor the shared download manager
        // keeps calling a view that has left the window.
        super.onDetachedFromWindow();
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        ProjDocDownloadMgr.Instance().removeObserver(this);
    }

    /**
     * Indexes every RichItem by its title before the adapter is built, so getAddLocalParam and
     * getUpdateLocalParam can reach the approval content item without a loop. If two items share a
     * title, the later one replaces the earlier one in the map.
     */
    @Override
    protected g createAdapter(List<c> items) {
        for (c item : items) {
            if (item instanceof RichItems.RichItem) {
                itemsByTitle.put(((RichItems.RichItem) item).title, item);
            }
        }
        return new ProcessRelationAdapter(items, buildItemLayouts(items));
    }

    @Override
    protected void onItemClick(final c item, final int position) {
        super.onItemClick(item, position);
        // Stored before any branch runs, so a result that comes back later is applied to this
        // position.
        clickedPosition = position;

        // Select items open a chooser only when editable, and the class of their current value
        // decides which one. The request codes passed here must match the cases in
        // handleActivityResult.
        if (item instanceof RichItems.SelectListItem) {
            if (((RichItems.SelectListItem) item).editable && ((RichItems.SelectListItem) item).value instanceof CompInfo.CompItem) {  //部门
                ChooseDeptActivity.start((MyLubanBaseActivity) context, 10);
            } else if (((RichItems.SelectListItem) item).editable && ((RichItems.SelectListItem) item).value instanceof ProcessEntity.ProcessPriority) {    //优先级
                ChooseProcessElementActivity.start((Activity) context, 2, 13);
            }
        } else if (item instanceof RichItems.RelationItem) {
            if (((RichItems.RelationItem) item).editable) {
                // bindType holds the relation type. 0 means none, 1 a project, 2 components, 3
                // component types and 4 a dwg drawing. onRelateResult writes the chosen type back
                // into it.
                if (((RichItems.RelationItem) item).bindType == 0) {  //没项目关联 新增关联 弹提示框

                    // The array is read once so the clicked index maps back to its label. The
                    // switch then matches on the label text, so a label outside the three cases
                    // does nothing.
                    final String[] connectModelTypes = getResources().getStringArray(R.array.connect_model_types);
                    new AlertDialog.Builder(context).setItems(R.array.connect_model_types, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IBimService bimService = ServiceLocator.getBimService();
                            if (bimService != null) {
                                switch (connectModelTypes[which]) {
                                    case "与工程相关":
                                        // Each menu entry passes its relation type together with
                                        // the item's value, which applyDeptAndClearBinds sets to
                                        // the department id. The selector's answer later reaches
                                        // onRelateResult.
                                        bimService.openSelectProject(1, 6, ((RichItems.RelationItem) item).value);
                                        break;
                                    case "与构件相关":
                                        bimService.openSelectProject(2, 6, ((RichItems.RelationItem) item).value);
                                        break;
                                    case "与构件类型相关":
                                        bimService.openSelectProject(3, 6, ((RichItems.RelationItem) item).value);
                                        break;
                                }
                            }
                        }
                    }).show().setCanceledOnTouchOutside(true);

                }
            } else {  //跳转
                // Saved before any asynchronous branch so that the event handler and the download
                // callbacks know which relation started them.
                pendingItem = ((RichItems.RelationItem) item);
                IBimService bimService = ServiceLocator.getBimService();
                // A drawing relation needs dwgBind, and any other type needs at least one CoBind,
                // because cases 1 and 2 read coBinds.get(0). Missing data ends the click with a
                // toast, and a null bimService ends it without one.
                if (((RichItems.RelationItem) item).bindType == 4 && ((RichItems.RelationItem) item).dwgBind == null) {
                    Toast.makeText(context, "dwg图纸文件不存在或已删除！", Toast.LENGTH_SHORT).show();
                } else if ((((RichItems.RelationItem) item).bindType != 4) && (((RichItems.RelationItem) item).coBinds == null || ((RichItems.RelationItem) item).coBinds.isEmpty())) {
                    Toast.makeText(context, "工程不存在或已删除！", Toast.LENGTH_SHORT).show();
                } else if (bimService != null) {
                    switch (((RichItems.RelationItem) item).bindType) {
                        case 1:
                            // Without cached project info, a lookup job for the first bind's ppid
                            // is queued on the private bus and a busy indicator is shown;
                            // onEventMainThread then opens the navigation. With info cached, it
                            // opens at once.
                            CollaborationEntity.CoBind coBind = ((RichItems.RelationItem) item).coBinds.get(0);
                            if (projectInfo == null) {
                                ParamJob getProjectInfoByPpid = bimService.createProjectInfoByPpidJob(coBind.ppid);
                                getProjectInfoByPpid.setEventBus(eventBus);
                                AppContext.getJobManager().addJobInBackground(getProjectInfoByPpid);
                                ((LbBaseActivity) context).showBusyIndicator("正在获取工程信息...");
                            } else {
                                bimService.openProjNavigationFromCo(projectInfo);
                            }
                            break;
                        case 2:
                            // Same lookup as case 1. With info cached, the graph opens at the
                            // first bind's floor, with every bind's handle converted by toNValues.
                            CollaborationEntity.CoBind binds = ((RichItems.RelationItem) item).coBinds.get(0);
                            if (projectInfo == null) {
                                ParamJob getProjectInfoByPpid = bimService.createProjectInfoByPpidJob(binds.ppid);
                                getProjectInfoByPpid.setEventBus(eventBus);
                                AppContext.getJobManager().addJobInBackground(getProjectInfoByPpid);
                                ((LbBaseActivity) context).showBusyIndicator("正在获取工程信息...");
                            } else {
                                bimService.openSgdGraphFromCo(projectInfo, binds.floor, toNValues(((RichItems.RelationItem) item).coBinds));
                            }
                            break;
                        case 3:
                            // Needs no project lookup: the binds are turned into a floor-rooted
                            // type tree by buildCompTypes and passed to the type chooser.
                            bimService.openChooseCompType(buildCompTypes(((RichItems.RelationItem) item).coBinds));
                            break;
                        case 4:
                            handleDwgBind(((RichItems.RelationItem) item).dwgBind, ((RichItems.RelationItem) item).ppid);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Opens the drawing at once when its file is already local. Otherwise the view registers as a
     * download observer, remembers the doc id for onSuccess, and shows a progress dialog while it
     * starts, joins or restarts the download. Opening then happens in onSuccess.
     */
    private void handleDwgBind(CollaborationEntity.DwgBind dwgBind, int ppid) {
        if (dwgBind == null) {
            Toast.makeText(context, "dwg图纸文件不存在或已删除！", Toast.LENGTH_SHORT).show();
        } else {
            DwgFile dwgFile = new DwgFile();
            dwgFile.docId = dwgBind.drawingId;
            dwgFile.docName = dwgBind.drawingName;
            dwgFile.uuid = dwgBind.drawingUuid;
            dwgFile.ppid = ppid;

            DownloadRecord.PROJ_DOC_STATUS status = ProjDocUtils.getDocStatusChecked(1,
                    dwgBind.drawingId, dwgBind.drawingUuid);
            if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
                IDrawingService drawingService = ServiceLocator.getDrawingService();
                if (drawingService != null) {
                    drawingService.openDwgFromProcess(dwgFile, processId, dwgBind.xaxis, dwgBind.yaxis, dwgBind.zaxis, true);
                }
            } else {
                // The observer is added and pendingDocId is set before the download starts or
                // restarts, so onSuccess can tell this drawing's task from other tasks in the
                // shared manager.
                ProjDocDownloadMgr.Instance().addObserver(this);
                pendingDocId = dwgBind.drawingId;
                if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD) {
                    String taskId = ProjDocDownloadMgr.Instance().startDownload(buildProjDocAttr(
                            dwgFile));
                    // No dialog is shown when startDownload returns a null or empty task id. The
                    // dialog is indeterminate and cannot be cancelled, so only a callback closes
                    // it.
                    if (taskId != null && !taskId.isEmpty()) {
                        progressDialog = ProgressDialog.show(context, "", "下载中", true, false);
                    }
                } else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
                    // The download is already running, so the view only waits for it and shows the
                    // same dialog.
                    progressDialog = ProgressDialog.show(context, "", "下载中", true, false);
                } else if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD
                        || status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
                    // The existing record is found by doc id so that the same task is restarted
                    // instead of starting a new one.
                    DownloadRecord.ProjDocDownloadItem item = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(dwgFile.docId);
                    ProjDocDownloadMgr.Instance().restartDownload(item.taskId);
                    progressDialog = ProgressDialog.show(context, "", "下载中", true, false);
                }
            }
        }
    }

    /**
     * Describes the drawing for the download manager, using fixed file type, doc type and
     * extension values. When FileUtil reports an extension, the name passes through
     * getFileNameWithoutExtension before it is stored, since FileExt already holds the extension.
     */
    public DownloadRecord.ProjDocAttr buildProjDocAttr(DwgFile dwgFile) {
        DownloadRecord.ProjDocAttr projDocAttr = new DownloadRecord.ProjDocAttr();
        projDocAttr.fileType = 1;
        projDocAttr.DocType = 4L;
        projDocAttr.FileExt = "dwg";
        // Reads the field directly, so it is null until a different department has been chosen,
        // unlike getDeptId, which falls back to the branch config id.
        projDocAttr.deptId = deptId;
        projDocAttr.DocID = dwgFile.docId;
        String docName = dwgFile.docName;
        if (FileUtil.getFileExtension(docName) != null) {
            docName = FileUtil.getFileNameWithoutExtension(docName);
        }
        projDocAttr.FileName = docName;
        projDocAttr.FileUUID = dwgFile.uuid;
        // The int ppid is widened to the long that ProjID holds.
        projDocAttr.ProjID = (long) dwgFile.ppid;
        return projDocAttr;
    }

    /**
     * Applies the relation chosen in the BIM selector to the item at clickedPosition. A missing
     * relateType gives 0, which returns the item to the no-relation state, and coBinds is replaced
     * whole, becoming null if the extra is absent. A null intent changes nothing.
     */
    public void onRelateResult(Intent data) {
        if (data != null) {
            c item = (c) adapter.c(clickedPosition);
            if (item instanceof RichItems.RelationItem) {
                ((RichItems.RelationItem) item).bindType = data.getIntExtra("relateType", 0);
                ((RichItems.RelationItem) item).coBinds = (ArrayList<CollaborationEntity.CoBind>) data.getSerializableExtra("coBinds");
                adapter.notifyItemChanged(clickedPosition);
            }
        }
    }

    /**
     * Routes chooser results by request code, the same codes onItemClick passes. A null intent is
     * ignored, and each case also checks the result code and that the item at clickedPosition
     * still holds a value of the expected class before touching it.
     */
    public void handleActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
        if (data != null) {
            c item = (c) adapter.c(clickedPosition);
            switch (requestCode) {
                case 10:
                    // A department choice with the same id as the current one changes nothing. A
                    // new department first resets every relation item through
                    // applyDeptAndClearBinds, then stores the new value and deptId.
                    if (resultCode == 10 && (item instanceof RichItems.SelectListItem) && ((RichItems.SelectListItem) item).value instanceof CompInfo.CompItem) {
                        CompInfo.CompItem deptItem = (CompInfo.CompItem) data
                                .getSerializableExtra("ChooseDeptActivity.deptInfo");
                        if (deptItem != null && !deptItem.id.equals(((CompInfo.CompItem) ((RichItems.SelectListItem) item).value).id)) {
                            applyDeptAndClearBinds(deptItem.id);
                            ((RichItems.SelectListItem) item).value = deptItem;
                            adapter.notifyItemChanged(clickedPosition);
                            deptId = deptItem.id;
                        }
                    }
                    break;
                case 13:
                    // -1 is Activity.RESULT_OK; the priority value is replaced with whatever the
                    // extra holds.
                    if (resultCode == -1 && (item instanceof RichItems.SelectListItem) && ((RichItems.SelectListItem) item).value instanceof ProcessEntity.ProcessPriority) {
                        ((RichItems.SelectListItem) item).value = data.getSerializableExtra("ChooseProcessPriorityFragment.processPriority");
                        adapter.notifyItemChanged(clickedPosition);
                    }
                    break;
            }
        }
    }

    /**
     * Needed before a drawing is opened, because both paths pass processId to openDwgFromProcess.
     */
    public void setProcessId(String processId) {
        this.processId = processId;
    }

    /**
     * The form counts as blank when there is no approval text or remark, no relation (bindType 0)
     * and no recording. A view without an adapter also counts as blank.
     */
    public boolean isBlank() {
        // The first non-empty field found returns false at once. Other item types, and text items
        // with other titles, do not affect the result.
        if (adapter != null) {
            List items = adapter.g();
            for (Object item : items) {
                if (item instanceof RichItems.MultipleTextItem) {
                    if ("审批内容".equals(((RichItems.MultipleTextItem) item).title)
                            && !TextUtils.isEmpty(((RichItems.MultipleTextItem) item).value)) {
                        return false;
                    } else if ("备注".equals(((RichItems.MultipleTextItem) item).title)
                            && !TextUtils.isEmpty(((RichItems.MultipleTextItem) item).value)) {
                        return false;
                    }
                } else if (item instanceof RichItems.RelationItem) {
                    if (((RichItems.RelationItem) item).bindType != 0) {
                        return false;
                    }
                } else if (item instanceof RichItems.RecordItem) {
                    if (((RichItems.RecordItem) item).entity != null) {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Compares the items with the stored process values. A null adapter or null localParam counts
     * as unchanged, and the first difference found returns false.
     */
    public boolean isUnchanged(ProcessEntity.UpdateProcessLocalParam localParam) {
        if (adapter != null && localParam != null) {
            List items = adapter.g();
            for (Object item : items) {
                if (item instanceof RichItems.MultipleTextItem) {
                    if ("审批内容".equals(((RichItems.MultipleTextItem) item).title)) {
                        // Null text on either side is replaced by an empty string and written back
                        // into both the item and localParam, so null and an empty string compare
                        // equal, and later reads see the empty string.
                        if (((RichItems.MultipleTextItem) item).value == null) {
                            ((RichItems.MultipleTextItem) item).value = "";
                        }
                        if (localParam.content == null) {
                            localParam.content = "";
                        }
                        if (!localParam.content.equals(((RichItems.MultipleTextItem) item).value)) {
                            return false;
                        }
                    } else if ("备注".equals(((RichItems.MultipleTextItem) item).title)) {
                        if (((RichItems.MultipleTextItem) item).value == null) {
                            ((RichItems.MultipleTextItem) item).value = "";
                        }
                        if (localParam.remarks == null) {
                            localParam.remarks = "";
                        }
                        if (!localParam.remarks.equals(((RichItems.MultipleTextItem) item).value)) {
                            return false;
                        }
                    }
                } else if (item instanceof RichItems.RelationItem) {
                    // A relation matches only when bindType is equal and isSameBinds accepts the
                    // two bind lists.
                    if (((RichItems.RelationItem) item).bindType != localParam.bindType) {
                        return false;
                    }
                    if (!isSameBinds(((RichItems.RelationItem) item).coBinds, localParam.projBinds)) {
                        return false;
                    }
                } else if (item instanceof RichItems.RecordItem) {
                    // A recording matches when both sides lack one, or when both have one and the
                    // item's file path contains the stored speech uuid. A recording whose path is
                    // empty counts as matching once both sides have one.
                    if (localParam.speech == null && ((RichItems.RecordItem) item).entity != null) {
                        return false;
                    }
                    if (localParam.speech != null && ((RichItems.RecordItem) item).entity == null) {
                        return false;
                    }
                    if (localParam.speech != null && ((RichItems.RecordItem) item).entity != null && !TextUtils.isEmpty(((RichItems.RecordItem) item).entity.filePath)) {
                        if (!((RichItems.RecordItem) item).entity.filePath.contains(localParam.speech.uuid)) {
                            return false;
                        }
                    }
                } else if (item instanceof RichItems.SelectListItem) {
                    // Only the priority select item is compared, by priorityId; the department
                    // item is not checked here.
                    if (((RichItems.SelectListItem) item).value instanceof ProcessEntity.ProcessPriority) {
                        if (!localParam.priority.priorityId.equals(((ProcessEntity.ProcessPriority) ((RichItems.SelectListItem) item).value).priorityId)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Both null counts as equal, and one null or a size difference counts as different. Otherwise
     * binds are compared in order, and only the fields that are non-null in the first list are
     * checked, so a null field there matches any value. Example: a first bind with floor null and
     * a second with floor F1 still match if all other non-null fields are equal.
     */
    private boolean isSameBinds(ArrayList<CollaborationEntity.CoBind> coBinds1, ArrayList<CollaborationEntity.CoBind> coBinds2) {
        boolean result = false;
        if (coBinds1 == null && coBinds2 == null) {
            return true;
        } else if (coBinds1 != null && coBinds2 != null && coBinds1.size() == coBinds2.size()) {
            for (int i = 0; i < coBinds1.size(); i++) {
                CollaborationEntity.CoBind coBind1 = coBinds1.get(i);
                CollaborationEntity.CoBind coBind2 = coBinds2.get(i);
                if (coBind1.ppid != null && !coBind1.ppid.equals(coBind2.ppid)
                        || coBind1.projType != null && !coBind1.projType.equals(coBind2.projType)
                        || coBind1.floor != null && !coBind1.floor.equals(coBind2.floor)
                        || coBind1.compClass != null && !coBind1.compClass.equals(coBind2.compClass)
                        || coBind1.subClass != null && !coBind1.subClass.equals(coBind2.subClass)
                        || coBind1.spec != null && !coBind1.spec.equals(coBind2.spec)
                        || coBind1.handle != null && !coBind1.handle.equals(coBind2.handle)
                        || coBind1.attrname != null && !coBind1.attrname.equals(coBind2.attrname)) {
                    return result;
                }
            }
            return true;
        } else {
            return result;
        }
    }

    /**
     * Falls back to the branch config id while no department has been chosen in this view.
     */
    public String getDeptId() {
        return TextUtils.isEmpty(deptId) ? BranchCache.getInstance().getConfig().id : deptId;
    }

    /**
     * Shows a toast and returns null when the approval content item holds only whitespace.
     * Otherwise it builds a new add parameter from every item. The relation's coBinds list is
     * assigned, not copied, so later changes to the item's list show up in the parameter.
     */
    public ProcessEntity.AddProcessLocalParam getAddLocalParam() {
        ProcessEntity.AddProcessLocalParam localParam = null;
        c item = itemsByTitle.get("审批内容");
        // Trimming here rejects content made only of spaces, while getUpdateLocalParam checks
        // without trimming.
        if (item instanceof RichItems.MultipleTextItem && TextUtils.isEmpty(((RichItems.MultipleTextItem) item).value.trim())) {
            Toast.makeText(context, "审批内容不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            localParam = new ProcessEntity.AddProcessLocalParam();
            localParam.deptId = getDeptId();
            List items = adapter.g();
            for (Object o : items) {
                if (o instanceof RichItems.SelectListItem) {
                    if (((RichItems.SelectListItem) o).value instanceof ProcessEntity.ProcessPriority) {
                        localParam.priorityId = ((ProcessEntity.ProcessPriority) ((RichItems.SelectListItem) o).value).priorityId;
                    }
                } else if (o instanceof RichItems.RelationItem) {
                    localParam.bindType = ((RichItems.RelationItem) o).bindType;
                    localParam.projBinds = ((RichItems.RelationItem) o).coBinds;
                    if (localParam.projBinds != null && !localParam.projBinds.isEmpty()) {
                        // ppid comes from the first bind when there is one.
                        localParam.ppid = localParam.projBinds.get(0).ppid;
                    }
                    if (((RichItems.RelationItem) o).dwgBind != null) {
                        localParam.drawingBind = new ProcessEntity.ApprovalDrawingBindVo();
                        // This comes after the projBinds branch, so a drawing bind overwrites ppid
                        // with the relation's ppid.
                        localParam.ppid = ((RichItems.RelationItem) o).ppid;
                        localParam.drawingBind.drawingId = ((RichItems.RelationItem) o).dwgBind.drawingId;
                        localParam.drawingBind.xaxis = ((RichItems.RelationItem) o).dwgBind.xaxis;
                        localParam.drawingBind.yaxis = ((RichItems.RelationItem) o).dwgBind.yaxis;
                        localParam.drawingBind.zaxis = ((RichItems.RelationItem) o).dwgBind.zaxis;
                    }
                } else if (o instanceof RichItems.MultipleTextItem) {
                    if ("审批内容".equals(((RichItems.MultipleTextItem) o).title)) {
                        localParam.content = ((RichItems.MultipleTextItem) o).value;
                    } else if ("备注".equals(((RichItems.MultipleTextItem) o).title)) {
                        localParam.remarks = ((RichItems.MultipleTextItem) o).value;
                    }
                } else if (o instanceof RichItems.RecordItem && ((RichItems.RecordItem) o).entity != null) {
                    ProcessEntity.SpeechLocal speechLocal = new ProcessEntity.SpeechLocal();
                    speechLocal.localPath = ((RichItems.RecordItem) o).entity.filePath;
                    // The recording length is narrowed to int for the parameter.
                    speechLocal.duration = ((int) ((RichItems.RecordItem) o).entity.duration);
                    localParam.speech = speechLocal;
                }
            }
        }
        return localParam;
    }

    /**
     * Works like getAddLocalParam, but sets no department and no drawing bind, and splits the
     * recording into speechLocal and speech. It returns null after a toast when the approval
     * content is empty, though content of only spaces passes here.
     */
    public ProcessEntity.UpdateProcessLocalParam getUpdateLocalParam() {
        ProcessEntity.UpdateProcessLocalParam localParam = null;
        c item = itemsByTitle.get("审批内容");
        if (item instanceof RichItems.MultipleTextItem && TextUtils.isEmpty(((RichItems.MultipleTextItem) item).value)) {
            Toast.makeText(context, "审批内容不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            localParam = new ProcessEntity.UpdateProcessLocalParam();
            List items = adapter.g();
            for (Object o : items) {
                if (o instanceof RichItems.SelectListItem) {
                    if (((RichItems.SelectListItem) o).value instanceof ProcessEntity.ProcessPriority) {
                        localParam.priorityId = ((ProcessEntity.ProcessPriority) ((RichItems.SelectListItem) o).value).priorityId;
                    }
                } else if (o instanceof RichItems.RelationItem) {
                    localParam.bindType = ((RichItems.RelationItem) o).bindType;
                    localParam.projBinds = ((RichItems.RelationItem) o).coBinds;
                    if (localParam.projBinds != null && !localParam.projBinds.isEmpty()) {
                        localParam.ppid = localParam.projBinds.get(0).ppid;
                    }
                } else if (o instanceof RichItems.MultipleTextItem) {
                    if ("审批内容".equals(((RichItems.MultipleTextItem) o).title)) {
                        localParam.content = ((RichItems.MultipleTextItem) o).value;
                    } else if ("备注".equals(((RichItems.MultipleTextItem) o).title)) {
                        localParam.remarks = ((RichItems.MultipleTextItem) o).value;
                    }
                } else if (o instanceof RichItems.RecordItem) {
                    if (((RichItems.RecordItem) o).entity != null) {
                        ProcessEntity.SpeechLocal speechLocal = new ProcessEntity.SpeechLocal();
                        speechLocal.localPath = ((RichItems.RecordItem) o).entity.filePath;
                        speechLocal.duration = ((int) ((RichItems.RecordItem) o).entity.duration);
                        // speechLocal is null when recordId is non-empty and appears in the file
                        // path, and holds the local file otherwise. Example: recordId abc with a
                        // path ending abc.amr gives null, and a path without abc gives the
                        // SpeechLocal.
                        localParam.speechLocal = !TextUtils.isEmpty(((RichItems.RecordItem) o).recordId) && speechLocal.localPath.contains(((RichItems.RecordItem) o).recordId) ?
                                null : speechLocal;
                        // speech comes from the item's tag cast to ProcessSpeech, independent of
                        // whether speechLocal was set.
                        localParam.speech = (ProcessEntity.ProcessSpeech) ((RichItems.RecordItem) o).tag;
                    } else {
                        // No recording item entity clears speech, so an update without a recording
                        // sends none.
                        localParam.speech = null;
                    }
                }
            }
        }
        return localParam;
    }

    public void refreshItems() {
        // Acts only when the adapter is a ProcessRelationAdapter.
        if (adapter instanceof ProcessRelationAdapter) {
            ((ProcessRelationAdapter) adapter).releaseRecord();
        }
    }

    /**
     * value carries the department id that startRelateModel receives. bindType 0 returns each
     * relation row to the no-relation state.
     */
    private void applyDeptAndClearBinds(String deptId) {
        List items = adapter.g();
        for (Object o : items) {
            if (o instanceof RichItems.RelationItem) {
                ((RichItems.RelationItem) o).value = deptId;
                ((RichItems.RelationItem) o).bindType = 0;
                ((RichItems.RelationItem) o).coBinds = null;
                // Each item's position is found with indexOf before its change is announced, which
                // scans the list again for every relation item.
                adapter.notifyItemChanged(adapter.g().indexOf(o));
            }
        }
    }

    /**
     * Named for greenrobot EventBus main-thread delivery, so it runs on the UI thread after the
     * lookup job posts to the private bus. The busy indicator shown in onItemClick is always
     * dismissed first. projectInfo is cached only when the result has model info, and the view
     * then opens according to pendingItem's bindType 1 or 2. A failure shows a toast unless the
     * job marked its exception as handled.
     */
    public void onEventMainThread(GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult result) {
        ((LbBaseActivity) context).dismissBusyIndicator();
        if (result.isSucc && result.projectCoInfo != null && result.projectCoInfo.modelInfo != null) {
            projectInfo = result.projectCoInfo;

            IBimService bimService = ServiceLocator.getBimService();
            if (bimService != null) {
                if (pendingItem.bindType == 1) {
                    bimService.openProjNavigationFromCo(projectInfo);
                } else if (pendingItem.bindType == 2) {
                    bimService.openSgdGraphFromCo(projectInfo, pendingItem.coBinds.get(0).floor, toNValues(pendingItem.coBinds));
                }
            }
        } else if (!result.isExceptionHandled) {
            Toast.makeText(context, "反查工程失败", Toast.LENGTH_LONG).show();
        }
    }

    //按楼层、专业、构件大类、小类逐级生成类型树，父节点为之前最近的同名节点
    private List<CompTypeBean> buildCompTypes(List<CollaborationEntity.CoBind> bindList) {
        // Binds with a spec give the chain floor, spec, compClass, subClass; binds without a spec
        // give floor, compClass, subClass, skipping null levels. A level is added only when its
        // name differs from the previous bind's, and a change clears the names below it. Example:
        // binds (F1,S,A,x) and (F1,S,A,y) give F1 id 1 parent 0, S id 2 parent 1, A id 3 parent 2,
        // x id 4 parent 3, y id 5 parent 3.
        List<CompTypeBean> compTypes = new ArrayList<>();
        String preFloorName = "", preSpecName = "", preSubClassName = "", preCompClassName = "";
        // Ids start at 1, leaving 0 as the parent id of floor nodes. Each parent is found by name
        // through findCompTypeId, so it is the latest node with that name at any level.
        long compTypeId = 1;
        for (int i = 0; i < bindList.size(); i++) {
            CollaborationEntity.CoBind coBind = bindList.get(i);
            if (coBind.spec != null) {
                // A new floor clears the spec name, which forces the spec node and everything
                // under it to be added again under the new floor.
                if (!coBind.floor.equals(preFloorName)) {
                    compTypes.add(new CompTypeBean(compTypeId, 0L, coBind.floor, 4));
                    compTypeId++;
                    preFloorName = coBind.floor;
                    preSpecName = "";
                }
                if (!coBind.spec.equals(preSpecName)) {
                    compTypes.add(new CompTypeBean(compTypeId, findCompTypeId(compTypes, preFloorName), coBind.spec, 4));
                    compTypeId++;
                    preSpecName = coBind.spec;
                    preCompClassName = "";
                }
                if (!coBind.compClass.equals(preCompClassName)) {
                    compTypes.add(new CompTypeBean(compTypeId, findCompTypeId(compTypes, preSpecName), coBind.compClass, 4));
                    compTypeId++;
                    preCompClassName = coBind.compClass;
                    preSubClassName = "";
                }
                if (!coBind.subClass.equals(preSubClassName)) {
                    compTypes.add(new CompTypeBean(compTypeId, findCompTypeId(compTypes, preCompClassName), coBind.subClass, 4));
                    compTypeId++;
                    preSubClassName = coBind.subClass;
                }
            } else {
                // Without a spec, a new floor clears the component class name instead, so the
                // class is added again under the new floor.
                if (!coBind.floor.equals(preFloorName)) {
                    compTypes.add(new CompTypeBean(compTypeId, 0L, coBind.floor, 4));
                    compTypeId++;
                    preFloorName = coBind.floor;
                    preCompClassName = "";
                }
                if (coBind.compClass != null && !coBind.compClass.equals(preCompClassName)) {
                    compTypes.add(new CompTypeBean(compTypeId, findCompTypeId(compTypes, preFloorName), coBind.compClass, 4));
                    compTypeId++;
                    preCompClassName = coBind.compClass;
                    preSubClassName = "";
                }
                if (coBind.subClass != null && !coBind.subClass.equals(preSubClassName)) {
                    compTypes.add(new CompTypeBean(compTypeId, findCompTypeId(compTypes, preCompClassName), coBind.subClass, 4));
                    compTypeId++;
                    preSubClassName = coBind.subClass;
                }
            }
        }
        return compTypes;
    }

    /**
     * Scans from the end, so the most recently added node with the name wins. It returns 0 when no
     * node matches, which is the same id floor nodes use as their parent.
     */
    private long findCompTypeId(List<CompTypeBean> compTypeBeen, String typeName) {
        long typeId = 0;
        for (int i = compTypeBeen.size() - 1; i > -1; i--) {
            if (compTypeBeen.get(i).name.equals(typeName)) {
                typeId = compTypeBeen.get(i).id;
                break;
            }
        }
        return typeId;
    }

    /**
     * Builds one NValue per bind in bind order, carrying the bind's handle, with the same type
     * value on every entry.
     */
    private ArrayList<GraphDefine.NValue> toNValues(List<CollaborationEntity.CoBind> coBinds) {
        ArrayList<GraphDefine.NValue> nValues = new ArrayList<>();
        for (CollaborationEntity.CoBind coBind : coBinds) {
            GraphDefine.NValue nValue = new GraphDefine.NValue();
            nValue.rawVal = coBind.handle;
            nValue.type = 6;
            nValues.add(nValue);
        }
        return nValues;
    }

    /**
     * Created in handleDwgBind and dismissed by OnStop, onFailed or onSuccess; the reference is
     * kept after dismissal.
     */
    private ProgressDialog progressDialog;

    /**
     * Doc id of the drawing being waited for; onSuccess looks up its download record to match the
     * task id.
     */
    private String pendingDocId;

    @Override
    public void OnStart(String taskId) {

    }

    @Override
    public void onProgress(String taskId, int progress) {

    }

    /**
     * Only closes the dialog; the observer stays registered with the manager.
     */
    @Override
    public void OnStop(String taskId) {
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * Stops listening to the manager; the dialog is not closed here.
     */
    @Override
    public void OnCancle(String taskId) {
        ProjDocDownloadMgr.Instance().removeObserver(this);
    }

    /**
     * Acts on every failure the manager reports, without the task id check that onSuccess makes:
     * it stops listening and closes the dialog.
     */
    @Override
    public void onFailed(String taskId, String msg) {
        ProjDocDownloadMgr.Instance().removeObserver(this);
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(String taskId) {
        // The shared manager reports every download; only the drawing's own task counts.
        DownloadRecord.ProjDocDownloadItem own = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(pendingDocId);
        if (own == null || !TextUtils.equals(taskId, own.taskId)) {
            return;
        }
        // Once the task matches, the view stops observing and closes the dialog before opening the
        // drawing.
        ProjDocDownloadMgr.Instance().removeObserver(this);
        if(progressDialog != null){
            progressDialog.dismiss();
        }

        // Opens only while pendingItem is still a drawing relation; the DwgFile is rebuilt from it
        // the same way handleDwgBind builds one from a dwgBind.
        if (pendingItem.dwgBind != null && pendingItem.bindType == 4) {
            IDrawingService drawingService = ServiceLocator.getDrawingService();
            if (drawingService != null) {
                DwgFile dwgFile = new DwgFile();
                dwgFile.docId = pendingItem.dwgBind.drawingId;
                dwgFile.docName = pendingItem.dwgBind.drawingName;
                dwgFile.uuid = pendingItem.dwgBind.drawingUuid;
                dwgFile.ppid = pendingItem.ppid;
                drawingService.openDwgFromProcess(dwgFile, processId, pendingItem.dwgBind.xaxis, pendingItem.dwgBind.yaxis, pendingItem.dwgBind.zaxis, true);
            }
        }
    }

    @Override
    public void onDownloadCountChanged(int count) {
    }
}
