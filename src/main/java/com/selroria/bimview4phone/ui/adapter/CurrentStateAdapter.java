/*
 * Lists project states one row each: a colour swatch from stateColor, parsed by
 * TimeUtil.parseColor, and the state's name from stateName. Rows are inflated from the activity's
 * layout inflater and reused through convertView when one is given.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetProjStateEvent;
import com.selroria.lubanmobile.util.TimeUtil;

import java.util.List;

/**
 * The states a component is in now: colour and name of each.
 */
public class CurrentStateAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Kept by reference; changes to it show only after the caller calls notifyDataSetChanged.
     */
    private final List<GetProjStateEvent.ProjState> states;

    public CurrentStateAdapter(Activity activity, List<GetProjStateEvent.ProjState> states) {
        this.activity = activity;
        this.states = states;
    }

    @Override
    public int getCount() {
        return states.size();
    }

    @Override
    public Object getItem(int position) {
        return states.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.listitem_node_leaf, parent, false);
        }
        // The colour is set as the swatch's background, not as its image.
        GetProjStateEvent.ProjState state = states.get(position);
        ((ImageView) convertView.findViewById(R.id.iv_state_color)).setBackgroundColor(TimeUtil.parseColor(state.stateColor));
        ((TextView) convertView.findViewById(R.id.tv_state_name)).setText(state.stateName);
        return convertView;
    }
}
