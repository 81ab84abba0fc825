/*
 * Renders a progress timeline that mixes header rows and photo rows, choosing both layout and
 * binding by item view type. The constructor registers TYPE_HEAD with the head layout and
 * TYPE_DATA with the photo layout, and the row binder delegates to bindTimelineItem, which
 * switches on the holder's view type. The adapter also calls the pinned-section decoration library
 * when attached to its RecyclerView and again for each holder that attaches, passing the same
 * value 1 in both places.
 */
package com.selroria.libboss.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.a.a.e_2;
import com.selroria.libboss.R;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.DensityUtil;

import java.util.List;

/**
 * 进展时间线的适配器
 */

public class ProgressTimelineAdapter extends com.chad.library.a.a.g<ProgressEntity.ProgressTimelineItemInfo> {

    @Override
    protected void a(e_2 helper, ProgressEntity.ProgressTimelineItemInfo item) {
        bindTimelineItem(helper, item);
    }

    /**
     * super is not called here; this calls this class's a(e_2) override, which runs super.a and
     * then the pinned-section hook each time a holder attaches.
     */
    @Override
    public void onViewAttachedToWindow(e_2 holder) {
        a(holder);
    }

    public ProgressTimelineAdapter(List data) {
        super(data);
        // 1：头部，2：照片
        a(ProgressEntity.ProgressTimelineItemInfo.TYPE_HEAD, R.layout.progress_timeline_head_item);
        a(ProgressEntity.ProgressTimelineItemInfo.TYPE_DATA, R.layout.progress_timeline_photo_item);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Runs after super so the base attachment is done before the pinned-section library is
        // given the RecyclerView, this adapter and 1.
        com.oushangfeng.pinnedsectionitemdecoration.c.b.a(recyclerView, this, 1);
    }

    @Override
    public void a(e_2 viewHolder) {
        super.a(viewHolder);
        com.oushangfeng.pinnedsectionitemdecoration.c.b.a(viewHolder, this, 1);
    }

    protected void bindTimelineItem(e_2 helper, ProgressEntity.ProgressTimelineItemInfo item) {
        switch (helper.getItemViewType()) {
            case ProgressEntity.ProgressTimelineItemInfo.TYPE_HEAD:
                helper.a(R.id.tv_progress_timeline_head, item.headName);
                break;
            case ProgressEntity.ProgressTimelineItemInfo.TYPE_DATA:
                String imgUri = "";
                // thumbUuid is preferred and attachmentId is the fallback; a null photoInfo leaves
                // imgUri empty, so the default drawable is used.
                if (item.photoInfo != null && !TextUtils.isEmpty(item.photoInfo.thumbUuid)) {
                    imgUri = item.photoInfo.thumbUuid;
                } else if (item.photoInfo != null && !TextUtils.isEmpty
                        (item.photoInfo.attachmentId)) {
                    imgUri = item.photoInfo.attachmentId;
                }

                ImageView imageView = helper.a(R.id.iv_progress_timeline_photo);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView
                        .getLayoutParams();
                int screenWidth = (int) DensityUtil.getScreenSize(AppContext.getActivityStack().getCurrentActivity()).first;
                // Same quarter-width cell size as the photo grid in ProgressMineAdapter, but no
                // bottom margin is adjusted here.
                int size = (screenWidth - DensityUtil.dp2px(k, 56.0F)) / 4;
                layoutParams.width = size;
                layoutParams.height = size;
                imageView.setLayoutParams(layoutParams);
                if (!TextUtils.isEmpty(imgUri)) {
                    ImageLoaderHelper.getInstance().displayImage(imgUri, (ImageView) helper.a(R.id
                                    .iv_progress_timeline_photo),
                            ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_70x70,
                                    R.drawable.default_myluban_70x70));
                } else {
                    helper.a(R.id.iv_progress_timeline_photo, R.drawable.default_myluban_70x70);
                }
                break;
            // Any other view type binds nothing.
            default:
                break;

        }
    }
}
