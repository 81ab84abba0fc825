/*
 * GridView for AttachAdapter content that measures itself tall enough for all of its rows and
 * exposes the adapter's data list.
 */
package com.selroria.lbcommon.ui.pickphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.List;

public class AttachView extends GridView {

    private AttachAdapter adapter;

    public AttachView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The mode uses the top two bits of a MeasureSpec, so MAX_VALUE >> 2 is the largest size
        // that fits. With AT_MOST the grid takes the full height of its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter type leaves this null, so getAdapter returns null and getData throws
        // NullPointerException until an AttachAdapter is set.
        this.adapter = adapter instanceof AttachAdapter ? (AttachAdapter) adapter : null;
    }

    @Override
    public AttachAdapter getAdapter() {
        return adapter;
    }

    public List<AttachItem> getData() {
        return adapter.getData();
    }
}
