package com.selroria.bimview4phone.ui.view;

import android.content.Context;

/**
 * Part menu bubble that opens the part's consumption.
 */
public class PartConsumptionBubble extends FanBubble {
    public PartConsumptionBubble(Context context, int icon, String title) {
        super(context, icon, title, 2, 3);
    }
}
