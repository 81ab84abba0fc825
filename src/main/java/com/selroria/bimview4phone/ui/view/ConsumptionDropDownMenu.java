/*
 * A horizontal bar of two equal-width tabs: the first opens a modal list popup anchored under it,
 * and the second only tells the listener that a date was asked for. setup gives the popup its
 * adapter and item handling, so until it runs the list has no items. Picking an item writes its
 * title into the first tab, closes the popup and passes the position to the listener. The host
 * changes the date tab's text through setTabText.
 */
package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * 消耗量统计的两个筛选标签：消耗类型（点击展开类型列表）与时间（点击交给监听者选日期）
 */
public class ConsumptionDropDownMenu extends LinearLayout {

    public interface OnMenuListener {
        void onTypeSelected(int position, View view);

        void onDateClicked();
    }

    private final TextView typeTab;
    private final TextView dateTab;
    private final ListPopupWindow typePopup;
    private OnMenuListener listener;

    public ConsumptionDropDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        typeTab = newTab(context);
        dateTab = newTab(context);
        typePopup = new ListPopupWindow(context);
        typePopup.setAnchorView(typeTab);
        // Modal, so while the list is open it takes input and an outside touch closes it rather
        // than reaching the tabs.
        typePopup.setModal(true);
        typeTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                typePopup.show();
            }
        });
        dateTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onDateClicked();
            }
        });
    }

    private TextView newTab(Context context) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        // These padding values are in pixels, not dp.
        tab.setPadding(0, 24, 0, 24);
        // Width 0 with weight 1 gives each tab an equal share of the bar, laid out in the order
        // the tabs are created.
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return tab;
    }

    /**
     * typeTitles is held by both the adapter and the click handler, so the position passed to
     * onTypeSelected indexes this same list.
     */
    public void setup(String typeTitle, final List<String> typeTitles, String dateTitle) {
        typeTab.setText(typeTitle);
        dateTab.setText(dateTitle);
        typePopup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, typeTitles));
        typePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeTab.setText(typeTitles.get(position));
                typePopup.dismiss();
                if (listener != null) listener.onTypeSelected(position, view);
            }
        });
    }

    public void setOnMenuListener(OnMenuListener listener) {
        this.listener = listener;
    }

    public void setTabText(String text) {
        dateTab.setText(text);
    }

    /**
     * Closes only the type list; the date tab opens nothing here.
     */
    public void dismiss() {
        typePopup.dismiss();
    }
}
