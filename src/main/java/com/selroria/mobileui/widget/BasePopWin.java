package com.selroria.mobileui.widget;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/**
 * A popup over a list of items. The constructor runs initExtras, initViews, initData and
 * initListeners in that order, after the content view and the items are set.
 */
public abstract class BasePopWin<T> extends PopupWindow {
    protected Context context;
    protected List<T> items;

    public BasePopWin(View contentView, int width, int height, boolean focusable, List<T> items, Object... params) {
        super(contentView, width, height, focusable);
        this.context = contentView.getContext();
        this.items = items;
        initExtras(params);
        initViews();
        initData();
        initListeners();
    }

    public View findViewById(int id) {
        return getContentView().findViewById(id);
    }

    public abstract void initExtras(Object... params);

    public abstract void initViews();

    public abstract void initData();

    public abstract void initListeners();
}
