/*
 * Lets the user pick PDF forms, filtered by cooperation type and capped at a limit, and returns
 * the additions and removals to the caller. start() puts the remaining count, the previously
 * selected nodes, a type id and the uuids of already-edited forms into the intent, and initData
 * reads them back. A pull-down refresh sends a GetFormListJob, and its GetFormListEvent arrives in
 * onEventMainThread, which rebuilds the list, pre-checks known uuids and fills the type popup.
 * Checking and unchecking rows keeps remainingCount, selectedUuids, removedUuids and resultNodes
 * in step, and the confirm button returns them with result code 0.
 */
package com.selroria.bimview4phone.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.config.TroubleConfig;
import com.selroria.bimview4phone.events.GetCooperationTypeEvent;
import com.selroria.bimview4phone.events.GetCooperationTypeEvent.CoTypeVo;
import com.selroria.bimview4phone.events.GetFormListEvent;
import com.selroria.bimview4phone.helper.DocOpenHelper;
import com.selroria.bimview4phone.jobs.GetFormListJob;
import com.selroria.bimview4phone.ui.adapter.FormListAdapter;
import com.selroria.bimview4phone.ui.view.CoTypePopup;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mobileui.widget.MarqueeTextView;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter.CoTemplateNode;
import com.selroria.mylubancommon.util.AppHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 选择表单界面
 */
public class ChooseFormActivity extends MyLubanBaseActivity {
    //<editor-fold desc="UI-Part">

    protected static String formKeyExtra = "form_key";
    /**
     * Result extra key under which the uuids deselected in this session are returned.
     */
    protected static String deleteKeyExtra = "delete_key";
    private static String typeIdKey = "type_id";
    /**
     * Used both as the input extra read in initData and as the result extra written on confirm.
     */
    public static String editUuidKey = "extra_edit_uuid";
    /**
     * Input extra key carrying the nodes that were already selected before this screen opened.
     */
    public static String selectFormKey = "select_form_key";

    private PullToRefreshListView listView;
    private FormListAdapter formAdapter;
    private MarqueeTextView coTypeText; //协作类型
    private TopBar topBar;
    private LinearLayout coTypeLayout; //点击选择协作类型
    private TextView confirmText; //已选个数
    private CoTypePopup coTypePopup;
    private ImageView arrowIcon;
    private View coverView;

    private LayoutInflater inflater;


    private List<FormListAdapter.FormItem> formItems = new ArrayList<>();

    private List<CoTypeVo> coTypes = new ArrayList<>();

    private List<String> coTypeNames = new ArrayList<>();

    private boolean firstLoad = true;
    //</editor-fold>

    /**
     * 选择总数
     */
    private int totalCount;

    /**
     * 剩余可选择数量
     */
    private int remainingCount;

    /**
     * 上次已选的文档列表
     */
    private List<CoTemplateNode> selectedNodes = new ArrayList<>();

    /**
     * 已选文档的uuid集合
     */
    private Set<String> selectedUuids = new HashSet<>();

    /**
     * 取消选择的已选文档uuid
     */
    private Set<String> removedUuids = new HashSet<>();

    /**
     * 传回的结果列表
     */
    private Set<CoTemplateNode> resultNodes = new HashSet<>();

    /**
     * 表单uuid
     */
    private List<String> editUuids = new ArrayList<>();

    /**
     * A null value means no type is chosen yet; the first list response then fills it with the
     * first type it returns.
     */
    private String typeId;

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_choose_form);
        inflater = LayoutInflater.from(this);
        coTypeLayout = (LinearLayout) getViewById(R.id.rlly_cotype);
        coTypeText = (MarqueeTextView) getViewById(R.id.cotype_tv);
        listView = (PullToRefreshListView) getViewById(R.id.lv_formlist);
        topBar = (TopBar) getViewById(R.id.topbar_form);
        confirmText = (TextView) getViewById(R.id.tv_confirm_choose);
        arrowIcon = (ImageView) getViewById(R.id.iv_arrow);
        coverView = getViewById(R.id.cover_view);
    }

    @Override
    protected void initView() {
        super.initView();
        initTopBar();
        initData();
        initListeners();

        // Starts a refresh once the header is ready, which calls onPullDownToRefresh, so the first
        // load needs no user gesture.
        listView.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener() {
            @Override
            public void onFinish() {
                listView.setRefreshing();
            }
        });

        // The footer is added as not selectable, so taps on it are not delivered as item clicks.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.footview_choose_doc, null);
        listView.getRefreshableView().addFooterView(view, null, false);
    }

    private void initData() {
        Intent extra = getIntent();
        // Falls back to -1 when the caller passed no count.
        remainingCount = extra.getIntExtra("key_select_count", -1);
        selectedNodes = (List<CoTemplateNode>) extra.getSerializableExtra(selectFormKey);
        typeId = getIntent().getStringExtra(typeIdKey);
        editUuids.clear();

        // Copies the edited uuids into this activity's own list, so deselectForm can remove
        // entries and the confirm result can return the reduced list.
        if ((List<String>) extra.getSerializableExtra(editUuidKey) != null)
            editUuids.addAll((List<String>) extra.getSerializableExtra(editUuidKey));

        // Presets the type label from the cached types; if no cached type matches, the label keeps
        // its layout text.
        if (typeId != null && !TroubleConfig.getInstance().coTypes.isEmpty()) {
            for (GetCooperationTypeEvent.CoTypeVo cotypeVo : TroubleConfig.getInstance().coTypes) {
                if (cotypeVo.typeId.equals(typeId)) {
                    coTypeText.setText(cotypeVo.name);
                    break;
                }
            }
        }

        // The total is the count already selected plus the count still allowed; for example, 2
        // selected and 3 remaining gives 5, and the label reads "确定(2/5)".
        totalCount = selectedNodes.size() + remainingCount;
        confirmText.setText(String.format("确定(%d/%d)", selectedNodes.size(), totalCount));

        if (selectedNodes != null && !selectedNodes.isEmpty()) {
            for (CoTemplateNode node : selectedNodes) {
                selectedUuids.add(node.uuid);
            }
        }

        formAdapter = new FormListAdapter(this, R.layout.listitem_form, formItems);
        listView.setAdapter(formAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Both branches pass typeId through unchanged, with null meaning no type filter is
                // set on the request.
                if (typeId == null) {
                    loadForms(null);
                } else {
                    loadForms(typeId);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
    }

    private void initTopBar() {
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "选择表单", R.drawable.topbar_bg1);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
    }

    private void initListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // isRapidClick drops repeated taps so the document is not opened several times.
                if (!AppHelper.isRapidClick()) {
                    // The click position is offset by one from the adapter index, because the
                    // pull-to-refresh list puts a row ahead of the adapter items.
                    FormListAdapter.FormItem formItem = formAdapter.getItems().get(position - 1);
                    if (formItem.node != null) {
                        GetProjDocEvent.DocInfo docInfo = new GetProjDocEvent.DocInfo();
                        docInfo.fileMd5 = formItem.node.md5;
                        docInfo.fileuuid = formItem.node.uuid;
                        docInfo.filename = formItem.node.name;
                        docInfo.extension = formItem.node.suffix;
                        // node.size must be a decimal string, or parseLong throws.
                        docInfo.filesize = Long.parseLong(formItem.node.size);
                        docInfo.isPreview = true;
                        docInfo.fileType = 1;
                        DocOpenHelper.openDocument(ChooseFormActivity.this, docInfo);
                    }

                }

            }
        });

        /**
         * 选择的回调
         */
        formAdapter.setOnCheckListener(new FormListAdapter.OnFormCheckListener() {
            @Override
            public void onCheck(int position, View v) {
                // This position is already the adapter index, so no offset is subtracted here.
                final FormListAdapter.FormItem item = formAdapter.getItems().get(position);
                final String uuid = item.node.uuid;
                // The flag is toggled first and then flipped back if the limit rejects the
                // selection.
                item.checked = !item.checked;
                if (item.checked) {
                    // With remainingCount at 0, a toast is shown, the flag is restored and the
                    // icon is not redrawn.
                    if (checkSelectLimit()) {
                        remainingCount--;
                        selectedUuids.add(uuid);
                        // Re-checking a row that was unchecked earlier in this session takes it
                        // out of removedUuids, so it is not reported as deleted.
                        if (removedUuids.contains(uuid)) {
                            removedUuids.remove(uuid);
                        }
                        refreshItemState(v, item);
                    } else {
                        item.checked = !item.checked;
                    }
                } else {
                    //已编辑的表单取消选择前需确认
                    if (editUuids.contains(item.node.uuid)) {
                        new AlertDialog.Builder(ChooseFormActivity.this).setTitle(getResources().getString(R.string.prompt_title))
                                .setMessage("当前文档内容已编辑，删除后不可还原，确定删除?")
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Dismissing the dialog restores the checked flag; the
                                        // icon was never redrawn, so it still shows checked.
                                        item.checked = true;
                                    }
                                })
                                .setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                item.checked = !item.checked;
                                            }
                                        }).setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only confirmation commits the deselection and redraws
                                        // the row and the counter.
                                        deselectForm(item, uuid);
                                        refreshItemState(v, item);
                                    }
                                }).show();
                    } else {
                        deselectForm(item, uuid);
                        refreshItemState(v, item);
                    }
                }
            }
        });

        //点击确定回调方法,只回传选中item
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // A null result means a checked item lacks a name or suffix; nothing is returned
                // and the screen stays open.
                if (collectSelectedNodes() == null) {
                    Toast.makeText(ChooseFormActivity.this, "server data error!", Toast.LENGTH_SHORT).show();
                } else {
                    resultNodes.addAll(collectSelectedNodes());
                    // The results are the nodes not in the original selection, the removed uuids,
                    // and the edited uuids minus any that were deselected.
                    intent.putExtra(formKeyExtra, new ArrayList<>(resultNodes));
                    intent.putExtra(deleteKeyExtra, new ArrayList<>(removedUuids));
                    intent.putExtra(editUuidKey, (Serializable) editUuids);
                    setResult(0, intent);
                    finish();
                }
            }
        });

        //切换协作类型
        coTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type names arrive only with a list response, so the popup cannot open before one
                // has been received.
                if (coTypeNames.isEmpty()) {
                    Toast.makeText(ChooseFormActivity.this, "协作类型列表为空!", Toast.LENGTH_SHORT).show();
                } else {
                    coTypePopup.show(v);
                }
            }
        });


        // The popup starts with the coTypes list; the actual types are pushed later through
        // setCoTypes when a list response arrives.
        coTypePopup = new CoTypePopup(LayoutInflater.from(this).inflate(R.layout.cotype_popwindow, null), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false, coTypes);
        /**
         * 使弹窗可获取焦点
         */
        coTypePopup.setFocusable(true);
        coTypePopup.setOnCoTypeSelectListener(new CoTypePopup.OnCoTypeSelectListener() {
            @Override
            public void onSelected(View v, int position, CoTypeVo cotypeVo) {
                coTypeText.setText(cotypeVo.name);
                // Changing the type updates typeId and starts a refresh, which reloads the list
                // through onPullDownToRefresh.
                typeId = cotypeVo.typeId;
                listView.setRefreshing();
            }

            @Override
            public void onShow() {
                // The arrow direction and the cover overlay follow the popup's visibility.
                updateArrow(true);
                coverView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDismiss() {
                updateArrow(false);
                coverView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The nodes and editUuids lists must be Serializable; the extra keys match the ones initData
     * reads.
     */
    public static void start(Activity activity, int requestCode, int selectCount, List<CoTemplateNode> nodes, String typeId, List<String> editUuids) {
        Intent intent = new Intent(activity, ChooseFormActivity.class);
        intent.putExtra("key_select_count", selectCount);
        intent.putExtra(selectFormKey, (Serializable) nodes);
        intent.putExtra(typeIdKey, typeId);
        intent.putExtra(editUuidKey, (Serializable) editUuids);
        activity.startActivityForResult(intent, requestCode);
    }

    private void updateArrow(boolean popTop) {
        if (popTop) {
            arrowIcon.setImageResource(R.drawable.common_arrow_up_r);
        } else {
            arrowIcon.setImageResource(R.drawable.common_arrow_down_r);
        }
    }

    /**
     * Returns the checked items whose uuid is not in the original selection. For example, an
     * original [A] with A and B checked gives [B]. An empty adapter gives an empty list, and a
     * checked item with no suffix or name gives null at once.
     */
    private List<CoTemplateNode> collectSelectedNodes() {
        List<CoTemplateNode> temp = new ArrayList<>();
        if (formAdapter.getItems().isEmpty()) return temp;
        for (FormListAdapter.FormItem item : formAdapter.getItems()) {
            if (item.checked) {
                if (item.node.suffix == null || item.node.name == null) return null;
                if (notContainsNode(selectedNodes, item)) temp.add(item.node);
            }
        }
        return temp;
    }

    /**
     * Matches by uuid only, using a linear scan of the list.
     */
    private boolean notContainsNode(List<CoTemplateNode> list, FormListAdapter.FormItem item) {
        if (list.isEmpty()) return true;
        for (CoTemplateNode node : list) {
            if (node.uuid.equals(item.node.uuid)) return false;
        }
        return true;
    }

    /**
     * Mutates the given items in place and only ever sets checked to true, so rows outside
     * selectedUuids keep whatever flag the response gave them.
     */
    private List<FormListAdapter.FormItem> markSelectedItems(List<FormListAdapter.FormItem> items) {
        for (FormListAdapter.FormItem item : items) {
            if (selectedUuids.contains(item.node.uuid)) {
                item.checked = true;
            }
        }
        return items;
    }


    /**
     * 请求表单列表
     */
    private void loadForms(String typeid) {
        // typeid may be null; the request is always limited to the pdf suffix.
        GetFormListEvent.Arg arg = new GetFormListEvent.Arg();
        arg.typeId = typeid;
        //只查询pdf表单
        arg.suffix = "pdf";
        startJob(new GetFormListJob(arg));
    }

    /**
     * Collects the current checks into resultNodes before the list is replaced, so selections made
     * under one type survive a switch to another type. The type popup is updated whether the
     * request succeeded or failed.
     */
    public void onEventMainThread(GetFormListEvent ev) {
        dismissBusyIndicator();
        listView.onRefreshComplete();
        if (ev.isSucc) {
            listView.clearErrorMsg();
            // An empty result shows a hint, but the empty data is still passed to replaceData
            // below.
            if (ev.data.isEmpty()) {
                listView.setErrorMsg(R.drawable.hint_content_empty, "没有搜索到表单", null);
            }
            if (collectSelectedNodes() == null) {
                Toast.makeText(ChooseFormActivity.this, "server data error!", Toast.LENGTH_SHORT).show();
                return;
            }
            resultNodes.addAll(collectSelectedNodes());
            formAdapter.replaceData(markSelectedItems(ev.data));
        } else {
            // A full-screen error with retry appears only when nothing is listed yet; otherwise a
            // toast keeps the old rows visible.
            if (formAdapter.getItems() == null || formAdapter.getItems().isEmpty()) {
                listView.setErrorMsg(R.drawable.hint_net_error, ev.getErrMsg(), new PullToRefreshBase.OnRetryListener() {
                    @Override
                    public void onNetRetry() {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        listView.setRefreshing();
                    }
                });
            } else {
                Toast.makeText(ChooseFormActivity.this, ev.errMsg, Toast.LENGTH_SHORT).show();
            }
        }
        if (ev.types != null && !ev.types.isEmpty()) {
            coTypeNames.clear();
            for (CoTypeVo cotype : ev.types) {
                coTypeNames.add(cotype.name);
            }
            coTypePopup.setCoTypes(ev.types);

            // The first returned type becomes the default label and typeId, but no reload is
            // triggered for it.
            if (typeId == null) {
                coTypeText.setText(coTypeNames.get(0));
                typeId = ev.types.get(0).typeId;
            }
        }
        firstLoad = false;
    }

    private boolean checkSelectLimit() {
        boolean allow = true;
        if (remainingCount <= 0) {
            Toast.makeText(this, getResources().getString(R.string.select_file_over), Toast.LENGTH_SHORT).show();
            allow = false;
        }
        return allow;
    }

    /**
     * Adds the uuid to removedUuids only if it was in selectedUuids, which covers both original
     * and newly checked rows. It frees one slot, drops the uuid from editUuids so it is not
     * returned as edited, and removes the matching nodes from resultNodes by uuid.
     */
    private void deselectForm(FormListAdapter.FormItem item, String uuid) {
        editUuids.remove(uuid);
        if (selectedUuids.contains(item.node.uuid)) {
            removedUuids.add(item.node.uuid);
        }
        remainingCount++;
        selectedUuids.remove(uuid);
        Iterator<CoTemplateNode> iter = resultNodes.iterator();
        while (iter.hasNext()) {
            String tempUuid = iter.next().uuid;
            if (tempUuid.equals(uuid)) {
                iter.remove();
            }
        }
    }

    private void refreshItemState(View v, FormListAdapter.FormItem item) {
        // The selected count is the total minus the remaining slots; for example, a total of 5
        // with 1 remaining shows "确定(4/5)". v must be the row's ImageView.
        confirmText.setText(String.format("确定(%d/%d)", totalCount - remainingCount, totalCount));
        ((ImageView) v).setImageResource(item.checked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck);
    }

}
