package com.selroria.bimview4phone.ui.view;

import android.content.Context;

/**
 * Component menu bubble that opens the component's states.
 */
public class CompStateBubble extends FanBubble {
    public CompStateBubble(Context context, int icon, String title) {
        super(context, icon, title, 1, 5);
    }
}
