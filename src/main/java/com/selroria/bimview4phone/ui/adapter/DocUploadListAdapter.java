/*
 * Shows one row per upload record in a ListView: a cover image, name, size, date, progress bar and
 * a status label for each item in the caller's list. getView reuses a row's ViewHolder from the
 * view tag and fills it through bindHolder. It then reattaches click and touch handlers that
 * forward the row position to the UploadActionListener. bindView lets a caller refresh one row
 * that is already on screen through the same bindHolder path. The listener is read only when an
 * event fires, so it can be set or replaced after the rows exist.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity.DOC_TYPE;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity.DocUploadItem;
import com.selroria.lbcommon.fileicon.FileIcons;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.ui.view.ProgressView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 上传中的文件目录adapter
 * */
public class DocUploadListAdapter extends BaseAdapter {

    /**
     * Used only to reach drawables in bindHolder and to obtain the inflater service in the
     * constructor.
     */
    private Context context;
    private LayoutInflater inflater;
    /** 数据来源*/
    private List<DocUploadItem> items;
    /** 图片加载选项 */
    private DisplayImageOptions displayOptions;
    /** 回调接口 */
    private UploadActionListener listener;

    /**
     * The list is stored by reference, so changes the caller makes to it show up the next time
     * rows are bound.
     */
    public DocUploadListAdapter(Context context, List<DocUploadItem> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //加载图片处理
        displayOptions = ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_40x40, R.drawable.default_myluban_40x40);
    }

    @Override
    public int getCount() {
        // The count comes straight from the shared list, so the list must not be null.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so a row's id changes whenever items are inserted or
        // removed ahead of it.
        return i;
    }

    /**
     * Holds the row's child views, found once when the row is inflated and kept in the row's tag
     * so that recycled rows skip findViewById.
     */
    public class ViewHolder {
        ImageView cover;
        TextView nameView;
        TextView sizeView;
        TextView timeView;
        //提示文本
        TextView statusView;
        // 进度条
        ProgressView progressView;
        /**
         * Touches on this area are offered to the listener's onContentTouch.
         */
        FrameLayout contentView;

        /**
         * A click here reports onItemClick, which the listener's own comment describes as the
         * delete action.
         */
        TextView deleteView;
    }


    /**
     * Recycled rows come back as a non-null view whose tag is the ViewHolder set when that row was
     * first inflated.
     */
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (view == null) {
            // Passing a null parent means the layout_* attributes on the row's root element are
            // not applied by the inflater.
            view = inflater.inflate(R.layout.listitem_upload_record, null);
            holder = new ViewHolder();
            holder.cover = (ImageView) view.findViewById(R.id.iv_uploading_cover);
            holder.nameView = (TextView) view.findViewById(R.id.tv_pic_name);
            holder.sizeView = (TextView) view.findViewById(R.id.tv_pic_size);
            holder.timeView = (TextView) view.findViewById(R.id.tv_upload_time);
            holder.progressView = (ProgressView) view.findViewById(R.id.upload_progress_view);
            holder.statusView = (TextView) view.findViewById(R.id.upload_tv1);

            holder.deleteView = (TextView) view.findViewById(R.id.delete_upload);

            holder.contentView = (FrameLayout) view.findViewById(R.id.content);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Data is bound before the handlers are attached; the handlers depend only on the
        // position.
        bindHolder(holder, position);

        // New listeners are created on every call so that the captured position belongs to the
        // item now shown, not to the one the recycled row showed before. The status label forwards
        // a tap to onRetry whatever the status is, so the listener must check the item's state
        // itself.
        holder.statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRetry(position);
                }
            }
        });

        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onItemClick(position);
                }
            }
        });

        holder.contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes the touch. With no listener, or when it returns false,
                // the event continues to the view's normal handling.
                return listener != null ? listener.onContentTouch() : false;
            }
        });
        return view;
    }

    /**
     * Fills every field of a holder from the item at the position: first the cover, then the date,
     * progress, name and size, and then the status label and icon chosen by upload status. The
     * size text may be replaced later according to the status.
     */
    private void bindHolder(ViewHolder holder, final int position) {
        final DocUploadItem item = items.get(position);
        //显示封面
        String filePath;
        // Video and video-thumb items show their thumbnail file. All other types use the raw file
        // path.
        if (item.getRawFileType() == DOC_TYPE.VIDEO.ordinal() || item.getRawFileType() == DOC_TYPE.VIDEO_THUMB.ordinal()) {
            filePath = item.getThumbFilePath();
        } else {
            filePath = item.getRawFilePath();
        }
        if (item.getRawFileType() == DOC_TYPE.DOC.ordinal()) {
            String coverUrl = "drawable://"
            		+ FileIcons.getIconResId(FileUtil.getFileExtension(FileUtil.getFileName(item.filePath)));
            ImageLoader.getInstance().displayImage(coverUrl, holder.cover, displayOptions);
        } else {
            if (filePath != null) {
                ImageLoaderHelper.ImageSource source = new ImageLoaderHelper.ImageSource();
                source.localPath = filePath;
                ImageLoaderHelper.getInstance().display(source, holder.cover, displayOptions);
            } else {
                // When there is no path, the default image is set on the shared helper instance
                // before a null source is displayed, so the row gets the placeholder instead of
                // keeping the last cover.
                ImageLoaderHelper.getInstance().setDefaultImageRes(R.drawable.default_myluban_40x40);
                ImageLoaderHelper.getInstance().display((ImageLoaderHelper.ImageSource) null, holder.cover, displayOptions);
            }
        }

        // Only the text before the first whitespace character is kept, so a value such as "A B"
        // shows "A".
        holder.timeView.setText(item.getUpdateTime().split("\\s")[0]);
        holder.progressView.setProgress(item.progress);
        holder.nameView.setText(item.getRawFileName());
        // This is the default size text. Each status case below sets it again.
        holder.sizeView.setText(FileUtil.formatFileSize(item.fileSize));

        // The existing comments name the statuses: 0 not started, 1 uploading, 2 done, 3 failed, 4
        // compressing, 6 compression failed.
        switch (item.getUploadStatus()){
            case 0:
                //未开始上传状态
                holder.statusView.setText("等待中");
                Drawable iconDrawable = context.getResources().getDrawable(R.drawable.iv_file_status_waiting);
                // The icon is drawn at two thirds of its minimum size using integer division. For
                // example, a 48×48 minimum gives 32×32 bounds.
                iconDrawable.setBounds(0, 0,
                        iconDrawable.getMinimumWidth()*2/3, iconDrawable.getMinimumHeight()*2/3);;
                // setCompoundDrawables draws the drawable using its existing bounds, which is why
                // setBounds has to run first.
                holder.statusView.setCompoundDrawables(null, null, iconDrawable, null);
                holder.statusView.setCompoundDrawablePadding(24);

                if (item.getRawFileType() == DOC_TYPE.DOC.ordinal()) {
                    // For documents the size is read from the file on disk at filePath, not from
                    // the stored fileSize.
                    holder.sizeView.setText(FileUtil.formatFileSize(FileUtil.getFileSize(item.filePath)));
                } else {
                    holder.sizeView.setText(FileUtil.formatFileSize(item.fileSize));
                }
                break;

            // A status of 1 with progress 0 looks the same as status 0. Once progress rises, the
            // label shows the number instead.
            case 1:
                //上传中
                if(item.progress == 0){
                    //未开始上传状态
                    holder.statusView.setText("等待中");
                    Drawable drawable = context.getResources().getDrawable(R.drawable.iv_file_status_waiting);
                    drawable.setBounds(0, 0,
                            drawable.getMinimumWidth()*2/3, drawable.getMinimumHeight()*2/3);
                    holder.statusView.setCompoundDrawables(null, null, drawable, null);
                    holder.statusView.setCompoundDrawablePadding(24);
                    if (item.getRawFileType() == DOC_TYPE.DOC.ordinal()) {
                        holder.sizeView.setText(FileUtil.formatFileSize(FileUtil.getFileSize(item.filePath)));
                    } else {
                        holder.sizeView.setText(FileUtil.formatFileSize(item.fileSize));
                    }
                }else{
                    // A progress of 42 shows "42%". The icon is cleared because a recycled row may
                    // still carry the waiting icon.
                    holder.statusView.setText(String.valueOf(item.progress) + "%");
                    holder.statusView.setCompoundDrawables(null, null, null, null);
                    if (item.getRawFileType() == DOC_TYPE.DOC.ordinal()) {
                        holder.sizeView.setText(FileUtil.formatFileSize(FileUtil.getFileSize(item.filePath)));
                    } else {
                        holder.sizeView.setText(FileUtil.formatFileSize(item.fileSize));
                    }
                }
                break;

            case 2:
                //上传完成
                holder.statusView.setText("上传成功");
                holder.statusView.setCompoundDrawables(null, null, null, null);
                if (item.getRawFileType() == DOC_TYPE.DOC.ordinal()) {
                    holder.sizeView.setText(FileUtil.formatFileSize(FileUtil.getFileSize(item.filePath)));
                } else {
                    holder.sizeView.setText(FileUtil.formatFileSize(item.fileSize));
                }
                break;

            case 3:
                //上传失败
                holder.statusView.setText("重试");
                Drawable drawable = context.getResources().getDrawable(R.drawable.download_doc_faild);
                drawable.setBounds(0, 0,
                        drawable.getMinimumWidth()*2/3, drawable.getMinimumHeight()*2/3);
                holder.statusView.setCompoundDrawables(null, null, drawable, null);
                holder.statusView.setCompoundDrawablePadding(24);
                if (item.getRawFileType() == DOC_TYPE.DOC.ordinal()) {
                    holder.sizeView.setText(FileUtil.formatFileSize(FileUtil.getFileSize(item.filePath)));
                } else {
                    holder.sizeView.setText(FileUtil.formatFileSize(item.fileSize));
                }
                break;

            // Compression uses the same waiting-or-percentage label as status 1, but it decides
            // the size text by raw type instead of reading the file.
            case 4:
                //压缩中
                if (item.progress == 0) {
                    holder.statusView.setText("等待中");
                    iconDrawable = context.getResources().getDrawable(R.drawable.iv_file_status_waiting);
                    iconDrawable.setBounds(0, 0,
                            iconDrawable.getMinimumWidth()*2/3, iconDrawable.getMinimumHeight()*2/3);
                    holder.statusView.setCompoundDrawables(null, null, iconDrawable, null);
                    holder.statusView.setCompoundDrawablePadding(24);
                } else {
                    holder.statusView.setText(String.valueOf(item.progress) + "%");
                    holder.statusView.setCompoundDrawables(null, null, null, null);
                }

                // Raw types 2 and 5 show the text "压缩中" in the size slot. Every other type shows
                // the stored fileSize.
                if (item.getRawFileType() != 2
                        && item.getRawFileType() != 5) {
                    holder.sizeView.setText(FileUtil.formatFileSize(item.fileSize));
                } else {
                    holder.sizeView.setText("压缩中");
                }
                break;

            case 6:
                //压缩失败
                holder.statusView.setText("重试");
                Drawable iconDrawable2 = context.getResources().getDrawable(R.drawable.download_doc_faild);
                iconDrawable2.setBounds(0, 0,
                        iconDrawable2.getMinimumWidth()*2/3, iconDrawable2.getMinimumHeight()*2/3);
                holder.statusView.setCompoundDrawables(null, null, iconDrawable2, null);
                holder.statusView.setCompoundDrawablePadding(24);
                // After a compression failure the size slot holds the failure text instead of a
                // size, and the label offers a retry.
                holder.sizeView.setText("压缩失败");
                break;
        }

    }

    /**
     * Rebinds a row that is already visible without going through getView. The view must be one
     * that getView created, because its tag is cast to ViewHolder. The click handlers are not
     * touched, so they keep the position captured when the row was last returned by getView.
     */
    public void bindView(View view, int position) {
        if (view != null) {
            ViewHolder holder = (ViewHolder) view.getTag();
            bindHolder(holder, position);
        }
    }

    public void setListener(UploadActionListener listener) {
        // A null listener makes all three handlers ignore their events.
        this.listener = listener;
    }


    /**
     * Receives the row-level actions from getView. Each callback gets the adapter position
     * captured at bind time.
     */
    public interface UploadActionListener {

        void onRetry(int position);

        /**
         * 删除操作
         * @param position
         */
        void onItemClick(int position);

        /**
         * 处理item contentView点击
         * @return 是否处理过此点击，如果true,则处理过，不再处理
         *         否则返回false，继续处理
         */
        boolean onContentTouch();
    }
}
