/*
 * Shows a list of strings in a focusable popup anchored below a view. The ListView is built once
 * in the constructor and show sets a new adapter each time. Clicks and dismissal reach whichever
 * callback is set at that moment, so setCallback can be called before or after the popup is built.
 */
package com.selroria.mobileui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

/**
 * A drop-down list of texts below an anchor view. The callback hears when it shows, which row
 * was picked and when it closes.
 */
public class ListPopWin extends PopupWindow {
    public interface PopWinCallback {
        void onItemSelected(View view, int position);

        void onShow();

        void onDismiss();
    }

    private final Context context;
    private final ListView listView;
    private PopWinCallback callback;

    public ListPopWin(Context context, int width, int height) {
        super(width, height);
        this.context = context;
        listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        setContentView(listView);
        setFocusable(true);
        setOutsideTouchable(true);
        // Together with focusable and outside-touchable, lets a touch outside close the popup;
        // transparent keeps the white list as the only visible surface.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null) {
                    callback.onItemSelected(view, position);
                }
            }
        });
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
    }

    public void setCallback(PopWinCallback callback) {
        this.callback = callback;
    }

    public void show(View anchor, List<String> items) {
        // A new adapter on each call replaces the previous rows.
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        showAsDropDown(anchor);
        // onShow runs after showAsDropDown, so the popup is already up when the callback runs.
        if (callback != null) {
            callback.onShow();
        }
    }
}
