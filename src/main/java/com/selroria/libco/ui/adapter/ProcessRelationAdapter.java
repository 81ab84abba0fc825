/*
 * Extends the rich-form adapter for the process form, changing how select-list and relation rows
 * are labelled. For select lists it shows a department's name or a priority's priorityName after
 * the base binding. For relation rows it maps bindType to a label, a colour and a delete control;
 * confirming deletion clears the binding on the item and rebinds that row.
 */
package com.selroria.libco.ui.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.View;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.e_2;
import com.selroria.libco.R;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.ui.view.rich.RichAdapter;
import com.selroria.mylubancommon.ui.view.rich.RichItems;

import java.util.List;

/**
 * 项目关联适配器
 */
public class ProcessRelationAdapter extends RichAdapter {

    public ProcessRelationAdapter(List<c> data, SparseIntArray config) {
        super(data, config);
    }

    @Override
    protected void bindSelectList(final e_2 holder, final RichItems.SelectListItem item) {
        // The base binding runs first; the value text is then replaced only for CompItem and
        // ProcessPriority values, and other value types keep what the base set.
        super.bindSelectList(holder, item);
        if (item.value instanceof CompInfo.CompItem) {
            holder.a(R.id.tv_item_select_list_value, ((CompInfo.CompItem) item.value).name);
        } else if (item.value instanceof ProcessEntity.ProcessPriority) {
            holder.a(R.id.tv_item_select_list_value, ((ProcessEntity.ProcessPriority) item.value).priorityName);
        }
    }

    @Override
    protected void bindSelectListEdit(final e_2 holder, final RichItems.SelectListItem item) {
        super.bindSelectListEdit(holder, item);
        if (item.value instanceof CompInfo.CompItem) {
            holder.a(R.id.tv_item_select_list_edit_value, ((CompInfo.CompItem) item.value).name);
        } else if (item.value instanceof ProcessEntity.ProcessPriority) {
            holder.a(R.id.tv_item_select_list_edit_value, ((ProcessEntity.ProcessPriority) item.value).priorityName);
        }
    }

    @Override
    protected void bindRelation(final e_2 holder, final RichItems.RelationItem item) {
        super.bindRelation(holder, item);
        // Starts empty, so an unrecognised bindType shows no name.
        String strItemName = "";
        // bindType is the relation kind: 1 is a project, 2 a component, 3 a component type and 4
        // a DWG drawing. Any other value leaves the name empty.
        if (item.bindType == 1) {
            strItemName = "反查关联工程";
        } else if (item.bindType == 2) {
            strItemName = "反查关联构件";
        } else if (item.bindType == 3) {
            strItemName = "反查关联构件类型";
        } else if (item.bindType == 4) {
            strItemName = "反查关联DWG图纸";
        }
        holder.a(R.id.tv_item_relation_name, strItemName);
    }

    @Override
    protected void bindRelationEdit(final e_2 holder, final RichItems.RelationItem item) {
        super.bindRelationEdit(holder, item);
        // "选填" is kept for bindType 0 or any unknown value. In the chain below, the value text is
        // grey when bindType is 0 and purple otherwise, and the delete icon is shown only for
        // types 1 to 3, so a DWG binding (4) has no delete control here.
        String text = "选填";
        if (item.bindType == 1) {
            text = "工程";
        } else if (item.bindType == 2) {
            text = "构件";
        } else if (item.bindType == 3) {
            text = "构件类型";
        } else if (item.bindType == 4) {
            text = "DWG图纸";
        }

        /*--- 需求： 已选择关联 ---*/
        holder.a(R.id.tv_item_relation_edit_name, item.title)
                .a(R.id.tv_item_relation_edit_value, text)
                .d(R.id.tv_item_relation_edit_value, item.bindType == 0 ? Color.parseColor("#808080") : Color.parseColor("#5c58f9"))
                .e(R.id.iv_item_relation_edit_delete, (item.bindType == 1 || item.bindType == 2 || item.bindType == 3) ? View.VISIBLE : View.GONE)
                .a(R.id.iv_item_relation_edit_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        new AlertDialog.Builder(k).setMessage("是否删除关联？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming sets bindType to 0 and drops coBinds, then
                                        // rebinds the row by its layout position, so it shows "选填"
                                        // in grey with no delete icon; cancelling or tapping
                                        // outside the dialog leaves the item unchanged.
                                        item.bindType = 0;
                                        item.coBinds = null;
                                        notifyItemChanged(holder.getLayoutPosition());
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show()
                                .setCanceledOnTouchOutside(true);
                    }
                });
    }
}
