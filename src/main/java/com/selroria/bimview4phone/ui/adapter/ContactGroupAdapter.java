/*
 * Shows contacts in an expandable list with one group per BvContactsGroup and one child per entry
 * of its contactItems. Each group header shows the group name with its child count. In
 * multi-select mode, groups and children show check icons drawn from their isChecked flags, and
 * when needSign is also set each child shows a sign marker drawn from isSign. The adapter never
 * changes these flags: taps are forwarded with their positions to OnContactCheckListener, so the
 * flags change only through what the listener does. Each child name has the first match of the
 * keyword coloured.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.mylubancommon.commondata.ContactEntity;

import java.util.List;

/**
 * 联系人按角色分组；多选时分组与联系人带勾选框，需要签名时联系人带签名标记
 */
public class ContactGroupAdapter extends BaseExpandableListAdapter {

    public interface OnContactCheckListener {
        void onChildChecked(int groupPosition, int childPosition, View v);

        void onGroupChecked(int groupPosition, View v);

        void onSignToggled(int groupPosition, int childPosition, View v);
    }

    private final Context context;
    /**
     * Kept as passed; group and child positions index straight into it.
     */
    private final List<ContactEntity.BvContactsGroup> groups;
    private final boolean isMultiMode;
    private final boolean needSign;
    private OnContactCheckListener listener;
    /**
     * Null or empty means no highlight; setKeyword does not refresh, so a new keyword shows only
     * on rows bound afterwards.
     */
    private String keyword;

    public ContactGroupAdapter(Context context, List<ContactEntity.BvContactsGroup> groups, boolean isMultiMode, boolean needSign) {
        this.context = context;
        this.groups = groups;
        this.isMultiMode = isMultiMode;
        this.needSign = needSign;
    }

    public void setOnContactCheckListener(OnContactCheckListener listener) {
        this.listener = listener;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose contactItems is null has no children, and its header count reads 0.
        List<ContactEntity.CoUserInfoItem> items = groups.get(groupPosition).contactItems;
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The list asks only for child positions below getChildrenCount, which is 0 for a null
        // contactItems, so no missing list is read here.
        return groups.get(groupPosition).contactItems.get(childPosition);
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
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_contact_group, parent, false);
        }
        // The header shows the child count in parentheses, so a group named Design with 4 contacts
        // reads Design(4).
        ContactEntity.BvContactsGroup group = groups.get(groupPosition);
        ((TextView) convertView.findViewById(R.id.tv_contact_group_name)).setText(group.groupName + "(" + getChildrenCount(groupPosition) + ")");
        ImageView check = (ImageView) convertView.findViewById(R.id.iv_contact_group_check);
        // GONE rather than INVISIBLE, so outside multi-select mode the check icon takes no space.
        check.setVisibility(isMultiMode ? View.VISIBLE : View.GONE);
        check.setImageResource(group.isChecked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck);
        // The listener is set again on every bind, so a recycled header reports its current
        // groupPosition.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onGroupChecked(groupPosition, v);
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_contact_child, parent, false);
        }
        ContactEntity.CoUserInfoItem item = groups.get(groupPosition).contactItems.get(childPosition);
        ((TextView) convertView.findViewById(R.id.tv_contact_name)).setText(highlight(ContactEntity.formatContactNameMuti(item.username, item.realname)));
        ImageView check = (ImageView) convertView.findViewById(R.id.iv_contact_check);
        check.setVisibility(isMultiMode ? View.VISIBLE : View.GONE);
        check.setImageResource(item.isChecked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onChildChecked(groupPosition, childPosition, v);
            }
        });
        TextView sign = (TextView) convertView.findViewById(R.id.tv_contact_sign);
        // The sign marker needs both multi-select and needSign; in single mode it stays hidden
        // even when needSign is true.
        sign.setVisibility(isMultiMode && needSign ? View.VISIBLE : View.GONE);
        sign.setBackgroundResource(item.isSign ? R.drawable.shape_need_sign : R.drawable.shape_not_need_sign);
        sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onSignToggled(groupPosition, childPosition, v);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report selectable so the list can deliver child clicks.
        return true;
    }

    /**
     * Colours only the first occurrence, case-sensitively, and returns the plain text when there
     * is no keyword, no text or no match. For example, keyword "an" in "Joanna" starts at index 2,
     * so characters 2 and 3 are coloured (the span end, 4, is exclusive).
     */
    private CharSequence highlight(String text) {
        if (TextUtils.isEmpty(keyword) || text == null || !text.contains(keyword)) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        int start = text.indexOf(keyword);
        span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.common_main_txt_select_color)),
                start, start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
