/*
 * Binds recently opened projects into rows showing a cover image, the project name, the
 * department, a project type icon and an overlay for deleted or inaccessible projects. The cover
 * is loaded by file UUID through the shared image loader, which calls back into a listener that
 * changes the image's scale type. Names get a suffix chosen by projModle.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ProjectEvent;
import com.selroria.bimview4phone.events.ProjectEvent.PROJECT_STATUS;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mylubancommon.util.AppHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class RecentProjectAdapter extends h<ProjectEvent.RecentlyProjectBVMInfo> {

    /**
     * Built once per adapter and reused for every cover load; the same drawable serves as
     * placeholder and failure image.
     */
    private DisplayImageOptions placeholderOptions = ImageLoaderHelper.createDiskOptions(
            R.drawable.default_myluban_104x80, R.drawable.default_myluban_104x80);


    public RecentProjectAdapter(int layoutResId, List<ProjectEvent.RecentlyProjectBVMInfo> objects) {
        super(layoutResId, objects);
    }

    @Override
    protected void a(e_2 helper, ProjectEvent.RecentlyProjectBVMInfo info) {
        final ImageView coverIcon = helper.a(R.id.iv_all_project_cover);
        // Without a small picture file info or with an empty UUID no load is started and the
        // default cover is set directly.
        if (info.smallPicFileInfo != null && !TextUtils.isEmpty(info.smallPicFileInfo.fileUUID)) {
            ImageLoaderHelper.getInstance().displayImage(info.smallPicFileInfo.fileUUID,
                    coverIcon,
                    placeholderOptions,
                    new ImageLoadingListener() {
                        // While loading, on failure or on cancel the placeholder is showing, so it
                        // is centered at its own size; only a loaded bitmap is scaled to fit
                        // inside the view.
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            coverIcon.setScaleType(ImageView.ScaleType.CENTER);
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            coverIcon.setScaleType(ImageView.ScaleType.CENTER);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            coverIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            coverIcon.setScaleType(ImageView.ScaleType.CENTER);
                        }
                    });
        } else {
            coverIcon.setImageResource(R.drawable.default_myluban_104x80);
        }

        final TextView nameText = helper.a(R.id.tv_all_project_name);
        // projModle is checked for null first because switching on a null boxed Integer throws
        // NullPointerException.
        if (info.projModle == null) {
            nameText.setText(info.projName);
        } else {
            // Example: projName "Tower" with projModle 1 shows "Tower.SG", with 2 shows
            // "Tower.YS", and any other value shows "Tower".
            switch (info.projModle) {
                case 1:
                    nameText.setText(info.projName + ".SG");
                    break;
                case 2:
                    nameText.setText(info.projName + ".YS");
                    break;
                default:
                    nameText.setText(info.projName);
                    break;
            }
        }

        helper.a(R.id.tv_all_project_department_name, info.deptName);

        // A null projType gets the unmatched icon; other values are mapped by
        // AppHelper.projectTypeIcon.
        if (info.projType == null) {
            helper.a(R.id.iv_all_project_type, R.drawable.project_type_unmatch_ic);
        } else {
            helper.a(R.id.iv_all_project_type, AppHelper.projectTypeIcon(info.projType));
        }
        // The cover overlay is shown only for DELETED and NO_PERMISSION, with an icon for each;
        // every other status hides it so a reused row does not keep an old overlay.
        if (info.status == PROJECT_STATUS.DELETED) {
            helper.e(R.id.rlyt_cover, View.VISIBLE);
            helper.a(R.id.iv_cover_status, R.drawable.file_del_ic);
        } else if (info.status == PROJECT_STATUS.NO_PERMISSION) {
            helper.e(R.id.rlyt_cover, View.VISIBLE);
            helper.a(R.id.iv_cover_status, R.drawable.file_no_permission_ic);
        } else {
            helper.e(R.id.rlyt_cover, View.GONE);
        }
    }
}
