package com.selroria.bimview4phone.ui.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * The pop-up menu of the project navigation page: an empty, focusable panel closed by a touch
 * outside it.
 */
public class NavigationPopupMenu extends PopupWindow {
    public NavigationPopupMenu(Activity activity) {
        super(new LinearLayout(activity), LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        setOutsideTouchable(true);
    }
}
