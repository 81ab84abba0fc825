package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

/**
 * Pull-to-refresh around a SlideListView. The pull header is the list's first row, so item
 * positions start at 1.
 */
public class RefreshAndSlideListView extends PullToRefreshAdapterViewBase<SlideListView> {

    public RefreshAndSlideListView(Context context) {
        super(context);
    }

    public RefreshAndSlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected SlideListView createRefreshableView(Context context, AttributeSet attrs) {
        SlideListView list = new SlideListView(context, attrs);
        list.addHeaderView(new View(context), null, false);
        return list;
    }
}
