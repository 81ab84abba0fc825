package com.selroria.lbcommon.click;

import android.view.View;

import com.selroria.lubanmobile.util.Logger;

import java.lang.reflect.Field;

/**
 * Puts a ClickConfig's callback in front of a view's own click listener.
 */
public class ClickManager {
    private static final ClickManager instance = new ClickManager();

    public static ClickManager getInstance() {
        return instance;
    }

    /**
     * The view's current listener stays as the fallback used when the config has no callback.
     */
    public void bind(ClickConfig config, View view) {
        view.setOnClickListener(new ClickDispatcher(currentListener(view), config == null ? null : config.clickListener));
    }

    /**
     * View keeps its click listener in mListenerInfo.mOnClickListener and offers no getter.
     */
    private View.OnClickListener currentListener(View view) {
        try {
            Field infoField = View.class.getDeclaredField("mListenerInfo");
            infoField.setAccessible(true);
            Object info = infoField.get(view);
            if (info == null) {
                return null;
            }
            Field listenerField = info.getClass().getDeclaredField("mOnClickListener");
            listenerField.setAccessible(true);
            return (View.OnClickListener) listenerField.get(info);
        } catch (Exception e) {
            Logger.error("ClickManager", "reading the click listener failed", e);
            return null;
        }
    }
}
