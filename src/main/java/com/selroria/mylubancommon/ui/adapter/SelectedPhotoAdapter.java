/*
 * Binds each PhotoItem to a row: the image is loaded into iv_selected_photo, and v_selected_frame
 * is marked selected when the row's layout position equals selectedPosition. setSelectedPosition
 * moves the frame and refreshes every row.
 */
package com.selroria.mylubancommon.ui.adapter;

import android.widget.ImageView;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.selroria.lbcommon.ui.previewphoto.PhotoItem;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mylubancommon.R;

import java.util.List;

/**
 * Strip of the chosen photos under the preview; the photo shown in the pager is framed.
 */
public class SelectedPhotoAdapter extends h<PhotoItem> {

    /**
     * Built once and shared by every row.
     */
    private final DisplayImageOptions options = ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_40x40, R.drawable.default_myluban_40x40);
    private int selectedPosition;

    public SelectedPhotoAdapter(int layoutResId, List<PhotoItem> data, int selectedPosition) {
        super(layoutResId, data);
        this.selectedPosition = selectedPosition;
    }

    /**
     * -1 frames none.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Refreshing every row clears the old frame as well as marking the new one.
        notifyDataSetChanged();
    }

    @Override
    protected void a(e_2 helper, PhotoItem item) {
        ImageView imageView = (ImageView) helper.a(R.id.iv_selected_photo);
        // mediaType 2 is a local file; otherwise the url is a cloud file id.
        if (item.mediaType == 2) {
            ImageLoaderHelper.getInstance().display(new ImageLoaderHelper.ImageSource(item.url), imageView, options);
        } else {
            // Other photos use the thumbnail when there is one and fall back to url.
            ImageLoaderHelper.getInstance().displayImage(item.thumbnailUrl != null ? item.thumbnailUrl : item.url, imageView, options);
        }
        // Every bind sets the selected state one way or the other, so a recycled row never keeps
        // the frame from a previous photo.
        helper.a(R.id.v_selected_frame).setSelected(helper.getLayoutPosition() == selectedPosition);
    }
}
