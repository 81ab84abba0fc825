/*
 * Binds each search category's icon and name into a single-layout list row and draws a divider
 * under every row except the last.
 */
package com.selroria.myluban.colligatesearch;

import android.view.View;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.myluban.R;

import java.util.List;

/**
 * 搜索类别Adapter
 */

public class SearchTypeAdapter extends h<ColligateSearchEvent.SearchTypeItem> {

    public SearchTypeAdapter(int layoutResId, List<ColligateSearchEvent.SearchTypeItem> data) {
        super(layoutResId, data);
    }

    @Override
    protected void a(e_2 helper, ColligateSearchEvent.SearchTypeItem item) {
        if (item != null) {
            helper.a(R.id.iv_icon, item.typeIconResId);
            helper.a(R.id.tv_name, item.typeName);
            // INVISIBLE rather than GONE keeps the divider's space, so the row at position
            // g().size() - 1 keeps the same height while showing no line.
            helper.e(R.id.divider, helper.getLayoutPosition() == g().size() - 1 ? View.INVISIBLE : View.VISIBLE);
        }

    }
}
