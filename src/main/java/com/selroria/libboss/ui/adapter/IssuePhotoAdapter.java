/*
 * Pages through photos in an image pager, loading each page's image by URL and passing taps to an
 * optional preview listener. The caller's views list serves as a pool indexed by position that
 * grows on demand, so position i always reuses the same ImageView. setPhotos swaps the list;
 * because getItemPosition reports every page as gone, all pages are then rebuilt.
 */
package com.selroria.libboss.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selroria.lbcommon.ui.previewphoto.PhotoItem;
import com.selroria.libboss.R;
import com.selroria.lubanmobile.image.ImageLoaderHelper;

import java.util.List;

/**
 * 问题详情顶部的图片页；图片比给定的视图多时补建视图
 */
public class IssuePhotoAdapter extends PagerAdapter {
    private final List<ImageView> views;
    private List<PhotoItem> photos;
    private final Context context;
    private PhotoClickListener photoClickListener;

    public interface PhotoClickListener {
        void openPreview(int position, List<PhotoItem> pics);
    }

    public IssuePhotoAdapter(List<ImageView> views, List<PhotoItem> photos, Context context) {
        this.views = views;
        this.photos = photos;
        this.context = context;
    }

    public void setPhotoClickListener(PhotoClickListener listener) {
        this.photoClickListener = listener;
    }

    public void setPhotos(List<PhotoItem> photos) {
        this.photos = photos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and re-create every page, so a new
        // photos list is redrawn even at positions that did not change.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflates views until the index exists. With two views supplied and position 4, three
        // views are added to reach size 5.
        while (views.size() <= position) {
            views.add((ImageView) LayoutInflater.from(context).inflate(R.layout.view_detail_photo, container, false));
        }
        ImageView view = views.get(position);
        ImageLoaderHelper.getInstance().displayImage(photos.get(position).url, view,
                ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_white, R.drawable.default_myluban_white));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoClickListener != null) {
                    // position is fixed when the page is created, while photos is read at tap
                    // time, so the listener gets the list current at that moment.
                    photoClickListener.openPreview(position, photos);
                }
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
