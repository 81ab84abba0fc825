/*
 * Binds each progress group to a row that shows the group name and a horizontal strip of that
 * group's photos, driven by a second adapter built over item.photoList. Clicks on the group's
 * "more" view and on photo children both go to one optional OnProgressItemClickListener. The
 * listener field is read when a click happens, not when the row is bound, so it can be set or
 * swapped after the list is shown. Each photo row picks an image id, loads it with a placeholder
 * or shows the placeholder directly, and hides its divider on the last row.
 */
package com.selroria.libboss.ui.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libboss.R;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.lubanmobile.image.ImageLoaderHelper;

import java.util.List;

/**
 * 进度分组列表适配器
 */
public class ProgressTypeAdapter extends h<ProgressEntity.ProgressTypeItemInfo> {
    /**
     * May be null; every click path checks it at click time and does nothing when it is unset.
     */
    private OnProgressItemClickListener listener;

    public ProgressTypeAdapter(int layoutResId,
            List<ProgressEntity.ProgressTypeItemInfo> data) {
        super(layoutResId, data);
    }

    public void setListener(OnProgressItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * A new photo adapter and layout manager are created on every bind, so a recycled row never
     * keeps the previous group's photos.
     */
    @Override
    protected void a(final e_2 helper, final ProgressEntity.ProgressTypeItemInfo item) {
        helper.a(R.id.tv_progress_group_name, item.groupName);

        final RecyclerView rvProgressItem = helper.a(R.id.rv_progress_item);
        rvProgressItem.setLayoutManager(new LinearLayoutManager(k,
                LinearLayoutManager.HORIZONTAL, false));
        // Keeps the inner horizontal list out of nested scrolling with its parent.
        rvProgressItem.setNestedScrollingEnabled(false);
        ProgressPhotoAdapter adapter = new ProgressPhotoAdapter(
                R.layout.progress_type_photo_recycle_item, item.photoList);
        rvProgressItem.setAdapter(adapter);

        View moreBtn = helper.a(R.id.tv_progress_group_more);
        moreBtn.setOnClickListener(v -> {
            if (listener != null) {
                // getLayoutPosition is read inside the click, so the listener gets the row's
                // position at click time rather than at bind time.
                listener.onMoreClick(item, helper.getLayoutPosition());
            }
        });

        // The cast picks the callback type for the lambda; the callback's three arguments are
        // passed to the listener unchanged.
        adapter.a((com.chad.library.a.a.d.a_2) (baseAdapter, view, position) -> {
            if (listener != null) {
                listener.onItemChildClick(baseAdapter, view, position);
            }
        });
    }

    /**
     * Non-static inner class, so each instance holds a reference to the enclosing adapter.
     */
    class ProgressPhotoAdapter extends h<ProgressEntity.ProgressPhotoInfo> {

        private ProgressPhotoAdapter(int layoutResId,
                List<ProgressEntity.ProgressPhotoInfo> data) {
            super(layoutResId, data);
        }

        @Override
        protected void a(e_2 helper, ProgressEntity.ProgressPhotoInfo item) {
            // thumbUuid wins over attachmentId. For example, an empty thumb with attachment "x"
            // loads "x"; if both are empty the id stays "" and the loader is skipped.
            String imgUuid;
            if (!TextUtils.isEmpty(item.thumbUuid)) {
                imgUuid = item.thumbUuid;
            } else if (!TextUtils.isEmpty(item.attachmentId)) {
                imgUuid = item.attachmentId;
            } else {
                imgUuid = "";
            }

            if (!TextUtils.isEmpty(imgUuid)) {
                ImageLoaderHelper.getInstance().displayImage(imgUuid,
                        helper.a(R.id.iv_progress_photo_item),
                        ImageLoaderHelper.createDiskOptions(
                                R.drawable.default_myluban_70x70,
                                R.drawable.default_myluban_70x70));
            } else {
                helper.a(R.id.iv_progress_photo_item,
                        R.drawable.default_myluban_70x70);
            }

            // The divider is hidden only on the row whose layout position equals n_2.size() - 1;
            // every other row shows it.
            helper.e(R.id.view_divider, (helper.getLayoutPosition() == n_2.size() - 1) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The host implements both callbacks: photo child clicks, and the group's "more" click with
     * the group item and its row position.
     */
    public interface OnProgressItemClickListener {
        void onItemChildClick(c_2 adapter, View view, int position);

        void onMoreClick(ProgressEntity.ProgressTypeItemInfo item, int position);
    }
}
