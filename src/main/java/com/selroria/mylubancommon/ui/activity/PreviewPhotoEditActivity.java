/*
 * Shows a photo preview pager where the user ticks photos to attach, up to a limit, and can open
 * an image editor on the current photo. The ticked photos appear in a horizontal strip underneath.
 * The selection is held in three places that must stay in the same order: selectedMap,
 * selectedPaths and the pending list in PreviewPhotoCache, which the strip adapter reads directly.
 * initData fills these from the cache before any view uses them. An edit result replaces the pager
 * item in place, and if the photo was ticked it also replaces the entry at the same strip
 * position. Closing in non-album mode asks for confirmation when the pending selection differs
 * from what it started with.
 */
package com.selroria.mylubancommon.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.selroria.lbcommon.ui.previewphoto.PhotoItem;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCache;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCommonActivity;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.imgedit.IMGEditActivity;
import com.selroria.mylubancommon.logaspect.PhotoEditLogAspect;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.adapter.SelectedPhotoAdapter;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class PreviewPhotoEditActivity extends PreviewPhotoCommonActivity {
    /**
     * Static AspectJ join point part describing collectAddLog; built once in the static block so
     * every collectAddLog call can hand a full join point to PhotoEditLogAspect.
     */
    private static JoinPoint.StaticPart collectAddLogJoinPoint;
    private TextView editPhotoText;
    private TextView confirmText;
    private View topCoverView;
    private RecyclerView selectedPhotoList;
    private View dividerView;
    private LinearLayoutManager layoutManager;
    private SelectedPhotoAdapter photoAdapter;
    // 原始附件路径列表
    private List<String> initialPaths = new ArrayList<>();
    /**
     * Selected URLs in tick order; an index here is also the item's position in the strip adapter,
     * so inserts, removes and highlights all use indexOf on this list.
     */
    private List<String> selectedPaths = new ArrayList<>();
    /**
     * Starts from the "selected_count" extra, not from the pending list size, and moves by one on
     * each tick or untick.
     */
    private int selectedCount;
    private int allCount;
    /**
     * Defaults to true when the extra is absent; it picks the confirm label format and whether
     * closing can ask for confirmation.
     */
    private boolean isAlbum;
    /**
     * Set on every edit click before the editor starts, and read back in onActivityResult as the
     * URL of the edited image.
     */
    private String editedImagePath;
    /**
     * Maps pager position to the URL shown there, so a strip item can be turned back into a pager
     * page; updated when an edit replaces a photo.
     */
    private SparseArray<String> pathByIndex = new SparseArray<>();
    /**
     * Keyed by URL for quick "is it ticked" checks; LinkedHashMap keeps the same insertion order
     * as selectedPaths.
     */
    private Map<String, PhotoItem> selectedMap = new LinkedHashMap<>();
    private CheckBox selectedCheckBox;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("PreviewPhotoEditActivity.java", PreviewPhotoEditActivity.class);
        collectAddLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectAddLog", "com.selroria.mylubancommon.ui.activity.PreviewPhotoEditActivity", "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 343);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_preview_photo_edit;
    }

    @Override
    protected void bindView() {
        super.bindView();
        topCoverView = getViewById(R.id.view_top_cover);
        confirmText = (TextView) getViewById(R.id.tv_confirm);
        selectedPhotoList = (RecyclerView) getViewById(R.id.rv_selected_photo);
        dividerView = getViewById(R.id.v_divider_photo);
        editPhotoText = (TextView) getViewById(R.id.tv_edit_photo);
        selectedCheckBox = (CheckBox) getViewById(R.id.cb_selected_photo);
    }

    @Override
    protected void initView() {
        super.initView();
        // Must run first, because updateConfirmText, the adapter setup and the checkbox state
        // below all read the counts and selection that initData loads.
        initData();
        updateConfirmText();
        // Posted so the margins are changed after the views have been laid out and their
        // RelativeLayout params are in place.
        confirmText.post(new Runnable() {
            @Override
            public void run() {
                int statusBarHeight = DensityUtil.getStatusBarHeight((Context) PreviewPhotoEditActivity.this);
                // 修改topMargin为状态栏高度，下沉完成按钮
                RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) confirmText.getLayoutParams();
                // From Lollipop on, the confirm button is pushed down by the status bar height; on
                // older versions the margin stays 0.
                textParams.topMargin = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? statusBarHeight : 0;
                confirmText.setLayoutParams(textParams);

                // 修改topCover高度为状态栏高度+完成按钮高度
                RelativeLayout.LayoutParams coverParams = (RelativeLayout.LayoutParams) topCoverView.getLayoutParams();
                // The cover spans the 44dp button row, plus the status bar height from Lollipop
                // on, so it sits behind both.
                coverParams.height = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? DensityUtil.dp2px(PreviewPhotoEditActivity.this, 44.0F) + statusBarHeight : DensityUtil.dp2px(PreviewPhotoEditActivity.this, 44.0F));
                topCoverView.setLayoutParams(coverParams);
            }
        });
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection has already been written into PreviewPhotoCache, so the result
                // carries only RESULT_OK and no extras.
                setResult(RESULT_OK);
                finish();
            }
        });
        selectedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PhotoItem photo = photos.get(currentPosition);
                if (isChecked) {
                    // 选中
                    if (!selectedMap.containsKey(photo.url)) {
                        if (selectedCount >= allCount) {
                            selectedCheckBox.setChecked(false);
                            showToast("最多只能选择" + allCount + "份附件");
                            return;
                        }

                        // The map, the path list and the cache's pending list all grow together.
                        // Because the photo is appended, indexOf gives the last position for the
                        // insert notification.
                        selectedMap.put(photo.url, photo);
                        selectedPaths.add(photo.url);
                        PreviewPhotoCache.getInstance().addPendingPhoto(photo);

                        // add
                        int position = selectedPaths.indexOf(photo.url);
                        photoAdapter.notifyItemInserted(position);
                        photoAdapter.setSelectedPosition(position);
                        layoutManager.scrollToPosition(position);
                        selectedCount++;
                    }
                } else {
                    // 未选中
                    if (selectedMap.containsKey(photo.url)) {
                        selectedMap.remove(photo.url);
                        PreviewPhotoCache.getInstance().removePendingPhoto(photo.url);

                        // remove
                        photoAdapter.notifyItemRemoved(selectedPaths.indexOf(photo.url));
                        selectedPaths.remove(photo.url);
                        selectedCount--;
                    }
                }
                updateSelectedVisibility();
                updateConfirmText();
            }
        });

        // 展示预览列表
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedPhotoList.setLayoutManager(layoutManager);
        // The adapter receives the cache's pending list itself, so the cache updates made in the
        // listener are what the strip shows. The starting highlight is -1 when the current photo
        // is not ticked.
        photoAdapter = new SelectedPhotoAdapter(R.layout.selected_photo_recycler_item,
                PreviewPhotoCache.getInstance().getPendingPhotos(), selectedPaths.indexOf(photos.get(currentPosition).url));
        selectedPhotoList.setAdapter(photoAdapter);
        layoutManager.scrollToPosition(selectedPaths.indexOf(photos.get(currentPosition).url));
        updateSelectedVisibility();

        // Runs after the adapter exists because setChecked can fire the listener, which uses
        // photoAdapter. If the photo is already in the map, the listener adds nothing.
        selectedCheckBox.setChecked(selectedMap.containsKey(photos.get(currentPosition).url));

        photoAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                PhotoItem photoItem = (PhotoItem) adapter.c(position);
                // pathByIndex was filled with keys 0..n-1 in order, so the index of the matching
                // URL equals its pager position.
                viewPager.setCurrentItem(pathByIndex.indexOfValue(photoItem.url), false);
            }
        });

        editPhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new random file name in the camera directory on each click, so each edit
                // writes its own file.
                editedImagePath = ProjDocUtils.getCameraDirectory() + File.separator + UUID.randomUUID().toString() + ".jpg";

                String imagePath;
                final PhotoItem photoItem = photos.get(currentPosition);
                // For mediaType 1 the URL is a key into the image cache, stored as that key plus
                // ".0". If the file is missing, the editor is not started; for other types the URL
                // is used directly as a file path.
                if (photoItem.mediaType == 1) {
                    String imageUrl = photoItem.url;
                    imagePath = StorageHelper.getImageCachePath() + File.separator
                            + imageUrl + ".0";
                    if (!new File(imagePath).exists()) {
                        showToast("文件不存在");
                        return;
                    }
                } else {
                    imagePath = photoItem.url;
                }

                Intent intent = new Intent(PreviewPhotoEditActivity.this, IMGEditActivity.class);
                intent.putExtra("IMAGE_URI", Uri.fromFile(new File(imagePath)));
                intent.putExtra("IMAGE_SAVE_PATH", editedImagePath);
                // Request code 1 is the value onActivityResult checks for.
                startActivityForResult(intent, 1);
                logSourceActivity();
            }
        });

        // Editing is offered while slots remain or the photo is already ticked. For example, with
        // 9 of 9 used and an unticked photo it is hidden, because a finished edit ticks the result
        // and would exceed the limit.
        editPhotoText.setVisibility(selectedCount < allCount || selectedPaths.contains(photos.get(currentPosition).url) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void closePreview() {
        // Only non-album mode with changes asks. "是" runs the parent close, "否" just dismisses,
        // and a touch outside also dismisses.
        if (!isAlbum && hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle("提示").
                    setMessage("是否放弃当前编辑内容？").
                    setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            PreviewPhotoEditActivity.super.closePreview();
                        }
                    })
                    .setNegativeButton("否", null)
                    .show().setCanceledOnTouchOutside(true);
        } else {
            setResult(Activity.RESULT_CANCELED);
            super.closePreview();
        }
    }

    @Override
    protected void onPhotoSelected(int position) {
        super.onPhotoSelected(position);
        PhotoItem photoItem = photos.get(position);
        // setChecked fires the listener when the state changes, but the containsKey checks there
        // keep a ticked photo from being added twice.
        selectedCheckBox.setChecked(selectedMap.containsKey(photoItem.url));
        photoAdapter.setSelectedPosition(selectedPaths.indexOf(photoItem.url));
        layoutManager.scrollToPosition(selectedPaths.indexOf(photoItem.url));
        editPhotoText.setVisibility(selectedCount < allCount || selectedPaths.contains(photoItem.url) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the editor (request 1) with RESULT_OK are handled; a cancelled edit
        // leaves everything unchanged.
        if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    String origin = photos.get(currentPosition).url;
                    String title = photos.get(currentPosition).title;

                    // The edited copy keeps the title but gets mediaType 2, so a later edit of it
                    // takes the URL as a plain file path instead of a cache key.
                    PhotoItem newItem = new PhotoItem();
                    newItem.url = editedImagePath;
                    newItem.mediaType = 2;
                    newItem.title = title;
                    photos.remove(currentPosition);
                    photos.add(currentPosition, newItem);
                    adapter.notifyDataSetChanged();

                    // If the original was ticked, the new item takes its slot at the same index in
                    // the cache, the path list and the map, so the strip order is kept.
                    int position = selectedPaths.indexOf(origin);
                    if (position != -1) {
                        PreviewPhotoCache.getInstance().removePendingPhoto(origin);
                        PreviewPhotoCache.getInstance().addPendingPhotoAt(position, newItem);
                        photoAdapter.notifyItemChanged(position);
                        selectedPaths.remove(position);
                        selectedPaths.add(position, editedImagePath);
                        selectedMap.remove(origin);
                        selectedMap.put(editedImagePath, newItem);
                    } else {
                        // An unticked photo is ticked through the listener, which appends the
                        // edited item because photos now holds it at currentPosition.
                        selectedCheckBox.setChecked(true);
                    }
                    // Keeps strip-to-page lookups working for the edited URL.
                    pathByIndex.put(currentPosition, editedImagePath);
                }
            }
        }
    }

    private void initData() {
        selectedCount = getIntent().getIntExtra("selected_count", 0);
        allCount = getIntent().getIntExtra("all_count", 0);
        isAlbum = getIntent().getBooleanExtra("PreviewPhotoEditActivity.isAlbum", true);

        for (int i = 0; i < photos.size(); i++) {
            pathByIndex.put(i, photos.get(i).url);
        }

        // Copies the pending photos into the map, the ordered path list and initialPaths. If the
        // cache has no list, all three stay empty.
        if (PreviewPhotoCache.getInstance().getPendingPhotos() != null) {
            for (int i = 0; i < PreviewPhotoCache.getInstance().getPendingPhotos().size(); i++) {
                PhotoItem photo = PreviewPhotoCache.getInstance().getPendingPhotos().get(i);
                selectedMap.put(photo.url, photo);
                selectedPaths.add(photo.url);
                initialPaths.add(photo.url);
            }
        }
    }

    private void updateSelectedVisibility() {
        if (PreviewPhotoCache.getInstance().getPendingPhotos().isEmpty()) {
            selectedPhotoList.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else {
            selectedPhotoList.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    private void updateConfirmText() {
        // Album mode shows the count against the limit, for example "完成(3/9)"; otherwise the plain
        // label.
        confirmText.setText(isAlbum ? "完成(" + selectedCount + "/" + allCount + ")" : "完成");
    }

    private boolean hasUnsavedChanges() {
        // Reports a change when the preview and pending list sizes differ, or when any pending URL
        // was not pending at start. For example, unticking b and ticking c from [a,b] keeps the
        // size at 2, but c is new.
        if (PreviewPhotoCache.getInstance().getPreviewPhotos().size() != PreviewPhotoCache.getInstance().getPendingPhotos().size()) {
            return true;
        }

        for (PhotoItem photo : PreviewPhotoCache.getInstance().getPendingPhotos()) {
            if (!initialPaths.contains(photo.url)) {
                return true;
            }
        }
        return false;
    }

    protected void logSourceActivity() {
        // 加入source统计
        for (Activity activity : AppContext.getActivityStack().getActivities()) {
            String activityName = activity.getLocalClassName();
            if (TextUtils.isEmpty(activityName)) {
                continue;
            }

            if (activityName.contains("CreateCooperationActivity")) {
                // 协作
                collectAddLog(ProjectLogService.joinWithArrow(ProjectLogService.MainTab.DEPT.getLabel(), ProjectLogService.FunctionModule.CO.getLabel()), ProjectLogService.OperationType.PHOTO_EDIT_CO.getLabel());
                break;
            } else if (activityName.contains("CreateTopicActivity")) {
                // 话题
                collectAddLog(ProjectLogService.joinWithArrow(ProjectLogService.MainTab.DEPT.getLabel(), ProjectLogService.FunctionModule.BBS.getLabel()), ProjectLogService.OperationType.PHOTO_EDIT_TOPIC.getLabel());
                break;
            } else if (activityName.contains("AddPatrolActivity")) {
                // 巡查
                collectAddLog(ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.PATROL.getLabel()), ProjectLogService.OperationType.PHOTO_EDIT_PATROL.getLabel());
                break;
            } else if (activityName.contains("UpLoadDocActivity")) {
                // 文档
                collectAddLog(ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.DOC.getLabel()), ProjectLogService.OperationType.PHOTO_EDIT_DOC.getLabel());
                break;
            }
        }
    }

    private void collectAddLog(String functionGroup, String function) {
        // Uses this activity as both this and target, with the two strings as arguments, and
        // passes the same strings on to the aspect.
        JoinPoint joinPoint = Factory.makeJP(collectAddLogJoinPoint, this, this, functionGroup, function);
        PhotoEditLogAspect.getInstance().logPhotoEdit(joinPoint, functionGroup, function);
    }
}
