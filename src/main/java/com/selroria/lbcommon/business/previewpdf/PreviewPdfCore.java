/*
 * Opens a local PDF with MuPDF inside a reader view added to the given root layout, then lays text
 * and image overlays from the modify list over its pages. loadPdf creates the core and view first,
 * then registers a load-complete callback. On the main thread that callback either blocks
 * encrypted files or sets the PDF-to-view width ratio, adds a page counter and fills page 0. Other
 * pages are filled the first time the reader moves to them. Per-page SparseArrays, keyed by page
 * index and then by each overlay's Integer tag, hold the views, their reported rects and base text
 * sizes, so page changes and pinch zoom can hide, show and re-lay them out.
 */
package com.selroria.lbcommon.business.previewpdf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.selroria.lbcommon.R;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.activity.LbBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 预览PDF核心类
 */
public class PreviewPdfCore {


    private LbBaseActivity activity;                                //activity
    private String pdfLocalPath;                                    //pdf本地路径
    private List<GetDocModifysEvent.CoDocModifyResult> pdfModifyInfo;                  //pdf修改信息
    private MuPDFCore core;
    private MuPDFPageAdapter adapter;
    private MuPDFReaderView mDocView;                               //pdf view
    private RelativeLayout rootView;
    private float scale = 1;                                        //pdf显示倍数
    /**
     * Page index to (overlay tag to TextView); only pages that received text overlays get an inner
     * array.
     */
    private SparseArray<SparseArray<TextView>> othersTextViewArray = new SparseArray<>();
    /**
     * Page index to (overlay index to rect), filled by the page view's layout listener; rects are
     * treated as unzoomed, since onScaleEnd multiplies them by the current scale.
     */
    private SparseArray<SparseArray<Rect>> othersTextViewPosArray = new SparseArray<>();
    /**
     * Base text size per text overlay, kept so zooming can recompute the font size from the
     * original value rather than compounding earlier zooms.
     */
    private SparseArray<SparseArray<Float>> othersTextViewSizeArray = new SparseArray<>();
    private SparseArray<SparseArray<ImageView>> othersImageViewArray = new SparseArray<>();
    private SparseArray<SparseArray<Rect>> othersImageViewPosArray = new SparseArray<>();
    /**
     * Width of the first displayed page at zoom 1 divided by its raw PDF width; for example, a
     * 1080 px view over a 540-unit page gives 2, which then multiplies every overlay font size.
     */
    private float pdfScale;                                         //实际PDF文件大小和控件大小的比例
    private TextView pageTv;                                        //显示页码
    /**
     * Page whose overlays are currently shown; onMoveToChild hides this page's overlays before
     * showing the new page's.
     */
    private int lastPage = 0;                                       //上次页码
    /**
     * Counters run across all pages, not per page, so each overlay gets a distinct id; they also
     * bound every lookup loop over the inner arrays.
     */
    private int textViewCount = 0;
    private int imageViewCount = 0;
    /**
     * Pages whose modify entries were already turned into views, so revisiting a page does not add
     * duplicate overlays.
     */
    private List<Integer> pageArray = new ArrayList<>();
    /**
     * Looked up by signatureUuid and passed to the page view as the image source; a missing key
     * yields null.
     */
    private Map<String, ImageLoaderHelper.ImageSource> pathCache = new HashMap<>();


    /**
     * Only stores the inputs; nothing is opened or added to rootView until loadPdf runs.
     */
    public PreviewPdfCore(LbBaseActivity activity, RelativeLayout rootView, List<GetDocModifysEvent.CoDocModifyResult> pdfModifyInfo, String pdfLocalPath) {
        this.activity = activity;
        this.rootView = rootView;
        this.pdfModifyInfo = pdfModifyInfo;
        this.pdfLocalPath = pdfLocalPath;
    }

    /**
     * openPdf must run first because initPdfCore uses core and mDocView; if opening fails, core
     * stays null and initPdfCore returns at once.
     */
    public void loadPdf() {
        openPdf();
        initPdfCore();
    }

    /**
     * Releases the document. Call it when the preview screen is destroyed.
     */
    public void onDestroy() {
        if (core != null) {
            core.onDestroy();
        }
        // With core null, onMoveToChild and the load callback return early if they still fire.
        core = null;
    }


    /**
     * A constructor failure is caught and logged, leaving core null; no view is then created or
     * added. loadPdf ignores the returned view.
     */
    private MuPDFReaderView openPdf() {
        try {
            core = new MuPDFCore(activity, pdfLocalPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (core == null) {
            return null;
        }

        // Anonymous reader subclass that keeps the overlay views in step with page changes and
        // pinch zoom.
        mDocView = new MuPDFReaderView(activity) {

            @Override
            protected void onMoveToChild(int i) {
                if (core != null) {
                    super.onMoveToChild(i);
                    // Label shows a 1-based page, so child 0 of 10 reads 1/10.
                    pageTv.setText(i + 1 + "/" + core.countPages());

                    // A page's modify entries are processed only on its first visit; later visits
                    // just toggle visibility.
                    if (!pageArray.contains(i)) {
                        handlePDFModifyInfo(i);
                        pageArray.add(i);
                    }

                    LbPDFPageView pageView = (LbPDFPageView) mDocView.getView(i);
                    // Passes the current zoom to the newly shown page view.
                    pageView.setScale(getScale());

                    // All ids up to textViewCount are probed because ids are global; a page's
                    // inner array holds only some of them.
                    SparseArray<TextView> lastPageTextViews = othersTextViewArray.get(lastPage);
                    if (lastPageTextViews != null) {
                        for (int t = 0; t < textViewCount; t++) {
                            if (lastPageTextViews.get(t) != null) {
                                lastPageTextViews.get(t).setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    SparseArray<TextView> pageTextViews = othersTextViewArray.get(i);
                    if (pageTextViews != null) {
                        for (int t = 0; t < textViewCount; t++) {
                            TextView textView = pageTextViews.get(t);
                            if (textView != null) {
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    SparseArray<ImageView> lastPageImageViews = othersImageViewArray.get(lastPage);
                    if (lastPageImageViews != null) {
                        for (int t = 0; t < imageViewCount; t++) {
                            if (lastPageImageViews.get(t) != null) {
                                lastPageImageViews.get(t).setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    SparseArray<ImageView> pageImageViews = othersImageViewArray.get(i);
                    if (pageImageViews != null) {
                        for (int t = 0; t < imageViewCount; t++) {
                            ImageView imageView = pageImageViews.get(t);
                            if (imageView != null) {
                                imageView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Recorded last, so the next move hides this page's overlays.
                    lastPage = i;
                }
            }

            @Override
            protected void onTapMainDocArea() {

            }

            @Override
            protected void onDocMotion() {

            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Every overlay on every page with a recorded rect is hidden while the pinch runs,
                // so none sit at stale positions during rescaling.
                for (int t = 0; t < core.countPages(); t++) {
                    SparseArray<TextView> textViews = othersTextViewArray.get(t);
                    SparseArray<Rect> textRects = othersTextViewPosArray.get(t);
                    if (textViews != null && textRects != null) {
                        for (int i = 0; i < textViewCount; i++) {
                            TextView textView = textViews.get(i);
                            Rect rect = textRects.get(i);
                            if (textView != null && rect != null) {
                                textView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
                for (int t = 0; t < core.countPages(); t++) {
                    SparseArray<ImageView> imageViews = othersImageViewArray.get(t);
                    SparseArray<Rect> imageRects = othersImageViewPosArray.get(t);
                    if (imageViews != null && imageRects != null) {
                        for (int i = 0; i < imageViewCount; i++) {
                            ImageView imageView = imageViews.get(i);
                            Rect rect = imageRects.get(i);
                            if (imageView != null && rect != null) {
                                imageView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
                // Hiding happens before the reader applies the gesture.
                return super.onScale(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // super runs first so getScale returns the zoom the gesture settled on.
                super.onScaleEnd(detector);
                scale = getScale();

                LbPDFPageView pageView = (LbPDFPageView) mDocView.getDisplayedView();
                pageView.setScale(scale);
                // Re-lays out each text overlay that has a view, rect and size, showing it only if
                // it belongs to lastPage. Font size is base × pdfScale × scale: base 12, pdfScale
                // 2, scale 1.5 gives 36. Bounds are the rect times scale, with 5 added to the
                // right edge first. For example, a left of 100 at scale 1.5 becomes 150.
                for (int t = 0; t < core.countPages(); t++) {
                    SparseArray<TextView> textViews = othersTextViewArray.get(t);
                    SparseArray<Rect> textRects = othersTextViewPosArray.get(t);
                    SparseArray<Float> textSizes = othersTextViewSizeArray.get(t);
                    if (textViews != null && textRects != null && textSizes != null) {
                        for (int i = 0; i < textViewCount; i++) {
                            TextView textView = textViews.get(i);
                            Rect rect = textRects.get(i);
                            Float textSize = textSizes.get(i);
                            if (textView != null && rect != null && textSize != null) {
                                // Only overlays of lastPage become visible again; every other page
                                // stays hidden.
                                textView.setVisibility(t == lastPage ? View.VISIBLE : View.INVISIBLE);
                                textView.setTextSize(textSize.floatValue() * pdfScale * scale);
                                textView.setPadding(
                                    (int) (DensityUtil.dp2px(activity, 5) * scale),
                                    (int) (DensityUtil.dp2px(activity, 5) * scale),
                                    (int) (DensityUtil.dp2px(activity, 5) * scale),
                                    (int) (DensityUtil.dp2px(activity, 5) * scale));
                                textView.layout((int) ((rect.left) * scale), (int) (rect.top * scale), (int) ((rect.right + 5) * scale), (int) (rect.bottom * scale));
                            }
                        }
                    }
                }

                // Images follow the same rule as text, with no font size and no extra right-edge
                // margin.
                for (int t = 0; t < core.countPages(); t++) {
                    SparseArray<ImageView> imageViews = othersImageViewArray.get(t);
                    SparseArray<Rect> imageRects = othersImageViewPosArray.get(t);
                    if (imageViews != null && imageRects != null) {
                        for (int i = 0; i < imageViewCount; i++) {
                            ImageView imageView = imageViews.get(i);
                            Rect rect = imageRects.get(i);
                            if (imageView != null && rect != null) {
                                imageView.setVisibility(t == lastPage ? View.VISIBLE : View.INVISIBLE);
                                imageView.setPadding(
                                    (int) (DensityUtil.dp2px(activity, 5) * scale),
                                    (int) (DensityUtil.dp2px(activity, 5) * scale),
                                    (int) (DensityUtil.dp2px(activity, 5) * scale),
                                    (int) (DensityUtil.dp2px(activity, 5) * scale));
                                imageView.layout((int) ((rect.left) * scale), (int) (rect.top * scale),
                                    (int) (rect.right * scale), (int) (rect.bottom * scale));
                            }
                        }
                    }
                }
            }
        };
        adapter = new LbPDFPageAdapter(activity, core);
        mDocView.setAdapter(adapter);
        rootView.addView(mDocView);
        return mDocView;
    }


    private void initPdfCore() {
        if (core == null) {
            return;
        }
        // Page size, encryption state and page views are read only after MuPDF reports the
        // document loaded.
        core.setOnPDFLoadCompleteListener(new MuPDFCore.OnPDFLoadCompleteListener() {
            @Override
            public void onLoadComplete() {
                // Posted to the main handler because the work creates dialogs and views.
                AppContext.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy may have nulled core before this runnable runs; the check
                        // stops work on a released document.
                        if (core == null) {
                            return;
                        }
                        // The dialog's confirm button finishes the activity, and it cannot be
                        // dismissed by a tap outside, so the viewer never shows an encrypted file.
                        if (core.needsPassword()) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("提示")
                                    .setMessage("该PDF已加密，无法查看！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                        }
                                    })
                                    .show()
                                    .setCanceledOnTouchOutside(false);
                        } else {
                            PointF pointF = core.getPageRawSize(0);
                            float pdfWidth = pointF.x;
                            float pdfHeight = pointF.y;
                            LbPDFPageView lbPDFPageView = (LbPDFPageView) mDocView.getDisplayedView();
                            // Dividing by scale recovers the page view size at zoom 1, so pdfScale
                            // does not depend on the zoom at load time.
                            final int rowW = (int) (lbPDFPageView.getWidth() / scale);
                            final int rowH = (int) (lbPDFPageView.getHeight() / scale);
                            final float wScale = rowW / pdfWidth;
                            final float hScale = rowH / pdfHeight;
                            // Only the width ratio is used as pdfScale.
                            pdfScale = wScale;
                            // Page counter placed at the bottom centre of rootView; it starts at
                            // 1/N, and later updates come from onMoveToChild.
                            pageTv = new TextView(activity);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.addRule(RelativeLayout.ALIGN_BOTTOM, rootView.getId());
                            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            pageTv.setLayoutParams(lp);
                            pageTv.setBackgroundColor(Color.TRANSPARENT);
                            pageTv.setText("1/" + core.countPages());
                            pageTv.setPadding(DensityUtil.dp2px(activity, 6), DensityUtil.dp2px(activity, 2), DensityUtil.dp2px(activity, 6), DensityUtil.dp2px(activity, 2));
                            pageTv.setTextColor(activity.getResources().getColor(R.color.common_main_txt_color));
                            pageTv.setTextSize(16);
                            rootView.addView(pageTv);
                            initData();
                        }
                    }
                });
            }
        });
    }

    /**
     * 初始化
     */
    private void initData() {
        // Page 0 is filled here and marked handled, so onMoveToChild will not add its overlays a
        // second time.
        handlePDFModifyInfo(0);
        pageArray.add(0);
    }

    /**
     * Scans the whole modify list for entries whose 1-based page equals i + 1, so page index 0
     * matches page 1. For each match it registers a layout listener on that page view, converts
     * the entry's PDF coordinates, and inserts an image for type 1 or text for type 2. Any other
     * type only gets the listener.
     */
    private void handlePDFModifyInfo(int i) {
        if (pdfModifyInfo != null) {
            for (final GetDocModifysEvent.CoDocModifyResult coDocModifyResult : pdfModifyInfo) {
                if (coDocModifyResult.page == i + 1) { //i从0开始
                    LbPDFPageView pageView = (LbPDFPageView) mDocView.getView(coDocModifyResult.page - 1);
                    // The listener records each laid-out overlay's rect under its index and page,
                    // which is where onScale and onScaleEnd read positions from.
                    pageView.setOnViewLayoutListener(new LbPDFPageView.OnViewLayoutListener() {
                        @Override
                        public void onLayout(View view, int index, final Rect rect) {
                            if (view instanceof TextView) {
                                addTvPosInOthersArray(index, rect, coDocModifyResult.page - 1);
                            } else if (view instanceof ImageView) {
                                addIvPosInOthersArray(index, rect, coDocModifyResult.page - 1);
                            }
                        }

                        @Override
                        public void onMarkerViewPosChange(View view, String text, final Rect rect, PointF pointF) {

                        }
                    });
                    // The conversion uses the currently displayed page's raw size and view size.
                    Point p = MuPDF2Screen(coDocModifyResult.xAxis, coDocModifyResult.yAxis);
                    switch (coDocModifyResult.type) {
                        case 1: {
                            // MuPDF2Screen returns zoom-1 coordinates, so they are multiplied by
                            // scale here. A null width or height is passed as 0.
                            insertImageView2(coDocModifyResult.signatureUuid, (int) (p.x * scale), (int) (p.y * scale), pageView, coDocModifyResult.page - 1,
                                coDocModifyResult.width == null ? 0 : coDocModifyResult.width, coDocModifyResult.height == null ? 0 : coDocModifyResult.height);
                        }
                        break;

                        case 2: {
                            // The font size is converted from sp to pixels before it is stored as
                            // the overlay's base size.
                            insertTextView2(coDocModifyResult.contents, (int) (p.x * scale), (int) (p.y * scale), pageView, coDocModifyResult.page - 1,
                                DensityUtil.spToPx(activity, coDocModifyResult.fontSize));
                        }
                        break;
                    }

                }
            }
        }
    }

    /**
     * 插入图片 - 记录所有图片显示位置,定位
     *
     * @param signatureUuid 图片标识
     * @param x             x轴
     * @param y             y轴
     * @param currentView   当前页
     * @param index         页数
     * @param imgW          图片宽度
     * @param imgH          图片高度
     */
    private void insertImageView2(String signatureUuid, int x, int y, LbPDFPageView currentView, final int index, int imgW, int imgH) {
        // An entry without a uuid is skipped and consumes no id.
        if (signatureUuid == null || signatureUuid.isEmpty()) return;
        // Gives the page view its zoom-1 size before the overlay is positioned.
        currentView.setPDFSize((int) (currentView.getWidth() / scale), (int) (currentView.getHeight() / scale));
        ImageView imageView = currentView.addImageView2(signatureUuid, x, y, imageViewCount, scale, pathCache.get(signatureUuid), imgW, imgH, pdfScale);
        // Incremented after the call, so the view just added got the previous count as its index.
        imageViewCount++;
        addIvInOthersArray(imageView, index);
    }

    /**
     * 插入文字 - 记录所有文字显示位置,定位
     *
     * @param s           文字
     * @param x           x轴
     * @param y           y轴
     * @param currentView 当前页
     * @param index       页数
     * @param textSize    文字字号
     */
    private void insertTextView2(String s, int x, int y, LbPDFPageView currentView, final int index, final int textSize) {
        // Empty text is skipped before any id is taken.
        if (s.isEmpty()) return;
        if (currentView == null) return;
        currentView.setPDFSize((int) (currentView.getWidth() / scale), (int) (currentView.getHeight() / scale));
        // The font passed to the page view is already multiplied by pdfScale, while the raw
        // textSize is stored for later rescaling.
        TextView textView = currentView.addTextView2(s, x, y, textViewCount, scale, textSize * pdfScale);
        textViewCount++;
        addTvInOthersArray(textView, index);
        addTvSizeInOthersArray(textView, textSize, index);
    }


    /**
     * Get-or-create the page's inner array, then store the rect; a repeated index on the same page
     * overwrites the earlier rect, so the latest layout wins.
     */
    private void addTvPosInOthersArray(int index, Rect rect, int page) {
        SparseArray<Rect> array;
        if (othersTextViewPosArray.get(page) == null) {
            array = new SparseArray<>();
        } else {
            array = othersTextViewPosArray.get(page);
        }
        array.put(index, rect);
        othersTextViewPosArray.put(page, array);
    }

    private void addIvInOthersArray(ImageView imageView, int index) {
        SparseArray<ImageView> array;
        if (othersImageViewArray.get(index) == null) {
            array = new SparseArray<>();
        } else {
            array = othersImageViewArray.get(index);
        }
        // The key is the view's tag cast to Integer, so every overlay view must carry an Integer
        // tag.
        array.put((Integer) imageView.getTag(), imageView);
        othersImageViewArray.put(index, array);
    }

    private void addTvInOthersArray(TextView view, int index) {
        SparseArray<TextView> array;
        if (othersTextViewArray.get(index) == null) {
            array = new SparseArray<>();
        } else {
            array = othersTextViewArray.get(index);
        }
        array.put((Integer) view.getTag(), view);
        othersTextViewArray.put(index, array);
    }

    private void addTvSizeInOthersArray(TextView view, float textSize, int index) {
        SparseArray<Float> array;
        if (othersTextViewSizeArray.get(index) == null) {
            array = new SparseArray<>();
        } else {
            array = othersTextViewSizeArray.get(index);
        }
        array.put((Integer) view.getTag(), textSize);
        othersTextViewSizeArray.put(index, array);
    }

    private void addIvPosInOthersArray(int index, Rect rect, int page) {
        SparseArray<Rect> array;
        if (othersImageViewPosArray.get(page) == null) {
            array = new SparseArray<>();
        } else {
            array = othersImageViewPosArray.get(page);
        }
        array.put(index, rect);
        othersImageViewPosArray.put(page, array);
    }

    /**
     * PDF空间位置转实际空间位置
     *
     * @param x pdf坐标点x
     * @param y pdf坐标点y
     */
    private Point MuPDF2Screen(double x, double y) {
        LbPDFPageView pageView = (LbPDFPageView) mDocView.getDisplayedView();
        int index = mDocView.getDisplayedViewIndex();
        PointF pointF = core.getPageRawSize(index);
        float pdfWidth = pointF.x;
        float pdfHeight = pointF.y;
        final int rowW = (int) (pageView.getWidth() / scale);
        final int rowH = (int) (pageView.getHeight() / scale);
        double x1 = (rowW * x) / pdfWidth;
        // The y axis is flipped because the view's y grows downward from the top.
        double y1 = rowH - ((rowH * y) / pdfHeight);
        double x2 = x1 - DensityUtil.dp2px(activity, 5);
        double y2 = y1 - DensityUtil.dp2px(activity, 5);
        return new Point((int) x2, (int) y2);
    }
}
