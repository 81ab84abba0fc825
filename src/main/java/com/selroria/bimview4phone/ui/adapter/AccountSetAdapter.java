/*
 * Binds menu items to rows of one layout, and refresh swaps the whole list with a single change
 * notification.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.fragment.AccountSetFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The account screen's menu: icon, title and a badge (e.g. the offline task count).
 */
public class AccountSetAdapter extends ArrayAdapter<AccountSetFragment.MenuItemWithBadge> {
    private final int layoutResId;

    public AccountSetAdapter(Context context, int layoutResId, List<AccountSetFragment.MenuItemWithBadge> items) {
        // The list is copied so that clear and addAll in refresh work on a list the adapter owns
        // and never on the caller's, which may be fixed-size.
        super(context, layoutResId, new ArrayList<>(items));
        this.layoutResId = layoutResId;
    }

    public void refresh(List<AccountSetFragment.MenuItemWithBadge> items) {
        // Stops clear and addAll from each notifying; notifyDataSetChanged then sends one update
        // and, in ArrayAdapter, turns notify-on-change back on.
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        AccountSetFragment.MenuItemWithBadge item = getItem(position);
        ImageView icon = (ImageView) view.findViewById(R.id.account_set_list_icon);
        // An iconResId of -1 leaves the ImageView as it is.
        if (item.iconResId != -1) {
            icon.setImageResource(item.iconResId);
        }
        ((TextView) view.findViewById(R.id.account_set_list_function_name)).setText(item.title);
        TextView badge = (TextView) view.findViewById(R.id.account_set_list_badge);
        badge.setText(item.badgeText);
        // A null or empty badge text hides the badge with GONE, so it takes no space.
        badge.setVisibility(TextUtils.isEmpty(item.badgeText) ? View.GONE : View.VISIBLE);
        return view;
    }
}
