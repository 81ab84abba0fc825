/*
 * Sets up a task attachment list on top of LBPhotoView. initAdapter installs an adapter whose
 * thumbnails are file-type icons, uses a vertical layout with scrolling turned off, and adds the
 * header view. Item callbacks from the adapter arrive as adapter positions and are passed on as
 * that position minus one, to both removeAttachment and itemOperateListener.
 */
package com.selroria.libtask.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selroria.lbcommon.fileicon.FileIcons;
import com.selroria.libtask.R;
import com.selroria.libtask.jobparam.TaskDetailEvent;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.ui.view.attachment.AttachmentAdapter.OnItemActionListener;
import com.selroria.mylubancommon.ui.view.attachment.Attachments.AttachmentItem;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TaskAttachmentView extends LBPhotoView {

    public TaskAttachmentView(Context context) {
        super(context);
    }

    public TaskAttachmentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TaskAttachmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initAdapter() {
        // super.initAdapter runs first; attachmentAdapter is then replaced by the task-specific
        // adapter below.
        super.initAdapter();
        attachmentAdapter = new TaskAttachmentAdapter(
                supportRename ? R.layout.add_photo_recycle_item : R.layout.add_photo_only_delete_recycler_item,
                new ArrayList<AttachmentItem>(), new OnItemActionListener() {
            @Override
            public void onItemClick(AttachmentItem item, int position) {
                if (itemOperateListener != null) {
                    itemOperateListener.onItemClick(item, position - 1);
                }
            }

            @Override
            public void onItemDelete(AttachmentItem item, int position) {
                // Example: adapter position 3 becomes index 2 for removeAttachment and for the
                // listener.
                removeAttachment(position - 1);
                // The file path is also removed from selectedPaths when it is present there.
                if (selectedPaths.contains(item.filePath)) {
                    selectedPaths.remove(item.filePath);
                }
                if (itemOperateListener != null) {
                    itemOperateListener.onItemDelete(item, position - 1);
                }
            }

            @Override
            public void onItemRename(AttachmentItem item, int position) {
                if (itemOperateListener != null) {
                    // A rename action reaches the listener as onItemLongClick.
                    itemOperateListener.onItemLongClick(item, position - 1);
                }
            }
        }, editable);

        setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // The header is set up after the layout manager and before setAdapter.
        initHeaderView();
        // With no item animator, insertions and removals show without animation.
        setItemAnimator(null);
        setAdapter(attachmentAdapter);
    }

    class TaskAttachmentAdapter extends com.selroria.mylubancommon.ui.view.attachment.AttachmentAdapter {

        public TaskAttachmentAdapter(int itemLayoutId, List<AttachmentItem> data, OnItemActionListener onItemActionListener, boolean editable) {
            super(itemLayoutId, data, onItemActionListener, editable);
        }

        @Override
        protected void loadThumbnail(ImageView thumbnail, AttachmentItem item) {
            // The thumbnail depends only on the file name's extension. item.data must be a
            // TaskDetailEvent.TaskAttachment, or the cast throws ClassCastException. A null
            // extension is looked up as an empty string.
            String ext = FileUtil.getFileExtension(((TaskDetailEvent.TaskAttachment) item.data).fileName);
            int resId = FileIcons.getIconResId(ext == null ? "" : ext);

            StringBuilder builder = new StringBuilder("drawable://");
            builder.append(resId);
            String uri = builder.toString();

            ImageLoader.getInstance().displayImage(uri, thumbnail, displayOptions);
        }
    }
}
