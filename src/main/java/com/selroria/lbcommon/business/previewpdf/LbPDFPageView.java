/*
 * Lays interactive overlays (text labels, inserted images, marker views and arbitrary view groups)
 * over a single rendered PDF page and lets the user drag the eligible ones. Each overlay is
 * registered by an add method that records its starting position in view pixels plus "laid out"
 * and "can drag" flags, and onLayout places each text or marker only the first time it has a
 * measured size, clamped to the page scaled by the current scale. After that a ViewDragHelper
 * moves children: touches are routed through it, isViewCanDrag decides which child may be
 * captured, and the clamp and release callbacks report rectangles divided by scale, i.e. in
 * unscaled page units, to the layout and release listeners. Images are sized and placed only when
 * their bitmap finishes loading through displayImage. setScale and setPDFSize must be set before
 * layout, because every clamp and conversion reads them.
 */
package com.selroria.lbcommon.business.previewpdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.ViewDragHelper;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageView;
import com.selroria.lbcommon.R;
import com.selroria.lbcommon.ui.view.MarkerView;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.DensityUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Page view subclass that owns overlay children and keeps per-kind registries (SparseArray by
 * index for text and images, ArrayMap by marker id for markers) in step with its child list.
 */
public class LbPDFPageView extends MuPDFPageView {

    /**
     * PDF 宽高（没有进行scale计算的）
     */
    private int pdfWidth, pdfHeight;

    /**
     * tvCount and ivCount hold the index from the most recent add call, and loops scan 0..count
     * inclusive, so an entry whose index is higher than the latest call's is not laid out or
     * hit-tested. vLeft and vTop are only scratch values for the position computed by the last add
     * call.
     */
    private int tvCount, ivCount, vLeft, vTop;

    /**
     * Per-index flags: tvHasLayout becomes true once onLayout has placed the text, so later layout
     * passes leave dragged text where it is; the CanDrag arrays gate both dragging and
     * hit-testing.
     */
    private SparseArray<Boolean> tvHasLayout, tvCanDrag, ivCanDrag;

    /**
     * key为标注id
     */
    private ArrayMap<String, Boolean> mvHasLayout, mvCanDrag;

    /**
     * Text views keyed by the index that is also stored as their tag.
     */
    private SparseArray<TextView> tvArray;
    private ArrayMap<String, MarkerView> mvArray;

    /**
     * Image views keyed by the index also stored as their tag; contains(ImageView) checks
     * membership here.
     */
    private SparseArray<ImageView> ivArray;

    /**
     * Starting positions in view pixels (already scaled), keyed like the view arrays; onLayout may
     * move a stored point in place when clamping it to the page.
     */
    private SparseArray<Point> tvPosArray, ivPosArray;
    private ArrayMap<String, Point> mvPosArray;

    /**
     * 记录markView移动后的在pdf中的rect, 注意：此rect是没有经过scale的
     */
    private ArrayMap<String, Rect> mvRect;

    /**
     * Drives dragging of children; it gets touch events from onInterceptTouchEvent and
     * onTouchEvent.
     */
    private ViewDragHelper mHelper;
    private LayoutInflater inflater;

    /**
     * 浮标移动的监听器
     */
    private OnViewLayoutListener viewLayoutListener;

    /**
     * 浮标释放时的回调
     */
    private OnViewReleasedListener viewReleasedListener;
    private OnViewClickListener listener;
    /**
     * Last size returned by handleImageViewSize, overwritten both while dragging an image and when
     * an image finishes loading, so it reflects whichever happened most recently.
     */
    private Pair<Integer, Integer> newBitmapSize;

    /**
     * 保存viewGroup需要开始layout的坐标点
     */
    private ArrayMap<ViewGroup, Pair<Integer, Integer>> viewGroupMap;

    /**
     * pdf的scale
     */
    private float scale;


    /**
     * init runs before the registries are created; it only builds the drag helper, whose callbacks
     * are not invoked until touch events arrive, by which time the collections exist. The inflater
     * relies on mContext set inside init.
     */
    public LbPDFPageView(Context c, MuPDFCore muPDFCore, Point parentSize, Bitmap sharedHqBm) {
        super(c, null, muPDFCore, parentSize, sharedHqBm);
        init(c);
        inflater = LayoutInflater.from(mContext);
        tvPosArray = new SparseArray<>();
        tvArray = new SparseArray<>();
        tvHasLayout = new SparseArray<>();
        tvCanDrag = new SparseArray<>();

        ivPosArray = new SparseArray<>();
        ivArray = new SparseArray<>();
        ivCanDrag = new SparseArray<>();

        mvArray = new ArrayMap<>();
        mvPosArray = new ArrayMap<>();
        mvHasLayout = new ArrayMap<>();
        mvCanDrag = new ArrayMap<>();
        mvRect = new ArrayMap<>();
        viewGroupMap = new ArrayMap<>();
    }

    /**
     * Creates the drag helper with sensitivity 1f; the callback below both clamps movement and
     * reports overlay positions, so listeners are notified during every drag step rather than only
     * at the end.
     */
    public void init(Context context) {
        mContext = context;
        mHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {

            //是否捕获当前触摸的子View
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only children approved by isViewCanDrag are captured; anything else is left for
                // normal click handling.
                return isViewCanDrag(child);
            }

            //处理水平移动
            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                int finalLeft;
                // Allowed left range is [paddingLeft, width - childWidth - paddingLeft]. Example:
                // parent 1000 wide, child 200, no padding: a requested left of -30 becomes 0 and
                // 900 becomes 800.
                final int leftBound = 0 + getPaddingLeft();
                final int rightBound = getWidth() - child.getWidth() - leftBound;

                // mv改变时的监听
                if (child instanceof MarkerView) {
                    // The drag helper calls this clamp before it offsets the child, so
                    // getLeft/getTop here still hold the position before this drag step; the rect
                    // and anchor reported lag the finger by one step.
                    String mvId = ((MarkerView) child).getMarkerViewId();
                    int left1 = (int) (child.getLeft() / scale);
                    int top1 = (int) (child.getTop()/ scale);
                    int right1 = (int) ((child.getLeft() + child.getMeasuredWidth()) / scale);
                    int bottom1 = (int) (child.getBottom() / scale);
                    Rect rect = new Rect(left1, top1, right1, bottom1);

                    // Anchor is the bottom-centre of the marker in unscaled page units. Example:
                    // left 100, width 40, bottom 300, scale 2 gives (60, 150).
                    float anchorX = (child.getLeft() + child.getMeasuredWidth() / 2.0f) / scale;
                    float anchorY = (float) child.getBottom() / scale;
                    PointF point = new PointF(anchorX, anchorY);
                    mvRect.put(mvId, rect);
                    if (viewLayoutListener != null) {
                        viewLayoutListener.onMarkerViewPosChange(child, mvId, rect, point);
                    }
                }

                // tv改变时的监听
                if (child instanceof TextView) {
                    // The tag is the index given to addTextView, which the listener receives as
                    // the position.
                    int index = (Integer) child.getTag();
                    int left1 = (int) (child.getLeft() / scale);
                    int top1 = (int) (child.getTop() / scale);
                    int right1 = (int) ((child.getLeft() + child.getMeasuredWidth()) / scale);
                    int bottom1 = (int) ((child.getTop() + child.getMeasuredHeight()) / scale);
                    Rect rect1 = new Rect(left1, top1, right1, bottom1);

                    if (viewLayoutListener != null) {
                        viewLayoutListener.onLayout(child, index, rect1);
                    }
                    // Asks for another layout pass; onLayout does not move this text again because
                    // its tvHasLayout flag is already true.
                    child.requestLayout();
                }

                // iv改变时的监听
                if (child instanceof ImageView && contains((ImageView) child)) {
                    int index = (Integer) child.getTag();
                    // Content size is the view size minus padding, converted to page units and
                    // then shrunk by handleImageViewSize to fit 50dp by 20dp.
                    int bitmapWidth = floatToInt((child.getWidth() - child.getPaddingLeft() - child.getPaddingRight()) / scale);
                    int bitmapHeight = floatToInt((child.getHeight() - child.getPaddingTop() - child.getPaddingBottom()) / scale);
                    newBitmapSize = handleImageViewSize(bitmapWidth, bitmapHeight);

                    int left1 = (int) (child.getLeft() / scale);
                    int top1 = (int) (child.getTop() / scale);

                    // The multiply and divide by scale cancel, so right is left/scale plus the
                    // fitted width plus 10dp, matching the 5dp padding on each side.
                    int right1 = (int) ((child.getLeft() + newBitmapSize.first * scale) / scale + DensityUtil.dp2px(mContext, 10.0F));
                    int bottom1 = (int) ((child.getTop() + newBitmapSize.second * scale) / scale + DensityUtil.dp2px(mContext, 10.0F));
                    Rect r = new Rect(left1, top1, right1, bottom1);
                    if (viewLayoutListener != null) {
                        viewLayoutListener.onLayout(child, index, r);
                    }
                }
                // Clamp is applied after the listeners ran, so a notification can describe a
                // position outside the final bounds.
                finalLeft = Math.min(Math.max(left, leftBound), rightBound);
                return finalLeft;
            }

            //处理竖直滑动
            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                int finalTop;
                // Vertical range is [paddingTop, height - childHeight - paddingTop]; no listener
                // is notified from the vertical clamp.
                int topBound = 0 + getPaddingTop();
                int bottomBound = getHeight() - child.getHeight() - topBound;

                finalTop = Math.min(Math.max(top, topBound), bottomBound);

                return finalTop;
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                // On release only markers are handled: their final unscaled rect is stored in
                // mvRect so updateMarkerView can restore it after a scale change.
                super.onViewReleased(child, xvel, yvel);

                // mv释放时的监听
                if (child instanceof MarkerView) {
                    String mvId = ((MarkerView) child).getMarkerViewId();
                    mvRect.put(mvId, new Rect((int) (child.getLeft() / scale), (int) (child.getTop() / scale),
                            (int) (child.getRight() / scale), (int) (child.getBottom() / scale)));
                    if (viewReleasedListener != null) {
                        // The anchor sent on release is the bottom-centre point in page units, the
                        // same form used by onMarkerViewPosChange.
                        float anchorX = (child.getLeft() + child.getMeasuredWidth() / 2.0f) / scale;
                        float anchorY = (float) child.getBottom() / scale;
                        PointF point = new PointF(anchorX, anchorY);
                        viewReleasedListener.onReleased(child, mvId, point);
                    }
                }
            }

            //决定了子View是否可以拖拽
            @Override
            public int getViewHorizontalDragRange(View child) {
                // A positive range tells the helper the child can move horizontally; it is zero or
                // negative when the child is at least as wide as the page.
                return getMeasuredWidth() - child.getMeasuredWidth();
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return getMeasuredHeight() - child.getMeasuredHeight();
            }

        });
    }


    //事件拦截
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The helper decides whether a gesture becomes a drag and should be taken from the
        // children.
        return mHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event feeds the helper first. Returning true only when the touch is over a
        // draggable overlay keeps the gesture here; on other touches false is returned, and after
        // a false ACTION_DOWN the rest of that gesture is not delivered to this view.
        mHelper.processTouchEvent(event);
        View view = getClickView(floatToInt(event.getX()), floatToInt(event.getY()));
        if (view != null) {
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured first so onLayout can read their measured sizes; without this,
        // overlays would report zero size and never be placed.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The page content is laid out first, then the overlays are positioned on top of it.
        super.onLayout(changed, l, t, r, b);
        // 加载所有的文本信息(重新进行布局)
        for (int i = 0; i <= tvCount; i++) {
            Point point = tvPosArray.get(i);
            TextView tv = tvArray.get(i);
            if (point == null || tv == null) {
                continue;
            }
            // Each text is placed once; once flagged, later passes keep whatever position dragging
            // gave it.
            boolean isMove = tvHasLayout.get(i);
            int tvWidth = tv.getMeasuredWidth();
            int tvHeight = tv.getMeasuredHeight();
            // A zero measured size means the text is not yet measured, so it is skipped and
            // retried on the next layout pass.
            if (!isMove && tvWidth != 0 && tvHeight != 0) {
                // 防止超过pdf的边界
                if (point.x + tvWidth > pdfWidth * scale) {
                    point.x = floatToInt((pdfWidth * scale) - tvWidth);
                }
                if (point.y + tvHeight > pdfHeight * scale) {
                    point.y = floatToInt((pdfHeight * scale) - tvHeight);
                }
                int left = point.x;
                int top = point.y;
                int right = point.x + tvWidth;
                int bottom = point.y + tvHeight;
                tv.layout(left, top, right, bottom);

                int index = (Integer) tv.getTag();
                // The listener gets the rect divided by scale, i.e. in unscaled page units.
                Rect rect = new Rect((int) (left / scale), (int) (top / scale), (int) (right / scale), (int) (bottom / scale));

                if (viewLayoutListener != null) {
                    viewLayoutListener.onLayout(tv, index, rect);
                }
                tvHasLayout.put(i, true);
            }
        }

        // 加载所有的浮标(重新进行布局)
        for (int i = 0; i < mvPosArray.size(); i++) {
            // Iteration stops at the smaller of the position and flag map sizes.
            if (i >= mvHasLayout.size()) {
                break;
            }
            String key = mvPosArray.keyAt(i);
            boolean isMove = mvHasLayout.get(key);
            if (!isMove) {
                Point point = mvPosArray.get(key);
                if (point == null || i >= mvArray.size()) {
                    continue;
                }
                MarkerView mv = mvArray.get(key);
                if (mv == null) {
                    continue;
                }
                int width = mv.getMeasuredWidth();
                int height = mv.getMeasuredHeight();
                if (width != 0 && height != 0) {
                    // 防止超过pdf界面
                    if (point.x + (float) width / 2 > pdfWidth * scale) {
                        point.x = floatToInt(pdfWidth * scale - (float) width / 2);
                    } else if (point.x - (float) width / 2 < 0) {
                        point.x = floatToInt((float) width / 2);
                    }

                    // Vertically the point is the bottom edge: it may not pass the scaled page
                    // height, and the top (y - height) may not go above 0.
                    if (point.y > pdfHeight * scale) {
                        point.y = floatToInt(pdfHeight * scale);
                    } else if (point.y - height < 0) {
                        point.y = height;
                    }

                    // The marker hangs above its anchor: centred on x, with its bottom at y.
                    int left = floatToInt(point.x - (float) width / 2);
                    int top = point.y - height;
                    int right = floatToInt(point.x + (float) width / 2);
                    int bottom = point.y;
                    mv.layout(left, top, right, bottom);
                    String mvId = mv.getMarkerViewId();
                    Rect rect = new Rect(
                            (int) (left / scale),
                            (int) (top / scale),
                            (int) (right / scale),
                            (int) (bottom / scale)
                    );
                    // mvRect keeps the unscaled rect so updateMarkerView can re-place the marker
                    // after a scale change.
                    mvRect.put(mvId, rect);
                    mvHasLayout.put(key, true);
                }
            }
        }

        // 加载所有的viewGroup
        for (int i = 0; i < viewGroupMap.size(); i++) {
            ViewGroup viewGroup = viewGroupMap.keyAt(i);
            Pair<Integer, Integer> point = viewGroupMap.valueAt(i);
            if (viewGroup != null) {
                Integer l1 = point.first;
                Integer t1 = point.second;
                int r1 = l1 + viewGroup.getMeasuredWidth();
                int b1 = t1 + viewGroup.getMeasuredHeight();
                viewGroup.layout(l1, t1, r1, b1);
            }
        }
    }

    // 当点击某个view时，就取出这个view
    private View getClickView(int x, int y) {
        // 加载所有的文本信息
        for (int i = 0; i <= tvCount; i++) {
            // i walks positions in tvArray, bounded by both tvCount and the array size, while pos
            // is the actual key used for the drag flag.
            if (i >= tvArray.size()) {
                break;
            }
            int pos = tvArray.keyAt(i);
            TextView tv = tvArray.get(pos);
            View hitView = tv;
            if (hitView != null && x > hitView.getLeft() && x < hitView.getRight()
                    && y > hitView.getTop() && y < hitView.getBottom()
                    && tvCanDrag.get(pos) != null && tvCanDrag.get(pos)) {
                return hitView;
            }
        }

        // 加载所有的图片信息
        for (int i = 0; i <= ivCount; i++) {
            if (i >= ivArray.size()) {
                break;
            }
            int pos = ivArray.keyAt(i);
            ImageView iv = ivArray.get(pos);
            View hitView = iv;
            if (hitView != null && x > hitView.getLeft() && x < hitView.getRight()
                    && y > hitView.getTop() && y < hitView.getBottom() && ivCanDrag.get(pos) != null
                    && ivCanDrag.get(pos)) {
                return hitView;
            }
        }

        // 加载所有的MarkerView
        for (int i = 0; i < mvArray.size(); i++) {
            MarkerView mv = mvArray.valueAt(i);
            View hitView = mv;

            if (hitView != null && x > hitView.getLeft() && x < hitView.getRight()
                    && y > hitView.getTop() && y < hitView.getBottom()
                    && mvCanDrag.valueAt(i)) {
                return hitView;
            }
        }
        return null;
    }

    // 设置当前的view是否可以拖动
    private boolean isViewCanDrag(View child) {
        boolean can;

        if (child != null && child instanceof TextView) {
            int index = (Integer) child.getTag();
            can = tvCanDrag.get(index);
        } else if (child instanceof ImageView && contains((ImageView) child)) {
            int index = (Integer) child.getTag();
            can = ivCanDrag.get(index);
        } else if (child instanceof MarkerView && contains((MarkerView) child)) {
            MarkerView mv = (MarkerView) child;
            String mvId = mv.getMarkerViewId();
            can = mvCanDrag.get(mvId) && mv.isChecked();
        } else {
            can = false;
        }

        return can;
    }

    // 当前的ivArray是否包含此view
    private boolean contains(ImageView view) {
        // Identity comparison over indices 0..ivCount, so images added with a higher index than
        // the latest addImageView call are not found.
        boolean result = false;
        for (int i = 0; i <= ivCount; i++) {
            if (view == ivArray.get(i)) {
                result = true;
                break;
            }
        }
        return result;
    }

    // 当前的mvArray是否包含此view
    private boolean contains(MarkerView markerView) {
        // Identity comparison over all registered markers.
        boolean can = false;
        for (int i = 0; i < mvArray.size(); i++) {
            MarkerView mv = mvArray.valueAt(i);
            if (markerView == mv) {
                can = true;
                break;
            }
        }
        return can;
    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;
    }


    // =========================== Comment View ==================================

    /**
     * 更新所有的浮标,主要是重新布局
     */
    public void updateMarkerView() {
        // 加载所有的MarkerView
        for (int i = 0; i < mvArray.size(); i++) {
            // Rebuilds each marker's bounds from its stored unscaled rect, adding 5 page units to
            // the right. Example: rect (10,20,50,40) at scale 2 lays out (20,40,110,80). Text size
            // is rescaled from the marker's sp size.
            String posId = mvArray.keyAt(i);
            MarkerView mv = mvArray.get(posId);
            Rect rect = mvRect.get(posId);
            if (mv != null && rect != null) {
                mv.setTextSize(DensityUtil.spToPx(mContext, mv.getTextSpSize()) * scale);
                mv.layout((int) (rect.left * scale),
                        (int) (rect.top * scale),
                        (int) ((rect.right + 5) * scale),
                        (int) (rect.bottom * scale));
            }
        }
    }

    /**
     * 隐藏、显示所有的浮标
     */
    public void showHideAllMarkerView(boolean bVisible) {
        // 加载所有的MarkerView
        for (int i = 0; i < mvArray.size(); i++) {
            MarkerView mv = mvArray.valueAt(i);
            if (mv != null) {
                // INVISIBLE keeps the markers in layout, so their positions and hit boxes are kept
                // while hidden.
                mv.setVisibility(bVisible ? VISIBLE : INVISIBLE);
            }
        }
    }


    /**
     * 重置所有的浮标：用副本替换原有的浮标并重新添加
     */
    public void resetAllMarkerView() {
        //加载所有的MarkerView
        List<MarkerView> list = new ArrayList<>();
        // Every id is flagged as not laid out, so the next onLayout places the copies again from
        // mvPosArray, i.e. at their stored starting point and not at any dragged position.
        for (int i = 0; i < mvArray.size(); i++) {
            String markerId = mvArray.keyAt(i);
            mvHasLayout.put(markerId, false);
            MarkerView mv = mvArray.get(markerId);
            if (mv != null) {
                final MarkerView newMarkerView = mv.copy();
                newMarkerView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != listener) {
                            listener.onClick(newMarkerView);
                        }
                        // Clicking toggles selection; selecting one first clears all others, so at
                        // most one marker is checked and therefore draggable.
                        if (newMarkerView.isChecked()) {
                            newMarkerView.setChecked(false);
                        } else {
                            setAllMarkerUnchecked();
                            newMarkerView.setChecked(true);
                        }
                    }
                });

                newMarkerView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (null != listener) {
                            listener.onLongClick(newMarkerView);
                        }
                        return true;
                    }
                });
                list.add(newMarkerView);
                removeView(mv);
            }
        }

        // The registry is rebuilt from the copies, keyed by each copy's attribute id; a copy whose
        // attributes are null is neither re-registered nor added back.
        mvArray.clear();

        for (int i = 0; i < list.size(); i++) {
            MarkerView mv = list.get(i);
            MarkerView.MarkerAttr markerAttr = mv.getMarkerAttr();
            if (null != markerAttr) {
                mvArray.put(markerAttr.id, mv);
                addView(mv);
            }
        }
    }

    /**
     * 添加浮标
     *
     * @param markerAttr    浮标的实体类
     * @param markerWidth   浮标的宽
     * @param markerHeight  浮标的高
     * @param isCanMove     是否可移动
     * @param markerPosLeft 浮标在pdf中的显示区域的左侧坐标位置
     * @param markerPosTop  浮标在pdf中的显示区域的上侧坐标位置
     **/
    public MarkerView addMarkerView(MarkerView.MarkerAttr markerAttr, int markerWidth, int markerHeight,
                                    boolean isCanMove, int markerPosLeft, int markerPosTop) {

        // Width and height are given in dp and converted to pixels for the layout params.
        final MarkerView markerView = new MarkerView(getContext());
        markerView.setLayoutParams(new ViewGroup.LayoutParams(
                DensityUtil.dp2px(getContext(), markerWidth),
                DensityUtil.dp2px(getContext(), markerHeight)));
        markerView.setMarkerAttr(markerAttr);
        markerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onClick(markerView);
                }
                if (markerView.isChecked()) {
                    markerView.setChecked(false);
                } else {
                    setAllMarkerUnchecked();
                    markerView.setChecked(true);
                }
            }
        });

        markerView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != listener) {
                    listener.onLongClick(markerView);
                }
                return true;
            }
        });

        // -1 picks the visible edge of the page: if the page is scrolled so its left is -300, the
        // marker starts at 300; otherwise at 0. A given position is used as is, in view pixels.
        vLeft = (markerPosLeft == -1) ? Math.max(-getLeft(), 0) : markerPosLeft;
        vTop = (markerPosTop == -1) ? Math.max(-getTop(), 0) : markerPosTop;


        // All four registries are keyed by markerAttr.id; onLayout will place the marker once it
        // is measured.
        mvArray.put(markerAttr.id, markerView);
        mvPosArray.put(markerAttr.id, new Point(vLeft, vTop));
        mvHasLayout.put(markerAttr.id, false);
        mvCanDrag.put(markerAttr.id, isCanMove);

        addView(markerView);

        return markerView;
    }

    /**
     * 反选select
     */
    public void setAllMarkerUnchecked() {
        for (int i = 0; i < mvArray.size(); i++) {
            MarkerView mv = mvArray.valueAt(i);
            if (mv != null && mv.isChecked()) {
                mv.setChecked(false);
            }
        }
    }

    /**
     * 删除浮标
     */
    public void removeMarkerView(MarkerView markerView) {
        // The marker is removed from the view tree and from the maps under its own id.
        if (markerView != null) {
            removeView(markerView);
            String key = markerView.getMarkerViewId();
            mvArray.remove(key);
            mvPosArray.remove(key);
            mvHasLayout.remove(key);
            mvCanDrag.remove(key);
        }
    }

    /**
     * 删除当前的全部markerView
     */
    public void removeAllMarkerView() {
        // Views are removed first, then the maps are cleared, so the loop can still read every
        // registered marker.
        if (mvArray == null || mvArray.isEmpty()) {
            return;
        }

        for (int i = 0; i < mvArray.size(); i++) {
            MarkerView markerView = mvArray.valueAt(i);
            removeView(markerView);
        }

        mvArray.clear();
        mvPosArray.clear();
        mvHasLayout.clear();
        mvCanDrag.clear();
    }

    // =========================== Text View ==================================

    public TextView addTextView(String tvContent, int posLeft, int posTop, int index, float scale, float textSize) {
        // Sets tvCount to this index; loops that scan up to tvCount rely on it.
        tvCount = index;
        // Inflated without a parent, so addView gives it default layout params and it is sized
        // from its content.
        final TextView tv = (TextView) inflater.inflate(R.layout.view_insert_text, null);
        tv.setTag(index);
        tv.setText(tvContent);
        // Font size and 5dp padding are both multiplied by scale so the label keeps its size
        // relative to the page.
        tv.setTextSize(textSize * scale);
        tv.setPadding((int) (DensityUtil.dp2px(mContext, 5f) * scale),
                (int) (DensityUtil.dp2px(mContext, 5f) * scale),
                (int) (DensityUtil.dp2px(mContext, 5f) * scale),
                (int) (DensityUtil.dp2px(mContext, 5f) * scale));
        // A click only notifies the listener; text views have no selection state.
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onClick(tv);
                }
            }
        });

        tv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != listener) {
                    listener.onLongClick(tv);
                }
                return true;
            }
        });

        // -1 means the visible edge of the page, as for markers.
        vLeft = (posLeft == -1) ? Math.max(-getLeft(), 0) : posLeft;
        vTop = (posTop == -1) ? Math.max(-getTop(), 0) : posTop;

        addView(tv);
        tvPosArray.put(index, new Point(vLeft, vTop));
        tvArray.put(index, tv);
        tvHasLayout.put(index, false);
        // Text added here is always draggable.
        tvCanDrag.put(index, true);

        return tv;
    }

    /**
     * Display-only variant with a different layout: not clickable, no listeners, drag flag false,
     * so it is neither hit by getClickView nor captured for dragging.
     */
    public TextView addTextView2(String tvContent, int posLeft, int posTop, int index, float scale, float textSize) {
        tvCount = index;
        final TextView tv = (TextView) inflater.inflate(R.layout.view_insert_text2, null);
        tv.setTag(index);
        tv.setText(tvContent);
        tv.setTextSize(textSize * scale);
        tv.setPadding((int) (DensityUtil.dp2px(mContext, 5f) * scale),
                (int) (DensityUtil.dp2px(mContext, 5f) * scale),
                (int) (DensityUtil.dp2px(mContext, 5f) * scale),
                (int) (DensityUtil.dp2px(mContext, 5f) * scale));

        vLeft = (posLeft == -1) ? Math.max(-getLeft(), 0) : posLeft;
        vTop = (posTop == -1) ? Math.max(-getTop(), 0) : posTop;

        tv.setClickable(false);
        addView(tv);
        tvPosArray.put(index, new Point(vLeft, vTop));
        tvArray.put(index, tv);
        tvHasLayout.put(index, false);
        tvCanDrag.put(index, false);
        return tv;
    }

    public void removeTextView(TextView textView) {
        if (textView != null) {
            removeView(textView);
            // The key is found by identity among stored values; only the view and position entries
            // are dropped.
            int index = tvArray.indexOfValue(textView);
            int key = tvArray.keyAt(index);
            tvArray.remove(key);
            tvPosArray.remove(key);
        }
    }

    // =========================== Image View ==================================
    public ImageView addImageView(String originBucUuid, int posLeft, int posTop, int index, float scale, ImageLoaderHelper.ImageSource cacheFile) {
        // Position and flags are recorded now, but the view gets no bounds until its bitmap loads,
        // since placement needs the bitmap size.
        ivCount = index;
        final ImageView imageView = (ImageView) inflater.inflate(R.layout.view_insert_image, null);
        imageView.setTag(index);
        vLeft = (posLeft == -1) ? Math.max(-getLeft(), 0) : posLeft;
        vTop = (posTop == -1) ? Math.max(-getTop(), 0) : posTop;
        ivPosArray.put(index, new Point(vLeft, vTop));
        ivArray.put(index, imageView);
        ivCanDrag.put(index, true);
        displayImage(originBucUuid, imageView, ImageLoaderHelper.createDiskOptions(-1, -1), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Bitmap pixels are fitted to 50dp by 20dp. Example with 2 px per dp: 300x60 fits
                // 100x40 limits as 100x20.
                int bitmapWidth = loadedImage.getWidth();
                int bitmapHeight = loadedImage.getHeight();
                // 展示控件的大小进行处理
                newBitmapSize = handleImageViewSize(bitmapWidth, bitmapHeight);
                // The tag maps back to the recorded starting point.
                int tag = (Integer) view.getTag(); // 取出控件在ivArray中的位置
                Point point = ivPosArray.get(tag);

                if (point != null) {
                    int left = point.x;
                    int top = point.y;
                    // 5dp padding per side, scaled; the laid-out size is the fitted size plus
                    // 10dp, all times scale. Example: left 30, scale 1.5, 10dp = 20px, width 100
                    // gives right 30+150+30 = 210.
                    view.setPadding(
                            floatToInt(DensityUtil.dp2px(mContext, 5f) * scale),
                            floatToInt(DensityUtil.dp2px(mContext, 5f) * scale),
                            floatToInt(DensityUtil.dp2px(mContext, 5f) * scale),
                            floatToInt(DensityUtil.dp2px(mContext, 5f) * scale));
                    view.layout(
                            floatToInt(left),
                            floatToInt(top),
                            floatToInt(left + newBitmapSize.first * scale + DensityUtil.dp2px(mContext, 10.0F) * scale),
                            floatToInt(top + newBitmapSize.second * scale + DensityUtil.dp2px(mContext, 10.0F) * scale)
                    );

                    // 通知其它地方需要进行修改此imageView
                    int pageLeft = floatToInt(left / scale);
                    int pageTop = floatToInt(top / scale);
                    int pageRight = floatToInt(left / scale) + newBitmapSize.first + DensityUtil.dp2px(mContext, 10.0F);
                    int pageBottom = floatToInt(top / scale) + newBitmapSize.second + DensityUtil.dp2px(mContext, 10.0F);

                    Rect rect = new Rect(pageLeft, pageTop, pageRight, pageBottom);
                    if (viewLayoutListener != null) {
                        viewLayoutListener.onLayout(view, (Integer) view.getTag(), rect);
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        }, cacheFile);

        // Returning false leaves the long press unconsumed.
        imageView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != listener) {
                    listener.onLongClick(imageView);
                }
                return false;
            }
        });
        addView(imageView);
        return imageView;
    }

    /**
     * Display-only variant that uses an explicit size scaled by pdfScale instead of fitting to
     * 50dp by 20dp; it is not clickable, not draggable and has no long-click listener.
     */
    public ImageView addImageView2(String originBucUuid, int posLeft, int posTop, int index, float
            scale, ImageLoaderHelper.ImageSource cacheFile, final int bitmapWidth, final int bitmapHeight, final float pdfScale) {
        ivCount = index;
        final ImageView imageView = (ImageView) inflater.inflate(R.layout.view_insert_image, null);
        imageView.setTag(index);
        vLeft = (posLeft == -1) ? Math.max(-getLeft(), 0) : posLeft;
        vTop = (posTop == -1) ? Math.max(-getTop(), 0) : posTop;
        imageView.setClickable(false);
        ivPosArray.put(index, new Point(vLeft, vTop));
        ivArray.put(index, imageView);
        ivCanDrag.put(index, false);
        displayImage(originBucUuid, imageView, ImageLoaderHelper.createDiskOptions(-1, -1), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                int width;
                int height;
                // A zero width or height falls back to the bitmap's own dimension. Example:
                // bitmapWidth 80 with pdfScale 1.25 gives width 100.
                if (bitmapWidth == 0)
                    width = loadedImage.getWidth();
                else
                    width = floatToInt(bitmapWidth * pdfScale);

                if (bitmapHeight == 0)
                    height = loadedImage.getHeight();
                else
                    height = floatToInt(bitmapHeight * pdfScale);

                int tag = (Integer) view.getTag(); // 取出控件在ivArray中的位置
                Point point = ivPosArray.get(tag);

                if (point != null) {
                    int left = point.x;
                    int top = point.y;
                    ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
                    view.setPadding(
                            floatToInt(DensityUtil.dp2px(mContext, 5f) * scale),
                            floatToInt(DensityUtil.dp2px(mContext, 5f) * scale),
                            floatToInt(DensityUtil.dp2px(mContext, 5f) * scale),
                            floatToInt(DensityUtil.dp2px(mContext, 5f) * scale));
                    view.layout(
                            floatToInt(left),
                            floatToInt(top),
                            floatToInt(left + width * scale + DensityUtil.dp2px(mContext, 10.0F) * scale),
                            floatToInt(top + height * scale + DensityUtil.dp2px(mContext, 10.0F) * scale)
                    );

                    // 通知其它地方需要进行修改此imageView
                    int pageLeft = floatToInt(left / scale);
                    int pageTop = floatToInt(top / scale);
                    // width is already in page units, so it is added to left/scale; the 10dp
                    // accounts for the padding.
                    int pageRight = floatToInt(width + left / scale) + DensityUtil.dp2px(mContext, 10.0F);
                    int pageBottom = floatToInt(height + top / scale) + DensityUtil.dp2px(mContext, 10.0F);

                    Rect rect = new Rect(pageLeft, pageTop, pageRight, pageBottom);
                    if (viewLayoutListener != null) {
                        viewLayoutListener.onLayout(view, (Integer) view.getTag(), rect);
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        }, cacheFile);
        addView(imageView);
        return imageView;
    }

    /**
     * The group is placed at this pixel origin on every layout pass, with its measured size.
     */
    public ViewGroup addViewGroup(ViewGroup view, int vLeft, int vTop) {
        viewGroupMap.put(view, new Pair<Integer, Integer>(vLeft, vTop));
        addView(view);
        return view;
    }

    /**
     * Dropping it from the map stops onLayout from positioning it.
     */
    public void removeViewGroup(ViewGroup view) {
        viewGroupMap.remove(view);
        removeView(view);
    }

    public void removeImageView(ImageView imageView) {
        if (imageView != null) {
            removeView(imageView);
            // As for text, the key is found by identity; the drag flag is left in ivCanDrag.
            int index = ivArray.indexOfValue(imageView);
            int key = ivArray.keyAt(index);
            ivArray.remove(key);
            ivPosArray.remove(key);
        }
    }

    // 超过50dp x 20dp时按比例缩小，否则保持原尺寸
    private Pair<Integer, Integer> handleImageViewSize(int bitmapWidth, int bitmapHeight) {
        float expectedW = DensityUtil.dp2px(mContext, 50.0F);
        float expectedH = DensityUtil.dp2px(mContext, 20.0F);
        // The axis with the larger ratio is pinned to its limit and the other is divided by that
        // ratio, keeping the aspect ratio. Example with 2 px per dp: 300x60 gives rateW 3, rateH
        // 1.5, so 100x(60/3) = 100x20.
        if (bitmapWidth > expectedW || bitmapHeight > expectedH) {
            double rateW = bitmapWidth / expectedW;
            double rateH = bitmapHeight / expectedH;
            if (rateW > rateH) {
                bitmapWidth = (int) expectedW;
                bitmapHeight = (int) (bitmapHeight / rateW);
            } else {
                bitmapHeight = (int) expectedH;
                bitmapWidth = (int) (bitmapWidth / rateH);
            }
        }
        return new Pair<>(bitmapWidth, bitmapHeight);
    }

    /**
     * 赋值page的宽高
     *
     * @param pdfWidth
     * @param pdfHeight
     */
    public void setPDFSize(int pdfWidth, int pdfHeight) {
        // The size is taken only while either stored dimension is still zero; once both are set,
        // later calls are ignored.
        if (this.pdfWidth == 0 || this.pdfHeight == 0) {
            this.pdfWidth = pdfWidth;
            this.pdfHeight = pdfHeight;
        }
    }

    // =========================== 外部方法 ==================================

    public void setOnInsertTVClickListener(OnViewClickListener onInsertTVClickListener) {
        listener = onInsertTVClickListener;
    }

    public void setOnViewLayoutListener(OnViewLayoutListener onViewLayoutListener) {
        viewLayoutListener = onViewLayoutListener;
    }

    public void setViewReleasedListener(OnViewReleasedListener onViewReleasedListener) {
        viewReleasedListener = onViewReleasedListener;
    }

    /**
     * Most recent fitted image size, from either a drag step or an addImageView load.
     */
    public Pair<Integer, Integer> getNewBitmapSize() {
        return newBitmapSize;
    }

    /**
     * onClick(TextView) comes from addTextView labels, onClick(MarkerView) from markers, and
     * onLongClick from texts, markers and addImageView images.
     */
    public interface OnViewClickListener {
        void onClick(TextView tv);

        void onClick(MarkerView markerView);

        void onLongClick(View view);
    }

    /**
     * onLayout receives the view's tag index and its rect in unscaled page units.
     */
    public interface OnViewLayoutListener {
        void onLayout(View view, int position, Rect rect);

        /**
         * 当MarkerView移动的时候监听
         *
         * @param markerView MarkerView
         * @param markerId   markerId
         * @param markerRect markerView在pdf中的rect
         * @param markerPos  markerView底部中间点
         */
        void onMarkerViewPosChange(View markerView, String markerId, Rect markerRect, PointF markerPos);
    }

    public interface OnViewReleasedListener {
        /**
         * 当MarkerView释放的时候会触发
         *
         * @param markerView MarkerView
         * @param markerId   markerId
         * @param markerPos  markerView底部中间点
         */
        void onReleased(View markerView, String markerId, PointF markerPos);
    }

    /**
     * Truncates toward zero rather than rounding: 2.9 gives 2 and -2.9 gives -2.
     */
    private int floatToInt(float num) {
        return (int) num;
    }


    /**
     * A locally cached file is displayed immediately on the calling thread. Otherwise the source
     * is resolved on a new thread and the display is posted to the main handler, since views may
     * only be touched on the main thread.
     */
    public void displayImage(final String fileUUID, final ImageView imageView, final DisplayImageOptions options,
                             final ImageLoadingListener listener, final ImageLoaderHelper.ImageSource cacheFile) {
        if (ImageLoaderHelper.getInstance().findCachedFile(fileUUID) != null) {
            ImageLoaderHelper.getInstance().display(ImageLoaderHelper.getInstance().buildSource(
                    fileUUID, null), imageView, options, listener);
            return;
        }

        // 异步,获取url等各类参数.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> ids = new ArrayList<String>();
                ids.add(fileUUID);
                // A supplied cacheFile skips the fetch; otherwise the first source for this single
                // id is used.
                final ImageLoaderHelper.ImageSource lstImagePath = cacheFile == null
                        ? ImageLoaderHelper.getInstance().fetchSources(ids, 1, null).get(0)
                        : cacheFile;
                AppContext.getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (lstImagePath != null) {
                            // 显示图片
                            ImageLoaderHelper.getInstance().display(lstImagePath, imageView, options, listener);
                        } else {
                            // With no source, the failure drawable is shown only if the options
                            // define one, and the loading listener is not called.
                            if (options.shouldShowImageOnFail()) {
                                // 显示失败的图片
                                Drawable d = options.getImageOnFail(AppContext.getContext().getResources());
                                imageView.setImageDrawable(d);
                            }
                        }
                    }
                });
            }
        }).start();

    }
}
