package com.selroria.bimview4phone.ui.view;

import android.content.Context;

/**
 * Part menu bubble that opens the part's attributes.
 */
public class PartInfoBubble extends FanBubble {
    public PartInfoBubble(Context context, int icon, String title) {
        super(context, icon, title, 0, 3);
    }
}
