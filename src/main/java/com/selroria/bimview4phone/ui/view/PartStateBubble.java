package com.selroria.bimview4phone.ui.view;

import android.content.Context;

/**
 * Part menu bubble that opens the part's states.
 */
public class PartStateBubble extends FanBubble {
    public PartStateBubble(Context context, int icon, String title) {
        super(context, icon, title, 1, 3);
    }
}
