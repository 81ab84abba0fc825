package com.selroria.bimview4phone.ui.view;

import android.content.Context;

/**
 * Component menu bubble that opens the component's problems.
 */
public class CompProblemBubble extends FanBubble {
    public CompProblemBubble(Context context, int icon, String title) {
        super(context, icon, title, 2, 5);
    }
}
