/*
 * Lets the user pick a name or unit attribute for a consumption entry from a cached list, add,
 * rename or delete custom attributes, and return the picked value to the calling activity.
 * startChooser packs the consumption type, element type and consumption id into the intent.
 * bindView reads them back and builds the adapter over the matching ConsumptionCache list, and
 * initView wires up the search box, pull-to-refresh, item clicks and the slide-out edit and delete
 * actions. Changes are sent as jobs, and the onEventMainThread handlers apply each result to the
 * cache list and the adapter data, then re-run the search filter. Every branch depends on
 * elementType, which is expected to be "名称" or "单位".
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.ConsumptionCache;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.jobs.CreateConsumptionAttrJob;
import com.selroria.bimview4phone.jobs.DeleteConsumptionAttrJob;
import com.selroria.bimview4phone.jobs.GetConsumptionAttrListJob;
import com.selroria.bimview4phone.jobs.UpdateConsumptionAttrJob;
import com.selroria.bimview4phone.ui.adapter.ConsumptionAttrAdapter;
import com.selroria.bimview4phone.ui.view.RefreshAndSlideListView;
import com.selroria.bimview4phone.ui.view.SlideListView;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.ClearEditText;
import com.selroria.lubanmobile.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseElementActivity extends MyLubanBaseActivity {
    /**
     * Either "名称" or "单位"; it selects the cache list, the request code, the input length limit and
     * the attribute type sent on create.
     */
    private String elementType;
    private String consumptionId;
    /**
     * Key used to look up this consumption type's list in ConsumptionCache.nameAttrs or unitAttrs;
     * defaults to 1 when the intent lacks it.
     */
    private int consumptionType;
    private ConsumptionAttrAdapter adapter;

    /**
     * Last text typed into the search box. filterElements reapplies it after every data change, so
     * a reload, create, rename or delete keeps the current search in effect.
     */
    private String searchText = "";

    private TopBar topBar;
    private ClearEditText searchEdit;
    private RefreshAndSlideListView listView;

    /**
     * Starts the chooser for a result, using request code 100 for "名称" and 101 for "单位" so the
     * caller can tell the two apart in onActivityResult; any other elementType starts nothing.
     */
    public static void startChooser(LbBaseActivity activity, int consumptionType, String elementType,
                                    String consumptionId) {
        Intent starter = new Intent(activity, ChooseElementActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("ChooseElementActivity.consumptionType", consumptionType);
        bundle.putString("ChooseElementActivity.elementType", elementType);
        bundle.putString("ChooseElementActivity.consumptionId", consumptionId);
        starter.putExtras(bundle);
        if (elementType.equals("名称"))
            activity.startActivityForResult(starter, 100);
        else if (elementType.equals("单位"))
            activity.startActivityForResult(starter, 101);
    }

    /**
     * Returning true opts this activity into event-bus delivery, which the onEventMainThread
     * handlers below depend on to receive job results.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void bindView() {
        super.bindView();

        // The layout must be set before the getViewById lookups below, or they would find no
        // views.
        setContentView(R.layout.activity_choose_element);
        {
            Intent intent = getIntent();
            consumptionType = intent.getIntExtra("ChooseElementActivity.consumptionType", 1);
            elementType = intent.getStringExtra("ChooseElementActivity.elementType");
            consumptionId = intent.getStringExtra("ChooseElementActivity.consumptionId");
        }
        topBar = (TopBar) getViewById(R.id.topbar_choose_element);
        searchEdit = (ClearEditText) getViewById(R.id.bvedt_search);
        listView = (RefreshAndSlideListView) getViewById(R.id.raslv_element);

        //listview
        if (elementType.equals("名称")) {
            // The adapter is built directly over this type's cached list; later code updates both
            // the cache and adapter.getData().
            adapter = new ConsumptionAttrAdapter(this, R.layout.listitem_choose_element,
                    ConsumptionCache.getInstance().nameAttrs.get(consumptionType), consumptionType, elementType);
        } else if (elementType.equals("单位")) {
            adapter = new ConsumptionAttrAdapter(this, R.layout.listitem_choose_element,
                ConsumptionCache.getInstance().unitAttrs.get(consumptionType), consumptionType, elementType);
        }
        listView.setAdapter(adapter);
        // Shows the empty hint right away for an empty list; after this point, filterElements
        // keeps the hint in sync.
        if (adapter.getData().isEmpty()) {
            listView.setErrorMsg(R.drawable.hint_content_empty,
                    String.format("没有搜索到相应%s，可新增%s", elementType, elementType), null);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        //topbar
        topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.topbar_create_co_selector2,
                ConsumptionCache.getInstance().getTypeName(consumptionType) + elementType,
                R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                // A null attribute puts the dialog in create mode.
                showAttrDialog(null);
            }
        });
        //searchEdit
        searchEdit.setHint("搜索" + elementType);
        searchEdit.clearFocus();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editor) {
                searchText = editor.toString();
                // Every edit re-filters the list, and any open slide item is closed so it is not
                // left showing over rows that have moved.
                filterElements();
                listView.getRefreshableView().closeSlideItem();
            }
        });
        //listView
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SlideListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<SlideListView> pullToRefreshBase) {
                // The refresh indicator is stopped in the GetConsumptionAttrListResult handler,
                // not here.
                GetConsumptionAttrListJob job = new GetConsumptionAttrListJob(consumptionType);
                startJob(job);
            }
        });
        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored whenever the slide list reports its items as not clickable.
                if (!listView.getRefreshableView().isItemClickable()) return;
                Intent intent = new Intent();
                // The list's click positions are one ahead of adapter indices, so position 1 maps
                // to adapter item 0.
                intent.putExtra("ChooseElementActivity.elementValue",
                        adapter.getItem(position - 1).attrName);
                // The consumption id is echoed back so the caller knows which entry the chosen
                // value belongs to.
                intent.putExtra("ChooseElementActivity.consumptionValue", consumptionId);
                setResult(Activity.RESULT_OK, intent);
                ChooseElementActivity.this.finish();
            }
        });
        adapter.setOnAttrActionListener(new ConsumptionAttrAdapter.ConsumptionAttrListener() {
            @Override
            public void onEdit(ConsumptionEntity.ConsumptionAttr attr) {
                listView.getRefreshableView().closeSlideItem();
                // Attributes with isCustom 0 are system attributes and cannot be edited; only
                // custom ones open the edit dialog.
                if (attr.isCustom == 0)
                    Toast.makeText(ChooseElementActivity.this, "系统属性不支持编辑！", Toast.LENGTH_SHORT).show();
                else {
                    showAttrDialog(attr);
                }
            }

            @Override
            public void onDelete(final ConsumptionEntity.ConsumptionAttr attr) {
                listView.getRefreshableView().closeSlideItem();
                // The same isCustom 0 rule blocks deleting system attributes.
                if (attr.isCustom == 0)
                    Toast.makeText(ChooseElementActivity.this, "系统属性不支持删除！", Toast.LENGTH_SHORT).show();
                else {
                    new AlertDialog.Builder(ChooseElementActivity.this)
                    .setTitle("提示")
                    .setMessage("是否要确认删除该" + elementType)
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The delete argument takes a list of ids, so the single id is wrapped
                            // in one.
                            ArrayList<String> list = new ArrayList<>();
                            list.add(attr.id);
                            deleteAttr(new ConsumptionEntity.DeleteConsumptionAttrArg(list));
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show().setCanceledOnTouchOutside(true);
                }
            }
        });
    }

    /**
     * Applies searchText to the adapter and switches between the empty hint and the normal list
     * depending on whether any rows remain.
     */
    private void filterElements() {
        adapter.filter(searchText);
        if (adapter.getData().isEmpty()) {
            listView.setErrorMsg(R.drawable.hint_content_empty,
                    String.format("没有搜索到相应%s，可新增%s", elementType, elementType), null);
        } else
            listView.clearErrorMsg();
    }

    /**
     * Opens an input dialog that creates an attribute when attr is null and renames attr
     * otherwise; validation runs before any job is started.
     */
    private void showAttrDialog(final ConsumptionEntity.ConsumptionAttr attr) {
        View view = getLayoutInflater().inflate(R.layout.view_edt_add_element, null);
        final EditText editText = (EditText) view.findViewById(R.id.edt_add_element);
        // Names are capped at 15 characters and units at 6 by an input filter, so longer input
        // cannot be typed or pasted.
        if (elementType.equals("名称")) {
            editText.setHint("最长支持15个字符");
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        } else if (elementType.equals("单位")) {
            editText.setHint("最长支持6个字符");
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        }
        if (attr != null) {
            editText.setText(attr.attrName);
            // Prefills the current name and puts the cursor at its end for editing.
            editText.setSelection(attr.attrName.length());
        }

        // 对话框
        final AlertDialog dialog = new AlertDialog.Builder(ChooseElementActivity.this)
                .setTitle((attr == null ? "新增" : "编辑") + elementType)
                .setView(view)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();
        // The positive button is given no listener in the builder and is wired after show(),
        // because AlertDialog's builder buttons always dismiss the dialog; this way the dialog
        // stays open when validation fails.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        //确定按钮
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attr == null) {
                    // 新增
                    if (editText.getText().toString().trim().isEmpty()) {
                        Toast.makeText(ChooseElementActivity.this, elementType + "不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (!TimeUtil.containsSpecialChar(editText.getText().toString().trim())) {
                            List<ConsumptionEntity.ConsumptionAttr> list = new ArrayList<>();
                            if (elementType.equals("名称")) {
                                list.addAll(ConsumptionCache.getInstance().nameAttrs.get(consumptionType));
                            } else if (elementType.equals("单位")) {
                                list.addAll(ConsumptionCache.getInstance().unitAttrs.get(consumptionType));
                            }
                            for (ConsumptionEntity.ConsumptionAttr attr1 : list) {
                                if (attr1.attrName.equals(editText.getText().toString().trim())) {
                                    Toast.makeText(ChooseElementActivity.this, elementType + "已经存在", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        } else {
                            Toast.makeText(ChooseElementActivity.this, elementType + "包含非法字符，请重新填写",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The attribute type is sent as 0 for "名称" and 1 for "单位".
                    ConsumptionEntity.CreateConsumptionAttrArg arg = new ConsumptionEntity.CreateConsumptionAttrArg();
                    arg.consumptionType = consumptionType;
                    arg.attrName = editText.getText().toString().trim();
                    if (elementType.equals("名称")) {
                        arg.type = 0;
                    } else if (elementType.equals("单位")) {
                        arg.type = 1;
                    }
                    createAttr(arg);
                    // The dialog closes as soon as the job starts; success or failure is handled
                    // in the CreateConsumptionAttrResult handler.
                    dialog.dismiss();
                } else {
                    // 编辑
                    if (editText.getText().toString().trim().isEmpty()) {
                        Toast.makeText(ChooseElementActivity.this, elementType + "不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (!TimeUtil.containsSpecialChar(editText.getText().toString().trim())) {
                            List<ConsumptionEntity.ConsumptionAttr> list = new ArrayList<>();
                            if (elementType.equals("名称")) {
                                list.addAll(ConsumptionCache.getInstance().nameAttrs.get(consumptionType));
                            } else if (elementType.equals("单位")) {
                                list.addAll(ConsumptionCache.getInstance().unitAttrs.get(consumptionType));
                            }
                            // The trimmed text is compared with every cached name except the
                            // attribute being edited.
                            for (ConsumptionEntity.ConsumptionAttr attr1 : list) {
                                if (!attr.id.equals(attr1.id)
                                        && attr1.attrName.equals(editText.getText().toString().trim())) {
                                    Toast.makeText(ChooseElementActivity.this, elementType + "已经存在", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        } else {
                            Toast.makeText(ChooseElementActivity.this, elementType + "包含非法字符，请重新填写",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // If the trimmed text matches the current name, no update job is started and
                    // the dialog simply closes.
                    if (!editText.getText().toString().trim().equals(attr.attrName)) {
                        ConsumptionEntity.UpdateConsumptionAttrArg arg =
                                new ConsumptionEntity.UpdateConsumptionAttrArg(attr.id, editText.getText().toString().trim());
                        updateAttr(arg);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //键盘弹出
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                DensityUtil.showKeyboard(ChooseElementActivity.this, editText);
            }
        });
        // Hides the keyboard on every kind of dismiss, including cancel and touching outside the
        // dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DensityUtil.hideSoftInput(ChooseElementActivity.this);
            }
        });
    }

    /**
     * Each of the three job starters shows a busy indicator, which the matching result handler
     * clears with dismissBusyIndicator.
     */
    private void createAttr(ConsumptionEntity.CreateConsumptionAttrArg attr) {
        CreateConsumptionAttrJob job = new CreateConsumptionAttrJob(attr);
        startJobWithBusyIndicator(job, "请稍候...");
    }

    private void updateAttr(ConsumptionEntity.UpdateConsumptionAttrArg attr) {
        UpdateConsumptionAttrJob job = new UpdateConsumptionAttrJob(attr);
        startJobWithBusyIndicator(job, "请稍候...");
    }

    private void deleteAttr(ConsumptionEntity.DeleteConsumptionAttrArg arg) {

        DeleteConsumptionAttrJob job = new DeleteConsumptionAttrJob(arg);
        startJobWithBusyIndicator(job, "请稍候...");
    }

    //events
    public void onEventMainThread(ConsumptionEntity.GetConsumptionAttrListResult result) {
        // Stops the pull-to-refresh animation whether or not the reload succeeded.
        if (listView.isRefreshing())
            listView.onRefreshComplete();
        if (result.isSucc) {
            if (elementType.equals("名称")) {
                // The list is read back from ConsumptionCache rather than from the result, then
                // re-filtered with the current search text.
                adapter.setData(ConsumptionCache.getInstance().nameAttrs.get(consumptionType));
            } else if (elementType.equals("单位")) {
                adapter.setData(ConsumptionCache.getInstance().unitAttrs.get(consumptionType));
            }
            filterElements();
        } else if (!result.isExceptionHandled) {
            // Errors are shown here only if they have not already been handled elsewhere.
            Toast.makeText(ChooseElementActivity.this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success, builds the new attribute locally from the returned id and the sent argument and
     * marks it custom. It is inserted at index 0 of both the cache list and the adapter data, then
     * the list scrolls to the top and is re-filtered.
     */
    public void onEventMainThread(final ConsumptionEntity.CreateConsumptionAttrResult result) {
        dismissBusyIndicator();
        if (result.isSucc) { //如果成功
            ConsumptionEntity.ConsumptionAttr attr = new ConsumptionEntity.ConsumptionAttr();
            attr.id = result.id;
            attr.consumptionType = result.attrArg.consumptionType;
            attr.type = result.attrArg.type;
            attr.attrName = result.attrArg.attrName;
            attr.isCustom = 1;

            if (elementType.equals("名称")) {
                ConsumptionCache.getInstance().nameAttrs.get(consumptionType).add(0, attr);
            } else if (elementType.equals("单位")) {
                ConsumptionCache.getInstance().unitAttrs.get(consumptionType).add(0, attr);
            }
            adapter.getData().add(0, attr);

            listView.getRefreshableView().smoothScrollToPosition(0);
            filterElements();
        } else if (!result.isExceptionHandled) {
            // A 1000 error code whose message contains "不能重复添加" is treated as a duplicate, and the
            // list is refreshed to pick up the existing entry. Any other failure offers a retry.
            if (result.errCode == 1000 && result.errMsg.contains("不能重复添加")) {
                Toast.makeText(ChooseElementActivity.this, elementType + "已经存在", Toast.LENGTH_SHORT).show();
                listView.setRefreshing();
            } else {
                new AlertDialog.Builder(ChooseElementActivity.this)
                        .setTitle("提示")
                        .setMessage("新增" + elementType + " " + result.attrArg.attrName + " 失败")
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry resubmits the same argument object that failed.
                                createAttr(result.attrArg);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show().setCanceledOnTouchOutside(true);
            }
        }
    }
    /**
     * Renames the cached attribute in place; the copied list still holds the same objects, so
     * setting attrName changes the entry held in the cache.
     */
    public void onEventMainThread(ConsumptionEntity.UpdateConsumptionAttrResult result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            List<ConsumptionEntity.ConsumptionAttr> list = new ArrayList<>();
            if (elementType.equals("名称")) {
                list.addAll(ConsumptionCache.getInstance().nameAttrs.get(consumptionType));
            } else if (elementType.equals("单位")) {
                list.addAll(ConsumptionCache.getInstance().unitAttrs.get(consumptionType));
            }
            for (ConsumptionEntity.ConsumptionAttr attr : list) {
                // Ids are expected to be unique, so the loop stops at the first match.
                if (result.attrArg.id.equals(attr.id)) {
                    attr.attrName = result.attrArg.attrName;
                    break;
                }
            }
            // Re-filtering lets the renamed entry appear in or drop out of the current search.
            filterElements();
            Toast.makeText(ChooseElementActivity.this, "更新" + elementType + "成功", Toast.LENGTH_SHORT).show();
        } else {
            if (!result.isExceptionHandled)
                Toast.makeText(ChooseElementActivity.this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
        }
    }
    public void onEventMainThread(ConsumptionEntity.DeleteConsumptionAttrResult result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            // Collects the affected objects from the adapter data first. The same objects are then
            // removed from the cache list and the adapter data, so both stay consistent.
            List<ConsumptionEntity.ConsumptionAttr> removeList = new ArrayList<>();
            for (ConsumptionEntity.ConsumptionAttr attr : adapter.getData()) {
                if (result.ids.contains(attr.id)) {
                    removeList.add(attr);
                }
            }
            if (elementType.equals("名称")) {
                ConsumptionCache.getInstance().nameAttrs.get(consumptionType).removeAll(removeList);
            } else if (elementType.equals("单位")) {
                ConsumptionCache.getInstance().unitAttrs.get(consumptionType).removeAll(removeList);
            }

            // The adapter data is updated separately from the cache before filterElements
            // re-applies the search.
            adapter.getData().removeAll(removeList);
            filterElements();
        } else if (!result.isExceptionHandled) {
            Toast.makeText(ChooseElementActivity.this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
        }
    }
}
