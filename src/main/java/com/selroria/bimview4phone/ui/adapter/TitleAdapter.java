package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selroria.bimview4phone.R;

import java.util.List;

/**
 * The path of opened folders as a row of titles. The caller's list is shown as it is, so a change
 * to it shows after notifyDataSetChanged. The last title is the current folder.
 */
public class TitleAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> titles;

    public TitleAdapter(Context context, List<String> titles) {
        this.context = context;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_folder_title, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.tv_folder_title);
        title.setText(titles.get(position));
        boolean current = position == titles.size() - 1;
        title.setSelected(current);
        convertView.findViewById(R.id.iv_folder_arrow).setVisibility(current ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
