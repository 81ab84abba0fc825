/*
 * Shows a list of photo attachments as a non-scrolling RecyclerView, with an optional header row
 * holding a title, a count and an add button. The header adds photos from the camera (request 1),
 * from the photo chooser (request 2) or through a source dialog, and the host activity must pass
 * its results to handleActivityResult, which turns them into attachment items. Tapping an item
 * opens an edit preview (request 20) or a read-only web preview, handing the current list over
 * through PreviewPhotoCache and reading its pending list back afterwards. selectedPaths records
 * camera shots so that album results only add or remove album picks, and each list change is
 * followed by refreshCount.
 */
package com.selroria.mylubancommon.ui.view.attachment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.lbcommon.ui.photos.ChoosePhotoActivity;
import com.selroria.lbcommon.ui.photos.ChoosePhotoConfiguration;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCache;
import com.selroria.lbcommon.ui.previewphoto.PhotoItem;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.PreviewPhotoActivity;
import com.selroria.mylubancommon.ui.activity.PreviewPhotoEditActivity;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeMenuRecyclerView;
import com.selroria.mylubancommon.util.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class LBPhotoView extends SwipeMenuRecyclerView {

    /**
     * Fallback dialog array, also used as the default when the layout sets no arrayId attribute.
     */
    protected static final int defaultArrayId = R.array.choose_photo;
    protected AttachmentAdapter attachmentAdapter;
    /**
     * Picks the add behaviour in the header click: choose_album_photo opens the album directly,
     * take_photo opens the camera, and any other array shows the source dialog.
     */
    protected int arrayId = defaultArrayId;
    protected Context context;
    /**
     * Path of the photo the camera is writing to, set before the camera opens and read back in
     * handleTakePhotoResult, since that result uses this field rather than the intent.
     */
    public String currentPhotoPath;
    protected TextView titleView;
    protected TextView secondaryTitleView;
    protected TextView limitView;
    /**
     * Upper bound checked only when the header is clicked and shown in the "(n/max)" label; the
     * add methods do not check it.
     */
    protected int maxNum = 30;

    protected String title;
    protected String secondaryTitle;
    protected boolean supportRename;
    /**
     * When true the header is the adapter's first row, so every adapter position passed to the
     * item callbacks is one higher than the attachment index and is decremented before use.
     */
    protected boolean showHeadView;
    protected int addImageRes;
    /**
     * When false the header hides the count and add button and stops taking clicks, and item taps
     * open the read-only web preview instead of the editor.
     */
    protected boolean editable;
    //拍照添加的图片路径
    protected List<String> selectedPaths = new ArrayList<>();
    protected OnAddClickListener addClickListener;
    protected ImageView addImageView;
    protected View headerView;
    protected ItemOperateListener itemOperateListener;

    public LBPhotoView(Context context) {
        this(context, null);
    }

    /**
     * Every attribute is read before initAdapter runs, because the adapter layout, the header and
     * the click handling all depend on supportRename, showHeadView and editable; unset attributes
     * default to choose_photo, 30, true, true, the selector drawable and true.
     */
    public LBPhotoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.LBPhotoView);
        arrayId = arr.getResourceId(R.styleable.LBPhotoView_arrayId, R.array.choose_photo);
        maxNum = arr.getInt(R.styleable.LBPhotoView_maxNum, 30);

        title = arr.getString(R.styleable.LBPhotoView_title);
        secondaryTitle = arr.getString(R.styleable.LBPhotoView_secondaryTitle);
        supportRename = arr.getBoolean(R.styleable.LBPhotoView_supportRename, true);
        showHeadView = arr.getBoolean(R.styleable.LBPhotoView_isShowHeadView, true);
        addImageRes = arr.getResourceId(R.styleable.LBPhotoView_addImgRes, R.drawable.iv_choose_photo_selector);
        editable = arr.getBoolean(R.styleable.LBPhotoView_editable, true);
        // The TypedArray must be recycled once all values are copied out; no attribute can be read
        // after this.
        arr.recycle();

        initAdapter();
    }

    public LBPhotoView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Shows the same item array as the source dialog but lets the caller decide what each index
     * does; with a null listener the taps do nothing.
     */
    public void showItemsDialog(final DialogItemClickListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setItems(arrayId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDialogItemClick(dialog, which);
                        }
                    }
                })
                .show();

        //只需要点击对话框外部即可dismiss
        dialog.setCanceledOnTouchOutside(true);
    }

    /**********************
     * 显示选择图片来源的Dialog
     **********************/
    public void showPhotoSourceDialog() {
        // Index 0 opens the camera and index 1 the album, so the array must list those two sources
        // in that order; any further entries do nothing.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setItems(arrayId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                takePhoto();
                                break;
                            case 1:
                                pickFromAlbum();
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
        dialog.setCanceledOnTouchOutside(true);
    }

    public void setOnAddClickListener(OnAddClickListener l) {
        this.addClickListener = l;
    }

    public void setOnItemOperateListener(ItemOperateListener l) {
        this.itemOperateListener = l;
    }

    protected void initAdapter() {
        // The row layout is fixed here by supportRename, so changing that flag after construction
        // has no effect on the rows.
        attachmentAdapter = new AttachmentAdapter(supportRename ? R.layout.add_photo_recycle_item
                : R.layout.add_photo_only_delete_recycler_item, new ArrayList<Attachments.AttachmentItem>(), new AttachmentAdapter.OnItemActionListener() {

            @Override
            public void onItemClick(Attachments.AttachmentItem item, int position) {
                if (showHeadView) {
                    // Turns the adapter position into an attachment index; with the header shown,
                    // a tap on adapter position 3 refers to attachment 2.
                    position--;
                }

                // Only type 1 items (photos) open a preview; other types still reach the listener
                // below.
                switch (item.type) {
                    case 1:
                        if(editable) {
                            editPhoto(position);
                        }else {
                            previewWebPhoto(position);
                        }
                        break;
                    default:
                        break;

                }

                if (itemOperateListener != null) {
                    itemOperateListener.onItemClick(item, position);
                }
            }

            @Override
            public void onItemDelete(Attachments.AttachmentItem item, int position) {
                if (showHeadView) {
                    position--;
                }

                // The item is removed by its corrected index, which throws
                // IndexOutOfBoundsException if the index falls outside the attachment list.
                removeAttachment(position);

                // A deleted camera shot is dropped from selectedPaths so the list of camera paths
                // matches what is still shown.
                if (selectedPaths.contains(item.filePath)) {
                    selectedPaths.remove(item.filePath);
                }

                if (itemOperateListener != null) {
                    itemOperateListener.onItemDelete(item, position);
                }
            }

            @Override
            public void onItemRename(Attachments.AttachmentItem item, int position) {
                if (showHeadView) {
                    position--;
                }
                if (itemOperateListener != null) {
                    // A rename action from the row is reported to the listener as onItemLongClick.
                    itemOperateListener.onItemLongClick(item, position);
                }
            }
        },editable);

        // The layout manager refuses vertical scrolling, so the list itself never scrolls.
        setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        // The header must be built after the adapter exists and before setAdapter, because it is
        // handed to the adapter and refreshCount reads the adapter's list.
        initHeaderView();

        // With no item animator, inserts, removals and full reloads redraw at once.
        setItemAnimator(null);

        setAdapter(attachmentAdapter);
    }

    /**
     * Does nothing when the adapter is null, which cannot happen after construction since
     * initAdapter always creates it.
     */
    public void setAttachmentInfoList(List<Attachments.AttachmentItem> attachmentInfoList) {
        if (attachmentAdapter != null) {
            attachmentAdapter.a(attachmentInfoList);
        }
    }

    /**
     * Falls back to a fresh empty list, so callers never receive null.
     */
    public List<Attachments.AttachmentItem> getAttachmentInfoList() {
        return attachmentAdapter == null ? new ArrayList<Attachments.AttachmentItem>()
                : attachmentAdapter.g();
    }
    /***
     * 拍照
     */
    public void takePhoto() {
        // A random UUID file name under the image cache directory keeps each shot from overwriting
        // an earlier one.
        currentPhotoPath = StorageHelper.getImageCachePath() + File.separator + UUID.randomUUID().toString() + ".png";
        AppHelper.openCamera(context, currentPhotoPath, 1);
    }

    /**********************
     * 从相册里选择
     **********************/
    public void pickFromAlbum() {
        // Both limits are derived from the current attachment count; with 4 attachments and maxNum
        // 30 the builder gets 4 and 26.
        ChoosePhotoConfiguration choosePhotoConfiguration = new ChoosePhotoConfiguration.Builder()
                .setMaxSelectable(getAttachment().size())
                .setQuality(maxNum - getAttachment().size())
                .setPreviewClass(PreviewPhotoEditActivity.class)
                .build();
        if (context instanceof LbBaseActivity) {
            // The current photos are put into the cache's pending list before the chooser opens,
            // so it starts from what is already shown.
            PreviewPhotoCache.getInstance().setPendingPhotos(getPhotoList());
            ChoosePhotoActivity.start((LbBaseActivity) context, choosePhotoConfiguration, 2);
        }
    }
    /**********************
     * 编辑已选择的图片
     **********************/
    public void editPhoto(int position) {
        // Expects an attachment index, not an adapter position; the item click handler corrects
        // for the header first.
        Intent intent = new Intent(context, PreviewPhotoEditActivity.class);
        List<PhotoItem> photoItemList = getPhotoList();
        PreviewPhotoCache.getInstance().setPreviewPhotos(photoItemList);
        // The same list fills both cache slots; reloadFromPreview later rebuilds the photos from
        // the pending slot after the editor returns.
        PreviewPhotoCache.getInstance().setPendingPhotos(photoItemList);
        intent.putExtra("photo_position", position);
        intent.putExtra("PreviewPhotoEditActivity.isAlbum", false);//预览图片而不是相册
        // The editor only opens when the view sits in an LbBaseActivity, and that activity must
        // send request 20 back to handleActivityResult.
        if(context instanceof LbBaseActivity)
            ((LbBaseActivity)context).startActivityForResult(intent,20);
    }

    protected void initHeaderView() {
        if (showHeadView) {
            // Inflated with no parent, so the header row gets its layout params from the adapter
            // when it is attached.
            headerView = LayoutInflater.from(context)
                    .inflate(R.layout.header_lb_photo_view, null);

            titleView = (TextView) headerView.findViewById(R.id.tv_title);
            secondaryTitleView = (TextView) headerView.findViewById(R.id.tv_secondary_title);
            limitView = (TextView) headerView.findViewById(R.id.tv_limit);
            addImageView = (ImageView) headerView.findViewById(R.id.iv_add);

            // Title falls back to the word for "picture" when the attribute is empty, and the
            // secondary title to an empty string.
            titleView.setText(!TextUtils.isEmpty(title) ? title : "图片");
            secondaryTitleView.setText(!TextUtils.isEmpty(secondaryTitle) ? secondaryTitle : "");
            refreshCount();
            addImageView.setImageResource(addImageRes);

            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The limit is checked against the current count; with 30 attachments and
                    // maxNum 30 the click only shows a toast and the add listener is not called.
                    if (getAttachment().size() >= maxNum) {
                        Toast.makeText(context, String.format(Locale.CHINA, "最多只能选择%d份附件", maxNum), Toast.LENGTH_SHORT).show();
                    } else {
                        if(arrayId == R.array.choose_album_photo)
                            pickFromAlbum();
                        else if(arrayId == R.array.take_photo){
                            takePhoto();
                        }else{
                            showPhotoSourceDialog();
                        }
                        // The add listener runs after the add action has started, and only when
                        // the limit was not reached.
                        if (addClickListener != null) {
                            addClickListener.onAddClick();
                        }
                    }
                }
            });

            // Hands the header to the adapter, which is why item positions are offset by one while
            // showHeadView is true.
            attachmentAdapter.b(headerView);

            // Hiding the add controls happens after the click listener is set, so
            // setClickable(false) keeps that listener from firing.
            if(!editable){
                limitView.setVisibility(GONE);
                addImageView.setVisibility(GONE);
                headerView.setClickable(false);
            }

        }
    }

    /***
     * 刷新计数
     */
    protected void refreshCount() {
        // Without a header limitView was never looked up, so this guard keeps refreshCount usable
        // in every mode; with 3 items and maxNum 30 the label reads "(3/30)".
        if (showHeadView) {
            limitView.setText(String.format(Locale.CHINA, "(%d/%d)", attachmentAdapter.g().size(), maxNum));
        }
    }

    /***
     * 处理 activity拍照结果
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and preview results go on even with no intent, since both read from this view or
        // the cache; the album result needs the intent because it reads the selection from it.
        if ((data != null || requestCode == 1) || requestCode == 20) {
            switch (requestCode) {
                case 1:
                    handleTakePhotoResult();
                    break;
                case 2:
                    handleAlbumResult(data);
                    break;
                //预览编辑图片的结果
                case 20:
                    reloadFromPreview(resultCode);
                    break;
                default:
                    break;
            }
        }
    }

    /***
     * 处理拍摄照片后的结果
     */
    protected void handleTakePhotoResult() {
        // The compressed path replaces the original; if compression yields null, nothing is added.
        currentPhotoPath = AppHelper.compressImage(currentPhotoPath);
        if (currentPhotoPath != null) {
            if (!(new File(currentPhotoPath)).exists()) {
                return;
            }
            Attachments.AttachmentItem item = new Attachments.AttachmentItem();
            item.filePath = currentPhotoPath;
            item.url = currentPhotoPath;
            item.type = 1;
            item.name = FileUtil.getFileName(item.filePath);
            item.size = FileUtil.getFileSize(item.filePath);
            addAttachment(item);
            // Recording the path marks it as a camera shot, so a later album result will not
            // remove it.
            if (!selectedPaths.contains(currentPhotoPath)) {
                selectedPaths.add(currentPhotoPath);
            }
        }
        currentPhotoPath = null;
    }

    /**********************
     * 处理从相册选择的结果
     **********************/
    protected void handleAlbumResult(Intent data) {
        // If the intent has no "select_media" bundle the list is left unchanged.
        Bundle bundle = data.getBundleExtra("select_media");
        if (bundle != null) {
            List<com.selroria.lbcommon.ui.photos.PhotoItem> photoItems = (List<com.selroria.lbcommon.ui.photos.PhotoItem>) bundle.get("select_media_data");
            if (photoItems == null) {
                photoItems = new ArrayList<>();
            }
            List<String> needDeleteImages = new ArrayList<>();
            Map<String, Attachments.AttachmentItem> imageMap = new HashMap<>();
            // Collects the local photos that did not come from the camera, keyed by path, as the
            // candidates for removal.
            for (Attachments.AttachmentItem item : getAttachment()) {
                if (item.type == 1 && !TextUtils.isEmpty(item.filePath) && !selectedPaths.contains(item.filePath)) {
                    needDeleteImages.add(item.filePath);
                    imageMap.put(item.filePath, item);
                }
            }
            List<Attachments.AttachmentItem> addImages = new ArrayList<>();
            for (com.selroria.lbcommon.ui.photos.PhotoItem photoItem : photoItems) {
                // Photos already shown are taken off the removal list, and only new paths become
                // items; for shown picks P and Q and a result of Q and R, P is removed, Q kept and
                // R appended.
                if (!needDeleteImages.contains(photoItem.path)) {
                    Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                    item.filePath = photoItem.path;
                    item.url = photoItem.thumbPath;
                    item.type = 1;
                    item.name = FileUtil.getFileName(photoItem.path);
                    item.size = FileUtil.getFileSize(photoItem.path);
                    addImages.add(item);
                } else {
                    needDeleteImages.remove(photoItem.path);
                }
            }
            for (String selectedPath : needDeleteImages) {
                // The map gives back the exact item object for each path, so the list removes that
                // item.
                attachmentAdapter.g().remove(imageMap.get(selectedPath));
            }
            attachmentAdapter.g().addAll(addImages);
            // The list is edited directly rather than through the add and remove methods, so a
            // full refresh and a count update are needed here.
            attachmentAdapter.notifyDataSetChanged();
            refreshCount();
        }
    }

    /**********************
     * 从预览界面更新图片数据
     **********************/
    protected void reloadFromPreview(int resultCode) {
        // A cancelled or failed edit leaves the list as it was.
        if (resultCode == Activity.RESULT_OK) {
            // Every photo item is removed first, and the photos are then rebuilt from the pending
            // list that the editor left in the cache.
            Iterator<Attachments.AttachmentItem> itItem = getAttachment().iterator();
            while (itItem.hasNext()) {
                if (itItem.next().type == 1) {
                    itItem.remove();
                }
            }
            List<String> keptPaths = new ArrayList<>();
            // After the removal only non-photo items remain, so this path list stops pending
            // photos from duplicating one of those items.
            for (Attachments.AttachmentItem kept : getAttachment()) {
                keptPaths.add(kept.filePath);
            }
            List<Attachments.AttachmentItem> needInsertedImages = new ArrayList<>();
            for (PhotoItem photoItem : PreviewPhotoCache.getInstance().getPendingPhotos()) {
                if (keptPaths.contains(photoItem.url)) {
                    continue;
                }
                Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                item.filePath = photoItem.url;
                item.url = photoItem.url;
                item.type = 1;
                // An edited title from the preview replaces the file name when it is non-empty.
                item.name = TextUtils.isEmpty(photoItem.title) ? FileUtil.getFileName(photoItem.url) : photoItem.title;
                item.size = FileUtil.getFileSize(photoItem.url);
                needInsertedImages.add(item);
            }
            // Rebuilt photos go to the front of the list, ahead of the remaining non-photo items.
            insertAttachments(0, needInsertedImages);
        }
    }

    public void addAttachment(Attachments.AttachmentItem item) {
        // A null item is ignored, and the count label is updated after the add.
        if (item != null) {
            attachmentAdapter.a(item);
            refreshCount();
        }
    }

    public void addAttachments(List<Attachments.AttachmentItem> items) {
        if (items != null) {
            attachmentAdapter.b(items);
            refreshCount();
        }
    }


    /**********************
     * 添加项目
     **********************/

    public void insertAttachments(int index, List<Attachments.AttachmentItem> items) {
        // Index may equal the list size, which appends; only index below 0 or above the size
        // throws.
        if (index > attachmentAdapter.g().size() || index < 0) {
            throw new IndexOutOfBoundsException("请设置正确的index : size = " + attachmentAdapter.g().size() + " , index = " + index);
        }
        if (items != null) {
            attachmentAdapter.a(index, items);
            refreshCount();
        }
    }

    public void removeAttachment(int index) {
        // Unlike insert, index must point at an existing item, so an index equal to the size
        // throws.
        if (index >= attachmentAdapter.g().size() || index < 0) {
            throw new IndexOutOfBoundsException("请设置正确的index : size = " + attachmentAdapter.g().size() + " , index = " + index);
        }
        attachmentAdapter.b(index);
        refreshCount();
    }

    /**
     * Unlike setAttachmentInfoList, this also refreshes the count label.
     */
    public void replaceAttachments(List<Attachments.AttachmentItem> items) {
        attachmentAdapter.a(items);
        refreshCount();
    }

    /**
     * Returns the adapter's own list object; several methods here edit it in place and then
     * refresh the adapter.
     */
    public List<Attachments.AttachmentItem> getAttachment() {
        return attachmentAdapter.g();
    }
    public int getMaxNum(){
        return maxNum;
    }

    @Override
    public AttachmentAdapter getAdapter() {
        return attachmentAdapter;
    }

    public interface OnAddClickListener {
        void onAddClick();
    }

    /**
     * Positions passed to these callbacks have already been corrected for the header row.
     */
    public interface ItemOperateListener {
        void onItemClick(Attachments.AttachmentItem item, int position);

        void onItemLongClick(Attachments.AttachmentItem item, int position);

        void onItemDelete(Attachments.AttachmentItem item, int position);
    }

    public interface DialogItemClickListener {
        void onDialogItemClick(DialogInterface dialog, int which);
    }

    /***
     * 直接转换为照片列表
     */
    protected List<PhotoItem> getPhotoList() {
        // Local preview list, one entry per attachment in order, so an attachment index is also a
        // valid position in this list; url is the file path and the thumbnail is the item's url.
        List<PhotoItem> items = new ArrayList<PhotoItem>();
        for (Attachments.AttachmentItem item : getAttachment()) {
            PhotoItem item1 = new PhotoItem();
            item1.url = item.filePath;
            item1.thumbnailUrl = item.url;
            item1.mediaType = 2;
            item1.title = item.name;
            // mediaType 2 marks local photos here, and 1 marks web photos in getWebPhotoList.
            item1.size = item.size;
            items.add(item1);
        }
        return items;
    }

    /**********************
     * 预览全部网络图片
     **********************/
    protected List<PhotoItem> getWebPhotoList() {
        List<PhotoItem> items = new ArrayList<>();
        // Only attachments whose data is a Pair (full URL first, thumbnail second) or a String
        // (used for both) are kept; the rest are skipped, so indexes can differ from the
        // attachment list.
        for (Attachments.AttachmentItem item : getAttachment()) {
            PhotoItem item1 = new PhotoItem();
            if(item.data instanceof Pair) {
                item1.url = (String) ((Pair) item.data).first;
                item1.thumbnailUrl = (String) ((Pair) item.data).second;
            }else if(item.data instanceof String) {
                item1.url = ((String) item.data);
                item1.thumbnailUrl = ((String) item.data);
            }else {
                continue;
            }
            item1.mediaType = 1;
            item1.title = item.name;
            item1.size = item.size;
            items.add(item1);
        }
        return items;
    }

    /**********************
     * 网络图片预览
     **********************/
    public void previewWebPhoto(int position) {
        List<PhotoItem> items = getWebPhotoList();
        // An empty web list opens nothing.
        if (items != null && !items.isEmpty()) {
            Intent intent = new Intent(context, PreviewPhotoActivity.class);
            PreviewPhotoCache.getInstance().setPreviewPhotos(items);
            // The tapped attachment index is turned into its place in the filtered list before it
            // is passed on.
            position = findPhotoIndex(items,position);
            intent.putExtra("photo_position", position);
            context.startActivity(intent);
        }
    }
    /**********************
     * 网络图片列表跳过了没有数据的项目，所以需要转换成该列表中对应的位置
     **********************/
    private int findPhotoIndex(List<PhotoItem> webPhotoLists, int index) {
        // Counts web list entries until one matches the tapped attachment's URL; for attachments
        // [A with a String, B with null data, C with a Pair] and index 2, the list is [A, C] and
        // the result is 1.
        int firstIndex = 0;
        Attachments.AttachmentItem ref = getAttachment().get(index);
        for (PhotoItem item : webPhotoLists) {
            // The match compares the URL only, so if nothing matches the loop runs to the end and
            // the result equals the list size.
            if((ref.data instanceof Pair && item.url.equals(((Pair)ref.data).first)) ||
                    ref.data instanceof String && item.url.equals(ref.data)){
                break;
            }
            firstIndex++;
        }
        return firstIndex;
    }
}
