/*
 * Full-screen, portrait-only photo viewer. It copies the cached preview list, opens on the
 * position passed in the intent, and shows one zoomable page per photo in a PhotoViewPager fed by
 * PreviewPhotoCommonAdapter. A back-styled TextView serves as both the page counter and the close
 * button. Page changes and the adapter's click, long-click and load events are forwarded to empty
 * protected hooks for subclasses, and both the back key and the counter go through closePreview().
 */
package com.selroria.lbcommon.ui.previewphoto;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.lbcommon.R;
import com.selroria.lbcommon.ui.photos.PhotoTheme;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.activity.LbBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览
 */
public class PreviewPhotoCommonActivity extends LbBaseActivity {
    /**
     * 待预览的图片
     */
    protected List<PhotoItem> photos = new ArrayList<>();
    protected int currentPosition = 0;

    protected PhotoViewPager viewPager;
    /**
     * 页面计数器
     */
    protected TextView pageCounter;

    protected PreviewPhotoCommonAdapter adapter;

    protected Point screenSize;

    @Override
    public void onCreate( Bundle savedInstanceState) {
        // The portrait lock is requested before any other setup runs.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        // From Lollipop on, the status bar is made translucent and content draws beneath it;
        // initView offsets the counter by the status-bar height to match.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void bindView() {
        setContentView(getLayoutId());
        // Copies the cached items into this activity's own list, so later changes to the cache do
        // not alter the pages shown.
        if (PreviewPhotoCache.getInstance().getPreviewPhotos() != null) {
            photos.addAll(PreviewPhotoCache.getInstance().getPreviewPhotos());
        }
        // Index of the first photo to show; it defaults to 0 when the intent carries no
        // "photo_position" extra.
        currentPosition = getIntent().getIntExtra("photo_position", 0);

        viewPager = (PhotoViewPager) findViewById(R.id.common_vp_photo);
        pageCounter = getViewById(R.id.tv_back);
        // The pair from DensityUtil maps first to x and second to y; the point is passed to the
        // adapter and used for every page.
        screenSize = new Point(DensityUtil.getScreenSize(this).first, DensityUtil.getScreenSize(this).second);
    }

    @Override
    protected void initView() {
        // initView reads fields assigned in bindView, so bindView must run first. The counter is
        // 1-based: position 2 of 5 photos reads "3/5".
        pageCounter.setText((currentPosition + 1) + "/" + photos.size());
        Drawable drawable = getResources().getDrawable(com.selroria.lbcommon.ui.photos.PhotoTheme.getTheme().backIcon);
        drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        pageCounter.setCompoundDrawables(drawable, null, null, null);
        pageCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePreview();
            }
        });
        // Posted so it runs after the counter has been laid out. The cast assumes the counter's
        // parent is a RelativeLayout. Below Lollipop the status bar is not translucent, so no top
        // margin is needed.
        pageCounter.post(new Runnable() {
            @Override
            public void run() {
                int statusBarHeight = DensityUtil.getStatusBarHeight((Context) PreviewPhotoCommonActivity.this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageCounter.getLayoutParams();
                params.topMargin = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 0 : statusBarHeight;
                pageCounter.setLayoutParams(params);
            }
        });

        adapter = new PreviewPhotoCommonAdapter(photos, this, screenSize);
        viewPager.setAdapter(adapter);
        // Keeps one page on each side of the current one, so at most three pages exist at once;
        // the others go through destroyItem.
        viewPager.setOffscreenPageLimit(1);
        // Set before the listener is attached, so opening at the start position does not call
        // onPhotoSelected.
        viewPager.setCurrentItem(currentPosition);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentPosition in step with swipes and refreshes the counter before the
                // subclass hook runs.
                currentPosition = position;
                pageCounter.setText((position + 1) + "/" + photos.size());
                onPhotoSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        adapter.setClickListener(new PreviewPhotoCommonAdapter.ClickListener() {
            @Override
            public void onClick(int position) {
                onPhotoClick(position);
            }

            @Override
            public void onLongClick(int position) {
                onPhotoLongClick(position);
            }
        });

        adapter.setLoadListener(new PreviewPhotoCommonAdapter.LoadListener() {
            @Override
            public void onLoadComplete(PhotoItem photo) {
                onPhotoLoaded(photo);
            }

            @Override
            public void onLoadFailed() {
                onPhotoLoadFailed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters every listener the adapter still tracks on the shared ImageLoaderHelper, so
        // load callbacks stop reaching this finished activity.
        adapter.cancelLoadingListeners();
    }

    /**
     * 当图片被选中滑动显示时回调
     *
     * @param position 选中的位置
     */
    protected void onPhotoSelected(int position) {

    }

    /**
     * 当图片被点击时回调
     *
     * @param position 当前显示图片在数据列表里面的位置
     */
    protected void onPhotoClick(int position) {
    }

    /**
     * 长按图片回调
     *
     * @param position 图片位置
     */
    protected void onPhotoLongClick(int position) {

    }

    /**
     * 图片加载完成回调
     *
     * @param photo 加载完成的图片item
     */
    protected void onPhotoLoaded(PhotoItem photo) {

    }

    /**
     * 加载失败回调
     */
    protected void onPhotoLoadFailed() {

    }

    /**
     * Back is consumed and routed to closePreview, so a subclass that overrides closePreview
     * changes both the back key and the counter tap. Other keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                closePreview();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    protected void closePreview() {
        finish();
    }

    /**
     * A subclass may return another layout, but it must still contain common_vp_photo as a
     * PhotoViewPager and tv_back as a TextView.
     */
    protected int getLayoutId() {
        return R.layout.preview_photo_activity;
    }
}
