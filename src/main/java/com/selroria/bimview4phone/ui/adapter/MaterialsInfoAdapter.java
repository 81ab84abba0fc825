/*
 * Feeds an ExpandableListView from MaterialsGroupEntity groups, each holding its children in
 * mItemList. The groups list is kept by reference, so every count and lookup reads the caller's
 * current contents. Group views show only the group name. Child views show either an attachment's
 * file name or a name and value pair, depending on type, and every child tap goes to
 * MaterialsChildClickListener with the child entity.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.MaterialsInfoEvent;

import java.util.List;

/**
 * 材料库详情：基本信息、自定义信息与资料附件三组；附件行显示文件名，可点击预览
 */
public class MaterialsInfoAdapter extends BaseExpandableListAdapter {

    public interface MaterialsChildClickListener {
        void onChildClick(MaterialsInfoEvent.MaterialsChildEntity child);
    }

    private final Context context;
    /**
     * Not copied; each count and getter reads it as it is at call time.
     */
    private final List<MaterialsInfoEvent.MaterialsGroupEntity> groups;
    private MaterialsChildClickListener childClickListener;

    public MaterialsInfoAdapter(Context context, List<MaterialsInfoEvent.MaterialsGroupEntity> groups) {
        this.context = context;
        this.groups = groups;
    }

    public void setChildClickListener(MaterialsChildClickListener listener) {
        this.childClickListener = listener;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).mItemList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).mItemList.get(childPosition);
    }

    /**
     * Ids are plain positions, and hasStableIds returns false, so they are not treated as lasting
     * across data changes.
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
        // Both view methods reuse convertView when one is given and inflate the materials layouts
        // otherwise.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_materials_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_materials_group_name)).setText(groups.get(groupPosition).mGroupName);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_materials_child, parent, false);
        }
        final MaterialsInfoEvent.MaterialsChildEntity child = groups.get(groupPosition).mItemList.get(childPosition);
        // Attachment children (type ATTACH_TYPE) show attachment.fileName as the name and set the
        // value to empty, so a recycled row does not keep another child's value.
        boolean attach = child.type == MaterialsInfoEvent.MaterialsChildEntity.ATTACH_TYPE;
        ((TextView) convertView.findViewById(R.id.tv_materials_child_name)).setText(attach ? child.attachment.fileName : child.name);
        ((TextView) convertView.findViewById(R.id.tv_materials_child_value)).setText(attach ? "" : child.value);
        // A new listener is set on every bind, so a recycled view points at the current child;
        // with no listener set, taps do nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (childClickListener != null) childClickListener.onChildClick(child);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
