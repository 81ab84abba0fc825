/*
 * Routes View clicks to a ClickCallback when one is set, otherwise to a plain
 * View.OnClickListener.
 */
package com.selroria.lbcommon.click;

import android.view.View;

public class ClickDispatcher implements View.OnClickListener {

    private View.OnClickListener fallbackListener;
    private ClickCallbacks.ClickCallback clickCallback;

    public ClickDispatcher(
            View.OnClickListener fallbackListener,
            ClickCallbacks.ClickCallback clickCallback
    ) {
        this.fallbackListener = fallbackListener;
        this.clickCallback = clickCallback;
    }

    @Override
    public void onClick(View v) {
        // The callback takes priority: when both are present the fallback is never called, and
        // when neither is set the click is ignored.
        if (clickCallback != null) {
            clickCallback.onViewClick(v);
        } else if (fallbackListener != null) {
            fallbackListener.onClick(v);
        }
    }
}
