/*
 * PagerAdapter that builds one zoomable PhotoView per PhotoItem and starts its image load
 * according to mediaType. Type 1 is a remote URL, type 2 a local file path, and type 3 a source
 * built from the URL and the extra string through ImageLoaderHelper. For types 1 and 3 it
 * registers a listener on the shared ImageLoaderHelper that reports load results to LoadListener.
 * That listener is recorded both in a list and in a map keyed by the page view, and destroyItem
 * drops it again. cancelLoadingListeners clears whatever remains when the activity is destroyed.
 */
package com.selroria.lbcommon.ui.previewphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewPhotoCommonAdapter extends PagerAdapter {
    /**
     * Holds only the most recently created page listener; each page's own listener is tracked in
     * pageListeners.
     */
    private ImageLoadingListener imageLoadingListener;
    protected final List<PhotoItem> photos;
    protected Point screenSize;
    protected DisplayImageOptions displayOptions;
    protected Context context;
    protected ClickListener clickListener;
    protected LoadListener loadListener;
    /**
     * 添加到imageloadhelper中的listener，在页面destroy时需要手动去除
     */
    private List<ImageLoadingListener> loadingListeners = new ArrayList<ImageLoadingListener>();
    /**
     * The listener registered for each live page, keyed by the page object.
     */
    private Map<Object, ImageLoadingListener> pageListeners = new HashMap<Object, ImageLoadingListener>();
    protected ImageSpec imageSpec;

    public PreviewPhotoCommonAdapter(List<PhotoItem> photos, Context context, Point screenSize) {
        this.photos = photos;
        this.context = context;
        this.screenSize = screenSize;

        // All three spec values start at -1. Width and height go unchanged into the display
        // options, and placeholderRes goes to setDefaultImageRes for types 1 and 3.
        imageSpec = new ImageSpec(-1, -1, -1);
        displayOptions = ImageLoaderHelper.createDiskOptions(imageSpec.width, imageSpec.height);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the PhotoView itself, so an identity
        // check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // A new view is made on each call, with zoom allowed up to 20 times; setRect receives the
        // screen-size point from the activity.
        PhotoView imageView = new PhotoView(context);
        imageView.setMaximumScale(20);
        imageView.setRect(screenSize);
        container.addView(imageView);
        // position is captured here. Because getItemPosition returns POSITION_NONE, a data change
        // rebuilds every page, so the captured value stays in step with the list.
        imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float v, float v1) {
                if (clickListener != null) {
                    clickListener.onClick(position);
                }
            }
        });

        final PhotoItem photo = photos.get(position);
        int mediaType = photo.mediaType;
        String photoUrl = photo.url;
        // 先加载缩略图加快显示
        if (!TextUtils.isEmpty(photos.get(position).thumbnailUrl)) {
            ImageLoaderHelper.getInstance().displayImage(photos.get(position).thumbnailUrl, imageView, displayOptions);
        }

        // 1: 网络图片, 2: 本地文件, 3: 通过 key 构建的图片源
        if (mediaType == 1) {
            // For type 1 the placeholder is set on the shared helper, then the full URL is shown
            // in the same view with the same options as the thumbnail.
            ImageLoaderHelper.getInstance().setDefaultImageRes(imageSpec.placeholderRes);
            ImageLoaderHelper.getInstance().displayImage(photoUrl, imageView, displayOptions);
            // The result callbacks report back with this page's photo; load start and cancel are
            // ignored.
            imageLoadingListener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted( String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed( String imageUri, View view, FailReason failReason) {
                    if (loadListener != null)
                        loadListener.onLoadFailed();
                }

                @Override
                public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage) {
                    if (loadListener != null)
                        loadListener.onLoadComplete(photo);
                }

                @Override
                public void onLoadingCancelled( String imageUri, View view) {
                }
            };
            ImageLoaderHelper.getInstance().addListener(imageLoadingListener);
            // The listener is a new object on every call, so it is always added here.
            if (!loadingListeners.contains(imageLoadingListener)) {
                loadingListeners.add(imageLoadingListener);
            }
            // Keyed by the view this method returns, which is the object that destroyItem later
            // receives.
            pageListeners.put(imageView, imageLoadingListener);

            // Long press is wired only for types 1 and 3, and it always consumes the event.
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (clickListener != null)
                        clickListener.onLongClick(position);
                    return true;
                }
            });
        } else if (mediaType == 2) {
            // For type 2 the path is wrapped with the file scheme and loaded by ImageLoader
            // directly. No listener is added, so LoadListener never hears about local files, and
            // long press is not handled.
            String imgUrl = ImageDownloader.Scheme.FILE.wrap(photoUrl);
            ImageLoader.getInstance().displayImage(imgUrl, imageView, displayOptions);
        } else if (mediaType == 3) {
            ImageLoaderHelper.getInstance().setDefaultImageRes(imageSpec.placeholderRes);
            // For type 3 the helper builds the source from the URL and the extra string; the
            // listener and long press then work as for type 1.
            ImageLoaderHelper.ImageSource imageSource = ImageLoaderHelper.getInstance().buildSource(photoUrl, photo.extra);
            ImageLoaderHelper.getInstance().display(imageSource, imageView, displayOptions);
            imageLoadingListener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted( String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed( String imageUri, View view, FailReason failReason) {
                    if (loadListener != null)
                        loadListener.onLoadFailed();
                }

                @Override
                public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage) {
                    if (loadListener != null)
                        loadListener.onLoadComplete(photo);
                }

                @Override
                public void onLoadingCancelled( String imageUri, View view) {
                }
            };
            ImageLoaderHelper.getInstance().addListener(imageLoadingListener);
            if (!loadingListeners.contains(imageLoadingListener)) {
                loadingListeners.add(imageLoadingListener);
            }
            pageListeners.put(imageView, imageLoadingListener);

            // TODO: 是否支持长按另存为
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (clickListener != null)
                        clickListener.onLongClick(position);
                    return true;
                }
            });
        }
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view first, then unregisters its listener so a closed page stops reporting
        // load results. Pages of type 2 or of an unknown type have no map entry.
        container.removeView((View) object);
        // Removes the listener registered for this page, if it has one.
        ImageLoadingListener listener = pageListeners.remove(object);
        if (listener != null) {
            ImageLoaderHelper.getInstance().removeListener(listener);
            loadingListeners.remove(listener);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all live
        // pages.
        return POSITION_NONE;
    }

    /**
     * Removes every listener still tracked from the helper and empties the list; the activity
     * calls this from onDestroy.
     */
    public void cancelLoadingListeners() {
        for (ImageLoadingListener listener : loadingListeners) {
            ImageLoaderHelper.getInstance().removeListener(listener);
        }
        loadingListeners.clear();
    }

    public interface ClickListener {
        /**
         * 点击图片时回调
         *
         * @param position
         */
        void onClick( int position);

        /**
         * 长按时回调
         *
         * @param position
         */
        void onLongClick( int position);
    }

    public interface LoadListener {
        /**
         * 加载失败时回调
         */
        void onLoadFailed();

        /**
         * 加载完成时回调
         */
        void onLoadComplete(PhotoItem photo);
    }

    /**
     * Plain holder for the display size and placeholder resource used when requesting images.
     */
    class ImageSpec {
        public int width;
        public int height;
        public int placeholderRes;

        public ImageSpec( int width,  int height,  int placeholderRes) {
            this.width = width;
            this.height = height;
            this.placeholderRes = placeholderRes;
        }
    }
}
