/*
 * A drop-down list of cooperation types whose rows show each type's name. The popup keeps its own
 * copy of the types next to the adapter's list of names, and setCoTypes fills both in the same
 * order, so a clicked row's position indexes straight into the copy to hand the chosen type to the
 * listener. Choosing a row dismisses the popup before onSelected is called.
 */
package com.selroria.bimview4phone.ui.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetCooperationTypeEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 协作类型下拉列表
 */
public class CoTypePopup extends PopupWindow {

    public interface OnCoTypeSelectListener {
        void onSelected(View v, int position, GetCooperationTypeEvent.CoTypeVo cotypeVo);

        void onShow();

        void onDismiss();
    }

    /**
     * Filled by copying in setCoTypes, so later changes to the caller's list don't show until
     * setCoTypes is called again.
     */
    private final List<GetCooperationTypeEvent.CoTypeVo> coTypes = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private OnCoTypeSelectListener listener;

    public CoTypePopup(View contentView, int width, int height, boolean focusable, List<GetCooperationTypeEvent.CoTypeVo> coTypes) {
        super(contentView, width, height, focusable);
        ListView listView = (ListView) contentView.findViewById(R.id.lv_cotype);
        adapter = new ArrayAdapter<>(contentView.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        setCoTypes(coTypes);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (listener != null) listener.onSelected(view, position, CoTypePopup.this.coTypes.get(position));
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) listener.onDismiss();
            }
        });
    }

    /**
     * Both lists are cleared and refilled from types in the same order, keeping adapter row i
     * matched to coTypes entry i; an empty list leaves the popup with no rows.
     */
    public void setCoTypes(List<GetCooperationTypeEvent.CoTypeVo> types) {
        coTypes.clear();
        coTypes.addAll(types);
        adapter.clear();
        for (GetCooperationTypeEvent.CoTypeVo type : types) {
            adapter.add(type.name);
        }
    }

    public void setOnCoTypeSelectListener(OnCoTypeSelectListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
        if (listener != null) listener.onShow();
    }
}
