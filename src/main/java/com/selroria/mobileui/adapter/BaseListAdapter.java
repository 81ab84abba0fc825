/*
 * Base list adapter that keeps its own copy of the items and can show one extra progress-bar row
 * after them. getCount, getItemViewType and getView agree that view type 0 means the loading row.
 * Every other type goes through newHolder, which builds or reuses a holder, and convert, which
 * binds the item. An optional viewTypeDelegate supplies the type of each item.
 */
package com.selroria.mobileui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T, H extends AdapterHelper> extends BaseAdapter {
    protected static final String TAG = BaseListAdapter.class.getSimpleName();
    protected final List<T> data;
    protected int layoutResId;
    protected final Context context;
    protected ViewTypeDelegate<T> viewTypeDelegate;
    protected boolean showLoadingFooter=false;

    public BaseListAdapter(Context context, int layoutResId, List<T> data) {
        // The list is copied, so later edits to the caller's list don't show here; a null list
        // becomes empty.
        this.data = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {
        // Example: 20 items with the footer shown give 21 rows, and row 20 is the loading row.
        return (showLoadingFooter ? 1 : 0) + data.size();
    }

    @Override
    public T getItem(int position) {
        // The footer position returns null instead of throwing.
        if (position >= data.size()) {
            return null;
        }
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is reserved for loading. A delegate with N types gets N+1 slots, so its item
        // types must be 1 to N. Without a delegate there are two types: 0 for loading and 1 for
        // items.
        return viewTypeDelegate != null ? viewTypeDelegate.getViewTypeCount() + 1 : 2;// 包含loading state
    }

    @Override
    public int getItemViewType(int position) {
        if (showLoadingFooter) {
            if (position >= data.size()) {
                return 0;// loading state
            }
            return viewTypeDelegate != null ? viewTypeDelegate.getItemViewType(position, data.get(position)) : 1;
        }
        return viewTypeDelegate != null ? viewTypeDelegate.getItemViewType(position, data.get(position))
                : (position < data.size() ? 1 : 0);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Any row of type 0 gets the progress view, including an item for which the delegate
        // returned 0.
        if (getItemViewType(position) == 0) {// loading state
            return createLoadingView(convertView, parent);
        }
        final H holder = newHolder(position, convertView, parent);
        final T item = getItem(position);
        holder.setTag(item);
        convert(holder, item);
        return holder.getView();
    }

    private View createLoadingView(View convertView, ViewGroup parent) {
        // ListView only passes back a recycled view of the same type, so a non-null convertView
        // here is already a loading frame.
        if (convertView == null) {
            FrameLayout frame = new FrameLayout(context);
            convertView = frame;
            frame.setForegroundGravity(Gravity.CENTER);
            final ProgressBar progressBar = new ProgressBar(context);
            frame.addView(progressBar);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // The loading row can't be clicked or selected.
        return position < data.size();
    }

    /**
     * 添加数据(不覆盖以前数据)
     */
    public void appendData(List<T> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * 重置数据，将以前的数据清空后加入新数据
     */
    public void replaceData(List<T> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * 判断是否为空
     */
    @Override
    public boolean isEmpty() {
        return this.data.isEmpty();
    }


    public int getDataSize() {
        return this.data.size();
    }

    /**
     * Returns the live list, so edits made through it need a notifyDataSetChanged call before the
     * list shows them.
     */
    public List<T> getData() {
        return this.data;
    }

    protected abstract H newHolder(int position, View oldConvertView, ViewGroup parent);

    protected abstract void convert(H holder, T item);

}
