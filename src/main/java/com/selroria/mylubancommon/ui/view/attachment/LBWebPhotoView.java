/*
 * Specializes LBPhotoView for a mix of cloud and local photos stored as attachment items.
 * initAdapter builds an AttachmentAdapter whose callbacks edit or preview photos, remove deleted
 * items and forward each action to itemOperateListener, with the position lowered by one.
 * getPhotoList turns items into preview entries, and reloadFromPreview rebuilds the type 1 items
 * from the preview cache after an OK result. handleAlbumResult merges an album selection into the
 * local photos, and setEditable keeps the adapter flag and the add controls in step.
 */
package com.selroria.mylubancommon.ui.view.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.selroria.lbcommon.ui.previewphoto.PhotoItem;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCache;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.ui.activity.PreviewPhotoActivity;
import com.selroria.mylubancommon.ui.view.attachment.Attachments.AttachmentItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LBWebPhotoView extends LBPhotoView {

    public LBWebPhotoView(Context context) {
        super(context);
    }

    public LBWebPhotoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LBWebPhotoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The row layout follows supportRename; without it, rows have no tv_rename and the adapter
     * attaches no rename action.
     */
    @Override
    protected void initAdapter() {
        //初始化适配器
        attachmentAdapter = new AttachmentAdapter(
                supportRename ? R.layout.add_photo_recycle_item : R.layout.add_photo_only_delete_recycler_item,
                new ArrayList<Attachments.AttachmentItem>(),
                new AttachmentAdapter.OnItemActionListener() {
                    @Override
                    public void onItemClick(AttachmentItem item, int position) {
                        // The raw position is saved because position is decremented inside the
                        // switch; the value passed to itemOperateListener is always the raw value
                        // minus one.
                        final int adapterPosition = position;
                        switch (item.type) {
                            // Only type 1 items act on a click here; clicks on other types are
                            // only forwarded.
                            case 1:
                                //图片
                                if (editable) {
                                    position--;
                                    editPhoto(position);
                                } else {
                                    //预览
                                    Intent intent = new Intent(context, PreviewPhotoActivity.class);
                                    // The cache is filled before the activity starts, so the
                                    // preview reads its photos from PreviewPhotoCache, and
                                    // photo_position carries the lowered index.
                                    PreviewPhotoCache.getInstance().setPreviewPhotos(getWebPhotoList());
                                    position--;
                                    intent.putExtra("photo_position", position);
                                    context.startActivity(intent);
                                }
                                break;
                        }

                        if (itemOperateListener != null) {
                            itemOperateListener.onItemClick(item, adapterPosition - 1);
                        }
                    }

                    @Override
                    public void onItemDelete(AttachmentItem item, int position) {
                        // removeAttachment receives the lowered position as well.
                        removeAttachment(position - 1);

                        // The path leaves selectedPaths, which handleAlbumResult checks when it
                        // lists the current local photos.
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
                            // A rename reaches itemOperateListener as onItemLongClick with the
                            // lowered position, after the adapter has already stored the new name.
                            itemOperateListener.onItemLongClick(item, position - 1);
                        }
                    }
                },
                editable);

        // Vertical scrolling is switched off in the layout manager.
        setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        initHeaderView();

        // With no item animator, refreshes redraw rows without animation.
        setItemAnimator(null);
        setAdapter(attachmentAdapter);
    }

    /**
     * Turning editing back on changes only the flag and the adapter; the add controls hidden when
     * it was turned off are not shown again here.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        if (attachmentAdapter != null) {
            attachmentAdapter.setEditable(editable);
            // Rebinding every row makes swiping follow the new flag.
            attachmentAdapter.notifyDataSetChanged();
        }
        if (!editable) {
            //过滤掉添加条目
            limitView.setVisibility(View.GONE);
            addImageView.setVisibility(View.GONE);
            headerView.setClickable(false);
        }
    }

    @Override
    protected List<com.selroria.lbcommon.ui.previewphoto.PhotoItem> getPhotoList() {
        List<com.selroria.lbcommon.ui.previewphoto.PhotoItem> photoSource = new ArrayList<>();
        for (AttachmentItem item : getAttachment()) {
            // Full-image URL: filePath for a local item; for a cloud item, first of a Pair in
            // data, or a plain String in data, which then serves as both URL and thumbnail.
            com.selroria.lbcommon.ui.previewphoto.PhotoItem photoItem = new com.selroria.lbcommon.ui.previewphoto.PhotoItem();
            // 云端文件和本地文件
            photoItem.url = !TextUtils.isEmpty(item.filePath) ? item.filePath :
                    (item.data instanceof Pair) ? (String) ((Pair) item.data).first : (String) item.data;
            // url comes first, so a local pick with a thumbPath uses that as the thumbnail.
            photoItem.thumbnailUrl = !TextUtils.isEmpty(item.url) ? item.url :
                    (item.data instanceof Pair) ? (String) ((Pair) item.data).second : (String) item.data;
            // 2：本地文件，1：云端文件
            photoItem.mediaType = !TextUtils.isEmpty(item.filePath) ? 2 : 1;

            // reloadFromPreview reads title back, falling back to the file name taken from the URL
            // when it is blank.
            photoItem.title = item.name;
            // reloadFromPreview copies the size back for cloud items.
            photoItem.size = item.size;
            photoSource.add(photoItem);
        }

        return photoSource;
    }

    @Override
    protected void reloadFromPreview(int resultCode) {
        // Any other result code leaves the list unchanged.
        if (resultCode == Activity.RESULT_OK) {

            //清除图片条目，按预览结果重新添加
            Iterator<AttachmentItem> iterator = getAttachment().iterator();
            // Every type 1 item is dropped, local or cloud, to be rebuilt from the preview cache;
            // other types stay.
            while (iterator.hasNext()) {
                if (iterator.next().type == 1) {
                    iterator.remove();
                }
            }
            ArrayList<AttachmentItem> items = new ArrayList<>();
            for (PhotoItem photoItem : PreviewPhotoCache.getInstance().getPreviewPhotos()) {
                AttachmentItem item = new AttachmentItem();
                // Cloud entries keep their address in data as a plain String and their size from
                // the preview, while local entries point filePath and url at the same path and
                // read the size from the file.
                if (photoItem.mediaType == 1) {
                    //云端文件
                    item.filePath = null;
                    item.url = null;
                    item.type = 1;
                    item.name = TextUtils.isEmpty(photoItem.title) ? FileUtil.getFileName(photoItem.url) : photoItem.title;
                    item.size = photoItem.size;
                    item.data = photoItem.url;
                } else if (photoItem.mediaType == 2) {
                    //本地文件
                    item.filePath = photoItem.url;
                    item.url = photoItem.url;
                    item.type = 1;
                    item.name = TextUtils.isEmpty(photoItem.title) ? FileUtil.getFileName(photoItem.url) : photoItem.title;
                    item.size = FileUtil.getFileSize(photoItem.url);
                }
                items.add(item);
            }
            // The rebuilt photos go back at index 0, ahead of the other attachments, in preview
            // order.
            insertAttachments(0, items);
        }
    }

    @Override
    protected void handleAlbumResult(Intent data) {
        // A missing list counts as empty, and then every eligible local photo is removed below.
        List<com.selroria.lbcommon.ui.photos.PhotoItem> mSelectedPhotos = (List<com.selroria.lbcommon.ui.photos.PhotoItem>) data.getBundleExtra("select_media").get("select_media_data");
        if (mSelectedPhotos == null) {
            mSelectedPhotos = new ArrayList<>();
        }
        //现有本地图片路径
        List<String> photoPaths = new ArrayList<>();
        //构建选中图片路径-文件对应表
        Map<String, AttachmentItem> map = new HashMap<>();

        //取出现有本地文件列表
        for (AttachmentItem item : getAttachment()) {
            // Only local type 1 photos whose path is not in selectedPaths can be removed; cloud
            // photos have no filePath and are never touched.
            if (item.type == 1 && !selectedPaths.contains(item.filePath) && !TextUtils.isEmpty(item.filePath)) {
                photoPaths.add(item.filePath);
                map.put(item.filePath, item);
            }
        }
        //构建文件数据
        ArrayList<AttachmentItem> fileItems = new ArrayList<>();
        //新增文件
        for (com.selroria.lbcommon.ui.photos.PhotoItem entity : mSelectedPhotos) {
            // A pick already present is kept and struck from photoPaths, so afterwards photoPaths
            // holds only current photos left unselected. Example: current a, b with picks b, c
            // adds c and removes a.
            if (!photoPaths.contains(entity.path)) {
                AttachmentItem pickedFile = new AttachmentItem();
                pickedFile.filePath = entity.path;
                pickedFile.url = entity.thumbPath;
                pickedFile.type = 1;
                pickedFile.name = FileUtil.getFileName(entity.path);
                pickedFile.size = FileUtil.getFileSize(entity.path);
                fileItems.add(pickedFile);
            } else {
                //存在时不干扰
                photoPaths.remove(entity.path);
            }
        }
        //移除选中列表中没被选的图片
        for (String path : photoPaths) {
            // map gives back the exact item for each leftover path.
            attachmentAdapter.g().remove(map.get(path));
        }
        //保存新增图片列表，更新界面
        attachmentAdapter.g().addAll(fileItems);
        // A single full refresh covers both the removals and the additions made at the end.
        attachmentAdapter.notifyDataSetChanged();

        refreshCount();
    }
}
