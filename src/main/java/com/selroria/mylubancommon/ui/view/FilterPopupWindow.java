/*
 * Builds a drop-down PopupWindow whose ListView is fed by an inner adapter over one shared item
 * list. Callers set a listener and items, then call show with an anchor view. The listener gets
 * onShow after the popup appears, onItemClick when a row is tapped, and onDismiss on every close,
 * because each close path goes through the single dismiss listener set in the constructor. A row
 * tap rewrites the selected flag of every item so that only the tapped one stays set, redraws the
 * rows and then dismisses.
 */
package com.selroria.mylubancommon.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selroria.mylubancommon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dropdown list of filter choices under an anchor. A tap selects that item alone, reports it and
 * closes the list; a tap on the shade below closes it.
 */
public class FilterPopupWindow extends PopupWindow {

    /**
     * Kept so the adapter can inflate rows.
     */
    private final Context context;
    /**
     * Backing list the adapter reads by position; setItems refills it in place, so the same
     * adapter instance stays attached.
     */
    private final List<Item> items = new ArrayList<>();
    private final ItemAdapter adapter = new ItemAdapter();
    private OnItemListener listener;

    public FilterPopupWindow(Context context, int width, int height) {
        super(width, height);
        this.context = context;
        // Inflated with a null parent, so the root's XML layout params are not applied; the popup
        // size comes from the width and height passed to the constructor.
        View view = LayoutInflater.from(context).inflate(R.layout.popwin_search_history, null);
        ((ListView) view.findViewById(R.id.lv_search_history)).setAdapter(adapter);
        // Taps on this view, which is separate from the ListView, close the popup.
        view.findViewById(R.id.v_search_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setAnimationStyle(R.style.ListPopWinAnimation);
        // A non-null background, here transparent, together with outside-touchable lets a touch
        // outside the popup dismiss it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        // Fires for a dismiss from any path: a shade tap, an outside touch or an item tap.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    public void setOnItemListener(OnItemListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries into the owned list, so later changes to the caller's list are not seen;
     * a null argument throws from addAll.
     */
    public void setItems(List<Item> newItems) {
        items.clear();
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * The listener is told only after showAsDropDown has been called.
     */
    public void show(View anchor) {
        showAsDropDown(anchor);
        if (listener != null) {
            listener.onShow();
        }
    }

    private class ItemAdapter extends BaseAdapter {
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the title, selected state, check icon and click listener are
            // all set again for each position, and nothing from the previous item stays.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_filter_popup, parent, false);
            }
            final Item item = items.get(position);
            TextView title = (TextView) convertView.findViewById(R.id.tv_filter_item);
            title.setText(item.title);
            title.setSelected(item.selected);
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
            // a row is checked.
            convertView.findViewById(R.id.iv_filter_check).setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Items are compared by identity. With three items and a tap on the second,
                    // the flags become false, true, false, even if two items share a title.
                    for (Item other : items) {
                        other.selected = other == item;
                    }
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onItemClick(item, position);
                    }
                    // Dismissing fires the dismiss listener, so a tap gives onItemClick first and
                    // then onDismiss.
                    dismiss();
                }
            });
            return convertView;
        }
    }

    /**
     * Mutable entry whose selected flag is overwritten by taps; data is an untyped payload handed
     * back through onItemClick.
     */
    public static class Item {
        public String title;
        public boolean selected;
        public Object data;

        public Item(String title, boolean selected) {
            this(title, selected, null);
        }

        public Item(String title, boolean selected, Object data) {
            this.title = title;
            this.selected = selected;
            this.data = data;
        }
    }

    public interface OnItemListener {
        void onItemClick(Item item, int itemIndex);

        void onShow();

        void onDismiss();
    }
}
