/*
 * Lists attributes narrowed by a search text. all holds the full list, data holds the rows whose
 * attrName contains the current keyword, and the list view reads only data. setData and filter
 * both rebuild data from all and then notify. Each row's edit and delete buttons hand that row's
 * own attribute to the listener.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ConsumptionEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The names or units of one consumption type, narrowed by a search text; each row slides open
 * to edit or delete buttons.
 */
public class ConsumptionAttrAdapter extends BaseAdapter {
    public interface ConsumptionAttrListener {
        void onEdit(ConsumptionEntity.ConsumptionAttr attr);

        void onDelete(ConsumptionEntity.ConsumptionAttr attr);
    }

    private final LayoutInflater inflater;
    private final int layoutId;
    /**
     * all is the list as given, or a fresh empty list for null; data is final and only cleared and
     * refilled by filter.
     */
    private List<ConsumptionEntity.ConsumptionAttr> all;
    private final List<ConsumptionEntity.ConsumptionAttr> data = new ArrayList<>();
    /**
     * Starts empty, and every string contains the empty string, so all attributes with a non-null
     * name show until filter is called with real text.
     */
    private String keyword = "";
    private ConsumptionAttrListener listener;

    public ConsumptionAttrAdapter(Context context, int layoutId, List<ConsumptionEntity.ConsumptionAttr> attrs,
                                  int consumptionType, String elementType) {
        inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        setData(attrs);
    }

    public void setOnAttrActionListener(ConsumptionAttrListener listener) {
        this.listener = listener;
    }

    /**
     * The list is kept, not copied, so additions to it show at the next filter.
     */
    public void setData(List<ConsumptionEntity.ConsumptionAttr> attrs) {
        // Re-applies the last keyword, so a new list arrives already narrowed by the current
        // search.
        all = attrs == null ? new ArrayList<ConsumptionEntity.ConsumptionAttr>() : attrs;
        filter(keyword);
    }

    /** The rows shown now, those whose name contains the search text. */
    public List<ConsumptionEntity.ConsumptionAttr> getData() {
        // The same list object is cleared and refilled by each filter, so a caller holding it sees
        // later changes.
        return data;
    }

    /**
     * Null counts as empty and the text is trimmed. Matching is a case-sensitive substring test,
     * so keyword "bar" keeps "rebar" but "Bar" does not. Attributes with a null name are always
     * left out.
     */
    public void filter(String text) {
        keyword = text == null ? "" : text.trim();
        data.clear();
        for (ConsumptionEntity.ConsumptionAttr attr : all) {
            if (attr.attrName != null && attr.attrName.contains(keyword)) {
                data.add(attr);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ConsumptionEntity.ConsumptionAttr getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, parent, false);
        }
        // Final so each click handler keeps its row's attribute; handlers are set again on every
        // bind, so a recycled row never reports the attribute it showed before.
        final ConsumptionEntity.ConsumptionAttr attr = data.get(position);
        ((TextView) convertView.findViewById(R.id.tv_element_name)).setText(attr.attrName);
        convertView.findViewById(R.id.tv_element_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onEdit(attr);
            }
        });
        convertView.findViewById(R.id.tv_element_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onDelete(attr);
            }
        });
        return convertView;
    }
}
