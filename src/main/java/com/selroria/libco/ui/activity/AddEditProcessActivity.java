/*
 * Shows a form that either creates a new approval process or edits an existing one; the isUpdate
 * extra, set only by startUpdate, picks the mode. bindView reads the intent extras into fields.
 * initView then builds the form rows and the attachment list for that mode, and in create mode
 * also the read-only list of process nodes. On commit, the form's local param is filled with type,
 * name and attachment data and sent as an AddProcessJob or UpdateProcessJob, and the matching
 * result event later closes the page or shows the error. bvDocInfos mirrors the document
 * attachments in attachmentView and is kept in step on add, delete and replace.
 */
package com.selroria.libco.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c.c;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libco.R;
import com.selroria.libco.job.AddProcessJob;
import com.selroria.libco.job.UpdateProcessJob;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.libco.ui.adapter.ProcessNodeAdapter;
import com.selroria.libco.ui.view.AddEditProcessRecyclerView;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.module.service.IDrawingService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.recorder.entity.RecordEntity;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.events.AddDwgCoEvent;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.helper.CompInfo.CompItem;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBAttachmentView;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;
import com.selroria.mylubancommon.ui.view.rich.RichItems.GroupNameItem;
import com.selroria.mylubancommon.ui.view.rich.RichItems.MultipleTextItem;
import com.selroria.mylubancommon.ui.view.rich.RichItems.RecordItem;
import com.selroria.mylubancommon.ui.view.rich.RichItems.RelationItem;
import com.selroria.mylubancommon.ui.view.rich.RichItems.SelectListItem;
import com.selroria.mylubancommon.util.SoftKeyboardWatcher;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 新增：工作审批
 */
public class AddEditProcessActivity extends MyLubanBaseActivity
{
    private TopBar topBar;
    private AddEditProcessRecyclerView processRecyclerView;
    private LBAttachmentView attachmentView;
    private TextView commitView;

    // 是否为编辑模式
    private boolean isUpdate;
    // 编辑模式的数据
    private ProcessEntity.UpdateProcessLocalParam updateParam;//todo 此对象的使用要谨慎
    /**
     * Documents currently attached, as BvDocInfo. They are passed to the document chooser as its
     * current selection, removed on delete, and replaced wholesale when the chooser returns.
     */
    private List<AddAttachBaseAdapter.BvDocInfo> bvDocInfos = new ArrayList<>();

    /**
     * Set only in create mode, by initCreateFields. When it is non-null the page was opened from a
     * drawing, which fixes the project, binds the relation to drawing coordinates, pre-adds its
     * photos and changes what happens after a successful create.
     */
    private AddDwgCoEvent.DwgToCoParam dwgToCoParam;


    /**
     * 开启创建模式
     */
    public static void start(Activity activity, ProcessEntity.ProcessType processType,
                              List<ProcessEntity.ProcessNode> processNodeList,
                              AddDwgCoEvent.DwgToCoParam dwgToCoParam)
    {
        // The extras below are read back in bindView, initView, initHintAndNodes and
        // initCreateFields under the same keys, so a key changed here must change there too.
        Intent intent = new Intent(activity, AddEditProcessActivity.class);
        intent.putExtra("AddEditProcessActivity.title", processType.typeName);
        intent.putExtra("AddEditProcessActivity.processType", processType);
        // The list is copied into an ArrayList because an intent extra must be Serializable and
        // the List interface is not; a null list stays null, and initHintAndNodes then hands null
        // to the node adapter.
        intent.putExtra("AddEditProcessActivity.processNodeList", (Serializable) (processNodeList == null ? null : new ArrayList<ProcessEntity.ProcessNode>(processNodeList)));

        // May be null; a null value marks an ordinary create rather than one started from a
        // drawing.
        intent.putExtra("AddEditProcessActivity.dwgToCoParam", dwgToCoParam);

        activity.startActivity(intent);
    }

    /**
     * 开启编辑模式
     *
     * @param updateParam 需要编辑的数据
     */
    public static void startUpdate(Activity activity, ProcessEntity.UpdateProcessLocalParam updateParam)
    {
        // A null param starts nothing, so the editor never opens in update mode without data to
        // edit.
        if (updateParam != null)
        {
            Intent intent = new Intent(activity, AddEditProcessActivity.class);
            intent.putExtra("AddEditProcessActivity.title", updateParam.name);
            intent.putExtra("AddEditProcessActivity.updateProcessLocalParam", updateParam);
            // This flag is the only switch into update mode; start never sets it, so
            // getBooleanExtra falls back to false there.
            intent.putExtra("AddEditProcessActivity.isUpdate", true);
            activity.startActivity(intent);
        }
    }

    @Override
    protected boolean shouldRegisterEventBus()
    {
        // Returning true asks the base activity to register for the event bus; the two
        // onEventMainThread result handlers below rely on it to receive job results.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is always consumed here, so leaving the page goes through handleBackPress and its
        // unsaved-changes check rather than finishing straight away.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Status bar colour can only be set from Lollipop on; the translucent flag is cleared and
        // bar backgrounds enabled first, or setStatusBarColor has no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            getWindow().setStatusBarColor(getResources().getColor(R.color.common_top_color));
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Guarded because the field is assigned only in bindView.
        if(processRecyclerView != null)
        {
            processRecyclerView.refreshItems();
        }
    }

    @Override
    protected void bindView()
    {
        setContentView(R.layout.activity_add_edit_process);

        // Both mode fields are read here, before initView, which branches on isUpdate and reads
        // updateParam for the edit form, the attachments and the commit. In create mode
        // updateParam stays null.
        isUpdate = getIntent().getBooleanExtra("AddEditProcessActivity.isUpdate", false);
        updateParam = (ProcessEntity.UpdateProcessLocalParam) getIntent().getSerializableExtra("AddEditProcessActivity.updateProcessLocalParam");

        topBar = (TopBar) getViewById(R.id.topbar_add_edit_process);
        processRecyclerView = (AddEditProcessRecyclerView) getViewById(R.id.rrv_add_edit_process);
        attachmentView = (LBAttachmentView) getViewById(R.id.lbav_add_edit_process);
        commitView = (TextView) getViewById(R.id.tv_commit_process);


    }

    @Override
    protected void initView()
    {
        String title = getIntent().getStringExtra("AddEditProcessActivity.title");
        topBar.init(R.drawable.topbar_back_selector, -1, -1, title, R.drawable.topbar_bg2);
        topBar.refresh();
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener()
        {
            @Override
            public void onClick()
            {
                handleBackPress();
            }
        });

        // In create mode initCreateFields must run before initCreateAttachments, because it is
        // what sets dwgToCoParam, which the attachment setup reads for drawing photos.
        if (!isUpdate)
        {
            initCreateFields();
            initCreateAttachments();
            initHintAndNodes();
        }
        else
        {
            initUpdateFields();
            initUpdateAttachments();

            // Update mode hides the process node section, and the bottom padding keeps the last
            // attachment from sitting under the commit button.
            attachmentView.setPadding(0, 0, 0, DensityUtil.dp2px(this, 56.0F));
            getViewById(R.id.llyt_process_node_header).setVisibility(View.GONE);
            getViewById(R.id.rlyt_process_node).setVisibility(View.GONE);
        }

        // The commit button is hidden while the soft keyboard is up and shown again 100 ms after
        // it hides. The listener is removed in onDestroy.
        SoftKeyboardWatcher.getInstance().register(this, new SoftKeyboardWatcher.KeyboardListener()
        {
            @Override
            public void onKeyboardShown(int keyHeight)
            {
                commitView.setVisibility(View.GONE);
            }

            @Override
            public void onKeyboardHidden(int keyHeight)
            {
                AppContext.getMainHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        commitView.setVisibility(View.VISIBLE);
                    }
                }, 100L);
            }
        });

        commitView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!isUpdate)
                {
                    // Nothing is submitted when the form returns no param.
                    ProcessEntity.AddProcessLocalParam addLocalParam = processRecyclerView.getAddLocalParam();
                    if (addLocalParam != null)
                    {
                        collectAddLog(ProjectLogService.OperationType.APPROVE_SUBMIT.getLabel());
                        ProcessEntity.ProcessType processType = (ProcessEntity.ProcessType) getIntent().getSerializableExtra("AddEditProcessActivity.processType");
                        // Falls back to the username when the real name is empty; with type
                        // "Leave" and username "u1" the process name becomes "Leave-u1".
                        String realName = TextUtils.isEmpty(SessionManager.getInstance().getRealname()) ? SessionManager.getInstance().getUsername() : SessionManager.getInstance().getRealname();
                        addLocalParam.name = processType.typeName + "-" + realName;
                        addLocalParam.approvalTypeId = processType.typeId;
                        addLocalParam.approvalTypeName = processType.typeName;
                        addLocalParam.attachmentInfos = attachmentView.getAttachment();

                        startJobWithBusyIndicator(new AddProcessJob(addLocalParam), "正在提交...");
                    }
                }
                else
                {
                    // Update mode keeps the original id and form task id. It also reuses
                    // updateParam.pictures, whose names the long-click handler may have changed in
                    // place, so those edits go out with the update.
                    ProcessEntity.UpdateProcessLocalParam updateLocalParam = processRecyclerView.getUpdateLocalParam();
                    if (updateLocalParam != null)
                    {
                        updateLocalParam.id = updateParam.id;
                        updateLocalParam.formTaskId = updateParam.formTaskId;
                        updateLocalParam.pictures = updateParam.pictures;
                        updateLocalParam.attachmentInfos = attachmentView.getAttachment();
                        startJobWithBusyIndicator(new UpdateProcessJob(updateLocalParam), "正在提交...");
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        SoftKeyboardWatcher.getInstance().unregister(this);
    }

    @Override
    protected void onNewIntent(Intent data)
    {
        super.onNewIntent(data);
        // A new intent delivered to this page is treated as the result of a relation pick and
        // handed to the form.
        processRecyclerView.onRelateResult(data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The attachment view sees every result first, whatever the request code or data.
        attachmentView.handleActivityResult(requestCode, resultCode, data);

        // Results with no data are forwarded to the form only for request codes 1 and 20. Request
        // code 3, used by the document chooser, therefore reaches handleAddedDocs only with
        // non-null data.
        if(data != null || requestCode == 1 || requestCode == 20)
        {
            processRecyclerView.handleActivityResult(requestCode, resultCode, data);

            switch(requestCode)
            {
                case 3:
                    handleAddedDocs(data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Leaves at once when nothing differs from the starting state; otherwise it asks before
     * discarding. In update mode the form and the attachments are compared with updateParam; in
     * create mode both must be empty.
     */
    private void handleBackPress()
    {
        if (isUpdate)
        {
            if (processRecyclerView.isUnchanged(updateParam) && !isAttachmentsModified())
            {
                finish();
            }
            else
            {
                new AlertDialog.Builder(this)
                        // 标题
                        .setTitle("提示")
                        // 信息
                        .setMessage("本次内容未保存，放弃并退出？")
                        .setPositiveButton("放弃", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show()
                        .setCanceledOnTouchOutside(true);
            }
        }
        else
        {
            if (processRecyclerView.isBlank() && attachmentView.getAttachmentInfoList().isEmpty())
            {
                finish();
            }
            else
            {
                new AlertDialog.Builder(this)
                        // 标题
                        .setTitle("提示")
                        // 信息
                        .setMessage("本次内容未保存，放弃并退出？")
                        .setPositiveButton("放弃", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show()
                        .setCanceledOnTouchOutside(true);
            }
        }
    }

    /**
     * Shared by both modes. It wires adding from the chooser, camera or album, previewing,
     * deleting, and renaming by long press, keeping bvDocInfos in step with the view.
     */
    private void bindAttachmentListener()
    {
        attachmentView.setOnOperateListener(new LBAttachmentView.OnOperateListener()
        {
            @Override
            public void onAddClick()
            {
                attachmentView.showItemsDialog(new LBPhotoView.DialogItemClickListener()
                {
                    @Override
                    public void onDialogItemClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case 0:
                                // 从附件选择
                                IBimService bimService = ServiceLocator.getBimService();
                                if(bimService != null)
                                {
                                    // Request code 3 returns to onActivityResult and then
                                    // handleAddedDocs. The limit is the remaining room: with a
                                    // maximum of 9 and 4 attached, at most 5 more. Passing
                                    // bvDocInfos gives the chooser the documents already attached.
                                    bimService.openChooseDoc(3,
                                            attachmentView.getMaxNum() - attachmentView.getAttachment().size(),
                                            bvDocInfos, null, processRecyclerView.getDeptId());
                                }
                                break;
                            case 1:
                                attachmentView.takePhoto();
                                break;
                            case 2:
                                attachmentView.pickFromAlbum();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            @Override
            public void onItemClick(Attachments.AttachmentItem attachmentItem, int position)
            {
                switch (attachmentItem.type)
                {
                    case 1:
                        // Photos open in the web photo preview at their index among photo-like
                        // items.
                        attachmentView.previewWebPhoto(countPhotoAttachmentsBefore(position));
                        break;
                        // 查看文档
                    case 2:
                        if(attachmentItem.data instanceof AddAttachBaseAdapter.BvDocInfo)
                        {
                            AddAttachBaseAdapter.BvDocInfo docInfo = (AddAttachBaseAdapter.BvDocInfo) attachmentItem.data;
                            // Documents of docType 8 are previewed alongside photos; every other
                            // document opens through the BIM service when it is available.
                            if(docInfo.docType == 8)
                            {
                                attachmentView.previewWebPhoto(countPhotoAttachmentsBefore(position));
                            }
                            else
                            {
                                IBimService bimService = ServiceLocator.getBimService();
                                if(bimService != null)
                                {
                                    bimService.openDocument(docInfo);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onItemDelete(Attachments.AttachmentItem attachmentItem, int position)
            {
                // The doc is also dropped from bvDocInfos so the next chooser call no longer
                // counts it as selected.
                attachmentView.removeAttachment(position);
                // 文档删除
                if(attachmentItem.type == 2 && attachmentItem.data instanceof AddAttachBaseAdapter.BvDocInfo)
                {
                    bvDocInfos.remove(attachmentItem.data);
                }
            }

            @Override
            public void onItemLongClick(Attachments.AttachmentItem attachmentItem, int position)
            {
                switch (attachmentItem.type)
                {
                    case 1: // 图片：现有的图片修改备注，现在添加的不变
                        // Only existing pictures match here: they have no local file path and
                        // carry a Pair of uuid and thumbnail uuid, as built in
                        // initUpdateAttachments. The new name is written into
                        // updateParam.pictures, which the update commit sends.
                        if (TextUtils.isEmpty(attachmentItem.filePath) && attachmentItem.data instanceof Pair)
                        {
                            for (ProcessEntity.ProcessPic pic : updateParam.pictures)
                            {
                                if (pic.uuid.equals(((Pair) attachmentItem.data).first))
                                {
                                    pic.name = attachmentItem.name;
                                    break;
                                }
                            }
                        }
                        break;
                        // 文档：都修改备注
                    case 2:
                        // Document renames are written straight onto the shared BvDocInfo, which
                        // is the same object held in bvDocInfos.
                        if(attachmentItem.data instanceof AddAttachBaseAdapter.BvDocInfo)
                        {
                            ((AddAttachBaseAdapter.BvDocInfo)attachmentItem.data).filename = attachmentItem.name;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /////////////////////////////// 附件 /////////////////////////////////

    /*
     * 创建模式下处理附件
     */
    private void initCreateAttachments()
    {
        // Binds the listener first, then adds any photos that came with a drawing annotation.
        bindAttachmentListener();

        // 来自批注的照片
        if(dwgToCoParam != null && dwgToCoParam.photoInfos != null && !dwgToCoParam.photoInfos.isEmpty())
        {
            attachmentView.addAttachments(dwgToCoParam.photoInfos);
        }
    }

    /*
     * 编辑模式下处理附件
     */
    private void initUpdateAttachments()
    {
        // Existing docs are added before existing pictures, so documents occupy the first
        // positions in the list. Each doc's BvDocInfo is also stored in bvDocInfos so the chooser
        // sees it as selected.
        bindAttachmentListener();

        List<Attachments.AttachmentItem> attachmentItems = new ArrayList<>();

        // docs
        if (updateParam.docs != null && !updateParam.docs.isEmpty())
        {
            for (ProcessEntity.ProcessDoc doc : updateParam.docs)
            {
                Attachments.AttachmentItem attachmentItem = new Attachments.AttachmentItem();
                attachmentItem.name = doc.docName;
                attachmentItem.size = doc.size;
                attachmentItem.type = 2;

                AddAttachBaseAdapter.BvDocInfo bvDocInfo = new AddAttachBaseAdapter.BvDocInfo();
                bvDocInfo.fileuuid = doc.docUuid;
                bvDocInfo.fileMd5 = doc.docMd5;
                bvDocInfo.filename = doc.docName;
                bvDocInfo.extension = doc.extension;
                bvDocInfo.filesize = doc.size;
                bvDocInfo.docType = doc.docType;
                // Each BvDocInfo is filled from the matching ProcessDoc fields, and isPreview is
                // set to true.
                bvDocInfo.isPreview = true;
                bvDocInfos.add(bvDocInfo);

                attachmentItem.data = bvDocInfo;

                attachmentItems.add(attachmentItem);
            }
        }

        // pictures
        if (updateParam.pictures != null && !updateParam.pictures.isEmpty())
        {
            for (ProcessEntity.ProcessPic pic : updateParam.pictures)
            {
                Attachments.AttachmentItem attachmentItem = new Attachments.AttachmentItem();
                attachmentItem.name = pic.name;
                attachmentItem.size = pic.size;
                attachmentItem.type = 1;
                // The uuid in Pair.first is what isAttachmentsModified and the long-click rename
                // use to match this item back to updateParam.pictures.
                attachmentItem.data = Pair.create(pic.uuid, pic.thumbnailUuid);

                attachmentItems.add(attachmentItem);
            }
        }

        attachmentView.addAttachments(attachmentItems);
    }

    /*
     * position前面的attachmentItem是图片的总个数
     */
    private int countPhotoAttachmentsBefore(int position)
    {
        // Starts at -1 so that the count ends as the zero-based index of the item at position
        // among photo-like items.
        int count = -1;

        List<Attachments.AttachmentItem> allItems = attachmentView.getAttachment();

        for (int i = 0; i <= position; ++i)
        {
            // When position is past the end nothing is counted, and the -1 becomes 0 at the
            // return.
            if(position < allItems.size())
            {
                // Photo items count, and so do doc items whose docType is 8. For [doc, photo,
                // photo] at position 2 the count goes -1, -1, 0, 1, so the preview opens the
                // second photo.
                count = allItems.get(i).type == 1 ? ++count :
                        allItems.get(i).type == 2 &&
                        ((AddAttachBaseAdapter.BvDocInfo) allItems.get(i).data).docType == 8 ? ++count :
                        count;
            }
        }

        return Math.max(0, count);
    }

    /**
     * 检查数据是否改变
     */
    private boolean isAttachmentsModified()
    {
        // 数量是否改变?
        int size = 0;
        // The original total is docs plus pictures; a null list counts as zero.
        if (updateParam.docs != null)
        {
            size += updateParam.docs.size();
        }
        if (updateParam.pictures != null)
        {
            size += updateParam.pictures.size();
        }

        // 数量不同则直接返回，否则再逐个比较
        if (size != attachmentView.getAttachmentInfoList().size())
        {
            // Any add or delete changes the count. For example, 2 docs and 1 picture originally
            // against 4 items shown is modified.
            return true;
        }
        else
        {
            for (Attachments.AttachmentItem item : attachmentView.getAttachmentInfoList())
            {
                // 存在本地文件，表示改变了
                if (!TextUtils.isEmpty(item.filePath))
                {
                    // Only newly picked local files carry a file path, so one such item means an
                    // addition even when the counts match.
                    return true;
                }
            }

            // The original uuids and names are collected so each shown item can be checked for a
            // known uuid and an unchanged name.
            List<String> uuidList = new ArrayList<>();
            Map<String, String> uuidNameMap = new HashMap<>();

            if (updateParam.docs != null)
            {
                for (ProcessEntity.ProcessDoc doc : updateParam.docs)
                {
                    uuidList.add(doc.docUuid);
                    uuidNameMap.put(doc.docUuid, doc.docName);
                }
            }

            if (updateParam.pictures != null)
            {
                for (ProcessEntity.ProcessPic pic : updateParam.pictures)
                {
                    uuidList.add(pic.uuid);
                    uuidNameMap.put(pic.uuid, pic.name);
                }
            }

            for (Attachments.AttachmentItem attachmentItem : attachmentView.getAttachmentInfoList())
            {
                switch (attachmentItem.type)
                {
                    case 1:
                        if(attachmentItem.data instanceof Pair)
                        {
                            // A picture whose uuid is not among the originals means one was
                            // swapped; a name that differs from the original means a long-press
                            // rename.
                            if (!uuidList.contains(((Pair<String, String>) attachmentItem.data).first))
                            {
                                return true;
                            }
                            if (!attachmentItem.name.equals(uuidNameMap.get(((Pair<String, String>) attachmentItem.data).first)))
                            {
                                return true;
                            }
                        }
                        else if(attachmentItem.data instanceof String)
                        {
                            if (!uuidList.contains(attachmentItem.data))
                            {
                                return true;
                            }
                            if (!attachmentItem.name.equals(uuidNameMap.get((String) attachmentItem.data)))
                            {
                                return true;
                            }
                        }

                        break;
                    case 2:
                        if (attachmentItem.data instanceof AddAttachBaseAdapter.BvDocInfo)
                        {
                            if (!uuidList.contains(((AddAttachBaseAdapter.BvDocInfo) attachmentItem.data).fileuuid))
                            {
                                return true;
                            }
                            // Doc items are matched through their BvDocInfo file uuid, which the
                            // chooser and initUpdateAttachments both set.
                            if (!attachmentItem.name.equals(uuidNameMap.get(((AddAttachBaseAdapter.BvDocInfo) attachmentItem.data).fileuuid)))
                            {
                                return true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Every item has a known uuid, the same name and no local file, and the counts are
            // equal, so the attachments are unchanged.
            return false;
        }
    }

    private void handleAddedDocs(Intent data)
    {
        // BvDocInfo去重
        List<AddAttachBaseAdapter.BvDocInfo> addedBvDocInfos = (List<AddAttachBaseAdapter.BvDocInfo>) data.getSerializableExtra("key_add_doc");

        // The chooser returns the whole selection, since it was given bvDocInfos. All doc items
        // and bvDocInfos are therefore replaced rather than appended to, which keeps a document
        // from appearing twice.
        bvDocInfos.clear();
        Iterator<Attachments.AttachmentItem> iterator = attachmentView.getAttachment().iterator();
        while(iterator.hasNext())
        {
            if(iterator.next().type == 2)
            {
                // Doc items are removed through the iterator of the list from getAttachment();
                // removing inside a for-each loop would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
        bvDocInfos.addAll(addedBvDocInfos);

        List<Attachments.AttachmentItem> addedItems = new ArrayList<>();
        // 转换BvDocInfo为AttachmentItem
        for(AddAttachBaseAdapter.BvDocInfo addedInfo: addedBvDocInfos)
        {
            Attachments.AttachmentItem addedItem = new Attachments.AttachmentItem();
            addedItem.name = addedInfo.filename;
            addedItem.size = addedInfo.filesize;
            addedItem.type = 2;
            addedItem.data = addedInfo;
            addedItems.add(addedItem);
        }

        attachmentView.addAttachments(addedItems);
        // The adapter is told to redraw, so the removed doc items disappear along with the new
        // ones being shown.
        attachmentView.getAdapter().notifyDataSetChanged();
    }


    ///////////////////////////// 创建完成数据处理 ///////////////////////////////
    public void onEventMainThread(ProcessEntity.AddProcessResult event)
    {
        // The busy indicator from startJobWithBusyIndicator is dismissed before anything else, on
        // success and on failure alike.
        dismissBusyIndicator();

        if (event.isSucc)
        {
            // 显示 toast
            Toast toast = Toast.makeText(this, "新建成功", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 260);
            toast.show();
            // List ids 0, 1 and 2 are queued in AppState for refresh so that other screens pick up
            // the new process.
            AppState.getInstance().listsToRefresh.add(0);
            AppState.getInstance().listsToRefresh.add(1);
            AppState.getInstance().listsToRefresh.add(2);

            // When created from a drawing, the drawing service takes the new process id and name
            // back to the open drawing, which closes this page.
            if(dwgToCoParam != null)
            {
                IDrawingService drawingService = ServiceLocator.getDrawingService();
                if(drawingService != null)
                {
                    drawingService.openProcessDwg(event.processId, event.processName);
                }
            }
            else
            {
                finish();
            }
        }
        else
        {
            // Errors the job has already handled are not shown a second time.
            if(!event.isExceptionHandled)
            {
                showToast(event.getErrMsg());
            }
        }
    }

    public void onEventMainThread(ProcessEntity.UpdateProcessResult event)
    {
        dismissBusyIndicator();

        if (event.isSucc)
        {
            // 显示 toast
            Toast toast = Toast.makeText(this, "编辑成功", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 260);
            toast.show();
            // Besides the lists, the detail screen is flagged for refresh because an existing
            // process changed.
            AppState.getInstance().needRefreshDetail = true;
            AppState.getInstance().listsToRefresh.add(0);
            AppState.getInstance().listsToRefresh.add(1);
            AppState.getInstance().listsToRefresh.add(2);
            // Unlike create, update always finishes the page on success.
            finish();
        }
        else
        {
            if(!event.isExceptionHandled)
            {
                showToast(event.getErrMsg());
            }
        }
    }

    ////////////////////// 流程节点列表 及 hint ///////////////////////
    /**
     * 显示隐藏的流程节点提示
     */
    private void initHintAndNodes()
    {
        final ImageView ivHint = (ImageView) getViewById(R.id.iv_hint_process);
        final TextView tvHint = (TextView) getViewById(R.id.tv_hint_process);
        ivHint.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the icon fades the hint in over 500 ms, and a delayed task fades it out
                // again 3 s later.
                tvHint.animate().alpha(1f).setDuration(500L).start();
                AppContext.getMainHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        tvHint.animate().alpha(0f).setDuration(500L).start();
                    }
                }, 3000L);
            }
        });

        // 流程节点
        ArrayList<ProcessEntity.ProcessNode> processNodeList = (ArrayList<ProcessEntity.ProcessNode>) getIntent().getSerializableExtra("AddEditProcessActivity.processNodeList");
        RecyclerView recyclerView = (RecyclerView) getViewById(R.id.rv_process_node);
        // Vertical scrolling is disabled so the node list does not scroll on its own inside the
        // page.
        recyclerView.setLayoutManager(new LinearLayoutManager(this)
        {
            @Override
            public boolean canScrollVertically()
            {
                return false;
            }
        });
        recyclerView.setAdapter(new ProcessNodeAdapter(R.layout.process_node_recycle_item, processNodeList));
    }

    /////////////////////////// 创建字段 ///////////////////////////////
    private void initCreateFields()
    {
        // Must be read before the rows and attachments are built, since both depend on it.
        dwgToCoParam = (AddDwgCoEvent.DwgToCoParam) getIntent().getSerializableExtra("AddEditProcessActivity.dwgToCoParam");

        List<c> allItems = new ArrayList<>();

        allItems.add(new GroupNameItem("项目"));
        // 项目名称
        SelectListItem deptSelectItem = new SelectListItem();
        deptSelectItem.title = "项目名称";

        // From a drawing, the project is fixed to the drawing's department and cannot be changed;
        // otherwise it defaults to the cached branch config and stays editable.
        if (dwgToCoParam != null)
        {
            deptSelectItem.value = new CompItem();
            ((CompItem) deptSelectItem.value).id = dwgToCoParam.deptId;
            ((CompItem) deptSelectItem.value).name = dwgToCoParam.deptName;
            deptSelectItem.editable = false;
        }
        else
        {
            deptSelectItem.value = BranchCache.getInstance().getConfig();
            deptSelectItem.editable = true;
        }
        allItems.add(deptSelectItem);

        allItems.add(new GroupNameItem("详情"));
        // 审批内容
        MultipleTextItem contentItem = new MultipleTextItem();
        contentItem.title = "审批内容";
        contentItem.hint = "请输入（必填）";
        contentItem.maxLength = 300;
        contentItem.editable = true;
        allItems.add(contentItem);
        // 关联
        RelationItem relationItem = new RelationItem();
        relationItem.title = "关联";
        // A drawing-started process gets bindType 4 with the drawing id, ppid and x, y, z
        // coordinates; otherwise the relation starts with bindType 0 on the cached project id.
        if (dwgToCoParam != null)
        {
            relationItem.value = dwgToCoParam.deptId;
            relationItem.bindType = 4;
            relationItem.dwgBind = new CollaborationEntity.DwgBind();
            relationItem.ppid = dwgToCoParam.ppid;
            relationItem.dwgBind.drawingId = dwgToCoParam.docId;
            relationItem.dwgBind.xaxis = dwgToCoParam.x;
            relationItem.dwgBind.yaxis = dwgToCoParam.y;
            relationItem.dwgBind.zaxis = dwgToCoParam.z;
        }
        else
        {
            relationItem.value = BranchCache.getInstance().getConfig().id;
            relationItem.bindType = 0;
        }
        relationItem.editable = true;
        allItems.add(relationItem);
        // 优先级
        SelectListItem selectListItem = new SelectListItem();
        selectListItem.title = "优先级";
        // Priority defaults to the first entry of the configured priority list.
        selectListItem.value = com.selroria.libco.config.CoConfig.INSTANCE.priorityList.get(0);
        selectListItem.editable = true;
        allItems.add(selectListItem);
        // 录音
        RecordItem recordItem = new RecordItem();
        recordItem.title = "录音";
        recordItem.editable = true;
        allItems.add(recordItem);
        // 备注
        MultipleTextItem remarkItem = new MultipleTextItem();
        remarkItem.title = "备注";
        remarkItem.hint = "请输入（选填）";
        remarkItem.maxLength = 300;
        remarkItem.editable = true;
        allItems.add(remarkItem);

        processRecyclerView.setItems(allItems);
    }

    /////////////////////////// 更新字段 ///////////////////////////////
    private void initUpdateFields()
    {
        List<c> allItems = new ArrayList<>();

        allItems.add(new GroupNameItem("项目"));
        // 项目名称
        SelectListItem deptSelectItem = new SelectListItem();
        deptSelectItem.title = "项目名称";
        // The project cannot be changed while editing; the relation row reads deptInfo.id below,
        // so deptInfo must be present.
        deptSelectItem.value = updateParam.deptInfo;
        deptSelectItem.editable = false;
        allItems.add(deptSelectItem);

        allItems.add(new GroupNameItem("详情"));
        // 审批内容
        MultipleTextItem contentItem = new MultipleTextItem();
        contentItem.title = "审批内容";
        // Null or empty content becomes "" so the text row never holds null; remarks are treated
        // the same way below.
        contentItem.value = TextUtils.isEmpty(updateParam.content) ? "" : updateParam.content;
        contentItem.hint = "请输入（必填）";
        contentItem.maxLength = 300;
        contentItem.editable = true;
        allItems.add(contentItem);
        // 关联
        RelationItem relationItem = new RelationItem();
        relationItem.title = "关联";
        relationItem.value = updateParam.deptInfo.id;
        relationItem.bindType = updateParam.bindType;
        relationItem.coBinds = updateParam.projBinds;
        relationItem.editable = true;
        allItems.add(relationItem);
        // 优先级
        SelectListItem selectListItem = new SelectListItem();
        selectListItem.title = "优先级";
        selectListItem.value = updateParam.priority;
        selectListItem.editable = true;
        allItems.add(selectListItem);
        // 录音
        RecordItem recordItem = new RecordItem();
        recordItem.title = "录音";
        // A speech record is reused from the local copy at <project file path>/<uuid>.mp3 when
        // that file exists; otherwise the entity gets a null path and keeps only the format and
        // duration.
        if (updateParam.speech != null)
        {
            recordItem.tag = updateParam.speech;
            recordItem.recordId = updateParam.speech.uuid;
            String filePath = StorageHelper.getProjectFilePath() + File.separator + updateParam.speech.uuid + ".mp3";
            File file = new File(filePath);
            recordItem.entity = new RecordEntity(file.exists() ? filePath : null, com.selroria.lubanmobile.recorder.record.RecordConfig.AudioFormat.MP3, Integer.valueOf(updateParam.speech.duration.intValue()));
        }
        recordItem.editable = true;
        allItems.add(recordItem);
        // 备注
        MultipleTextItem remarkItem = new MultipleTextItem();
        remarkItem.title = "备注";
        remarkItem.value = TextUtils.isEmpty(updateParam.remarks) ? "" : updateParam.remarks;
        remarkItem.hint = "请输入（选填）";
        remarkItem.maxLength = 300;
        remarkItem.editable = true;
        allItems.add(remarkItem);

        processRecyclerView.setItems(allItems);
    }

    /**
     * The static part is prepared once when the class loads, so each collectAddLog call only
     * builds a join point that carries this instance and the function name.
     */
    private static JoinPoint.StaticPart collectAddLogJoinPoint = null; static { initJoinPoints(); }
    private static void initJoinPoints() { Factory factory = new Factory("AddEditProcessActivity.java", AddEditProcessActivity.class); collectAddLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectAddLog", "com.selroria.libco.ui.activity.AddEditProcessActivity", "java.lang.String", "function", "", "void"), 742); }
    /**
     * 事件埋点收集
     * 审批输入框相关操作
     */
    private void collectAddLog(String functionName) { JoinPoint joinPoint = Factory.makeJP(collectAddLogJoinPoint, this, this, functionName);
        // The join point and the function name, here the approve-submit label from the commit
        // handler, are handed to the log service.
        com.selroria.libco.log.LogService.getInstance().onOperateLog(joinPoint, functionName);
    }
}
