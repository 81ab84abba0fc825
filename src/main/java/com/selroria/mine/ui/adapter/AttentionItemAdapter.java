/*
 * Binds one cover tile in a horizontal summary row, taking either a followed department or a
 * rectification problem as the item. The bind step pulls an image uuid, a title and a status code
 * out of whichever type arrived. It then shows either the bundled placeholder or a remote image,
 * sets the title, and chooses a status overlay. The two display option sets are built once in the
 * constructor and reused on every bind.
 */
package com.selroria.mine.ui.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mine.R;
import com.selroria.mine.events.MineAttentionEvent;
import com.selroria.mylubancommon.events.LibBossCommonEvent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * <pre>
 * 我的关注 - 项目部（问题）item - grid cover 简短文字
 * </pre>
 *
 */
public class AttentionItemAdapter extends h<Object> {

    /**
     * Used for problem items; it is built from the same placeholder resources as deptImageOptions.
     */
    private DisplayImageOptions problemImageOptions;
    private DisplayImageOptions deptImageOptions;

    public AttentionItemAdapter(int layoutResId, List<Object> data) {
        super(layoutResId, data);
        problemImageOptions = ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_white_small, R.drawable.default_myluban_white_small);
        deptImageOptions = ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_white_small, R.drawable.default_myluban_white_small);
    }

    @Override
    protected void a(e_2 helper, Object item) {
        final ImageView cover = helper.a(R.id.image_problem_cover_item);
        // These defaults stay in force for an item of any other type: an empty uuid gives the
        // placeholder, the title is empty, and status 0 hides the overlay.
        String uuid = "";
        String name = "";
        int status = 0; // 0=ok, 1=删除, 2=无权限
        DisplayImageOptions imageOptions = problemImageOptions;
        int defaultRes = R.drawable.default_myluban_white_small;
        if (item instanceof MineAttentionEvent.MineAttentionDept) {
            MineAttentionEvent.MineAttentionDept dept = (MineAttentionEvent.MineAttentionDept) item;
            uuid = dept.uuid;
            name = dept.deptName;
            // A department has no deleted state: hasAuth true maps to 0 and false maps to 2, so it
            // can only show the no-permission label.
            status = dept.hasAuth ? 0 : 2;
            imageOptions = deptImageOptions;
            defaultRes = R.drawable.default_myluban_white_small;
        } else if (item instanceof LibBossCommonEvent.Problem) {
            LibBossCommonEvent.Problem problem = (LibBossCommonEvent.Problem) item;
            // Only the first picture becomes the cover. A null or empty list leaves uuid empty, so
            // the placeholder is shown without calling the loader.
            if (problem.pictureList != null && !problem.pictureList.isEmpty()) {
                uuid = problem.pictureList.get(0);
            }
            name = problem.name;
            // modifyStatus is copied as-is, so any value other than 1 or 2 falls to the default
            // branch of the switch below.
            status = problem.modifyStatus;
            imageOptions = problemImageOptions;
            defaultRes = R.drawable.default_myluban_white_small;
        }

        if (TextUtils.isEmpty(uuid)) {
            cover.setImageResource(defaultRes);
        } else {
            // The loader comes from getInstance and is shared, so the default image is set again
            // right before each display call.
            ImageLoaderHelper.getInstance().setDefaultImageRes(defaultRes);
            ImageLoaderHelper.getInstance().displayImage(uuid, cover, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The scale type switches to CENTER_CROP only after a successful load. Failed
                    // or cancelled loads leave whatever scale type the view already had.
                    cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

        helper.a(R.id.text_problem_title_item, name);

        // Status 1 passes View.VISIBLE with the overlay id and the 已删除 label, and 2 does the same
        // with 无权限. Every other value passes View.GONE and leaves the label text untouched.
        switch (status) {
            case 1:
                helper.e(R.id.rlyt_problem_cover_item, View.VISIBLE);
                helper.a(R.id.text_problem_status, "已删除");
                break;
            case 2:
                helper.e(R.id.rlyt_problem_cover_item, View.VISIBLE);
                helper.a(R.id.text_problem_status, "无权限");
                break;
            default:
                helper.e(R.id.rlyt_problem_cover_item, View.GONE);
                break;
        }
    }
}
