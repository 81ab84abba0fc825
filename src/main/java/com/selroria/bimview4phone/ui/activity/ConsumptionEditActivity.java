/*
 * Edits an existing consumption record: it reads the record, project and dynamic info from the
 * launching intent, makes sure the name and unit attribute lists for the record's type are cached
 * (fetching them with a job if not), then shows a deep copy of the items in a RecyclerView with an
 * editable header and an attachment footer. Choices made in other screens return through
 * onActivityResult and onNewIntent and are written into adapter items or the attachment view. On
 * commit, isModified compares the edited state with the original record, and submitUpdate sends
 * the changes with a job. The job result events arrive on the main thread and close the page or
 * show an error, while a layout listener hides the add/commit bar when the keyboard is up.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.ConsumptionCache;
import com.selroria.bimview4phone.helper.DocOpenHelper;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.jobs.GetConsumptionAttrListJob;
import com.selroria.bimview4phone.jobs.UpdateConsumptionJob;
import com.selroria.bimview4phone.ui.adapter.ConsumptionAdapter2;
import com.selroria.bimview4phone.ui.view.ConsumptionHeaderView;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.util.SerializeUtils;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.RvWrapContentLinearLayoutManager;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBAttachmentView;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 编辑消耗量页面
 */
public class ConsumptionEditActivity extends MyLubanBaseActivity
{
    /**
     * Must stay true: job results reach this page only through the onEventMainThread handlers
     * below.
     */
    @Override
    protected boolean shouldRegisterEventBus ()
    {
        return true;
    }

    private TopBar topBar;

    private LinearLayout operateLayout;

    private TextView addButton;

    private TextView commitButton;

    /**
     * Original record from the intent, used as the baseline by isModified; the adapter edits a
     * deep copy, not these items.
     */
    private ConsumptionEntity.ConsumptionDetail consumptionDetail;

    private CreateCollaborationEvent.ProjInfo projInfo;

    private ConsumptionEntity.ConsumptionDynamicInfo dynamicInfo;

    private RecyclerView recyclerView;

    private ConsumptionAdapter2 adapter;

    private ConsumptionHeaderView headerView;

    private LBAttachmentView attachmentView;

    private RvWrapContentLinearLayoutManager layoutManager;

    /**
     * Documents picked in the latest chooser pass. They are passed back to the chooser as its
     * preselection, replaced wholesale in handleDocResult and trimmed when an attachment is
     * deleted. A non-empty list counts as a modification.
     */
    private List<AddAttachBaseAdapter.BvDocInfo> selectedDocs = new ArrayList<>();

    /**
     * Hash codes of the document infos built from the record's own attachments, so handleDocResult
     * can tell them apart from documents picked earlier in this session.
     */
    private List<Integer> attachmentHashes = new ArrayList<>();

    /**
     * consumptionDetail must be non-null because its type is read for the last extra. The zero
     * transition here and in finish turns off the open and close animations.
     */
    public static void start(Activity activity, CreateCollaborationEvent.ProjInfo projInfo,
                             ConsumptionEntity.ConsumptionDetail consumptionDetail,
                             ConsumptionEntity.ConsumptionDynamicInfo dynamicInfo)
    {
        Intent intent = new Intent(activity, ConsumptionEditActivity.class);
        intent.putExtra("ConsumptionEditActivity.projInfo", projInfo);
        intent.putExtra("ConsumptionEditActivity.consumptionData", consumptionDetail);
        intent.putExtra("ConsumptionEditActivity.dynamicInfo", dynamicInfo);
        intent.putExtra("AddConsumptionActivity.consumptionType", consumptionDetail.consumptionType);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Status bar coloring exists only on Lollipop and later; bindView calls fitStatusBar on
        // the top bar under the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window                 = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.common_top_color));
        }
    }

    /**
     * 设置布局
     */
    @Override
    protected void setContentView ()
    {
        setContentView(R.layout.activity_consumptionedit);
    }

    @Override
    public void finish ()
    {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A result with type 3 carries chosen documents, the same value as the request code given
        // to ChooseDocActivity.start. Processing then ends without reading the relation extras.
        int noticeType = intent.getIntExtra("type_key_on_new_intent", -1);
        if (noticeType == 3) {
            handleDocResult(intent);
            return;
        }

        // A missing relation type is read as 1. The item to update is located by the value string
        // the caller sent back, so a stale value points at the wrong row.
        int relationType = intent.getIntExtra("AddConsumptionActivity.relationType", 1);
        String compTypeValue = intent.getStringExtra("ChooseCompTypeActivity.consumptionValue");
        ConsumptionEntity.QdDim qdDim = (ConsumptionEntity.QdDim) intent.getSerializableExtra("AddConsumptionActivity.qdDim");
        int position = adapter.findPosition(compTypeValue);
        // Type 1 builds a single reference model from the chosen component binding, mapping spec
        // to prof and compClass and subClass to compclass and subclass. It then stores a
        // one-element list with relateType 1.
        if (relationType == 1) {
            CollaborationEntity.CoBind comptype = (CollaborationEntity.CoBind) intent.getSerializableExtra("comptype");
            ConsumptionEntity.ConsumptionRefModel consumptionRefModel = new ConsumptionEntity.ConsumptionRefModel();
            consumptionRefModel.floor = comptype.floor;
            consumptionRefModel.prof = comptype.spec;
            consumptionRefModel.compclass = comptype.compClass;
            consumptionRefModel.subclass = comptype.subClass;
            ArrayList<ConsumptionEntity.ConsumptionRefModel> consumptionRefModelList = new ArrayList<>();
            consumptionRefModelList.add(consumptionRefModel);

            ConsumptionEntity.ConsumptionCustomItem currItem = adapter.c(position);
            // The dimension key and form backup are copied only when a dimension came back;
            // otherwise the item keeps its previous values.
            if (qdDim != null) {
                adapter.c(position).projQdDimKey = qdDim.projQdDimKey;
                adapter.c(position).formBak = qdDim.formBak;
            }
            adapter.c(position).consumptionRefModelList = consumptionRefModelList;
            adapter.c(position).relateType = 1;
            // The row refreshed is one past the item index, the same offset used by every
            // notifyItemChanged call in this class.
            adapter.notifyItemChanged(position + 1);
        } else if (relationType == 2) {
            ConsumptionEntity.ConsumptionCustomItem currItem = adapter.c(position);
            if (qdDim != null) {
                adapter.c(position).projQdDimKey = qdDim.projQdDimKey;
                adapter.c(position).formBak = qdDim.formBak;
            }

            // Type 2 takes the whole reference list from the intent. relateType becomes 3 for
            // exactly one model and 2 otherwise, so one model gives 3 while four models, or an
            // empty list, give 2.
            ArrayList<ConsumptionEntity.ConsumptionRefModel> consumptionRefModelList = (ArrayList<ConsumptionEntity.ConsumptionRefModel>) intent.getSerializableExtra("AddConsumptionActivity.consumptionRefModel");
            adapter.c(position).consumptionRefModelList = consumptionRefModelList;
            adapter.c(position).relateType = (consumptionRefModelList.size() == 1) ? 3 : 2;
            adapter.notifyItemChanged(position + 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The attachment view sees every result first, including a camera's, which has no data.
        attachmentView.handleActivityResult(requestCode, resultCode, data);
        // Results without data stop after the attachment view has seen them. The value used to
        // find the row is read before the switch, although case 3 does not use it.
        if (null != data) {
            String consumptionValue = data.getStringExtra("ChooseElementActivity.consumptionValue");
            int position = adapter.findPosition(consumptionValue);
            switch (requestCode) {
                // Request code 3 is the one given to ChooseDocActivity.start in the attachment
                // dialog.
                case 3: {
                    handleDocResult(data);
                }
                break;
                // Code 100 returns a chosen name and 101 a chosen unit. The row is rewritten and
                // refreshed only when the value differs from the item's current one.
                case 100: {
                    String elementValue = data.getStringExtra("ChooseElementActivity.elementValue");
                    if (!elementValue.equals(adapter.c(position).consumptionName)) {
                        adapter.c(position).consumptionName = elementValue;
                        adapter.notifyItemChanged(position + 1);
                    }
                }
                break;
                case 101: {
                    String elementValue = data.getStringExtra("ChooseElementActivity.elementValue");
                    if (!elementValue.equals(adapter.c(position).consumptionUnit)) {
                        adapter.c(position).consumptionUnit = elementValue;
                        adapter.notifyItemChanged(position + 1);
                    }
                }
                break;
            }
        }
    }


    @Override
    protected void bindView ()
    {
        super.bindView();
        topBar = (TopBar) getViewById(R.id.topbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            topBar.fitStatusBar();
        }
        operateLayout = (LinearLayout) getViewById(R.id.llyt_operate_consumption);
        addButton = (TextView) getViewById(R.id.tv_add_consumption);
        commitButton = (TextView) getViewById(R.id.tv_commit_consumption);

        recyclerView = (RecyclerView) getViewById(R.id.consumptionEditRv);
        // The layout manager is kept in a field because adding an item needs both the list and its
        // manager.
        layoutManager = new RvWrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void initView ()
    {
        Intent intent = getIntent();
        consumptionDetail = (ConsumptionEntity.ConsumptionDetail) intent.getSerializableExtra("ConsumptionEditActivity.consumptionData");
        projInfo = (CreateCollaborationEvent.ProjInfo) intent.getSerializableExtra("ConsumptionEditActivity.projInfo");
        dynamicInfo = (ConsumptionEntity.ConsumptionDynamicInfo) intent.getSerializableExtra("ConsumptionEditActivity.dynamicInfo");

        topBar.init(R.drawable.topbar_back_selector, -1, -1, "编辑实际消耗量", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener()
        {
            @Override
            public void onClick()
            {
                finish();
            }
        });

        // If either cached attribute list for this type is empty, the list is shown only after
        // GetConsumptionAttrListResult reports success; otherwise it is built at once. The adapter
        // stays null until showConsumptionList runs.
        if (ConsumptionCache.getInstance().nameAttrs.get(consumptionDetail.consumptionType).isEmpty() ||
                ConsumptionCache.getInstance().unitAttrs.get(consumptionDetail.consumptionType).isEmpty()) {
            startJobWithBusyIndicator(new GetConsumptionAttrListJob(consumptionDetail.consumptionType), "请稍候...");
        } else {
            showConsumptionList();
        }

        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                adapter.addItem(consumptionDetail.consumptionType, recyclerView, layoutManager);
            }
        });
        commitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An unchanged record closes the page without sending anything.
                if (isModified()) {
                    submitUpdate();
                } else {
                    finish();
                }
            }
        });

        setupKeyboardListener();
    }

    private void submitUpdate ()
    {
        // Validation failure leaves the page open with nothing sent. Otherwise the request carries
        // the record id, the project ppid, the header's time range and the current items and
        // attachments.
        if (!adapter.validate(recyclerView)) {
            return;
        }
        ConsumptionEntity.EditConsumptionLocalParam param = new ConsumptionEntity.EditConsumptionLocalParam();
        param.id = dynamicInfo.id;
        param.ppId = projInfo.ppid;
        param.startDateMillis = headerView.getStartTime();
        param.endDateMillis = headerView.getEndTime();
        param.consumptionItemList = adapter.getItems();
        param.attachmentList = attachmentView.getAttachment();
        startJobWithBusyIndicator(new UpdateConsumptionJob(param), "正在提交...");
    }

    public void onEventMainThread(ConsumptionEntity.EditConsumptionResult event)
    {
        // The refresh flags are set on success and failure alike, so the detail page and shared
        // app state reload after any attempt.
        dismissBusyIndicator();
        ConsumptionDetailActivity.needRefreshOnResume = true;
        ConsumptionDetailActivity.reopenDrawerOnFail = true;
        AppState.getInstance().consumptionChanged = true;
        AppState.getInstance().dynamicChanged = true;
        if (event.isSucc) {
            showToast("编辑消耗量成功");
            finish();
        } else if (!event.isExceptionHandled) {
            // Error code 1001 shows the server message if it is non-empty and the permission
            // notice otherwise; every other code shows the generic failure text. Failures already
            // marked as handled show nothing.
            showToast(1001 == event.errCode ? event.errMsg != null && !event.errMsg.isEmpty() ? event.errMsg : "无\"编辑消耗量\"功能使用权限，请联系企业管理员" : "编辑消耗量失败");
        }
    }

    private void showConsumptionList() {
        operateLayout.setVisibility(View.VISIBLE);

        // The adapter gets a deep copy so edits don't change consumptionDetail, which isModified
        // needs as the unchanged baseline.
        List<ConsumptionEntity.ConsumptionCustomItem> list = SerializeUtils.deepCopy(consumptionDetail.consumptionItemList);
        adapter = new ConsumptionAdapter2(R.layout.listitem_consumption, list, projInfo, false);
        recyclerView.setAdapter(adapter);

        // The header is created only once, even if this method runs again after a retried
        // attribute fetch.
        if (headerView == null) {
            headerView = new ConsumptionHeaderView(this);
            headerView.setEditable(true);
            // The shown author is the real name when it is present and non-empty, otherwise the
            // user name.
            headerView.setData(consumptionDetail.consumptionType, dynamicInfo.uuid,
                    (null != dynamicInfo.realname && !dynamicInfo.realname.isEmpty()) ? dynamicInfo.realname : dynamicInfo.username,
                    consumptionDetail.startDateMillis, consumptionDetail.endDateMillis);
            adapter.b(headerView);
        }
        View footView = LayoutInflater.from(this).inflate(R.layout.consumption_add_footer_view, null);
        attachmentView = (LBAttachmentView) footView.findViewById(R.id.lbav_consumption_add);
        attachmentView.setOnOperateListener(new LBAttachmentView.OnOperateListener() {
            @Override
            public void onAddClick() {
                attachmentView.showItemsDialog(new LBPhotoView.DialogItemClickListener() {
                    @Override
                    public void onDialogItemClick(DialogInterface dialog, int which) {
                        // Choice 0 opens the document chooser with request code 3 and the
                        // remaining room as its limit. For example, a maximum of 9 with 4
                        // attachments allows 5 more. Choice 1 takes a photo.
                        switch (which) {
                            case 0:
                                ChooseDocActivity.start(ConsumptionEditActivity.this, 3,
                                        attachmentView.getMaxNum() - attachmentView.getAttachment().size(),
                                        selectedDocs, null, projInfo.deptId);
                                break;
                            case 1:
                                attachmentView.takePhoto();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            @Override
            public void onItemClick(Attachments.AttachmentItem attachment, int position) {
                // Type 2 items are documents and open through the helper; type 5 items are opened
                // by path.
                switch (attachment.type) {
                    case 2: {
                        DocOpenHelper.openDocument(ConsumptionEditActivity.this, (AddAttachBaseAdapter.BvDocInfo) attachment.data);
                    }
                    break;
                    case 5: {
                        attachmentView.openFile(attachment.filePath);
                    }
                    break;
                }
            }

            @Override
            public void onItemLongClick(Attachments.AttachmentItem attachment, int position) {

            }

            @Override
            public void onItemDelete(Attachments.AttachmentItem attachment, int position) {
                // Deleting a picked document also drops it from selectedDocs, so the next chooser
                // preselection and isModified both follow the deletion.
                attachmentView.removeAttachment(position);
                if (attachment.type == 2 && attachment.data instanceof AddAttachBaseAdapter.BvDocInfo) {

                    selectedDocs.remove(attachment.data);
                }
            }
        });

        // The record's attachments are turned into type-2 document items on a deep copy. Each
        // item's hash is recorded, so later chooser results keep these originals while replacing
        // earlier picks.
        if (consumptionDetail.attachmentList != null) {
            ArrayList<ConsumptionEntity.ConsumptionAttachmentVo> consumptionAttachmentList = SerializeUtils.deepCopy(consumptionDetail.attachmentList);
            ArrayList<Attachments.AttachmentItem> attachmentItemArrayList = new ArrayList<>();
            for (ConsumptionEntity.ConsumptionAttachmentVo vo : consumptionAttachmentList) {
                Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                item.name = vo.name;
                item.size = vo.size;
                item.type = 2;

                AddAttachBaseAdapter.BvDocInfo bvdocInfo = new AddAttachBaseAdapter.BvDocInfo();
                bvdocInfo.fileuuid = vo.uuid;
                bvdocInfo.filename = vo.name;
                bvdocInfo.filesize = vo.size;
                bvdocInfo.fileMd5 = vo.md5;
                bvdocInfo.extension = FileUtil.getFileExtension(bvdocInfo.filename);
                item.data = bvdocInfo;

                attachmentItemArrayList.add(item);
                attachmentHashes.add(bvdocInfo.hashCode());
            }
            attachmentView.replaceAttachments(attachmentItemArrayList);
        }

        adapter.d(footView);
    }

    public boolean isModified() {
        // Without a header or record there is nothing to compare, so the page reports no change.
        // The checks run from cheapest to most detailed, and the first difference returns true.
        if (headerView == null || consumptionDetail == null) {
            return false;
        }
        if (headerView.getStartTime() != consumptionDetail.startDateMillis ||
                headerView.getEndTime() != consumptionDetail.endDateMillis) {
            return true;
        }

        ArrayList<ConsumptionEntity.ConsumptionCustomItem> consumptionItemList = consumptionDetail.consumptionItemList;
        if (null == consumptionItemList) {
            consumptionItemList = new ArrayList<>();
        }
        // A different item count, caused by added or removed rows, is a change before any field is
        // compared.
        if (consumptionItemList.size() != adapter.g().size()) {
            return true;
        }

        //本地内存中的item
        ConsumptionEntity.ConsumptionCustomItem currCustomItem;

        //初始网络item
        ConsumptionEntity.ConsumptionCustomItem otherCustomItem;
        // Items are compared by index, so reordering counts as a change. Null and empty text are
        // treated as equal through isSameText.
        for (int i = 0 ; i < adapter.g().size(); i++) {
            currCustomItem = adapter.c(i);
            otherCustomItem = consumptionItemList.get(i);

            if (!isSameText(currCustomItem.consumptionName, otherCustomItem.consumptionName) ||
                    !isSameText(currCustomItem.consumptionUnit, otherCustomItem.consumptionUnit) ||
                    !isSameText(currCustomItem.quantityStr, otherCustomItem.quantityStr)) {
                return true;
            }

            // A null relateType is replaced with 0 in both the edited and the original item, so
            // null and 0 compare equal. This writes into the original record's items.
            if (currCustomItem.relateType == null) {
                currCustomItem.relateType = new Integer(0);
            }
            if (otherCustomItem.relateType == null) {
                otherCustomItem.relateType = new Integer(0);
            }
            //关联的类型发生了变化
            if (!currCustomItem.relateType.equals(otherCustomItem.relateType) ||
                    !isSameText(currCustomItem.formBak, otherCustomItem.formBak) ||
                    !isSameText(currCustomItem.projQdDimKey, otherCustomItem.projQdDimKey)) {
                return true;
            }

            // Null reference lists are likewise replaced with empty lists on both sides before
            // their sizes and entries are compared pairwise.
            if (currCustomItem.consumptionRefModelList == null) {
                currCustomItem.consumptionRefModelList = new ArrayList<>();
            }
            if (otherCustomItem.consumptionRefModelList == null) {
                otherCustomItem.consumptionRefModelList = new ArrayList<>();
            }
            if (currCustomItem.consumptionRefModelList.size() != otherCustomItem.consumptionRefModelList.size()) {
                return true;
            }
            ConsumptionEntity.ConsumptionRefModel currRelItem;
            ConsumptionEntity.ConsumptionRefModel otherRelItem;
            for (int j = 0; j < currCustomItem.consumptionRefModelList.size(); j++) {
                otherRelItem = otherCustomItem.consumptionRefModelList.get(j);
                currRelItem = currCustomItem.consumptionRefModelList.get(j);
                if (!isSameText(otherRelItem.handle, currRelItem.handle) ||
                        !isSameText(otherRelItem.prof, currRelItem.prof) ||
                        !isSameText(otherRelItem.floor, currRelItem.floor) ||
                        !isSameText(otherRelItem.compclass, currRelItem.compclass) ||
                        !isSameText(otherRelItem.subclass, currRelItem.subclass) ||
                        !isSameText(otherRelItem.attrname, currRelItem.attrname)) {
                    return true;
                }
            }
        }

        // The existing attachments are compared only when no new documents were picked. Counts are
        // compared first, then each position must still hold a type-2 item with the same name, so
        // a photo in place of a document counts as a change.
        if (selectedDocs.isEmpty()) {
            if (consumptionDetail.attachmentList != null && !consumptionDetail.attachmentList.isEmpty()) {
                //当前文档个数与网络文档个数不一样，肯定发生了变化
                if (consumptionDetail.attachmentList.size() != attachmentView.getAttachment().size()) {
                    return true;
                } else {
                    ConsumptionEntity.ConsumptionAttachmentVo otherDocVo;
                    Attachments.AttachmentItem currDocItem;
                    for (int k = 0; k < consumptionDetail.attachmentList.size(); k++) {
                        otherDocVo = consumptionDetail.attachmentList.get(k);
                        currDocItem = attachmentView.getAttachment().get(k);
                        if (currDocItem.type != 2 || !otherDocVo.name.equals(currDocItem.name)) {
                            return true;
                        }
                    }
                }
            } else {
                // With no original attachments, any attachment at all means the record was
                // modified.
                return attachmentView.getAttachment().size() > 0;
            }
        }
        // 新选择了文档即视为已修改
        return !selectedDocs.isEmpty();
    }

    /**
     * Null and empty text are treated as equal; otherwise both values must match exactly. So
     * (null, "") and ("", null) are true, while ("a", null) and (null, "a") are false.
     */
    public boolean isSameText (String text1, String text2)
    {
        if ((null == text1 && null == text2)
                || (null == text1 && text2.equals(""))
                || "".equals(text1) && null == text2) {
            return true;
        } else {
            return null != text1 && text1.equals(text2);
        }
    }

    public void onEventMainThread(ConsumptionEntity.GetConsumptionAttrListResult event)
    {
        dismissBusyIndicator();
        // Success builds the list. An unhandled failure gets an empty adapter, created if needed,
        // so the RecyclerView has an adapter to show the error with.
        if (event.isSucc) {
            showConsumptionList();
        } else if (!event.isExceptionHandled) {
            if (adapter == null) {
                adapter = new ConsumptionAdapter2(R.layout.listitem_consumption, null, projInfo, false);
                recyclerView.setAdapter(adapter);
            }
            // The callback passed here restarts the attribute job with the busy indicator, the
            // same call initView makes.
            adapter.a(this, R.drawable.hint_net_error, event.getErrMsg(), new c_2.b()
            {
                @Override
                public void a()
                {
                    startJobWithBusyIndicator(new GetConsumptionAttrListJob(consumptionDetail.consumptionType), "请稍候...");
                }
            });
            showToast(event.getErrMsg());
        }
    }

    private void handleDocResult(Intent data) {
        // The chooser returns the full current selection, not only the new documents. Earlier
        // picks are therefore removed, and the whole selection is added back.
        List<AddAttachBaseAdapter.BvDocInfo> docs = (List<AddAttachBaseAdapter.BvDocInfo>) data.getSerializableExtra(ChooseDocActivity.keyAddDoc);

        Iterator<Attachments.AttachmentItem> iterator = attachmentView.getAttachment().iterator();
        while (iterator.hasNext()) {
            Attachments.AttachmentItem item = iterator.next();
            // Only documents whose hash is not among the record's original attachments are
            // removed. For example, with original A, earlier pick B and a result of B and C, B is
            // dropped and then B and C are added, leaving A, B and C.
            if (item.type == 2 && (item.data instanceof AddAttachBaseAdapter.BvDocInfo) &&
                    (!attachmentHashes.contains(item.data.hashCode()))) {
                iterator.remove();
            }
        }

        selectedDocs.clear();
        selectedDocs.addAll(docs);

        List<Attachments.AttachmentItem> items = new ArrayList<>();
        for (AddAttachBaseAdapter.BvDocInfo doc: docs) {
            Attachments.AttachmentItem item = new Attachments.AttachmentItem();
            item.name = doc.filename;
            item.size = doc.filesize;
            item.type = 2;
            item.data = doc;
            items.add(item);
        }
        attachmentView.addAttachments(items);
        // The attachment adapter is told to redraw because items were removed through the iterator
        // as well as added.
        attachmentView.getAdapter().notifyDataSetChanged();

    }

    private void setupKeyboardListener() {
        /** 阀值,高度差超过屏幕高度的1/4认为是键盘弹起 */
        final int threshold = DensityUtil.getScreenSize(this).second / 4;

        ((ViewGroup) findViewById(android.R.id.content)).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Zero bottoms, as on the first layout pass, are ignored. On a 1920-pixel-high
                // screen the threshold is 480, so the content shrinking by more than 480 hides the
                // bar and growing by more than 480 shows it again. Smaller changes leave the bar
                // as it is.
                if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > threshold)) {
                    operateLayout.setVisibility(View.GONE);
                    recyclerView.requestLayout();
                } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > threshold)) {
                    operateLayout.setVisibility(View.VISIBLE);
                    recyclerView.requestLayout();
                }
            }
        });
    }
}
