/*
 * Page adapter for a MuPDF view that builds LbPDFPageView pages. The pages share one
 * high-resolution bitmap the size of the parent view. Page sizes are cached per position; when a
 * size is unknown, the page is blanked and its size is worked out on an AsyncTask. That task
 * scales the page's raw aspect ratio to the width returned by getPageSize.
 */
package com.selroria.lbcommon.business.previewpdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;

/**
 * 批注
 */

public class LbPDFPageAdapter extends MuPDFPageAdapter {

    public LbPDFPageAdapter(Context context, MuPDFCore core) {
        super(context, null, core);
    }


    @Override
    public void releaseBitmaps() {
        // The shared bitmap is recycled and dropped, so the next newly created page allocates a
        // fresh one.
        if (mSharedHqBm != null) mSharedHqBm.recycle();
        mSharedHqBm = null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LbPDFPageView pageView;
        if (convertView == null) {
            // The bitmap is replaced only when a new view is created and the parent's size
            // differs; reused views keep the bitmap they were built with.
            if (mSharedHqBm == null || mSharedHqBm.getWidth() != parent.getWidth() || mSharedHqBm.getHeight() != parent.getHeight())
                mSharedHqBm = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888);
            pageView = new LbPDFPageView(mContext, mCore, new Point(parent.getWidth(), parent.getHeight()), mSharedHqBm);
        } else {
            pageView = (LbPDFPageView) convertView;
        }

        PointF pageSize = mPageSizes.get(position);
        if (pageSize != null) {
            // We already know the page size. Set it up
            // immediately
            pageView.setPage(position, pageSize);
        } else {
            // Page size as yet unknown. Blank it for now, and
            // start a background task to find the size
            pageView.blank(position);
            final LbPDFPageView viewRef = pageView;
            new AsyncTask<Void,Void,PointF>() {
                @Override
                protected PointF doInBackground(Void... arg0) {
                    // getPageSize runs off the UI thread; its result is consumed in onPostExecute
                    // on the UI thread.
                    return mCore.getPageSize(position);
                }

                @Override
                protected void onPostExecute(PointF result) {
                    super.onPostExecute(result);
                    //此方法是计算pdf真实宽高比例，根据屏幕去等比例缩放
                    PointF pageSize = mCore.getPageRawSize(position);
                    //pageSize.y为pdf文件的实际高
                    //result.x为屏幕的宽度
                    float height = result.x * pageSize.y / pageSize.x;
                    PointF resize = new PointF(result.x, height);
                    // The scaled size is cached, so later getView calls for this position set the
                    // page immediately without another task.
                    mPageSizes.put(position, resize);
                    // Now we know the page size
                    // check that this view hasn't been reused for
                    // another page since we started
                    if (viewRef.getPage() == position)
                        viewRef.setPage(position, resize);
                }
            }.execute((Void) null);
        }

        return pageView;
    }
}
