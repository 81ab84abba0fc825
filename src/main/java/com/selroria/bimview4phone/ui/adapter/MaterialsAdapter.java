/*
 * Binds a flat list whose entries are MaterialsGroupEntity headers (type 1) or
 * MaterialsChildEntity rows (type 2), with both layouts registered in the constructor. A tap on a
 * group picks one of two calls by isExpanded, using the row's position at tap time. A tap on a
 * child with docInfo forwards that document to OnDocClickListener.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.view.View;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.MaterialsEvent;
import com.selroria.mylubancommon.events.GetProjDocEvent;

import java.util.List;

/**
 * 构件材料信息：可展开的分组（类型1）与属性行（类型2）；带资料的属性行可点开资料
 */
public class MaterialsAdapter extends g<c> {

    public interface OnDocClickListener {
        void onDocClick(GetProjDocEvent.DocInfo docInfo);
    }

    private OnDocClickListener onDocClickListener;

    public MaterialsAdapter(List<c> data) {
        super(data);
        a(1, R.layout.listitem_materials_group);
        a(2, R.layout.listitem_materials_child);
    }

    public void setOnDocClickListener(OnDocClickListener listener) {
        this.onDocClickListener = listener;
    }

    @Override
    protected void a(final e_2 holder, c item) {
        // Any entry that is not a group is cast to MaterialsChildEntity, so a third entry type
        // would throw ClassCastException here.
        if (item instanceof MaterialsEvent.MaterialsGroupEntity) {
            final MaterialsEvent.MaterialsGroupEntity group = (MaterialsEvent.MaterialsGroupEntity) item;
            holder.a(R.id.tv_materials_group_name, group.mGroupName)
                    .a(R.id.iv_materials_group_arrow, group.isExpanded() ? R.drawable.common_arrow_up_r : R.drawable.common_arrow_down_r);
            holder.a().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read when tapped rather than at bind time, because
                    // rows above may have been added or removed since binding.
                    if (group.isExpanded()) {
                        b(holder.getAdapterPosition(), false);
                    } else {
                        a(holder.getAdapterPosition(), false);
                    }
                }
            });
        } else {
            final MaterialsEvent.MaterialsChildEntity child = (MaterialsEvent.MaterialsChildEntity) item;
            // A child that has a document shows the document's file name in place of its value.
            holder.a(R.id.tv_materials_child_name, child.name)
                    .a(R.id.tv_materials_child_value, child.docInfo != null ? child.docInfo.filename : child.value);
            holder.a().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Children without docInfo ignore taps, and so does every child when no
                    // listener is set.
                    if (child.docInfo != null && onDocClickListener != null) {
                        onDocClickListener.onDocClick(child.docInfo);
                    }
                }
            });
        }
    }
}
