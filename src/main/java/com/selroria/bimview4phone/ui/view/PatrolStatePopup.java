/*
 * Shows a drop-down list of patrol state names under a TextView, drawing the entry that matches
 * the view's current text in a highlight colour. Showing the list sets the activity window's alpha
 * to 0.5, and dismissing it sets the alpha back to 1. A listener given to setOnStateSelectListener
 * receives the position and name of the clicked state, and the popup closes afterwards.
 */
package com.selroria.bimview4phone.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;

import java.util.Arrays;

public class PatrolStatePopup extends PopupWindow {

    private ListView listView;
    private Activity activity;
    /**
     * Replaced on each showStateMenu call. The click handler reads it when clicked, so one
     * listener serves every later menu.
     */
    private String[] states = new String[0];

    public PatrolStatePopup(final Activity activity) {
        super(activity);
        this.activity = activity;

        View contentView = LayoutInflater.from(activity).inflate(R.layout.popwindow_patrol_state, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside-touchable and focusable are set together with a background drawable, the usual
        // PopupWindow setup for closing on outside touches and back presses. The transparent
        // colour keeps the layout's own look.
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.listView = (ListView) contentView.findViewById(R.id.lv_patrol_state);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the half-alpha dimming applied in showStateMenu.
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha = 1f;
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                activity.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * The current text is trimmed before comparing, so spaces around it in the TextView don't stop
     * the match. The match itself is exact and case-sensitive.
     */
    public void showStateMenu(String[] states, TextView stateTextView) {
        this.states = states;
        final String currentState = stateTextView.getText().toString().trim();

        listView.setAdapter(new SimpleAdapter<String>(activity,
                R.layout.listitem_popwin_patrol_state, Arrays.asList(states)) {
            @Override
            protected void convert(AdapterHelper helper, String item) {
                helper.setText(R.id.tv_state_name, item);

                if (currentState.equals(item)) {
                    helper.setTextColor(R.id.tv_state_name, Color.parseColor("#5c58f9"));
                } else {
                    helper.setTextColor(R.id.tv_state_name, Color.parseColor("#333333"));
                }
            }
        });
        // The x offset is the view width minus 138dp, which lines the right edges up for a
        // 138dp-wide popup. Example: at density 2, 138dp is 276px, so a 100px view gives an offset
        // of -176px.
        showAsDropDown(stateTextView, -(DensityUtil.dp2px(activity, 138.0f) - stateTextView.getWidth()), 0);

        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lp.alpha = 0.5f;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Returns this so calls can be chained. Click positions at or past the end of the current
     * states array are ignored.
     */
    public PatrolStatePopup setOnStateSelectListener(@NonNull final OnStateSelectListener listener) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (PatrolStatePopup.this.states.length > position) {
                    listener.onStateSelected(position, PatrolStatePopup.this.states[position]);
                    PatrolStatePopup.this.dismiss();
                }
            }
        });
        return this;
    }

    public interface OnStateSelectListener {
        void onStateSelected(int pos, String state);
    }
}
