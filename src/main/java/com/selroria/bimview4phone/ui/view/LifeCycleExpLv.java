/*
 * An ExpandableListView that measures itself at the full height of its content instead of a
 * scrolling window.
 */
package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

public class LifeCycleExpLv extends ExpandableListView {

    public LifeCycleExpLv(Context context) {
        super(context);
    }

    public LifeCycleExpLv(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LifeCycleExpLv(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The top two bits of a MeasureSpec carry the mode, so Integer.MAX_VALUE >> 2 is the largest
     * size that fits. With AT_MOST, the list reports the height of all its rows, up to that bound.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 展开全部高度，便于嵌套在滚动布局中
        int expandSpec= View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >>2,
                View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
