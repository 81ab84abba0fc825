/*
 * Shows icon-and-text entries as a drop-down popup under an anchor view, and reports clicks,
 * showing and dismissal through ListPopListener. The constructor builds the content view once.
 * showItems binds the adapter on first use, shows the popup, calls onShown and installs the
 * dismiss callback. A row click reports a position one greater than the adapter index and then
 * closes the popup; a click on the v_list_popw view closes it without reporting.
 */
package com.selroria.libtask.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selroria.libtask.R;

import java.util.List;

public class ListPopWindow extends PopupWindow {
    public ListPopWindow(Context context, int width, int height) {
        super(width, height);
        this.context = context;
        setContentView(createContentView());
        setAnimationStyle(R.style.ListPopWinAnimation);

        // Colour 0 gives a fully transparent background. Having a background set lets outside
        // touches, enabled by setOutsideTouchable, dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
        setInputMethodMode(INPUT_METHOD_NEEDED);
    }

    public static class ListItem {
        public ListItem(String text, int icon) {
            this.text = text;
            this.iconRes = icon;
        }

        public String text;
        public int iconRes;
    }

    public interface ListPopListener {
        void onItemClick(View view, int position);
        void onShown();
        void onDismissed();
    }

    private ListView listView;
    private ItemAdapter adapter;
    private Context context;
    private ListPopListener listener;

    public void setPopListener(ListPopListener popListener) {
        this.listener = popListener;
    }

    public void showItems(View anchor, List<ListItem> items) {
        // A null or empty list shows nothing and calls no listener method.
        if(items == null || items.isEmpty()) return;

        // Only the list passed on the first call is bound to the adapter; later calls just notify
        // it. New content must therefore be placed in that same list object.
        if(adapter == null) {
            adapter = new ItemAdapter(items, context);
            listView.setAdapter(adapter);
        }
        else
            adapter.notifyDataSetChanged();

        showAsDropDown(anchor);

        if(listener != null)
            listener.onShown();

        // The dismiss listener is registered again on every show. It reads listener when dismissal
        // happens, so a later setPopListener call still takes effect.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if(listener != null)
                    listener.onDismissed();
            }
        });
    }

    @Override
    public void showAsDropDown(View anchor) {
        // On API 24 and above, the popup height is set to the space between the anchor's visible
        // bottom edge and the bottom of the screen. Example: a screen height of 1920 px and an
        // anchor bottom of 300 px give a height of 1620 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Rect bounds = new Rect();
            anchor.getGlobalVisibleRect(bounds);

            setHeight(anchor.getResources().getDisplayMetrics().heightPixels - bounds.bottom);
        }

        super.showAsDropDown(anchor);
    }

    private View createContentView() {
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.libtask_view_list_ppw, null);
        listView = (ListView) contentView.findViewById(R.id.lv_list_popw);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener != null)
                    listener.onItemClick(view, position+1);
                dismiss();
            }
        });
        contentView.findViewById(R.id.v_list_popw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return contentView;
    }

    private class ItemAdapter extends BaseAdapter {
        private List<ListItem> items;
        private LayoutInflater inflater;
        class ItemHolder {
            TextView name;
            ImageView icon;
        }

        private ItemAdapter(List<ListItem> items, Context context) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return items == null ? 0 : items.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // Each row's ItemHolder is kept in the view tag. findViewById therefore runs only when
            // a row is first inflated, and recycled rows reuse the cached views.
            if(convertView == null) {
                holder = new ItemHolder();
                convertView = inflater.inflate(R.layout.libtask_item_projtask_ppw_list, parent, false);
                holder.name = (TextView)convertView.findViewById(R.id.tv_name);
                holder.icon = (ImageView)convertView.findViewById(R.id.iv_icon);
                convertView.setTag(holder);
            }
            else
                holder = (ItemHolder)convertView.getTag();

            holder.name.setText(items.get(position).text);
            // iconRes is applied as the ImageView's background, not as its image source.
            holder.icon.setBackgroundResource(items.get(position).iconRes);
            return convertView;
        }
    }
}
