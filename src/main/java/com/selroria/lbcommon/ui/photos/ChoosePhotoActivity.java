/*
 * Lets the user pick photos or videos from the device media store and returns the picks as the
 * activity result. start passes a ChoosePhotoConfiguration in the intent, and initData reads it
 * and starts a cursor loader. onLoadFinished turns the cursor rows into mediaItems and
 * per-directory PhotoFolder groups, which feed the grid adapter and the folder popup. Grid
 * callbacks toggle items in selectedItems against remainingCount, and updateConfirmText shows the
 * counts on the confirm button. Photo previews run in a separate activity that shares the
 * selection through PreviewPhotoCache, and missing video thumbnails are made on background threads
 * that post back through ActivityHandler.
 */
package com.selroria.lbcommon.ui.photos;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.lbcommon.R;
import com.selroria.lbcommon.manager.NavigationRouter;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCache;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mobileui.activity.LbBaseActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own loader callback, grid action listener and folder select listener, so loader
 * results, item taps and folder picks all land on the methods below and share the same lists and
 * counters.
 */
public class ChoosePhotoActivity extends LbBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, PhotoGridAdapter
        .OnPhotoActionListener, FolderPopup.FolderSelectListener {

    private TopBar topBar;

    private GridView gridView;

    private ChoosePhotoConfiguration configuration;

    /**
     * How many more items may still be picked; starts at configuration.quality, drops by one on
     * each pick, rises by one on each deselect, and is recomputed by restoreSelection.
     */
    private int remainingCount = 0;
    /**
     * Stays -1 until the first restoreSelection sets it once; later reloads keep that first value.
     */
    private int baseCount = -1; // 分两次选择时累的基础值，单次选择时无用
    /**
     * Set once in initData as maxSelectable plus quality.
     */
    private int totalCount; // 可选取的总个数（可以是分次选取的累加值）
    /**
     * Folders shown in the popup, rebuilt on each load; when any media exists, index 0 is the
     * all-media folder.
     */
    private List<PhotoFolder> directories = new ArrayList<>();
    private FolderPopup directoryPopup;
    private PhotoGridAdapter photoAdapter;
    /**
     * Items currently shown in the grid: the whole query result after a load, or one folder's
     * items after a folder is picked; grid positions and thumbnail positions index into this list.
     */
    private List<PhotoItem> mediaItems = new ArrayList<>();
    /**
     * Picked items in the order they were picked; finishWithSelection hands them back as an
     * ArrayList.
     */
    public List<PhotoItem> selectedItems = new LinkedList<>();
    private ImageView arrowIcon;

    private RelativeLayout bottomLayout;
    private int screenHeight;

    private TextView confirmButton;

    /**
     * Created in loadVideos only when some thumbnails are missing, so it stays null while picking
     * photos.
     */
    private ActivityHandler handler;

    /**
     * Holds the activity weakly so queued thumbnail messages don't keep a finished activity alive;
     * a message that arrives after the activity is collected is dropped.
     */
    private static class ActivityHandler extends Handler {

        private WeakReference<ChoosePhotoActivity> activityRef;

        ActivityHandler(ChoosePhotoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            ChoosePhotoActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // Message 101 comes from ThumbnailThread, with obj holding the grid position
                    // as text and the thumbnail path.
                    case 101: {
                        String[] thumbInfo = (String[]) msg.obj;
                        if (thumbInfo == null || thumbInfo.length != 2) {
                            break;
                        }
                        int postion = 0;
                        try {
                            // A position that fails to parse is logged, and position 0 is used
                            // instead.
                            postion = Integer.parseInt(thumbInfo[0]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        activity.photoAdapter.loadThumbnail(activity.gridView, postion, thumbInfo[1]);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void bindView() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.bindView();
        // From Lollipop on, the status bar is made translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_choose_photo);
        gridView = (GridView) findViewById(R.id.id_gridView);
        arrowIcon = (ImageView) findViewById(R.id.pop_arrow);
        // The arrow and the bottom bar take their look from the current PhotoTheme; the arrow
        // switches between up and down icons as the folder popup opens and closes.
        arrowIcon.setImageResource(PhotoTheme.getTheme().arrowUpIcon);
        bottomLayout = (RelativeLayout) this.findViewById(R.id.id_bottom_ly);
        bottomLayout.setBackgroundColor(PhotoTheme.getTheme().accentColor);
        topBar = (TopBar) this.findViewById(R.id.topbar_photo);
        confirmButton = (TextView) this.findViewById(R.id.tv_confirm_choose);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 is the preview activity started by onPositionClick.
            case 1: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // Preview confirmed: the selection becomes the preview's pending list,
                        // reusing the loaded PhotoItem with the same path where one exists so its
                        // size and name are kept, and the picker then finishes right away.
                        List<String> pendingUrls = new ArrayList<>();
                        for (com.selroria.lbcommon.ui.previewphoto.PhotoItem item : PreviewPhotoCache.getInstance().getPendingPhotos()) {
                            pendingUrls.add(item.url);
                        }
                        Map<String, PhotoItem> existingItems = new HashMap<>();
                        for (PhotoItem item : mediaItems) {
                            existingItems.put(item.path, item);
                        }
                        selectedItems.clear();
                        for (String url : pendingUrls) {
                            if (existingItems.containsKey(url)) {
                                selectedItems.add(existingItems.get(url));
                            } else {
                                // Paths that aren't in the current mediaItems, for example because
                                // a folder filter hides them, get a bare image item with size 0
                                // and an empty name.
                                selectedItems.add(new PhotoItem(PhotoItem.MediaType2.Image, url, 0, ""));
                            }
                        }
                        finishWithSelection();
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        // Preview backed out: reloading reruns onLoadFinished, whose
                        // restoreSelection picks up the selection the preview left in
                        // PreviewPhotoCache and recounts remainingCount.
                        getLoaderManager().restartLoader(0, null, this);
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // PreviewPhotoCache is shared with the preview activity, so it is released only when the
        // picker itself goes away; queued thumbnail messages are dropped at the same time.
        PreviewPhotoCache.release();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        // initData must come first because initTopBar and updateConfirmText read the configuration
        // and the counts it sets up; every step here uses views looked up in bindView.
        initData();
        initTopBar();
        bindListeners();
        updateConfirmText();
    }

    private void initTopBar() {
        ((TextView) this.findViewById(R.id.id_choose_dir)).setText(configuration.mediaType == ChoosePhotoConfiguration
                .MediaType2.PHOTO ? "相册照片" : "本地视频");
        // The label and the title only tell PHOTO apart from any other media type.
        String topBarTitle = configuration.mediaType == ChoosePhotoConfiguration.MediaType2.PHOTO ? "选择照片" : "选择视频";
        topBar.init(PhotoTheme.getTheme().backIcon, -1, -1, topBarTitle, PhotoTheme.getTheme().barBackground);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                // Finishes without setting a result, so the caller gets RESULT_CANCELED and no
                // selection.
                finish();
            }
        });
    }

    public static void start(LbBaseActivity activity, ChoosePhotoConfiguration configuration, int requestCode) {
        Intent intent = new Intent(activity, ChoosePhotoActivity.class);
        // initData reads the configuration back under this same key.
        intent.putExtra("configuration", configuration);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Worked counts: maxSelectable 3 with quality 5 gives totalCount 8 and remainingCount 5, which
     * hold until a photo load recounts remainingCount.
     */
    private void initData() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen height sets the popup to half the screen in initDirectoryPopup.
        screenHeight = metrics.heightPixels;

        // 获取设置的值
        Intent intent = this.getIntent();
        configuration = intent.getParcelableExtra("configuration");
        remainingCount = configuration.quality;
        totalCount = configuration.maxSelectable + remainingCount;

        photoAdapter = new PhotoGridAdapter(this, mediaItems, R.layout.grid_item);
        photoAdapter.setListener(this);
        gridView.setAdapter(photoAdapter);

        // Without mounted external storage the loader never starts, so the grid and the folder
        // list stay empty and no busy indicator appears.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }

        // refreshList dismisses this indicator when the first load finishes.
        showBusyIndicator("正在加载...");
        this.getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;

        // 扫描图片
        if (configuration.mediaType == ChoosePhotoConfiguration.MediaType2.PHOTO) {
            String IMAGE_PROJECTION[] = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME};
            String selectionArgs = null;
            // Adds one MIME_TYPE=? term per type, joined with or, so the placeholders line up with
            // the array passed as selection arguments; the default jpeg and png types give
            // MIME_TYPE=? or MIME_TYPE=?.
            if (configuration.imageMimeTypes != null) {
                selectionArgs = "";
                for (int i = 0; i < configuration.imageMimeTypes.length; i++) {
                    boolean isLast = i == configuration.imageMimeTypes.length - 1;
                    if (isLast) {
                        selectionArgs += MediaStore.Images.Media.MIME_TYPE + "=?";
                    } else {
                        selectionArgs += MediaStore.Images.Media.MIME_TYPE + "=? or ";
                    }
                }
            }
            cursorLoader = new CursorLoader(this,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, selectionArgs,
                    configuration.imageMimeTypes,
                    MediaStore.Images.Media.DATE_MODIFIED + " desc");
        }
        // 扫描视频
        else if (configuration.mediaType == ChoosePhotoConfiguration.MediaType2.VIDEO) {
            String VIDEO_PROJECTION[] = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED};
            String selectionArgs = null;
            if (configuration.videoMimeTypes != null) {
                selectionArgs = "";
                for (int i = 0; i < configuration.videoMimeTypes.length; i++) {
                    boolean isLast = i == configuration.videoMimeTypes.length - 1;
                    if (isLast) {
                        selectionArgs += MediaStore.Video.Media.MIME_TYPE + "=?";
                    } else {
                        selectionArgs += MediaStore.Video.Media.MIME_TYPE + "=? or ";
                    }
                }
            }
            cursorLoader = new CursorLoader(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION,
                    selectionArgs, configuration.videoMimeTypes,
                    MediaStore.Video.Media.DATE_MODIFIED + " desc");
        }

        // Stays null when mediaType is neither PHOTO nor VIDEO.
        return cursorLoader;
    }

    /**
     * True until the first onLoadFinished completes; refreshList uses it to dismiss the busy
     * indicator and show the format hint only once.
     */
    private boolean firstLoad = true;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A reload after a cancelled preview brings a fresh cursor that replaces everything, so
        // any folder filter is dropped and the grid goes back to all media.
        mediaItems.clear();
        directories.clear();
        if (configuration.mediaType == ChoosePhotoConfiguration.MediaType2.PHOTO) {
            loadPhotos(cursor);
        } else if (configuration.mediaType == ChoosePhotoConfiguration.MediaType2.VIDEO) {
            loadVideos(cursor);
        }
        // Cleared only after loading, because refreshList checks it during the load.
        firstLoad = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Each row becomes one PhotoItem, appended both to mediaItems and to its parent directory's
     * list, so both keep the cursor's newest-first order.
     */
    private void loadPhotos(Cursor cursor) {
        Map<String, List<PhotoItem>> imgDirs = new HashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Images.Media._ID));
                String path = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                int size = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Images.Media.SIZE));
                String displayName = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                PhotoItem photoItem = new PhotoItem(PhotoItem.MediaType2.Image, path, size, displayName);
                mediaItems.add(photoItem);

                File file = new File(path);
                String parentPath = file.getParentFile().getAbsolutePath();
                if (imgDirs.containsKey(parentPath)) {
                    imgDirs.get(parentPath).add(photoItem);
                } else {
                    List<PhotoItem> items = new ArrayList<>();
                    items.add(photoItem);
                    imgDirs.put(parentPath, items);
                }
            }
        }
        // The selection is restored against the full list before the folders and the grid are
        // rebuilt.
        restoreSelection();
        buildDirectories(imgDirs);
        refreshList();
    }

    private void loadVideos(Cursor cursor) {
        HashMap<String, List<PhotoItem>> videoDirs = new HashMap<>();
        Map<Integer, Integer> pendingThumbs = new HashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Video.Media._ID));
                String path = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Video.Media.DATA));
                int duration = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Video.Media.DURATION));
                long size = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Video.Media.SIZE));
                // A negative size from the media store is replaced by the file's length on disk.
                if (size < 0) {
                    Logger.log(TAG, "this video size < 0 " + path);
                    size = new File(path).length();
                }
                String displayName = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                long dateTime = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                // Looks up an existing thumbnail for this video id; when several rows match, the
                // path from the last row is kept.
                String[] proj = {MediaStore.Video.Thumbnails._ID,
                        MediaStore.Video.Thumbnails.DATA};
                Cursor thumbCursor = this.getContentResolver().query(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, proj,
                        MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                        new String[]{id + ""}, null);
                String thumbData = null;
                if (thumbCursor != null) {
                    while (thumbCursor.moveToNext()) {
                        thumbData = thumbCursor
                                .getString(thumbCursor
                                        .getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                    }
                    // With no thumbnail row, the cursor position is queued together with the video
                    // id; one item is added per row, so that position equals the item's index in
                    // mediaItems.
                    if (thumbData == null) {
                        pendingThumbs.put(cursor.getPosition(), id);
                    }
                    thumbCursor.close();
                }
                PhotoItem item = new PhotoItem(PhotoItem.MediaType2.Video, path, thumbData, duration, size, displayName);
                mediaItems.add(item);

                File file = new File(path);
                String parentPath = file.getParentFile().getAbsolutePath();
                if (videoDirs.containsKey(parentPath)) {
                    videoDirs.get(parentPath).add(item);
                } else {
                    List<PhotoItem> items = new ArrayList<>();
                    items.add(item);
                    videoDirs.put(parentPath, items);
                }
            }
        }
        // The grid shows first without the missing thumbnails, and then each queued entry goes to
        // TaskExecutor as its own ThumbnailThread.
        buildDirectories(videoDirs);
        refreshList();
        if (pendingThumbs.size() != 0) {
            // The handler has to exist before the threads start, because they post their results
            // to it.
            if (handler == null) {
                handler = new ActivityHandler(this);
            }
            for (Map.Entry<Integer, Integer> entry : pendingThumbs.entrySet()) {
                TaskExecutor.execute(new ThumbnailThread(this, getContentResolver(), entry));
            }
        }
    }

    private void buildDirectories(Map<String, List<PhotoItem>> source) {
        // With no media, directories stays empty, as onLoadFinished left it.
        if (mediaItems.size() == 0) {
            return;
        }
        // 构建相册信息
        PhotoFolder folder = null;
        // Each map entry becomes a folder named by its last path segment; its cover is its first,
        // newest item, using the file path for photos and the thumbnail path for videos.
        for (Map.Entry<String, List<PhotoItem>> entry : source.entrySet()) {
            List<PhotoItem> imgList = entry.getValue();
            folder = new PhotoFolder();
            folder.path = entry.getKey();
            folder.name = new File(folder.path).getName();
            if (configuration.mediaType == ChoosePhotoConfiguration.MediaType2.PHOTO) {
                folder.coverPath = imgList.get(0).path;
            } else if (configuration.mediaType == ChoosePhotoConfiguration.MediaType2.VIDEO) {
                folder.coverPath = imgList.get(0).thumbPath;
            }
            folder.items = imgList;
            folder.count = imgList.size();
            // Folders whose lower-cased name contains camera, dcim or 100andro are inserted at
            // index 0, so a later match goes ahead of an earlier one; the map's iteration order
            // decides the rest.
            String foldername = folder.name.toLowerCase();
            if (foldername.contains("camera") || foldername.contains("dcim") || foldername
                    .contains("100andro")) {
                directories.add(0, folder);// 部分手机自带相机相册名称通常类似如下
            } else {
                directories.add(folder);
            }
        }

        // 相册添加“全部媒体文件”相册
        PhotoFolder allMediaDir = new PhotoFolder();
        if (configuration.mediaType == ChoosePhotoConfiguration.MediaType2.PHOTO) {
            allMediaDir.name = "最近照片";
            allMediaDir.coverPath = mediaItems.get(0).path;
        } else if (configuration.mediaType == ChoosePhotoConfiguration.MediaType2.VIDEO) {
            allMediaDir.name = "最近视频";
            allMediaDir.coverPath = mediaItems.get(0).thumbPath;
        }
        allMediaDir.items.addAll(mediaItems);
        allMediaDir.count = mediaItems.size();
        directories.add(0, allMediaDir);
    }

    private void refreshList() {
        // The busy indicator and the format hint belong to the first load only; reloads after a
        // preview skip them.
        if (firstLoad) {
            dismissBusyIndicator();
            if (configuration.mediaType == ChoosePhotoConfiguration.MediaType2.VIDEO) {
                // 支持格式
                String format = "";
                // getFileName keeps the part after the last slash, so video/mp4 becomes mp4;
                // several types are joined with 、.
                if (configuration.videoMimeTypes != null) {
                    for (int i = 0; i < configuration.videoMimeTypes.length; i++) {
                        boolean isLast = i == configuration.videoMimeTypes.length - 1;
                        if (isLast) {
                            format += getFileName(configuration.videoMimeTypes[i]);
                        } else {
                            format += getFileName(configuration.videoMimeTypes[i]) + "、";
                        }
                    }
                }
                Toast.makeText(this, "温馨提示：只支持上传" + format + "格式视频文件", Toast.LENGTH_LONG).show();
            }
        }

        // The popup is recreated on each load so that it holds the directories just built.
        initDirectoryPopup();
        photoAdapter.replaceData(mediaItems);
    }

    private void initDirectoryPopup() {
        View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_dir, null);
        directoryPopup = new FolderPopup(ActionBar.LayoutParams.MATCH_PARENT,
                (int) (screenHeight * 0.5), directories, contentView);
        directoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // 恢复背景亮度
                arrowIcon.setImageResource(PhotoTheme.getTheme().arrowUpIcon);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Undoes the 0.3 dimming applied when the popup opens.
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
        directoryPopup.setListener(this);
    }

    private void bindListeners() {
        // 底部目录Popwindow
        bottomLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                {
                    arrowIcon.setImageResource(PhotoTheme.getTheme().arrowDownIcon);
                    // directoryPopup is created by refreshList, so it exists once a load has
                    // finished.
                    directoryPopup.showAsDropDown(bottomLayout, 0, 0);
                    // 设置背景颜色变暗
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = .3f;
                    getWindow().setAttributes(lp);
                }
            }
        });

        // 完成选择的操作
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });

        // 增大GridView的滑动摩擦
        gridView.setFriction(ViewConfiguration.getScrollFriction() * 6);
    }

    private void updateConfirmText() {
        // Shows picked over total; totalCount 8 with remainingCount 5 shows 完成(3/8).
        confirmButton.setText(String.format("完成(%d/%d)", totalCount - remainingCount, totalCount));
    }


    @Override
    public void onItemSelect(ImageView pickedOverlay, ImageView checkbox, PhotoItem mediaItem) {
        if (remainingCount > 0) {
            if (selectedItems.contains(mediaItem)) {
                selectedItems.remove(mediaItem);
                checkbox.setImageResource(PhotoTheme.getTheme().unselectedIcon);
                pickedOverlay.setColorFilter(null);
                remainingCount++;
            } else {
                // Only videos larger than maxFileSize are refused; the toast gives the limit in
                // whole megabytes, so the default 200 * 1024 * 1024 bytes shows 200.
                if (!isSizeAllowed(mediaItem)) {
                    Toast.makeText(this, "最大只支持" + (configuration.maxFileSize / 1024 / 1024) + "M的视频文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                selectedItems.add(mediaItem);
                checkbox.setImageResource(PhotoTheme.getTheme().selectedIcon);
                pickedOverlay.setColorFilter(Color.parseColor("#77000000"));//遮罩层
                remainingCount--;
            }
            updateConfirmText();
        } else {
            if (selectedItems.contains(mediaItem)) {
                selectedItems.remove(mediaItem);
                checkbox.setImageResource(PhotoTheme.getTheme().unselectedIcon);
                pickedOverlay.setColorFilter(null);
                remainingCount++;
                updateConfirmText();
            } else {
                Toast.makeText(this, "最多只能选择" + totalCount + "份附件", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPositionClick(int position) {
        // Photos open the configured preview class with the current grid list and the selection
        // placed in PreviewPhotoCache; its result returns to onActivityResult under request code
        // 1.
        if (configuration.mediaType == ChoosePhotoConfiguration.MediaType2.PHOTO) {
            Intent intent = new Intent(this, configuration.previewClass);
            PreviewPhotoCache.getInstance().setPreviewPhotos(toPreviewItems(mediaItems, 2));
            PreviewPhotoCache.getInstance().setPendingPhotos(toPreviewItems(selectedItems, 2));
            intent.putExtra("photo_position", position);
            // The preview gets the picked and total counts so it can keep applying the same limit.
            intent.putExtra("selected_count", totalCount - remainingCount);
            intent.putExtra("all_count", totalCount);
            startActivityForResult(intent, 1);
        } else if (configuration.mediaType == ChoosePhotoConfiguration.MediaType2.VIDEO) {
            // Videos are opened in an external viewer, given the file through the FileProvider from
            // Android 7 on, where a file URI may not leave the app.
            File file = new File(mediaItems.get(position).path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(this, NavigationRouter.getInstance().fileProviderAuthority, file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "video/*");
            } else
                intent.setDataAndType(Uri.fromFile(file), "video/*");
            startActivity(intent);
        }
    }

    @Override
    public void onFolderSelected(PhotoFolder dir) {
        // An empty folder is ignored and the popup stays open; otherwise mediaItems is refilled
        // from the folder's own list, so later grid positions refer to that folder's items.
        if (dir.items == null || dir.items.isEmpty()) {
            return;
        }
        mediaItems.clear();
        mediaItems.addAll(dir.items);
        directoryPopup.dismiss();
        photoAdapter.replaceData(mediaItems);
    }

    /**
     * Carries over only the path, as url, and gives every item the same mediaType;
     * onActivityResult and restoreSelection later match items back on that path.
     */
    private List<com.selroria.lbcommon.ui.previewphoto.PhotoItem> toPreviewItems(List<PhotoItem> imageItems, int mediaType) {
        List<com.selroria.lbcommon.ui.previewphoto.PhotoItem> list = new ArrayList<>();
        for (PhotoItem item : imageItems) {
            list.add(toPreviewItem(item.path, mediaType));
        }
        return list;
    }

    private com.selroria.lbcommon.ui.previewphoto.PhotoItem toPreviewItem(String url, int mediaType) {
        com.selroria.lbcommon.ui.previewphoto.PhotoItem item = new com.selroria.lbcommon.ui.previewphoto.PhotoItem();
        item.url = url;
        item.mediaType = mediaType;
        return item;
    }

    private boolean isSizeAllowed(PhotoItem item) {
        // Images are never limited by size.
        if (item.type == PhotoItem.MediaType2.Video && item.size > configuration.maxFileSize) {
            return false;
        }
        return true;
    }

    /**
     * Runs off the main thread, asks the media store to create a missing video thumbnail, and then
     * reports the thumbnail's path.
     */
    private static class ThumbnailThread extends Thread {

        private WeakReference<ChoosePhotoActivity> activityRef;
        private ContentResolver resolver;
        private int videoId;
        private int position;

        ThumbnailThread(ChoosePhotoActivity activity, ContentResolver resolver, Map.Entry<Integer, Integer> entry) {
            activityRef = new WeakReference<>(activity);
            this.resolver = resolver;
            this.videoId = entry.getValue();
            this.position = entry.getKey();
        }

        public void run() {
            ChoosePhotoActivity activity = activityRef.get();
            if (activity != null) {
                // Called to have the micro thumbnail created; the returned bitmap is discarded,
                // and the path is read back from the thumbnails table below.
                MediaStore.Video.Thumbnails.getThumbnail(resolver, videoId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                String[] proj = {MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA};
                Cursor thumbCursor = this.resolver.query(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, proj,
                        MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                        new String[]{videoId + ""}, null);

                String thumbData = null;
                if (thumbCursor != null) {
                    while (thumbCursor.moveToNext()) {
                        thumbData = thumbCursor
                                .getString(thumbCursor
                                        .getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                    }
                    thumbCursor.close();
                }
                // The message is sent even when no path was found, in which case thumbData is
                // still null.
                String[] msgData = new String[2];
                msgData[0] = position + "";
                msgData[1] = thumbData;
                Message msg = Message.obtain();
                msg.what = 101;
                msg.obj = msgData;
                // Posting through the handler moves the adapter update back onto the main thread,
                // where loadVideos created the handler.
                activity.handler.sendMessage(msg);
            }
        }
    }

    /**
     * Returns the text after the last slash, the whole string when there is no slash, and an empty
     * string for null.
     */
    public static String getFileName(String pathandname) {
        if (pathandname == null) {
            return "";
        }
        int start = pathandname.lastIndexOf("/");
        return pathandname.substring(start + 1);
    }

    /**
     * Copies the selection into an ArrayList, stores it under select_media_data in a Bundle that
     * goes in as the select_media extra, and finishes with RESULT_OK; callers have to unpack both
     * keys.
     */
    private void finishWithSelection() {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        ArrayList<PhotoItem> selectDataList = new ArrayList<>(selectedItems);
        bundle.putSerializable("select_media_data", selectDataList);
        data.putExtra("select_media", bundle);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * For photos with a pending list in PreviewPhotoCache, the selection becomes the loaded items
     * whose path is in that list, and pending paths missing from mediaItems are dropped. Example:
     * maxSelectable 3 and quality 5 with two restored items on the first load give baseCount 1 and
     * remainingCount 8 - 2 - 1 = 5.
     */
    private void restoreSelection() {
        if (configuration.mediaType == ChoosePhotoConfiguration.MediaType2.PHOTO
                && PreviewPhotoCache.getInstance().getPendingPhotos() != null) {
            List<String> pendingUrls = new ArrayList<>();
            for (com.selroria.lbcommon.ui.previewphoto.PhotoItem item : PreviewPhotoCache.getInstance().getPendingPhotos()) {
                pendingUrls.add(item.url);
            }
            selectedItems.clear();
            for (PhotoItem item : mediaItems) {
                if (pendingUrls.contains(item.path)) {
                    selectedItems.add(item);
                }
            }
        }
        // Fixed on the first call, so later reloads count against the same base.
        if (baseCount == -1) {
            baseCount = configuration.maxSelectable - selectedItems.size();
        }
        remainingCount = totalCount - selectedItems.size() - baseCount;
        updateConfirmText();
    }
}
