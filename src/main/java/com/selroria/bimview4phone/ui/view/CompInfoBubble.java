package com.selroria.bimview4phone.ui.view;

import android.content.Context;

/**
 * Component menu bubble that opens the component's attributes; first of the fan.
 */
public class CompInfoBubble extends FanBubble {
    public CompInfoBubble(Context context, int icon, String title) {
        super(context, icon, title, 0, 5);
    }
}
