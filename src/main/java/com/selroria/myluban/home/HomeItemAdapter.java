/*
 * List adapter over HomeItems.HomeItem; for each non-null item it passes title with R.id.tv_title
 * and name with R.id.tv_name to the helper's a method, skipping null items.
 */
package com.selroria.myluban.home;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.myluban.R;

import java.util.List;

public class HomeItemAdapter extends h<HomeItems.HomeItem> {

    public HomeItemAdapter(int layoutResId, List<HomeItems.HomeItem> data) {
        super(layoutResId, data);
    }

    @Override
    protected void a(e_2 helper, HomeItems.HomeItem item) {
        if (item != null) {
            helper.a(R.id.tv_title, item.title);
            helper.a(R.id.tv_name, item.name);
        }
    }
}
