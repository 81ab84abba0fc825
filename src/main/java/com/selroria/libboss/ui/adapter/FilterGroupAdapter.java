/*
 * Renders each filter group as a title plus a nested grid of selectable options, and keeps the
 * group's checkedPosList in step with taps. Each bind builds a fresh list of FilterListItem from
 * item.list, marking an option checked when its index appears in checkedPosList, and hands that
 * list to a new inner FilterItemAdapter. The click listener then changes both the group's
 * checkedPosList and the option's isChecked flag, so the group object holds the selection that
 * later binds rebuild from.
 */
package com.selroria.libboss.ui.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.libboss.R;
import com.selroria.libboss.events.ProgressEntity;

import java.util.ArrayList;
import java.util.List;

public class FilterGroupAdapter extends com.chad.library.a.a.h<ProgressEntity.FilterGroupListItem> {
    public FilterGroupAdapter(int layoutResId, List<ProgressEntity.FilterGroupListItem> data) {
        super(layoutResId, data);
    }

    @Override
    protected void a(e_2 helper, final ProgressEntity.FilterGroupListItem item) {

        if (item != null) {
            helper.a(R.id.tv_filter_group_condition_name, item.name);
            final RecyclerView recyclerView = helper.a(R.id.rv_filter_list);
            Context context = k;
            // The group named "规模" lays its options out two per row; every other group uses three
            // columns.
            GridLayoutManager manager = new GridLayoutManager(context, item.name.equals("规模") ? 2 : 3);
            recyclerView.setLayoutManager(manager);
            final List<ProgressEntity.FilterListItem> list = new ArrayList<>();
            if (item.list != null && !item.list.isEmpty()) {
                for (int i = 0; i < item.list.size(); i++) {
                    String name = item.list.get(i).name;
                    // A null checkedPosList leaves every option unchecked; the index i is
                    // autoboxed and matched by value.
                    boolean isChecked = item.checkedPosList != null
                            && item.checkedPosList.contains(i);
                    list.add(new ProgressEntity.FilterListItem(name, isChecked));
                }
            }
            final FilterItemAdapter filterAdapter = new FilterItemAdapter(R.layout
                    .rvitem_filteritem, list);
            recyclerView.setAdapter(filterAdapter);
            filterAdapter.a(new com.chad.library.a.a.d.a_2() {
                @Override
                public void a(c_2 adapter, View view, int position) {
                    // The tapped option is read back from filterAdapter at the clicked position,
                    // so its isChecked flag decides whether to add or remove.
                    ProgressEntity.FilterListItem item1 = filterAdapter.g().get(position);
                    if (item1.isChecked) {
                        // Integer.valueOf makes this call remove(Object), so the stored position
                        // value is removed rather than the element at that index.
                        item.checkedPosList.remove(Integer.valueOf(position));
                    } else {
                        item.checkedPosList.add(Integer.valueOf(position));
                    }
                    item1.isChecked = !item1.isChecked;
                    // Only the tapped cell is refreshed, which is enough because no other option's
                    // flag changes.
                    filterAdapter.notifyItemChanged(position);
                }
            });
        }

    }

    class FilterItemAdapter extends com.chad.library.a.a.h<ProgressEntity.FilterListItem> {
        FilterItemAdapter(int layoutResId, List<ProgressEntity.FilterListItem> data) {
            super(layoutResId, data);
        }

        @Override
        protected void a(e_2 helper, ProgressEntity.FilterListItem item) {
            if (item != null) {
                helper.a(R.id.tv_name, item.name);
                // Checked options pass the progressgeneral_filter_item_shape drawable to helper.c;
                // unchecked ones pass 0.
                helper.c(R.id.tv_name, item.isChecked ? R.drawable
                        .progressgeneral_filter_item_shape : 0);
            }
        }
    }
}
