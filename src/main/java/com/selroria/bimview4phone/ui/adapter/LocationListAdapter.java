/*
 * Binds patrol LocationInfo rows. The keyword set through a(String) is applied at bind time: the
 * first occurrence in the location name is wrapped in a colored span. The address line's
 * visibility follows isHead, and the check image follows isChecked.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.PatrolLocationEntity;

import java.util.List;

/**
 * Places to pick as a patrol's location: name (search keyword highlighted), address and a check
 * mark on the chosen one.
 */
public class LocationListAdapter extends c_2<PatrolLocationEntity.LocationInfo> {
    private String keyword;

    public LocationListAdapter(int layoutResId, List<PatrolLocationEntity.LocationInfo> data) {
        super(layoutResId, data);
    }

    /** The search keyword to highlight (null or empty: none). */
    public void a(String keyword) {
        // Does not refresh rows; rows already bound keep the old highlight until they are rebound.
        this.keyword = keyword;
    }

    @Override
    protected void a(e_2 holder, PatrolLocationEntity.LocationInfo info) {
        CharSequence name = info.locationName;
        // Only the first match is colored: keyword "gate" in "gate east gate" spans 0 to 4 (end
        // exclusive), and the second "gate" stays plain. Matching is case-sensitive because
        // contains and indexOf are.
        if (name != null && !TextUtils.isEmpty(keyword) && info.locationName.contains(keyword)) {
            SpannableString span = new SpannableString(info.locationName);
            int start = info.locationName.indexOf(keyword);
            span.setSpan(new ForegroundColorSpan(k.getResources().getColor(R.color.bv_d_highlight)), start,
                    start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            name = span;
        }
        // Head entries hide the address line; on unchecked rows the check image is INVISIBLE, so
        // it still takes its space.
        holder.a(R.id.tv_locationName, name)
                .a(R.id.tv_patrol_location, info.addressName)
                .e(R.id.tv_patrol_location, info.isHead ? View.GONE : View.VISIBLE)
                .e(R.id.iv_location_checked, info.isChecked ? View.VISIBLE : View.INVISIBLE);
    }
}
