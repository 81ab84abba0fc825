/*
 * Each Trends entry fills one row in a single chained binding; searchKey is read at bind time, so
 * a new key only shows on rows bound afterwards.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.text.TextUtils;
import android.view.View;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.bimview4phone.R;
import com.selroria.libmodulebridge.events.GetDynamicStateEvent;

import java.util.List;

/**
 * 资料动态：上传人、描述（高亮搜索词）、工程、时间与资料名
 */
public class DynamicStateAdapter extends h<GetDynamicStateEvent.Trends> {
    private String searchKey;

    public DynamicStateAdapter(int layoutResId, List<GetDynamicStateEvent.Trends> data) {
        super(layoutResId, data);
    }

    /**
     * Does not refresh the list; rows already on screen keep the old key until they are rebound.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    @Override
    protected void a(e_2 holder, GetDynamicStateEvent.Trends item) {
        // Department and project names are joined with a space; the document names view is GONE
        // when docNames is null or empty.
        holder.a(R.id.tv_dy_user, item.username)
                .a(R.id.tv_dy_desc, item.desc, searchKey)
                .a(R.id.tv_dy_project, item.deptName + " " + item.projectName)
                .a(R.id.tv_dy_time, item.updateTime)
                .a(R.id.tv_dy_docs, item.docNames)
                .e(R.id.tv_dy_docs, TextUtils.isEmpty(item.docNames) ? View.GONE : View.VISIBLE);
    }
}
