/*
 * Binds one patrol log record to a list row by loading its thumbnail or a default drawable, then
 * filling in the person, a label built from the mark name, the creation time and a status icon
 * chosen from the result code. The image options are built once in the constructor and reused for
 * every row.
 */
package com.selroria.bimview4phone.ui.activity;

import android.text.TextUtils;
import android.widget.ImageView;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PatrolHistoryAdapter extends h<PatrolEntity.RsLogVO> {

    private DisplayImageOptions imageOptions;

    public PatrolHistoryAdapter(int layoutResId, List<PatrolEntity.RsLogVO> data) {
        super(layoutResId, data);
        imageOptions = ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_70x70, R.drawable.default_myluban_70x70);
    }

    @Override
    protected void a(e_2 helper, PatrolEntity.RsLogVO item) {
        ImageView firstPic = helper.a(R.id.iv_patrol_history_first_pic);
        // A null or empty thumbnail id cancels any load still pending on this recycled view;
        // otherwise a late image from an earlier row could replace the default drawable.
        if (TextUtils.isEmpty(item.thumbnailUuid)) {
            ImageLoader.getInstance().cancelDisplayTask(firstPic);
            firstPic.setImageResource(R.drawable.default_myluban_70x70);
        } else {
            ImageLoaderHelper.getInstance().displayImage(item.thumbnailUuid, firstPic, imageOptions);
        }

        String typeStr = "更新【" + item.rsMarkName + "】巡检记录";

        // The real name is shown when non-empty, otherwise the user name. The time is formatted in
        // the device's default zone, so 0 ms prints 1970-01-01 08:00:00 in a UTC+8 zone.
        helper.a(R.id.tv_patrol_history_update_person, !TextUtils.isEmpty(item.realName)
                ? item.realName : item.userName)
                .a(R.id.tv_patrol_history_type, typeStr)
                .a(R.id.tv_patrol_history_time,
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(
                                new Date(item.clientCreateTimeMills)));

        // Result 0 gets the pass icon and 1 the error icon; any other code passes -1 instead of a
        // drawable id.
        switch (item.result) {
            case 0:
                helper.a(R.id.iv_patrol_history_status, R.drawable.iv_patrol_pass);
                break;
            case 1:
                helper.a(R.id.iv_patrol_history_status, R.drawable.iv_patrol_error);
                break;
            default:
                helper.a(R.id.iv_patrol_history_status, -1);
        }

    }
}
