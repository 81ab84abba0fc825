// Stand-in for MuPDF's MuPDFReaderView (com.artifex.mupdfdemo): shows one page at a time from its
// MuPDFPageAdapter; a horizontal fling pages, a drag pans, a pinch zooms (1x to 5x). Subclasses
// override the hooks below. No setting.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

public class MuPDFReaderView extends ViewGroup
        implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
    private static final float MAX_SCALE = 5f;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private MuPDFPageAdapter mAdapter;
    private View mChild;
    private int mCurrent;
    private float mScale = 1f;
    // Top-left of the displayed page; onLayout keeps the page over the view.
    private int mPageX, mPageY;

    public MuPDFReaderView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    public void setAdapter(MuPDFPageAdapter adapter) {
        mAdapter = adapter;
        requestLayout();
    }

    /** The displayed page's view, or null before the first layout. */
    public View getDisplayedView() {
        return mChild;
    }

    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    /** The view of page i while it is displayed, else null. */
    public View getView(int i) {
        return i == mCurrent ? mChild : null;
    }

    public float getScale() {
        return mScale;
    }

    public void setDisplayedViewIndex(int i) {
        if (mAdapter == null || i < 0 || i >= mAdapter.getCount() || i == mCurrent) {
            return;
        }
        mCurrent = i;
        mPageX = 0;
        mPageY = 0;
        if (mChild != null) {
            setUpChild();
        }
        onMoveToChild(i);
        requestLayout();
    }

    /** Called after another page became the displayed one. */
    protected void onMoveToChild(int i) {
    }

    /** Called when the adapter has given (or refreshed) the view of page i. */
    protected void onChildSetup(int i, View v) {
    }

    protected void onTapMainDocArea() {
    }

    protected void onDocMotion() {
    }

    private void setUpChild() {
        // The old page's view is handed back to the adapter for reuse.
        View v = mAdapter.getView(mCurrent, mChild, this);
        if (v != mChild) {
            if (mChild != null) {
                removeViewInLayout(mChild);
            }
            addViewInLayout(v, 0, generateDefaultLayoutParams(), true);
            mChild = v;
        }
        onChildSetup(mCurrent, v);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        if (mChild == null) {
            setUpChild();
        }
        Point size = ((PageView) mChild).getPageSize();
        int w = (int) (size.x * mScale);
        int h = (int) (size.y * mScale);
        mChild.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        // A page smaller than the view is centred; a larger one may be panned up to its edges.
        mPageX = w <= getWidth() ? (getWidth() - w) / 2 : Math.min(0, Math.max(getWidth() - w, mPageX));
        mPageY = h <= getHeight() ? (getHeight() - h) / 2 : Math.min(0, Math.max(getHeight() - h, mPageY));
        mChild.layout(mPageX, mPageY, mPageX + w, mPageY + h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        if (!mScaleGestureDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        onTapMainDocArea();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mPageX -= (int) distanceX;
        mPageY -= (int) distanceY;
        onDocMotion();
        requestLayout();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Pages turn only once the page's edge on that side is in view.
        if (mChild == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
            return false;
        }
        if (velocityX < 0 && mChild.getRight() <= getWidth()) {
            setDisplayedViewIndex(mCurrent + 1);
        } else if (velocityX > 0 && mChild.getLeft() >= 0) {
            setDisplayedViewIndex(mCurrent - 1);
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = Math.min(Math.max(mScale * detector.getScaleFactor(), 1f), MAX_SCALE);
        float factor = scale / mScale;
        mScale = scale;
        // The point under the fingers stays in place.
        mPageX = (int) (detector.getFocusX() - (detector.getFocusX() - mPageX) * factor);
        mPageY = (int) (detector.getFocusY() - (detector.getFocusY() - mPageY) * factor);
        requestLayout();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
