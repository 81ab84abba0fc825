// Stand-in for MuPDF's MuPDFPageAdapter (com.artifex.mupdfdemo): the pages of a MuPDFCore for
// MuPDFReaderView; subclasses make the page views. No setting.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;
import android.widget.BaseAdapter;

public abstract class MuPDFPageAdapter extends BaseAdapter {
    protected final Context mContext;
    protected final MuPDFCore mCore;
    /** Page sizes at zoom 1, by page, once known. */
    protected final SparseArray<PointF> mPageSizes = new SparseArray<>();
    /** The bitmap that the page views draw into. */
    protected Bitmap mSharedHqBm;

    /** filePickerSupport is not used: this stand-in has no form fields to pick files for. */
    public MuPDFPageAdapter(Context c, Object filePickerSupport, MuPDFCore core) {
        mContext = c;
        mCore = core;
    }

    @Override
    public int getCount() {
        return mCore.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void releaseBitmaps() {
        if (mSharedHqBm != null) mSharedHqBm.recycle();
        mSharedHqBm = null;
    }
}
