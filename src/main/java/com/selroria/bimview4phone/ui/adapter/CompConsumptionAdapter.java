/*
 * Shows consumption rows in an expandable list: one group for each key of the given map and, under
 * it, one child for each bean in that key's list. updateData copies the keys into types and the
 * value lists into items. Group position i therefore reads types[i] for its header text and
 * items[i] for its children. Group order is whatever order the map's entrySet yields. Children
 * show a name line and a quantity-with-unit line, and they are never selectable.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetMultiCompConsumptionEvent.CompConsumptionBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A component's consumption grouped by consumption type: a group row per type and a row per
 * consumed item with its quantity and unit.
 */
public class CompConsumptionAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    /**
     * types and items are parallel lists where index i of both belongs to group i; updateData is
     * the only place that fills them, so their sizes stay equal.
     */
    private final List<String> types = new ArrayList<>();
    private final List<List<CompConsumptionBean>> items = new ArrayList<>();

    public CompConsumptionAdapter(Context context, Map<String, List<CompConsumptionBean>> grouped) {
        inflater = LayoutInflater.from(context);
        updateData(grouped);
    }

    /**
     * The groups are rebuilt from scratch because both lists are cleared first, so passing the
     * same map twice gives the same groups, not duplicates. Each value list is added by reference,
     * not copied, and a null map throws at entrySet.
     */
    public void updateData(Map<String, List<CompConsumptionBean>> grouped) {
        types.clear();
        items.clear();
        for (Map.Entry<String, List<CompConsumptionBean>> entry : grouped.entrySet()) {
            types.add(entry.getKey());
            items.add(entry.getValue());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return types.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // the fragment opens group 0 before any data has come
        return groupPosition < items.size() ? items.get(groupPosition).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return types.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).get(childPosition);
    }

    /**
     * Ids are just positions, which is why hasStableIds reports false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row gets its text set again on every call, so it never keeps the type it
        // showed before.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comp_info_group_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_group_name)).setText(types.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_comp_consumption, parent, false);
        }
        // The quantity line is the quantity followed directly by the unit, joined by string
        // concatenation with no space between them.
        CompConsumptionBean bean = items.get(groupPosition).get(childPosition);
        ((TextView) convertView.findViewById(R.id.tv_consumption_name)).setText(bean.consumptionName);
        ((TextView) convertView.findViewById(R.id.tv_consumption_quantity)).setText(bean.quantity + bean.consumptionUnit);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
