/*
 * Binds two row kinds from one list, type rows with a name and an up or down arrow and content
 * rows with a name, and both pass the search keyword to the holder.
 */
package com.selroria.bimview4phone.ui.adapter;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.CollaborationEvent;

import java.util.List;

/**
 * 隐患类别（可展开）与其下的隐患内容，搜索词高亮
 */
public class CoTroubleTypeAdapter extends g<c> {
    private String keyword;

    public CoTroubleTypeAdapter(List<c> data) {
        super(data);
        a(0, R.layout.listitem_co_trouble_type);
        a(1, R.layout.listitem_co_trouble_content);
    }

    /**
     * The keyword applies at the next bind; setting it does not refresh the rows.
     */
    public void setSearchKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    protected void a(e_2 holder, c item) {
        if (item instanceof CollaborationEvent.CoTroubleType) {
            CollaborationEvent.CoTroubleType type = (CollaborationEvent.CoTroubleType) item;
            holder.a(R.id.tv_trouble_type_name, type.dangerTypeName, keyword)
                    .a(R.id.iv_trouble_type_arrow, type.isExpanded() ? R.drawable.common_arrow_up_r : R.drawable.common_arrow_down_r);
        } else {
            // Any item that is not a CoTroubleType is cast to CoTroubleContent, so a third item
            // type would throw ClassCastException.
            CollaborationEvent.CoTroubleContent content = (CollaborationEvent.CoTroubleContent) item;
            holder.a(R.id.tv_trouble_content_name, content.content, keyword);
        }
    }
}
