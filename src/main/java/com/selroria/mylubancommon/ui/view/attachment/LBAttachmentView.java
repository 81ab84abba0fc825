/*
 * A vertical attachment list built on LBPhotoView, with a header view for adding items and row
 * callbacks that are passed on to an OnOperateListener. openPhotoChooser and openFileChooser start
 * pickers with request codes 11 and 12, and handleActivityResult turns their results into
 * attachment items. For the preview round trip, getPhotoList flattens type 1 items and docType 8
 * documents into PhotoItems. reloadFromPreview then rebuilds those items from PreviewPhotoCache.
 * docInfoMap carries the document objects between the two calls, keyed by fileuuid.
 */
package com.selroria.mylubancommon.ui.view.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.selroria.lbcommon.ui.photos.ChoosePhotoActivity;
import com.selroria.lbcommon.ui.photos.ChoosePhotoConfiguration;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCache;
import com.selroria.lbcommon.ui.previewphoto.PhotoItem;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.mylubancommon.util.ProjDocUtils;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * description 附件控件
 */
public class LBAttachmentView extends LBPhotoView {

    /**
     * Optional; every callback checks it for null, so the view works without one.
     */
    private OnOperateListener operateListener;
    /**
     * Holds docType 8 document infos keyed by fileuuid while items are rebuilt after preview.
     * Documents the preview did not return stay here afterwards.
     */
    private Map<String, AddAttachBaseAdapter.BvDocInfo> docInfoMap = new HashMap<>();

    public LBAttachmentView(Context context) {
        this(context, null);
    }

    public LBAttachmentView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LBAttachmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnOperateListener(OnOperateListener onOperateListener) {
        this.operateListener = onOperateListener;
    }

    /**
     * HashMap.values() is a live view, so later changes to docInfoMap show up in the returned
     * collection.
     */
    public Collection<AddAttachBaseAdapter.BvDocInfo> getDocList() {
        return docInfoMap.values();
    }

    /**
     * The header view must be set up before setAdapter, so that the adapter is attached with it in
     * place.
     */
    @Override
    protected void initAdapter() {
        attachmentAdapter = new ImageAttachmentAdapter(R.layout.add_photo_recycle_item, new ArrayList<Attachments.AttachmentItem>(),
                new AttachmentAdapter.OnItemActionListener() {

                    // Positions are shifted down by one before they reach the listener, so adapter
                    // position 1 arrives as 0.
                    @Override
                    public void onItemClick(Attachments.AttachmentItem data, int position) {
                        if (null != operateListener) {
                            operateListener.onItemClick(data, position - 1);
                        }
                    }

                    @Override
                    public void onItemDelete(Attachments.AttachmentItem data, int position) {
                        if (null != operateListener) {
                            operateListener.onItemDelete(data, position - 1);
                        }
                    }

                    // The adapter's rename action is reported to the listener as onItemLongClick.
                    @Override
                    public void onItemRename(Attachments.AttachmentItem data, int position) {
                        if (null != operateListener) {
                            operateListener.onItemLongClick(data, position - 1);
                        }
                    }
                }, editable);
        // Vertical scrolling is turned off, so the list never scrolls by itself.
        setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false; // 禁止垂直滑动
            }
        });
        initHeaderView();
        // With no item animator, notifyDataSetChanged and the batch insert after preview redraw at
        // once, with no animation.
        setItemAnimator(null);
        setAdapter(attachmentAdapter);
    }

    @Override
    protected void initHeaderView() {
        super.initHeaderView();
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the limit before asking the listener to add, e.g. with maxNum 9 and 9
                // items only the toast shows.
                if (getAttachment().size() >= maxNum) {
                    Toast.makeText(context, String.format(Locale.CHINA, "最多只能选择%d份附件", maxNum), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (null != operateListener) {
                    operateListener.onAddClick();
                }
            }
        });
        // setOnClickListener makes a view clickable, so clickability has to be removed after it
        // for read-only views.
        if (!editable) {
            headerView.setClickable(false);
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees every result first; this class then handles only its own two request
        // codes, and only when an Intent came back.
        super.handleActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                // Request code 11 matches openPhotoChooser.
                case 11: { // 图片/视频选择
                    addSelectedMedia(data);
                    break;
                }
                // Request code 12 matches openFileChooser.
                case 12: { // 文件选择
                    addPickedFile(data);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Runs only on RESULT_OK. It first strips every type 1 item and every docType 8 item, keeping
     * those documents in docInfoMap. Then it rebuilds the items from the preview's pending photos.
     * Items of other types stay where they are.
     */
    @Override
    protected void reloadFromPreview(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            Iterator<Attachments.AttachmentItem> iterator = getAttachment().iterator();
            // The map is refilled from scratch on each reload, so entries from an earlier preview
            // cannot match.
            docInfoMap.clear();
            while (iterator.hasNext()){
                Attachments.AttachmentItem item = iterator.next();
                if (item.type == 1){
                    iterator.remove();
                }else if(item.type == 2 ){
                    if (((AddAttachBaseAdapter.BvDocInfo) item.data).docType == 8){
                        docInfoMap.put(((AddAttachBaseAdapter.BvDocInfo) item.data).fileuuid,(AddAttachBaseAdapter.BvDocInfo)item.data);
                        iterator.remove();
                    }
                }
            }
            // Refreshes the adapter right after the removals, before the batch insert below.
            attachmentAdapter.notifyDataSetChanged();
            List<Attachments.AttachmentItem> insert = new ArrayList<>();
            for (PhotoItem item : PreviewPhotoCache.getInstance().getPendingPhotos()){
                Attachments.AttachmentItem attachmentItem = new Attachments.AttachmentItem();
                // mediaType 2 is what getPhotoList gives items that carry no data object. They
                // become local type 1 files again, with size read from disk and the name falling
                // back to the file name.
                if (item.mediaType == 2){
                    attachmentItem.filePath = item.url;
                    attachmentItem.url = item.url;
                    attachmentItem.type = 1;
                    attachmentItem.name = TextUtils.isEmpty(item.title) ? FileUtil.getFileName(item.url) : item.title;
                    attachmentItem.size = FileUtil.getFileSize(item.url);
                    attachmentItem.data = null;
                }else {
                    // getPhotoList gives a document its fileuuid as url, so a match here means a
                    // document came back. Removing it from the map keeps it from matching twice.
                    if (docInfoMap.containsKey(item.url)){
                        attachmentItem.filePath = null;
                        attachmentItem.url = null;
                        attachmentItem.type = 2;
                        attachmentItem.name = item.title;
                        // getPhotoList stores item.size in the photo item, and it is read back here.
                        attachmentItem.size = item.size;
                        attachmentItem.data = docInfoMap.get(item.url);
                        docInfoMap.remove(item.url);
                    }else {
                        attachmentItem.filePath = null;
                        attachmentItem.url = null;
                        attachmentItem.type = 1;
                        attachmentItem.name = item.title;
                        attachmentItem.size = item.size;
                        attachmentItem.data = Pair.create(item.url, item.thumbnailUrl);
                    }
                }
                insert.add(attachmentItem);
            }
            // The rebuilt items go in at index 0 in pending-photo order, ahead of the kept items.
            insertAttachments(0,insert);

        }
    }

    /**
     * Produces the list that reloadFromPreview rebuilds from. Type 1 items map by data kind: a
     * Pair or String gives mediaType 1, and no data gives mediaType 2 using filePath and url. Only
     * docType 8 documents among type 2 items are included.
     */
    @Override
    protected List<PhotoItem> getPhotoList() {
        List<PhotoItem> mediaList = new ArrayList<>();
        for (Attachments.AttachmentItem item : getAttachment()) {
            PhotoItem photoItem = new PhotoItem();
            if (item.type == 1){
                if (item.data instanceof Pair) {
                    photoItem.url = (String) ((Pair) item.data).first;
                    photoItem.thumbnailUrl = (String) ((Pair) item.data).second;
                    photoItem.mediaType = 1;
                    photoItem.title = item.name;
                    photoItem.size = item.size;
                } else if (item.data instanceof String) {
                    photoItem.url = (String) item.data;
                    photoItem.thumbnailUrl = (String) item.data;
                    photoItem.mediaType = 1;
                    photoItem.title = item.name;
                    photoItem.size = item.size;
                } else {
                    photoItem.url = item.filePath;
                    photoItem.thumbnailUrl = item.url;
                    photoItem.mediaType = 2;
                    photoItem.title = item.name;
                    photoItem.size = item.size;
                }
                mediaList.add(photoItem);
            }else if (item.type == 2){
                if (((AddAttachBaseAdapter.BvDocInfo) item.data).docType == 8){
                    // fileuuid serves as both url and thumbnail, and reloadFromPreview uses it as
                    // the key to find the document again.
                    photoItem.url = ((AddAttachBaseAdapter.BvDocInfo) item.data).fileuuid;
                    photoItem.thumbnailUrl = ((AddAttachBaseAdapter.BvDocInfo) item.data).fileuuid;
                    photoItem.mediaType = 1;
                    photoItem.title = item.name;
                    photoItem.size = item.size;
                    mediaList.add(photoItem);
                }
            }
        }
        return mediaList;
    }

    public void openPhotoChooser() {
        // Both limits are derived from the current count, e.g. maxNum 9 with 3 items gives 3 and
        // 6.
        final ChoosePhotoConfiguration config = new ChoosePhotoConfiguration.Builder()
                .setMaxSelectable(getAttachment().size()).setQuality(maxNum - getAttachment().size())
                .setMediaType(ChoosePhotoConfiguration.MediaType2.VIDEO)
                .build();
        // The chooser opens only when the context is an LbBaseActivity; otherwise the call does
        // nothing.
        if (context instanceof LbBaseActivity) {
            ChoosePhotoActivity.start((LbBaseActivity) context, config, 11);
        }
    }


    public void openFileChooser() {
        // Asks for any MIME type, limited to openable, local content, with the result returning
        // under request code 12.
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        if (context instanceof LbBaseActivity) {
            ((LbBaseActivity) context).startActivityForResult(intent, 12);
        }
    }

    /**
     * Reads the list from the "select_media" bundle under "select_media_data". Every chosen item
     * becomes a type 4 attachment with its thumbnail path as url, and all of them are added in one
     * batch. An empty or missing list adds nothing.
     */
    private void addSelectedMedia(Intent data) {
        Bundle resultBundle = data.getBundleExtra("select_media");
        List<com.selroria.lbcommon.ui.photos.PhotoItem> list = (List<com.selroria.lbcommon.ui.photos.PhotoItem>) resultBundle
                .get("select_media_data");
        if (list != null && !list.isEmpty()) {
            List<Attachments.AttachmentItem> attachmentList = new ArrayList<>();
            for (com.selroria.lbcommon.ui.photos.PhotoItem mediaItem : list) {
                Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                item.filePath = mediaItem.path;
                item.url = mediaItem.thumbPath;
                item.type = 4;
                item.name = FileUtil.getFileName(mediaItem.path);
                item.size = mediaItem.size;
                attachmentList.add(item);
            }
            addAttachments(attachmentList);
        }
    }

    /**
     * Resolves the Uri to a file path. A missing, absent or zero-byte file gets the invalid-file
     * toast, and a too-large file gets the size toast.
     */
    private void addPickedFile(Intent data) {
        Uri uri = data.getData();
        if (uri != null && context instanceof LbBaseActivity) {
            String path = AppHelper.getPathFromUri((LbBaseActivity) context, uri);
            if (path != null && FileUtil.fileExists(path) && FileUtil.getFileSize(path) > 0) {
                // The limit is 200 * 1024 * 1024 = 209,715,200 bytes.
                if (FileUtil.getFileSize(path) <= 200 * 1024 * 1024) {
                    // endsWith is case-sensitive, so a name ending in ".JPG" falls through to the
                    // generic type 5 branch.
                    if (path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".jpeg")) {
                        Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                        item.filePath = path;
                        item.url = path;
                        item.type = 1;
                        item.name = FileUtil.getFileName(path);
                        item.size = FileUtil.getFileSize(path);
                        addAttachment(item);
                    } else if (path.endsWith(".mp4")) {
                        // Makes a MINI_KIND frame for the video and writes it as a PNG under a
                        // random UUID name in the image cache. That file becomes the item's url.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                        File file = new File(StorageHelper.getImageCachePath() + File.separator + UUID.randomUUID
                                () + ".png");
                        try {
                            FileOutputStream fos = new FileOutputStream(file);
                            try {
                                // PNG is lossless, so Bitmap.compress ignores the quality value
                                // 50.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
                                fos.flush();
                            } finally {
                                // The finally block closes the stream even if compress or flush
                                // throws. Any exception skips adding the item and is only printed.
                                fos.close();
                            }

                            Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                            item.filePath = path;
                            item.url = file.getAbsolutePath();
                            item.type = 4;
                            item.name = FileUtil.getFileName(path);
                            item.size = FileUtil.getFileSize(path);
                            addAttachment(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any other file becomes type 5 with no url.
                        Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                        item.filePath = path;
                        item.type = 5;
                        item.name = FileUtil.getFileName(path);
                        item.size = FileUtil.getFileSize(path);
                        addAttachment(item);
                    }
                } else {
                    Toast.makeText(context, "最大只支持200M文件", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "无效文件！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opening is handed to ProjDocUtils, and a false result shows a failure toast.
     */
    public void openFile(String path) {
        if (!ProjDocUtils.openFile(path, context)) {
            Toast.makeText(context, "文件打开失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The add header's click, item clicks, deletions and renames are delivered here, with item
     * positions already shifted down by one.
     */
    public interface OnOperateListener {
        void onItemClick(Attachments.AttachmentItem data, int position);

        void onItemDelete(Attachments.AttachmentItem data, int position);

        void onItemLongClick(Attachments.AttachmentItem data, int position);

        void onAddClick();
    }
}
