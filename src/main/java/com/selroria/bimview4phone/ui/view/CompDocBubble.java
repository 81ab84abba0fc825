package com.selroria.bimview4phone.ui.view;

import android.content.Context;

/**
 * Component menu bubble that opens the component's documents.
 */
public class CompDocBubble extends FanBubble {
    public CompDocBubble(Context context, int icon, String title) {
        super(context, icon, title, 3, 5);
    }
}
