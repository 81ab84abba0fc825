/*
 * Backs an AdapterView with FormItem rows kept in the adapter's own list, filled from the
 * constructor or replaceData argument. getView reuses convertView, shows the template name with
 * its suffix and the uploader, and sends taps on the check image to OnFormCheckListener with the
 * row position. The adapter only reads checked; whoever holds the getItems() list changes it and
 * then calls notifyDataSetChanged.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 协作表单列表，每行一个带勾选框的表单模板
 */
public class FormListAdapter extends BaseAdapter {

    /**
     * One template node plus whether it is selected.
     */
    public static class FormItem {
        public AddAttachBaseAdapter.CoTemplateNode node;
        public boolean checked;
    }

    public interface OnFormCheckListener {
        void onCheck(int position, View v);
    }

    private final Context context;
    private final int layoutResId;
    /**
     * The adapter's own list, so later changes to the caller's list do not reach it; getItems
     * hands out this same list, not a snapshot.
     */
    private final List<FormItem> items = new ArrayList<>();
    private OnFormCheckListener onCheckListener;

    public FormListAdapter(Context context, int layoutResId, List<FormItem> items) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.items.addAll(items);
    }

    public List<FormItem> getItems() {
        return items;
    }

    /**
     * Clears and refills the same list object, so a list taken from getItems earlier sees the new
     * rows.
     */
    public void replaceData(List<FormItem> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    public void setOnCheckListener(OnFormCheckListener listener) {
        this.onCheckListener = listener;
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
        // The position doubles as the id, so ids change when replaceData changes the order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is offered; a recycled row is fully refilled below,
        // including a fresh click listener that carries the current position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        }
        // The name shows as name.suffix, so "daily" with "xlsx" gives "daily.xlsx"; a null
        // uploader shows as empty text.
        FormItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.tv_form_name)).setText(item.node.name + "." + item.node.suffix);
        ((TextView) convertView.findViewById(R.id.tv_form_uploader)).setText(item.node.uploader == null ? "" : item.node.uploader);
        ImageView check = (ImageView) convertView.findViewById(R.id.iv_form_check);
        check.setImageResource(item.checked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap does nothing; position is the one captured at bind
                // time.
                if (onCheckListener != null) onCheckListener.onCheck(position, v);
            }
        });
        return convertView;
    }
}
