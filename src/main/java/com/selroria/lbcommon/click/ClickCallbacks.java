/*
 * Declares the single-method callback that receives the clicked View.
 */
package com.selroria.lbcommon.click;

import android.view.View;

public class ClickCallbacks {

    public interface ClickCallback {
        void onViewClick(View v);
    }
}
