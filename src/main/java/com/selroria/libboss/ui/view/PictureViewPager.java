/*
 * A ViewPager of pictures whose height follows the picture being shown. Each page's height comes
 * from its loaded bitmap scaled to the screen width and capped at maxHeight, and during a swipe
 * the height is blended between the two neighbouring pages. setPicUUIDs sizes the per-page height
 * table. initWithActivity must be called to read the screen width and register a page listener and
 * an image-loading listener; the latter is removed on detach. The first load outcome also starts
 * the activity's postponed enter transition. Vertical drags are handed back to a
 * MaterialRefreshLayout four levels up.
 */
package com.selroria.libboss.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.cjj.MaterialRefreshLayout;
import com.selroria.libboss.R;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mobileui.widget.CircleImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * <p>
 * 说明：自适应高度的ViewPager
 * </p>
 */
public class PictureViewPager extends ViewPager {

    private int screenWidth;
    private int defaultHeight;
    /**
     * Height derived from the first bitmap to finish loading; it is also used as page 0's height.
     */
    private int firstImgHeight;
    private int currentPage;
    private List<String> picUUIDs;
    /**
     * Target height per page, indexed like picUUIDs. An entry of 0 makes scrolling fall back to
     * defaultHeight.
     */
    private int[] pageHeights;
    private final String TAG = "PictureViewPager";
    private ImageLoadingListener imageLoadingListener;
    private PicturePageChangeListener picturePageChangeListener;
    // 是否仍需启动被延迟的转场动画
    private boolean transitionPending = true;
    private int maxHeight;

    public PictureViewPager(Context context) {
        this(context, null);
    }

    public PictureViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 获取默认高度
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PictureViewPager);
        // Both heights default to 360dp when the layout attribute is absent.
        defaultHeight = (int) typedArray.getDimension(R.styleable.PictureViewPager_default_height, DensityUtil.dp2px(context, 360));
        maxHeight = (int) typedArray.getDimension(R.styleable.PictureViewPager_max_height, DensityUtil.dp2px(context, 360));
        typedArray.recycle();
    }

    public int getFirstImgHeight() {
        return firstImgHeight;
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setPicUUIDs(List<String> picUUIDs) {
        this.picUUIDs = picUUIDs;
        initPageHeights();
    }

    public void setOnPicturePageChangeListener(PicturePageChangeListener listener) {
        this.picturePageChangeListener = listener;
    }

	public void initWithActivity(final Activity activity) {
		// 获取屏幕宽度
		screenWidth = DensityUtil.getScreenSize(activity).first;
		// 监听页面切换
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                if (picturePageChangeListener != null) {
                    picturePageChangeListener.onPageSelected2(position);
                }
            }

            @Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
                // The last page has no right neighbour, so nothing is blended there.
                if (null == pageHeights || position == pageHeights.length - 1) {
                    return;
                }
                // Blends by swipe offset: going from a 400px page to a 600px page at offset 0.25
                // gives 0.75*400 + 0.25*600 = 450px.
                float previewHeight = (1 - positionOffset)
                        * (pageHeights[position] == 0 ? defaultHeight
                        : pageHeights[position]);
				float nextHeight = positionOffset
                        * (pageHeights[position + 1] == 0 ? defaultHeight
                        : pageHeights[position + 1]);
				int tureHeight = (int) (previewHeight + nextHeight);
                ViewGroup.LayoutParams params = getLayoutParams();
				params.height = tureHeight;
                setLayoutParams(params);
                if (picturePageChangeListener != null) {
                    picturePageChangeListener.onPageScrolled2(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (picturePageChangeListener != null) {
                    picturePageChangeListener.onPageScrollStateChanged2(state);
                }
            }
        });

		/** 监听页面数据刷新情况 */
        imageLoadingListener = new ImageLoadingListener() {

			@Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (transitionPending) {
					ActivityCompat.startPostponedEnterTransition(activity);
                    transitionPending = false;
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Bitmaps 150 pixels wide or narrower are shown centred and unscaled, except in
                // circular image views.
                if (loadedImage.getWidth() <= 150) {
                    if (view instanceof CircleImageView) {
                    } else {
                        ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
                    }
                }
                // The first completed load sets page 0's height, whichever image it was. The
                // height is applied in a posted runnable, so it runs later on the UI thread.
                if (transitionPending) {
					ActivityCompat.startPostponedEnterTransition(activity);
                    transitionPending = false;
                    view.refreshDrawableState();
                    view.requestLayout();

                    // 设定第一页的高度
					float mRatio = loadedImage.getWidth() / (float) screenWidth;
					firstImgHeight = (int) (loadedImage.getHeight() / mRatio);
					firstImgHeight = Math.min(firstImgHeight, maxHeight);
                    if (null != pageHeights) {
                        pageHeights[0] = firstImgHeight;
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = getLayoutParams();
                            params.width = screenWidth;
                            params.height = firstImgHeight;
                            setLayoutParams(params);
                            requestLayout();
                        }
                    });

                } else {
                    if (null == picUUIDs || picUUIDs.isEmpty()) {
                        return;
                    }
					float mRatio = loadedImage.getWidth() / (float) screenWidth;
                    int index = -1;
                    for (int i = 0; i < picUUIDs.size(); i++) {
                        // A page matches when the URI contains its lowercased id or the view's tag
                        // equals the id; the first match wins.
                        if (imageUri.contains(picUUIDs.get(i).toLowerCase())
                                || (null != view.getTag() && view.getTag().equals(picUUIDs.get(i)))) {
                            index = i;
                            break;
                        }
                    }
					// An unmatched image leaves the table unchanged, but the layout height is
					// still re-applied below.
					if (-1 != index) {
						int tempHeight = (int) (loadedImage.getHeight() / mRatio);
						tempHeight = Math.min(tempHeight, maxHeight);
						pageHeights[index] = tempHeight;
					}
                    post(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = getLayoutParams();
                            params.width = screenWidth;
                            // Uses the selected page's height, not that of the page whose image
                            // just loaded.
                            params.height = pageHeights[currentPage];
                            setLayoutParams(params);
                            requestLayout();
                        }
                    });
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (transitionPending) {
					ActivityCompat.startPostponedEnterTransition(activity);
                    transitionPending = false;
                }
            }
        };
        // Registered with the ImageLoaderHelper instance and removed again in
        // onDetachedFromWindow.
        ImageLoaderHelper.getInstance().addListener(imageLoadingListener);
    }

    // 初始化各页面的（默认）高度
    private void initPageHeights() {
        // The table is built only on the first call; later calls keep it and its size, even for a
        // list of a different length.
        if (null == pageHeights) {
            pageHeights = new int[picUUIDs.size()];
            pageHeights[0] = (0 == firstImgHeight) ? defaultHeight : firstImgHeight;
            for (int i = 1; i < picUUIDs.size(); i++) {
                pageHeights[i] = defaultHeight;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != imageLoadingListener) {
            ImageLoaderHelper.getInstance().removeListener(imageLoadingListener);
        }
    }

    public interface PicturePageChangeListener {
        void onPageSelected2(int position);

        void onPageScrolled2(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged2(int state);
    }

    private float downX, downY, deltaX, deltaY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Expects the refresh layout to be exactly the fourth ancestor. Any other nesting skips
        // the touch sharing, logs, and dispatches normally.
        ViewParent viewParent = getParent().getParent().getParent().getParent();
        if (viewParent instanceof MaterialRefreshLayout) {
			// Every event first forbids the refresh layout from intercepting, so horizontal swipes
			// stay with the pager.
			viewParent.requestDisallowInterceptTouchEvent(true);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    deltaX = event.getX() - downX;
                    deltaY = event.getY() - downY;
                    // A move that is more vertical than horizontal, such as dx 10 and dy 30, lets
                    // the refresh layout intercept again. This is decided afresh on each move.
                    if (Math.abs(deltaX) < Math.abs(deltaY)) {
					    viewParent.requestDisallowInterceptTouchEvent(false);
                    }
                    break;
                default:
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
        Logger.log(TAG, "获取父布局有误，请调整上面代码");
        return super.dispatchTouchEvent(event);
    }
}
