/*
 * Backs an ExpandableListView of filter conditions taken from a caller-owned list of FilterParams.
 * Group rows show a condition's name and its selected option. Child rows show each option, with a
 * check mark when isChosen matches it against the group's selectedOption. Tapping an option's
 * expand arrow only reports its group and child positions to OnFilterItemClickListener. Changes to
 * options, selectedOption or expanded show only after the adapter is refreshed.
 */
package com.selroria.mylubancommon.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.helper.FilterParams;

import java.util.List;

/**
 * Groups are the filter conditions, showing their name and current choice; children are the
 * options of a condition. An option with sub-options has an arrow that asks the listener to show
 * or hide them.
 */
public class FilterAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    /**
     * Held by reference, so edits the caller makes to this list appear on the next refresh.
     */
    private final List<FilterParams> groups;
    private OnFilterItemClickListener itemClickListener;

    public FilterAdapter(Context context, List<FilterParams> groups) {
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
    }

    public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<FilterParams.FilterOption> options = groups.get(groupPosition).options;
        // A condition with a null options list counts as having no children.
        return options == null ? 0 : options.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).options.get(childPosition);
    }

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
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_filter_group, parent, false);
        }
        FilterParams group = groups.get(groupPosition);
        ((TextView) convertView.findViewById(R.id.tv_filter_group_name)).setText(group.groupPair == null ? "" : group.groupPair.second);
        FilterParams.FilterOption chosen = group.selectedOption;
        String value = "";
        // A chosen sub-option takes precedence over its parent item, and its label is trimmed, so
        // " A1 " shows as "A1". With no selection the value stays blank.
        if (chosen != null && chosen.childPair != null) {
            value = chosen.childPair.second.trim();
        } else if (chosen != null && chosen.itemPair != null) {
            value = chosen.itemPair.second;
        }
        ((TextView) convertView.findViewById(R.id.tv_filter_group_value)).setText(value);
        // The arrow is turned upside down while the group is open.
        convertView.findViewById(R.id.iv_filter_group_arrow).setRotation(isExpanded ? 180 : 0);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_filter_child, parent, false);
        }
        FilterParams.FilterOption option = groups.get(groupPosition).options.get(childPosition);
        TextView name = (TextView) convertView.findViewById(R.id.tv_filter_child_name);
        // Options that carry a childPair are sub-options and show its label; plain options show
        // their itemPair label.
        name.setText(option.childPair != null ? option.childPair.second : option.itemPair.second);
        boolean selected = isChosen(groups.get(groupPosition).selectedOption, option);
        name.setSelected(selected);
        convertView.findViewById(R.id.iv_filter_child_check).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

        ImageView expand = (ImageView) convertView.findViewById(R.id.iv_filter_child_expand);
        // Only expandable options without a childPair get the arrow, so sub-options never show it.
        expand.setVisibility(option.expandable && option.childPair == null ? View.VISIBLE : View.GONE);
        expand.setRotation(option.expanded ? 180 : 0);
        // The listener is set again on every bind; otherwise a recycled row would report the
        // positions of the option it last showed.
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(groupPosition, childPosition);
                }
            }
        });
        return convertView;
    }

    /**
     * Matches by keys (first), not by labels. The item keys must be equal; then two absent
     * childPairs match, one absent does not, and two present ones compare their keys. For example,
     * chosen item A with no child against option A/A1 gives false, so only the plain A row gets
     * the check.
     */
    private static boolean isChosen(FilterParams.FilterOption chosen, FilterParams.FilterOption option) {
        if (chosen == null || chosen.itemPair == null || option.itemPair == null
                || !chosen.itemPair.first.equals(option.itemPair.first)) {
            return false;
        }
        if (chosen.childPair == null || option.childPair == null) {
            return chosen.childPair == option.childPair;
        }
        return chosen.childPair.first.equals(option.childPair.first);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Receives the positions of the option whose expand arrow was tapped.
     */
    public interface OnFilterItemClickListener {
        void onClick(int groupPosition, int childPosition);
    }
}
