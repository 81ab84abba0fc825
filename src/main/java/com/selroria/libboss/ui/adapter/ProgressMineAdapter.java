/*
 * Lists the user's own progress entries, each with an update-time header, edit and delete actions,
 * and a four-column grid of photos. All three user actions go to one optional ProgressMineListener
 * set through setMineActionListener, and with no listener set the taps do nothing. Each bind
 * creates a new inner ProgressPhotoAdapter over item.photoList, which sizes every cell to a
 * quarter of the usable screen width and drops the bottom margin on the last row of photos.
 */
package com.selroria.libboss.ui.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.libboss.R;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.DensityUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 我的进展列表适配器
 */

public class ProgressMineAdapter extends com.chad.library.a.a.h<ProgressEntity
        .ProgressMineInfo> {

    /**
     * Read when a tap happens rather than at bind time, so a listener set after rows are bound
     * still receives events.
     */
    private ProgressMineListener mineActionListener;

    public void setMineActionListener(ProgressMineListener mineActionListener) {
        this.mineActionListener = mineActionListener;
    }

    public ProgressMineAdapter(int layoutResId, List<ProgressEntity.ProgressMineInfo> data) {
        super(layoutResId, data);
    }

    @Override
    protected void a(final e_2 helper, final ProgressEntity.ProgressMineInfo item) {
        // updateTime is taken as milliseconds for Date and formatted with a Chinese-locale pattern
        // of year, month, day, hour and minute.
        helper.a(R.id.tv_progress_mine_head, "更新时间：" + new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale
                .CHINESE).format(new Date(item.updateTime)));
        ((TextView) helper.a(R.id.tv_progress_mine_edit)).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mineActionListener != null) {
                    // getLayoutPosition is read at tap time, so the reported position is the row's
                    // current place, not where it was when bound.
                    mineActionListener.onEdit(item, helper.getLayoutPosition());
                }
            }
        });
        ((TextView) helper.a(R.id.tv_progress_mine_delete)).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mineActionListener != null) {
                    mineActionListener.onDelete(item, helper.getLayoutPosition());
                }
            }
        });

        final RecyclerView recyclerView = helper.a(R.id.rv_progress_mine_item);
        recyclerView.setLayoutManager(new GridLayoutManager(k, 4));
        // Nested scrolling is turned off so the inner grid does not scroll on its own inside the
        // outer list.
        recyclerView.setNestedScrollingEnabled(false);
        ProgressPhotoAdapter photoAdapter = new ProgressPhotoAdapter(R.layout
                .progress_timeline_photo_item, item.photoList);
        recyclerView.setAdapter(photoAdapter);
        photoAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                if (mineActionListener != null) {
                    // The position here is the photo's index in the inner grid, not the outer row
                    // position.
                    mineActionListener.onPhotoClick(item, position);
                }
            }
        });

    }

    public interface ProgressMineListener {
        void onEdit(ProgressEntity.ProgressMineInfo minInfo, int position);

        void onDelete(ProgressEntity.ProgressMineInfo minInfo, int position);

        void onPhotoClick(ProgressEntity.ProgressMineInfo minInfo, int position);
    }

    class ProgressPhotoAdapter extends com.chad.library.a.a.h<ProgressEntity.ProgressPhotoInfo> {
        private ProgressPhotoAdapter(int layoutResId, List<ProgressEntity.ProgressPhotoInfo> data) {
            super(layoutResId, data);
        }

        @Override
        protected void a(e_2 helper, ProgressEntity.ProgressPhotoInfo item) {
            // thumbUuid is preferred and attachmentId is the fallback; if both are empty the
            // default drawable is set instead of loading.
            String imgUri = "";
            if (!TextUtils.isEmpty(item.thumbUuid)) {
                imgUri = item.thumbUuid;
            } else if (!TextUtils.isEmpty(item.attachmentId)) {
                imgUri = item.attachmentId;
            }
            ImageView imageView = helper.a(R.id.iv_progress_timeline_photo);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView
                    .getLayoutParams();
            // The screen size is measured from the activity on top of AppContext's activity stack.
            int screenWidth = (int) DensityUtil.getScreenSize(AppContext.getActivityStack().getCurrentActivity()).first;
            // Cell side is (screen width minus 56dp) divided by 4; for a 1080 px screen where
            // dp2px gives 3 px per dp, (1080 - 168) / 4 = 228 px.
            int size = (screenWidth - DensityUtil.dp2px(k, 56.0F)) / 4;

            layoutParams.width = size;
            layoutParams.height = size;

            // 照片按每行4张排列，最后一行不留底部间距
            int lines = n_2.size() % 4 == 0 ? n_2.size() / 4 : n_2.size
                    () / 4 + 1;

            // lines is n_2.size() divided by 4 rounded up; with 6 photos lines is 2, so positions
            // 4 and 5 fall in 4 ≤ p < 6 and get no bottom margin while positions 0 to 3 get 8dp.
            boolean isLastLine = helper.getLayoutPosition() >= (4 * (lines - 1)) && helper.getLayoutPosition() < n_2.size();
            int margin = isLastLine ? 0 : DensityUtil.dp2px(k, 8.0F);
            layoutParams.bottomMargin = margin;
            imageView.setLayoutParams(layoutParams);
            if (!TextUtils.isEmpty(imgUri)) {
                ImageLoaderHelper.getInstance().displayImage(imgUri, imageView, ImageLoaderHelper
                        .createDiskOptions(R.drawable.default_myluban_70x70, R.drawable
                                .default_myluban_70x70));
            } else {
                helper.a(R.id.iv_progress_timeline_photo, R.drawable.default_myluban_70x70);
            }
        }
    }
}
