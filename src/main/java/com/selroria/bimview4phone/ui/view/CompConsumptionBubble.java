package com.selroria.bimview4phone.ui.view;

import android.content.Context;

/**
 * Component menu bubble that opens the component's consumption; last of the fan, which has one
 * more bubble (materials) for city planning products.
 */
public class CompConsumptionBubble extends FanBubble {
    public CompConsumptionBubble(Context context, int icon, String title) {
        super(context, icon, title, 4, 5);
    }

    public void setCityLanning(boolean cityPlanning) {
        slot = cityPlanning ? 5 : 4;
        count = cityPlanning ? 6 : 5;
    }
}
