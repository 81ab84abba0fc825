/*
 * Shows a full-width rising dialog with a grid of quick-create entries and a close icon. The
 * static show method puts the entry list into the fragment arguments, attaches the listener
 * directly, then shows the dialog tagged with the class name. onCreate reads the list back, and
 * createContentView builds the grid from it. Tapping an entry reports its position and closes the
 * dialog; closing by entry, close icon or cancel notifies the listener through onDismiss. Only the
 * list is stored in the arguments, and the listener lives in a plain field.
 */
package com.selroria.myluban.commonui.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroria.myluban.R;
import com.selroria.mylubancommon.ui.view.BaseRiseDialog;

import java.io.Serializable;
import java.util.List;

public class QuickCreateDialog extends BaseRiseDialog {
    private GridView gridView;
    private ImageView closeButton;

    public interface QuickCreateListener {
        public void onEntryClick(int position);

        public void onDismiss();
    }
    
    /**
     * Serializable lets a list of entries travel in the argument Bundle. iconRes is a drawable
     * resource id, applied as the icon view's background.
     */
    public static class QuickEntry implements Serializable {
        public String title;
        public Integer iconRes;

        public QuickEntry(String title, Integer iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    private QuickCreateListener listener;
    private List<QuickEntry> itemDataList;

    /**
     * itemDataList must be a List that is also Serializable, such as ArrayList, since it is cast
     * before being stored. Its index order is what onEntryClick reports back.
     */
    public static QuickCreateDialog show(FragmentActivity context, List<QuickEntry> itemDataList, QuickCreateListener listener) {
        QuickCreateDialog dialog = new QuickCreateDialog();
        final Bundle params = new Bundle();
        // This key must match the one read in onCreate.
        params.putSerializable("QuickCreateDialog.itemDataList", (Serializable) itemDataList);
        dialog.setArguments(params);
        dialog.setListener(listener);

        dialog.show(context.getSupportFragmentManager(), QuickCreateDialog.class.getSimpleName());
        return dialog;
    }

    public void setListener(QuickCreateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle params = getArguments();
        // Without arguments itemDataList stays null, and the adapter then reports a count of 0 and
        // shows an empty grid.
        if (params != null) {
            itemDataList = (List<QuickEntry>) params.getSerializable("QuickCreateDialog.itemDataList");
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_quickentry, container, false);
        bindViews(view);
        bindListeners();
        return view;
    }

    @Override
    protected boolean isFullWidth() {
        return true;
    }

    private void bindViews(View view) {
        gridView = (GridView) view.findViewById(R.id.glyt_entry);
        closeButton = (ImageView) view.findViewById(R.id.iv_close);
    }

    private void bindListeners() {
        // The adapter keeps a reference to the same list object rather than a copy.
        QuickEntryAdapter quickEntryAdapter = new QuickEntryAdapter(itemDataList);
        gridView.setAdapter(quickEntryAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the grid index, which equals the entry's index in the list given to
                // show.
                if (listener != null) {
                    listener.onEntryClick(position);
                }
                // Dismissing after the callback means onEntryClick runs first and then onDismiss.
                dismiss();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    class QuickEntryAdapter extends BaseAdapter {

        private List<QuickEntry> items;

        public QuickEntryAdapter(List<QuickEntry> itemDataList) {
            this.items = itemDataList;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the grid shows no cells.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(getContext());

            convertView = inflater.inflate(R.layout.item_glyt_quickentry, parent, false);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            TextView titleTv = (TextView) convertView.findViewById(R.id.tv_title);

            // iconRes is unboxed here, so an entry with a null iconRes throws a
            // NullPointerException when its cell is built.
            iconView.setBackgroundResource(items.get(position).iconRes);
            titleTv.setText(items.get(position).title);

            return convertView;
        }
    }

    @Override
    public void dismiss() {
        // The listener is told only after the base dismiss has run.
        super.dismiss();
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel, such as the back key, reaches the listener through the same onDismiss call as
        // an explicit dismiss.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
