/*
 * Binds upload records into RecyclerView rows built on the base class h, with an optional check
 * icon in edit mode. bindItem sets the cover, date, progress, name, size and status label much as
 * the list-view adapter does. Only rows with status 3 or 6 get a clickable retry label, which
 * calls RetryClickListener with the item and the holder's position at click time. setEditMode
 * flips the shared editMode flag and calls notifyDataSetChanged so rows are rebound in the new
 * mode.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity;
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
 * 上传中的文件目录adapter -- 适配RecycleView
 *
 */
public class DocUploadRecyclerAdapter extends h<DocUploadEntity.DocUploadItem> {

    /**
     * Used only to load the status drawables.
     */
    private Context context;
    /**
     * This flag is shared by all rows. It is read on every bind, so it changes what rows show only
     * after they are bound again.
     */
    private boolean editMode;

    /** 图片加载选项 */
    private DisplayImageOptions displayOptions;
    /** 重试按钮的按钮监听器 */
    private RetryClickListener listener;

    /**
     * The layout id and the list go to the base class. The retry listener is fixed here, and no
     * setter replaces it.
     */
    public DocUploadRecyclerAdapter(int layoutResId, List<DocUploadEntity.DocUploadItem> data, Context context, RetryClickListener listener) {
        super(layoutResId, data);
        this.context = context;
        this.listener = listener;
        //加载图片处理
        displayOptions = ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_40x40, R.drawable.default_myluban_40x40);
    }

    @Override
    protected void a(e_2 holder, DocUploadEntity.DocUploadItem item) {
        // The full row content is bound first. The check icon is then handled according to edit
        // mode.
        bindItem(holder, item);
        if (editMode) {
            holder.e(R.id.iv_doc_check, View.VISIBLE);
            // In edit mode the check icon's drawable follows item.isCheck. Outside edit mode the
            // icon gets View.GONE.
            int res = item.isCheck ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck;
            holder.a(R.id.iv_doc_check, res);
        } else {
            holder.e(R.id.iv_doc_check, View.GONE);
        }
    }

    /**
     * This method mirrors the list adapter's bindHolder. In addition, it clears and then re-adds
     * the retry handler so that a recycled row never keeps a handler from the item it showed
     * before.
     */
    private void bindItem(final e_2 holder, final DocUploadEntity.DocUploadItem item) {
        //显示封面
        String filePath;
        // Video and video-thumb items use their thumbnail. Other types use the raw file path.
        if (item.getRawFileType() == DOC_TYPE.VIDEO.ordinal() || item.getRawFileType() == DOC_TYPE.VIDEO_THUMB.ordinal()) {
            filePath = item.getThumbFilePath();
        } else {
            filePath = item.getRawFilePath();
        }
        if (item.getRawFileType() == DOC_TYPE.DOC.ordinal()) {
            String coverUrl = "drawable://"
            		+ FileIcons.getIconResId(FileUtil.getFileExtension(FileUtil.getFileName(item.filePath)));
            ImageLoader.getInstance().displayImage(coverUrl, (ImageView) holder.a(R.id.iv_uploading_cover), displayOptions);
        } else {
            if (filePath != null) {
                ImageLoaderHelper.ImageSource source = new ImageLoaderHelper.ImageSource();
                source.localPath = filePath;
                ImageLoaderHelper.getInstance().display(source, (ImageView) holder.a(R.id.iv_uploading_cover), displayOptions);
            } else {
                // With no path, the default image is set on the shared helper before a null source
                // is displayed, so the cover gets the placeholder image.
                ImageLoaderHelper.getInstance().setDefaultImageRes(R.drawable.default_myluban_40x40);
                ImageLoaderHelper.getInstance().display((ImageLoaderHelper.ImageSource) null, (ImageView) holder.a(R.id.iv_uploading_cover), displayOptions);
            }
        }

        // Only the text before the first whitespace character is shown; for example, "A B" becomes
        // "A".
        holder.a(R.id.tv_upload_time, item.getUpdateTime().split("\\s")[0]);
        ProgressView progressView = (ProgressView) holder.a(R.id.upload_progress_view);
        progressView.setProgress(item.progress);
        holder.a(R.id.tv_pic_name, item.getRawFileName());
        // This is the default size text. The status cases below set it again.
        holder.a(R.id.tv_pic_size, FileUtil.formatFileSize(item.fileSize));

        TextView tv = (TextView) holder.a(R.id.upload_tv1);
        // The handled statuses are 0, 1, 2, 3, 4 and 6. Any other value leaves the status text
        // and icon from whatever item this recycled row showed before.
        tv.setOnClickListener(null);
        // With the listener cleared and clickability off, only statuses 3 and 6, which attach a
        // retry listener below, leave the label clickable. Calling setOnClickListener turns
        // clickability back on.
        tv.setClickable(false);
        switch (item.getUploadStatus()){
            case 0:
                //未开始上传状态
                tv.setText("等待中");
                Drawable iconDrawable = context.getResources().getDrawable(R.drawable.iv_file_status_waiting);
                // The icon is scaled to two thirds of its minimum size, for example 48 to 32.
                // setCompoundDrawables needs these bounds set first.
                iconDrawable.setBounds(0, 0, iconDrawable.getMinimumWidth()*2/3, iconDrawable.getMinimumHeight()*2/3);
                tv.setCompoundDrawables(null, null, iconDrawable, null);
                tv.setCompoundDrawablePadding(24);
                if (item.getRawFileType() == DOC_TYPE.DOC.ordinal()) {
                    holder.a(R.id.tv_pic_size, FileUtil.formatFileSize(FileUtil.getFileSize(item.filePath)));
                } else {
                    holder.a(R.id.tv_pic_size, FileUtil.formatFileSize(item.fileSize));
                }

                break;

            // A status of 1 with progress 0 is shown as waiting. Otherwise the label shows the
            // percentage, such as "42%".
            case 1:
                //上传中
                if(item.progress == 0){
                    //未开始上传状态
                    tv.setText("等待中");
                    Drawable drawable = context.getResources().getDrawable(R.drawable.iv_file_status_waiting);
                    drawable.setBounds(0, 0,
                            drawable.getMinimumWidth()*2/3, drawable.getMinimumHeight()*2/3);
                    tv.setCompoundDrawables(null, null, drawable, null);
                    tv.setCompoundDrawablePadding(24);
                    if (item.getRawFileType() == DOC_TYPE.DOC.ordinal()) {
                        holder.a(R.id.tv_pic_size, FileUtil.formatFileSize(FileUtil.getFileSize(item.filePath)));
                    } else {
                        holder.a(R.id.tv_pic_size, FileUtil.formatFileSize(item.fileSize));
                    }
                }else{
                    tv.setText(String.valueOf(item.progress) + "%");
                    tv.setCompoundDrawables(null, null, null, null);
                    if (item.getRawFileType() == DOC_TYPE.DOC.ordinal()) {
                        holder.a(R.id.tv_pic_size, FileUtil.formatFileSize(FileUtil.getFileSize(item.filePath)));
                    } else {
                        holder.a(R.id.tv_pic_size, FileUtil.formatFileSize(item.fileSize));
                    }
                }
                break;

            case 2:
                //上传完成
                tv.setText("上传成功");
                tv.setCompoundDrawables(null, null, null, null);
                if (item.getRawFileType() == DOC_TYPE.DOC.ordinal()) {
                    holder.a(R.id.tv_pic_size, FileUtil.formatFileSize(FileUtil.getFileSize(item.filePath)));
                } else {
                    holder.a(R.id.tv_pic_size, FileUtil.formatFileSize(item.fileSize));
                }
                break;

            case 3:
                //上传失败
                tv.setText("重试");
                // A failed upload shows the retry text with a failure icon and keeps the file size
                // visible.
                Drawable drawable = context.getResources().getDrawable(R.drawable.download_doc_faild);
                drawable.setBounds(0, 0,
                        drawable.getMinimumWidth()*2/3, drawable.getMinimumHeight()*2/3);
                tv.setCompoundDrawables(null, null, drawable, null);
                tv.setCompoundDrawablePadding(24);
                if (item.getRawFileType() == DOC_TYPE.DOC.ordinal()) {
                    holder.a(R.id.tv_pic_size, FileUtil.formatFileSize(FileUtil.getFileSize(item.filePath)));
                } else {
                    holder.a(R.id.tv_pic_size, FileUtil.formatFileSize(item.fileSize));
                }

                //重试按钮的点击事件
                tv.setOnClickListener(new View.OnClickListener() {
                    // The position is read when the label is clicked, not when the row was bound,
                    // so it reflects any moves made since.
                    @Override
                    public void onClick(View view) {
                        if(listener != null){
                            listener.onRetryClick(item, holder.getAdapterPosition());
                        }
                    }
                });
                break;

            case 4:
                //压缩中
                if (item.progress == 0) {
                    tv.setText("等待中");
                    iconDrawable = context.getResources().getDrawable(R.drawable.iv_file_status_waiting);
                    iconDrawable.setBounds(0, 0,
                            iconDrawable.getMinimumWidth()*2/3, iconDrawable.getMinimumHeight()*2/3);
                    tv.setCompoundDrawables(null, null, iconDrawable, null);
                    tv.setCompoundDrawablePadding(24);
                } else {
                    tv.setText(String.valueOf(item.progress) + "%");
                    tv.setCompoundDrawables(null, null, null, null);
                }

                // Raw types 2 and 5 show the text "压缩中" in place of a size. Other types keep the
                // stored fileSize.
                if (item.getRawFileType() != 2
                        && item.getRawFileType() != 5) {
                    holder.a(R.id.tv_pic_size, FileUtil.formatFileSize(item.fileSize));
                } else {
                    holder.a(R.id.tv_pic_size, "压缩中");
                }
                break;

            case 6:
                //压缩失败
                tv.setText("重试");
                Drawable iconDrawable2 = context.getResources().getDrawable(R.drawable.download_doc_faild);
                iconDrawable2.setBounds(0, 0,
                        iconDrawable2.getMinimumWidth()*2/3, iconDrawable2.getMinimumHeight()*2/3);
                tv.setCompoundDrawables(null, null, iconDrawable2, null);
                tv.setCompoundDrawablePadding(24);
                // A compression failure replaces the size with failure text and attaches the same
                // retry handler as status 3.
                holder.a(R.id.tv_pic_size, "压缩失败");

                //重试按钮的点击事件
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null){
                            listener.onRetryClick(item, holder.getAdapterPosition());
                        }
                    }
                });
                break;
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // The whole data set is marked changed, so every row is bound again and shows or hides its
        // check icon.
        notifyDataSetChanged();
    }

    public interface RetryClickListener {
        /**
         * Called only from the retry label of status 3 and 6 rows, with the bound item and the
         * click-time position.
         */
        void onRetryClick(DocUploadItem item, int position);
    }

}
