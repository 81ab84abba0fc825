// Stand-in for MuPDF's PageView (com.artifex.mupdfdemo): a view that shows one PDF page, drawn into
// the bitmap shared by the adapter's page views and scaled to the view's size. No setting.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.ViewGroup;

public abstract class PageView extends ViewGroup {
    public interface OnPageListener {
        /** The page image has been drawn. */
        void onAddPatchImage();
    }

    protected Context mContext;
    private final Point mParentSize;
    private final Bitmap mBitmap;
    private final Rect mDrawn = new Rect();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int mPageNumber = -1;
    private Point mSize;
    private OnPageListener mPageListener;

    public PageView(Context c, Point parentSize, Bitmap sharedHqBm) {
        super(c);
        mContext = c;
        mParentSize = parentSize;
        mBitmap = sharedHqBm;
        mSize = parentSize;
        setWillNotDraw(false);
        setBackgroundColor(Color.WHITE);
    }

    protected abstract void drawPage(Bitmap bitmap, int page, int width, int height);

    /** Shows an empty page of the parent's size until the page's size is known. */
    public void blank(int page) {
        mPageNumber = page;
        mSize = mParentSize;
        mDrawn.setEmpty();
        requestLayout();
        invalidate();
    }

    /** Shows page at size (its size at zoom 1). */
    public void setPage(int page, PointF size) {
        mPageNumber = page;
        mSize = new Point((int) size.x, (int) size.y);
        render();
        requestLayout();
    }

    public int getPage() {
        return mPageNumber;
    }

    Point getPageSize() {
        return mSize;
    }

    /** Told the reader's zoom; the page image itself is scaled in onDraw. */
    public void setScale(float scale) {
    }

    public void setOnPageListener(OnPageListener listener) {
        mPageListener = listener;
    }

    /** Draws the page into the top-left part of the shared bitmap that has the page's shape. */
    void render() {
        int width = mBitmap.getWidth();
        int height = (int) ((long) width * mSize.y / mSize.x);
        if (height > mBitmap.getHeight()) {
            height = mBitmap.getHeight();
            width = (int) ((long) height * mSize.x / mSize.y);
        }
        drawPage(mBitmap, mPageNumber, width, height);
        mDrawn.set(0, 0, width, height);
        invalidate();
        if (mPageListener != null) {
            mPageListener.onAddPatchImage();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children (annotations) are placed by subclasses.
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mDrawn.isEmpty()) {
            canvas.drawBitmap(mBitmap, mDrawn, new Rect(0, 0, getWidth(), getHeight()), mPaint);
        }
    }
}
