/*
 * Feeds a caller-owned list of selected contacts to an AdapterView, one row per contact showing
 * the name built by ContactEntity.formatContactName from the user name and real name. Tapping a
 * row reports its position to the registered remove listener. The adapter holds the caller's list
 * itself, not a copy, and never changes it, so the listener's owner removes the entry and then
 * calls notifyDataSetChanged for the row to disappear.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.mylubancommon.commondata.ContactEntity;

import java.util.List;

/**
 * 已选联系人横向列表，点击一项即移除
 */
public class SelectedContactAdapter extends BaseAdapter {

    /**
     * Callback for a tap on a row; the position indexes the same list the adapter was built with.
     */
    public interface OnSelectedRemoveListener {
        void onRemoveSelected(int position);
    }

    private final Context context;
    private final List<ContactEntity.CoUserInfoItem> items;
    /**
     * Optional and read at tap time; while it is null, taps are ignored.
     */
    private OnSelectedRemoveListener listener;

    public SelectedContactAdapter(Context context, List<ContactEntity.CoUserInfoItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnSelectedRemoveListener(OnSelectedRemoveListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when an earlier entry is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when no recycled row is offered; a recycled row is rebound below, name
            // and click listener alike.
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_selected_contact, parent, false);
        }
        ContactEntity.CoUserInfoItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.tv_selected_contact_name)).setText(ContactEntity.formatContactName(item.username, item.realname));
        // A new listener is set on every bind so it captures this call's position; keeping a
        // recycled row's old listener would report the position that row showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onRemoveSelected(position);
            }
        });
        return convertView;
    }
}
