/*
 * Binds PhotoItem entries into grid cells for ChoosePhotoActivity, which must be the context
 * passed in because the constructor casts it. Each cell shows a picture through Universal Image
 * Loader, a duration badge for videos, and a select icon whose state comes from the activity's
 * selectedItems list. Taps on the select icon and on the picture go to one OnPhotoActionListener.
 * loadThumbnail lets the caller redraw a single visible cell once a thumbnail path becomes known.
 */
package com.selroria.lbcommon.ui.photos;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.lbcommon.R;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

public class PhotoGridAdapter extends SimpleAdapter<PhotoItem>{

	private ChoosePhotoActivity activity;
	public PhotoGridAdapter(Context context, List<PhotoItem> data, int layoutId) {
		super(context, layoutId, data);
		this.activity = (ChoosePhotoActivity) context;
		displayOptions = ImageLoaderHelper.createOptions(R.drawable.download_faild_small,R.drawable.download_faild_small);
	}

	private DisplayImageOptions displayOptions;
	
	@Override
	protected void convert(final AdapterHelper holder, final PhotoItem item) 
	{
		// Grid cells are recycled, so every bind first resets the icon to unselected and later
		// clears the color filter; the selected look is applied again below only for items in
		// selectedItems.
		holder.setImageResource(R.id.id_item_select, PhotoTheme.getTheme().unselectedIcon);
		final ImageView image = (ImageView) holder.getView(R.id.id_item_image);
		final ImageView select = (ImageView) holder.getView(R.id.id_item_select);
		RelativeLayout rlly_video = (RelativeLayout) holder.getView(R.id.rlly_video);
		
		if (item.type == PhotoItem.MediaType2.Video){
			rlly_video.setVisibility(View.VISIBLE);
			TextView tv_duration = (TextView) rlly_video.findViewById(R.id.tv_duration);
			String str = TimeUtil.formatDuration(item.duration);
			tv_duration.setText(str);
		}else{
			rlly_video.setVisibility(View.GONE);
		}
		
		// Images show their own file, while videos use thumbPath, which may be null. In that case
		// the pending load on this view is canceled and the image cleared, so a recycled cell does
		// not keep showing the previous item's picture.
		String path;
		if (item.type == PhotoItem.MediaType2.Image) {
			path = item.path;
		} else {
			path = item.thumbPath;
		}

		if (path != null) {
			ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), image, displayOptions);
		} else {
			ImageLoader.getInstance().cancelDisplayTask(image);
			image.setImageDrawable(null);
		}
		
		image.setColorFilter(null);
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (listener != null) {
					listener.onItemSelect(image, select, item);
				}
			}
		});
		
		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(listener != null){
					// The position is read from the holder when the tap happens, not when the cell
					// is bound.
					listener.onPositionClick(holder.getPosition());
				}
			}
		});
		
		// contains relies on PhotoItem.equals, which compares only path, so a different instance
		// with the same path counts as selected.
		if (activity.selectedItems.contains(item)) {
			select.setImageResource(PhotoTheme.getTheme().selectedIcon);
			image.setColorFilter(Color.parseColor("#77000000"));
		}
	}
	
	public void loadThumbnail(GridView gridView ,int position ,String path){
		// Child indexes count from the first visible row: position 25 with row 20 first visible
		// gives child 5. Rows off screen give null, and nothing is redrawn.
		View view = gridView.getChildAt(position - gridView.getFirstVisiblePosition()); 
        if(view!=null) {
            //得到要更新的item的view
            ImageView imageView = (ImageView) view .findViewById(R.id.id_item_image);
            
            // A null path leaves whatever image the cell already shows.
            if (path != null) {
    			ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), imageView, displayOptions);
    		}  
        }
	}
	
	public void setListener(OnPhotoActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Public, so it can also be assigned without setListener.
	 */
	public OnPhotoActionListener listener;

	public interface OnPhotoActionListener {
		void onItemSelect(ImageView view, ImageView selectImageView, PhotoItem image);
		void onPositionClick(int position);
	}
}
