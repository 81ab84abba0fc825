/*
 * Binds each camera's name, floor and online state to a row, passing the name through highlight so
 * the keyword set by a(String) is colored.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.CameraMonitorEntity;

import java.util.List;

/**
 * Cameras of a project or department; the search keyword is highlighted in the names.
 */
public class CameraMonitorAdapter extends c_2<CameraMonitorEntity.CameraInfoV2> {
    private String keyword;

    public CameraMonitorAdapter(int layoutResId, List<CameraMonitorEntity.CameraInfoV2> data) {
        super(layoutResId, data);
    }

    /** The search keyword to highlight (null or empty: none). */
    public void a(String keyword) {
        this.keyword = keyword;
    }

    @Override
    protected void a(e_2 holder, CameraMonitorEntity.CameraInfoV2 camera) {
        // A null floor shows as empty text; only an onlineSattu equal to Boolean.FALSE picks the
        // first state label, so null and true both show the second.
        holder.a(R.id.tv_camera_name, highlight(camera.cameraName))
                .a(R.id.tv_camera_floor, camera.floor == null ? "" : camera.floor)
                .a(R.id.tv_camera_state, Boolean.FALSE.equals(camera.onlineSattu) ? "离线" : "在线");
    }

    private CharSequence highlight(String text) {
        // A null name, no keyword, or a name that does not contain the keyword returns the text
        // unchanged.
        if (text == null || TextUtils.isEmpty(keyword) || !text.contains(keyword)) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        // Only the first occurrence is colored: for the name "A-12" and the keyword "12",
        // characters 2 to 4 are colored (end exclusive).
        int start = text.indexOf(keyword);
        span.setSpan(new ForegroundColorSpan(k.getResources().getColor(R.color.bv_d_highlight)), start,
                start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
