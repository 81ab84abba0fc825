package com.selroria.bimview4phone.ui.view;

import android.content.Context;

/**
 * Component menu bubble that opens the component's materials (city planning products only, before consumption).
 */
public class CompMaterialsBubble extends FanBubble {
    public CompMaterialsBubble(Context context, int icon, String title) {
        super(context, icon, title, 4, 6);
    }
}
